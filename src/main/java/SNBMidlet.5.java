import java.io.IOException;

public final class SNBMidlet extends GameBase {

    public static long elapsedTime;
    public static long timeStep;
    public static int nextScreen = -1;
    public static int gameMode;
    public static int[] soundIds;
    public static boolean isPaused;
    public static final String[] areaFiles = {"glvs.area", "glvwf.area", "glvf.area", "glvfb.area", "glvwi.area",
            "glvi.area", "glvib.area", "glvwg.area", "glvg.area", "glvgb.area", "glvwe.area", "glve.area", "glveb.area",
            "glvec.area", "glvss.area"};
    /**
     * One theme per entry of areaFiles, in the same order; values run 0..4 and index the
     * five-entry theme tables in loadSprite and loadTile.
     */
    public static final byte[] areaThemes = {4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4};
    public static int levelNumber;
    public static boolean stageCleared;
    public static int[] checkpoints;
    public static short[][] enemyPaths;
    public static byte[] enemyTypes;
    public static int mapConfig;
    public static int score;
    public static int lives;
    public static short difficulty;
    public static int coins;
    public static int stageNumber = 1;
    public static int dirtyFlags;
    public static int menuIndex;
    public static int frameCount;
    public static int scrollSpeed;
    public static int cameraOffset;
    public static int adjust;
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
    private static int animState;
    private static int animTime2;
    private static int fired;
    private static int splashLoadTimer;
    private static int splashState;
    private static int offsetY;
    public static int selectedItem;
    private static boolean hasFired;
    public static int energy;
    public static int boost;
    public static int itemFlags;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    private static final int[] tileIds = {49, 47, 48, 63, 62, 37, 36, 34, 35, 53, 50, 51, 52, 31, 29, 30, 33, 32, 39, 38,
            42, 40, 41, 66, 64, 65};
    private static final int[] tileFlags = {1, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1, 0};
    private static final int[] spriteIds = {123, 127, 119, 124, 117, 118, 120, 121, 128};
    private static final int[] moveDirs = {0, 1, 2, 3, -1, 4, 5, 7, 8, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, -1, 17, 18, -1,
            19, 18, 18, 19, 20, 21, 22, 23, 24, 25};
    public static int[] enemyData;
    private static Animation[] animations;
    private static SpriteSheet[] sprites;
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
    public static int hitPoints;
    private static int enemyType;
    private static short[] currentPath;
    private static int tileMask;
    private static int curX;
    private static int curY;
    private static boolean skipUpdate;
    public static int enemyBoxLeft;
    public static int enemyBoxRight;
    public static int enemyBoxTop;
    public static int enemyBoxBottom;
    private static final int[] movementKinds = {0, 1, 2, 3, 2, 2, 1, 1, 2, 0, 3};
    public static int respawnX;
    public static int respawnY;
    public static int respawnTimer;
    public static int[] objectTable;
    public static int objectLeft;
    public static int objectRight;
    public static int objectTop;
    public static int objectBottom;
    public static int keysPressed;
    public static int keysHeld;

