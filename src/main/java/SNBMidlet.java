import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class SNBMidlet extends GameBase {

    public static long elapsedTime;
    public static long timeStep;
    /**
     * Starts at -1; the first switch moves that -1 into currentSlot.
     */
    public static int gameState = -1;
    /**
     * Target of a pending screen switch; -1 means none is pending.
     */
    public static int nextScreen = -1;
    /**
     * Screen left at the last switch, -1 until the first one.
     */
    public static int currentSlot = -1;
    /**
     * Milliseconds since the current screen was entered, summed from tickMillis and reset to 0 on
     * each switch; mode3 does the same with frameMillis.
     */
    public static int elapsedMs2;
    public static int mode3;
    public static int[] soundIds;
    public static boolean paused;
    /**
     * Only onPause sets this here; once set, onUpdate, onPaint and onFlush route to the suspended
     * screen instead of the state machine.
     */
    private static boolean initialized;
    public static final String[] areaNames = {  "glvs.area",
            "glvwf.area",
            "glvf.area",
            "glvfb.area",
            "glvwi.area",
            "glvi.area",
            "glvib.area",
            "glvwg.area",
            "glvg.area",
            "glvgb.area",
            "glvwe.area",
            "glve.area",
            "glveb.area",
            "glvec.area",
            "glvss.area" };
    /**
     * areaKinds and levelTypes are parallel to areaNames, 15 entries each, one per area file.
     */
    public static final byte[] areaKinds = {7, 2, 0, 6, 2, 0, 5, 2, 0, 3, 2, 0, 4, 1, 0};
    public static final byte[] levelTypes = {4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4};
    private static DataInputStream dataStream;
    public static int distance;
    public static boolean isBlocked;
    public static short[] charCodes2;
    public static int[] edgeIds;
    public static short[] frameData;
    public static byte[] levelData;
    public static short[][] mapRows;
    public static byte[] mapCells;
    public static short[] blockRects;
    public static byte[] blockKinds;
    public static int currentLevel, scoreLimit, cursor;
    public static short difficulty2;
    public static int score;
    public static int autoPlay = 1;
    public static int dirtyFlags, hideTimer;
    private static int counter;
    public static boolean isIntro, vibrationOn;
    public static String currentName;
    public static boolean hasSaved, hasExtra;
    public static int counterB;
    public static boolean blocksActive;
    public static int[] highScores;
    public static int[] columnOffsets;
    public static boolean hasFired;
    public static int[] viewportRects;
    public static int cameraX2, cameraY, screenWidth, screenHeight, centerX2, centerY, cameraX3, cameraY2, clipRight, clipBottom, hudWidth;
    public static int dialogTimer2, layerMask;
    public static Sprite font;
    /**
     * Five entries, each index from 0 to 4 exactly once.
     */
    private static final byte[] menuOrder = {2, 4, 0, 1, 3};
    public static boolean showArrows, showCursor;
    public static int listX, listY, listWidth, listHeight, listTop;
    public static boolean listWraps;
    public static int listSelection;
    private static int listCount;
    private static int listScroll;
    public static int listVisible;
    private static byte[] listFlags;
    public static int listTimer;
    private static int boxX, boxY, boxWidth, boxHeight;
    private static Sprite boxSprite;
    private static Animation[] boxAnimations;
    public static boolean boxVisible;
    private static int boxTimer;
    public static int panelX, panelY;
    private static int panelTimer;
    public static int panelWidth, panelHeight, panelTop, panelBottom, panelLeft, panelRight, panelStep, panelIndex;
    private static int scrollX, scrollY, scrollMinX, scrollMaxX, scrollMinY, scrollMaxY, scrollSpeed, scrollTarget;
    public static int scrollState;
    private static boolean scrollLocked;
    private static int shakeX, shakeY, shakeTimer, shakeAmount, shakeStep, shakeDelay;
    public static int shakeMode;
    public static boolean shakeActive;
    public static int playerX, playerY, playerSpeed, playerAngle, playerFrame, playerState, playerTimer, playerLane, playerLives;
    private static final int[] frameMap = {0, 1, 2, 2, 3, 4, 5, 6, 6, 7, 8};
    /**
     * spriteFrames and spriteFlips are parallel, 26 entries each; an entry added or removed in one
     * must be matched in the other.
     */
    private static final int[] spriteFrames = { 49, 47, 48, 63, 62, 37, 36, 34, 35, 53,
            50, 51, 52, 31, 29, 30, 33, 32, 39, 38, 42, 40, 41, 66, 64, 65 };
    private static final int[] spriteFlips = { 1, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0,
            1, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1, 0 };
    private static final int[] iconFrames = { 123, 127, 119, 124, 117, 118, 120, 121,
            128 };
    private static final int[] frameLookup = { 0, 1, 2, 3, -1, 4, 5, 7, 8, 6, 7, 8, 9,
            10, 11, 13, 14, 15, 16, -1, 17, 18, -1, 19, 18, 18, 19, 20, 21, 22,
            23, 24, 25 };
    public static int[] trackData;
    private static Animation[] playerAnimations;
    private static Sprite[] levelSprites;
    private static int riderX, riderY, riderFrame, riderTimer, riderState;
    public static int riderSpeed;
    private static int jumpHeight, jumpSpeed, jumpTimer, jumpState;
    public static int jumpCount;
    private static int trickTimer;
    private static short[] trickData;
    private static int trickIndex, trickScore, trickState;
    private static boolean trickActive;
    public static int boardX, boardY, boardAngle, boardSpeed;
    private static final short[] hitBoxes = { -13, 42, -31, 4, -5, 9, -24, -2, -49,
            55, -18, -6, -8, 10, -26, 0, -27, 21, -51, 4, -10, 9, -29, -2, 0,
            0, 0, 0, -12, 9, -31, 1, -26, 26, -47, 2, -15, 14, -40, -3, -26, 75,
            -25, -5, -20, 23, -43, 0, -26, 26, -47, 2, -15, 14, -40, -3, -26,
            75, -25, -5, -20, 23, -43, 0, -19, 19, -25, 2, -12, 8, -18, -2, 2,
            60, -20, -5, -13, 9, -19, 2, -25, 25, -38, 2, -3, 19, -30, 0, 10,
            75, -20, -5, -13, 21, -33, 0, -15, 15, -35, 20, -7, 7, -25, 5, 0, 0,
            0, 0, -9, 9, -25, 14, -19, 15, -28, 5, -7, 9, -21, -5, 0, 0, 0, 0,
            -9, 11, -23, 0, -19, 15, -28, 5, -7, 9, -21, -5, -19, 60, -20, -5,
            -9, 11, -23, 0, -25, 25, -65, 0, -14, 9, -50, -12, -52, 60, -40,
            -20, -19, 14, -55, 0, -20, 55, -50, 2, -7, 46, -25, -8, -27, 90,
            -25, -10, -10, 25, -44, -1 };
    private static final int[] obstacleSizes = { 0, 0, 1153416, 0, 1441792, 2883584, 0,
            2883584, 1153416, 4685824, 1585958, 4613730, 1441792, 0, 1153416, 0,
            1153416, 2883584, 0, 0, 0, 1730146 };
    /**
     * obstacleKinds and obstacleDirections are parallel, 11 entries each, with directions only 1
     * or -1.
     */
    private static final int[] obstacleKinds = { 0, 1, 2, 3, 2, 2, 1, 1, 2, 0, 3 };
    private static final byte[] obstacleDirections = {1, -1, -1, -1, 1, -1, 1, -1, -1, -1, 1};
    private static final int[] enemyStats = { 3276800, 39065061, 1638400, 1638400,
            3276800, 22969922, 655360, 1310720, 6553600, 22969922, 655360, 1310720,
            6553600, 22969922, 655360, 1310720, 6553600, 39407866, 983040, 1638400,
            9830400, 39407866, 983040, 2621440, 9830400, 39407866, 983040, 1966080,
            6553600, 61094630, 1638400, 2621440, 9830400, 66338534, 1966080, 4915200,
            7864320, 60047078, 1966080, 3276800, 8519680, 17803749, 2621440, 3932160,
            7864320, 17803749, 3276800, 3276800, 8519680, 17820154, 2621440, 4915200 };
    public static int[] enemyData;
    public static int enemyCount, enemyIndex, enemyTimer, enemyX, enemyY;
    private static Sprite enemySprite;
    /**
     * speedLimits, levelDistances, levelLaps and levelDifficulty hold 13 entries each: four groups
     * of three at difficulty 1, 2 and 3, then a last level at difficulty 3.
     */
    private static final int[] speedLimits = { 4325376, 4613730, 5190438, 4325376, 4613730,
            5190438, 4325376, 4613730, 5190438, 4325376, 4613730, 5190438, 5767168 };
    private static final int[] levelDistances = {  550,  850,  1200,
            550,  850,  1200,
            550,  850,  1200,
            550,  850,  1200,
            800 };
    private static final byte[] levelLaps = {   2,  3,  4,
            2,  3,  4,
            2,  3,  4,
            2,  3,  4,
            4 };
    public static int[] itemData;
    public static int itemCount, itemIndex, itemTimer, itemX, itemY, itemType, itemState;
    public static Animation[] itemAnimations;
    private static Animation itemAnimation;
    private static final int[][] effectTable = {{0, 512, 32, 512, 16, 128, 16, 4, 128}};
    public static boolean effectsOn = false;
    public static int effectX, effectY, effectTimer, effectFrame, effectType, effectCount, effectIndex;
    public static int[] effectData;
    private static Animation[] effectAnimations;
    public static int coinCount;
    public static int[] coinData;
    public static int coinX, coinY, coinTimer, coinIndex;
    private static Animation coinAnimation;
    public static int flagCount;
    public static int[] flagData;
    public static int flagX, flagY, flagTimer, flagIndex;
    private static Animation flagAnimation;
    public static int treeCount;
    public static int[] treeData;
    public static int treeX, treeY, treeTimer, treeIndex, treeType, treeStep;
    private static Animation[] treeAnimations;
    public static int[] rockData;
    public static int[] rampData;
    public static Sprite rampSprite;
    private static Animation[] rampAnimations;
    private static Sprite backgroundSprite;
    private static Animation backgroundAnimation;
    private static Animation foregroundAnimation;
    private static int backgroundX, backgroundY, backgroundStep;
    public static boolean enteringGame;
    private static Sprite hudSprite;
    private static boolean hudVisible;
    private static int[] hudPositions;
    public static final int[] levelDifficulty = {1,  2,  3,
            1,  2,  3,
            1,  2,  3,
            1,  2,  3,
            3 };
    public static Sprite bonusSprite;
    public static Animation bonusIdle, bonusRun, bonusHit, bonusFall;
    public static int bonusX, bonusY, bonusSpeed, bonusTimer, bonusFrame, bonusState, bonusLane, bonusTarget,
            bonusDelay, bonusCount, bonusMin, bonusMax, bonusStep, bonusWidth, bonusHeight, bonusOffset, bonusAngle,
            bonusPhase, bonusValue, bonusIndex, bonusLimit;
    public static int[] bonusData;
    public static int chaserX, chaserY, chaserSpeed, chaserTimer;
    public static final int[] chaserLevels = {1, 2, 3};
    public static Sprite chaserSprite;
    public static Animation chaserIdle, chaserRun, chaserJump, chaserFall, chaserHit, chaserWin;
    public static int chaserState, chaserFrame;
    public static boolean chaserActive;
    public static int birdX, birdY, birdSpeed, birdTimer, birdFrame, birdState, birdTarget, birdDelay;
    public static Sprite birdSprite;
    public static Animation birdAnimation;
    public static final int[] birdLevels = {1, 2, 3};
    public static Sprite crowdSprite;
    public static Animation crowdIdle, crowdCheer, crowdWave, crowdJump, crowdClap, crowdTurn, crowdFall, crowdExit;
    public static int crowdX, crowdY, crowdTimer, crowdState;
    public static boolean crowdVisible;
    public static Sprite ghostSprite;
    public static Animation ghostAnimation;
    public static boolean ghostActive;
    public static int ghostX, ghostY, ghostSpeed, ghostTimer, ghostFrame, ghostState, ghostTarget, ghostDelay,
            ghostStep, ghostIndex;
    public static final int[] ghostLevels = {1, 2, 3};
    public static int ghostCount;
    public static Sprite rivalSprite;
    public static Animation rivalIdle, rivalRun, rivalJump, rivalFall, rivalHit, rivalWin;
    public static int rivalX, rivalY;
    public static Sprite coachSprite;
    public static Animation coachIdle, coachTalk, coachPoint, coachCheer, coachExit;
    public static int coachX, coachY, coachTimer, coachState;
    public static int[] raceResults;
    public static int raceTime, raceRank, raceLap, raceCount, raceTimer, raceStart, raceEnd, raceStep, raceDelay,
            raceBest, raceMode;
    public static boolean raceOver;
    public static int menuX, menuY, menuIndex, menuCount;
    public static boolean menuOpen, menuLocked, menuChanged, menuBlink;
    public static int[] menuItems, menuValues;
    public static int menuTop, menuScroll, menuTimer, menuStep, menuState;
    public static int[] menuWidths;
    public static int menuLines;
    public static int[] shopPrices;
    public static int[] shopItems;
    public static int[] shopLevels;
    public static int[] shopStates;
    public static int[] shopCosts;
    public static int[] shopIcons;
    public static int[] shopIds;
    public static int[] shopSlots;
    public static int[] shopFlags;
    public static int[] shopCounts;
    public static boolean shopOpen, shopBought;
    public static int shopIndex;
    private static Sprite[] shopSprites;
    public static int shopX, shopY;
    private static int shopTimer;
    private static int[] textWidths;
    private static int[] textOffsets;
    private static String[] textLines;
    private static boolean textDirty;
    public static String[][] helpPages;
    public static String[] menuLabels;
    public static int[] labelIds;
    public static String[] optionLabels;
    public static String[] levelLabels;
    public static String[] messageLines;
    private static int textX, textY, textWidth, textHeight;
    private static Sprite textSprite;
    private static int[] textColors;
    private static int pageIndex, pageCount, pageTimer, pageScroll;
    private static int[] pageOffsets;
    private static int lineIndex, lineCount, lineTimer;
    public static int blinkTimer;
    public static int frameCounter = 0;
    public static boolean demoMode = false;
    public static long startTime;
    public static int loadStep;
    public static boolean loadDone, loadFailed;
    public static int loadStepCount = 5;
    public static int loadBarSegments = 6;
    public static boolean showLogo = true;
    public static boolean logoShown = false;
    public static int logoX, logoY, logoTimer;
    private static String[][] nameGrid;
    private static String[] nameChars;
    private static int[] nameCursor;
    private static int[] nameLengths;
    private static int nameRow, nameColumn;
    public static int inputX, inputY, inputTimer;
    public static Sprite inputSprite;
    public static Image inputImage;
    public static int inputMode;
    public static boolean inputActive;
    private static int[] keyCodes;
    private static int[] keyStates;
    private static Sprite arrowSprite;
    private static Animation arrowAnimation;
    private static int popupX, popupY, popupWidth, popupHeight, popupTimer, popupState, popupStep, popupIndex,
            popupCount, popupDelay;
    private static String[] popupLines;
    public static int selectedOption = -1;
    private static boolean optionChanged;
    public static String[] optionNames;
    private static int[] optionValues;
    private static int optionX, optionY, optionTimer, optionScroll;
    public static boolean soundSupported, vibrationSupported;
    public static int volumeLevel, volumeStep, volumeTimer;
    public static int[] volumeLevels;
    private static int musicTimer;
    public static int resultTimer, distanceScore, timeBonus, distanceTravelled, timeLeft, timeLimit;
    public static String resultText;
    public static int resultRank;
    private static Sprite resultSprite;
    private static int resultStep;
    private static boolean resultShown;
    public static boolean newRecord;
    public static int resultPhase;
    private static int resultDelay;
    public static int resultMode, resultX, resultY, resultPage;
    public static boolean resultReady;
    public static int resultCount;
    public static String messageText;
    private static Image[] messageImages;
    private static int messageX, messageY;
    public static Sprite messageSprite;
    public static boolean messageVisible, messageWaiting;
    /**
     * Two key layouts, each mapping 18 key indices to a single-bit mask, index 0 having none. Row
     * 1 reorders the same bits 1 to 17.
     */
    public static final int[][] keyMasks = {
        { 0, (1 << 1), (1 << 2), (1 << 3), (1 << 4), (1 << 5), (1 << 9),
                (1 << 7), (1 << 8), (1 << 6), (1 << 10), (1 << 11), (1 << 12),
                (1 << 13), (1 << 14), (1 << 15), (1 << 16), (1 << 17) },
        { 0, (1 << 9), (1 << 12), (1 << 1), (1 << 11), (1 << 2), (1 << 3),
                (1 << 4), (1 << 5), (1 << 6), (1 << 7), (1 << 10),
                (1 << 8), (1 << 13), (1 << 14), (1 << 15), (1 << 16), (1 << 17) } };
    /**
     * Twelve entries: the digits 0 to 9, then # and *.
     */
    public static final int[] keyChars = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', '#', '*' };
    public static int keysHeld, keysPressed, keyRepeat;
    public static String[] savedNames;
    public static String[] savedFiles;
    private static int saveSlot;
    public static int saveChoice;
    private static Font textFont;
    private static int fontHeight = -1;
    public static int touchX, touchY;
    private static int dragX, dragY;
    private static Sprite[] iconSprites;
    private static Animation[] iconAnimations;
    private static int[] iconPositions;
    private static byte[] iconKinds;
    private static byte[] iconStates;
    public static int softKeyLeft, softKeyRight, softKeyTimer, softKeyState, softKeyX, softKeyY;
    public static Random random = new Random();
    private static int creditsY, creditsTimer, creditsLine, creditsCount;
    private static String[] creditsLines;

    // Runs once when the screen in gameState becomes active
    private static void enterState() {
        // Several screen numbers share one entry routine. Screens 0 to 11 count as game screens
        // and those above 11 as menus, the split the resource checks rely on.
        switch (gameState) {
            case 0:
                GameCanvas.setLoadingStage(2);
                break;
            case 1:
                enterGameLoad();
                break;
            case 2:
                enterGameInit();
                break;
            case 3:
                enterHelp();
                break;
            case 4:
            case 12:
            case 13:
                enterPrompt();
                break;
            
            case 5:
            case 11:
            case 16:
            case 25:
                enterPlay();
                break;
            case 6:
            case 17:
                enterReplay();
                break;
            case 7:
                enterResults();
                break;
            case 23:
                enterNameEntry();
                break;
            case 8:
            case 9:
                enterLevelSelect();
                break;
            case 10:
            case 24:
                enterPause();
                break;
            case 14:
                enterSubmenu();
                break;
            case 15:
                enterRestart();
                break;
            case 18:
                enterMainMenu();
                break;
            case 19:
                enterNextLevel();
                break;
            case 20:
                enterReload();
                break;
            case 21:
                enterMessage();
                break;
            case 26:
                enterSettings();
                break;
            
            case 29:
                enterDemo();
                break;
             
            case 28:
                enterStartup();
                break;
            case 30:
                enterDetail();
                break;
            
            case 32:
                enterLevelExit();
                break;
            
            default:
                break;
        }
        // coming from a menu screen into a game screen
        if (currentSlot > 11 && gameState <= 11)
            freeMenuResources();
    }

    // Releases what the current screen holds before the pending switch
    private static void leaveState() {
        switch (gameState) {
            case 1:
            case 2:
            case 4:
            case 10:
            case 12:
            case 13:
            case 15:
            case 19:
            case 23:
            case 24:
                leaveScreen();
                break;
            case 3:
                leaveHelp();
                break;
            case 5:
            case 11:
            case 16:
            case 25:
                leavePlay();
                break;
            case 6:
            case 17:
            case 20:
            case 29:
                releaseWorld();
                break;
            case 8:
            case 9:
                leaveLevelSelect();
                break;
			
            case 28:
                leaveStartup();
                break;
            case 21:
                leaveMessage();
                break;
            case 26:
                leaveSettings();
                break;
            
            case 18:
                leaveMainMenu();
                break;
            case 30:
                leaveDetail();
                break;
            case 14:
                leaveSubmenu();
                break;
            case 7:
                leaveResults();
                break;
           
        }
        // nextScreen is never negative here because onFlush only calls this with a switch pending,
        // so every target from 0 to 11 marks entering a game.
        if (nextScreen <= 11)
            enteringGame = true;
        // going from a game screen to a menu screen
        if (nextScreen > 11 && gameState <= 11) 
            freeGameResources();
        // The flush comes last, after the outgoing screen has released what it held.
        GameCanvas.flushScreen();
    }

    private static void updateState() {
        switch (gameState) {
            case 0:
                updateBoot();
                break;
            case 1:
                updateGameLoad();
                break;
            case 2:
                updateGameInit();
                break;
            case 3:
                updateHelp();
                break;
            case 4:
            case 12:
            case 13:
                updatePrompt();
                break;
            case 5:
            case 11:
            case 16:
            case 25:
                updatePlay();
                break;
            case 23:
                updateNameEntry();
                break;
            case 6:
            case 17:
                updateReplay();
                break;
            case 7:
                updateResults();
                break;
            case 8:
            case 9:
                updateLevelSelect();
                break;
            case 10:
            case 24:
                updatePause();
                break;
            case 15:
                updateRestart();
                break;
            case 14:
                updateSubmenu();
                break;
            case 21:
                updateMessage();
                break;
            case 20:
                updateReload();
                break;
            
            case 18:
                updateMainMenu();
                break;
            case 28:
                updateStartup();
                break;
            
            case 19:
                updateNextLevel();
                break;
            case 26:
                updateSettings();
                break;
            
            case 29:
                updateDemo();
                break;
			
            case 30:
                updateDetail();
                break;
            
            case 32:
                updateLevelExit();
                break;
            
        }
        // updateCommon runs every frame after the screen's own update, also for screens with no
        // case above.
        updateCommon();
    }

    private static void paintState() {
        // The screen is cleared to 0 first, so a screen with no case here shows only the cleared
        // background and the overlay.
        clearScreen(0);
        switch (gameState) {
            case 0:
                paintBoot();
                break;
            case 1:
                paintGameLoad();
                break;
            case 2:
                paintGameInit();
                break;
            case 3:
                paintHelp();
                break;
            case 4:
            case 12:
            case 13:
                paintPrompt();
                break;
            case 5:
            case 6:
            case 17:
            case 25:
            case 11:
            case 16:
            case 29:
                // Play, replay and demo screens share the world painter, with the HUD drawn over
                // it.
                paintWorld();
            	
            	paintHud();
            	break;	
            case 8:
            case 9:
                paintLevelSelect();
                break;
            case 10:
            case 24:
                paintPause();
                break;
			
            
            case 14:
                paintSubmenu();
                break;
            case 28:
                paintStartup();
                break;
            case 15:
            case 19:
            case 23:
                paintListScreen();
                break;
            case 21:
                paintMessage();
                break;
            case 18:
                paintMainMenu();
                break;
            
            case 7:
                paintResults();
                break;
			
            case 26:
                paintSettings();
                break;
			
            case 30:
                paintDetail();
                break;
			
            case 20:
                paintReload();
                break;
           
            case 32:
                paintLevelExit();
                break;
            default:
                break;
        }
        // Screen 32 is the only screen painted without the overlay.
        if (gameState != 32)
        	paintOverlay();
    }

    @Override
    public final void onStart() {
        initDisplay();
        soundSupported = GameCanvas.isSoundSupported();
        vibrationSupported = GameCanvas.isVibrationSupported();
        // Settings and records are read before the sound and vibration switches below apply the
        // stored values.
        loadSettings();
        loadRecords();
        if (hasFired) {
            hasSaved = hasExtra = blocksActive = false;
        }
        if (soundSupported) {
            GameCanvas.setSoundEnabled(isIntro);
        }
        if (vibrationSupported) {
            GameCanvas.setVibrationEnabled(vibrationOn);
        }
        releaseAudio();
        // The first onUpdate takes this switch, so the startup screen is entered with currentSlot
        // at -1.
        nextScreen = 28;
        startLoop();
    }

    @Override
    public final void onPause() {
    	GameCanvas.setSoundEnabled(false);
        // the startup screen and the name entry opened from it are not suspended
        if (gameState != 28 && !(gameState == 23 && currentSlot == 28))
            initialized = true;
    }

    @Override
    public final void onResetInput() {
        GameCanvas.resetKeys();
        // The local key masks are cleared together with the canvas keys, so no key held before the
        // reset still reads as held or newly pressed.
        keysPressed = keysHeld = 0;
    }

    @Override
    public final void onStop() {
        GameCanvas.setSoundEnabled(false);
        stopAllSounds();
    }

    @Override
    public final void onResume() {
        initDisplay();
    }

    // Menu music plays on screens 14, 18 and 19 or once started; game screens only restore the sound setting
    private static void playMenuMusic() {
        int i = -1;
        if (gameState <= 11 || gameState == 26)
            i = 0;
        // This test overrides the one above: once paused is set, every screen, game screens
        // included, takes this branch.
        if (gameState == 18 || gameState == 14
                || gameState == 19 || paused)
            i = 1;
        if (i >= 0) {
            GameCanvas.setSoundEnabled(isIntro);
            // Slots hold sound handles, -1 meaning none. The array is created once with eight
            // slots, a size stopAllSounds also assumes.
            if (soundIds == null) {
                soundIds = new int[8];
                for (int slot = 0; slot < 8; slot++)
                    soundIds[slot] = -1;
            }
            if (i == 0)
                return;
            // Slot 3 holds the menu music and is started only when empty, so calling this on every
            // screen never stacks a second copy. Setting paused keeps later screens on this
            // branch.
            if (soundIds[3] < 0) {
                paused = true;
                soundIds[3] = GameCanvas.playSound("ms", false);
            }
        }
    }

    private static void stopAllSounds() {
        GameCanvas.setSoundEnabled(false);
        if (soundIds != null) {
            // Every slot goes back to -1 so the music can start again later; paused is left as it
            // is.
            for (int i = 0; i < 8; i++)
            {
                GameCanvas.stopSound(soundIds[i]);
                soundIds[i] = -1;
            }
        }
        releaseAudio();
    }

    @Override
    public final void onUpdate() {
        // frame times in 16.16 fixed point seconds
        elapsedTime = ((long)frameMillis << 16) / 1000L;
        timeStep = ((long)tickMillis << 16) / 1000L;
        // Once onPause has set initialized, the screen state machine is bypassed and the suspended
        // screen takes over updating.
        if (!initialized) {
            // A negative nextScreen means no switch is pending, so the current screen updates and
            // its two millisecond counters keep growing.
            if (nextScreen < 0) {
                mode3 += frameMillis;
                elapsedMs2 += tickMillis;
                updateState();
                return;
            }
            {
                // On a switch frame the new screen is entered but not updated. Its counters start
                // from zero, and currentSlot keeps the screen just left so enterState can compare
                // against it.
                currentSlot = gameState;
                gameState = nextScreen;
                nextScreen = -1;
                elapsedMs2 = 0;
                mode3 = 0;
                enterState();
            }

        } else
            updateSuspended();
    }

    @Override
    public final void onPaint() {
        if (!initialized) {
            paintState();
        } else {
            paintSuspended();
        }
    }

    @Override
    public final void onFlush() {
        // leaveState needs gameState to still hold the outgoing screen and nextScreen the target;
        // once onUpdate has swapped them nextScreen is -1 and this guard skips it.
        if (!(initialized || nextScreen < 0))
            leaveState();
    }
    

    private static void saveAndContinue() {
        // Name entry is closed before the name is read; saveChoice 1 replaces the typed name with
        // the first stored one.
        closeNameEntry();
        if (saveChoice == 1)
            currentName = savedNames[0];
        // An empty name goes back to name entry (23) with nothing saved and the session kept.
        if (currentName == "")
            nextScreen = 23;
        else {
            try {
                if (currentName != "")	
                	saveGame("" + currentName + ".dat");
            } catch(IOException e) {
                // A failed write does not stop the flow: the session is still reset and the next
                // screen still chosen.
                GameBase.handleIoError();
            }
        	resetSession();
        	// Screen 13 is shown only when the device supports sound or vibration; otherwise the
        	// main menu at 18 follows directly.
        	nextScreen = !soundSupported && !vibrationSupported ? 18 : 13;
        }
        
    }

    private static void computeScore() {
        // Integer division drops the remainder: 12345 travelled gives 123.
        distanceScore = distanceTravelled / 100;
        // Below the limit the bonus grows with the square of the time left: limit 120 with 60 left
        // gives 60 * 60 * 10 / 120 = 300. At exactly the limit the other branch pays 20 per unit,
        // 2400 for 120. timeLimit must be non-zero unless timeLeft equals it, and the product
        // overflows int once timeLeft passes about 14654.
        timeBonus = timeLeft != timeLimit ? (timeLeft * timeLeft * 10) / timeLimit
                : timeLeft * 20;
        score = distanceScore + timeBonus;
        resultPage = 1;
        resultPhase = 3;
        nextScreen = 7;
        // Only a score strictly above the fifth high score gives mode 3, so highScores needs at
        // least five entries and a tie gives mode 1.
        resultMode = score > highScores[4] ? 3 : 1;
        
    }
}
