import java.io.IOException;

public final class SNBMidlet extends GameBase
{
	private static final int MAX_PLATFORM_X = 280;

	private static final int MIN_PLATFORM_X = 28;

	public static long lastFrameTime;

	public static long timeStep;

	public static int elapsedMs2;

	public static int mode3;

	public static short[] frameData;

	public static byte[] levelData;

	public static short[] blockRects;

	public static byte[] blockKinds;

	public static int gameState;

	public static short skillLevel;

	public static int menuIndex;

	public static int levelIndex = 1;

	public static int[] itemCounts;

	public static int[] stringOffsets;

	public static int cameraY;

	public static int screenWidth;

	public static int screenHeight;

	public static int centerX2;

	public static int cameraX3;

	public static int cameraY2;

	public static int clipRight;

	public static int clipBottom;

	public static int viewWidth;

	public static int dialogTimer2;

	public static int layerMask;

	public static int scrollX;

	public static int scrollY;

	public static int scrollSpeed;

	public static int targetTime;

	public static int maxEnemies;

	public static int drawX;

	public static int bonus;

	public static int energy;

	public static int energyMax;

	public static int boost;

	public static int boostMax;

	public static int bestScore;

	public static int levelTime;

	public static int hudX;

	public static int[] objectTable;

	public static int hudY;

	public static int hudAlpha;

	public static int objectTop;

	public static int objectBottom;

	private static Animation objectSprite;

	public static int markerCapacity;

	public static int[] markerTable;

	public static int markerLeft;

	public static int markerRight;

	public static int markerTop;

	public static int markerBottom;

	public static int markerX;

	public static int markerY;

	private static Animation[] markerSprites;

	public static int[] particleTable;

	public static int[] timerTable;

	public static SpriteSheet canvasLayer;

	private static Animation[] effectSprites;

	private static SpriteSheet cameraLayer;

	private static Animation blockSprite;

	private static Animation effectSprite;

	private static int effectState;

	private static int effectX;

	private static int effectY;

	public static boolean hudDirty;

	private static SpriteSheet hudLayer2;

	private static boolean hudNeedsRedraw;

	private static int[] hudCache;

	public static SpriteSheet rng;

	public static Animation mainSprite;

	public static Animation sideSprite;

	public static Animation carSprite;

	public static Animation wheelSprite;

	public static int playerFrame;

	public static int sparkFrame;

	public static int wheelFrame;

	public static int phaseCount;

	public static int animIndex;

	public static int difficulty;

	public static int bonusTimer;

	public static int hintX;

	public static int hintY;

	public static int cloudX;

	public static int cloudY;

	public static int cloudOffset;

	public static int cloudOffsetY;

	public static int birdX;

	public static int birdY;

	public static int birdSpeed;

	public static int gateY;

	public static int exitX;

	public static int exitY;

	public static int exitState;

	public static int mode;

	public static int[] playerPos;

	public static int laneBase;

	public static int moveTargetX;

	public static int moveTargetY;

	public static int resetFlag;

	public static int maxTimer;

	public static int stateTime;

	public static int energy2;

	public static boolean flagSet;

	public static int offset;

	public static boolean dying;

	public static boolean enteredFlag;

	public static boolean directionRight;

	public static int actionDelay;

	// 7 ints per object: state, frame, block index, centre x, bottom y, tile mask of the block, tile mask of the sprite
	private static void buildObjectTable()
		throws IOException
	{
		objectSprite = Animation.load(92, 1);
		// The table is sized for hudX objects, so more blocks of kind 120 to 169 than that
		// overflow the array.
		objectTable = new int[7*hudX];

		int i = 0;
		
		for (int i2=-1,kind;++i2<blockKinds.length;)
			if ((kind=blockKinds[i2]&0xFF) >= 120 && kind <= 169)
			{
				int start = i;
				objectTable[i++] = 0;
				objectTable[i++] = 0;
				objectTable[i++] = i2;
				
				// Mode 1 reads slot 2, so the block index must be written first, and the sprite
				// bounds below need slots 3 and 4 in turn. These calls overwrite hudY, hudAlpha,
				// objectTop and objectBottom as scratch.
				setObjectBounds(start, 1);
				
				// This is the centre of the block: left 100 and right 143 give 121.
				objectTable[i++] = hudY+((hudAlpha-hudY)>>1);
				objectTable[i++] = objectBottom;
				objectTable[i++] = getTileMask(hudY, hudAlpha, objectTop, objectBottom);
				
				setObjectBounds(start, 0);
				
				objectTable[i++] = getTileMask(hudY, hudAlpha, objectTop, objectBottom);
			}
	}
	
