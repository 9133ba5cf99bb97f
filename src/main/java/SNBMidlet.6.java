import java.io.IOException;

public final class SNBMidlet extends GameBase {
    // -----------------------------------------------------------------
    // Levels / game state
    // -----------------------------------------------------------------
    public static long frameStart;
    public static long timeStep;
    public static int gameState = -1;
    public static int nextScreen = -1;
    public static int previousState = -1;
    public static int[] soundIds;
    public static boolean paused;
    public static final String[] areaFiles = {"glvs.area", "glvwf.area", "glvf.area", "glvfb.area", "glvwi.area",
            "glvi.area", "glvib.area", "glvwg.area", "glvg.area", "glvgb.area", "glvwe.area", "glve.area", "glveb.area",
            "glvec.area", "glvss.area"};
    public static boolean areaChanged;
    public static int[] tileMap;
    public static short[] frameData;
    public static byte[] levelData;
    public static short[] blockRects;
    public static byte[] blockKinds;
    public static int counter;
    public static int bestScore;
    public static int cursor;
    public static int stageNumber = 1;
    public static int stageProgress;
    public static int hideTimer;
    public static boolean hasSaved;
    public static boolean hasExtra;
    public static int scoreLimit;
    public static boolean blocksActive;
    public static int[] columnOffsets;
    public static int targetX;
    public static int targetY;
    public static int scrollMinX;
    public static int scrollMaxX;
    public static int scrollMinY;
    public static int scrollMaxY;

    // Draw area / camera
    public static int cameraY;
    public static int cameraY2;
    public static int clipRight;
    public static int clipBottom;
    public static int layerMask;
    public static int timerCount;
    public static int adjust;
    public static int drawX;
    public static int drawY;
    public static int playerState;
    public static int playerFlags;
    public static int bonus;
    public static int cameraX;

    // Collision boxes
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;

    // -----------------------------------------------------------------
    // Actors (enemies)
    // -----------------------------------------------------------------
    private static final int[] frameMap = {0, 1, 2, 2, 3, 4, 5, 6, 6, 7, 8};
    public static int[] actorData;
    private static Animation[] actorSheets;
    private static SpriteSheet[] spriteImages;
    private static int moveType;
    private static int moveSub;
    private static int animFrame;
    private static int moveDir;
    private static int direction;
    public static int posBaseX;
    private static int posBaseY;
    private static int idleTime;
    private static int pathIndex;
    private static int pathStep;
    public static int airTime;
    private static int kind;
    private static short[] currentFrames;
    private static int flags;
    private static int curX;
    private static int curY;
    private static boolean skipUpdate;

    // Actor attack hitbox
    public static int boxLeft;
    public static int boxTop;
    public static int boxRight;
    public static int boxBottom;

    private static final int[] kindRate = {0, 0, 1153416, 0, 1441792, 2883584, 0, 2883584, 1153416, 4685824, 1585958,
            4613730, 1441792, 0, 1153416, 0, 1153416, 2883584, 0, 0, 0, 1730146};
    private static final int[] kindGroup = {0, 1, 2, 3, 2, 2, 1, 1, 2, 0, 3};
    private static final byte[] kindDir = {1, -1, -1, -1, 1, -1, 1, -1, -1, -1, 1};

    // -----------------------------------------------------------------
    // Effects (bullets)
    // -----------------------------------------------------------------
    public static int[] effectData;
    public static int effectCount;
    public static int boxX1;
    public static int boxX2;
    public static int boxY1;
    public static int boxY2;
    private static SpriteSheet effectSheet;
    private static final int[] spriteRates = {4325376, 4613730, 5190438, 4325376, 4613730, 5190438, 4325376, 4613730,
            5190438, 4325376, 4613730, 5190438, 5767168};
    private static final int[] spriteHeights = {550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 800};
    private static final byte[] spriteSteps = {2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 4};

