public final class SNBMidlet extends GameBase
{
	public static long elapsedTime;

	public static int mode3;

	public static int[] soundIds;

	public static boolean soundOn;

	private static boolean inputLocked;

	public static byte[] blockKinds;

	public static int cursor;

	public static short difficulty2;

	public static int counter;

	public static int[] highScores;

	public static int[] columnOffsets;

	public static int roomOffset;

	public static int cameraX3;

	public static int cameraY2;

	public static int targetTime;

	public static int maxEnemies;

	public static int levelStep;

	public static int adjust;

	public static int bonusCount;

	public static int cooldown;

	public static int drawX;

	public static int drawY;

	public static int centerX;

	public static int hitLeft;

	public static int hitRight;

	public static int hitTop;

	public static int hitBottom;

	public static int[] effectData;

	public static int touchLeft;

	public static int touchRight;

	public static int touchTop;

	public static int touchBottom;

	public static int livesLeft;

	public static final int[] ITEM_KINDS =
	{
			1, 2, 3
	};

	public static SpriteSheet mainSprite2;

	public static Animation layerLeft;

	public static Animation layerMiddle;

	public static Animation layerTop;

	public static Animation bossAnim;

	public static Animation layerSide;

	public static Animation currentBossAnim;

	public static Animation layerBottom;

	public static Animation layerFloor;

	public static int animFrameA;

	public static int animFrameB;

	public static int animFrameC;

	public static int animFrameD;

	public static boolean isFading;

	public static SpriteSheet shadowSprite;

	public static Animation effectSet;

	public static boolean didSwitch;

	public static int dropTimer;

	public static int anchorX;

	public static int anchorY;

	public static int lastX;

	public static int platformY;

	public static int trackX;

	public static int trackY;

	public static int trackYPrev;

	public static int groundY;

	public static int maxY;

	public static int levelCount;

	public static SpriteSheet altSprite;

	public static Animation altLayerA;

	public static Animation altLayerB;

	public static Animation altLayerC;

	public static Animation altLayerD;

	public static Animation altLayerE;

	public static Animation altLayer;

	public static int frameIndex;

	public static int frameSelect;

	public static int mode;

	public static int[] playerPos;

	public static int moveTargetX;

	public static int moveTargetY;

	public static int resetFlag;

	public static int maxTimer;

	public static int score;

	public static int energy2;

	public static int fieldFlag;

	public static boolean flagSet;

	public static int offset;

	public static boolean dying;

	public static boolean enteredFlag;

	public static boolean directionRight;

	public static int actionDelay;

	public static int cursorState;

	public static int[] enemyState;

	public static int[] enemyX;

	public static int[] enemyY;

	public static int[] enemyStartX;

	public static int[] enemyStartY;

	public static int[] enemyTimer;

	public static int[] enemyMaxTimer;

	public static int[] enemyFrame;

	public static boolean fireReady;

	public static boolean isStuck;

	public static int cooldownTimer;

