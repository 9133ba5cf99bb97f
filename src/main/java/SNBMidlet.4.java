import java.io.IOException;

public final class SNBMidlet extends GameBase
{
	public static long timeStep;
	public static int nextScreen = -1;
	public static int currentSlot = -1;
	public static int mode3;
	public static int[] soundIds;

	public static boolean paused;
	public static int distance;

	public static short[] charCodes2;

	public static short[] frameData;
	public static byte[] levelData;
	public static int currentLevel;

	public static int scoreLimit;
	public static int cursor;
	public static int bonus2;
	public static int autoPlay = 1;
	public static int dirtyFlags;
	public static boolean hasSaved;
	public static boolean hasExtra;
	public static int counter;
	public static boolean blocksActive;
	public static int[] columnOffsets;
	public static int centerX2;
	public static int cameraX3;
	public static int cameraY2;
	public static int clipRight;
	public static int counterD;
	private static int levelWidthTiles;
	public static int levelStep;
	private static byte[] collisionMap;

	public static int adjust;
	private static Sprite background2;

	private static Animation[] animations;

	public static boolean gameOver;

	private static int hitCount;

	public static int state;
	public static int bonusCount;
	private static int dirKeyPhase;
	public static int heading;
	public static int cooldown;
	public static int drawX;
	public static int drawY;
	public static int centerX;
	public static int fixedY;
	public static int velocityX;
	public static int velocityY;
	private static int accelX;
	private static int accelY;
	private static int animState;
	private static int animTime2;
	private static int fired;
	private static int splashLoadTimer;
	private static int splashState;
	private static int offsetY;
	public static int bonus;
	private static boolean hasFired;
	private static int menuTimer;
	private static int layoutPass;
	private static int dialogTimer;
	private static int dialogState;
	private static int fallY;
	private static int pendingAction;
	public static int disabledMask;
	public static boolean frozen;

	public static int energy;
	public static int energyMax; private static final int FIX_SHIFT = 16;
	public static int boost; private static final int FIX_ONE = 65536;
	public static int boostMax;
	public static int bestScore;

	public static int hitLeft;
	public static int hitRight;
	public static int hitTop;
	public static int hitBottom;
	public static int posBaseX;
	public static int airTime;

	public static int boxLeft;
	public static int boxTop;
	public static int boxRight;
	public static int boxBottom;

	public static boolean isLocked = false;
	public static int hudX;

	public static int[] markerTable;

	public static int cursorX;
	public static int cursorY;
	public static int newLevelIndex = -1;
	public static int elapsedMs;
	public static int retries;
	public static int popupFrame;
	public static int popupHeight;
	public static int popupVisible;
	public static int messageOffset;
	public static String message;
	public static int filterA;
	public static int filterB;

	// returns bitmask of collision flags in the tile column at x between y1 and
	// y2 and updates 'adjust' to snap the position to the tile boundary
	private static int scanCollisionColumns(int x, int y1, int y2, int dir,
			int colMask) {
		int col = tileX(x);
		int row = tileY(y1);
		int rowCount = tileY(y2) - row;
		int result = 0;
		int idx = row * levelWidthTiles;
		// Runs rowCount+1 times, so both end rows are included. Columns outside the map count as
		// solid (flag 1) except in area kind 2.
		for (int i = rowCount; i >= 0; i--) {
			if (col >= 0 && col < levelWidthTiles) {
				result |= collisionMap[idx + col];
			} else {
				if (getAreaKind() != 2) {
					result |= 1;
				}
			}
			idx += levelWidthTiles;
		}
		result &= colMask;
		if (result != 0 && dir != 0) {
			// For dir > 0 this gives the move to the last pixel before tile col, e.g. col 2, x 50
			// gives 43 - 50 = -7. For dir < 0 it gives the move to the first pixel after that
			// tile.
			adjust = (dir > 0 ? col * 22 - 1 : (col + 1) * 22) - x;
		}
		return result;
	}