    // -----------------------------------------------------------------
    // Sprites (tile items / collectables)
    // -----------------------------------------------------------------
    public static int[] spriteData;
    public static int spriteCount;
    public static int spriteLeft;
    public static int spriteRight;
    public static int spriteTop;
    public static int spriteBottom;
    public static int spriteOffsetX;
    public static int spriteOffsetY;
    public static Animation[] spriteSheets;
    private static Animation bonusSheet;

    // -----------------------------------------------------------------
    // Key sequences
    // -----------------------------------------------------------------
    private static final int[][] blockRows = {{0, 512, 32, 512, 16, 128, 16, 4, 128}};
    public static boolean isLocked = false;

    // -----------------------------------------------------------------
    // Balls
    // -----------------------------------------------------------------
    public static int ballCount;
    public static int ballX;
    public static int ballY;
    public static int ballLeft;
    public static int animTime;
    public static int ballTop;
    public static int ballBottom;
    public static int[] ballData;
    private static Animation[] ballSheets;

    // -----------------------------------------------------------------
    // Blocks
    // -----------------------------------------------------------------
    public static int blockCount;
    public static int[] blockData;
    public static int blockLeft;
    public static int blockRight;
    public static int blockTop;
    public static int blockBottom;
    private static Animation blockSheet;
    public static int hudX;
    public static int hudY;
    public static int hudFrame;
    public static SpriteSheet canvasLayer;

    // -----------------------------------------------------------------
    // Actors
    // -----------------------------------------------------------------

    private static void advancePath(int moveDir, int dir) {
        if (dir <= 0 || moveType != 1 && moveType != 2) return;
        airTime -= dir;
        setMoveType(3);
        if (moveDir == 0) return;

        // currentFrames holds x,y pairs and pathIndex is always even. Stepping past either end
        // wraps to the other end.
        if (moveDir * direction > 0 && !atPathEnd()) {
            int next = pathIndex + pathStep;
            if (next < 0) {
                next = currentFrames.length - 2;
            } else if (next == currentFrames.length) {
                next = 0;
            }

            // The path is reversed only if the next waypoint has a different x, so a purely
            // vertical segment keeps its order.
            if (currentFrames[pathIndex] != currentFrames[next]) {
                pathIndex = next;
                pathStep = -pathStep;
            }
        }

        direction = moveDir > 0 ? -1 : 1;
    }

    private static void updateActors() {
        setHitBox(2, drawX, drawY);

        // Actor records are 18 ints. Each pass restores one into the statics, updates it and saves
        // it back, so nothing outside the pair may keep the statics.
        for (int i = actorData.length - 18; i >= 0; i -= 18) {
            if (actorData[i] == 4) continue;
            restoreState(i);

            if (moveType != 0) {
                animFrame = actorSheets[moveDir].advance(animFrame, GameBase.frameDelta);
                if (moveType == 1 && computeHitbox(2)
                        && boxLeft <= hitRight && boxTop >= hitLeft
                        && boxRight <= hitBottom && boxBottom >= hitTop) {
                    updateMovement(0, drawX - curX);
                }
                if (!skipUpdate) {
                    moveAlongPath();
                }
            }
            updateState(i);
            saveState(i);
        }
    }

    private static void drawActors() {
        for (int i = actorData.length - 18; i >= 0; i -= 18) {
            int act = actorData[i];
            if (act == 4 || act == 0) continue;
            restoreState(i);

            if (kind != 9) {
                drawTiles(curX, curY);
            }

            if ((flags & layerMask) == 0) continue;

            computeHitbox(0);
            // cameraY is subtracted from x and cameraY2 from y, so this tests the box against the
            // horizontal and vertical clip ranges.
            if (boxLeft <= clipRight && boxTop >= cameraY && boxRight <= clipBottom && boxBottom >= cameraY2) {
                int dir = kindDir[kind];
                // Kind 6 ignores the actor's facing and always uses its fixed kindDir.
                if (kind != 6) {
                    dir *= direction;
                }
                actorSheets[moveDir].draw(animFrame, spriteImages[frameMap[kind]], curX - cameraY, curY - cameraY2, dir < 0 ? 4 : 0);
            }
        }
    }

