import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SNBMidlet extends GameBase {

	public static long elapsedTime;

	public static long timeStep;

	public static int gameState = -1;

	public static int currentSlot = -1;

	public static int mode3;

	private static boolean inputLocked;

	public static final String[] areaNames = {"glvs.area", "glvwf.area", "glvf.area", "glvfb.area", "glvwi.area",
			"glvi.area", "glvib.area", "glvwg.area", "glvg.area", "glvgb.area", "glvwe.area", "glve.area", "glveb.area",
			"glvec.area", "glvss.area"};

	public static final byte[] levelTypes = {4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4};

	public static int distance;

	public static short[] charCodes2;

	public static int[] edgeIds;

	public static short[] frameData;

	public static byte[] levelData;

	public static byte[] blockKinds;

	public static int currentLevel;

	public static int statusFlags;

	public static int cursor;

	public static short difficulty2;

	public static int autoPlay = 1;

	public static int dirtyFlags;

	private static int currentDay;

	public static boolean isIntro;

	public static boolean vibrationOn;

	public static String currentName;

	public static boolean hasSaved;

	public static boolean hasExtra;

	public static int counter;

	public static boolean blocksActive;

	public static int[] highScores;

	public static int[] columnOffsets;

	public static boolean extraFlag;

	public static int[] viewportRects;

	public static int cameraX2;

	public static int cameraY;

	public static int screenWidth;

	public static int screenHeight;

	public static int centerX2;

	public static int centerY;

	public static int cameraX3;

	public static int cameraY2;

	public static int clipRight;

	public static int clipBottom;

	public static int hudWidth;

	public static int dialogTimer2;

	public static int layerMask;

	public static SpriteSheet font;

	private static final byte[] iconIndices = {2, 4, 0, 1, 3};

	public static boolean cameraLow;

	public static boolean hintShown;

	public static int cameraFixedX;

	public static int cameraFixedY;

	public static int cameraDelta;

	public static int shakeTime;

	public static int shakeOffset;

	public static boolean levelLoaded;

	public static int levelWidthPx;

	private static int levelHeightPx;

	private static int levelWidthTiles;

	public static int levelRows;

	private static byte[] collisionMap;

	public static int hitOffset;

	private static int regionWidth;

	private static int regionHeight;

	private static int regionColumns;

	private static int regionRows;

	public static boolean gameOver;

	public static int state;

	public static int bonusCount;

	public static int heading;

	public static int cooldown;

	public static int drawX;

	public static int drawY;

	public static int centerX;

	public static int fixedY;

	public static int reserved;

	public static int velocityY;

	public static int bonus;

	public static int disabledMask;

	public static int energy;

	public static int energyMax;

	public static int boost;

	public static int boostMax;

	public static int bestScore;

	public static int[] actorData;

	public static int posBaseX;

	public static int airTime;

	public static int boxLeft;

	public static int boxRight;

	public static int boxTop;

	public static int boxBottom;

	public static int[] effectData;

	public static int effectCount;

	public static int boxX1;

	public static int boxX2;

	public static int boxY1;

	public static int boxY2;

	public static int[] spriteData;

	public static int spriteOffsetX;

	public static boolean isLocked = false;

	public static int ballCount;

	public static int ballLeft;

	public static int ballRight;

	public static int ballTop;

	public static int ballBottom;

	public static int[] ballData;

	public static int[] blockData;

	public static int blockTop;

	public static int hudX;

	public static int[] objectTable;

	public static int hudAlpha;

	public static int markerLeft;

	public static int markerX;

	public static int phaseCount;

	public static int difficulty;

	public static int hintX;

	public static int bgDrawn;

	public static int birdX;

	public static int bufferSize;

	public static int livesLeft;

	public static int trackX;

	public static int frameSelect;

	public static int elapsedMs;

	public static int retries;

	public static int dayEvents;

	public static String gameTitle;

	public static int filterB;

	public static int pixelWidth;

	public static int pixelHeight;

	/**
	 * Checks active effects against actors of type 1 or 2 and removes each effect
	 * that an actor overlaps.
	 */
	private static void collideObjects() {
		// effectData holds 7 ints per effect, and slot 0 is 1 while the effect is active.
		// actorData holds 18 ints per actor.
		for (int eff = effectData.length - 7; eff >= 0; eff -= 7) {
			if (effectData[eff] != 1) {
				continue;
			}
			computeEffectBounds(eff);
			for (int act = actorData.length - 18; act >= 0; act -= 18) {
				int actType = actorData[act];
				if (actType == 1 || actType == 2) {
					// This loads the actor into the shared fields that computeBallCollision and
					// the box checks read. saveState must run before the loop moves on.
					restoreState(act);
					computeBallCollision(3);
					if (boxX1 <= SNBMidlet.boxRight && boxX2 >= SNBMidlet.boxLeft && boxY1 <= SNBMidlet.boxBottom
							&& boxY2 >= SNBMidlet.boxTop) {
						int kind = lookupValue(2, effectData[eff + 1]);
						if (kind > 0) {
							advancePath(SNBMidlet.posBaseX - effectData[eff + 2], kind);
						}
						if (SNBMidlet.airTime <= 0) {
							final int dx = SNBMidlet.boxLeft + (SNBMidlet.boxRight - SNBMidlet.boxLeft) / 2;
							final int dy = SNBMidlet.boxTop + (SNBMidlet.boxBottom - SNBMidlet.boxTop) / 2;
							addParticle(0, dx, dy, 0);
							addTimer(400);
						}
						saveState(act);
						removeEffect(eff, kind > 0);
					}
				}
			}
		}
	}

	/**
	 * Checks active effects against free balls; an overlapped effect is removed,
	 * and a ball whose kind matches the effect's kind is reset.
	 */
	private static void collideTriggers() {
		for (int eff = effectData.length - 7; eff >= 0; eff -= 7) {
			if (effectData[eff] != 1) {
				continue;
			}
			int trigger = effectData[eff + 1];
			computeEffectBounds(eff);
			for (int ball = SNBMidlet.ballData.length - 5; ball >= 0; ball -= 5) {
				if (SNBMidlet.ballData[ball] != 0) {
					continue;
				}
				loadBall(ball);
				if (SNBMidlet.ballLeft <= SNBMidlet.boxX2 && SNBMidlet.ballRight >= SNBMidlet.boxX1
						&& SNBMidlet.ballTop <= SNBMidlet.boxY2 && SNBMidlet.ballBottom >= SNBMidlet.boxY1) {
					boolean match = false;
					int ballKind = SNBMidlet.ballData[ball + 1];
					// Triggers 0..11 come in groups of three per ball kind, so ball kind = trigger
					// / 3 + 1 (trigger 7 matches kind 3). Trigger 12 matches any nonzero kind.
					if ((trigger == 12 && ballKind != 0) || (trigger >= 0 && trigger <= 2 && ballKind == 1)
							|| (trigger >= 3 && trigger <= 5 && ballKind == 2)
							|| (trigger >= 6 && trigger <= 8 && ballKind == 3)
							|| (trigger >= 9 && trigger <= 11 && ballKind == 4)) {
						match = true;
					}
					if (match) {
						resetBall(ball);
					}
					removeEffect(eff, match);
				}
			}
		}
	}

	/** Places every free block, and marks every free object, whose kind matches the given ball's kind. */
	private static void applyTileEffect(int ball) {
		// kind is a signed byte, so only block kinds 0..127 can equal it.
		byte kind = levelData[ballData[ball + 3]];
		for (int block = SNBMidlet.blockData.length - 9; block >= 0; block -= 9) {
			if (SNBMidlet.blockData[block] != 0) {
				continue;
			}
			int blockKind = SNBMidlet.blockKinds[SNBMidlet.blockData[block + 2]] & 255;
			if (blockKind == kind) {
				placeBlock(block);
			}
		}
		if (SNBMidlet.hudX > 0) {
			for (int obj = SNBMidlet.objectTable.length - 7; obj >= 0; obj -= 7) {
				if (SNBMidlet.objectTable[obj] != 0) {
					continue;
				}
				int blockKind = SNBMidlet.blockKinds[SNBMidlet.objectTable[obj + 2]] & 255;
				// An object of kind 100 + k reacts to ball kind k.
				blockKind -= 100;
				if (blockKind == kind) {
					markObjectVisible(obj);
				}
			}
		}
	}

	/** Draws one frame of the play area: background, area layer, objects, then overlays. */
	private static void renderFrame() {
		drawHud2();
		setViewport(2);
		drawTiles2();
		drawTiles(cameraX3, cameraY2, hudWidth, dialogTimer2);
		switch (getAreaKind()) {
			case 1:
				drawWorld();
				break;
			case 3:
				paintWorld();
				break;
			case 4:
				drawScene();
				break;
			case 5:
				drawTitle();
				break;
			case 6:
				drawFrameSelect();
				break;
		}
		drawSprites2();
		drawBalls();
		drawBlocks();
		if (SNBMidlet.hudX > 0) {
			drawObjects();
		}
		drawMarkers();
		drawActors();
		if (SNBMidlet.effectCount > 0) {
			drawEffects();
		}
		// Later calls draw on top. render() is skipped once the game is over.
		if (!gameOver) {
			render();
		}
		drawParticles();
		drawEffect();
		drawTimers();
	}

	/** Fills the coloured rectangles that lie in the current view, clipped to it. */
	private static void drawTiles2() {
		int viewL0 = cameraX3;
		int viewT0 = cameraY2;
		int n = edgeIds.length;
		for (int i = 0; i < n; i++) {
			// charCodes2 holds four shorts per rectangle (left, top, width, height) in level
			// pixels. edgeIds holds one colour per rectangle and sets the count.
			int j = i << 2;
			int left = charCodes2[j++];
			int top = charCodes2[j++] - viewT0;
			left -= viewL0;
			if (left >= hudWidth || top >= dialogTimer2) {
				continue;
			}
			int w = left + charCodes2[j++];
			int h = top + charCodes2[j];
			// w and h become inclusive right and bottom edges so clipping compares against the
			// last visible pixel. With left -5 and width 20, the edge is 14, left clamps to 0 and
			// the width drawn is 15.
			w--;
			h--;
			if (w < 0 || h < 0) {
				continue;
			}
			if (left < 0) {
				left = 0;
			}
			if (w >= hudWidth) {
				w = hudWidth;
				w--;
			}
			if (top < 0) {
				top = 0;
			}
			if (h >= dialogTimer2) {
				h = dialogTimer2;
				h--;
			}
			w -= left;
			w++;
			h -= top;
			h++;
			GameScreen.graphics.setColor(edgeIds[i]);
			GameScreen.graphics.fillRect(left, top, w, h);
		}
	}

	/** Returns true once the view has passed the end of the current day's stretch. */
	private static boolean isTimeUp() {
		// A day spans 60 tiles of 22 px (1320 px) and ends 10 tiles early. For day 0 the limit is
		// 50 * 22 = 1100 px.
		int t = (currentDay + 1) * 60 - 10;
		return cameraX3 >= 22 * t;
	}

	/** Picks the starting day, moves the position forward to it and resets the day counters. */
	private static void initDay() {
		currentDay = randomRange(0, 1);
		// A day is 60 tiles of 22 px, so day 1 moves the position 1320 px.
		centerX += ((currentDay * 60) * 22) << 16;
		// centerX is 16.16 fixed point, and adding 32768 before the shift rounds to the nearest
		// pixel.
		drawX = centerX + 32768 >> 16;
		elapsedMs = 0;
		retries = 0;
		dayEvents = countDayEvents(currentDay);
	}

	/** Jumps to a random later day, shifting the world and adding that day's events. */
	private static void advanceDay() {
		int day = randomRange(2, 9);
		// The view sits 10 tiles before the end of currentDay when isTimeUp fires, so this lands
		// it at the start of the new day. From day 0 to day 3: 50 + 130 = 180 tiles = 3 * 60.
		int dx = (day - currentDay - 1) * 60 + 10;
		dx *= 22;
		int shift = dx << 16;
		moveX(shift);
		shiftEffects(shift);
		advanceEffects(shift);
		cameraFixedX += shift;
		setClipArea(cameraFixedX + 32768 >> 16, drawY, 2);
		resetSprites();
		// Events of the new day are not counted once the game is over or in state 10.
		if (!gameOver && state != 10) {
			dayEvents += countDayEvents(day);
		}
		currentDay = day;
	}

	/** Counts the sprite entries that fall on the given day. */
	private static int countDayEvents(int day) {
		int count = 0;
		for (int i = spriteData.length - 5; i >= 0; i -= 5) {
			// 1320 px per day, so an entry's stored pixel position gives its day index.
			int t = frameData[spriteData[i + 3]] / 1320;
			if (day == t) {
				count++;
			}
		}
		return count;
	}

	/** Loads options and high scores from the "pSpyro" record, falling back to defaults. */
	private static void loadProgress() {
		try {
			byte[] data = GameScreen.loadRecord("pSpyro");
			if (data == null) {
				throw new IOException();
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			int version = dis.readShort();
			// Only this exact version is accepted, so any other record, a missing one or a short
			// read falls back to the defaults below.
			if (version != 11105) {
				throw new Exception();
			}
			if (version >= 1) {
				// The read order must match the write order in saveProgress.
				isIntro = dis.readBoolean();
				vibrationOn = dis.readBoolean();
				currentName = dis.readUTF();
				highScores = new int[5];
				for (int i = 0; i < 5; i++) {
					highScores[i] = dis.readInt();
				}
				gameTitle = dis.readUTF();
				hasExtra = dis.readBoolean();
				hasSaved = dis.readBoolean();
				counter = dis.readInt();
				extraFlag = dis.readBoolean();
			}
		} catch (Exception e) {
			isIntro = false;
			vibrationOn = false;
			currentName = "";
			highScores = new int[]{1000, 500, 400, 200, 30};
			gameTitle = "AAABBBCCCDDDEEE";
			hasExtra = false;
			hasSaved = false;
			counter = -1;
		}
	}

	/** Writes options and high scores into the "pSpyro" record. */
	private static void saveProgress() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(11105);
			dos.writeBoolean(isIntro);
			dos.writeBoolean(vibrationOn);
			dos.writeUTF(currentName);
			for (int i = 0; i < 5; i++) {
				dos.writeInt(highScores[i]);
			}
			dos.writeUTF(gameTitle);
			dos.writeBoolean(hasExtra);
			dos.writeBoolean(hasSaved);
			dos.writeInt(counter);
			dos.writeBoolean(isLocked);
			GameScreen.saveRecord("pSpyro", baos.toByteArray());
		} catch (Exception e) {
			// On a write failure, such as writeUTF on a null string, the record is saved as null
			// instead.
			GameScreen.saveRecord("pSpyro", null);
		}
	}

	/** Loads the current run's gameplay state from the "gSpyro" record. */
	private static void loadGame() {
		try {
			byte[] data = GameScreen.loadRecord("gSpyro");
			if (data == null) {
				throw new IOException();
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			int version = dis.readShort();
			if (version != 11103) {
				throw new Exception();
			}
			if (version >= 1) {
				// This is a single unsigned byte, and saveGame keeps only the low 8 bits of
				// currentLevel.
				currentLevel = dis.read();
				bestScore = dis.readInt();
				blocksActive = dis.readBoolean();
				difficulty2 = dis.readShort();
				statusFlags = dis.readInt();
				cursor = dis.readInt();
				columnOffsets = new int[60];
				for (int i = 0; i < 60; i++) {
					columnOffsets[i] = dis.readInt();
				}
				energyMax = dis.readInt();
				boostMax = dis.readInt();
				bonus = dis.readInt();
			}
		} catch (Exception e) {
			bestScore = 0;
			blocksActive = false;
			difficulty2 = 1;
			resetGame();
			// 19660800 is 300 << 16, which is 300.0 in 16.16.
			energyMax = 19660800;
			boostMax = 19660800;
			bonus = -1;
		}
	}

	/** Writes the current run's gameplay state into the "gSpyro" record. */
	private static void saveGame() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The write order must match the read order in loadGame.
			dos.writeShort(11103);
			dos.write(currentLevel);
			dos.writeInt(bestScore);
			dos.writeBoolean(blocksActive);
			dos.writeShort(difficulty2);
			dos.writeInt(statusFlags);
			dos.writeInt(cursor);
			for (int i = 0; i < 60; i++) {
				dos.writeInt(columnOffsets[i]);
			}
			dos.writeInt(energyMax);
			dos.writeInt(boostMax);
			dos.writeInt(bonus);
			GameScreen.saveRecord("gSpyro", baos.toByteArray());
		} catch (Exception e) {
			GameScreen.saveRecord("gSpyro", null);
		}
	}

	/** Resets the run state to its defaults. */
	private static void resetGame() {
		statusFlags = 1;
		cursor = 0;
		columnOffsets = new int[60];
		for (int i = 0; i < 60; i++) {
			columnOffsets[i] = -1;
		}
		currentLevel = 0;
	}

	/** Loads the bitmap font from "/b.mbf" if it is not loaded yet. */
	private static void loadMap() {
		if (font == null) {
			try {
				GameScreen.openResource("/b.mbf");
				font = loadSprite(137, null, null, false, false);
				GameScreen.closeResource();
			} catch (Exception e) {
				GameBase.handleError();
			}
		}
	}

	/** Sets up a single "OK" command. */
	private static void showOkDialog() {
		byte[] nodeIds = new byte[1];
		String[] commands = new String[1];
		nodeIds[0] = 0;
		commands[0] = "OK";
		GameScreen.setCommands(nodeIds);
	}

	/** Sets up the five menu commands. */
	private static void showMenuStrings() {
		byte[] nodeIds = new byte[5];
		String[] commands = new String[5];
		nodeIds[0] = 0;
		nodeIds[1] = 1;
		nodeIds[2] = 2;
		nodeIds[3] = 0;
		nodeIds[4] = 1;
		commands[0] = getString(169);
		commands[1] = getString(0);
		commands[2] = getString(159);
		commands[3] = getString(166);
		commands[4] = getString(16);
		GameScreen.setCommands(nodeIds);
	}

	/** Initializes the three viewport rectangles: full screen, top band and the area below it. */
	private static void initViewports() {
		if (viewportRects == null) {
			viewportRects = new int[12];
		}
		viewportRects[0] = 0;
		viewportRects[1] = 0;
		viewportRects[2] = GameScreen.width;
		viewportRects[3] = GameScreen.height;
		viewportRects[4] = 0;
		viewportRects[5] = 0;
		viewportRects[6] = GameScreen.width;
		// Three slots of four ints (x, y, w, h): the full screen, a 26 px top band and the area
		// below it.
		viewportRects[7] = 26;
		viewportRects[8] = 0;
		viewportRects[9] = 26;
		viewportRects[10] = GameScreen.width;
		viewportRects[11] = GameScreen.height - 26;
	}

	/** Sets the clip rect and computes the viewport centre from a viewport slot. */
	private static void setViewport(int i) {
		int j = i << 2;
		cameraX2 = viewportRects[j];
		cameraY = viewportRects[++j];
		screenWidth = viewportRects[++j];
		screenHeight = viewportRects[++j];
		GameScreen.setClip(cameraX2, cameraY, screenWidth, screenHeight);
		centerX2 = screenWidth / 2;
		centerY = screenHeight / 2;
	}

	/** Sets the viewport rectangle directly from explicit bounds. */
	private static void setViewportRect(int left, int top, int w, int h) {
		cameraX2 = left;
		cameraY = top;
		SNBMidlet.screenWidth = w;
		SNBMidlet.screenHeight = h;
		GameScreen.setClip(cameraX2, cameraY, SNBMidlet.screenWidth, SNBMidlet.screenHeight);
		centerX2 = SNBMidlet.screenWidth / 2;
		centerY = SNBMidlet.screenHeight / 2;
	}

	/** Selects a viewport and fills it with the given colour. */
	private static void fillScreen(int screen, int color) {
		setViewport(screen);
		GameScreen.graphics.setColor(color);
		GameScreen.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/** Draws the left and right soft key icons in the bottom corners. */
	private static void drawHud() {
		// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT in MIDP Graphics.
		drawIcon(GameScreen.getSoftKeyIcon(0), 1, screenHeight - 1, 36);
		drawIcon(GameScreen.getSoftKeyIcon(1), screenWidth - 1, screenHeight - 1, 40);
	}

	/** Draws one soft key icon from the font; icon 2 bobs up by one pixel for half of every 600 ticks. */
	private static void drawIcon(int idx, int x, int y, int anchor) {
		if (idx < 0) {
			return;
		}
		int bob = 0;
		// The bob is on for the first 300 of every 600 mode3 counts.
		if (idx == 2 && mode3 % 600 < 300) {
			bob = 1;
		}
		// idx must be 0..4 to index iconIndices.
		drawSpriteAligned(font, iconIndices[idx], x, y - bob, anchor);
	}

	/** Draws a horizontal bar whose width is w scaled by the 16.16 fixed-point ratio, clamped to 0..w. */
	private static void fillBar(int x, int y, int w, int h, int ratio) {
		// The ratio is 16.16, so the product is w * ratio in 16.16, rounded below. With w = 40 and
		// ratio 0x8000, 20 px are drawn. w << 16 must fit an int.
		int pw = (int) ((long) (w << 16) * ratio >> 16);
		pw = (pw + 32768) >> 16;
		if (pw < 0) {
			pw = 0;
		} else if (pw > w) {
			pw = w;
		}
		GameScreen.graphics.fillRect(x, y, pw, h);
	}

	/** Aligns a w-by-h view at (x,y) according to `anchor`, clamped to clipW by clipH. */
	private static void alignRect(int x, int y, int w, int h, int anchor, int clipW, int clipH) {
		// The anchor bits follow MIDP Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM.
		if ((anchor & 1) != 0) {
			x -= w >> 1;
		} else if ((anchor & 8) != 0) {
			x -= w;
		}
		if ((anchor & 2) != 0) {
			y -= h >> 1;
		} else if ((anchor & 32) != 0) {
			y -= h;
		}
		if (x < 0) {
			x = 0;
		} else if (x + w > clipW) {
			// If w exceeds clipW, this leaves x negative.
			x = clipW - w;
		}
		if (y < 0) {
			y = 0;
		} else if (y + h > clipH) {
			y = clipH - h;
		}
		cameraX3 = x;
		cameraY2 = y;
		hudWidth = w;
		dialogTimer2 = h;
		clipRight = cameraX3 + hudWidth - 1;
		clipBottom = cameraY2 + dialogTimer2 - 1;
		if (levelLoaded) {
			layerMask = getTileMask(cameraX3, clipRight, cameraY2, clipBottom);
		}
	}

	/** Aligns a view of the bottom viewport's size at (x,y), clamped to the level's pixel size. */
	private static void setClipArea(int x, int y, int mode) {
		alignRect(x, y, viewportRects[10], viewportRects[11], mode, pixelWidth, pixelHeight);
	}

	/**
	 * Moves the view towards the player position, looking ahead along the heading,
	 * eases it when lerp is set, applies the shake, then clamps it to the level bounds.
	 */
	private static void moveCamera(int w, int h, int W, int H, boolean lerp) {
		// Only in state 0 with one of the filterB bits set does the camera drop by half a view.
		// hintShown overrides this.
		cameraLow = (filterB & 0x10200) != 0 && state == 0;
		if (hintShown) {
			cameraLow = false;
		}
		int py2 = drawY;
		int whalf = w >> 1;
		int hhalf = h >> 1;
		int look = w / 5;
		int xTarget = cameraX3 + whalf;
		int px = drawX;
		// The view leads by a fifth of its width in the heading direction.
		px += (heading < 0) ? -look : look;
		if (lerp) {
			// The <<18 makes the delta four times the pixel gap in 16.16. With dt capped at 16384,
			// one step moves at most the whole gap. For a 10 px gap at dt 8192, the camera moves 5
			// px.
			cameraDelta = px - xTarget << 18;
			long dt = SNBMidlet.elapsedTime;
			if (dt > 16384L) {
				dt = 16384L;
			}
			cameraFixedX += (int) ((long) cameraDelta * dt >> 16);
			px = cameraFixedX >> 16;
		} else {
			cameraFixedX = px << 16;
		}
		int yTarget = cameraY2 + hhalf;
		int lookDown;
		if (cameraLow) {
			py2 += hhalf;
			lookDown = 44;
		} else {
			lookDown = h / 4;
		}
		py2 -= lookDown;
		if (lerp) {
			cameraDelta = py2 - yTarget << 18;
			long dt = SNBMidlet.elapsedTime;
			if (dt > 16384L) {
				dt = 16384L;
			}
			// When moving down, velocityY is added to the delta so the camera keeps up with a
			// fall.
			if (velocityY > 0) {
				cameraDelta += velocityY;
			}
			cameraFixedY += (int) ((long) cameraDelta * dt >> 16);
			py2 = cameraFixedY >> 16;
		} else {
			cameraFixedY = py2 << 16;
		}
		hudWidth = w;
		dialogTimer2 = h;
		if (shakeTime > 0) {
			if (shakeTime == 2000) {
				queueOffset(300);
			}
			// The offset flips sign each frame and shrinks in proportion to the time left out of
			// 2000. queueOffset fires only on the frame where shakeTime is exactly 2000.
			shakeOffset = -shakeOffset * shakeTime / 2000;
			shakeTime -= GameBase.frameTime;
			py2 += shakeOffset;
		}
		boolean edge = false;
		cameraX3 = px - whalf;
		clipRight = cameraX3 + w;
		cameraY2 = py2 - hhalf;
		clipBottom = cameraY2 + h;
		if (cameraX3 < 0) {
			cameraX3 = 0;
			clipRight = cameraX3 + w;
			edge = true;
		} else if (clipRight >= W) {
			clipRight = W - 1;
			cameraX3 = clipRight - w;
			edge = true;
		}
		if (cameraY2 < 0) {
			cameraY2 = 0;
			clipBottom = cameraY2 + h;
			edge = true;
		} else if (clipBottom >= H) {
			clipBottom = H - 1;
			cameraY2 = clipBottom - h;
			edge = true;
		}
		// After a clamp, the eased positions are reset to the clamped centre so easing does not
		// keep pulling past the edge.
		if (edge) {
			cameraFixedX = cameraX3 + whalf << 16;
			cameraFixedY = cameraY2 + hhalf << 16;
		}
		if (levelLoaded) {
			layerMask = getTileMask(cameraX3, clipRight, cameraY2, clipBottom);
		}
	}

	/** Reads the gridW by gridH collision map from the stream and sets up the view regions. */
	private static void loadLevel(int gridW, int gridH, DataInputStream dis) throws IOException {
		levelWidthPx = gridW * 22;
		levelHeightPx = gridH * 22;
		levelWidthTiles = gridW;
		levelRows = gridH;
		collisionMap = new byte[gridW * gridH];
		dis.readFully(collisionMap);
		levelLoaded = true;
		regionColumns = 8;
		regionRows = 4;
		if (getAreaKind() == 2) {
			regionColumns = 32;
			regionRows = 1;
		}
		// Regions are 8x4 or 32x1, which is exactly 32 bits for getTileMask. The width is rounded
		// to the nearest pixel, so 100 tiles give 2200 / 8 = 275. levelWidthPx << 16 must fit an
		// int, which means under 32768 px.
		regionWidth = (levelWidthPx << 16) / regionColumns;
		regionWidth = (regionWidth + 32768) >> 16;
		regionHeight = (levelHeightPx << 16) / regionRows;
		regionHeight = (regionHeight + 32768) >> 16;
	}

	/** Drops the loaded level collision map. */
	private static void unloadLevel2() {
		collisionMap = null;
		levelLoaded = false;
	}

	/** Returns the collision tile at (x,y); out-of-range vertically clamps, horizontally is solid. */
	private static int getTile(int x, int y) {
		if (y < 0) {
			y = 0;
		} else if (y >= levelRows) {
			y = levelRows - 1;
		}
		// Rows clamp to the nearest edge row, but any column outside the map reads as solid (1).
		if (x < 0 || x >= levelWidthTiles) {
			return 1;
		}
		byte v = collisionMap[y * levelWidthTiles + x];
		return v;
	}

	/** Sets the collision tile at (x,y) to `value`. */
	private static void setTile(int col, int row, int value) {
		// There is no bounds check, so col and row must be inside the map.
		collisionMap[levelWidthTiles * row + col] = (byte) value;
	}

	/** Converts a pixel x to a tile column, flooring for negatives. */
	private static int tileX(int px) {
		if (px >= 0) {
			return px / 22;
		}
		// This floors instead of truncating toward zero: -1 and -22 give -1, while -23 gives -2.
		return -((-px - 1) / 22 + 1);
	}

	/** Converts a pixel y to a tile row, clamping into the level height. */
	private static int tileY(int py) {
		if (py < 0) {
			return 0;
		} else if (py >= levelHeightPx) {
			return (levelHeightPx - 1) / 22;
		} else {
			return py / 22;
		}
	}

	/** Builds the packed bitmask of view regions covered by the rectangle (x0,y0)-(x1,y1). */
	private static int getTileMask(int x0, int x1, int y0, int y1) {
		if (x0 < 0) {
			x0 = 0;
		} else if (x0 >= levelWidthPx) {
			x0 = levelWidthPx - 1;
		}
		if (x1 < 0) {
			x1 = 0;
		} else if (x1 >= levelWidthPx) {
			x1 = levelWidthPx - 1;
		}
		if (y0 < 0) {
			y0 = 0;
		} else if (y0 >= levelHeightPx) {
			y0 = levelHeightPx - 1;
		}
		if (y1 < 0) {
			y1 = 0;
		} else if (y1 >= levelHeightPx) {
			y1 = levelHeightPx - 1;
		}
		int lx = x0 / regionWidth;
		int ly = y0 / regionHeight;
		int rx = x1 / regionWidth;
		int ry = y1 / regionHeight;
		int xMask = 0;
		for (int x = lx; x <= rx; x++) {
			// Row groups are packed with row 0 in the highest bits and column 0 as the top bit of
			// its group. For an 8x4 grid, a view over columns 1..2 of row 0 gives 0x60 here and
			// 0x60000000 after the loop.
			xMask |= 1 << regionColumns - 1 >>> x;
		}
		int mask = 0;
		for (int y = 0; y < regionRows; y++) {
			// With 32 columns and one row, this shift runs only while mask is still 0, so Java's
			// masking of a 32-bit shift distance to 0 does no harm.
			mask <<= regionColumns;
			if (y >= ly && y <= ry) {
				mask |= xMask;
			}
		}
		return mask;
	}

	/**
	 * Scans the tile row at pixel y from pixel x0 towards x1 until a tile matching
	 * `mask` is found. Returns the matching bits (0 if clear); when `measure` is set
	 * and something was hit, stores the pixel distance to it in hitOffset.
	 */
	private static int castRay(int y, int x0, int x1, int mask, boolean measure) {
		int row = tileY(y);
		int startCol;
		int col = startCol = tileX(x0);
		// The count covers both end tiles inclusively, so a ray inside one tile still checks that
		// tile.
		int count = tileX(x1) - col;
		int step = 1;
		if (x1 < x0) {
			count = -count;
			step = -1;
		}
		int hit = 0;
		int rowBase = row * levelWidthTiles;
		while (count >= 0) {
			if (col >= 0 && col < levelWidthTiles) {
				hit |= collisionMap[rowBase + col];
			} else if (getAreaKind() != 2) {
				hit |= 1;
			}
			hit &= mask;
			if (hit != 0) {
				break;
			}
			col += step;
			count--;
		}
		if (hit != 0 && measure) {
			hitOffset = 0;
			if (col != startCol) {
				// The offset runs from x0 to the near edge of the hit tile, and is 0 when the hit
				// is in the start tile. From x0 = 30 going right to column 3: 65 - 30 = 35. From
				// x0 = 50 going left to column 0: 22 - 50 = -28.
				hitOffset = step > 0 ? col * 22 - 1 : (col + 1) * 22;
				hitOffset -= x0;
			}
		}
		return hit;
	}
}