	// like scanCollisionColumns but scans a single row at 'y' between x1..x2
	private static int scanCollisionRows(int y, int x1, int x2, int dir,
			int colMask) {
		int row = tileY(y);
		int col = tileX(x1);
		int colCount = tileX(x2) - col;
		int result = 0;
		int idx = row * levelWidthTiles;
		for (int i = colCount; i >= 0; i--) {
			if (col >= 0 && col < levelWidthTiles) {
				result |= collisionMap[idx + col];
			} else {
				if (getAreaKind() != 2) {
					result |= 1;
				}
			}
			col++;
		}
		result &= colMask;
		if (result != 0 && dir != 0) {
			adjust = (dir > 0 ? row * 22 - 1 : (row + 1) * 22) - y;
		}
		return result;
	}

	private static void loadAnimations() throws IOException {
		background2 = loadSprite(134, null, null, false, true);

		animations = new Animation[14];
		// Indices must match the animState values set in setState.
		animations[0] = Animation.load(104, 1);
		animations[1] = Animation.load(108, 1);
		animations[2] = Animation.load(95, 0);
		animations[3] = Animation.load(102, 0);
		animations[4] = Animation.load(99, 0);
		animations[5] = Animation.load(96, 1);
		animations[6] = Animation.load(105, 0);
		animations[7] = Animation.load(106, 0);
		animations[8] = Animation.load(93, 0);
		animations[9] = Animation.load(101, 0);
		animations[10] = Animation.load(94, 0);
		animations[11] = Animation.load(98, 1);
		animations[12] = Animation.load(100, 1);
		animations[13] = Animation.load(97, 1);

		state = 0;
		bonusCount = dirKeyPhase = 0;
		heading = 1;

		cooldown = 0;
		drawX = drawY = 0;
		centerX = fixedY = 0;
		velocityX = velocityY = 0;
		accelX = accelY = 0;
		animState = animTime2 = 0;
		fired = splashLoadTimer = 0;
		bonus = -1;
		hasFired = false;
	}

	private static void resetGameState() {
		setState(getAreaKind() == 2 ? 11 : 0);
		velocityX = velocityY = 0;

		gameOver = false;
		cooldown = 0;

		// The maximum resets must run before the refills below, so that a refill uses the new
		// maximum.
		if (0 != (dirtyFlags & 0x20)) {
			energyMax = 300 * FIX_ONE;
		}
		if (0 != (dirtyFlags & 0x40)) {
			boostMax = 300 * FIX_ONE;
		}
		if (0 != (dirtyFlags & 8)) {
			energy = energyMax;
		}
		if (0 != (dirtyFlags & 0x10)) {
			boost = boostMax;
		}

		// Only the first of bits 1, 2 and 4 that is set picks the respawn point.
		if (0 != (dirtyFlags & 1)) {
			heading = 1;

			// Spawns at the last levelData entry equal to 0, with frameData holding x,y pairs per
			// entry. If no entry is 0, the position is left as it was.
			int level = levelData.length;
			while (--level >= 0) {
				if (levelData[level] == 0) {
					int i = level << 1;
					setPosition(frameData[i], frameData[i + 1] - 1);
					frozen = false;
					break;
				}
			}

			if (autoPlay == 0) {
				initDay();
			}
		} else if (0 != (dirtyFlags & 2)) {
			setPosition(dialogState, SNBMidlet.fallY);
			heading = SNBMidlet.pendingAction;
		} else if (0 != (dirtyFlags & 4)) {
			setHitBox(0, menuTimer, layoutPass + 1);
			int tileL = getTile(tileX(hitLeft), tileY(hitBottom));
			int tileR = getTile(tileX(hitRight), tileY(hitBottom));
			int x;
			// Keeps the saved x only when both tiles under the foot have low bits set. Otherwise
			// it snaps to the centre of the supported tile, e.g. tile 3 gives 3*22+11 = 77.
			if ((tileL & 3) != 0) {
				x = (tileR & 3) != 0 ? menuTimer : tileX(hitLeft) * 22 + 11;
			} else {
				x = tileX(hitRight) * 22 + 11;
			}
			setPosition(x, layoutPass);
			heading = dialogTimer;
		}

		if (0 != (dirtyFlags & 0x80)) {
			// Clears bestScore unless the game is locked while autoPlay is not 0.
			boolean bestScoreCond = !isLocked ? true : false;
			bestScoreCond |= (autoPlay == 0);
			if (bestScoreCond) {
				bestScore = 0;
			}
		}
	}