    /**
     * Bounds in record slots 14..17 decide visibility, and only for actors whose flags match
     * layerMask. Modes run 0 dormant, 1 and 2 active, 3 hit, and 4 removed; every loop skips 4.
     */
    private static void updateState(int off) {
        boolean onScreen = false;
        if ((flags & layerMask) != 0) {
            int x1 = actorData[off + 14];
            int y1 = actorData[off + 15];
            int x2 = actorData[off + 16];
            int y2 = actorData[off + 17];
            onScreen = x1 <= clipRight && y1 >= cameraY && x2 <= clipBottom && y2 >= cameraY2;
        }

        idleTime = onScreen ? 0 : idleTime + GameBase.frameDelta;
        int subBefore = moveSub;
        moveSub += GameBase.frameDelta;

        int group = kindGroup[kind];
        // The low two bits of a frame being zero is where the code treats an animation as
        // finished. Sprites and balls use the same test.
        int phase = animFrame & 3;

        switch (moveType) {
        case 0:
            if (onScreen) {
                setMoveType(1);
            }
            break;

        case 1:
            // An actor goes dormant again after 2000 of accumulated idle time off screen.
            if (!onScreen && idleTime >= 2000) {
                setMoveType(0);
            } else if (group == 3 && subBefore / 2000 != moveSub / 2000) {
                direction = -direction;
            }
            break;

        case 2:
            if (group == 0) {
                if (phase == 0) setMoveType(1);
            } else if (kind == 4 && moveDir == 12 && phase == 0) {
                moveDir = 10;
                animFrame = 1;
            }
            break;

        case 3:
            // With airTime left, the hit animation returns the actor to mode 1. Otherwise it is
            // removed once 400 has passed in mode 3.
            if (airTime > 0) {
                if (phase == 0) setMoveType(1);
            } else if (moveSub >= 400) {
                setMoveType(4);
                if (getAreaKind() == 7) {
                    hideTimer = 1000;
                }
            }
            break;
        }
    }

    private static void moveAlongPath() {
        if (moveType != 1 && moveType != 2) return;
        if (kind == 4 && moveType == 2 && moveDir == 12) return;

        // kindRate holds two rates per kind, indexed kind*2 + moveType - 1, so mode 1 reads the
        // even slot and mode 2 the odd slot; 11 kinds need 22 entries. A zero rate leaves the
        // actor still.
        int speed = kindRate[(kind * 2) + moveType - 1];
        if (speed == 0) return;

        int from, to;
        int next = pathIndex + pathStep;
        if (next == currentFrames.length) {
            next = 0;
        } else if (next < 0) {
            next = currentFrames.length - 2;
        }

        from = currentFrames[pathIndex] << 16;
        to   = currentFrames[next] << 16;

        int dirX = to - from;
        if (dirX < 0) {
            dirX = -1;
        } else {
            if (dirX <= 0) dirX = 0;
            else dirX = 1;
        }

        // Speed is 16.16 fixed point. Multiplying by the long timeStep keeps the product from
        // overflowing int before the shift.
        int step = (int) (speed * timeStep >> 16);
        boolean moved = false;

        // A segment moves along X when its waypoint x values differ, otherwise along Y. Overshoot
        // is clamped to the target and counts as arriving.
        if (dirX != 0) {
            posBaseX += step * dirX;
            if (dirX > 0 && posBaseX > to || dirX < 0 && posBaseX < to) {
                posBaseX = to;
                moved = true;
            }
            // Adding 32768 before the shift rounds to the nearest pixel, e.g. 0x18000 (1.5)
            // becomes 2.
            curX = posBaseX + 32768 >> 16;
            direction = dirX;
        } else {
            from = currentFrames[pathIndex + 1] << 16;
            to   = currentFrames[next + 1] << 16;
            int dirY = to - from;
            if (dirY < 0) {
                dirY = -1;
            } else {
                if (dirY <= 0) dirY = 0;
                else dirY = 1;
            }

            posBaseY += step * dirY;
            if (dirY > 0 && posBaseY > to || dirY < 0 && posBaseY < to) {
                posBaseY = to;
                moved = true;
                // A path of a single waypoint pair turns the actor around on each vertical
                // arrival.
                if (currentFrames.length == 4) {
                    direction = -direction;
                }
            }
            curY = posBaseY + 32768 >> 16;
        }

        if (moved) {
            pathIndex = next;
            // Reaching either end waypoint, index 0 or length - 2, notifies updateMovement.
            if (next == 0 || next == currentFrames.length - 2) {
                updateMovement(1, 0);
            }
        }
    }

