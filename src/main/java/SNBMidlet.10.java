import java.io.IOException;

public final class SNBMidlet extends GameBase {
    public static long elapsedTime;
    public static long timeStep;
    public static int nextScreen;
    public static int elapsedMs2;
    public static int mode3;
    public static int[] soundIds;
    public static boolean paused;
    private static boolean inputLocked;
    public static short[] charCodes2;
    public static short[] frameData;
    public static byte[] levelData;
    public static byte[] blockKinds;
    public static int scoreLimit;
    public static int cursor;
    public static short difficulty2;
    public static String currentName;
    public static int counter;
    public static int[] highScores;
    public static int[] columnOffsets;
    public static int cameraX2;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX2;
    public static int cameraX3;
    public static int cameraY2;
    public static int clipBottom;
    public static int cameraX;
    public static int targetTime;
    public static int maxEnemies;
    public static int adjust;
    public static int state;
    public static int bonusCount;
    public static int cooldown;
    public static int drawX;
    public static int drawY;
    public static int centerX;
    public static int energyMax;
    public static int boostMax;
    public static int bestScore;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    public static int[] objectTypes;
    public static int boxX1;
    public static int boxX2;
    public static int boxY1;
    public static int boxY2;
    public static int groundY;
    public static int maxY;
    public static final int[] pickCosts;
    public static int levelCount;
    public static Sprite backSprite;
    public static Animation backLayer;
    public static int frameIndex;
    public static int frameSelect;
    public static Sprite spriteSheet;
    public static Animation menuLayer;
    public static Animation pauseLayer;
    public static Animation activeLayer;
    public static Animation hudLayer;
    public static Animation overlayLayer;
    public static int animFrame;
    public static int animFrameAlt;
    public static int lastRoute;
    public static int mode;
    public static int[] playerPos;
    public static int playerStartX;
    public static int laneBase;
    public static int targetX;
    public static int targetY;
    public static int resetFlag;
    public static int maxTimer;
    public static int score;
    public static int blinkTimer;
    public static int energy2;
    public static int fieldFlag;
    public static int shakeDirection;
    public static boolean flagSet;
    public static int pageStart;
    public static int pageEnd;
    public static int pageCount;
    public static int offset;
    public static boolean touchHeld;
    public static boolean dying;
    public static boolean enteredFlag;
    public static int[] historyDX;
    public static int[] historyDY;
    public static int aboutIndex;
    public static int exitIndex;
    public static int idleFlag;
    public static int actionDelay;
    public static int lineIndex;
    public static int[] routePoints;
    public static int cursorState;
    public static int[] enemyState;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyBaseX;
    public static int[] enemyBaseY;
    public static int[] enemyStartX;
    public static int[] enemyStartY;
    public static int[] enemyTimer;
    public static int[] enemyMaxTimer;
    public static int[] enemyFrame;
    public static boolean fireReady;
    public static boolean isStuck;
    public static int cooldownTimer;
    private static Sprite[] itemFonts;
    public static int cursorX;
    public static int cursorY;
    private static int itemCursor;
    private static int[] itemRows;
    private static int[] itemStyles;
    private static String[] itemLabels;
    private static boolean layoutDone;
    public static int messageOffset;
    public static String message;
    public static int lineHeight;
    public static int pixelWidth;
    public static int pixelHeight;