	private static void releaseResources() {
		// render and updateRunning index animations, so loadAnimations has to run again before
		// either one is used.
		background2 = null;
		animations = null;
	}

	// sets the position in pixels, also kept as 16.16 fixed point
	private static void setPosition(int x, int y) {
		centerX = x << FIX_SHIFT;
		fixedY = y << FIX_SHIFT;
		drawX = x;
		drawY = y;
	}

	private static void moveX(int delta) {
		centerX += delta;
		// Adding half a unit before the shift rounds to the nearest pixel, e.g. 1.5 in 16.16
		// (0x18000) draws at 2.
		drawX = centerX + (FIX_ONE >> 1) >> FIX_SHIFT;
	}

	// builds the (left,right,top,bottom) hit box for the given type and writes
	// the four hitLeft/hitRight/hitTop/hitBottom fields
	private static boolean setHitBox(int type, int x, int y) {
		boolean ok = false;
		int dL = 0, dR = 0, dT = 0, dB = 0;
		switch (type) {
		case 0:
			dL = -8;
			dR = 8;
			dT = -13;
			dB = 0;
			ok = true;
			break;
		case 1: {
			if (animState == 8) {
				int f = animTime2 >>> FIX_SHIFT;
				// The type 1 box exists only while animation 8 is between 300 and 700 in its
				// integer time. When ok is false the hit fields keep their old values.
				if (f >= 300 && f <= 700) {
					dL = 7;
					dR = 25;
					dT = -22;
					dB = -3;
					ok = true;
				}
			}
			break;
		}
		case 2:
			dL = -7;
			dR = 7;
			dT = -26;
			dB = 0;
			ok = true;
			break;
		case 3:
			dL = -5;
			dR = 4;
			dT = -15;
			dB = -7;
			ok = true;
			break;
		}
		if (ok) {
			// Facing left mirrors the box around x, e.g. type 1's 7..25 becomes -25..-7.
			if (heading < 0) {
				int tmp = dL;
				dL = -dR;
				dR = -tmp;
			}
			int boxLeftV = dL + x;
			int boxRightV = dR + x;
			int boxTopV = dT + y;
			int boxBottomV = dB + y;
			hitLeft = boxLeftV;
			hitRight = boxRightV;
			hitTop = boxTopV;
			hitBottom = boxBottomV;
		}
		return ok;
	}

	private static void applyUpgrade(int idx) {
		boolean specialItem = idx >= 10 && idx <= 13;
		switch (idx) {
		case 0:
			energy += 75 * FIX_ONE;
			if (energy > energyMax) {
				energy = energyMax;
			}
			break;
		case 1:
			boost += 50 * FIX_ONE;
			if (boost > boostMax) {
				boost = boostMax;
			}
			break;
		case 2:
			boost = boostMax;
			energy = energyMax;
			break;
		case 3:
			energyMax += 100 * FIX_ONE;
			if (energyMax > 700 * FIX_ONE) {
				energyMax = 700 * FIX_ONE;
			}
			energy = energyMax;
			nextScreen = 8;
			message = getString(51);
			messageOffset = 0;
			break;
		case 4:
			boostMax += 100 * FIX_ONE;
			if (boostMax > 700 * FIX_ONE) {
				boostMax = 700 * FIX_ONE;
			}
			boost = boostMax;
			nextScreen = 8;
			message = getString(52);
			messageOffset = 0;
			break;
		default:
			int addB = idx << 1;
			energy = energyMax;
			boost = boostMax;
			// bestScore keeps two bits per item at bit idx*2. Items below 9 climb 0 to 1 to 2 and
			// stop there, item 9 is forced to 1, and items 10 and up keep their value.
			int star = (bestScore >>> addB) & 3;
			if (idx == 9) {
				star = 1;
			} else if (idx < 9 && star < 2) {
				star++;
			}
			bestScore &= ~(3 << addB);
			bestScore |= star << addB;
			String nm = null;
			switch (idx) {
			case 5:
				nm = getString(14);
				break;
			case 6:
				nm = getString(15);
				break;
			case 7:
				nm = getString(12);
				break;
			case 8:
				nm = getString(13);
				break;
			}
			if (nm != null) {
				nextScreen = 9;
				messageOffset = 0;
				message = (star == 2) ? (getString(50).substring(0, getString(50).indexOf('%')) +
						nm + getString(50).substring(getString(50).indexOf('%') + 1)) : (getString(49).substring(0, getString(49).indexOf('%')) +
								nm + getString(49).substring(getString(49).indexOf('%') + 1));
				message = message.replace('5', indexToChar(5));
			}
			break;
		}
		if (!specialItem) {
			if (idx == 9) {
				bonus = 4;
				startNextLevel();
			}
		} else {
			startNextLevel();
		}
		queueRegion(idx >= 0 && idx <= 2 ? soundIds[0] : soundIds[7], 1);
		// 0x2a800 sets bits 11, 13, 15 and 17, which is value 2 in the two-bit fields of items 5
		// to 8, so this message shows once all four reach two stars.
		if (idx >= 5 && idx <= 8 && (bestScore & 0x2a800) == 0x2a800) {
			nextScreen = 8;
			message = getString(53);
			messageOffset = 0;
		}
		if (autoPlay == 0) {
			retries++;
		}
	}