    private static boolean atPathEnd() {
        if (pathIndex == 0) {
            return curX == currentFrames[0] && curY == currentFrames[1];
        } else if (pathIndex == currentFrames.length - 2) {
            return curX == currentFrames[currentFrames.length - 2] && curY == currentFrames[currentFrames.length - 1];
        }
        return false;
    }

    // -----------------------------------------------------------------
    // Effects (bullets)
    // -----------------------------------------------------------------

    private static void initEffects() throws IOException {
        effectSheet = loadSheet(136, null, null, false, true);
        effectData = new int[21];
        effectCount = 0;
    }

    private static void releaseEffects() {
        effectSheet = null;
        effectData = null;
    }

    private static void clearEffects2() {
        // Effect records are 7 ints, three slots in all. Slot 0 is active, 1 is the type, 2 is x
        // in 16.16, 3 is speed, 4 is y in whole pixels, 5 is remaining life and 6 is direction.
        for (int i = effectData.length - 7; i >= 0; i -= 7) {
            effectData[i] = 0;
        }
        effectCount = 0;
    }

    private static void computeEffectBounds(int off) {
        int cx = effectData[off + 2] + 32768 >> 16;
        int cy = effectData[off + 4];
        int idx = effectData[off + 1];
        int hw = spriteSteps[idx] & 255;

        boxX1 = cx - hw;
        boxX2 = cx + hw;
        boxY1 = cy - hw;
        boxY2 = cy + hw;
    }

    /**
     * Returns a negative offset when all slots are busy, so callers must check before addEffect.
     */
    private static int findFreeEffect() {
        int off = effectData.length;
        do {
            off -= 7;
            if (off < 0) break;
        } while (effectData[off] != 0);
        return off;
    }

    private static void addEffect(int effOff, int bulletType, int bx, int by, int dir) {
        int speed = spriteRates[bulletType] * dir;
        // Area kind 2 adds a fixed extra speed to every bullet type.
        if (getAreaKind() == 2) {
            speed = (4757896 + spriteRates[bulletType]) * dir;
        }
        effectData[effOff++] = 1;
        effectData[effOff++] = bulletType;
        // Spawns 17 pixels plus half the frame width ahead in the facing direction, kept in 16.16.
        effectData[effOff++] = ((17 + (effectSheet.frameWidth(bulletType) / 2)) * dir << 16) + bx;
        effectData[effOff++] = speed;
        // by is 16.16. 720896 is 11 << 16, so the shot sits 11 pixels higher, rounded to a whole
        // pixel.
        effectData[effOff++] = (by - 720896 + 32768 >> 16);
        effectData[effOff++] = spriteHeights[bulletType];
        effectData[effOff] = dir;
        effectCount++;
    }