	private static void drawScene()
	{
		int shake;
		int px, py;
		if (dying)
		{
			return;
		}

		px = playerPos[0] - cameraX3;
		py = playerPos[1] - cameraY2;

		// horizontal shake while the hit delay runs
		shake = 0;
		if (actionDelay > 0)
		{
			// Gives -1, 0 or 1 while mode3 is non-negative, so the sprites jitter one pixel either
			// way.
			shake = mode3 % 3 - 1;
		}
		px += shake;

		// SHADOW
		drawSpriteAligned(mainSprite2, 30, px + 1, 220 - cameraY2, 10);
		// The second shadow pass uses the frame half a sheet further on.
		drawSpriteAligned(mainSprite2, 30 + (mainSprite2.frameCount >> 1), px, 220 - cameraY2, 6);

		if (mode != 3 && mode != 4 && mode != 6 && mode != 7)
		{
			if (mode != 9 && mode != 10 && mode != 15 && mode != 8)
			{
				Animation layer = layerBottom;
				int frame = animFrameD;
				SpriteSheet sprite = mainSprite2;
				int sx = px;
				int yPrev = trackYPrev;
				layer.draw(frame, sprite, sx, yPrev - cameraY2, 0);
			}
		}
		else
		{
			int b1;

			b1 = mainSprite2.frameHeight(0);
			GameScreen.graphics.setColor(-11180340);
			// Two 2-pixel lines from the bottom of frame 0 down to groundY; nothing is drawn when
			// the ground is not below that point.
			GameScreen.graphics.fillRect(px - 9, py + b1, 2, (groundY - playerPos[1]) - b1);
			GameScreen.graphics.fillRect(px + 8, py + b1, 2, (groundY - playerPos[1]) - b1);

			Animation layer = layerFloor;
			int frame = 1;
			SpriteSheet sprite = mainSprite2;
			int sx = px;
			int yPrev = groundY;
			layer.draw(frame, sprite, sx, yPrev - cameraY2, 0);
		}

		if (mode == 9 || mode == 10 || mode == 11 || mode == 12 || mode == 15)
		{
			py = platformY - cameraY2;

			GameScreen.graphics.setColor(-11180340);
			// The inner and outer line pairs run from platformY down to the bottom of frame 3
			// below the track.
			GameScreen.graphics.fillRect(px - 4 - 0, py, 1, (trackY - platformY) + mainSprite2.frameHeight(3));
			GameScreen.graphics.fillRect(px + 4 - 0, py, 1, (trackY - platformY) + mainSprite2.frameHeight(3));

			GameScreen.graphics.setColor(-5592321);
			GameScreen.graphics.fillRect(px - 12 - 0, py, 2, (trackY - platformY) + mainSprite2.frameHeight(3));
			GameScreen.graphics.fillRect(px + 12 - 1 - 0, py, 2, (trackY - platformY) + mainSprite2.frameHeight(3));

			drawSpriteAligned(mainSprite2, 5, lastX - cameraX3, py, 3);
		}

		layerMiddle.draw(animFrameB, mainSprite2, trackX - cameraX3 + shake - 0, trackY - cameraY2, 0);

		// left half, then the mirrored right half
		layerLeft.draw(animFrameA, mainSprite2, anchorX - cameraX3 + shake, anchorY - cameraY2, 0);
		layerLeft.draw(animFrameA, mainSprite2, anchorX - cameraX3 + shake + 1, anchorY - cameraY2, 4);

		currentBossAnim.draw(animFrameC, mainSprite2, px, trackY - cameraY2, 0);

		for (int i = 0; i < 3; i++)
		{
			if (enemyState[i] != -1)
			{
				effectSet.draw(enemyFrame[i], shadowSprite, enemyX[i] - cameraX3, enemyY[i] - cameraY2, 0);
			}
		}
	}

	private static void releaseSprites2()
	{
		// releaseResources runs first, while the references below are still set.
		releaseResources();

		// FREE SPRITE
		mainSprite2 = null;

		// ANIM
		layerLeft = null;
		layerMiddle = null;
		bossAnim = null;
		layerSide = null;
		layerTop = null;
		currentBossAnim = null;
		layerBottom = null;
		layerFloor = null;
		shadowSprite = null;
		effectSet = null;
	}