	// finishes the level: sets up the result popup, unlocks the next level
	// and saves
	private static void startNextLevel() {
		message = getHintText(currentLevel);
		if (getAreaKind() != 1) {
			int idx = -1;
			switch (getAreaKind()) {
			case 6:
				idx = 10;
				break;
			case 5:
				idx = 11;
				break;
			case 3:
				idx = 12;
				break;
			case 4:
				idx = 13;
				break;
			}
			if (idx >= 0) {
				// Area kinds 6, 5, 3 and 4 map to item fields 10 to 13 and OR in value 1, so a
				// higher value already there is kept. bonus becomes 0 to 3.
				bestScore |= 1 << (idx << 1);
				bonus = idx - 10;
			}
			nextScreen = 9;
			messageOffset = 7;
			popupFrame = 3;
			popupVisible = 1;
			popupHeight = 21;
			int nextLevel = currentLevel + 1;
			// Unlocks the next level bit only when it is not already set and nextLevel is below
			// 14. newLevelIndex is currentLevel only on a fresh unlock, otherwise -1.
			if ((1 << nextLevel & scoreLimit) == 0 && nextLevel < 15
					&& nextLevel != 14) {
				newLevelIndex = currentLevel;
				scoreLimit |= 1 << nextLevel;
			} else {
				newLevelIndex = -1;
			}
			if (currentLevel == 0) {
				cursorX = 0;
				cursorY = 5;
				popupHeight = 30;
			} else {
				popupHeight = 30;
				switch (getAreaKind()) {
				case 6:
					cursorX = 5;
					cursorY = 2;
					break;
				case 5:
					cursorX = 7;
					cursorY = 4;
					break;
				case 3:
					cursorX = 11;
					cursorY = 3;
					break;
				case 4:
					cursorX = 14;
					cursorY = 4;
					break;
				default:
					popupHeight = 21;
					break;
				}
			}
		} else {
			nextScreen = 9;
			messageOffset = 7;
			popupFrame = 3;
			popupVisible = 1;
			popupHeight = 30;
			cursorX = 18;
			cursorY = 5;
			hasSaved = true;
		}
		if (getAreaKind() == 2) {
			hasExtra = true;
		}
		cursor |= 1 << currentLevel;
		blocksActive = true;
		saveGame();
		saveProgress();
	}

	private static void startSlide(int idx) {
		pendingAction = heading;
		frozen = true;
		queueRegion(soundIds[7], 1);
		int i = markerTable[idx + 2] << 1;
		int mx = frameData[i++];
		int my = frameData[i];
		if (getAreaKind() == 2) {
			dialogState = mx;
			fallY = my + 8;
		} else {
			int tx = tileX(mx);
			int ty = tileY(my);
			// Drops straight down from the marker to the first non-empty tile, or to past
			// levelStep, and lands one pixel above that tile.
			while (ty <= levelStep && getTile(tx, ty) == 0) {
				ty++;
			}
			fallY = ty * 22 - 1;
			dialogState = mx;
		}
	}