    private static void removeEffect(int off, boolean withFx) {
        int px = effectData[off + 2] + 32768 >> 16;
        int py = effectData[off + 4];

        if (withFx) {
            addParticle(2, px, py, 0);
        } else {
            addParticle(1, px, py, effectData[off + 3]);
        }

        effectData[off] = 0;
        effectCount--;
    }

    private static void shiftEffects(int dx) {
        for (int i = effectData.length - 7; i >= 0; i -= 7) {
            if (effectData[i] != 0) {
                // Adds dx to the speed slot of each live effect, not to its position.
                effectData[i + 3] += dx;
            }
        }
    }

    private static void updateEffects() {
        for (int i = effectData.length - 7; i >= 0; i -= 7) {
            if (effectData[i] == 0) continue;

            // Life countdown
            effectData[i + 5] -= GameBase.frameDelta;
            if (effectData[i + 5] <= 0) {
                removeEffect(i, false);
                continue;
            }

            // Horizontal movement along speed vector
            int speed = effectData[i + 3];
            int curPos = effectData[i + 2];
            int nextPos = curPos + (int) (speed * timeStep >> 16);
            int px = curPos + 32768 >> 16;
            int nx = nextPos + 32768 >> 16;

            // Casts across the pixel span covered this frame. On a hit the effect snaps to px +
            // adjust and is removed.
            int hit = castRay(effectData[i + 4], px, nx, 1, true);
            if (hit != 0) {
                nextPos = (px + adjust) << 16;
            }

            effectData[i + 2] = nextPos;

            if (hit != 0) {
                removeEffect(i, false);
            }
        }
    }

    private static void drawEffects() {
        for (int i = effectData.length - 7; i >= 0; i -= 7) {
            if (effectData[i] == 0) continue;

            int sx = (effectData[i + 2] + 32768 >> 16) - cameraY;
            int sy = effectData[i + 4] - cameraY2;
            int bulletType = effectData[i + 1];
            int dir = effectData[i + 6];

            // Left-facing frames follow the 13 right-facing ones, so the type index is offset by
            // 13.
            if (dir < 0) bulletType += 13;
            drawSpriteAligned(effectSheet, bulletType, sx, sy, 3);
        }
    }

    // -----------------------------------------------------------------
    // Sprites (tile items)
    // -----------------------------------------------------------------

    private static void initSprites() throws IOException {
        int[] bitmaps = {78, 76, 77, 85, 79, 81, 83, 82, 80, 84, 86, 86, 86, 86};
        spriteSheets = new Animation[14];
        // Sprite records are 5 ints: mode (0 gone, 1 placed, 2 collect animation), type, frame,
        // frameData index and tile mask. spriteCount must equal the number of levelData values
        // 1..14, or the writes run past the array.
        spriteData = new int[spriteCount * 5];
        int off = 0;

        for (int i = 0; i < levelData.length; i++) {
            int idx = levelData[i] - 1;
            if (idx < 0 || idx >= 14) continue;

            int start = off;
            spriteData[off++] = 1;
            spriteData[off++] = idx;
            spriteData[off++] = 1;
            // Stores the frameData index already doubled. loadBall instead doubles its tile index
            // when reading.
            spriteData[off++] = i << 1;

            loadSpriteFrame(start);
            spriteData[off++] = getTileMask(spriteLeft, spriteRight, spriteTop, spriteBottom);

            if (spriteSheets[idx] == null) {
                spriteSheets[idx] = Animation.load(bitmaps[idx], 1);
                // Types 10..13 share one sheet, so the first of them to load fills all four slots.
                if (idx >= 10) {
                    Animation shared = spriteSheets[idx];
                    spriteSheets[10] = shared;
                    spriteSheets[11] = shared;
                    spriteSheets[12] = shared;
                    spriteSheets[13] = shared;
                }
            }
        }
        bonusSheet = Animation.load(90, 0);
    }