	private static void updateStage()
	{
		int i, px;
		beginFrame();
		setSoftKeyLabels(getString(153), getString(154));

		// Collisions run before the energy test, so a hit that takes energy below zero moves to
		// mode 15 in the same frame.
		checkCollisions();
		checkBonusHit();
		checkPlayerHit();

		if (energy2 < 0 && mode != 15)
		{
			setMode2(15);
		}
		updateItems();

		if (mode == 14)
		{
			emitEffect(14, 25, 1638400);
		}

		// UPDATE ANIM
		if (isFading)
		{
			animFrameA = layerLeft.update(animFrameA, GameBase.frameDelta);
		}
		animFrameB = layerMiddle.update(animFrameB, GameBase.frameDelta);
		animFrameC = currentBossAnim.update(animFrameC, GameBase.frameDelta);
		animFrameD = layerBottom.update(animFrameD, GameBase.frameDelta);

		switch (mode)
		{
			case 0:
				if (score > 1200 + 300)
				{
					setMode2(1);
				}
				break;
			case 1:
				if ((!directionRight && drawX > playerPos[0]) || (directionRight && drawX < playerPos[0]))
				{
					setMode2(2);
				}
				break;
			case 2:
				if (score >= 200 && !didSwitch)
				{
					animFrameC = 1;
					currentBossAnim = layerTop;
					didSwitch = true;
				}
				if (score > 500)
				{
					setMode2(3);
				}
				break;
			case 3:
				if (score > 200)
				{
					setMode2(4);
				}
				break;
			case 4:
				if (score > 1500 + 300)
				{
					setMode2(6);
				}
				break;
			case 5:
				if (score > 500)
				{
					setMode2(1);
				}
				break;
			case 6:
				if (score >= 400 && !didSwitch)
				{
					animFrameC = 1;
					currentBossAnim = layerSide;
					didSwitch = true;
				}
				if (score > 500)
				{
					setMode2(5);
				}
				break;
			case 7:
				if (score >= 200 && !didSwitch)
				{
					animFrameC = 1;
					currentBossAnim = layerSide;
					didSwitch = true;
				}
				if (score > 300)
				{
					setMode2(8);
				}
				break;
			case 8:
				if ((!directionRight && drawX > playerPos[0]) || (directionRight && drawX < playerPos[0]))
				{
					setMode2(9);
				}
				break;
			case 9:
				dropTimer += GameBase.frameDelta;

				// For the first 400 of dropTimer the score is held at 0, so the drop in
				// updatePositions does not start until then.
				if (dropTimer < 400)
				{
					score = 0;
				}
				if (score > (500 * 2))
				{
					setMode2(10);
				}
				break;
			case 10:
				if (score > (3000))
				{
					setMode2(11);
				}
				break;
			case 11:
				if (score >= 700 && !didSwitch)
				{
					animFrameC = 1;
					currentBossAnim = layerSide;
					didSwitch = true;
				}
				if (score > 800)
				{
					setMode2(0);
				}
				break;
			case 12:
				if (score >= 400 && !didSwitch)
				{
					animFrameC = 1;
					currentBossAnim = layerSide;
					didSwitch = true;
				}
				if (score > (500))
				{
					setMode2(13);
				}
				break;
			case 13:
				if (score > (500))
				{
					setMode2(14);
				}
				break;
			case 14:
				// Every 800 of score uses one cursorState step and spawns an item; once
				// cursorState goes below 0 it is reset to 8 and the cycle returns to mode 0.
				if (score > (800))
				{
					score = 0;
					cursorState--;
					if (cursorState < 0)
					{
						cursorState = 8;
						setMode2(0);
					}
					else
					{
						spawnItem();
					}
				}
				break;
			case 15:
				updateParticles();

				px = (mainSprite2.frameWidth(3));
				i = (mainSprite2.frameHeight(3));
				i <<= 1;
				addParticle(2, playerPos[0] + randomRange(-px, +px), playerPos[1] + randomRange(0, i), 0);
				if (score > (5000))
				{
					dying = true;
					finishScene();
				}
				break;
		}

		// UPDATE POSITION
		if (mode != 15)
		{
			// Position updates stop in mode 15, so the layers stay where they were when energy ran
			// out.
			updatePositions();
		}
	}

	private static void setMode2(int newMode)
	{
		mode = newMode;
		beginStateChange();

		isFading = true;
		didSwitch = false;
		// isFading and didSwitch are reset for every mode before this switch, and the cases below
		// may override them.
		switch (mode)
		{
			case 0:
				maxTimer = 98304;
				moveTargetY = 44 + 22;

				moveTargetX = playerPos[0];

				animFrameC = 1;
				currentBossAnim = bossAnim;
				break;
			case 1:
				offset = 11;
				flagSet = true;
				maxTimer = 3 << 16;
				moveTargetY = 44 + 22;

				// Picks the far edge from drawX: 11 when drawX is left of the player, 297 when it
				// is not. Modes 1 and 8 end once drawX crosses over the player.
				if (drawX < playerPos[0])
				{
					moveTargetX = 11;
					directionRight = false;
				}
				else
				{
					moveTargetX = 297;
					directionRight = true;
				}

				animFrameC = 1;
				currentBossAnim = bossAnim;
				break;
			case 2:
				isFading = false;

				flagSet = true;
				maxTimer = 0x08000;
				moveTargetY = playerPos[1];

				moveTargetX = playerPos[0];
				break;
			case 3:
				isFading = false;
				break;
			case 4:
				isFading = false;
				break;
			case 5:
				flagSet = true;
				maxTimer = 0x08000;
				moveTargetY = playerPos[1];

				moveTargetX = playerPos[0];
				break;
			case 8:
				offset = 11;
				flagSet = true;
				maxTimer = 3 << 16;
				moveTargetY = 44 + 22;

				if (drawX < playerPos[0])
				{
					moveTargetX = 11;
					directionRight = false;
				}
				else
				{
					moveTargetX = 297;
					directionRight = true;
				}

				animFrameC = 1;
				currentBossAnim = bossAnim;
				break;
			case 9:
				isFading = false;

				dropTimer = 0;

				animFrameC = 1;
				currentBossAnim = layerTop;
				break;
			case 10:
				targetTime = 2000;
				maxEnemies = 13;
				// falls through
			case 15:
				isFading = false;
				break;
			case 13:
				moveTargetY = 44;
				moveTargetX = playerPos[0];
				maxTimer = 500;

				animFrameC = 1;
				currentBossAnim = bossAnim;
				break;
			case 14:
				// Entering mode 14 uses one cursorState step and spawns the first item right away.
				enteredFlag = true;
				cursorState--;
				spawnItem();
				break;
		}
		endStateChange();
	}