	// switches the player state machine: picks the matching animation,
	// resets the animation time, and remembers the previous state in dirKeyPhase
	private static void setState(int newState) {
		// An unknown state still replaces state, dirKeyPhase and bonusCount, but keeps animState
		// and animTime2.
		dirKeyPhase = state;
		state = newState;
		bonusCount = 0;
		switch (newState) {
		case 0:
			animState = 0;
			break;
		case 1:
			animState = 1;
			break;
		case 2:
			animState = 2;
			break;
		case 3:
			animState = 3;
			break;
		case 4:
			animState = 4;
			break;
		case 5:
			animState = 3;
			break;
		case 6:
			animState = 8;
			break;
		case 7:
			animState = 6;
			// State 7 uses animation 7 when entered from any state other than 0.
			if (dirKeyPhase != 0) {
				animState = 7;
			}
			break;
		case 8:
			animState = 9;
			break;
		case 9:
			animState = 2;
			break;
		case 10:
			animState = 10;
			break;
		case 11:
			animState = 11;
			break;
		case 12:
			animState = 9;
			break;
		default:
			return;
		}
		animTime2 = 1;
	}

	// dispatcher for player actions; each action can be disabled through
	// disabledMask
	private static void triggerAction(int act, int arg) {
		// Each action has one bit in disabledMask, at bit act.
		if ((disabledMask & 1 << act) != 0) {
			return;
		}
		int w;
		int j;
		switch (act) {
		case 0:
			if (state == 0) {
				if (heading == arg) {
					setState(1);
					// Speeds are 16.16, e.g. 3604480 is 55.0.
					velocityX = arg * 3604480;
				} else {
					heading = arg;
				}
			} else if (state == 1) {
				heading = arg;
				velocityX = arg * 3604480;
			}
			break;
		case 1:
			if (state == 3 || state == 2 || state == 4
					|| state == 5) {
				// Air steering only speeds the player up while its speed is below about 50.6 in
				// that direction.
				if (arg > 0 && velocityX < 3316104) {
					accelX = 10813440;
					heading = 1;
				} else if (arg < 0 && velocityX > -3316104) {
					accelX = -10813440;
					heading = -1;
				}
			}
			break;
		case 2:
			// Stores the checkpoint that resetGameState restores for dirtyFlags bit 4.
			menuTimer = drawX;
			layoutPass = drawY;
			dialogTimer = heading;
			if (state == 2 || state == 4) {
				setState(0);
				velocityX = 0;
				startEffect(drawX, drawY);
			} else if (state == 7) {
				velocityX = 0;
			}
			break;
		case 3:
			if (state == 1 || state == 0) {
				setState(2);
			}
			break;
		case 4:
			if (state == 0 || state == 1) {
				setState(3);
				velocityX = arg == 0 ? 0 : (heading = arg) * 3748646;
				velocityY = -10380898;
			}
			break;
		case 5:
			if (state == 2) {
				setState(4);
				velocityX = arg == 0 ? 0 : (heading = arg) * 3099844;
			}
			break;
		case 6:
			if (state == 4) {
				setState(2);
				velocityX = arg == 0 ? 0 : (heading = arg) * 2739396;
			}
			break;
		case 7:
			if (state == 0) {
				setState(6);
				heading = arg;
				velocityX = arg * 865062;
				velocityY = -3748646;
				fired = 0;
			}
			break;
		case 8:
			if (state == 0 || state == 2
					|| state == 3 || state == 4
					|| state == 5 || state == 11) {
				if (bonus < 0) {
					return;
				}
				// The boost cost is 40.0, 50.0 or 60.0 depending on rotation bits 0, 1 or other,
				// and 50.0 for bonus 4. It is paid only when a free effect slot exists.
				w = getRotationBits();
				j = bonus == 4 ? 3276800
						: (w == 0 ? 2621440
								: (w == 1 ? 3276800
										: 3932160));
				int slot;
				if (boost >= j && (slot = findFreeEffect()) >= 0) {
					setState(7);
					hasFired = false;
					splashLoadTimer = slot;
					splashState = bonus;
					offsetY = w;
					boost -= j;
					queueRegion(soundIds[5], 1);
				}
			}
			break;
		case 9:
			if (state == 6) {
				if (fired == 1) {
					// Multiplying by -45875/65536 reverses the speed at about 70%. This happens
					// once, when fired is 1; after that it is set to 2.
					velocityX = (int) (velocityX * -45875L >> 16);
					fired = 2;
				} else {
					velocityX = 0;
				}
			} else if (state == 4) {
				if (velocityX < -3316104 || velocityX > 3316104) {
					setState(2);
				}
				velocityX = 0;
			} else if (state == 1) {
				setState(0);
				velocityX = 0;
			} else {
				velocityX = 0;
			}
			break;
		case 10:
			if (state != 9) {
				setState(9);
				energy -= 50 * FIX_ONE;
				if (energy < 0) {
					energy = 0;
				}
				velocityY = -4325376;
			}
			queueRegion(soundIds[4], 1);
			break;
		case 11:
			if (state == 5 || state == 7 || state == 9
					|| state == 10) {
			} else {
				setState(5);
			}
			if (state == 5 && velocityY >= -8650752) {
				accelY = -46137344;
			}
			break;
		case 12:
			if (state == 4) {
				setState(2);
			}
			break;
		case 13:
			if (fired < 2) {
				// -78643/65536 reverses the speed at about 120%.
				velocityX = (int) (velocityX * -78643L >> 16);
				fired = 2;
				addParticle(2, heading > 0 ? hitRight : hitLeft, drawY - 22 + 9, 0);
			}
			break;
		case 14:
			if (state != 10) {
				setState(10);
				hitCount = 0;
			}
			queueRegion(soundIds[4], 1);
			queueOffset(300);
			break;
		}
	}