    private static void resetSprites() {
        for (int i = spriteData.length - 5; i >= 0; i -= 5) {
            if (isInGroup(i)) {
                spriteData[i] = 0;
            } else {
                spriteData[i] = 1;
                spriteData[i + 2] = 1;
            }
        }
    }

    /**
     * True when the sprite is one of the four recorded for group counter. Type 9 never counts, so
     * resetSprites hides only recorded sprites of other types.
     */
    private static boolean isInGroup(int off) {
        if (blocksActive) {
            for (int j = 0; j < 4; j++) {
                if (spriteData[off + 1] == 9) return false;
                if (off == columnOffsets[counter * 4 + j]) return true;
            }
        }
        return false;
    }

    private static void releaseSprites() {
        spriteData = null;
        spriteSheets = null;
        bonusSheet = null;
    }

    private static void loadSpriteFrame(int off) {
        int frame = spriteData[off + 3];
        spriteOffsetX = frameData[frame++];
        spriteOffsetY = frameData[frame];

        // Types 10 and up get a 14x26 box centred on the frame offset. The rest get 14x14.
        if (spriteData[off + 1] >= 10) {
            spriteLeft = -7;
            spriteRight = 7;
            spriteTop = -13;
            spriteBottom = 13;
        } else {
            spriteLeft = -7;
            spriteRight = 7;
            spriteTop = -7;
            spriteBottom = 7;
        }

        spriteLeft += spriteOffsetX;
        spriteRight += spriteOffsetX;
        spriteTop += spriteOffsetY;
        spriteBottom += spriteOffsetY;
    }

    private static void linkSprite(int off) {
        spriteData[off] = 2;
        spriteData[off + 2] = 1;

        if (spriteData[off + 1] < 3 || spriteData[off + 1] > 9) return;

        int found = 0;
        // Types 3..9 are recorded in the first free (-1) slot of the group. The loop stops after
        // filling one, and a full group records nothing.
        for (int j = 0; j < 4 && found != -1; j++) {
            int slot = counter * 4 + j;
            found = columnOffsets[slot];
            if (found == -1) {
                columnOffsets[slot] = off;
            }
        }
    }

    private static void animateSprites() {
        for (int i = spriteData.length - 5; i >= 0; i -= 5) {
            int mode = spriteData[i];
            // Placed sprites off the current layers are not animated, but collect animations
            // always run until they end and clear the slot.
            if (mode == 0 || mode == 1 && (layerMask & spriteData[i + 4]) == 0) continue;

            int idx = spriteData[i + 1];
            Animation sheet = mode == 2 ? bonusSheet : spriteSheets[idx];
            int anim = sheet.advance(spriteData[i + 2], GameBase.frameDelta);
            spriteData[i + 2] = anim;

            if (mode == 2 && (anim & 3) == 0) {
                spriteData[i] = 0;
            }
        }
    }

    private static void drawSprites2() {
        for (int i = spriteData.length - 5; i >= 0; i -= 5) {
            int mode = spriteData[i];
            if (mode == 0 || (layerMask & spriteData[i + 4]) == 0) continue;

            loadSpriteFrame(i);
            if (spriteLeft > clipRight || spriteRight < cameraY || spriteTop > clipBottom || spriteBottom < cameraY2) continue;

            int idx = spriteData[i + 1];
            Animation sheet = mode == 2 ? bonusSheet : spriteSheets[idx];
            sheet.draw(spriteData[i + 2], canvasLayer, spriteOffsetX - cameraY, spriteOffsetY - cameraY2, 0);
        }
    }

    // -----------------------------------------------------------------
    // Key sequences
    // -----------------------------------------------------------------

    private static void clearBlocks() {
        for (int i = 0; i < blockRows.length; i++) {
            blockRows[i][0] = 0;
        }
    }