	private static void releaseObjects()
	{
		objectTable = null;
		objectSprite = null;
	}
	
	// mode 0: bounds of the sprite, mode 1: bounds of the block it stands on
	private static void setObjectBounds(int index, int mode)
	{
		switch (mode)
		{
		default:
			return;
		case 0:
			int x = objectTable[index+3];
			int y = objectTable[index+4];
			// The sprite box is 44 px wide, centred on x, and 29 px tall, ending at the bottom y.
			hudY = x-22;
			objectTop = y-29;
			hudAlpha = x+22;
			objectBottom = y;
			break;
		case 1:
			index = objectTable[index+2]<<2;
			hudY = blockRects[index++];
			objectTop = blockRects[index++];
			// blockRects holds 4 shorts per block: x, y, width and height. Right and bottom are
			// inclusive, so x 100 with width 44 ends at 143.
			hudAlpha = hudY+blockRects[index++]-1;
			objectBottom = objectTop+blockRects[index]-1;
		}
	}
	
	private static void markObjectVisible(int index)
	{
		objectTable[index] = 1;
		objectTable[index+1] = 1;
	}

	private static void animateObjects()
	{
		// Starting at -7 makes the first step land on slot 0.
		for (int i=-7;(i+=7)<objectTable.length;)
			if (objectTable[i] != 0 && (layerMask&objectTable[i+6]) != 0)
				objectTable[i+1] = objectSprite.update(objectTable[i+1], GameBase.frameDelta);
	}
	
	private static void drawObjects()
	{
		for (int i=-7;(i+=7)<objectTable.length;)
			if (objectTable[i] != 0 && (layerMask&objectTable[i+6]) != 0)
			{
				setObjectBounds(i, 0);
				
				// Objects outside the camera rectangle, cameraX3 to clipRight and cameraY2 to
				// clipBottom, are not drawn.
				if (hudY <= clipRight && hudAlpha >= cameraX3 && objectTop <= clipBottom && objectBottom >= cameraY2)
					objectSprite.draw(objectTable[i+1], canvasLayer, objectTable[i+3]-cameraX3, objectTable[i+4]-cameraY2, 0);
			}
	}

	// 4 ints per marker: state, frame, position index, tile mask
	private static void buildMarkers()
		throws IOException
	{
		markerSprites = new Animation[] { Animation.load(73, 1), Animation.load(74, 0), Animation.load(75, 1) };
		markerTable = new int[4*markerCapacity];

		int i = 0;
		
		for (int i2=-1,start;++i2<levelData.length;)
			if (levelData[i2] == 70)
			{
				start = i;
				markerTable[i++] = 0;
				markerTable[i++] = 1;
				markerTable[i++] = i2;
				
				setMarkerBounds(start);
				
				markerTable[i++] = getTileMask(markerLeft, markerRight, markerTop, markerBottom);
			}
	}

	private static void releaseMarkers()
	{
		markerTable = null;
		markerSprites = null;
	}

	private static void setMarkerBounds(int index)
	{
		// frameData holds x,y pairs, so position index n is read at 2n.
		index = markerTable[index+2]<<1;
		
		markerX = frameData[index++];
		markerY = frameData[index];
		
		markerLeft = markerX-10;
		markerRight = markerX+10;
		markerTop = markerY-22;
		markerBottom = markerY+22;
	}

	private static void showMarker(int index)
	{
		markerTable[index] = 1;
		markerTable[index+1] = 1;
		hideOtherMarkers(index);
	}

	private static void hideOtherMarkers(int keep)
	{
		// Every marker but keep goes back to state 0, frame 1.
		for (int i=markerTable.length;(i-=4)>=0;)
			if (i != keep)
			{
				markerTable[i] = 0;
				markerTable[i+1] = 1;
			}
	}

	private static void updateMarkers()
	{
		for (int i,frame,index=markerTable.length;(index-=4)>=0;)
			if (((i=markerTable[index]) != 0 && i != 2) || (layerMask&markerTable[index+3]) != 0)
			{
				frame = markerTable[index+1];
				frame = markerSprites[i].update(frame, GameBase.frameDelta);
				
				// A marker in state 1 plays once and then rests in state 2 from frame 1. State 2
				// only animates while its layer is visible.
				if (i == 1 && (frame&0x03) == 0)
				{
					markerTable[index] = 2;
					frame = 1;
				}
				
				markerTable[index+1] = frame;
			}
	}