	private static void updatePositions()
	{
		// UPDATE ANCHOR
		prepareLayout();
		anchorX = playerPos[0];
		anchorY = getOffsetY(9);
		lastX = playerPos[0];

		int i, fTem, b1, b2, b5;
		trackX = playerPos[0];
		trackY = playerPos[1];
		// UPDATE TRACK
		fTem = (209 - (playerPos[1] + (mainSprite2.frameHeight(3))));
		switch (mode)
		{
			case 9:
				// Integer division truncates, so the drop grows in whole pixels. With fTem 50 and
				// score 500 it is 50 * 500 / 1000 = 25.
				trackY += (fTem * score) / (500 * 2);
				break;
			case 10:
			case 15:
				trackY += fTem;
				break;
			case 11:
				trackY += (fTem * (800 - score)) / (800);
				break;
			case 12:
				trackY += (fTem * (500 - score)) / (500);
				break;
		}
		trackYPrev = trackY;

		b1 = (mainSprite2.frameHeight(15));
		b2 = (mainSprite2.frameHeight(19));
		// UPDATE TRACK PREVIOUS
		fTem = b1 + b2;
		switch (mode)
		{
			case 2:
				trackYPrev -= (fTem * score) / (500);
				break;
			case 3:
			case 4:
			case 6:
			case 7:
				trackYPrev -= fTem;
				break;
			case 5:
				trackYPrev -= (fTem * (500 - score)) / (500);
				break;
			case 9:
				trackYPrev -= (fTem * (score)) / (500 * 2);
				break;
			case 11:
				trackYPrev -= (fTem * (800 - score)) / (800);
				break;
			case 12:
				trackYPrev -= (fTem * (500 - score)) / (500);
				break;
		}

		// UPDATE GROUND
		groundY = playerPos[1] + (mainSprite2.frameHeight(3));
		fTem = (209 - groundY);
		switch (mode)
		{
			case 3:
				groundY += (fTem * score) / (200);
				break;
			case 4:
				groundY = 209;
				break;
			case 6:
				groundY += (fTem * (500 - score)) / (500);
				break;
			case 7:
				groundY += (fTem * (300 - score)) / (300);
				break;
		}

		// MAX Y
		maxY = groundY - playerPos[1];
		if (trackY + mainSprite2.frameHeight(3) - playerPos[1] > maxY)
		{
			maxY = trackY + mainSprite2.frameHeight(3) - playerPos[1];
		}

		// UPDATE PLATFORM
		b5 = (mainSprite2.frameHeight(5));
		lastX = anchorX;
		platformY = anchorY + mainSprite2.frameHeight(0);

		i = 0;
		switch (mode)
		{
			case 9:
				i = ((b5) * (1000 - score)) / (1000);
				break;
			case 11:
				i = ((b5) * (score)) / (800);
				break;
			case 12:
				i = ((b5) * (score)) / (500);
				break;
		}
		platformY -= (i);
	}