    private static void checkBlocks() {
        // blockRows[i][0] is the progress index and the rest are expected key masks. Any press
        // without the expected bit restarts the row. Completing the last mask calls startLevel and
        // restarts it too.
        if (MainCanvas.keyState == 0) return;

        for (int i = 0; i < blockRows.length; i++) {
            int pos = blockRows[i][0];
            int val = blockRows[i][pos + 1];

            if ((MainCanvas.keyState & val) != 0) {
                blockRows[i][0] = ++pos;
                if (pos != blockRows[i].length - 1) {
                    continue;
                }
                startLevel(i);
            }

            blockRows[i][0] = 0;
        }
    }

    private static void startLevel(int idx) {
        // In state 18 only sequence 0 is honoured. The sound is skipped there, but the offset is
        // always queued.
        if (gameState == 18 && idx != 0) return;

        switch (idx) {
        case 0:
            resetGame();
            bestScore = 32767;
            cursor = 0;
            cameraX = 89303040;
            bonus = 0;
            blocksActive = true;
            saveGame();
            hasSaved = true;
            hasExtra = true;
            isLocked = true;
            saveProgress();
            if (gameState == 18) {
                nextScreen = 18;
            }
            break;
        }

        if (gameState != 18) {
            queueRegion(soundIds[7], 1);
        }
        queueOffset(300);
    }

    // -----------------------------------------------------------------
    // Balls
    // -----------------------------------------------------------------

    private static void initBalls() throws IOException {
        // Ball records are 5 ints: state (0 idle, 1 animating, 2 done), type, frame, tile index
        // and tile mask. Values 20..69 map ten per type to types 0..4, and ballCount must match
        // their number.
        ballData = new int[ballCount * 5];
        ballSheets = new Animation[5];
        int[] ballBitmaps = {72, 69, 71, 70, 68};
        int off = 0;

        for (int i = 0; i < levelData.length; i++) {
            byte val = levelData[i];
            if (val < 20 || val > 69) continue;

            int idx = (val - 20) / 10;
            int start = off;

            ballData[off++] = 0;    // state off
            ballData[off++] = idx;  // type
            ballData[off++] = 0;    // animation frame
            ballData[off++] = i;    // tile index

            loadBall(start);
            ballData[off++] = getTileMask(ballLeft, animTime, ballTop, ballBottom);

            if (ballSheets[idx] == null) {
                ballSheets[idx] = Animation.load(ballBitmaps[idx], 0);
            }
        }
    }

    private static void releaseBalls() {
        ballData = null;
        ballSheets = null;
    }

    private static void resetBall(int idx) {
        queueRegion(soundIds[7], 1);
        ballData[idx + 0] = 1;
        ballData[idx + 2] = 1;
    }

    private static void loadBall(int off) {
        int frame = ballData[off + 3] << 1;
        ballX = frameData[frame++];
        ballY = frameData[frame];
        // The box spans x-10..x+20 and y-10..y+6. animTime serves as its right edge.
        ballLeft = ballX - 10;
        animTime = ballX + 20;
        ballTop = ballY - 10;
        ballBottom = ballY + 6;
    }

    private static void updateBalls() {
        for (int i = ballData.length - 5; i >= 0; i -= 5) {
            if (ballData[i] != 1) continue;

            int anim = ballData[i + 2];
            int val = ballSheets[ballData[i + 1]].advance(anim, GameBase.frameDelta);
            // When the animation ends the ball becomes state 2 and its tile effect is applied
            // once.
            if ((val & 3) == 0) {
                ballData[i + 0] = 2;
                applyTileEffect(i);
            }
            ballData[i + 2] = val;
        }
    }

    private static void finishBalls() {
        for (int i = ballData.length - 5; i >= 0; i -= 5) {
            if (ballData[i] != 1) continue;

            ballData[i] = 2;
            // Advancing by 60000 at once forces any running animation to finish before the tile
            // effect.
            ballData[i + 2] = ballSheets[ballData[i + 1]].advance(ballData[i + 2], 60000);
            applyTileEffect(i);
        }
    }