    private static void checkObjectHits() {
        int k = objectTypes.length;
        // objectTypes holds seven-int records, walked from last to first. Field 0 equal to 1 marks
        // a live object, and field 1 is its kind.
        while ((k -= 7) >= 0) {
            if (objectTypes[k] != 1) continue;
            SNBMidlet.drawItems(k);
            if (mode == 0) {
                int right = playerPos[0] + 28;
                int left = right;
                // The catch box width depends on levelCount. For playerPos[0] = 100, right is 128:
                // level 1 gives 83..118, level 2 gives 82..128, level 3 gives 71..128, and any
                // other level gives zero width at 128.
                switch (levelCount) {
                    case 1: {
                        right -= 10;
                        left = right - 35;
                        break;
                    }
                    case 2: {
                        left -= 46;
                        break;
                    }
                    case 3: {
                        left -= 57;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                int bottom = playerPos[1] - 58;
                int top = bottom - 10;
                // The vertical band runs from playerPos[1] - 68 to playerPos[1] - 48.
                if (boxX1 < right && boxX2 > left && boxY1 < bottom + 10 && boxY2 > top) {
                    SNBMidlet.removeEffect(k, true);
                    int kind = objectTypes[k + 1];
                    // kind / 3 == 0 selects kinds 0 to 2. Those and kind 12 each cost one
                    // levelCount, and reaching zero switches to menu mode 1.
                    if (kind / 3 == 0 || kind == 12) {
                        SNBMidlet.fireReady = false;
                        SNBMidlet.cooldownTimer = 150000;
                        --SNBMidlet.levelCount;
                        if (SNBMidlet.levelCount == 0) {
                            SNBMidlet.setMenuMode(1);
                        } else {
                            SNBMidlet.actionDelay = 700;
                            SNBMidlet.queueRegion(soundIds[2], 1);
                        }
                    }
                }
            }
            if (mode != 2) continue;
            int right2 = playerPos[0] + 17;
            int left2 = right2 - 35;
            int bottom2 = playerPos[1] - 92;
            int top2 = bottom2 - 12;
            // This box spans playerPos[0] - 18 to + 17 and playerPos[1] - 104 to - 92.
            if (boxX1 >= right2 || boxX2 <= left2 || boxY1 >= bottom2 + 12 || boxY2 <= top2) continue;
            int kind = objectTypes[k + 1];
            SNBMidlet.removeEffect(k, true);
            if (kind / 3 != 0 && kind != 12) continue;
            SNBMidlet.isStuck = false;
            // Kinds 0 to 2 cost pickCosts[kind] (1, 2 or 3), and kind 12 costs 3. Energy may go
            // negative, which updateGameState turns into mode 5.
            SNBMidlet.energy2 = (kind == 12 ? SNBMidlet.energy2 - 3 : SNBMidlet.energy2 - pickCosts[kind - 0]);
            SNBMidlet.setMenuMode(3);
            SNBMidlet.actionDelay = 700;
            SNBMidlet.addTimers(2);
            SNBMidlet.queueRegion(soundIds[2], 1);
            SNBMidlet.isStuck = false;
        }
    }

    private static void updateEnemies() {
        for (int i2 = 0; i2 < 3; ++i2) {
            if (enemyState[i2] == -1) continue;
            enemyTimer[i2] = (int)((long)enemyTimer[i2] + timeStep);
            SNBMidlet.moveEnemy(i2);
            enemyFrame[i2] = backLayer.advance(enemyFrame[i2], GameBase.frameDelta);
            switch (enemyState[i2]) {
                case 0: {
                    // Only state 0 expires here, either once its top is below clipBottom or once
                    // it passes its max time.
                    if (enemyY[i2] - backSprite.getFrameHeight(0) <= clipBottom && enemyTimer[i2] <= enemyMaxTimer[i2]) break;
                    enemyState[i2] = -1;
                }
            }
        }
    }

    /**
     * This takes the first free slot of three and does nothing when all are busy. The move target
     * y is clipBottom * 2.
     */
    private static void spawnEnemy() {
        for (int i2 = 0; i2 < 3; ++i2) {
            if (enemyState[i2] != -1) continue;
            enemyState[i2] = 0;
            enemyX[i2] = drawX;
            enemyY[i2] = cameraY2;
            enemyStartX[i2] = enemyX[i2];
            enemyStartY[i2] = clipBottom;
            enemyStartY[i2] = enemyStartY[i2] << 1;
            enemyMaxTimer[i2] = 367000;
            SNBMidlet.resetEnemy(i2);
            return;
        }
    }

    private static void resetToMenu() {
        lastRoute = -1;
        SNBMidlet.initLevel(0, 0, 5);
        SNBMidlet.enterMode(0);
        activeLayer = menuLayer;
        animFrame = 1;
        animFrameAlt = 1;
        cursorState = 3;
        isStuck = false;
    }

    private static void drawPlayer() {
        if (dying) {
            return;
        }
        int n = playerPos[0] - cameraX3;
        int y2 = playerPos[1] - cameraY2;
        if (actionDelay > 0) {
            // The same -1..1 jitter shakes the player while actionDelay runs after a hit.
            n += mode3 % 3 - 1;
        }
        for (int i2 = 0; i2 < 3; ++i2) {
            // Rising enemies (state 0) are painted before the player and falling ones (state 2)
            // after it, so they appear behind and in front.
            if (enemyState[i2] != 0) continue;
            hudLayer.paint(animFrameAlt, spriteSheet, enemyX[i2] - cameraX3, enemyY[i2] - cameraY2 + 2, 0);
        }
        // The player is not painted in mode 0.
        if (mode != 0) {
            SNBMidlet.activeLayer.paint(SNBMidlet.animFrame, SNBMidlet.spriteSheet, n, y2, 0);
            SNBMidlet.activeLayer.paint(SNBMidlet.animFrame, SNBMidlet.spriteSheet, n + 1, y2, 4);
        }
        for (int i3 = 0; i3 < 3; ++i3) {
            if (enemyState[i3] != 2) continue;
            overlayLayer.paint(animFrameAlt, spriteSheet, enemyX[i3] - cameraX3, enemyY[i3] - cameraY2 + 2, 0);
        }
    }

    private static void releaseLayers() {
        SNBMidlet.releasePlayerArrays();
        spriteSheet = null;
        menuLayer = null;
        pauseLayer = null;
        activeLayer = null;
        hudLayer = null;
        overlayLayer = null;
    }

    private static void updateGameState() {
        int n;
        SNBMidlet.updateTimers();
        SNBMidlet.selectMessage(SNBMidlet.getString(193), null);
        // If the hit checks below take energy under zero, this is acted on at the start of the
        // next update.
        if (energy2 < 0 && mode != 5) {
            SNBMidlet.enterMode(5);
        }
        SNBMidlet.advanceEnemies();
        if (mode != 5) {
            SNBMidlet.checkBonusHit();
            SNBMidlet.checkGoalHit();
            SNBMidlet.checkEnemyHit(14, 11, 1638400);
        }
        animFrame = activeLayer.advance(animFrame, GameBase.frameDelta);
        animFrameAlt = hudLayer.advance(animFrameAlt, GameBase.frameDelta);
        // score grows by frameDelta every update and is zeroed by enterMode, so here it measures
        // time in the current mode. Modes cycle 0, 1, 2, 3, 4 and back to 0; mode 5 ends the
        // level.
        switch (mode) {
            case 0: {
                if (score <= 2000) break;
                n = 0;
                // Mode 0 also waits until all three enemy slots are free.
                for (int i2 = 0; i2 < 3; ++i2) {
                    if (enemyState[i2] == -1) continue;
                    n = 1;
                }
                if (n != 0) break;
                SNBMidlet.enterMode(1);
                break;
            }
            case 1: {
                if (score <= 2000) break;
                SNBMidlet.enterMode(2);
                break;
            }
            case 2: {
                // Modes 2 and 4 advance only when animFrame has its low two bits clear.
                if ((animFrame & 3) != 0) break;
                SNBMidlet.enterMode(3);
                break;
            }
            case 3: {
                // enterMode(3) spawns one enemy and sets cursorState to 2. After that, each 500 of
                // mode time tries another spawn until the count runs out. A spawn does nothing
                // when all slots are busy, but the count still drops.
                if (score > 500 && cursorState > 0) {
                    score = 0;
                    --cursorState;
                    SNBMidlet.spawnEnemyAtPlayer();
                }
                if (cursorState != 0 || score <= 2500) break;
                SNBMidlet.enterMode(4);
                break;
            }
            case 4: {
                if ((animFrame & 3) != 0) break;
                SNBMidlet.enterMode(0);
                break;
            }
            case 5: {
                updateBlink();
                SNBMidlet.addParticle(2, playerPos[0] + SNBMidlet.randomRange(-spriteSheet.getFrameWidth(2), spriteSheet.getFrameWidth(2)), playerPos[1] - SNBMidlet.randomRange(0, spriteSheet.getFrameHeight(2)), 0);
                // After 5000 of mode-5 time the player stays hidden and the next level starts.
                if (score <= 5000) break;
                SNBMidlet.dying = true;
                SNBMidlet.startNextLevel();
            }
        }
    }

    private static void enterMode(int n) {
        mode = n;
        // This zeroes score, so every mode's timer starts from zero.
        SNBMidlet.resetTransition();
        switch (mode) {
            case 1: {
                // pick a route point other than the previous one
                int n2 = SNBMidlet.randomRange(0, lineIndex - 1);
                // This avoids repeating the last route point; with lineIndex 1 the same point is
                // chosen again. It needs lineIndex > 0 and routePoints filled by initLevel.
                if (lastRoute == n2) {
                    n2 = (n2 + 1) % lineIndex;
                }
                lastRoute = n2;
                playerPos[0] = routePoints[n2 << 1];
                playerPos[1] = routePoints[(n2 << 1) + 1];
                activeLayer = menuLayer;
                animFrame = 1;
                break;
            }
            case 2: {
                activeLayer = pauseLayer;
                animFrame = 1;
                break;
            }
            case 3: {
                cursorState = 2;
                SNBMidlet.spawnEnemyAtPlayer();
                break;
            }
            case 4: {
                activeLayer = pauseLayer;
                animFrame = activeLayer.getFirstFrame();
            }
        }
        // This must run after the mode's own moves, so interpolation and swing start from the new
        // position without a jump.
        SNBMidlet.finishShake();
    }

    private static void checkBonusHit() {
        if (!SNBMidlet.setHitBox(1, drawX, drawY)) {
            touchHeld = false;
            return;
        }
        if (mode != 3) {
            return;
        }
        // touchHeld latches after one hit and clears only when setHitBox returns false, so one
        // contact costs energy only once.
        if (touchHeld) {
            return;
        }
        int n = playerPos[0] - 25;
        int n2 = playerPos[1] - 90;
        // The player box is 50 wide, centred on x, and runs from 90 above y down to y.
        if (hitLeft < n + 50 && hitRight > n && hitTop < playerPos[1] && hitBottom > n2) {
            touchHeld = true;
            --energy2;
            actionDelay = 700;
            SNBMidlet.addTimers(2);
            SNBMidlet.queueRegion(soundIds[2], 1);
            SNBMidlet.triggerAction(13, 0);
            // When energy is below zero, mode 4 is skipped and updateGameState enters mode 5
            // instead.
            if (energy2 >= 0) {
                SNBMidlet.enterMode(4);
            }
            fireReady = false;
            cooldownTimer = 150000;
        }
    }

    private static void checkGoalHit() {
        if (mode != 2) {
            return;
        }
        SNBMidlet.setHitBox(2, drawX, drawY);
        int n = playerPos[0] - 25;
        int n2 = playerPos[1] - 90;
        if (hitLeft <= n + 50 && hitRight >= n && hitTop <= playerPos[1] && hitBottom >= n2) {
            SNBMidlet.takeDamage(3276800 * difficulty2, centerX - playerPos[0]);
            return;
        }
    }

    private static void advanceEnemies() {
        for (int i2 = 0; i2 < 3; ++i2) {
            if (enemyState[i2] == -1) continue;
            enemyTimer[i2] = (int)((long)enemyTimer[i2] + elapsedTime);
            SNBMidlet.moveEnemy(i2);
            switch (enemyState[i2]) {
                case 0: {
                    // The timer is not reset when state 0 ends. Slot i2 therefore leaves state 1
                    // once 65536 * i2 has passed since spawn: slot 0 at once, slot 1 after 65536,
                    // slot 2 after 131072. This staggers the drops.
                    if (enemyTimer[i2] <= 32768) continue;
                    enemyState[i2] = 1;
                    break;
                }
                case 1: {
                    if (enemyTimer[i2] <= 65536 * i2) continue;
                    enemyState[i2] = 2;
                    enemyX[i2] = SNBMidlet.randomRange(22, pixelWidth - 22);
                    enemyStartX[i2] = enemyX[i2];
                    enemyMaxTimer[i2] = 262144;
                    // enemyY must take the old target before enemyStartY is overwritten, so the
                    // drop starts where the rise ended.
                    enemyY[i2] = enemyStartY[i2];
                    enemyStartY[i2] = pixelHeight << 1;
                    SNBMidlet.resetEnemy(i2);
                    break;
                }
                case 2: {
                    // The slot is freed after 131072, half of the 262144 travel time, so the enemy
                    // never reaches pixelHeight * 2.
                    if (enemyTimer[i2] <= 131072) continue;
                    enemyState[i2] = -1;
                }
            }
        }
    }

    private static void spawnEnemyAtPlayer() {
        for (int i2 = 0; i2 < 3; ++i2) {
            if (enemyState[i2] != -1) continue;
            targetTime = 2000;
            maxEnemies = 12;
            enemyState[i2] = 0;
            enemyX[i2] = playerPos[0];
            // The enemy rises from 70 above the player to y = -2 over 32768 of enemy time.
            enemyY[i2] = playerPos[1] - 70;
            enemyStartX[i2] = enemyX[i2];
            enemyStartY[i2] = -2;
            enemyMaxTimer[i2] = 32768;
            SNBMidlet.resetEnemy(i2);
            return;
        }
    }

    private static void initLevel(int n, int n2, int n3) {
        int n4;
        // Fresh arrays are allocated on every call; releasePlayerArrays drops them.
        playerPos = new int[2];
        playerPos[0] = n;
        playerPos[1] = n2;
        touchHeld = false;
        score = 0;
        historyDX = new int[40];
        historyDY = new int[40];
        for (n4 = 0; n4 < 40; ++n4) {
            historyDX[n4] = 0;
            historyDY[n4] = 0;
        }
        aboutIndex = 0;
        dying = false;
        enteredFlag = false;
        blinkTimer = 0;
        shakeDirection = 1;
        fieldFlag = 0;
        pageCount = 0;
        targetTime = 0;
        touchHeld = false;
        enemyState = new int[3];
        enemyX = new int[3];
        enemyY = new int[3];
        enemyBaseX = new int[3];
        enemyBaseY = new int[3];
        enemyStartX = new int[3];
        enemyStartY = new int[3];
        enemyFrame = new int[3];
        enemyTimer = new int[3];
        enemyMaxTimer = new int[3];
        for (n4 = 0; n4 < 3; ++n4) {
            enemyState[n4] = -1;
            enemyFrame[n4] = 1;
        }
        if (lineIndex > 0) {
            // cells of kind 71 in the level mark the route points
            routePoints = new int[lineIndex << 1];
            n4 = 0;
            // Route points are gathered by scanning levelData backwards. The number of cells equal
            // to 71 must match lineIndex: more cells throw on the array write, fewer leave
            // trailing zeros.
            int n5 = levelData.length;
            while (--n5 >= 0) {
                if (levelData[n5] != 71) continue;
                routePoints[n4++] = frameData[n5 << 1];
                routePoints[n4++] = frameData[(n5 << 1) + 1];
            }
        }
        energy2 = n3;
        if (difficulty2 == 2) {
            // Difficulty 2 adds half the base energy, so 5 becomes 7.
            energy2 += n3 >> 1;
        }
    }

    private static void releasePlayerArrays() {
        playerPos = null;
        historyDX = null;
        historyDY = null;
        enemyState = null;
        enemyX = null;
        enemyY = null;
        enemyBaseX = null;
        enemyBaseY = null;
        enemyStartX = null;
        enemyStartY = null;
        enemyFrame = null;
        enemyTimer = null;
        enemyMaxTimer = null;
        routePoints = null;
    }

    private static void updateTimers() {
        resetFlag = (int)((long)resetFlag + elapsedTime);
        score += GameBase.frameDelta;
        actionDelay -= GameBase.frameDelta;
        cooldownTimer -= GameBase.frameDelta;
        if (!enteredFlag) {
            SNBMidlet.moveToTarget();
        } else {
            // While enteredFlag is set, x stays at the start point with a jitter of -1, 0 or 1 for
            // non-negative mode3.
            playerPos[0] = playerStartX + mode3 % 3 - 1;
        }
        if (flagSet) {
            fieldFlag = (int)((long)fieldFlag + elapsedTime);
            // fieldFlag runs from 0 to 65536 and then flips shakeDirection. With the mirror below,
            // pageCount rises from 0 to offset and falls back again.
            if (fieldFlag > 65536) {
                fieldFlag = 0;
                shakeDirection = -shakeDirection;
            }
            long ratio = SNBMidlet.fixedRatio(fieldFlag, 65536L);
            // 16.16 fixed-point scaling of the swing amplitude
            SNBMidlet.pageCount = (int)(((long)offset << 16) * ratio >> 16 >> 16);
            if (SNBMidlet.shakeDirection < 0) {
                SNBMidlet.pageCount = offset - SNBMidlet.pageCount;
            }
            SNBMidlet.laneBase = SNBMidlet.pageStart + pageCount;
            SNBMidlet.targetY = SNBMidlet.pageEnd + SNBMidlet.pageCount;
        }
    }

    private static void resetTransition() {
        score = 0;
        maxTimer = 0;
        flagSet = false;
        enteredFlag = false;
    }

    private static void finishShake() {
        SNBMidlet.snapStart();
        if (flagSet) {
            // The swing is rebased so the next updateTimers computes the same laneBase and targetY
            // as now.
            SNBMidlet.pageStart = SNBMidlet.laneBase - pageCount;
            SNBMidlet.pageEnd = SNBMidlet.targetY - pageCount;
        }
    }

    private static void snapStart() {
        resetFlag = 0;
        playerStartX = playerPos[0];
        SNBMidlet.laneBase = playerPos[1];
    }

    private static void moveToTarget() {
        // maxTimer is 0 after resetTransition, so nothing moves until a target time is set. On
        // arrival, the start point is rebased to the current position.
        if (resetFlag < maxTimer) {
            // 16.16 fixed-point interpolation toward the target
            long ratio = SNBMidlet.fixedRatio((long)resetFlag, (long)maxTimer);
            playerPos[0] = playerStartX + (int)(((long)SNBMidlet.targetX - playerStartX << 16) * ratio >> 16 >> 16);
            playerPos[1] = SNBMidlet.laneBase + (int)(((long)SNBMidlet.targetY - SNBMidlet.laneBase << 16) * ratio >> 16 >> 16);
            return;
        }
        playerStartX = playerPos[0];
        SNBMidlet.laneBase = playerPos[1];
    }

    private static void updateBlink() {
        if (score > 2000) {
            int n;
            ++blinkTimer;
            int n2 = 5000 - score;
            int n3 = n2 * 5 / 5000;
            // The blink period shrinks as mode time runs out. Score 2500 gives n3 = 2 and a period
            // of 8, score 3999 gives 5, and above 4000 the period is 2. The player is hidden
            // during the second half of each period.
            if (blinkTimer % (n = 3 * n3 + 2) >= (n >> 1)) {
                dying = true;
            } else {
                dying = false;
            }
        }
    }

    private static void recordHistory() {
        int n = 0;
        int n2 = 0;
        // Deltas are previous position minus current, clamped to ±1 in x and ±2 in y, so after a
        // fast move the trail lags behind the true path.
        if ((n = exitIndex - playerPos[0]) > 1) {
            n = 1;
        }
        if (n < -1) {
            n = -1;
        }
        if ((n2 = idleFlag - playerPos[1]) > 2) {
            n2 = 2;
        }
        if (n2 < -2) {
            n2 = -2;
        }
        aboutIndex = (aboutIndex + 1) % 40;
        historyDX[aboutIndex] = n;
        historyDY[aboutIndex] = n2;
        // Every older slot gains this frame's delta, so the slot written j frames ago holds the
        // sum of the last j + 1 clamped deltas. historyX(j) then lands about where the player was
        // j + 1 frames back; moving right 1 pixel per frame, historyX(2) is x - 3.
        for (int k = 1; k < 40; ++k) {
            int i2 = (aboutIndex + k) % 40;
            historyDX[i2] = historyDX[i2] + n;
            historyDY[i2] = historyDY[i2] + n2;
        }
        exitIndex = playerPos[0];
        idleFlag = playerPos[1];
    }

    private static int historyX(int n) {
        // n must be 0 to 40 to keep the index in 0..39; 0 reads the newest slot.
        int n2 = historyDX[(aboutIndex + 40 - n) % 40];
        return playerPos[0] + n2;
    }

    private static int historyY(int n) {
        int n2 = historyDY[(aboutIndex + 40 - n) % 40];
        return playerPos[1] + n2;
    }

    private static void checkEnemyHit(int n, int n2, int n3) {
        int n4;
        int n5;
        SNBMidlet.setHitBox(2, drawX, drawY);
        for (int i2 = 0; i2 < 3; ++i2) {
            // The enemy box is n wide, centred on enemyX, and n2 tall ending at enemyY. With 14
            // and 11 it spans x - 7..x + 7 and y - 11..y. Each overlapping enemy deals damage
            // separately within the same frame.
            if (SNBMidlet.enemyState[i2] == -1 || hitLeft >= (n4 = enemyX[i2] - (n >> 1)) + n || hitRight <= n4 || hitTop >= enemyY[i2] || hitBottom <= (n5 = enemyY[i2] - n2)) continue;
            SNBMidlet.takeDamage(n3 * difficulty2, centerX - enemyX[i2]);
        }
    }

    private static void resetEnemy(int n) {
        enemyTimer[n] = 0;
        enemyBaseX[n] = enemyX[n];
        enemyBaseY[n] = enemyY[n];
    }

    private static void moveEnemy(int n) {
        if (enemyTimer[n] < enemyMaxTimer[n]) {
            long l = SNBMidlet.fixedRatio((long)enemyTimer[n], (long)enemyMaxTimer[n]);
            // This is a linear move from enemyBase toward the enemyStart fields. With the ratio in
            // 16.16 form (65536 is the whole way), base 0, target 100 and ratio 32768 give 50.
            // Doing the math in long keeps the shifted product from overflowing.
            enemyX[n] = enemyBaseX[n] + (int)(((long)enemyStartX[n] - enemyBaseX[n] << 16) * l >> 16 >> 16);
            enemyY[n] = enemyBaseY[n] + (int)(((long)enemyStartY[n] - enemyBaseY[n] << 16) * l >> 16 >> 16);
        } else {
            // Once time is up, the base follows the current point, so the enemy stays where it
            // stopped.
            enemyBaseX[n] = enemyX[n];
            enemyBaseY[n] = enemyY[n];
        }
    }

    private static void addTimers(int n) {
        int n2 = 0;
        while (n2 < n) {
            // Timers start 200 apart; n = 2 gives 0 and 200.
            SNBMidlet.addTimer(n2 * 200);
            ++n2;
        }
    }

    private static void selectMessage(String string, String string2) {
        // A message appears only after cooldownTimer drops below zero, and the 60000 reset spaces
        // out repeats. Because updateGameState passes null as string2, a trigger from isStuck
        // alone sets message to null.
        if (cooldownTimer < 0 && (fireReady || isStuck)) {
            nextScreen = 8;
            messageOffset = 0;
            cooldownTimer = 60000;
            message = fireReady ? string : string2;
        }
    }

    private static void loadMenuItems() {
        itemLabels = new String[]{SNBMidlet.getString(27), SNBMidlet.getString(28), SNBMidlet.getString(26), SNBMidlet.getString(19), SNBMidlet.getString(25), SNBMidlet.getString(29)};
        // Entries come in groups of four, selected by 4 * (font * 3 + frame). A third value of -1
        // picks the layout without the extra line.
        itemStyles = new int[]{-7838004, 1, 0, -7838004, -7838004, 0, 1, -7838004, -17664, 1, 2, -17664, -5596690, 1, 3, -5596690, -10031429, 1, 4, -10031429, -6715154, 1, 5, -6715154, -7838004, 2, -1, -16777216};
        // Each row is a triple: font index, frame within that font, and text case for
        // layoutItemText.
        itemRows = new int[]{0, 0, 0, 0, 2, 1, 0, 2, 2, 0, 1, 3, 0, 2, 4, 0, 2, 5, 0, 0, 6, 1, 0, 7, 1, 0, 8, 0, 1, 9, 1, 0, 10, 1, 1, 11, 0, 1, 12, 1, 1, 13, 1, 2, 14, 0, 0, 15, 1, 2, 16, 0, 2, 17, 1, 2, 18, 1, 0, 19, 1, 1, 20, 0, 2, 21, 2, 0, 22};
        itemFonts = new Sprite[3];
        try {
            GameCanvas.loadResource("/b.mbf");
            // Rows cursorX through cursorX + cursorY - 1 are shown, and each row's font sprite is
            // loaded once. If loading throws, the exception is dropped and fonts not yet loaded
            // stay null.
            for (int k = cursorX; k < SNBMidlet.cursorX + cursorY; ++k) {
                switch (itemRows[k * 3 + 0]) {
                    case 0: {
                        if (itemFonts[0] != null) continue;
                        itemFonts[0] = SNBMidlet.loadSprite(113, null, null, true, false);
                        break;
                    }
                    case 1: {
                        if (itemFonts[1] != null) continue;
                        itemFonts[1] = SNBMidlet.loadSprite(114, null, null, true, false);
                        break;
                    }
                    case 2: {
                        if (itemFonts[2] != null) continue;
                        itemFonts[2] = SNBMidlet.loadSprite(115, null, null, true, false);
                    }
                }
            }
            GameCanvas.finishLoad();
        }
        catch (IOException iOException) {
        }
        itemCursor = 0;
        SNBMidlet.layoutItemText();
        GameCanvas.setScreen(3);
        layoutDone = false;
    }

    private static void layoutItemText() {
        SNBMidlet.setViewport(0);
        SNBMidlet.resetLayout();
        String[] arrstring = null;
        int k = (cursorX + itemCursor) * 3;
        int n = screenWidth - 22;
        // The row's third field must be 0 to 22. Any other value leaves arrstring null, and
        // reading its length below throws.
        switch (itemRows[k + 2]) {
            case 0: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(34), n);
                break;
            }
            case 1: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(30), n);
                break;
            }
            case 2: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(31), n);
                break;
            }
            case 3: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(35), n);
                break;
            }
            case 4: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(32) + " " + SNBMidlet.getString(33), n);
                break;
            }
            case 5: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(36).replace('%', SNBMidlet.indexToChar(5)), n);
                break;
            }
            case 6: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(37), n);
                break;
            }
            case 7: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(38).replace('%', SNBMidlet.indexToChar(11)).replace('@', SNBMidlet.indexToChar(10)), n);
                break;
            }
            case 8: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(39), n);
                break;
            }
            case 9: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(41), n);
                break;
            }
            case 10: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(40), n);
                break;
            }
            case 11: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(42).replace('%', SNBMidlet.indexToChar(11)).replace('@', SNBMidlet.indexToChar(10)), n);
                break;
            }
            case 12: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(44), n);
                break;
            }
            case 13: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(43), n);
                break;
            }
            case 14: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(47).replace('%', SNBMidlet.indexToChar(11)).replace('@', SNBMidlet.indexToChar(10)), n);
                break;
            }
            case 15: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(46), n);
                break;
            }
            case 16: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(48), n);
                break;
            }
            case 17: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(45), n);
                break;
            }
            case 18: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(23), n);
                break;
            }
            case 19: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(20), n);
                break;
            }
            case 20: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(21), n);
                break;
            }
            case 21: {
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(22), n);
                break;
            }
            case 22: {
                // completion percentage built from the stored progress values
                int n4 = 0;
                for (int i2 = 5; i2 <= 9; ++i2) {
                    // These are five 2-bit fields at bits 10 to 19 of bestScore, each worth 0 to
                    // 3.
                    n4 += bestScore >>> (i2 << 1) & 3;
                }
                int n5 = (boostMax - 19660800) / 6553600 + (energyMax - 19660800) / 6553600;
                int n2 = 0;
                if ((scoreLimit & 16384) != 0) {
                    n2 = 3;
                }
                // Example: fields summing to 10, n5 = 2 and bit 14 of scoreLimit clear give 30 + 2
                // + 0 + 62 = 94.
                int n6 = n4 * 3 + n5 * 1 + n2 + 62;
                arrstring = SNBMidlet.wrapText(SNBMidlet.getString(24) + " " + n6 + "%", n);
                break;
            }
            default: {
                break;
            }
        }
        int n7 = 20;
        // Text starts below the font frame height plus 50, with one more lineHeight when the
        // style's third value is not -1. Otherwise it starts 22 higher with a margin of 3.
        int n10 = itemFonts[itemRows[k + 0]].getFrameHeight(itemRows[k + 1]) + 44 + 4 + 2;
        int n11 = 4 * (itemRows[k + 0] * 3 + itemRows[k + 1]);
        if (itemStyles[n11 + 2] != -1) {
            n10 += lineHeight;
        } else {
            n7 = 3;
            n10 -= 22;
        }
        int n12 = arrstring.length * 2;
        int[] arrn = new int[n12];
        for (int i3 = 0; i3 < arrstring.length; ++i3) {
            // Each wrapped line gets a pair of 0 and its line index.
            arrn[i3 << 1] = 0;
            arrn[(i3 << 1) + 1] = i3;
        }
        SNBMidlet.initLayout(arrstring, arrn, null, 11, n10, n, screenHeight - n10, 1, -1, 0, 0, 0, 0, n7);
    }

    static {
        nextScreen = -1;
        pickCosts = new int[]{1, 2, 3};
    }
}