	private static void checkCollisions()
	{
		int i, j, len;
		int left, right, top, bottom;

		if (mode != 3 && mode != 4 && mode != 6 && mode != 10 && mode != 9 && mode != 11)
		{
			return;
		}

		j = effectData.length;

		left = playerPos[0] - 9;
		right = left + 18;

		if (mode == 10 || mode == 9 || mode == 11)
		{
			bottom = trackY;
			// In this box "top" holds the larger y, so the overlap test below compares touchTop
			// against it and touchBottom against bottom.
			top = bottom + 20;
		}
		else
		{
			bottom = playerPos[1];
			top = bottom + (maxY);
		}

		// effect entries are 7 ints long
		while ((j -= 7) >= 0)
		{
			len = effectData[j];
			if (len != 1)
			{
				continue;
			}

			// SET TOUCH BOX
			computeEffectBounds(j);
			if (touchLeft <= right && touchRight >= left && touchTop <= top && touchBottom >= bottom)
			{
				i = effectData[j + 1];
				removeEffect(j, true);
				// Only kinds 6, 7, 8 and 12 hurt; i / 3 == 2 limits i to 6..8, which keeps
				// ITEM_KINDS[i - 6] in range and gives damage 1 to 3.
				if (i / 3 == 2 || i == 12)
				{
					actionDelay = 700;
					queueRegion(soundIds[2], 1);

					if (mode == 10 || mode == 9 || mode == 11)
					{
						playHitEffect(2);

						// GET DAMAGE
						if (i == 12)
						{
							energy2 -= 3;
						}
						else
						{
							energy2 -= ITEM_KINDS[i - 6];
						}
						// Converts progress in mode 9 or 11 into a starting score for mode 12. For
						// example, mode 9 at score 600 gives i = 400 * 500 / 1000 = 200, and mode
						// 12 then lowers the track by 300/500 of fTem and the platform by 200/500
						// of b5, the same as mode 9 had.
						i = 0;
						if (mode == 9)
						{
							i = ((1000 - score) * (500)) / (1000);
						}
						if (mode == 11)
						{
							i = ((800 - score) * (500)) / (800);
						}
						setMode2(12);
						// Assigned after setMode2, so this value is what mode 12 starts counting
						// from.
						score = i;
						isStuck = false;
					}
					else
					{
						fireReady = false;
						cooldownTimer = 150000;
						setMode2(7);
					}
				}
			}
		}
	}

	private static void checkBonusHit()
	{
		int left, right, top, bottom;

		// SET HIT BOX
		if (setHitBox(1, drawX, drawY) == false)
		{
			return;
		}

		if (mode != 10 && mode != 9 && mode != 11 && mode != 12)
		{
			return;
		}

		left = playerPos[0] - 9;
		right = left + 18;
		top = playerPos[1];
		bottom = playerPos[1] + maxY;

		// Strict comparisons here, so boxes that only touch at an edge do not count, unlike
		// checkPlayerHit.
		if (!(hitLeft >= right || hitRight <= left || hitTop >= bottom || hitBottom <= top))
		{
			triggerAction(13, 0);
		}
	}

	private static void checkPlayerHit()
	{
		int left, right, top, bottom;
		if (mode == 15)
		{
			return;
		}
		// SET HIT BOX
		setHitBox(2, drawX, drawY);

		left = playerPos[0] - 9;
		right = left + 18;
		top = playerPos[1];
		bottom = playerPos[1] + maxY;

		if (hitLeft > right || hitRight < left || hitTop > bottom || hitBottom < top)
		{
			if (mode != 10 && mode != 9 && mode != 11 && mode != 12)
			{
				return;
			}
			// wider box around the lowered track
			left = playerPos[0] - 40;
			right = left + 80;
			top = trackY + mainSprite2.frameHeight(3);
			bottom = top - 10;
			if (hitLeft > right || hitRight < left || hitTop > top || hitBottom < bottom)
			{
				return;
			}
		}

		// Damage scales with difficulty2; the second argument is the signed horizontal offset of
		// centerX from the player.
		takeDamage(3276800 * difficulty2, centerX - playerPos[0]);
	}

	private static void updateItems()
	{
		int i;

		for (i = 0; i < 3; i++)
		{
			if (enemyState[i] == -1)
			{
				continue;
			}
			// Compound assignment narrows the long elapsedTime sum back to int.
			enemyTimer[i] += elapsedTime;
			updateItemMotion(i);
			enemyFrame[i] = effectSet.update(enemyFrame[i], GameBase.frameDelta);
			switch (enemyState[i])
			{
				case 0:
					// State 0 lasts until the timer passes 131072; state 1 then frees the slot
					// (-1) once it passes enemyMaxTimer.
					if (enemyTimer[i] > 131072)
					{
						enemyState[i] = 1;
						// The start Y is moved into enemyY and cleared before initItemMotion reads
						// the slot.
						enemyY[i] = enemyStartY[i];
						enemyStartY[i] = 0;
						enemyMaxTimer[i] = 96 << 10;
						initItemMotion(i);
					}
					break;
				case 1:
					if (enemyTimer[i] > enemyMaxTimer[i])
					{
						enemyState[i] = -1;
					}
					break;
			}
		}
	}