    private static void drawBalls() {
        for (int i = ballData.length - 5; i >= 0; i -= 5) {
            if ((layerMask & ballData[i + 4]) == 0) continue;

            loadBall(i);
            if (ballLeft > clipRight || animTime < cameraY || ballTop > clipBottom || ballBottom < cameraY2) continue;

            ballSheets[ballData[i + 1]].draw(ballData[i + 2], canvasLayer, ballX - cameraY, ballY - cameraY2, 0);
        }
    }

    // -----------------------------------------------------------------
    // Blocks
    // -----------------------------------------------------------------

    private static void initBlocks() throws IOException {
        blockSheet = Animation.load(88, 1);
        // Block records are 9 ints: state, frame, source index, base x, base y, column, first row,
        // last row and tile mask.
        blockData = new int[blockCount * 9];
        int off = 0;

        for (int i = 0; i < blockKinds.length; i++) {
            // The mask reads the kind as unsigned.
            int idx = blockKinds[i] & 255;
            if (idx < 20 || idx > 69) continue;

            // blockRects has four shorts per entry: x, y, an unused third value, then height.
            int p = i << 2;
            int tx = blockRects[p++];
            int ty = blockRects[p++];
            p++;
            int th = blockRects[p];

            int col = tileX(tx);
            int rowStart = tileY(ty);
            int rowEnd = tileY((ty + th) - 1);

            // Standing blocks mark their tiles as 1. placeBlock sets them back to 0.
            for (int row = rowStart; row <= rowEnd; row++) {
                setTile(col, row, 1);
            }

            // Tiles are 22 pixels. For column 3 and last row 4, startX is 77 (the column centre)
            // and startY is 109 (the bottom pixel of that row).
            int startY = (rowEnd + 1) * 22 - 1;
            int startX = col * 22 + 11;
            int start = off;

            blockData[off++] = 0;   // state off
            blockData[off++] = 1;   // animation frame
            blockData[off++] = i;   // tile index
            blockData[off++] = startX;
            blockData[off++] = startY;
            blockData[off++] = col;
            blockData[off++] = rowStart;
            blockData[off++] = rowEnd;

            loadBlock(start);
            blockData[off++] = getTileMask(blockLeft, blockRight, blockTop, blockBottom);
        }
    }

    private static void releaseBlocks() {
        blockData = null;
        blockSheet = null;
    }

    private static void loadBlock(int off) {
        int cx = blockData[off + 3];
        int cy = blockData[off + 4];
        blockLeft = cx - 6;
        blockRight = cx + 6;
        // The box is 12 wide and reaches 56 pixels above the base point.
        blockTop = cy - 56;
        blockBottom = cy + 0;
    }

    private static void placeBlock(int idx) {
        blockData[idx] = 1;
        int col = blockData[idx + 5];
        int rowStart = blockData[idx + 6];
        int rowEnd = blockData[idx + 7];

        for (int row = rowStart; row <= rowEnd; row++) {
            setTile(col, row, 0);
        }
        addTimer(0);
    }

    private static void updateBlocks() {
        for (int i = blockData.length - 9; i >= 0; i -= 9) {
            // Only standing blocks (state 0) animate and draw.
            if (blockData[i] != 0) continue;

            int anim = blockData[i + 1];
            anim = blockSheet.advance(anim, GameBase.frameDelta);
            blockData[i + 1] = anim;
        }
    }

    private static void drawBlocks() {
        for (int i = blockData.length - 9; i >= 0; i -= 9) {
            if (blockData[i] != 0 || (layerMask & blockData[i + 8]) == 0) continue;

            loadBlock(i);
            if (blockLeft > clipRight || blockRight < cameraY || blockTop > clipBottom || blockBottom < cameraY2) continue;

            blockSheet.draw(blockData[i + 1], canvasLayer, blockData[i + 3] - cameraY, blockData[i + 4] - cameraY2, 0);
        }
    }

}