	private static void drawMarkers()
	{
		for (int i=markerTable.length;(i-=4)>=0;)
			if ((layerMask&markerTable[i+3]) != 0)
			{
				// The state doubles as the index into markerSprites, so it must stay in 0 to 2.
				setMarkerBounds(i);
				
				if (markerLeft <= clipRight && markerRight >= cameraX3 && markerTop <= clipBottom && markerBottom >= cameraY2)
					markerSprites[markerTable[i]].draw(markerTable[i+1], canvasLayer, markerX-cameraX3, markerY-cameraY2, 0);
			}
	}

	private static void initLayers()
		throws IOException
	{
		cameraLayer = loadSprite(135, null, null, false, false);
		blockSprite = Animation.load(103, 0);
		effectSprite = Animation.load(107, 0);
		canvasLayer = loadSprite(132, null, null, false, false);
		effectSprites = new Animation[3];
		effectSprites[0] = Animation.load(87, 0);
		effectSprites[1] = Animation.load(89, 0);
		effectSprites[2] = Animation.load(91, 0);
		// 6 ints per particle: state, type, frame, x (16.16), velocity, y
		particleTable = new int[6*5];
		// 2 ints per timer: state, remaining time
		timerTable = new int[2*3];
	}

	private static void releaseLayers()
	{
		cameraLayer = null;
		blockSprite = null;
		effectSprite = null;
		canvasLayer = null;
		particleTable = null;
		effectSprites = null;
		timerTable = null;
	}

	private static void clearEffects()
	{
		for (int i=30;(i-=6)>=0;)
			particleTable[i] = 0;
		
		for (int i=6;(i-=2)>=0;)
			timerTable[i] = 0;
		
		effectState = 0;
	}

	private static void advanceEffects(int value)
	{
		effectX += value;
		
		for (int i=(particleTable.length-6);i>=0;i-=6)
			if (particleTable[i] != 0)
				particleTable[i+3] += value;
	}

	private static void startEffect(int x, int y)
	{
		effectState = 1;
		effectX = x;
		effectY = y;
	}

	private static void updateEffect()
	{
		if (effectState != 0)
		{
			effectState = effectSprite.update(effectState, GameBase.frameDelta);
			
			if ((effectState&0x03) == 0)
				effectState = 0;
		}
	}

	private static void drawEffect()
	{
		if (effectState != 0)
			effectSprite.draw(effectState, cameraLayer, effectX-cameraX3, effectY-cameraY2, 0);
	}