	private static void takeDamage(int amount, int sign) {
		if (cooldown > 0 || state == 10) {
			return;
		}
		// Energy that lands exactly on 0 takes the hurt path; only going below 0 starts action 14.
		// The sign is clamped to -1, 0 or 1 before it scales the knockback.
		energy -= amount;
		if (energy < 0) {
			energy = 0;
			triggerAction(14, 0);
		} else {
			queueRegion(soundIds[6], 1);
			queueOffset(300);
			sign = sign < 0 ? -1 : (sign > 0 ? 1 : sign);
			if (getAreaKind() == 2) {
				setState(12);
				cooldown = 2000;
			} else {
				velocityX = sign * 2162688;
				velocityY = -5046272;
				cooldown = 2000;
			}
		}
	}

	// per-frame player update on foot
	private static void updateRunning() {
		if (getAreaKind() == 2) {
			updateAirborne();
		} else {
			bonusCount += GameBase.frameDelta;
			accelX = 0;
			accelY = 0xDC0000;
			animTime2 = animations[animState].update(animTime2,
					GameBase.frameDelta);
			if (state == 10) {
				tickPhase();
			} else {
				if (cooldown > 0) {
					cooldown -= GameBase.frameDelta;
				}
				if (autoPlay == 1) {
					// Boost refills at 15.0 per unit of timeStep, only when autoPlay is 1.
					boost += (int) (timeStep * 983040L >> FIX_SHIFT);
					if (boost > boostMax) {
						boost = boostMax;
					}
				}
				handleInput();
				tickPhase();
				if (hudX > 0) {
					checkTriggers2();
				}
				int fx = drawX;
				int fy = drawY;
				int fyBase = fixedY;
				long gain = state != 4
						&& (state != 7 || dirKeyPhase != 4) ? -6553L
						: -458752L;
				accelY += (int) (gain * velocityY >> FIX_SHIFT);
				// Acceleration feeds velocity and velocity feeds position in that order. fx and fy
				// keep the pre-move pixels for moveHorizontal.
				velocityX += (int) (timeStep * accelX >> FIX_SHIFT);
				velocityY += (int) (timeStep * accelY >> FIX_SHIFT);
				centerX += (int) (timeStep * velocityX >> FIX_SHIFT);
				fixedY += (int) (timeStep * velocityY >> FIX_SHIFT);
				// Caps one frame's drop at 0x150000, 21 pixels, one less than the 22-pixel tile
				// step used in the collision scans, so a fast fall moves less than one tile row
				// per frame.
				if (fixedY - fyBase >= 0x150000) {
					fixedY = fyBase + 0x150000;
				}
				drawX = centerX + (FIX_ONE >> 1) >> FIX_SHIFT;
				drawY = fixedY + (FIX_ONE >> 1) >> FIX_SHIFT;
				if (state != 9) {
					moveHorizontal(fx, fy);
				}
			}
		}
	}