	private static void spawnItem()
	{
		// Uses the first free slot of three; when all are busy no item is spawned.
		for (int i = 0; i < 3; i++)
		{
			if (enemyState[i] == -1)
			{
				enemyState[i] = 0;
				enemyX[i] = randomRange(11, 297);
				enemyY[i] = 297;
				enemyStartX[i] = enemyX[i];
				enemyStartY[i] = 209 + 29;
				enemyMaxTimer[i] = 131072;
				initItemMotion(i);
				return;
			}
		}
	}

	private static void initMode()
	{
		setupScene(154, 220, 5);

		altLayer = altLayerA;
		frameIndex = 1;

		setMenuMode(0);
		// setMenuMode(0) already set levelCount to 3, so getFrame reads index 2.
		levelCount = 3;
		frameSelect = altLayerD.getFrame(levelCount - 1);
	}

	private static void drawTitle()
	{
		int px, py, sx, i;
		if (dying)
		{
			return;
		}
		px = playerPos[0] - cameraX3;
		py = playerPos[1] - cameraY2;
		// horizontal shake while the hit delay runs
		sx = actionDelay > 0 ? px + mode3 % 3 - 1 : px;

		drawSpriteAligned(altSprite, 1, px, py, 40);
		drawSpriteAligned(altSprite, 1 + (altSprite.frameCount >> 1), px, py, 36);

		altLayer.draw(frameIndex, altSprite, sx, py - 6, 0);
		altLayer.draw(frameIndex, altSprite, sx + 1, py - 6, 4);

		if (levelCount != 0)
		{
			// Frame choice follows levelCount: 3 gives frame 0 and 1 gives frame 2; at 0 nothing
			// is drawn.
			frameSelect = altLayerD.getFrame(3 - levelCount);
			altLayerD.draw(frameSelect, altSprite, sx, py, 0);
		}
		if (mode != 4)
		{
			for (i = 0; i < 3; i++)
			{
				if (enemyState[i] != -1)
				{
					altLayerE.draw(enemyFrame[i], altSprite, enemyX[i] - cameraX3, enemyY[i] - cameraY2, 0);
				}
			}
		}
	}

	private static void releaseMenuSprites()
	{
		releaseResources();
		// FREE SPRITE
		altSprite = null;
		// ALT ANIM
		altLayerA = null;
		altLayerB = null;
		altLayerC = null;
		altLayerD = null;
		altLayerE = null;
		altLayer = null;
	}

	private static void updateTitle()
	{
		int px, py;
		beginFrame();
		setSoftKeyLabels(getString(143), getString(144));

		if (mode != 4)
		{
			updateTitleScene();
			emitEffect(7, 10, 3276800);
		}

		updateTitleEffects();

		// UPDATE ANIM
		frameIndex = altLayer.update(frameIndex, GameBase.frameDelta);
		if (energy2 < 0 && mode != 4)
		{
			setMenuMode(4);
		}

		switch (mode)
		{
			case 0:
				return;
			case 1:
				// Mode 1 only moves on when the low two bits of frameIndex are zero.
				if ((frameIndex & 3) == 0)
				{
					setMenuMode(2);
				}
				break;

			case 3:
				// Score 250 gives levelCount 2; at 300 or more the menu returns to mode 0.
				levelCount = score / 100;
				if (levelCount >= 3)
				{
					setMenuMode(0);
				}
				break;

			case 2:
				if (score > 4800)
				{
					score = 0;
					resetTitleCycle();
					return;
				}
				break;

			case 4:
				updateParticles();
				px = (altSprite.frameWidth(1));
				py = (altSprite.frameHeight(1));

				addParticle(2, playerPos[0] + randomRange(-px, +px), playerPos[1] - randomRange(0, py), 0);

				if (score > (5000))
				{
					dying = true;
					finishScene();
				}
				break;
		}
	}

	private static void setMenuMode(int newMode)
	{
		mode = newMode;
		beginStateChange();

		switch (mode)
		{
			case 2:
				altLayer = altLayerB;
				frameIndex = 1;
				resetTitleCycle();
				break;
			case 0:
				levelCount = 3;
				break;

			case 1:
				altLayer = altLayerC;
				frameIndex = 1;
				targetTime = 2000;
				maxEnemies = 8;
				break;
			case 3:
				altLayer = altLayerA;
				frameIndex = 1;
				break;
			case 4:
				altLayer = altLayerA;
				frameIndex = 1;
				break;
		}
		endStateChange();
	}
}