	private static void drawTiles(int x, int y)
	{
		int startCol = tileX(x-9);
		int endCol = tileX(x+9);
		int startRow = tileY(y);
		int endRow = tileY(cameraY2+dialogTimer2);
		int i2, tile;

		for (int i=startCol-1;++i<=endCol;)
		{
			boolean block = false;

			// The scan goes down from the row at y to the bottom of the view and stops at a tile
			// with bit 0x10. A tile with either of the low two bits set ends it as a hit.
			for (i2=startRow;i2<=endRow && ((tile=getTile(i, i2))&0x10) == 0;i2++)
				if ((tile&0x03) != 0)
				{
					block = true;
					break;
				}

			// A hit in the start row draws nothing. The sprite is clipped to that one 22 px
			// column, two tiles tall from one tile above the hit, and the clip returns to the full
			// screen afterwards.
			if (block && i2 > startRow)
			{
				int colLeft = i*22-cameraX3;
				int rowTop = i2*22-cameraY2;
				int x2 = x-cameraX3;
				int y2 = rowTop-22;

				// This keeps the clip from starting above cameraY.
				if (y2 < cameraY)
					y2 = cameraY;

				GameScreen.graphics.setClip(colLeft, y2, 22, 44);
				blockSprite.draw(1, cameraLayer, x2, rowTop, 0);
				GameScreen.graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}

	/**
	 * There are five slots, filled from the last one, and when all are busy the particle is
	 * dropped. x is stored as 16.16, y as whole pixels.
	 */
	private static void addParticle(int type, int x, int y, int velocity)
	{
		for (int i=30;(i-=6)>=0;)
			if (particleTable[i] == 0)
			{
				particleTable[i++] = 1;
				particleTable[i++] = type;
				particleTable[i++] = 1;
				particleTable[i++] = x<<16;
				particleTable[i++] = velocity;
				particleTable[i] = y;
				
				break;
			}
	}

	private static void updateParticles()
	{
		for (int i=30,state,velocity,type,frame;(i-=6)>=0;)
			if ((state=particleTable[i]) != 0)
			{
				if ((velocity=particleTable[i+4]) != 0)
					particleTable[i+3] += (int)(velocity*timeStep>>16);
				
				type = particleTable[i+1];
				
				frame = particleTable[i+2];
				frame = effectSprites[type].update(frame, GameBase.frameDelta);
				
				// A frame whose low two bits are zero marks the end of a one-shot animation, the
				// same test that updateEffect and updateMarkers use.
				if ((frame&0x03) == 0)
					state = 0;

				particleTable[i] = state;
				particleTable[i+1] = type;
				particleTable[i+2] = frame;
			}
	}

	private static void drawParticles()
	{
		for (int i=30;(i-=6)>=0;)
			if (particleTable[i] != 0)
				effectSprites[particleTable[i+1]].draw(particleTable[i+2], canvasLayer, ((particleTable[i+3]+(1<<15))>>16)-cameraX3, particleTable[i+5]-cameraY2, 0);
	}

	/**
	 * The argument is stored as the remaining time, not as a state. With all three slots busy the
	 * call does nothing.
	 */
	private static void addTimer(int state)
	{
		for (int i=6;(i-=2)>=0;)
			if (timerTable[i] == 0)
			{
				timerTable[i++] = 1;
				timerTable[i] = state;
				break;
			}
	}

	private static void updateTimers()
	{
		for (int i=6,state;(i-=2)>=0;)
			if ((state=timerTable[i]) != 0)
			{
				if (state == 1)
				{
					// State 1 counts the stored time down by frameDelta. State 2 lasts one update,
					// during which drawTimers flashes the view white, and then the slot frees.
					if ((timerTable[i+1]-=GameBase.frameDelta) <= 0)
						state = 2;
				}
				else if (state == 2)
					state = 0;

				timerTable[i] = state;
			}
	}

	private static void drawTimers()
	{
		GameScreen.graphics.setColor(0xFFFFFFFF);
		
		for (int i=6;(i-=2)>=0;)
			if (timerTable[i] == 2)
				GameScreen.graphics.fillRect(0, 0, viewWidth-1, dialogTimer2-1);
	}

	private static void initHud()
		throws IOException
	{
		hudLayer2 = loadSprite(130,
			new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0x0F },
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x04 }, false, true);
		
		hudDirty = true;
		hudNeedsRedraw = true;
		hudCache = new int[2];
	}

