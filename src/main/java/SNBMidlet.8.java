public final class SNBMidlet extends GameBase {
	public static int energy2;
	public static int mode;
	public static int score;
	public static int mode3;
	public static int fieldFlag;
	public static int counter;
	public static int maxTimer;
	public static int resetFlag;
	public static boolean flagSet;
	public static int moveTargetX;
	public static int moveTargetY;
	public static boolean directionRight;
	public static int livesLeft;
	public static Animation enemyAnim;
	public static int[] playerPos;
	public static int cursor;
	public static int currentLevel;
	public static boolean fireReady;
	public static boolean hintShown;
	public static int nextScreen = -1;
	public static int cooldown;
	public static int animIndex;
	public static int animFrameA;
	public static int animFrameB;
	public static int animFrameC;
	public static int animFrameD;
	public static boolean isStuck;
	public static int messageOffset;
	public static int levelStep;
	public static int bonusTimer;
	public static int bonusCount;
	public static int bonusPoints;
	public static String message;
	public static int[] effectData;
	public static int difficulty;
	public static short difficulty2;
	public static int messageTimer;
	public static int actionDelay;
	public static int[] highScores;
	public static int[] soundIds;
	public static int drawX;
	public static int drawY;
	public static int centerX;
	public static int targetTime;
	public static int maxEnemies;
	public static long elapsedTime;
	public static short[] auxTable;
	public static short[] blockRects;
	public static byte[] blockKinds;
	public static int[] indexTable;
	public static int cameraX3;
	public static int cameraY2;
	public static int disabledMask;
	public static int hitLeft;
	public static int hitRight;
	public static int hitTop;
	public static int hitBottom;
	public static int boxX1;
	public static int boxX2;
	public static int boxY1;
	public static int boxY2;
	public static SpriteSheet sceneSheet;
	public static int layoutMode;
	public static int centerPartX;
	public static int centerPartY;
	public static int leftPartX;
	public static int leftPartY;
	public static int rightPartX;
	public static int rightPartY;
	public static int topPartX;
	public static int topPartY;
	public static int sidePartX;
	public static int sidePartY;
	public static int shadowX;
	public static int shadowY;
	public static int layoutStep;
	public static int[] spriteTable;
	public static int rectLeft;
	public static int rectTop;
	public static int rectRight;
	public static int bufferSize;
	public static SpriteSheet playerSprite;
	public static Animation hitAnim;
	public static Animation currentAnim;
	public static SpriteSheet backSprite;
	public static Animation bossAnim;
	public static Animation currentBossAnim;
	public static boolean dying;

	private static void collectItems() {
		// effectData is walked in records of 7 ints from the last one down. Slot 0 equal to 1
		// marks a live effect and slot 1 holds its kind.
		for (int i = effectData.length - 7; i >= 0; i -= 7) {
			if (effectData[i] != 1)
				continue;
			computeEffectBounds(i);
			// Player box: 13 px wide starting 6 px left of playerPos[0], spanning from 126 px
			// above playerPos[1] down to playerPos[1].
			int pwX1 = playerPos[0] - 6;
			int pwY1 = playerPos[1] - 126;
			int pwX2 = pwX1 + 13;
			int pwY2 = playerPos[1];
			if (boxX1 > pwX2 || boxX2 < pwX1 || boxY1 > pwY2 || boxY2 < pwY1)
				continue;
			// The kind is read before removeEffect(i, true) so it does not depend on what the
			// removal leaves in the record.
			int kind = effectData[i + 1];
			
			removeEffect(i, true);
			// Kinds 0..11 come in groups of three and kind 12 always applies. laneSteps gives 1, 2
			// or 3 by place in the group and 3 for kind 12, so kind must stay within 0..12.
			if (kind / 3 == animIndex || kind == 12) {
				energy2 -= laneSteps[kind];
				actionDelay = 700;
				playEffect(2);
				queueRegion(soundIds[2], 1);
				fireReady = false;
				messageTimer = 150000;
				continue;
			}
		}
	}

	private static void checkJumpHit() {
		if (mode == 12) {
			return;
		}
		if (!setHitBox(1, drawX, drawY)) {
			touchHeld = false;
			return;
		}
		// touchHeld latches one hit per contact. It clears only when setHitBox(1, ...) reports no
		// hit box.
		if (touchHeld) {
			return;
		}
		int waveX1 = playerPos[0] - 6;
		int waveY1 = playerPos[1] - 126;
		int waveX2 = waveX1 + 13;
		int waveY2 = playerPos[1];
		
		if (hitLeft < waveX2 && hitRight > waveX1 && hitTop < waveY2 && hitBottom > waveY1) {
			triggerAction(13, 0);
			if (mode == 8)
				bonusTimer = 3;
			energy2--;
			touchHeld = true;
			actionDelay = 700;
			playEffect(2);
			queueRegion(soundIds[2], 1);
			isStuck = false;
		}
	}

	private static void moveByScroll() {
		if (mode == 12) {
			return;
		}
		setHitBox(2, drawX, drawY);
		int auraX1 = playerPos[0] - 6;
		int auraY1 = playerPos[1] - 126;
		int auraX2 = auraX1 + 13;
		int auraY2 = playerPos[1];
		// Outside an overlap, or while touchHeld is set, modes 3 and 11 still take damage if the
		// hit box spans to within 3 px of the player's x.
		if (hitLeft > auraX2 || hitRight < auraX1 || hitTop > auraY2
				|| hitBottom < auraY1 || touchHeld) {
			if (mode == 3 || mode == 11) {
				if (hitLeft > playerPos[0] + 3
						|| hitRight < playerPos[0] - 3)
					return;
			} else
				return;
		}
		// 6553600 is 100 << 16. The push direction comes from centerX relative to the player.
		takeDamage(6553600 * difficulty2,
				centerX - playerPos[0]);
	}

	private static void updateScenePositions() {
		prepareFrame();
		centerPartX = randomInt(5);
		centerPartY = scaleBetween(220 - sceneSheet.getHeight(3), 198 - sceneSheet.getHeight(3), 2);
		centerPartY -= 22;
		leftPartX = randomInt(5);
		leftPartX -= sceneSheet.getWidth(3) + sceneSheet.getWidth(2) - (sceneSheet.getWidth(2) >> 2);
		leftPartY = scaleBetween(220 - sceneSheet.getHeight(2) - sceneSheet.getHeight(3),
				143 - sceneSheet.getHeight(2) - sceneSheet.getHeight(3), 15);
		leftPartY += 22;
		if (layoutMode == 1) {
			// In layout mode 1 the step shrinks by 3 per call down to 15. Any other mode resets it
			// to 29.
			layoutStep -= 3;
			if (layoutStep < 15) {
				layoutStep = 15;
			}
		} else {
			layoutStep = 29;
		}
		rightPartX = randomInt(5);
		rightPartX += sceneSheet.getWidth(3) + sceneSheet.getWidth(2) - (sceneSheet.getWidth(2) >> 2);
		rightPartY = scaleBetween(220 - sceneSheet.getHeight(2) - sceneSheet.getHeight(3),
				143 - sceneSheet.getHeight(2) - sceneSheet.getHeight(3), layoutStep);
		rightPartY += 22;
		topPartX = randomInt(5);
		topPartY = scaleBetween(165 - sceneSheet.getHeight(3), 143 - sceneSheet.getHeight(3), 5);
		sidePartX = randomInt(8);
		sidePartX -= sceneSheet.getWidth(3);
		sidePartY = scaleBetween(209 - sceneSheet.getHeight(3), 187 - sceneSheet.getHeight(3), 3);
		shadowX = playerPos[0];
		shadowY = randomFixed(1);
		// shadowY is kept within 2 px above playerPos[1], then raised a further 3 px.
		if (shadowY > playerPos[1]) {
			shadowY = playerPos[1];
		}
		if (playerPos[1] - shadowY > 2) {
			shadowY = playerPos[1] - 2;
		}
		shadowY -= 3;
	}

	// Interpolates from "from" towards "to" by how far randomFixed(index) lies below 220, over a span of 110.
	private static int scaleBetween(int from, int to, int index) {
		// Scaling by 2000 before dividing keeps the fraction from truncating to 0. Example:
		// randomFixed(index) = 165 gives (220-165)*2000/110 = 1000, so the result is from +
		// (to-from)*1000/2000, halfway. Below 110 the result goes past "to".
		return from + (to - from) * ((220 - randomFixed(index)) * 2000 / 110) / 2000;
	}

	public static final byte[] areaKinds = { 7, 2, 0, 6, 2, 0, 5, 2, 0, 3, 2,
			0, 4, 1, 0 };
	public static final int[] laneSteps = { 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3,
			3 };
	public static final int[] cgSteps = { 1, 2, 3 };
	public static int spriteCount2;
	public static int cursorState;
	public static int enemyMaxTimer[];
	public static int offset;
	public static boolean animating;
	public static int resetFlag2;
	public static boolean flagSet2;
	public static int[] enemyFrame;
	private static boolean canBite;

	private static void buildSpriteTable() {
		// Entries are triples {shown flag, block index, tile mask}. spriteCount2 must equal the
		// number of blocks of kind 200..217, or the writes overrun or leave zeroed triples.
		spriteTable = new int[spriteCount2 * 3];
		int k = 0;
		for (int j = 0; j < blockKinds.length; j++) {
			// Masking with 0xff turns the signed byte into 0..255. Without it, kinds 200..217
			// would read as negative and be skipped.
			int kind = blockKinds[j] & 0xff;
			if (kind < 200 || kind > 217)
				continue;
			int m = k;
			spriteTable[k++] = 0;
			spriteTable[k++] = j;
			// loadSpriteRect reads spriteTable[m + 1], so the block index must be stored before
			// this call.
			loadSpriteRect(m);
			spriteTable[k++] = getTileMask(rectLeft, rectRight, rectTop,
					bufferSize);
		}
	}

	private static void clearSpriteTable() {
		spriteTable = null;
	}

	private static void loadSpriteRect(int i) {
		// blockRects holds 4 shorts per block: x, y, width, height. The edges stored are
		// inclusive, e.g. x 10 with width 5 gives rectRight 14. bufferSize receives the bottom
		// edge.
		int j = spriteTable[i + 1] << 2;
		rectLeft = blockRects[j++];
		rectTop = blockRects[j++];
		rectRight = (rectLeft + blockRects[j++]) - 1;
		bufferSize = (rectTop + blockRects[j]) - 1;
	}

	private static void buildMessage(int i) {
		// Nothing happens if bit currentLevel of cursor is set.
		if ((cursor & 1 << currentLevel) != 0) {
			return;
		}
		// The entry is marked shown before the text is built, even when no text results.
		spriteTable[i] = 1;
		String text=null;
		switch (blockKinds[spriteTable[i + 1]] & 0xff) {
		case 200:
			text = getString(195).replace('%',
					indexToChar(4)).replace('@',
					indexToChar(6));
			break;

		case 201:
			text = getString(196).replace('%',
					indexToChar(1)).replace('@',
					indexToChar(2)).replace('$',
					indexToChar(3));
			break;

		case 202:
			text = getString(197);
			break;

		case 203:
			text = getString(198);
			break;

		case 204:
			text = getString(199);
			break;

		case 205:
			text = getString(200).replace('%',
					indexToChar(1)).replace('@',
					indexToChar(2)).replace('$',
					indexToChar(3))
					+ " "
					+ getString(201).replace('%',
							indexToChar(4)).replace('@',
							indexToChar(6));
			break;

		case 206:
			text = getString(202);
			break;

		case 207:
			text = getString(203).replace('%',
					indexToChar(7)).replace('@',
					indexToChar(9));
			break;

		case 208:
			text = getString(204).replace('8', indexToChar(8));
			break;

		case 209:
			text = getString(205);
			break;

		case 210:
			text = getString(206).replace('%',
					indexToChar(7)).replace('@',
					indexToChar(9));
			break;

		case 211:
			text = getString(207);
			break;

		case 212:
			text = getString(208);
			break;

		case 213:
			text = getString(209);
			break;

		case 214:
			text = getString(210);
			break;

		case 215:
			text = getString(211);
			break;

		case 216:
			text = getString(212);
			break;

		case 217:
			text = getString(213);
			break;
		}
		if (text != null) {
			nextScreen = 8;
			messageOffset = 0;
			message = text;
		}
		// Each case clears one bit of disabledMask: -2 clears bit 0, -17 bit 4, -33 bit 5 and -129
		// bit 7. Kind 208 instead resets hintShown.
		switch (blockKinds[spriteTable[i + 1]] & 0xff) {
		case 200: // '\310'
			disabledMask &= -2;
			return;

		case 201: // '\311'
			disabledMask &= -17;
			return;

		case 205: // '\315'
			disabledMask &= -33;
			return;

		case 208: // '\320'
			hintShown = false;
			break;

		case 210: // '\322'
			disabledMask &= -129;
			return;
		}
	}

	private static void resetSpriteFlags() 
	{
		// Only the shown flags are cleared. Block indices and masks stay as built.
		for (int i = 0; i < spriteTable.length; i += 3)
			spriteTable[i] = 0;

	}

	private static void initGame() {
		spawnEffect(176, 143, 5);
		currentFrame = 1;
		fireFrame = 1;
		currentAnim = idleAnim;
		animating = false;
		setGameState(0);
		livesLeft = 1;
		updateSpriteOffsets();
		cursorState = 5;
	}

	private static void paintWorld() {
		if (dying) {
			return;
		}
		int cameraX = cameraX3;
		if (actionDelay > 0) {
			// While actionDelay runs, the parts and enemies shift by mode3 % 3 - 1 (-1, 0 or 1 for
			// non-negative mode3). The player animation keeps cameraX3 and does not shake.
			cameraX += mode3 % 3 - 1;
		}
		drawSpriteAligned(playerSprite, 4, (tailX - cameraX) + 1, 220 - cameraY2, 10);
		// Each part is drawn twice: frame n, then its partner n + frameCount/2 from the second
		// half of the sheet.
		drawSpriteAligned(playerSprite, 4 + (playerSprite.frameCount >> 1), tailX - cameraX, 220 - cameraY2, 6);
		drawSpriteAligned(playerSprite, 3, bodyX - cameraX, wheelY - cameraY2, 40);
		drawSpriteAligned(playerSprite, 3 + (playerSprite.frameCount >> 1), bodyY - cameraX, wheelY - cameraY2, 36);
		drawSpriteAligned(playerSprite, 2, tailX - cameraX, tailY - cameraY2, 24);
		drawSpriteAligned(playerSprite, 2 + (playerSprite.frameCount >> 1), tailX - cameraX, tailY - cameraY2, 20);
		for (int i = 0; i < 3; i++) {
			// enemyState -1 is a free slot, 0 draws the still frame 9, and 1 plays enemyAnim.
			if (enemyState[i] == -1) {
				continue;
			}
			if (enemyState[i] == 1) {
				enemyAnim.draw(enemyFrame[i], backSprite, enemyX[i] - cameraX, enemyY[i] - cameraY2, 0);
			} else {
				drawSpriteAligned(backSprite, 9, enemyX[i] - cameraX, enemyY[i] - cameraY2, 33);
			}
		}

		currentAnim.draw(currentFrame, playerSprite, playerPos[0] - cameraX3, playerPos[1] - cameraY2, 0);
		currentAnim.draw(currentFrame, playerSprite, playerPos[0] - cameraX3, playerPos[1] - cameraY2, 4);
		if (mode == 7) {
			fireAnim.draw(fireFrame, playerSprite, playerPos[0] - cameraX3, playerPos[1] - cameraY2, 0);
		}
		drawSpriteAligned(playerSprite, 0, wheelX - cameraX, legY - cameraY2, 24);
		drawSpriteAligned(playerSprite, 0 + (playerSprite.frameCount >> 1), wheelX - cameraX, legY - cameraY2, 20);
	}

	private static void releaseAnims() {
		releaseBackground();
		playerSprite = null;
		idleAnim = null;
		walkAnim = null;
		flyAnim = null;
		hitAnim = null;
		currentAnim = null;
		backSprite = null;
		enemyAnim = null;
	}

	private static void updateState() {
		beginFrame();
		showDialog(getString(90), getString(91));
		// The mode != 14 test keeps mode 14 from being re-entered every frame, which would clear
		// its timers again.
		if (energy2 < 0 && mode != 14) {
			setGameState(14);
		}
		checkItemHits();
		checkLaneHit();
		checkBonus();
		applyForce(20, 18, 25 * 65536);
		updateEnemies();
		if (animating) {
			currentFrame = currentAnim.advance(currentFrame, GameBase.deltaTime);
		}
		if (mode == 7) {
			fireFrame = fireAnim.advance(fireFrame, GameBase.deltaTime);
		}

		switch (mode) {
		case 0: // '\0'
			if (score > 1000)
				setGameState(1);
			break;

		case 1: // '\001'
			if (directionRight && drawX < playerPos[0] || !directionRight
					&& drawX > playerPos[0])
				setGameState(2);
			break;

		case 2: // '\002'
			if (resetFlag > maxTimer)
				setGameState(3);
			break;

		case 3: // '\003'
			if (playerPos[1] >= 198) {
				playerPos[1] = 198;
				setGameState(4);
			}
			break;

		case 4: // '\004'
			if (resetFlag > maxTimer)
				setGameState(5);
			break;

		case 5: // '\005'
			if (resetFlag > maxTimer)
				setGameState(1);
			break;

		case 6: // '\006'
			if (score > 1000)
				setGameState(7);
			break;

		case 7: // '\007'
			if (score > 3000)
				setGameState(8);
			break;

		case 8: // '\b'
			if (score > 1000)
				setGameState(5);
			break;

		case 9: // '\t'
			if (score > 400)
				setGameState(10);
			break;

		case 10: // '\n'
			if (resetFlag > maxTimer)
				setGameState(11);
			break;

		case 11: // '\013'
			if (resetFlag >= maxTimer) {
				// cursorState starts at 5, so modes 12 and 13 cycle five times before the count
				// drops below 0 and mode 0 resumes with 5 restored.
				cursorState--;
				if (cursorState < 0) {
					cursorState = 5;
					setGameState(0);
				} else {
					setGameState(12);
				}
			}
			break;

		case 12: // '\f'
			if (score > 300)
				setGameState(13);
			break;

		case 13: // '\r'
			if (score > 300)
				setGameState(11);
			break;

		case 14: // '\016'
			// Particles spread up to twice the sprite width on either side, and up to twice its
			// height above the player only.
			int explodeRangeX = playerSprite.getWidth(1) << 1;
			int explodeRangeY = playerSprite.getHeight(1) << 1;
			addParticle(2, playerPos[0]
					+ randomRange(-explodeRangeX, explodeRangeX), playerPos[1]
					+ randomRange(-explodeRangeY, 0), 0);
			checkEnemyHits();
			if (score > 5000) {
				// Once dying is set, paintWorld draws nothing.
				dying = true;
				startNextLevel();
			}
			break;
		}
		
		updateSpriteOffsets();
	}

	private static void setGameState(int i) {
		mode = i;
		// Timers are cleared before the new mode's values are set, and startStateTimer runs after
		// them.
		clearTimers();
		switch (mode) {
		case 0: // '\0'
			animating = false;
			currentFrame = 1;
			currentAnim = idleAnim;
			// maxTimer values are 16.16 fixed point: 65536 = 1.0, 196608 = 3.0, 19660 ≈ 0.3.
			maxTimer = 65536;
			moveTargetY = 143;
			moveTargetX = playerPos[0];
			break;

		case 1: // '\001'
			animating = false;
			currentFrame = 1;
			currentAnim = idleAnim;
			maxTimer = 196608;
			moveTargetY = 143;
			// The move goes to the arena edge on the side where drawX lies: 22 on the left, 286 on
			// the right.
			if (drawX < playerPos[0]) {
				moveTargetX = 22;
				directionRight = false;
			} else {
				moveTargetX = 286;
				directionRight = true;
			}
			offset = 10;
			flagSet = true;
			break;

		case 2: // '\002'
			animating = true;
			currentFrame = 1;
			currentAnim = flyAnim;
			maxTimer = 19660;
			moveTargetX = playerPos[0];
			moveTargetY = 132;
			break;

		case 3: // '\003'
			animating = true;
			currentAnim = flyAnim;
			maxTimer = 65536;
			moveTargetX = playerPos[0];
			// The target mirrors the current height about y 198, so the fall carries past 198.
			// updateState clamps to 198 on arrival.
			moveTargetY = 198 + (198 - playerPos[1]);
			break;

		case 4: // '\004'
			targetTime = 2000;
			maxEnemies = 13;
			animating = false;
			currentAnim = flyAnim;
			maxTimer = 117964;
			moveTargetX = playerPos[0];
			moveTargetY = playerPos[1];
			break;

		case 5: // '\005'
			animating = false;
			currentFrame = 1;
			currentAnim = idleAnim;
			maxTimer = 45875;
			moveTargetX = playerPos[0];
			moveTargetY = 143;
			break;

		case 6: // '\006'
			animating = true;
			currentFrame = 1;
			currentAnim = idleAnim;
			break;

		case 8: // '\b'
			animating = true;
			currentFrame = 1;
			currentAnim = hitAnim;
			break;

		case 9: // '\t'
			animating = true;
			currentFrame = 1;
			currentAnim = walkAnim;
			break;

		case 10: // '\n'
			animating = true;
			currentAnim = walkAnim;
			maxTimer = 32768;
			moveTargetX = playerPos[0];
			moveTargetY = 110;
			break;

		case 11: // '\013'
			animating = false;
			currentFrame = 1;
			currentAnim = idleAnim;
			maxTimer = 98304;
			moveTargetY = 110;
			// Only the first pass of a cycle faces toward drawX. After that the previous direction
			// is kept, then flipped if an 88 px step would leave 22..286.
			if (cursorState == 5) {
				directionRight = drawX >= playerPos[0];
			}
			if (directionRight && playerPos[0] + 88 > 286) {
				directionRight = false;
			}
			if (!directionRight && playerPos[0] - 88 < 22) {
				directionRight = true;
			}
			moveTargetX = !directionRight ? playerPos[0] - 88
					: playerPos[0] + 88;
			offset = 10;
			flagSet = true;
			break;

		case 12: // '\f'
			spawnEnemy();
			animating = false;
			currentFrame = 1;
			currentAnim = flyAnim;
			break;

		case 13: // '\r'
			animating = false;
			currentFrame = 1;
			currentAnim = flyAnim;
			break;

		case 14: // '\016'
			animating = true;
			currentFrame = 1;
			currentAnim = idleAnim;
			break;
		}
		
		startStateTimer();
	}

	public static Animation idleAnim;
	public static int legY;
	public static int tailX;
	public static int tailY;
	public static int bodyX;
	public static int bodyY;
	public static int wheelY;
	public static int wheelX;

	private static void updateSpriteOffsets() {
		prepareFrame();
		bodyX = randomInt(2);
		bodyY = randomInt(3);
		bodyX -= playerSprite.getWidth(1);
		bodyY += playerSprite.getWidth(1);
		wheelY = randomFixed(4);
		wheelX = playerPos[0];
		legY = randomFixed(1);
		legY -= (playerSprite.getHeight(1) >> 1) * 3;
		switch (mode) {
		case 6: // '\006'
			// legY lowers by half the sprite height in proportion to score over the mode's
			// threshold. Example: height 40 and score 500 in mode 6 give 20*500/1000 = 10 px.
			legY -= ((playerSprite.getHeight(1) >> 1) * score) / 1000;
			break;

		case 7: // '\007'
		case 14: // '\016'
			legY -= playerSprite.getHeight(1) >> 1;
			break;

		case 8: // '\b'
			legY -= ((playerSprite.getHeight(1) >> 1) * (1000 - score)) / 1000;
			break;

		case 9: // '\t'
			legY -= ((playerSprite.getHeight(1) >> 1) * (400 - score)) / 400;
			break;
		}
		tailX = playerPos[0];
		tailY = randomFixed(2);
		int k = playerSprite.getHeight(1) >> 2;
		tailY -= k;
		if (mode == 12) {
			// The same proportion over 300 matches the score > 300 switches of modes 12 and 13.
			tailY += (k * score) / 300;
		} else if (mode == 13) {
			tailY += (k * (300 - score)) / 300;
		}
	}

	public static Animation walkAnim;
	public static int enemyTimer[];
	public static int enemyStartX[];
	public static int enemyStartY[];
	public static int currentFrame;
	public static Animation flyAnim;
	public static int [] enemyX;
	public static int[] enemyY;
	public static int fireFrame;
	public static boolean touchHeld;
	public static int enemyState[];
	public static Animation fireAnim;

	private static void checkItemHits() {
		if (mode != 7) {
			return;
		}
		for (int i = effectData.length - 7; i >= 0; i -= 7) {
			if (effectData[i] != 1) {
				continue;
			}
			computeEffectBounds(i);
			int pwX1 = playerPos[0] - 16;
			int pwY2 = (playerPos[1] + (playerSprite.getWidth(1) >> 1)) - 23;
			int pwY1 = pwY2 - 23;
			int pwX2 = pwX1 + 32;
			if (boxX1 > pwX2 || boxX2 < pwX1 || boxY1 > pwY2 || boxY2 < pwY1) {
				continue;
			}
			int kind = effectData[i + 1];
			removeEffect(i, true);
			if (kind / 3 == 1 || kind == 12) {
				actionDelay = 700;
				playEffect(2);
				queueRegion(soundIds[2], 1);
				setGameState(9);
				// Only kinds 3..5 and 12 reach here, so cgSteps[kind - 3] uses index 0..2. This
				// takes the same 1/2/3 amounts as laneSteps, and 3 for kind 12.
				energy2 -= kind == 12 ? 3 : cgSteps[kind - 3];
				isStuck = false;
			}
		}
	}

	private static void checkLaneHit() {
		if (!setHitBox(1, drawX, drawY)) {
			touchHeld = false;
			return;
		}
		if (mode != 4 && mode != 5 && mode != 6 && mode != 7 && mode != 8) {
			return;
		}
		if (touchHeld) {
			return;
		}
		int nuX1 = playerPos[0] - 16;
		int nuY1 = playerPos[1] - 46;
		int nuX2 = nuX1 + 32;
		if (hitLeft < nuX2 && hitRight > nuX1 && hitTop < playerPos[1] && hitBottom > nuY1) {
			triggerAction(13, 0);
			// Modes 6 to 8 return before touchHeld is set, so triggerAction repeats every frame
			// while the boxes overlap.
			if (mode == 6 || mode == 7 || mode == 8) {
				return;
			}
			actionDelay = 700;
			queueRegion(soundIds[2], 1);
			touchHeld = true;
			fireReady = false;
			messageTimer = 150000;
			livesLeft--;
			// livesLeft is refilled to 1 on entering mode 6, so every later hit in modes 4 and 5
			// leads straight back to mode 6.
			if (livesLeft <= 0) {
				setGameState(6);
				livesLeft = 1;
			} else if (mode == 4) {
				setGameState(5);
			}
		}
	}

	private static void checkBonus() {
		if (mode == 14) {
			return;
		}
		setHitBox(2, drawX, drawY);
		int nuX1 = playerPos[0] - 16;
		int nuY1 = playerPos[1] - 46;
		int nuX2 = nuX1 + 32;
		// Inclusive comparisons, so edges that only touch still count. The damage, 3276800 = 50 <<
		// 16, is half that of moveByScroll.
		if (hitLeft <= nuX2 && hitRight >= nuX1 && hitTop <= playerPos[1] && hitBottom >= nuY1) {
			takeDamage(3276800 * difficulty2, centerX - playerPos[0]);
		}
	}

	private static void updateEnemies() {
		for (int i = 0; i < 3; i++) {
			if (enemyState[i] == -1) {
				continue;
			}
			tickEnemy(i);
			// Compound assignment narrows the long elapsedTime to int.
			enemyTimer[i] += elapsedTime;
			
			switch (enemyState[i]) {
			case 0: // '\0'
				// After 1.0 (65536) of waiting the enemy runs 528 px toward directionRight along y
				// 220 for 3.0 (196608), then frees its slot.
				if (enemyTimer[i] >= 65536) {
					enemyState[i] = 1;
					if (!directionRight) {
						enemyStartX[i] -= 528;
					} else {
						enemyStartX[i] += 528;
					}
					enemyY[i] = 220;
					enemyStartY[i] = 220;
					enemyMaxTimer[i] = 196608;
					startEnemy(i);
				}
				break;

			case 1: // '\001'
				enemyFrame[i] = enemyAnim.advance(enemyFrame[i], deltaTime);
				if (enemyTimer[i] > enemyMaxTimer[i]) {
					enemyState[i] = -1;
				}
				break;
			}
		}

	}

	private static void spawnEnemy() {
		for (int i = 0; i < 3; i++) {
			// Only the first free of the 3 slots is used. With none free, no enemy is spawned.
			if (enemyState[i] == -1) {
				enemyState[i] = 0;
				enemyX[i] = playerPos[0];
				enemyY[i] = playerPos[1];
				enemyStartX[i] = enemyX[i];
				// The start y mirrors the player's height about 220.
				enemyStartY[i] = 220 + (220 - enemyY[i]);
				enemyMaxTimer[i] = 131072;
				startEnemy(i);
				return;
			}
		}

	}

	private static void initBossState() {
		spawnEffect(176, 66, 5);
		setBossState(0);
		animFrameA = 1;
		animFrameB = 1;
		animFrameC = 1;
		animFrameD = 1;
		cursorState = 8;
		currentBossAnim = bossAnim;
		updatePositions();
	}

}