    private static void tickPhase() {
        int nextState;

        switch (state) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                return;

            case 3: // '\003'
                if (velocityY >= 0) {
                    nextState = 2;
                    break;
                }
                return;

            case 4: // '\004'
                // 4915200 is 75 << 16, so boost drains 75 per time unit; the long product keeps
                // timeStep times the factor from overflowing int.
                boost -= (int) (timeStep * 4915200L >> 16);
                if (boost < 0) {
                    boost = 0;
                    triggerAction(12, 0);
                }
                if (animState == 4 && (animTime2 & 3) == 0) {
                    animState = 5;
                    animTime2 = 1;
                }
                return;

            case 5: // '\005'
                if (velocityY >= 0) {
                    nextState = 2;
                    break;
                }
                return;

            case 6: // '\006'
                // The low two bits of animTime2 reach zero when the animation ends; the upper 16
                // bits hold elapsed time.
                if ((animTime2 & 3) == 0) {
                    setState(0);
                    velocityX = 0;
                    return;
                }
                // fired keeps the launch to a single impulse per attack.
                if (fired == 0) {
                    if (animTime2 >>> 16 >= 400) {
                        velocityX = 6055522;
                        velocityX *= heading;
                        velocityY = 1441792;
                        fired = 1;
                    }
                }
                return;

            case 7: // '\007'
                // Boost drains during state 7 only when it returns to state 4, matching the drain
                // in state 4.
                if (dirKeyPhase == 4) {
                    boost -= (int) (timeStep * 4915200L >> 16);
                    if (boost < 0) {
                        boost = 0;
                        triggerAction(12, 0);
                    }
                }
                if ((animTime2 & 3) == 0) {
                    nextState = dirKeyPhase;
                    break;
                }
                // hasFired limits the effect to one spawn once elapsed time passes 200.
                if (!hasFired && animTime2 >>> 16 >= 200) {
                    addEffect(splashLoadTimer, splashState * 3 + offsetY, centerX, fixedY, heading);
                    hasFired = true;
                }
                return;

            case 8: // '\b'
                if ((animTime2 & 3) == 0) {
                    nextState = 3;
                    break;
                }
                return;

            case 9: // '\t'
                // With energy left the stage restarts; with none the game ends.
                if (bonusCount >= 1500) {
                    if (energy > 0) {
                        dirtyFlags = 260;
                        resetGameState();
                        cooldown = 2000;
                        return;
                    }
                    gameOver = true;
                }
                return;

            case 10: // '\n'
                // hitCount steps 0, 1, 2: spawn the particle and timer once, wait for the
                // animation to end, then wait for bonusCount to pass 1000.
                switch (hitCount) {
                    case 0: // '\0'
                        addParticle(0, drawX, drawY - 13, 0);
                        addTimer(400);
                        hitCount = 1;
                        return;

                    case 1: // '\001'
                        if ((animTime2 & 3) == 0)
                            hitCount = 2;
                        break;

                    case 2: // '\002'
                        if (bonusCount > 1000)
                            gameOver = true;
                        break;

                    default:
                        break;
                }
                return;

            case 11: // '\013'
                animState = velocityY == 0 ? 11 : velocityY > 0 ? 13 : 12;
                // 655360 is 10 << 16, a slower drain of 10 per time unit.
                boost -= (int) (655360L * timeStep >> 16);
                if (boost < 0) {
                    boost = 0;
                    animState = 13;
                }
                return;

            case 12: // '\f'
                if ((animTime2 & 3) == 0) {
                    nextState = 11;
                    break;
                }
                return;

            default:
                return;
        }
        // Only cases that break reach here; cases that return keep the current state.
        setState(nextState);
    }

    private static void handleInput() {
        int held = keysHeld;
        int pressed = keysPressed;
        // The first two tests fire actions 0 and 1; the later ones fire only action 1. A test like
        // (held & 0xa000) == 40960 needs both 0x8000 and 0x2000 held.
        if ((held & 0x2020) != 0) {
            triggerAction(0, -1);
            triggerAction(1, -1);
        } else if ((held & 0x4080) != 0) {
            triggerAction(0, 1);
            triggerAction(1, 1);
        } else if (((held & 4) != 0) || ((held & 0xa000) == 40960))
            triggerAction(1, -1);
        else if (((held & 0x10) != 0) || ((held & 0xc000) == 49152)) {
            triggerAction(1, 1);
        }

        // State 1 ends as soon as none of the bits in 0x60a0 is held.
        if ((state == 1) && ((held & 0x60a0) == 0)) {
            setState(0);
            velocityX = 0;
        }

        // Single keys count only with none of 0x1e000 held, since those bits take part in the
        // two-bit combinations.
        if ((((pressed & 4) != 0) && ((held & 0x1e000) == 0)) || ((pressed & 0xa000) == 40960)) {
            triggerAction(4, -1);
            triggerAction(5, -1);
        } else if ((((pressed & 0x10) != 0) && ((held & 0x1e000) == 0)) || ((pressed & 0xc000) == 49152)) {
            triggerAction(4, 1);
            triggerAction(5, 1);
        } else if ((((pressed & 8) != 0) && ((held & 0x1e000) == 0)) || ((pressed & 0x8000) != 0)) {
            triggerAction(4, 0);
            triggerAction(5, 0);
        }

        // (pressed & 0x12000) == 73728 means both 0x10000 and 0x2000 were pressed.
        if (((pressed & 0x100) != 0) || ((pressed & 0x12000) == 73728)) {
            triggerAction(6, -1);
            triggerAction(7, -1);
        } else if (((pressed & 0x400) != 0) || ((pressed & 0x14000) == 81920)) {
            triggerAction(6, 1);
            triggerAction(7, 1);
        } else if ((pressed & 0x10200) != 0) {
            triggerAction(6, 0);
        }

        if ((pressed & 0x20040) != 0)
            triggerAction(8, 0);

        // Item cycling runs last; with neither key pressed the method returns here.
        int k;
        if ((pressed & 0x800) != 0)
            k = 1;
        else if ((pressed & 0x1000) != 0)
            k = -1;
        else {
            return;
        }

        cycleItem(k);
    }

    private static void moveHorizontal(int i, int j) {
        // i, j are the previous position; horizontal motion is tested at the old y first, then
        // vertical motion at the new x.
        int k = drawX - i;
        if (k != 0) {
            setHitBox(0, drawX, j);
            int l = scanCollisionColumns(k <= 0 ? hitLeft : hitRight, hitTop, hitBottom, k, 5);
            // Result bit 4 damages, bit 1 pushes the position back by adjust.
            if ((l & 4) != 0) {
                takeDamage(3276800, 0);
            }
            if ((l & 1) != 0) {
                drawX += adjust;
                centerX = drawX << 16;
                triggerAction(9, heading);
            }
        }
        k = drawY - j;
        // With no vertical motion the box is probed one pixel lower so contact below is still
        // found.
        setHitBox(0, drawX, k == 0 ? drawY + 1 : drawY);
        boolean flag = false;
        int j1;
        if (((j1 = scanCollisionRows(k >= 0 ? hitBottom : hitTop, hitLeft, hitRight, k, 15)) & 3) != 0) {
            boolean flag1 = true;
            int k1 = k != 0 ? adjust : 0;
            if ((j1 & 2) != 0) {
                flag1 = false;
                if (k >= 0) {
                    setHitBox(0, drawX, j);
                    // a solid-from-above tile only blocks when nothing else is hit at the target position
                    if (scanCollisionRows(hitBottom, hitLeft, hitRight, k, 2) == 0)
                        flag1 = true;
                }
            }
            if (flag1) {
                drawY += k1;
                fixedY = drawY << 16;
                // State 5 keeps its vertical speed when blocked.
                if (state != 5)
                    velocityY = 0;
                // Only a block while moving down or standing still counts as landed, which selects
                // action 2 over 3.
                if (k >= 0)
                    flag = true;
            }
        }
        if ((j1 & 4) != 0)
            takeDamage(3276800, 0);
        if (k >= 0 && (j1 & 3) == 0 && (j1 & 8) != 0)
            triggerAction(10, 0);
        triggerAction(flag ? 2 : 3, 0);
    }

    /**
     * Like moveHorizontal but with hitbox 3; vertical motion is tested only when y changed, and
     * every bit 1 blocks.
     */
    private static void moveFreely(int i, int j) {
        int k = drawX - i;
        if (k != 0) {
            setHitBox(3, drawX, j);
            int l = scanCollisionColumns(k <= 0 ? hitLeft : hitRight, hitTop, hitBottom, k, 5);
            if ((l & 4) != 0)
                takeDamage(3276800, 0);
            if ((l & 1) != 0) {
                drawX += adjust;
                centerX = drawX << 16;
            }
        }
        k = drawY - j;
        if (k != 0) {
            setHitBox(3, drawX, drawY);
            int i1 = scanCollisionRows(k > 0 ? hitBottom : hitTop, hitLeft, hitRight, k, 5);
            if ((i1 & 4) != 0)
                takeDamage(3276800, 0);
            if ((i1 & 1) != 0) {
                drawY += adjust;
                fixedY = drawY << 16;
                velocityY = 0;
            }
        }
    }

    private static void checkTriggers2() {
        setHitBox(2, drawX, drawY);
        // The tile mask is a prefilter: only active records whose field 5 shares a bit are tested
        // for box overlap.
        int i = getTileMask(hitLeft, hitRight, hitTop, hitBottom);
        // objects are stored in records of 7 ints
        for (int l = objectTable.length; (l -= 7) >= 0;)
            if (objectTable[l] != 0 && (i & objectTable[l + 5]) != 0) {
                setObjectBounds(l, 1);
                // Inclusive overlap test, so touching edges count as contact.
                if (objectLeft <= hitRight && objectRight >= hitLeft && objectTop <= hitBottom && objectBottom >= hitTop)
                    triggerAction(11, 0);
            }
    }

    private static void cycleItem(int i) {
        // Items 0..3 own bit pairs at 20 + 2n, and bit 18 forces item 4; this mask checks bit 18
        // and the low bit of each pair.
        if ((itemFlags & 0x5540000) == 0) {
            selectedItem = -1;
            return;
        }
        if ((itemFlags & 0x40000) != 0) {
            selectedItem = 4;
            return;
        }
        // At most four steps, wrapping between 0 and 3; shifting twice by selectedItem moves by
        // 2n.
        for (int j = 0; j < 4; j++) {
            selectedItem += i;
            if (selectedItem > 3)
                selectedItem = 0;
            else if (selectedItem < 0)
                selectedItem = 3;
            if ((itemFlags >>> 20 >>> selectedItem >>> selectedItem & 3) != 0)
                return;
        }
    }

    /**
     * Returns the 2-bit field at bit 10 + 2n for item n, or 0 when no item 0..3 is selected.
     */
    private static int getRotationBits() {
        int i = 0;
        if (selectedItem >= 0 && selectedItem < 4)
            i = itemFlags >>> 10 >>> selectedItem >>> selectedItem & 3;
        return i;
    }

    private static void loadTables() throws IOException {
        animations = new Animation[26];
        sprites = new SpriteSheet[9];
        int i = 0;
        // loadSprite and loadTile cache by index, so repeated enemy types load each asset only
        // once.
        for (int j = 0; j < enemyTypes.length; j++) {
            int k = enemyTypes[j];
            if (k >= 0 && k < 11) {
                i++;
                int j1;
                switch (k) {
                case 0: // '\0'
                    loadSprite(0);
                    loadTile(1);
                    loadTile(2);
                    j1 = 0;
                    break;
                case 1: // '\001'
                    loadSprite(1);
                    loadTile(4);
                    j1 = 3;
                    break;
                case 2: // '\002'
                    loadSprite(2);
                    loadTile(7);
                    loadTile(8);
                    j1 = 5;
                    break;
                case 3: // '\003'
                    loadSprite(2);
                    loadTile(7);
                    loadTile(8);
                    j1 = 6;
                    break;
                case 4: // '\004'
                    loadSprite(3);
                    loadTile(10);
                    loadTile(11);
                    loadTile(9);
                    j1 = 12;
                    break;
                case 5: // '\005'
                    loadSprite(4);
                    loadTile(14);
                    loadTile(15);
                    j1 = 13;
                    break;
                case 6: // '\006'
                    loadSprite(5);
                    loadTile(17);
                    j1 = 16;
                    break;
                case 7: // '\007'
                case 8: // '\b'
                    loadSprite(6);
                    loadTile(19);
                    j1 = 18;
                    break;
                case 9: // '\t'
                    loadSprite(7);
                    loadTile(21);
                    loadTile(22);
                    j1 = 20;
                    break;
                case 10: // '\n'
                    loadSprite(8);
                    loadTile(24);
                    loadTile(25);
                    j1 = 23;
                    break;
                default:
                    continue;
                }
                loadTile(j1);
            }
        }

        // One 18-int record per enemy whose type is in 0..10; buildFrameTable fills them in that
        // layout.
        enemyData = new int[18 * i];
    }

    private static void loadSprite(int i)
            throws IOException {
        if (sprites[i] != null)
            return;
        int ai[] = { 119, 126, 122, 116, 125 };
        // Slot 2 depends on the area theme; the other slots come from spriteIds.
        int k = i == 2 ? ai[areaThemes[mapConfig]] : spriteIds[i];
        sprites[i] = createSprite(k, null, null, false, i != 5);
    }

    private static void loadTile(int i)
            throws IOException {
        if (animations[i] != null)
            return;
        int ai[] = { 34, 58, 43, 25, 54 };
        int ai1[] = { 36, 60, 45, 27, 56 };
        int ai2[] = { 37, 61, 46, 28, 57 };
        int ai3[] = { 35, 59, 44, 26, 55 };
        // Tiles 5 to 8 are picked per theme from the four tables above; all others come from
        // tileIds.
        int k = areaThemes[mapConfig];
        int j;
        switch(i) {
        case 5: // '\005'
            j = ai2[k];
            break;
        case 6: // '\006'
            j = ai1[k];
            break;
        case 7: // '\007'
            j = ai[k];
            break;
        case 8: // '\b'
            j = ai3[k];
            break;
        default:
            j = tileIds[i];
            break;
        }
        animations[i] = Animation.load(j, tileFlags[i]);
    }

    // Builds one 18-int record per enemy: movement state, start position, type, path and bounding box of its path.
    private static void buildFrameTable() {
        int i = 0;
        for (int j = 0; j < enemyTypes.length; j++) {
            short path[] = enemyPaths[j];
            enemyType = enemyTypes[j];
            int j1 = path.length;
            // Paths are flat x,y pairs; reading from the end pairs each y with the x before it.
            short y = path[--j1];
            short x = path[--j1];
            short minX = x;
            short maxX = x;
            short minY = y;
            short maxY = y;
            while (j1 > 0) {
                y = path[--j1];
                x = path[--j1];
                if (x < minX)
                    minX = x;
                else if (x > maxX)
                    maxX = x;
                if (y < minY)
                    minY = y;
                else if (y > maxY)
                    maxY = y;
            }

            // hitboxData holds 16 values per enemy type, four boxes of left, right, top, bottom;
            // the first box widens the path bounds.
            int l = enemyType << 4;
            int i1 = minX + hitboxData[l++];
            int k1 = maxX + hitboxData[l++];
            int top = minY + hitboxData[l++];
            int bottom = maxY + hitboxData[l];
            enemyData[i++] = 0;
            enemyData[i++] = 0;
            enemyData[i++] = 0;
            enemyData[i++] = 0;
            // Initial facing is +1 when the second point lies right of the first; a single-point
            // path faces -1.
            enemyData[i++] = path.length >= 3 && path[2] - path[0] > 0 ? 1 : -1;
            enemyData[i++] = path[0] << 16;
            enemyData[i++] = path[1] << 16;
            enemyData[i++] = 0;
            enemyData[i++] = 0;
            // pathStep 2 walks the path one x,y pair at a time, starting from pathIndex 0.
            enemyData[i++] = 2;
            // lookupValue reads the static enemyType, so enemyType must already hold this record's
            // type.
            enemyData[i++] = lookupValue(0, 0);
            enemyData[i++] = enemyType;
            enemyData[i++] = j;
            enemyData[i++] = getTileMask(i1, k1, top, bottom);
            enemyData[i++] = i1;
            enemyData[i++] = k1;
            enemyData[i++] = top;
            enemyData[i++] = bottom;
        }
    }

    private static void releaseTables() {
        enemyData = null;
        animations = null;
        sprites = null;
        currentPath = null;
    }

    /**
     * Returns false when the part has no box (left and right both zero) or for part 1 during move
     * type 3; otherwise sets enemyBox* in pixels around curX, curY.
     */
    private static boolean computeHitbox(int partIndex) {
        if(partIndex == 1 && moveType == 3)
            return false;
        // Four entries per part inside the type's 16-entry block, e.g. part 1 of type 2 starts at
        // 2*16+4 = 36.
        int i1 = (enemyType << 4) + (partIndex << 2);
        if((hitboxData[i1] | hitboxData[i1 + 1]) == 0)
            return false;
        int i = hitboxData[i1++];
        int j = hitboxData[i1++];
        int k = hitboxData[i1++];
        int l = hitboxData[i1];
        if(enemyType == 0 && moveType == 2 && partIndex == 1)
        {
            // The upper 16 bits of animFrame are compared with these thresholds to switch boxes
            // mid-animation.
            if(animFrame >>> 16 >= 600)
            {
                i = -4;
                j = 40;
                k = -20;
                l = -7;
            } else
            {
                i = -7;
                j = 9;
                k = -25;
                l = -1;
            }
        } else
        if(enemyType == 9 && moveType == 2 && partIndex == 1 && animFrame >>> 16 >= 500)
        {
            i = -16;
            j = 31;
            k = -32;
            l = -12;
        }
        // Facing left mirrors the box about the centre: left -7, right 9 becomes left -9, right 7.
        if(direction < 0)
        {
            int j1 = i;
            i = -j;
            j = -j1;
        }
        enemyBoxLeft = i + curX;
        enemyBoxRight = j + curX;
        enemyBoxTop = k + curY;
        enemyBoxBottom = l + curY;
        return true;
    }

    /**
     * Writes back only the 11 mutable fields, in the order restoreState and buildFrameTable use.
     */
    private static void saveState(int i) {
        enemyData[i++] = moveType;
        enemyData[i++] = moveSub;
        enemyData[i++] = animFrame;
        enemyData[i++] = moveDir;
        enemyData[i++] = direction;
        enemyData[i++] = posBaseX;
        enemyData[i++] = posBaseY;
        enemyData[i++] = idleTime;
        enemyData[i++] = pathIndex;
        enemyData[i++] = pathStep;
        enemyData[i] = hitPoints;
    }

    /**
     * Reads the 18-int record at offset i in the order saveState writes it; type, path index and
     * tile mask are only read here because they are fixed when the record is built.
     */
    private static void restoreState(int i) {
        moveType = enemyData[i++];
        moveSub = enemyData[i++];
        animFrame = enemyData[i++];
        moveDir = enemyData[i++];
        direction = enemyData[i++];
        posBaseX = enemyData[i++];
        posBaseY = enemyData[i++];
        idleTime = enemyData[i++];
        pathIndex = enemyData[i++];
        pathStep = enemyData[i++];
        hitPoints = enemyData[i++];
        enemyType = enemyData[i++];
        currentPath = enemyPaths[enemyData[i++]];
        tileMask = enemyData[i];
        // Positions are 16.16 fixed point; adding 32768 rounds to the nearest pixel, so 0x18000
        // (1.5) gives 2 and 0x17FFF gives 1.
        curX = posBaseX + 32768 >> 16;
        curY = posBaseY + 32768 >> 16;
        // A path of a single x,y pair means the enemy never moves, so its update is skipped.
        skipUpdate = currentPath.length == 2;
    }

    private static int lookupValue(int paramType, int i1) {
        int j1 = 0;
        switch (enemyType) {
            case 0: // '\0'
                j1 = 7;
                break;

            case 1: // '\001'
                j1 = 4;
                break;

            case 2: // '\002'
            case 3: // '\003'
                switch (areaThemes[mapConfig]) {
                    case 0: // '\0'
                        j1 = 3;
                        break;

                    case 1: // '\001'
                        j1 = 6;
                        break;

                    case 2: // '\002'
                        j1 = 9;
                        break;

                    case 3: // '\003'
                        j1 = 12;
                        break;

                    case 4: // '\004'
                        j1 = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 4: // '\004'
                j1 = 8;
                break;

            case 5: // '\005'
                j1 = 10;
                break;

            case 6: // '\006'
                j1 = 11;
                break;

            case 7: // '\007'
            case 8: // '\b'
                j1 = 1;
                break;

            case 9: // '\t'
                j1 = 2;
                break;

            case 10: // '\n'
                j1 = 5;
                break;

            default:
                break;
        }
        // enemyStats rows hold four ints: a base value, packed 2-bit scale codes, then values for
        // move types 1 and 2.
        int k1 = j1 << 2;
        int i = 0;
        int l1 = -1;
        switch (paramType) {
            case 0: // '\0'
                i = enemyStats[k1];
                if (difficulty == 2) {
                    // Difficulty 2 adds half with integer division, e.g. 10 becomes 15 and 3
                    // becomes 4.
                    i += i / 2;
                }
                break;

            case 1: // '\001'
                if (enemyType == 4 && moveType == 2) {
                    break;
                }
                // 0x640000 is 100 in 16.16; the 2-bit code scales it: 0 gives none, 1 a quarter, 2
                // half, 3 the full value.
                i = 0x640000;
                l1 = enemyStats[k1 + 1] & 3;
                break;

            case 2: // '\002'
                // i1 of 12 returns the current hit points unchanged.
                if (i1 == 12) {
                    i = hitPoints;
                    break;
                }

                if (enemyType == 4 && moveType == 2) {
                    break;
                }
                i = 0x640000;
                // The code for i1 sits at bits (i1+1)*2 because bits 0-1 belong to paramType 1; i1
                // = 2 reads bits 6-7.
                l1 = enemyStats[k1 + 1] >>> (i1 + 1) * 2 & 3;
                break;

            case 3: // '\003'
                if (moveType == 1)
                    i = enemyStats[k1 + 2];
                else if (moveType == 2)
                    i = enemyStats[k1 + 3];
                if (difficulty == 2) {
                    // Difficulty 2 doubles this value; with move types other than 1 or 2 it stays
                    // 0.
                    i *= 2;
                }
                break;

            default:
                break;
        }
        if (l1 >= 0) {
            switch (l1) {
                case 0: // '\0'
                    i = 0;
                    break;

                case 1: // '\001'
                    i /= 4;
                    break;

                case 2: // '\002'
                    i /= 2;
                    break;

                default:
                    return i;
            }
        }
        return i;
    }

    private static void setMoveType(int i) {
        if (i == 3)
            queueRegion(soundIds[2], 1);
        else if (i == 4)
            queueRegion(soundIds[1], 1);
        moveType = i;
        moveSub = 0;
        animFrame = 1;
        if (i >= 1 && i <= 3) {
            if (enemyType == 4 && i == 2)
                moveDir = 12;
            else
                moveDir = moveDirs[enemyType * 3 + i - 1];
        }
    }

    private static void updateMovement(int paramDir, int velocity) {
        int i1 = movementKinds[enemyType];
        switch (paramDir) {
            case 0: // '\0'
                if (i1 == 0 || i1 == 2 || i1 == 3) {
                    setMoveType(2);
                    // Reversing against the current facing steps to the neighbouring point and
                    // flips pathStep, so the enemy retraces its path.
                    if (velocity * direction < 0 && !isBlocked()) {
                        pathIndex += pathStep;
                        // Wraps below 0 to the last pair and past the end back to 0.
                        if (pathIndex < 0)
                            pathIndex = currentPath.length - 2;
                        else
                        if (pathIndex == currentPath.length)
                            pathIndex = 0;
                        pathStep = -pathStep;
                    }
                    if (velocity != 0)
                        direction = velocity <= 0 ? -1 : 1;
                }
                break;

            case 1: // '\001'
                // Kind 2 leaves move type 2 for move type 1; kind 3 always switches to move type
                // 1.
                if (i1 == 2 ? moveType == 2 : i1 == 3)
                    setMoveType(1);
                break;

            default:
                break;
        }
    }
}