	private static void drawHud2()
	{
		setViewport(1);
		// The static part is repainted only when flagged, and refreshHud sets the flag when
		// bestScore or bonus change. The bars below are redrawn on every call.
		hudNeedsRedraw |= hudDirty;
		hudDirty = false;
		
		if (hudNeedsRedraw)
		{
			GameScreen.graphics.setColor(0xFF000000);
			GameScreen.graphics.fillRect(0, 0, screenWidth, screenHeight);

			drawSpriteAligned(hudLayer2, 15, centerX2, 0, 24);
			drawSpriteAligned(hudLayer2, 16, centerX2, 0, 20);
			drawSpriteAligned(hudLayer2, 0, centerX2-11, 14, 24);
			drawSpriteAligned(hudLayer2, 1, centerX2+11, 14, 20);

			int[] xs = { centerX2-58, centerX2-32, centerX2+32, centerX2+58 };
			
			for (int i=-1,anchor;++i<xs.length;)
			{
				anchor = xs[i] < centerX2 ? 24 : 20;
				
				// bestScore packs 2-bit fields. Bits 20 to 27 are four flags, one per icon, and
				// bits 10 to 17 below are four counts.
				if ((bestScore&(0x03<<((10+i)<<1))) != 0)
					drawSpriteAligned(hudLayer2, 2+i, xs[i], 3, anchor);
			}

			int[] bs = { centerX2-69, centerX2-69+17, centerX2-43, centerX2-43+17, centerX2+43-17, centerX2+43, centerX2+69-17, centerX2+69 };
			
			for (int i=-1,anchor,count;++i<bs.length;)
			{
				anchor = bs[i] < centerX2 ? 24 : 20;
				// Each count feeds two slots: the even slot shows when the count is above 0, the
				// odd one when it is above 1. Slot 5 reads bits 14 and 15.
				count = (bestScore>>((i/2+5)<<1))&0x03;
				
				if ((i%2 == 0 && count > 0) || (i%2 != 0 && count > 1))
					drawSpriteAligned(hudLayer2, 6+(i>>1), bs[i], 10, anchor);
			}

			if (bonus != -1)
				drawSpriteAligned(hudLayer2, 10+bonus, centerX2, 13, 3);

			hudNeedsRedraw = false;
		}

		final int max = 55;

		// Energy and boost are 16.16 values, rounded to whole units and then scaled so 700 fills
		// 55 px; 350 gives 27 px.
		int boostWidth = (boost+(1<<15))>>16;
		int boostMaxWidth = (boostMax+(1<<15))>>16;
		int energyWidth = (energy+(1<<15))>>16;
		int energyMaxWidth = (energyMax+(1<<15))>>16;
		boostWidth = boostWidth*max/700;
		boostMaxWidth = boostMaxWidth*max/700;
		energyWidth = energyWidth*max/700;
		energyMaxWidth = energyMaxWidth*max/700;
		
		// Energy grows right from 22 px right of centre, and boost grows left from 22 px left of
		// centre.
		final int boostX1 = centerX2+22;
		final int boostX2 = centerX2-22;

		final int barY = 16;
		final int barH = 4;

		GameScreen.graphics.setColor(0xFF664C69);
		GameScreen.graphics.fillRect(boostX1, barY, energyMaxWidth, barH);
		GameScreen.graphics.setColor(0xFFE280F9);
		GameScreen.graphics.fillRect(boostX1, barY, energyWidth, barH);
		GameScreen.graphics.setColor(0xFF8B36BA);
		GameScreen.graphics.drawLine(boostX1, barY, boostX1-1+energyWidth, barY);
		GameScreen.graphics.setColor(0xFF664C69);
		GameScreen.graphics.fillRect(boostX2-boostMaxWidth, barY, boostMaxWidth, barH);
		GameScreen.graphics.setColor(0xFFA3FC08);
		GameScreen.graphics.fillRect(boostX2-boostWidth, barY, boostWidth, barH);
		GameScreen.graphics.setColor(0xFF63AB0C);
		GameScreen.graphics.drawLine(boostX2-boostWidth, barY, boostX2-1, barY);
	}

	private static void releaseHud()
	{
		hudLayer2 = null;
		hudCache = null;
	}

	private static void refreshHud()
	{
		if (hudCache[0] != bestScore || hudCache[1] != bonus)
		{
			hudNeedsRedraw = true;
			hudCache[0] = bestScore;
			hudCache[1] = bonus;
		}
	}

	private static void resetWorld()
	{
		setupStage(176, 143, 8);

		playerFrame = 1;
		wheelFrame = 1;
		directionRight = true;
		
		setMode(4);
		maxTimer = 1<<17;
		
		difficulty = 0;
		animIndex = 0;
		bonusTimer = 0;
	}