	// flying update: steers with the keys, takes damage past the screen's
	// left edge and finishes the level past its right edge
	private static void updateAirborne() {
		bonusCount += GameBase.frameDelta;
		if (state != 11 || boost != 0) {
			animTime2 = animations[animState].update(animTime2,
					GameBase.frameDelta);
		}
		if (state == 10) {
			tickPhase();
		} else {
			counterD = 4757896;
			if (cooldown > 0) {
				cooldown -= GameBase.frameDelta;
			}
			tickPhase();
			velocityX = 4757896;
			int j = SNBMidlet.filterB;
			int h = SNBMidlet.filterA;
			// If any bit of 0x1E000 is held, all other held bits are dropped for this frame.
			if ((j & 0x1E000) != 0) {
				j &= 0x1e000;
			}
			if (boost > 0 && (state == 11 || state == 7)) {
				velocityY = 0;
				if ((j & 0x8018) != 0 || (j & 4) != 0) {
					velocityY = -0x420000;
				}
				if ((j & 0x10100) != 0 || (j & 0x600) != 0) {
					velocityY = 0x420000;
				}
				if ((j & 0x2020) != 0 || (j & 0x104) != 0) {
					if (drawX - 5 >= cameraX3) {
						velocityX = -0x160000;
					} else {
						velocityX = 0x2C0000;
						counterD = 0x2C0000;
					}
				}
				if ((j & 0x4490) != 0) {
					if (drawX + 4 <= clipRight) {
						velocityX = 0x6E0000;
					}
				}
				if ((h & 0x20000) != 0 || (h & 0x40) != 0) {
					triggerAction(8, 0);
				}
				if ((h & 0x800) != 0) {
					rotateBy(1);
				} else if ((h & 0x1000) != 0) {
					rotateBy(-1);
				}
			}
			// Gravity acts only once boost is empty. Steering above needs boost and state 11 or 7.
			if (boost <= 0) {
				velocityY += (int) (0xDC0000L * timeStep >> 16);
			}
			if (autoPlay == 0) {
				// Adds about 2.2 speed per 10000 ms of elapsedMs. At 44 steps this would pass the
				// cap, so the cap applies from 440000 ms.
				j = elapsedMs / 10000 * 144166;
				if (j > 6199688) {
					j = 6199688;
				}
				counterD += j;
				velocityX += j;
			}
			centerX += velocityX * timeStep >> 16;
			fixedY += velocityY * timeStep >> 16;
			int ox = drawX;
			int oy = drawY;
			drawX = centerX + 32768 >> 16;
			drawY = fixedY + 32768 >> 16;
			moveFreely(ox, oy);
			if (drawX + 4 < cameraX3) {
				cooldown = 0;
				// 91750400 is 1400.0 in 16.16, above the largest energyMax of 700.0, so falling
				// behind the left edge always drains energy below zero. Cooldown is cleared first
				// so the damage is not ignored.
				takeDamage(91750400, 0);
			}
			if (drawX - 20 > clipRight) {
				startNextLevel();
			}
		}
	}

	// draws the player; blinks while invulnerable and hides late in the
	// state 10 sequence
	private static void render() {
		boolean visible = true;
		if (cooldown > 0) {
			// Blinks in 200 ms phases, visible while cooldown/200 is even.
			visible = cooldown / 200 % 2 == 0;
		} else if (state == 10 && hitCount >= 2) {
			visible = false;
		}
		if (visible) {
			drawTiles(drawX, drawY);
			animations[animState].draw(animTime2, SNBMidlet.background2, drawX
					- SNBMidlet.cameraX3, drawY - SNBMidlet.cameraY2,
					heading < 0 ? 4 : 0);
		}
	}
}