	private static void drawWorld()
	{
		if (dying)
			return;

		int x2 = playerPos[0]-cameraX3;
		int y2 = playerPos[1]-cameraY2;
		// While actionDelay is positive, the x position shakes by -1 to 1.
		int x0 = x2+(actionDelay > 0 ? (mode3%3)-1 : 0);

		drawSpriteAligned(rng, 16, x0+1, 220-cameraY2, 10);
		// Frame n+count/2 is drawn as the counterpart of frame n, with the opposite anchor.
		drawSpriteAligned(rng, 16+(rng.count>>1), x2, 220-cameraY2, 6);
		drawSpriteAligned(rng, 5, birdSpeed-cameraX3, gateY-cameraY2, 24);
		drawSpriteAligned(rng, 4, birdX-cameraX3-(rng.frameWidth(3)>>1), birdY-cameraY2, 24);
		drawSpriteAligned(rng, 4+(rng.count>>1), birdX-cameraX3+(rng.frameWidth(3)>>1), birdY-cameraY2, 20);
		drawSpriteAligned(rng, 3, hintX-cameraX3, hintY-cameraY2, 24);
		drawSpriteAligned(rng, 3+(rng.count>>1), hintX-cameraX3, hintY-cameraY2, 20);
		drawSpriteAligned(rng, 2, cloudX-cameraX3, cloudY-cameraY2, 20);
		drawSpriteAligned(rng, 2+(rng.count>>1), cloudOffset-cameraX3, cloudOffsetY-cameraY2, 24);
		drawSpriteAligned(rng, 1, exitX-cameraX3, exitY-cameraY2, 24);
		drawSpriteAligned(rng, 1+(rng.count>>1), exitX-cameraX3, exitY-cameraY2, 20);

		if (mode == 3 || mode == 11)
		{
			final int halfHeight = rng.frameHeight(0)>>1;

			GameScreen.graphics.setColor(0xFF33AAFF);
			GameScreen.graphics.fillRect(x2-6, y2-halfHeight, 13, (220-playerPos[1])+halfHeight);

			int x4 = randomRange(3, 5);

			GameScreen.graphics.setColor(0xFFDDFFFF);
			GameScreen.graphics.fillRect(x2-x4, y2-halfHeight, (x4<<1)+1, (220-playerPos[1])+halfHeight);

			carSprite.draw(wheelFrame, rng, x2, y2, 0);
			wheelSprite.draw(wheelFrame, rng, x2, 220-cameraY2, 0);
		}

		// The copy drawn one px right with flag 4 goes first, so the plain copy lies over it.
		mainSprite.draw(playerFrame, rng, x0+1, y2-rng.frameHeight(0), 4);
		mainSprite.draw(playerFrame, rng, x0, y2-rng.frameHeight(0), 0);

		if (difficulty == 0)
		{
			// For 150 ms of every 1200, the side sprite shows frame 4 instead of animIndex.
			sparkFrame = elapsedMs2%1200 < 150 ? sideSprite.frameOf(4) : sideSprite.frameOf(animIndex);
			sideSprite.draw(sparkFrame, rng, x0+1, y2, 4);
			sideSprite.draw(sparkFrame, rng, x0, y2, 0);
		}
	}

	private static void releaseWorld()
	{
		clearLayout();

		rng = null;
		mainSprite = null;
		sideSprite = null;
		carSprite = null;
		wheelSprite = null;
	}

	private static void updateWorld()
	{
		advanceFrame();
		drawText(getString(79), getString(80));

		playerFrame = (mode == 1 ? mainSprite.update(playerFrame, GameBase.frameDelta) : 1);
		
		if (mode == 3 || mode == 11)
			wheelFrame = carSprite.update(wheelFrame, GameBase.frameDelta);

		if (0 == difficulty)
			collectItems();

		checkJumpHit();
		moveByScroll();

		// The first time energy2 drops below zero it is refilled to 6, or 9 on skill level 2, and
		// mode 5 begins. The second time leads to mode 12.
		if (energy2 < 0 && mode != 12)
		{
			int next;

			if (difficulty == 0)
			{
				difficulty = 1;
				energy2 = 6;

				if (skillLevel == 2)
					energy2 += 3;

				next = 5;
			}
			else
				next = 12;

			setMode(next);
		}

		switch (mode)
		{
		default:
			break;
		case 0:
			if (stateTime > 1000)
				setMode(2);
			break;
		case 1:
			if (stateTime > 1000)
				setMode(3);
			break;
		case 2:
			if (resetFlag > maxTimer)
			{
				phaseCount++;
				
				// Mode 2 runs three moves of 0.5, 1.0 and 1.5 in 16.16 time, then moves on to mode
				// 1.
				if (phaseCount == 1)
				{
					maxTimer = 65536;
					moveTargetY = 198;
				}
				else if (phaseCount == 2)
				{
					maxTimer = 98304;
					moveTargetY = 110;
				}
				else
					setMode(1);
				
				resetSpan();
			}
			break;
		case 3:
			if (resetFlag >= maxTimer)
			{
				setMode(4);
				animIndex = (animIndex+1)%4;
			}
			break;
		case 4:
			if (resetFlag >= maxTimer)
			{
				directionRight = !directionRight;
				moveTargetY = 143;
				maxTimer = 1<<18;

				moveTargetX = directionRight ? MAX_PLATFORM_X : MIN_PLATFORM_X;
					
				// Once fewer than 4000 ms remain before the switch to mode 0 at 8000, the sweep is
				// shortened so it ends in time.
				if (8000-stateTime < 4000)
				{
					int i = 8000-stateTime;
					// maxTimer is in 16.16 units where 1000 ms is 1<<16, so with 2000 ms left this
					// gives 131072. The target x is pulled in by the same fraction, 2000/8000 of
					// the way.
					maxTimer = (i<<16)/1000;
					moveTargetX = playerPos[0]+(moveTargetX-playerPos[0])*i/8000;
				}
				
				resetSpan();
			}
			
			if (stateTime > 8000)
				setMode(0);
			break;
		case 5:
			if (stateTime > 1000)
				setMode(6);
			break;
		case 6:
			if ((!directionRight && drawX > playerPos[0]) || (directionRight && drawX < playerPos[0]))
				setMode(7);
			break;
		case 7:
			// Mode 7 ends half-way through its move.
			if (resetFlag >= maxTimer>>1)
			{
				targetTime = 2000;
				maxEnemies = 13;
				setMode(8);
			}
			break;
		case 8:
			if (stateTime > 1500)
				setMode(9);
			else if (1500-stateTime < 750)
				playerPos[1] = laneBase+(mode3%3)-1;
			break;
		case 9:
			if (resetFlag >= maxTimer)
				setMode(bonusTimer > 0 ? 10 : 6);
			break;
		case 10:
			if (resetFlag >= maxTimer)
				setMode(11);
			break;
		case 11:
			if (stateTime > 500)
			{
				bonusTimer--;
				setMode(bonusTimer > 0 ? 10 : 6);
			}
			break;
		case 12:
			// Each update in mode 12 adds a particle near the player. After 5000 ms the player is
			// marked dying and the next level starts.
			addParticle(2, playerPos[0]+randomRange(-rng.frameWidth(0), rng.frameWidth(0)), playerPos[1]+randomRange(-rng.frameHeight(0), 0), 0);
			updateFlags();
			
			if (stateTime > 5000)
			{
				dying = true;
				startNextLevel();
			}
		}

		initLayout();
	}

	private static void setMode(int value)
	{
		// The state timer and phaseCount are reset before the per-mode setup, and resetMode runs
		// after it.
		resetStateTimer();
		mode = value;
		phaseCount = 0;

		switch (mode)
		{
		default:
			break;
		case 1:
			enteredFlag = true;
			break;
		case 2:
			maxTimer = 1<<15;
			moveTargetY = 132;
			moveTargetX = playerPos[0];
			break;
		case 3:
			maxTimer = 144179;
			
			if (drawX < playerPos[0])
			{
				moveTargetX = playerPos[0]-117;
				directionRight = true;
			}
			else
			{
				moveTargetX = playerPos[0]+117;
				directionRight = false;
			}
			
			// The target is 117 px away from the drawX side, clamped to the platform range 28 to
			// 280.
			if (moveTargetX < MIN_PLATFORM_X)
				moveTargetX = MIN_PLATFORM_X;
			
			if (moveTargetX > MAX_PLATFORM_X)
				moveTargetX = MAX_PLATFORM_X;
			
			moveTargetY = 143;
			break;
		case 4:
			maxTimer = 1<<18;
			moveTargetY = 143;
			moveTargetX = directionRight ? MAX_PLATFORM_X : MIN_PLATFORM_X;
			flagSet = true;
			offset = 22;
			break;
		case 5:
			maxTimer = 1<<16;
			moveTargetY = 143;
			moveTargetX = playerPos[0];
			break;
		case 6:
			maxTimer = 196608;
			moveTargetY = 143;
			
			if (drawX < playerPos[0])
			{
				moveTargetX = MIN_PLATFORM_X;
				directionRight = false;
			}
			else
			{
				moveTargetX = MAX_PLATFORM_X;
				directionRight = true;
			}
			
			flagSet = true;
			offset = 22;
			break;
		case 7:
			maxTimer = 78642;
			moveTargetX = playerPos[0];
			// This mirrors y about the ground line at 220, so 143 becomes 297.
			moveTargetY = 440-playerPos[1];
			break;
		case 9:
			maxTimer = 39321;
			moveTargetX = playerPos[0];
			moveTargetY = 143;
			break;
		case 10:
			maxTimer = 39321;
			moveTargetX = drawX;
			moveTargetY = 143;
			break;
		}

		resetMode();
	}

}
