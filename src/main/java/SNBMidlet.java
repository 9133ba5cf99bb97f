import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Graphics;
import com.alcatelonetouchx.CanvasPlus;
import java.io.EOFException;
import java.util.Vector;

public final class SNBMidlet extends GameBase {

    public static long elapsedTime;
    public static long timeStep;
    /**
     * Starts at -1; the first switch moves that -1 into previousScreen.
     */
    public static int gameState = -1;
    /**
     * Target of a pending screen switch; -1 means none is pending.
     */
    public static int nextScreen = -1;
    /**
     * Screen left at the last switch, -1 until the first one.
     */
    public static int previousScreen = -1;
    /**
     * Milliseconds since the current screen was entered, summed from tickMillis and reset to 0 on
     * each switch; screenRealMs does the same with frameDelta.
     */
    public static int screenTickMs;
    public static int screenRealMs;
    public static int[] soundIds;
    public static boolean menuMusicStarted;
    /**
     * Only onPause sets this here; once set, onUpdate, onPaint and onFlush route to the suspended
     * screen instead of the state machine.
     */
    private static boolean isSuspended;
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
    public static int loadingStep;
    public static boolean loadPanelDirty;
    public static short[] colorRects;
    public static int[] rectColors;
    public static short[] spawnPositions;
    public static byte[] spawnKinds;
    public static short[][] actorPaths;
    public static byte[] actorTypes;
    public static short[] zoneRects;
    public static byte[] zoneKinds;
    public static int currentLevel, unlockedAreas, completedAreas;
    public static short difficultyLevel;
    public static int challengeScore;
    public static int storyMode = 1;
    public static int levelResetFlags, levelEndTimer;
    private static int controlLayout;
    public static boolean soundEnabled, vibrationOn;
    public static String languageCode;
    public static boolean gameCompleted, challengeUnlocked;
    public static int autoScrollX;
    public static boolean storySaveExists;
    public static int[] highScores;
    public static int[] collectedPickups;
    public static int[] viewportRects;
    public static int viewportX, viewportY, screenWidth, screenHeight, screenCenterX, screenCenterY, cameraLeft, cameraTop, cameraRight, cameraBottom, cameraWidth;
    public static int cameraHeight, visibleRegionMask;
    public static Sprite uiSprite;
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
    public static int playerX, playerY, playerSpeed, playerAngle, finalGuardianFrame, playerState, playerTimer, playerLane, playerLives;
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
    public static int enemyCount, enemyIndex;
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
    public static int landingX, landingY, effectTimer, effectFrame, effectType, effectCount, effectIndex;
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
    public static int bonusX, bonusY, bonusSpeed, beamStrikesLeft, bonusFrame, bonusState, bonusLane, bonusTarget,
            bonusDelay, stateTime, bonusMin, bonusMax, bonusStep, bonusWidth, bonusHeight, bonusOffset, bonusAngle,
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
    public static int menuTop, menuScroll, lastGroundX, menuStep, menuState;
    public static int[] menuWidths;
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
    public static String[] mapPrompt;
    private static int textX, textY, textWidth, textHeight;
    private static Sprite textSprite;
    private static int[] textColors;
    private static int pageIndex, swingOffset, pageTimer, pageScroll;
    private static int[] pageOffsets;
    private static int routePointCount, lineCount, lineTimer;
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
    private static int popupX, popupY, popupWidth, transitionTarget, popupTimer, popupState, popupStep, popupIndex,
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
    public static int resultTimer;
    public static String resultText;
    public static int resultRank;
    private static Sprite resultSprite;
    private static int resultStep;
    private static boolean resultShown;
    public static boolean newRecord;
    private static int resultDelay;
    public static int resultX, resultY;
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
    public static String[] savedFiles;
    private static int saveSlot;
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
        // soundIds is allocated here before any screen's enter reads it; menu screens also start
        // the menu music.
        playMenuMusic();
        // Several screen numbers share one entry routine. Screens 0 to 11 count as game screens
        // and those above 11 as menus, the split the resource checks rely on.
        switch (gameState) {
            case 0:
                GameCanvas.setSoftKey(2);
                break;
            case 1:
                initGameOverMenu();
                break;
            case 2:
                initPauseMenu();
                break;
            case 3:
                initNameEntry();
                break;
            case 4:
            case 12:
            case 13:
                initOptions();
                break;
            
            case 5:
            case 11:
            case 16:
            case 25:
                initTextPages();
                break;
            case 6:
            case 17:
                initConfirmation();
                break;
            case 7:
                startTransition();
                break;
            case 23:
                initLanguageMenu();
                break;
            case 8:
            case 9:
                loadPanelSprite();
                startMessage();
                break;
            case 10:
            case 24:
                initLayoutChoice();
                break;
            case 14:
                initAbout();
                break;
            case 15:
                initPlayMenu();
                break;
            case 18:
                initMainMenu();
                break;
            case 19:
                initSpecialMenu();
                break;
            case 20:
                initHighScores();
                break;
            case 21:
                initWorldMap();
                break;
            case 26:
                initLoading();
                break;
            
            case 29:
                initIntroText();
                break;
             
            case 28:
                loadSplashImages();
                break;
            case 30:
                initSlides();
                break;
            
            case 32:
                exitGame();
                break;
            
            default:
                break;
        }
        // coming from a menu screen into a game screen
        if (previousScreen > 11 && gameState <= 11)
            resetLevel();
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
                freeMenu();
                break;
            case 3:
                closeNameEntry();
                break;
            case 5:
            case 11:
            case 16:
            case 25:
                freeTextPages();
                break;
            case 6:
            case 17:
            case 20:
            case 29:
                clearTextLayout();
                break;
            case 8:
            case 9:
                freeMessageScreen();
                unloadPanelSprite();
                break;
			
            case 28:
                unloadSplashImages();
                break;
            case 21:
                freeWorldMap();
                break;
            case 26:
                freeLoading();
                break;
            
            case 18:
                freeMainMenu();
                break;
            case 30:
                freeSlides();
                break;
            case 14:
                freeAbout();
                break;
            case 7:
                freeTransition();
                break;
           
        }
        // nextScreen is never negative here because onFlush only calls this with a switch pending,
        // so every target from 0 to 11 marks entering a game.
        if (nextScreen <= 11)
            enteringGame = true;
        // going from a game screen to a menu screen
        if (nextScreen > 11 && gameState <= 11) 
            unloadLevel();
        // The flush comes last, after the outgoing screen has released what it held.
        GameCanvas.flushScreen();
    }

    private static void updateState() {
        switch (gameState) {
            case 0:
                updatePlay();
                break;
            case 1:
                updateGameOverMenu();
                break;
            case 2:
                updatePauseMenu();
                break;
            case 3:
                updateNameEntry();
                break;
            case 4:
            case 12:
            case 13:
                updateOptions();
                break;
            case 5:
            case 11:
            case 16:
            case 25:
                updateTextPages();
                break;
            case 23:
                selectLanguage();
                break;
            case 6:
            case 17:
                updateConfirmation();
                break;
            case 7:
                updateTransition();
                break;
            case 8:
            case 9:
                updateMessage();
                break;
            case 10:
            case 24:
                updateLayoutChoice();
                break;
            case 15:
                updatePlayMenu();
                break;
            case 14:
                updateAbout();
                break;
            case 21:
                updateWorldMap();
                break;
            case 20:
                updateHighScores();
                break;
            
            case 18:
                updateMainMenu();
                break;
            case 28:
                updateSplash();
                break;
            
            case 19:
                updateSpecialMenu();
                break;
            case 26:
                updateLoading();
                break;
            
            case 29:
                updateIntroText();
                break;
			
            case 30:
                updateSlides();
                break;
            
            
        }
        // flushPending runs every frame after the screen's own update, also for screens with no
        // case above; it plays the sound and vibration queued during the frame.
        flushPending();
    }

    private static void paintState() {
        // Viewport 0 (the whole screen) is selected first. Nothing is cleared, so a screen with no
        // case here shows the last frame under the overlay.
        setViewport(0);
        switch (gameState) {
            case 0:
                drawPlay();
                break;
            case 1:
                drawGameOverMenu();
                break;
            case 2:
                drawPauseMenu();
                break;
            case 3:
                drawNameEntry();
                break;
            case 4:
            case 12:
            case 13:
                drawOptions();
                break;
            case 5:
            case 6:
            case 17:
            case 25:
            case 11:
            case 16:
            case 29:
                // The text screens clear to the menu backdrop and draw their text layout over
                // it.
                clearScreen();
            	
            	drawTextLayout();
            	break;	
            case 8:
            case 9:
                drawMessageScreen();
                break;
            case 10:
            case 24:
                drawLayoutChoice();
                break;
			
            
            case 14:
                drawAbout();
                break;
            case 28:
                drawSplash();
                break;
            case 15:
            case 19:
            case 23:
                drawMenuScreen();
                break;
            case 21:
                drawWorldMap();
                break;
            case 18:
                drawMainMenu();
                break;
            
            case 7:
                drawTransition();
                break;
			
            case 26:
                drawLoading();
                break;
			
            case 30:
                drawSlide();
                break;
			
            case 20:
                drawHighScores();
                break;
           
            default:
                break;
        }
        // Screen 32 is the only screen painted without the overlay.
        if (gameState != 32)
        	drawSoftKeyIcons();
    }

    @Override
    public final void onStart() {
        initDisplay();
        initViewports();
        loadUiSprite();
        // wrapText divides by a font metric, so a font is set before the first text is laid out.
        setFont(0);
        soundSupported = GameCanvas.isSoundSupported();
        vibrationSupported = GameCanvas.isVibrationSupported();
        // Settings and records are read before the sound and vibration switches below apply the
        // stored values.
        loadSettings();
        loadGame();
        if (cheatUsed) {
            gameCompleted = challengeUnlocked = storySaveExists = false;
        }
        if (soundSupported) {
            GameCanvas.setSoundEnabled(soundEnabled);
        }
        if (vibrationSupported) {
            GameCanvas.setVibrationEnabled(vibrationOn);
        }
        clearSoundQueue();
        // The first onUpdate takes this switch, so the startup screen is entered with previousScreen
        // at -1.
        nextScreen = 28;
        startLoop();
    }

    @Override
    public final void onPause() {
    	GameCanvas.setSoundEnabled(false);
        // the startup screen and the name entry opened from it are not suspended
        if (gameState != 28 && !(gameState == 23 && previousScreen == 28))
            isSuspended = true;
    }

    @Override
    public final void onResetInput() {
        GameCanvas.resetKeys();
        // The local key masks are cleared together with the canvas keys, so no key held before the
        // reset still reads as held or newly pressed.
        mappedKeysPressed = mappedKeysHeld = 0;
    }

    @Override
    public final void onStop() {
        GameCanvas.setSoundEnabled(false);
        stopAllSounds();
    }

    @Override
    public final void onResume() {
        initDisplay();
        initViewports();
    }

    // Menu music plays on screens 14, 18 and 19 or once started; game screens only restore the sound setting
    private static void playMenuMusic() {
        int action = -1;
        if (gameState <= 11 || gameState == 26)
            action = 0;
        // This test overrides the one above: once menuMusicStarted is set, every screen, game screens
        // included, takes this branch.
        if (gameState == 18 || gameState == 14
                || gameState == 19 || menuMusicStarted)
            action = 1;
        if (action >= 0) {
            GameCanvas.setSoundEnabled(soundEnabled);
            // Slots hold sound handles, -1 meaning none. The array is created once with eight
            // slots, a size stopAllSounds also assumes.
            if (soundIds == null) {
                soundIds = new int[8];
                for (int slot = 0; slot < 8; slot++)
                    soundIds[slot] = -1;
            }
            if (action == 0)
                return;
            // Slot 3 holds the menu music and is started only when empty, so calling this on every
            // screen never stacks a second copy. Setting menuMusicStarted keeps later screens on this
            // branch.
            if (soundIds[3] < 0) {
                menuMusicStarted = true;
                soundIds[3] = GameCanvas.playSound("ms", false);
            }
        }
    }

    private static void stopAllSounds() {
        GameCanvas.setSoundEnabled(false);
        if (soundIds != null) {
            // Every slot goes back to -1 so the music can start again later; menuMusicStarted is left as it
            // is.
            for (int i = 0; i < 8; i++)
            {
                GameCanvas.stopSound(soundIds[i]);
                soundIds[i] = -1;
            }
        }
        clearSoundQueue();
    }

    // Screen 32: every sound stops and the MIDlet ends.
    private static void exitGame() {
        stopAllSounds();
        GameBase.exitApp();
    }

    @Override
    public final void onUpdate() {
        // frame times in 16.16 fixed point seconds
        elapsedTime = ((long)frameDelta << 16) / 1000L;
        timeStep = ((long)tickMillis << 16) / 1000L;
        // Once onPause has set isSuspended, the screen state machine is bypassed and the suspended
        // screen takes over updating.
        if (!isSuspended) {
            // A negative nextScreen means no switch is pending, so the current screen updates and
            // its two millisecond counters keep growing.
            if (nextScreen < 0) {
                screenRealMs += frameDelta;
                screenTickMs += tickMillis;
                updateState();
                return;
            }
            {
                // On a switch frame the new screen is entered but not updated. Its counters start
                // from zero, and previousScreen keeps the screen just left so enterState can compare
                // against it.
                previousScreen = gameState;
                gameState = nextScreen;
                nextScreen = -1;
                screenTickMs = 0;
                screenRealMs = 0;
                enterState();
            }

        } else
            updateSuspended();
    }

    @Override
    public final void onPaint() {
        if (!isSuspended) {
            paintState();
        } else {
            drawSuspended();
        }
    }

    @Override
    public final void onFlush() {
        // leaveState needs gameState to still hold the outgoing screen and nextScreen the target;
        // once onUpdate has swapped them nextScreen is -1 and this guard skips it.
        if (!(isSuspended || nextScreen < 0))
            leaveState();
    }
    

    private static void endSplash() {
        // The language list is read first; with only one language, that one replaces the stored
        // name.
        loadLanguages();
        if (languageCount == 1)
            languageCode = languageCodes[0];
        // With no language stored, the language choice (23) follows.
        if ("".equals(languageCode))
            nextScreen = 23;
        else {
            try {
                if (!"".equals(languageCode))	
                	loadStrings("" + languageCode + ".dat");
            } catch(IOException e) {
                // A failed load does not stop the flow: the soft keys are still set and the next
                // screen still chosen.
                GameBase.handleIoError();
            }
        	setMenuCommands();
        	// Screen 13 is shown only when the device supports sound or vibration; otherwise the
        	// main menu at 18 follows directly.
        	nextScreen = !soundSupported && !vibrationSupported ? 18 : 13;
        }
        
    }

    private static void computeScore() {
        // Integer division drops the remainder: 12345 ms gives 123.
        timePoints = runTimeMs / 100;
        // Below the limit the bonus grows with the square of the pickupsTaken: limit 120 with 60 pickupsTaken
        // gives 60 * 60 * 10 / 120 = 300. At exactly the limit the other branch pays 20 per unit,
        // 2400 for 120. pickupsOffered must be non-zero unless pickupsTaken equals it, and the product
        // overflows int once pickupsTaken passes about 14654.
        pickupPoints = pickupsTaken != pickupsOffered ? (pickupsTaken * pickupsTaken * 10) / pickupsOffered
                : pickupsTaken * 20;
        challengeScore = timePoints + pickupPoints;
        transitionStyle = 1;
        transitionMode = 3;
        nextScreen = 7;
        // Only a score strictly above the fifth high score gives target 3, so highScores needs at
        // least five entries and a tie gives target 1.
        transitionTarget = challengeScore > highScores[4] ? 3 : 1;
        
    }















































   public static int hudHeight;

   public static int hudMargin;

   public static boolean hintShown;


   public static int cameraX;

   public static int autoScrollSpeed;

   public static int quakeTime;

   public static int quakeOffset;

   public static int bonusPoints;

   public static int levelStep;

   public static int snapOffset;

   public static boolean gameOver;

   public static int heroState;


   public static int invulnerableTime;

   public static int playerPixelX;

   public static int playerPixelY;

   public static int playerFixedX;

   public static int bonusSlot;

   public static int velocityY;

   public static int selectedItem;

   private static int lastGroundY;

   private static int lastGroundHeading;

   public static int disabledMask;

   public static int itemProgress;

   public static int hitLeft;

   public static int hitRight;

   public static int hitTop;

   public static int hitBottom;


   private static int actorModeTime;

   public static int actorFixedX;

   private static int actorFixedY;

   public static int airTime;

   public static int enemyBoxLeft;

   public static int enemyBoxRight;

   public static int enemyBoxTop;

   public static int enemyBoxBottom;


   public static int boxX1;

   public static int boxX2;

   public static int boxY1;

   public static int[] pickupData;

   public static int pickupCount;

   public static int pickupLeft;

   public static int pickupRight;

   public static int pickupTop;

   public static int pickupBottom;

   public static int pickupY;

   public static boolean cheatUsed = false;

   public static int switchCount;

   public static int switchX;

   public static int switchY;

   public static int switchLeft;


   public static int switchTop;

   public static int switchBottom;

   public static int[] switchData;

   public static int blockCount;

   public static int blockLeft;

   public static int blockRight;

   public static int blockBottom;

   public static int updraftCount;

   public static int updraftLeft;

   public static int updraftTop;

   public static int updraftBottom;

   public static int markerCapacity;

   public static int[] markerTable;

   public static int markerLeft;

   public static int markerRight;

   public static int markerTop;

   public static int markerBottom;

   public static int markerY;

   public static boolean hudDirty;

   public static Sprite finalGuardianSprite;

   public static Animation finalGuardianAnim;

   public static Animation weaknessAnim;

   public static Animation beamTopAnim;

   public static Animation beamBottomAnim;


   public static int weaknessFrame;

   public static int beamFrame;

   public static int vulnerableBreathItem;


   public static int hintY;

   public static int cloudX;

   public static int cloudY;

   public static int cloudOffset;



   public static int hintTriggerCount;

   public static int[] hintTriggers;

   public static int triggerLeft;

   public static int triggerTop;

   public static int triggerRight;

   public static int triggerBottom;

   public static Sprite thirdGuardianSprite;

   public static Animation idleAnim;

   public static Animation walkAnim;

   public static Animation flyAnim;

   public static Animation hitAnim;

   public static Animation fireAnim;

   public static int thirdGuardianFrame;

   public static int fireFrame;

   public static int tailY;

   public static Sprite thirdGuardianEnemySprite;

   public static Animation thirdGuardianEnemyAnim;

   public static Sprite fourthGuardianSprite;

   public static Animation layerLeft;

   public static Animation layerMiddle;

   public static Animation layerTop;

   public static Animation bossAnim;

   public static Animation layerSide;

   public static Animation layerBottom;

   public static Animation layerFloor;

   public static int layerLeftFrame;

   public static int layerMiddleFrame;

   public static Sprite fourthGuardianEnemySprite;

   public static Animation fourthGuardianEnemyAnim;

   public static int platformY;

   public static int trackY;

   public static int bottomLayerY;

   public static Sprite secondGuardianSprite;

   public static Animation altLayerA;

   public static Animation altLayerB;

   public static Animation altLayerC;

   public static Animation shieldAnim;

   public static Animation secondGuardianEnemyAnim;

   public static int secondGuardianFrame;

   public static Sprite firstGuardianSprite;

   public static Animation firstGuardianLoopAnim;

   public static Animation firstGuardianOneShotAnim;

   public static Animation risingEnemyAnim;

   public static Animation fallingEnemyAnim;

   public static int firstGuardianFrame;

   public static int enemyAnimFrame;




   public static int hintCooldown;

   public static Image titleImage;

   public static boolean menuMusicPending;

   public static int runTimeMs;

   public static int transitionMode;


   public static int transitionStyle;

   public static boolean backgroundDirty;

   public static int lineHeight;

   public static int mapWidth;

   public static int mapHeight;

   public static int pixelWidth;

   public static int pixelHeight;



   private static void updateSuspended() {
      if(GameCanvas.keyState != 0 || GameCanvas.lastAction != -1) {
         clearSoundQueue();
         initViewports();
         // Clearing first and then applying soundEnabled makes the call always pass through the
         // inactive state, even when soundEnabled is already false.
         GameCanvas.setSoundEnabled(false);
         GameCanvas.setSoundEnabled(soundEnabled);
         if(soundEnabled && !menuMusicPending) {
            queueSound(soundIds[3], -1);
         }

         hudDirty = true;
         loadPanelDirty = true;
         if(gameState == 9 || gameState == 8) {
            backgroundDirty = true;
         }

         // isSuspended is cleared only once a key or soft key is pressed. Otherwise nothing here
         // changes.
         isSuspended = false;
      }

   }

   private static void drawSuspended() {
      fillScreen(0, -13430426);
      GameCanvas.graphics.setColor(-1);
      setFont(0);
      drawLines(wrapText(getString(190), screenWidth), 1, -10074949, screenCenterX, screenCenterY, 3);
   }

   private static void loadSpriteSheet() {
      try {
         titleImage = Image.createImage("/ss.png");
      } catch (Exception ex) {
         ;
      }

   }

   private static void checkTimeLimit() {
      // Advances once at least 2000 ms have elapsed.
      if(screenTickMs >= 2000) {
         endSplash();
      }

   }

   private static void drawLoadingTitle() {
      fillScreen(0, -16777216);
      // A failed load leaves the image null, and only the text is drawn.
      if(titleImage != null) {
         // Anchor 33 is HCENTER | BOTTOM, so the image is centred horizontally and sits on the
         // bottom edge.
         GameCanvas.graphics.drawImage(titleImage, screenCenterX, screenHeight, 33);
      }

      GameCanvas.graphics.setColor(-1);
      drawLines(wrapText(getString(83), screenWidth), 1, -16777216, screenCenterX, 3 * screenHeight >>> 2, 3);
   }

   private static void initLoading() {
      loadingStep = 0;
      loadPanelDirty = true;
      loadPanelSprite();
      clearSoundQueue();
      menuMusicStarted = false;
   }

   /**
    * With storyMode 0 the kind is always 2. Otherwise currentLevel indexes the 15-entry table and
    * must be 0..14.
    */
   private static int getAreaKind() {
      byte kind;
      if(storyMode == 0) {
         kind = 2;
      } else {
         kind = areaKinds[currentLevel];
      }

      return kind;
   }

   // Loads the level one step per call, so the loading bar can advance between steps.
   private static void updateLoading() {
      // Each call runs one step and advances loadingStep, so the loading bar is redrawn between
      // steps. An IOException leaves loadingStep unchanged, and the same step runs again on the next
      // call. Step 19 never advances, so it sets nextScreen to 7 on every call until the screen
      // changes.
      try {
         switch(loadingStep) {
         case 0:
            GameCanvas.loadResource("/b.mbf");
            ++loadingStep;
            break;
         case 1:
            loadHero();
            ++loadingStep;
            break;
         case 2: {
            // With storyMode 0 a fixed area file is used. Otherwise currentLevel selects one of the
            // 15 names.
            dataStream = GameCanvas.openResource(storyMode == 0?"glvwc.area":areaNames[currentLevel]);
            ++loadingStep;
            break;
         }
         case 3:
            // The six header bytes before the tileset are skipped unread. The tileset and every
            // later section are read in file order from this one stream.
            dataStream.skipBytes(6);
            readTileset(dataStream);
            ++loadingStep;
            break;
         case 4:
            // The stream must be positioned just after the tileset, so this step cannot run before
            // step 3.
            loadCollisionMap(mapWidth, mapHeight, dataStream);
            ++loadingStep;
            break;
         case 5: {
            int count;
            // The count is an unsigned byte (0..255). Each record holds four shorts, kept in
            // colorRects, and one int, kept in rectColors. Pre-incrementing from -1 fills both arrays
            // from index 0.
            SNBMidlet.colorRects = new short[(count = dataStream.readUnsignedByte()) * 4];
            SNBMidlet.rectColors = new int[count];
            int index = -1;
            int colorIndex = -1;

            while(--count >= 0) {
               colorRects[++index] = dataStream.readShort();
               colorRects[++index] = dataStream.readShort();
               colorRects[++index] = dataStream.readShort();
               colorRects[++index] = dataStream.readShort();
               rectColors[++colorIndex] = dataStream.readInt();
            }

            ++loadingStep;
            break;
         }
         case 6: {
            // The tallies are reset before counting because they are static and keep their values
            // from a previously loaded level.
            pickupCount = 0;
            switchCount = 0;
            markerCapacity = 0;
            routePointCount = 0;
            int count;
            SNBMidlet.spawnPositions = new short[(count = dataStream.readUnsignedByte()) * 2];
            SNBMidlet.spawnKinds = new byte[count];
            int index = -1;
            int kindIndex = -1;

            while(--count >= 0) {
               spawnPositions[++index] = dataStream.readShort();
               spawnPositions[++index] = dataStream.readShort();
               // This kind is read signed, so a file value above 127 is negative and is not
               // counted in any of the tallies below.
               byte kind = dataStream.readByte();
               spawnKinds[++kindIndex] = kind;
               // Kinds 20..69 count as balls, 1..14 as sprites, 70 as markers and 71 into
               // routePointCount. Any other kind is stored but not counted.
               if(kind >= 20 && kind <= 69) {
                  ++switchCount;
               } else if(kind >= 1 && kind <= 14) {
                  ++pickupCount;
               } else if(kind == 70) {
                  ++markerCapacity;
               } else if(kind == 71) {
                  ++routePointCount;
               }
            }

            ++loadingStep;
            break;
         }
         case 7: {
            int pathCount;
            actorPaths = new short[pathCount = dataStream.readUnsignedByte()][];
            actorTypes = new byte[pathCount];

            for(int path = 0; path < pathCount; ++path) {
               int pointCount = dataStream.readUnsignedByte();
               actorPaths[path] = new short[pointCount * 2];
               int index = -1;

               while(--pointCount >= 0) {
                  short pointX = dataStream.readShort();
                  // Every stored Y is one less than the value in the file.
                  short pointY = (short)(dataStream.readShort() - 1);
                  actorPaths[path][++index] = pointX;
                  actorPaths[path][++index] = pointY;
               }

               // Each path is followed by one byte kept in actorTypes at the same index.
               actorTypes[path] = dataStream.readByte();
            }

            ++loadingStep;
            break;
         }
         case 8: {
            blockCount = 0;
            updraftCount = 0;
            hintTriggerCount = 0;
            int count;
            zoneRects = new short[(count = dataStream.readUnsignedByte()) * 4];
            zoneKinds = new byte[count];
            int index = 0;

            for(int block = 0; block < count; ++block) {
               zoneRects[index++] = dataStream.readShort();
               zoneRects[index++] = dataStream.readShort();
               zoneRects[index++] = dataStream.readShort();
               zoneRects[index++] = dataStream.readShort();
               int kind = dataStream.readUnsignedByte();
               zoneKinds[block] = (byte)kind;
               if(kind >= 20 && kind <= 69) {
                  ++blockCount;
               } else if(kind >= 120 && kind <= 169) {
                  ++updraftCount;
               } else if(kind >= 200 && kind <= 217) {
                  ++hintTriggerCount;
               }
            }

            // This runs after the loop, once the counts of kinds 20..69, 120..169 and 200..217 are
            // known.
            buildHintTriggers();
            ++loadingStep;
            break;
         }
         case 9:
            // The file is fully read by now; the remaining steps use only what was loaded.
            dataStream.close();
            dataStream = null;
            ++loadingStep;
            break;
         case 10:
            loadActorAssets();
            ++loadingStep;
            break;
         case 11:
            initWorldSprites();
            initHud();
            fireReady = true;
            isStuck = true;
            hintCooldown = 150000;
            // Area kinds 2 and 7, and any unlisted kind, load no extra sprites here.
            switch(getAreaKind()) {
            case 1:
               SNBMidlet.finalGuardianSprite = loadSprite(109, null, null, false, true);
               SNBMidlet.finalGuardianAnim = Animation.load(3, 0);
               SNBMidlet.weaknessAnim = Animation.load(2, 0);
               SNBMidlet.beamTopAnim = Animation.load(5, 1);
               SNBMidlet.beamBottomAnim = Animation.load(4, 1);
               break;
            case 2:
            default:
               break;
            case 3:
               SNBMidlet.thirdGuardianSprite = loadSprite(111, null, null, false, true);
               SNBMidlet.idleAnim = Animation.load(23, 0);
               SNBMidlet.walkAnim = Animation.load(22, 0);
               SNBMidlet.flyAnim = Animation.load(0, 0);
               SNBMidlet.hitAnim = Animation.load(24, 1);
               SNBMidlet.thirdGuardianEnemySprite = loadSprite(124, null, null, false, true);
               SNBMidlet.thirdGuardianEnemyAnim = Animation.load(50, 1);
               SNBMidlet.fireAnim = Animation.load(1, 1);
               break;
            case 4:
               SNBMidlet.fourthGuardianSprite = loadSprite(133, null, null, false, true);
               SNBMidlet.layerLeft = Animation.load(7, 1);
               SNBMidlet.layerMiddle = Animation.load(6, 1);
               SNBMidlet.bossAnim = Animation.load(8, 1);
               SNBMidlet.layerTop = Animation.load(9, 0);
               SNBMidlet.layerSide = Animation.load(11, 0);
               SNBMidlet.layerBottom = Animation.load(12, 1);
               SNBMidlet.layerFloor = Animation.load(10, 0);
               SNBMidlet.fourthGuardianEnemySprite = loadSprite(118, null, null, false, false);
               SNBMidlet.fourthGuardianEnemyAnim = Animation.load(33, 1);
               break;
            case 5:
               SNBMidlet.secondGuardianSprite = loadSprite(112, null, null, false, true);
               SNBMidlet.altLayerA = Animation.load(14, 1);
               SNBMidlet.altLayerB = Animation.load(13, 1);
               SNBMidlet.altLayerC = Animation.load(17, 0);
               SNBMidlet.shieldAnim = Animation.load(15, 2);
               SNBMidlet.secondGuardianEnemyAnim = Animation.load(16, 1);
               break;
            case 6:
               SNBMidlet.firstGuardianSprite = loadSprite(110, null, null, false, true);
               SNBMidlet.firstGuardianLoopAnim = Animation.load(18, 1);
               SNBMidlet.firstGuardianOneShotAnim = Animation.load(19, 0);
               SNBMidlet.risingEnemyAnim = Animation.load(20, 1);
               SNBMidlet.fallingEnemyAnim = Animation.load(21, 1);
            }

            ++loadingStep;
            break;
         case 12:
            initEffects();
            ++loadingStep;
            break;
         case 13:
            initPickups();
            ++loadingStep;
            break;
         case 14:
            initSwitches();
            ++loadingStep;
            break;
         case 15:
            initBlocks();
            ++loadingStep;
            break;
         case 16:
            // updraftCount counts block kinds 120..169 from step 8, so the object table is built only when
            // such blocks exist.
            if(updraftCount > 0) {
               initUpdrafts();
            }

            ++loadingStep;
            break;
         case 17:
            buildMarkers();
            ++loadingStep;
            break;
         case 18:
            initViewports();
            GameCanvas.refresh();
            ++loadingStep;
            break;
         case 19:
            transitionStyle = 1;
            transitionMode = 2;
            transitionTarget = 0;
            nextScreen = 7;
         }
      } catch (IOException ex) {
         ;
      }

   }

   private static void drawLoading() {
      setViewport(0);
      int steps;
      // This must match the step count the bar is scaled against. At loadingStep equal to steps the
      // bar is full.
      if(getAreaKind() == 2) {
         steps = 7;
      } else {
         steps = 19;
      }

      // loadPanelDirty makes the panel body draw once; the progress bar below is redrawn on every call.
      if(loadPanelDirty) {
         loadPanelDirty = false;
         int height = SNBMidlet.screenHeight;
         String[] lines = wrapText(getAreaName(currentLevel), screenWidth - 22);
         int space = height - lineHeight * lines.length - lineHeight;
         space -= 8;
         // The free space above the prompt is split 14/32 above the title and 17/32 between title
         // and prompt. For example, height 320, lineHeight 16 and two lines give space 264, top
         // 115 and prompt Y 115 + 32 + 140 = 287.
         int top = space * 14 >> 5;
         fillScreen(0, -13430426);
         int boxWidth = maxStringWidth(lines);
         drawFramedBox(screenWidth - boxWidth >> 1, top, boxWidth, lineHeight * lines.length);
         GameCanvas.graphics.setColor(-1);
         drawLines(lines, 1, -10074949, screenCenterX, top, 17);
         int promptY = top + (lineHeight * lines.length + (space * 17 >> 5));
         drawTextColored(getString(158), 0, 0, screenCenterX, promptY, 17);
      }

      GameCanvas.graphics.setColor(-2258791);
      // The bar fill is loadingStep over steps as a 16.16 fraction. For example, loadingStep 10 of 19
      // gives (10 << 16) / 19 = 34492, about 0.53.
      fillBar(0, SNBMidlet.screenHeight - 8, screenWidth, 2, (loadingStep << 16) / steps);
   }

   private static void freeLoading() {
      unloadPanelSprite();
   }

   /**
    * Returns null for a level outside 0..14 when storyMode is not 0.
    */
   private static String getAreaName(int level) {
      if(storyMode == 0) {
         return getString(17);
      } else {
         switch(level) {
         case 0:
            return getString(173);
         case 1:
            return getString(84);
         case 2:
            return getString(175);
         case 3:
            return getString(11);
         case 4:
            return getString(85);
         case 5:
            return getString(176);
         case 6:
            return getString(5);
         case 7:
            return getString(86);
         case 8:
            return getString(177);
         case 9:
            return getString(3);
         case 10:
            return getString(87);
         case 11:
            return getString(178);
         case 12:
            return getString(4);
         case 13:
            return getString(2);
         case 14:
            return getString(174);
         default:
            return null;
         }
      }
   }

   private static String getHintText(int level) {
      String text = null;
      String itemName = null;
      int stringId;
      String joined;
      switch(getAreaKind()) {
      case 1:
         itemName = getString(6);
         break;
      case 2:
      default:
         // Level 14 uses string 54 while bit 14 of completedAreas is clear.
         if(level == 14 && (SNBMidlet.completedAreas & 1 << level) == 0) {
            stringId = 54;
            joined = getString(stringId);
            text = joined;
            break;
         } else if(level == 1 && !challengeUnlocked) {
            joined = (new StringBuffer()).append(getString(157)).append("\n").append(getString(18)).toString();
            text = joined;
            break;
         } else {
            stringId = 157;
            joined = getString(stringId);
            text = joined;
            break;
         }
      case 3:
         itemName = getString(7);
         break;
      case 4:
         itemName = getString(8);
         break;
      case 5:
         itemName = getString(9);
         break;
      case 6:
         itemName = getString(10);
         break;
      case 7:
         stringId = 207;
         joined = getString(stringId);
         text = joined;
      }

      // Substitutes the name for the '%' placeholder in string 1.
      if(itemName != null) {
         // The name replaces the first '%' (char 37) in string 1. String 1 must contain a '%', or
         // indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
         joined = (new StringBuffer()).append(getString(1).substring(0, getString(1).indexOf(37))).append(itemName).append(getString(1).substring(getString(1).indexOf(37) + 1)).toString();
         text = joined;
      }

      // For area kind 1, string 92 is appended on a new line until gameCompleted is set.
      if(getAreaKind() == 1 && !gameCompleted) {
         joined = (new StringBuffer()).append(text).append("\n").append(getString(92)).toString();
         text = joined;
      }

      return text;
   }

   private static void resetLevel() {
      menuMusicPending = true;
      // A retry comes from the game-over list, which painted over the HUD band.
      hudDirty = true;
      finishSwitches();
      clearParticlesAndFlashes();
      resetPlayer();
      if(getAreaKind() == 2) {
         alignCamera(playerPixelX, playerPixelY, 3);
         // This seeds the 16.16 scroll accumulator that updatePlay advances and rounds each
         // frame.
         autoScrollX = cameraLeft << 16;
      } else {
         moveCamera(GameCanvas.width, GameCanvas.height - 26, pixelWidth, pixelHeight, false);
      }

      if((levelResetFlags & 16384) != 0) {
         buildActorTable();
      }

      if((levelResetFlags & 65536) != 0) {
         resetHintTriggers();
      }

      if((levelResetFlags & 256) != 0) {
         clearEffectRecords();
      }

      if((levelResetFlags & 512) != 0) {
         if(storySaveExists) {
            resetKeySequences();
         }

         levelEndTimer = 0;
         // Area kind 7 keeps its disabledMask and hintShown across this reset.
         if(getAreaKind() != 7) {
            disabledMask = 0;
            hintShown = false;
         }
      }

      // This runs after the 512 block, so when both bits are set it decides disabledMask and
      // hintShown. For area kind 7 the result is 177 and true, where the 512 block leaves them
      // untouched.
      if((levelResetFlags & 2048) != 0) {
         if(!cheatUsed) {
            resetGame();
            storySaveExists = false;
            saveGame();
         }

         levelEndTimer = 0;
         disabledMask = 0;
         hintShown = false;
         if(getAreaKind() == 7) {
            disabledMask = 177;
            hintShown = true;
         }
      }

      if((levelResetFlags & 1024) != 0) {
         hideOtherMarkers(-1);
      }

      if((levelResetFlags & 4096) != 0) {
         switch(getAreaKind()) {
         case 1:
            initFinalGuardian();
            break;
         case 2:
         default:
            break;
         case 3:
            initThirdGuardian();
            break;
         case 4:
            initFourthGuardian();
            break;
         case 5:
            initSecondGuardian();
            break;
         case 6:
            initFirstGuardian();
         }
      }

      if((levelResetFlags & 8192) != 0) {
         resetPickups();
      }

   }

   private static void unloadLevel() {
      // Shared arrays are dropped before the per-kind release below. The kind is read again via
      // getAreaKind, so storyMode and currentLevel must not change before this runs.
      clearSoundQueue();
      colorRects = null;
      rectColors = null;
      spawnPositions = null;
      spawnKinds = null;
      actorPaths = (short[][])null;
      actorTypes = null;
      zoneRects = null;
      zoneKinds = null;
      releaseCollisionMap();
      releaseHero();
      releaseActors();
      releaseEffects();
      releasePickups();
      releaseBlocks();
      releaseSwitches();
      releaseUpdrafts();
      releaseMarkers();
      releaseWorldSprites();
      releaseHud();
      releaseHintTriggers();
      switch(getAreaKind()) {
      case 1:
         releaseFinalGuardian();
         break;
      case 2:
      default:
         break;
      case 3:
         releaseThirdGuardian();
         break;
      case 4:
         releaseFourthGuardian();
         break;
      case 5:
         releaseSecondGuardian();
         break;
      case 6:
         releaseFirstGuardian();
      }

      clearTileset();
   }

   private static void updatePlay() {
      // The countdown is clamped at 0, so completeLevel runs once, on the frame the timer crosses
      // zero.
      if(levelEndTimer > 0) {
         levelEndTimer -= GameBase.frameDelta;
         if(levelEndTimer <= 0) {
            levelEndTimer = 0;
            completeLevel();
         }
      }

      updateMappedKeys();
      if(!gameOver) {
         updatePlayer();
      }

      if(getAreaKind() == 2) {
         // The scroll advances by timeStep times autoScrollSpeed, both scaled by 2^16, so one shift keeps
         // the result in 16.16.
         autoScrollX += (int)(timeStep * autoScrollSpeed >> 16);
         // autoScrollX is 16.16 fixed point, and adding 32768 before the shift rounds to the nearest
         // pixel. For example, 3.5 (0x38000) gives 4.
         alignCamera(autoScrollX + 32768 >> 16, playerPixelY, 2);
         if(storyMode == 0) {
            if(isSectionEnd()) {
               jumpToLaterSection();
            }

            runTimeMs += GameBase.frameDelta;
         }
      } else if(heroState != 9) {
         moveCamera(GameCanvas.width, GameCanvas.height - 26, pixelWidth, pixelHeight, true);
      }

      updateActors();
      updateSwitches();
      animatePickups();
      // collideEffectsWithSwitches runs before updateEffects, so it sees the effects from before this frame's
      // update.
      if(effectCount > 0) {
         collideEffectsWithSwitches();
      }

      if(effectCount > 0) {
         updateEffects();
         collideEffectsWithActors();
      }

      updateBlocks();
      if(updraftCount > 0) {
         animateUpdrafts();
      }

      updateMarkers();
      updateParticles();
      updateFlashes();
      updateLandingEffect();
      // Pickups, doors and contact damage are checked only while the game is running and state is
      // not 9.
      if(!gameOver && heroState != 9) {
         checkPickups();
         checkCheckpoints();
         if(heroState == 6) {
            checkAttackHits();
            checkSwitchHits();
         }

         if(heroState != 8 && invulnerableTime <= 0) {
            checkActorContact();
         }

         if(hintTriggerCount > 0) {
            checkTextTriggers();
         }
      }

      refreshHud();
      if(GameCanvas.lastAction == 2) {
         // This can be overridden: a game over in the same frame sets nextScreen to 7 below, and
         // the later assignment wins.
         nextScreen = 2;
      }

      if(gameOver) {
         transitionMode = 3;
         transitionStyle = 1;
         transitionTarget = 1;
         nextScreen = 7;
         if(storyMode == 0) {
            computeScore();
         }
      }

      switch(getAreaKind()) {
      case 1:
         updateFinalGuardian();
         break;
      case 2:
      default:
         break;
      case 3:
         updateThirdGuardian();
         break;
      case 4:
         updateFourthGuardian();
         break;
      case 5:
         updateSecondGuardian();
         break;
      case 6:
         updateFirstGuardian();
      }

   }

   private static void checkActorContact() {
      setHitBox(2, playerPixelX, playerPixelY);
      // Actor records are 18 ints wide and scanned from the last one down. Only kinds 1 and 2 can
      // deal contact damage.
      int index = enemyData.length;

      while(true) {
         index -= 18;
         if(index < 0) {
            return;
         }

         int kind;
         if((kind = enemyData[index]) == 1 || kind == 2) {
            restoreActor(index);
            // The code uses enemyBoxLeft..enemyBoxRight as the horizontal span and enemyBoxTop..enemyBoxBottom as the
            // vertical span. The centre computed in checkAttackHits reads them the same way.
            if(computeHitbox(1) && hitLeft <= enemyBoxRight && hitRight >= enemyBoxLeft && hitTop <= enemyBoxBottom && hitBottom >= enemyBoxTop) {
               // The second argument is the horizontal offset of the hitbox centre from the actor
               // base.
               takeDamage(getEnemyStat(3, 0), playerFixedX - actorFixedX);
            }
         }
      }
   }

   private static void checkPickups() {
      setHitBox(2, playerPixelX, playerPixelY);
      // The coarse tile mask skips records whose bit mask (field 4) has no tile in common before
      // the exact rectangle test.
      int mask = getRegionMask(hitLeft, hitRight, hitTop, hitBottom);
      int index = pickupData.length;

      while(true) {
         index -= 5;
         if(index < 0) {
            return;
         }

         if(pickupData[index] == 1 && (mask & pickupData[index + 4]) != 0) {
            setPickupBounds(index);
            if(pickupLeft <= hitRight && pickupRight >= hitLeft && pickupTop <= hitBottom && pickupBottom >= hitTop) {
               collectPickup(index);
               applyPickup(pickupData[index + 1]);
            }
         }
      }
   }

   private static void checkCheckpoints() {
      setHitBox(2, playerPixelX, playerPixelY);
      int mask = getRegionMask(hitLeft, hitRight, hitTop, hitBottom);
      // Marker records are 4 ints wide. Only those with field 0 equal to 0 are tested, using field
      // 3 as the tile mask.
      int index = markerTable.length;

      while(true) {
         index -= 4;
         if(index < 0) {
            return;
         }

         if(markerTable[index] == 0 && (mask & markerTable[index + 3]) != 0) {
            setMarkerBounds(index);
            if(markerLeft <= hitRight && markerRight >= hitLeft && markerTop <= hitBottom && markerBottom >= hitTop) {
               showMarker(index);
               setCheckpoint(index);
            }
         }
      }
   }

   private static void checkTextTriggers() {
      setHitBox(2, playerPixelX, playerPixelY);
      int mask = getRegionMask(hitLeft, hitRight, hitTop, hitBottom);
      // Item records are 3 ints wide, with field 2 as the tile mask.
      int index = hintTriggers.length;

      while(true) {
         index -= 3;
         if(index < 0) {
            return;
         }

         if(hintTriggers[index] == 0 && (mask & hintTriggers[index + 2]) != 0) {
            setHintTriggerBounds(index);
            if(triggerLeft <= hitRight && triggerRight >= hitLeft && triggerTop <= hitBottom && triggerBottom >= hitTop) {
               activateHintTrigger(index);
            }
         }
      }
   }

   private static void checkAttackHits() {
      // Hit checks are skipped when setHitBox reports no box for mode 1.
      if(!setHitBox(1, playerPixelX, playerPixelY)) {
         return;
      }

      int index = enemyData.length;

      while(true) {
         index -= 18;
         if(index < 0) {
            return;
         }

         int kind;
         if((kind = enemyData[index]) == 1 || kind == 2) {
            restoreActor(index);
            // The result of computeHitbox is ignored here, unlike in checkActorContact, so the overlap
            // test uses whatever box values it leaves.
            computeHitbox(3);
            if(hitLeft <= enemyBoxRight && hitRight >= enemyBoxLeft && hitTop <= enemyBoxBottom && hitBottom >= enemyBoxTop) {
               int attackDamage;
               // Only a positive attackDamage pushes the player back along the path.
               if((attackDamage = getEnemyStat(1, 0)) > 0) {
                  damageActor(actorFixedX - playerFixedX, attackDamage);
                  triggerAction(13, 0);
               }

               // The particle and timer start only when airTime is not positive.
               if(airTime <= 0) {
                  // This is the centre of the overlapped box: x halfway from enemyBoxLeft to enemyBoxRight, y
                  // halfway from enemyBoxTop to enemyBoxBottom.
                  addParticle(0, enemyBoxLeft + (enemyBoxRight - enemyBoxLeft) / 2, enemyBoxTop + (enemyBoxBottom - enemyBoxTop) / 2, 0);
                  addFlash(400);
               }

               // The actor's state is written back only on a hit; a miss leaves its record as it
               // was.
               saveActor(index);
            }
         }
      }
   }

   private static void checkSwitchHits() {
      if(!setHitBox(1, playerPixelX, playerPixelY)) {
         return;
      }

      // Ball records are 5 ints wide. Only those with fields 0 and 1 both 0 are tested.
      int index = switchData.length;

      while(true) {
         index -= 5;
         if(index < 0) {
            return;
         }

         if(switchData[index] == 0 && switchData[index + 1] == 0) {
            setSwitchBounds(index);
            // switchRight serves as the ball's right edge in this overlap test.
            if(switchLeft <= hitRight && switchRight >= hitLeft && switchTop <= hitBottom && switchBottom >= hitTop) {
               activateSwitch(index);
            }
         }
      }
   }







	private static boolean inputLocked;















	private static int currentSection;


























	private static final byte[] iconIndices = {2, 4, 0, 1, 3};

	public static boolean cameraLow;


	public static int cameraFixedX;

	public static int cameraFixedY;

	public static int cameraDelta;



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




	public static int heading;





	public static int playerFixedY;

	public static int reserved;




	public static int energy;

	public static int energyMax;

	public static int boost;

	public static int boostMax;














	public static int boxY2;


	public static int pickupX;




	public static int switchRight;




	public static int[] blockData;

	public static int blockTop;


	public static int[] updraftTable;

	public static int updraftRight;


	public static int markerX;

	public static int modeStep;

	public static int finalGuardianPhase;

	public static int hintX;

	public static int bgDrawn;


	public static int bufferSize;

	public static int attackHitsLeft;

	public static int trackX;

	public static int shieldFrame;


	public static int pickupsTaken;

	public static int pickupsOffered;

	public static String highScoreNames;

	public static int mappedKeysHeld;



	/**
	 * Checks active effects against actors of type 1 or 2 and removes each effect
	 * that an actor overlaps.
	 */
	private static void collideEffectsWithActors() {
		// effectData holds 7 ints per effect, and slot 0 is 1 while the effect is active.
		// enemyData holds 18 ints per actor.
		for (int eff = effectData.length - 7; eff >= 0; eff -= 7) {
			if (effectData[eff] != 1) {
				continue;
			}
			computeEffectBounds(eff);
			for (int act = enemyData.length - 18; act >= 0; act -= 18) {
				int actType = enemyData[act];
				if (actType == 1 || actType == 2) {
					// This loads the actor into the shared fields that computeHitbox and the box checks
					// read (enemyBoxLeft..enemyBoxRight is the horizontal span, enemyBoxTop..enemyBoxBottom the vertical
					// one, as in checkAttackHits). saveActor must run before the loop moves on.
					restoreActor(act);
					computeHitbox(3);
					if (boxX1 <= SNBMidlet.enemyBoxRight && boxX2 >= SNBMidlet.enemyBoxLeft && boxY1 <= SNBMidlet.enemyBoxBottom
							&& boxY2 >= SNBMidlet.enemyBoxTop) {
						int kind = getEnemyStat(2, effectData[eff + 1]);
						if (kind > 0) {
							damageActor(SNBMidlet.actorFixedX - effectData[eff + 2], kind);
						}
						if (SNBMidlet.airTime <= 0) {
							final int dx = SNBMidlet.enemyBoxLeft + (SNBMidlet.enemyBoxRight - SNBMidlet.enemyBoxLeft) / 2;
							final int dy = SNBMidlet.enemyBoxTop + (SNBMidlet.enemyBoxBottom - SNBMidlet.enemyBoxTop) / 2;
							addParticle(0, dx, dy, 0);
							addFlash(400);
						}
						saveActor(act);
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
	private static void collideEffectsWithSwitches() {
		for (int eff = effectData.length - 7; eff >= 0; eff -= 7) {
			if (effectData[eff] != 1) {
				continue;
			}
			int trigger = effectData[eff + 1];
			computeEffectBounds(eff);
			for (int ball = SNBMidlet.switchData.length - 5; ball >= 0; ball -= 5) {
				if (SNBMidlet.switchData[ball] != 0) {
					continue;
				}
				setSwitchBounds(ball);
				if (SNBMidlet.switchLeft <= SNBMidlet.boxX2 && SNBMidlet.switchRight >= SNBMidlet.boxX1
						&& SNBMidlet.switchTop <= SNBMidlet.boxY2 && SNBMidlet.switchBottom >= SNBMidlet.boxY1) {
					boolean match = false;
					int ballKind = SNBMidlet.switchData[ball + 1];
					// Triggers 0..11 come in groups of three per ball kind, so ball kind = trigger
					// / 3 + 1 (trigger 7 matches kind 3). Trigger 12 matches any nonzero kind.
					if ((trigger == 12 && ballKind != 0) || (trigger >= 0 && trigger <= 2 && ballKind == 1)
							|| (trigger >= 3 && trigger <= 5 && ballKind == 2)
							|| (trigger >= 6 && trigger <= 8 && ballKind == 3)
							|| (trigger >= 9 && trigger <= 11 && ballKind == 4)) {
						match = true;
					}
					if (match) {
						activateSwitch(ball);
					}
					removeEffect(eff, match);
				}
			}
		}
	}

	/** Places every free block, and marks every free object, whose kind matches the given ball's kind. */
	private static void applySwitch(int switchOffset) {
		// kind is a signed byte, so only block kinds 0..127 can equal it.
		byte kind = spawnKinds[switchData[switchOffset + 3]];
		for (int block = SNBMidlet.blockData.length - 9; block >= 0; block -= 9) {
			if (SNBMidlet.blockData[block] != 0) {
				continue;
			}
			int blockKind = SNBMidlet.zoneKinds[SNBMidlet.blockData[block + 2]] & 255;
			if (blockKind == kind) {
				openBlock(block);
			}
		}
		if (SNBMidlet.updraftCount > 0) {
			for (int obj = SNBMidlet.updraftTable.length - 7; obj >= 0; obj -= 7) {
				if (SNBMidlet.updraftTable[obj] != 0) {
					continue;
				}
				int blockKind = SNBMidlet.zoneKinds[SNBMidlet.updraftTable[obj + 2]] & 255;
				// An object of kind 100 + k reacts to switch kind k.
				blockKind -= 100;
				if (blockKind == kind) {
					activateUpdraft(obj);
				}
			}
		}
	}

	/** Draws one frame of the play area: background, area layer, objects, then overlays. */
	private static void drawPlay() {
		drawGameHud();
		setViewport(2);
		fillColorRects();
		drawTiles(cameraLeft, cameraTop, cameraWidth, cameraHeight);
		switch (getAreaKind()) {
			case 1:
				drawFinalGuardian();
				break;
			case 3:
				drawThirdGuardian();
				break;
			case 4:
				drawFourthGuardian();
				break;
			case 5:
				drawSecondGuardian();
				break;
			case 6:
				drawFirstGuardian();
				break;
		}
		drawPickups();
		drawSwitches();
		drawBlocks();
		if (SNBMidlet.updraftCount > 0) {
			drawUpdrafts();
		}
		drawMarkers();
		drawActors();
		if (SNBMidlet.effectCount > 0) {
			drawEffects();
		}
		// Later calls draw on top. drawHero() is skipped once the game is over.
		if (!gameOver) {
			drawHero();
		}
		drawParticles();
		drawLandingEffect();
		drawFlashes();
	}

	/** Fills the coloured rectangles that lie in the current view, clipped to it. */
	private static void fillColorRects() {
		int viewLeft = cameraLeft;
		int viewTop = cameraTop;
		int n = rectColors.length;
		for (int i = 0; i < n; i++) {
			// colorRects holds four shorts per rectangle (left, top, width, height) in level
			// pixels. rectColors holds one colour per rectangle and sets the count.
			int j = i << 2;
			int left = colorRects[j++];
			int top = colorRects[j++] - viewTop;
			left -= viewLeft;
			if (left >= cameraWidth || top >= cameraHeight) {
				continue;
			}
			int w = left + colorRects[j++];
			int h = top + colorRects[j];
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
			if (w >= cameraWidth) {
				w = cameraWidth;
				w--;
			}
			if (top < 0) {
				top = 0;
			}
			if (h >= cameraHeight) {
				h = cameraHeight;
				h--;
			}
			w -= left;
			w++;
			h -= top;
			h++;
			GameCanvas.graphics.setColor(rectColors[i]);
			GameCanvas.graphics.fillRect(left, top, w, h);
		}
	}

	/** Returns true once the view has passed the end of the current day's stretch. */
	private static boolean isSectionEnd() {
		// A day spans 60 tiles of 22 px (1320 px) and ends 10 tiles early. For day 0 the limit is
		// 50 * 22 = 1100 px.
		int endTile = (currentSection + 1) * 60 - 10;
		return cameraLeft >= 22 * endTile;
	}

	/** Picks the starting day, moves the position forward to it and resets the day counters. */
	private static void startFirstSection() {
		currentSection = randomRange(0, 1);
		// A day is 60 tiles of 22 px, so day 1 moves the position 1320 px.
		playerFixedX += ((currentSection * 60) * 22) << 16;
		// playerFixedX is 16.16 fixed point, and adding 32768 before the shift rounds to the nearest
		// pixel.
		playerPixelX = playerFixedX + 32768 >> 16;
		runTimeMs = 0;
		pickupsTaken = 0;
		pickupsOffered = countSectionPickups(currentSection);
	}

	/** Jumps to a random later day, shifting the world and adding that day's events. */
	private static void jumpToLaterSection() {
		int newSection = randomRange(2, 9);
		// The view sits 10 tiles before the end of currentSection when isSectionEnd fires, so this lands
		// it at the start of the new section. From section 0 to section 3: 50 + 130 = 180 tiles = 3 * 60.
		int dx = (newSection - currentSection - 1) * 60 + 10;
		dx *= 22;
		int shift = dx << 16;
		moveX(shift);
		shiftEffects(shift);
		shiftParticles(shift);
		autoScrollX += shift;
		alignCamera(autoScrollX + 32768 >> 16, playerPixelY, 2);
		resetPickups();
		// Events of the new section are not counted once the game is over or in state 10.
		if (!gameOver && heroState != 10) {
			pickupsOffered += countSectionPickups(newSection);
		}
		currentSection = newSection;
	}

	/** Counts the sprite entries that fall on the given day. */
	private static int countSectionPickups(int section) {
		int count = 0;
		for (int i = pickupData.length - 5; i >= 0; i -= 5) {
			// 1320 px per section, so an entry's stored pixel position gives its section index.
			int entrySection = spawnPositions[pickupData[i + 3]] / 1320;
			if (section == entrySection) {
				count++;
			}
		}
		return count;
	}

	/** Loads options and high scores from the "pSpyro" record, falling back to defaults. */
	private static void loadSettings() {
		try {
			byte[] data = GameCanvas.loadRecord("pSpyro");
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
				// The read order must match the write order in saveSettings.
				soundEnabled = dis.readBoolean();
				vibrationOn = dis.readBoolean();
				languageCode = dis.readUTF();
				highScores = new int[5];
				for (int i = 0; i < 5; i++) {
					highScores[i] = dis.readInt();
				}
				highScoreNames = dis.readUTF();
				challengeUnlocked = dis.readBoolean();
				gameCompleted = dis.readBoolean();
				controlLayout = dis.readInt();
				cheatUsed = dis.readBoolean();
			}
		} catch (Exception e) {
			soundEnabled = false;
			vibrationOn = false;
			languageCode = "";
			highScores = new int[]{1000, 500, 400, 200, 30};
			highScoreNames = "AAABBBCCCDDDEEE";
			challengeUnlocked = false;
			gameCompleted = false;
			controlLayout = -1;
		}
	}

	/** Writes options and high scores into the "pSpyro" record. */
	private static void saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(11105);
			dos.writeBoolean(soundEnabled);
			dos.writeBoolean(vibrationOn);
			dos.writeUTF(languageCode);
			for (int i = 0; i < 5; i++) {
				dos.writeInt(highScores[i]);
			}
			dos.writeUTF(highScoreNames);
			dos.writeBoolean(challengeUnlocked);
			dos.writeBoolean(gameCompleted);
			dos.writeInt(controlLayout);
			dos.writeBoolean(cheatUsed);
			GameCanvas.saveRecord("pSpyro", baos.toByteArray());
		} catch (Exception e) {
			// On a write failure, such as writeUTF on a null string, the record is saved as null
			// instead.
			GameCanvas.saveRecord("pSpyro", null);
		}
	}

	/** Loads the current run's gameplay state from the "gSpyro" record. */
	private static void loadGame() {
		try {
			byte[] data = GameCanvas.loadRecord("gSpyro");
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
				itemProgress = dis.readInt();
				storySaveExists = dis.readBoolean();
				difficultyLevel = dis.readShort();
				unlockedAreas = dis.readInt();
				completedAreas = dis.readInt();
				collectedPickups = new int[60];
				for (int i = 0; i < 60; i++) {
					collectedPickups[i] = dis.readInt();
				}
				energyMax = dis.readInt();
				boostMax = dis.readInt();
				selectedItem = dis.readInt();
			}
		} catch (Exception e) {
			itemProgress = 0;
			storySaveExists = false;
			difficultyLevel = 1;
			resetGame();
			// 19660800 is 300 << 16, which is 300.0 in 16.16.
			energyMax = 19660800;
			boostMax = 19660800;
			selectedItem = -1;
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
			dos.writeInt(itemProgress);
			dos.writeBoolean(storySaveExists);
			dos.writeShort(difficultyLevel);
			dos.writeInt(unlockedAreas);
			dos.writeInt(completedAreas);
			for (int i = 0; i < 60; i++) {
				dos.writeInt(collectedPickups[i]);
			}
			dos.writeInt(energyMax);
			dos.writeInt(boostMax);
			dos.writeInt(selectedItem);
			GameCanvas.saveRecord("gSpyro", baos.toByteArray());
		} catch (Exception e) {
			GameCanvas.saveRecord("gSpyro", null);
		}
	}

	/** Resets the run state to its defaults. */
	private static void resetGame() {
		unlockedAreas = 1;
		completedAreas = 0;
		collectedPickups = new int[60];
		for (int i = 0; i < 60; i++) {
			collectedPickups[i] = -1;
		}
		currentLevel = 0;
	}

	/** Loads uiSprite (soft-key icons and menu arrows) from "/b.mbf" if it is not loaded yet. */
	private static void loadUiSprite() {
		if (uiSprite == null) {
			try {
				GameCanvas.loadResource("/b.mbf");
				uiSprite = loadSprite(137, null, null, false, false);
				GameCanvas.unloadResource();
			} catch (Exception e) {
				GameBase.handleError();
			}
		}
	}

	/** Sets up a single "OK" command. */
	private static void setOkCommand() {
		byte[] commandSides = new byte[1];
		String[] commandLabels = new String[1];
		commandSides[0] = 0;
		commandLabels[0] = "OK";
		GameCanvas.setCommands(commandSides);
	}

	/** Sets up the five menu commands. */
	private static void setMenuCommands() {
		byte[] commandSides = new byte[5];
		String[] commandLabels = new String[5];
		commandSides[0] = 0;
		commandSides[1] = 1;
		commandSides[2] = 2;
		commandSides[3] = 0;
		commandSides[4] = 1;
		commandLabels[0] = getString(169);
		commandLabels[1] = getString(0);
		commandLabels[2] = getString(159);
		commandLabels[3] = getString(166);
		commandLabels[4] = getString(16);
		GameCanvas.setCommands(commandSides);
	}

	/** Initializes the three viewport rectangles: full screen, top band and the area below it. */
	private static void initViewports() {
		if (viewportRects == null) {
			viewportRects = new int[12];
		}
		viewportRects[0] = 0;
		viewportRects[1] = 0;
		viewportRects[2] = GameCanvas.width;
		viewportRects[3] = GameCanvas.height;
		viewportRects[4] = 0;
		viewportRects[5] = 0;
		viewportRects[6] = GameCanvas.width;
		// Three slots of four ints (x, y, w, h): the full screen, a 26 px top band and the area
		// below it.
		viewportRects[7] = 26;
		viewportRects[8] = 0;
		viewportRects[9] = 26;
		viewportRects[10] = GameCanvas.width;
		viewportRects[11] = GameCanvas.height - 26;
	}

	/** Sets the clip rect and computes the viewport centre from a viewport slot. */
	private static void setViewport(int slot) {
		int j = slot << 2;
		viewportX = viewportRects[j];
		viewportY = viewportRects[++j];
		screenWidth = viewportRects[++j];
		screenHeight = viewportRects[++j];
		GameCanvas.setClip(viewportX, viewportY, screenWidth, screenHeight);
		screenCenterX = screenWidth / 2;
		screenCenterY = screenHeight / 2;
	}

	/** Sets the viewport rectangle directly from explicit bounds. */
	private static void setViewportRect(int left, int top, int w, int h) {
		viewportX = left;
		viewportY = top;
		SNBMidlet.screenWidth = w;
		SNBMidlet.screenHeight = h;
		GameCanvas.setClip(viewportX, viewportY, SNBMidlet.screenWidth, SNBMidlet.screenHeight);
		screenCenterX = SNBMidlet.screenWidth / 2;
		screenCenterY = SNBMidlet.screenHeight / 2;
	}

	/** Selects a viewport and fills it with the given colour. */
	private static void fillScreen(int viewport, int color) {
		setViewport(viewport);
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/** Draws the left and right soft key icons in the bottom corners. */
	private static void drawSoftKeyIcons() {
		// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT in MIDP Graphics.
		drawIcon(GameCanvas.getSoftKeyIcon(0), 1, screenHeight - 1, 36);
		drawIcon(GameCanvas.getSoftKeyIcon(1), screenWidth - 1, screenHeight - 1, 40);
	}

	/** Draws one soft key icon from uiSprite; icon 2 bobs up by one pixel for half of every 600 ticks. */
	private static void drawIcon(int idx, int x, int y, int anchor) {
		if (idx < 0) {
			return;
		}
		int bob = 0;
		// The bob is on for the first 300 of every 600 screenRealMs counts.
		if (idx == 2 && screenRealMs % 600 < 300) {
			bob = 1;
		}
		// idx must be 0..4 to index iconIndices.
		drawSpriteAligned(uiSprite, iconIndices[idx], x, y - bob, anchor);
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
		GameCanvas.graphics.fillRect(x, y, pw, h);
	}

	/** Aligns a w-by-h view at (x,y) according to `anchor`, clamped to clipW by clipH. */
	private static void alignCameraRect(int x, int y, int w, int h, int anchor, int maxWidth, int maxHeight) {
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
		} else if (x + w > maxWidth) {
			// If w exceeds maxWidth, this leaves x negative.
			x = maxWidth - w;
		}
		if (y < 0) {
			y = 0;
		} else if (y + h > maxHeight) {
			y = maxHeight - h;
		}
		cameraLeft = x;
		cameraTop = y;
		cameraWidth = w;
		cameraHeight = h;
		cameraRight = cameraLeft + cameraWidth - 1;
		cameraBottom = cameraTop + cameraHeight - 1;
		if (levelLoaded) {
			visibleRegionMask = getRegionMask(cameraLeft, cameraRight, cameraTop, cameraBottom);
		}
	}

	/** Aligns a view of the bottom viewport's size at (x,y), clamped to the level's pixel size. */
	private static void alignCamera(int x, int y, int anchor) {
		alignCameraRect(x, y, viewportRects[10], viewportRects[11], anchor, pixelWidth, pixelHeight);
	}

	/**
	 * Moves the view towards the player position, looking ahead along the heading,
	 * eases it when lerp is set, applies the shake, then clamps it to the level bounds.
	 */
	private static void moveCamera(int w, int h, int levelWidth, int levelHeight, boolean lerp) {
		// Only in state 0 with one of the mappedKeysHeld bits set does the camera drop by half a view.
		// hintShown overrides this.
		cameraLow = (mappedKeysHeld & 0x10200) != 0 && heroState == 0;
		if (hintShown) {
			cameraLow = false;
		}
		int goalY = playerPixelY;
		int whalf = w >> 1;
		int hhalf = h >> 1;
		int look = w / 5;
		int viewCenterX = cameraLeft + whalf;
		int goalX = playerPixelX;
		// The view leads by a fifth of its width in the heading direction.
		goalX += (heading < 0) ? -look : look;
		if (lerp) {
			// The <<18 makes the delta four times the pixel gap in 16.16. With dt capped at 16384,
			// one step moves at most the whole gap. For a 10 px gap at dt 8192, the camera moves 5
			// px.
			cameraDelta = goalX - viewCenterX << 18;
			long dt = SNBMidlet.elapsedTime;
			if (dt > 16384L) {
				dt = 16384L;
			}
			cameraFixedX += (int) ((long) cameraDelta * dt >> 16);
			goalX = cameraFixedX >> 16;
		} else {
			cameraFixedX = goalX << 16;
		}
		int viewCenterY = cameraTop + hhalf;
		int lookDown;
		if (cameraLow) {
			goalY += hhalf;
			lookDown = 44;
		} else {
			lookDown = h / 4;
		}
		goalY -= lookDown;
		if (lerp) {
			cameraDelta = goalY - viewCenterY << 18;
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
			goalY = cameraFixedY >> 16;
		} else {
			cameraFixedY = goalY << 16;
		}
		cameraWidth = w;
		cameraHeight = h;
		if (quakeTime > 0) {
			if (quakeTime == 2000) {
				queueVibration(300);
			}
			// The offset flips sign each frame and shrinks in proportion to the time left out of
			// 2000. queueVibration fires only on the frame where quakeTime is exactly 2000.
			quakeOffset = -quakeOffset * quakeTime / 2000;
			quakeTime -= GameBase.frameDelta;
			goalY += quakeOffset;
		}
		boolean edge = false;
		cameraLeft = goalX - whalf;
		cameraRight = cameraLeft + w;
		cameraTop = goalY - hhalf;
		cameraBottom = cameraTop + h;
		if (cameraLeft < 0) {
			cameraLeft = 0;
			cameraRight = cameraLeft + w;
			edge = true;
		} else if (cameraRight >= levelWidth) {
			cameraRight = levelWidth - 1;
			cameraLeft = cameraRight - w;
			edge = true;
		}
		if (cameraTop < 0) {
			cameraTop = 0;
			cameraBottom = cameraTop + h;
			edge = true;
		} else if (cameraBottom >= levelHeight) {
			cameraBottom = levelHeight - 1;
			cameraTop = cameraBottom - h;
			edge = true;
		}
		// After a clamp, the eased positions are reset to the clamped centre so easing does not
		// keep pulling past the edge.
		if (edge) {
			cameraFixedX = cameraLeft + whalf << 16;
			cameraFixedY = cameraTop + hhalf << 16;
		}
		if (levelLoaded) {
			visibleRegionMask = getRegionMask(cameraLeft, cameraRight, cameraTop, cameraBottom);
		}
	}

	/** Reads the gridW by gridH collision map from the stream and sets up the view regions. */
	private static void loadCollisionMap(int gridW, int gridH, DataInputStream dis) throws IOException {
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
		// Regions are 8x4 or 32x1, which is exactly 32 bits for getRegionMask. The width is rounded
		// to the nearest pixel, so 100 tiles give 2200 / 8 = 275. levelWidthPx << 16 must fit an
		// int, which means under 32768 px.
		regionWidth = (levelWidthPx << 16) / regionColumns;
		regionWidth = (regionWidth + 32768) >> 16;
		regionHeight = (levelHeightPx << 16) / regionRows;
		regionHeight = (regionHeight + 32768) >> 16;
	}

	/** Drops the loaded level collision map. */
	private static void releaseCollisionMap() {
		collisionMap = null;
		levelLoaded = false;
	}

	/** Returns the collision tile at (x,y); out-of-range vertically clamps, horizontally is solid. */
	private static int getTile(int tileCol, int tileRow) {
		if (tileRow < 0) {
			tileRow = 0;
		} else if (tileRow >= levelRows) {
			tileRow = levelRows - 1;
		}
		// Rows clamp to the nearest edge row, but any column outside the map reads as solid (1).
		if (tileCol < 0 || tileCol >= levelWidthTiles) {
			return 1;
		}
		byte v = collisionMap[tileRow * levelWidthTiles + tileCol];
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
	private static int getRegionMask(int leftX, int rightX, int topY, int bottomY) {
		if (leftX < 0) {
			leftX = 0;
		} else if (leftX >= levelWidthPx) {
			leftX = levelWidthPx - 1;
		}
		if (rightX < 0) {
			rightX = 0;
		} else if (rightX >= levelWidthPx) {
			rightX = levelWidthPx - 1;
		}
		if (topY < 0) {
			topY = 0;
		} else if (topY >= levelHeightPx) {
			topY = levelHeightPx - 1;
		}
		if (bottomY < 0) {
			bottomY = 0;
		} else if (bottomY >= levelHeightPx) {
			bottomY = levelHeightPx - 1;
		}
		int firstCol = leftX / regionWidth;
		int firstRow = topY / regionHeight;
		int lastCol = rightX / regionWidth;
		int lastRow = bottomY / regionHeight;
		int xMask = 0;
		for (int x = firstCol; x <= lastCol; x++) {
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
			if (y >= firstRow && y <= lastRow) {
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
	private static int castRay(int y, int fromX, int toX, int mask, boolean measure) {
		int row = tileY(y);
		int startCol;
		int col = startCol = tileX(fromX);
		// The count covers both end tiles inclusively, so a ray inside one tile still checks that
		// tile.
		int count = tileX(toX) - col;
		int step = 1;
		if (toX < fromX) {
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
				// The offset runs from fromX to the near edge of the hit tile, and is 0 when the hit
				// is in the start tile. From fromX = 30 going right to column 3: 65 - 30 = 35. From
				// fromX = 50 going left to column 0: 22 - 50 = -28.
				hitOffset = step > 0 ? col * 22 - 1 : (col + 1) * 22;
				hitOffset -= fromX;
			}
		}
		return hit;
	}






	private static Sprite heroSprite;

	private static Animation[] heroAnimations;


	private static int dyingStep;

	private static int priorState;
	public static int velocityX;
	private static int accelX;
	private static int accelY;
	private static int heroAnim;
	private static int heroAnimFrame;
	private static int attackStep;
	private static int breathSlot;
	private static int breathItem;
	private static int breathLevel;
	private static boolean hasFired;
	private static int checkpointX;
	private static int checkpointY;
	private static int checkpointHeading;
	public static boolean checkpointReached;

	 private static final int FIX_SHIFT = 16;
	 private static final int FIX_ONE = 65536;





	public static int firstSlide;
	public static int slideCount;
	public static int newLinkIndex = -1;
	public static int messageReturnScreen;
	public static String message;
	public static int mappedKeysPressed;

	// returns bitmask of collision flags in the tile column at x between y1 and
	// y2 and updates snapOffset to snap the position to the tile boundary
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
			snapOffset = (dir > 0 ? col * 22 - 1 : (col + 1) * 22) - x;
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
			snapOffset = (dir > 0 ? row * 22 - 1 : (row + 1) * 22) - y;
		}
		return result;
	}

	private static void loadHero() throws IOException {
		heroSprite = loadSprite(134, null, null, false, true);

		heroAnimations = new Animation[14];
		// Indices must match the heroAnim values set in setHeroState.
		heroAnimations[0] = Animation.load(104, 1);
		heroAnimations[1] = Animation.load(108, 1);
		heroAnimations[2] = Animation.load(95, 0);
		heroAnimations[3] = Animation.load(102, 0);
		heroAnimations[4] = Animation.load(99, 0);
		heroAnimations[5] = Animation.load(96, 1);
		heroAnimations[6] = Animation.load(105, 0);
		heroAnimations[7] = Animation.load(106, 0);
		heroAnimations[8] = Animation.load(93, 0);
		heroAnimations[9] = Animation.load(101, 0);
		heroAnimations[10] = Animation.load(94, 0);
		heroAnimations[11] = Animation.load(98, 1);
		heroAnimations[12] = Animation.load(100, 1);
		heroAnimations[13] = Animation.load(97, 1);

		heroState = 0;
		stateTime = priorState = 0;
		heading = 1;

		invulnerableTime = 0;
		playerPixelX = playerPixelY = 0;
		playerFixedX = playerFixedY = 0;
		velocityX = velocityY = 0;
		accelX = accelY = 0;
		heroAnim = heroAnimFrame = 0;
		attackStep = breathSlot = 0;
		selectedItem = -1;
		hasFired = false;
	}

	private static void resetPlayer() {
		setHeroState(getAreaKind() == 2 ? 11 : 0);
		velocityX = velocityY = 0;

		gameOver = false;
		invulnerableTime = 0;

		// The maximum resets must run before the refills below, so that a refill uses the new
		// maximum.
		if (0 != (levelResetFlags & 0x20)) {
			energyMax = 300 * FIX_ONE;
		}
		if (0 != (levelResetFlags & 0x40)) {
			boostMax = 300 * FIX_ONE;
		}
		if (0 != (levelResetFlags & 8)) {
			energy = energyMax;
		}
		if (0 != (levelResetFlags & 0x10)) {
			boost = boostMax;
		}

		// Only the first of bits 1, 2 and 4 that is set picks the respawn point.
		if (0 != (levelResetFlags & 1)) {
			heading = 1;

			// Spawns at the last spawnKinds entry equal to 0, with spawnPositions holding x,y pairs per
			// entry. If no entry is 0, the position is left as it was.
			int spawnIndex = spawnKinds.length;
			while (--spawnIndex >= 0) {
				if (spawnKinds[spawnIndex] == 0) {
					int i = spawnIndex << 1;
					setPosition(spawnPositions[i], spawnPositions[i + 1] - 1);
					checkpointReached = false;
					break;
				}
			}

			if (storyMode == 0) {
				startFirstSection();
			}
		} else if (0 != (levelResetFlags & 2)) {
			setPosition(checkpointX, SNBMidlet.checkpointY);
			heading = SNBMidlet.checkpointHeading;
		} else if (0 != (levelResetFlags & 4)) {
			setHitBox(0, lastGroundX, lastGroundY + 1);
			int tileL = getTile(tileX(hitLeft), tileY(hitBottom));
			int tileR = getTile(tileX(hitRight), tileY(hitBottom));
			int x;
			// Keeps the saved x only when both tiles under the foot have low bits set. Otherwise
			// it snaps to the centre of the supported tile, e.g. tile 3 gives 3*22+11 = 77.
			if ((tileL & 3) != 0) {
				x = (tileR & 3) != 0 ? lastGroundX : tileX(hitLeft) * 22 + 11;
			} else {
				x = tileX(hitRight) * 22 + 11;
			}
			setPosition(x, lastGroundY);
			heading = lastGroundHeading;
		}

		if (0 != (levelResetFlags & 0x80)) {
			// Clears itemProgress unless the game is locked while storyMode is not 0.
			boolean clearProgress = !cheatUsed ? true : false;
			clearProgress |= (storyMode == 0);
			if (clearProgress) {
				itemProgress = 0;
			}
		}
	}

	private static void releaseHero() {
		// drawHero and updatePlayer index heroAnimations, so loadHero has to run again before
		// either one is used.
		heroSprite = null;
		heroAnimations = null;
	}

	// sets the position in pixels, also kept as 16.16 fixed point
	private static void setPosition(int x, int y) {
		playerFixedX = x << FIX_SHIFT;
		playerFixedY = y << FIX_SHIFT;
		playerPixelX = x;
		playerPixelY = y;
	}

	private static void moveX(int delta) {
		playerFixedX += delta;
		// Adding half a unit before the shift rounds to the nearest pixel, e.g. 1.5 in 16.16
		// (0x18000) draws at 2.
		playerPixelX = playerFixedX + (FIX_ONE >> 1) >> FIX_SHIFT;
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
			if (heroAnim == 8) {
				int f = heroAnimFrame >>> FIX_SHIFT;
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

	private static void applyPickup(int idx) {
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
			messageReturnScreen = 0;
			break;
		case 4:
			boostMax += 100 * FIX_ONE;
			if (boostMax > 700 * FIX_ONE) {
				boostMax = 700 * FIX_ONE;
			}
			boost = boostMax;
			nextScreen = 8;
			message = getString(52);
			messageReturnScreen = 0;
			break;
		default:
			int fieldShift = idx << 1;
			energy = energyMax;
			boost = boostMax;
			// itemProgress keeps two bits per item at bit idx*2. Items below 9 climb 0 to 1 to 2 and
			// stop there, item 9 is forced to 1, and items 10 and up keep their value.
			int star = (itemProgress >>> fieldShift) & 3;
			if (idx == 9) {
				star = 1;
			} else if (idx < 9 && star < 2) {
				star++;
			}
			itemProgress &= ~(3 << fieldShift);
			itemProgress |= star << fieldShift;
			String pickupName = null;
			switch (idx) {
			case 5:
				pickupName = getString(14);
				break;
			case 6:
				pickupName = getString(15);
				break;
			case 7:
				pickupName = getString(12);
				break;
			case 8:
				pickupName = getString(13);
				break;
			}
			if (pickupName != null) {
				nextScreen = 9;
				messageReturnScreen = 0;
				message = (star == 2) ? (getString(50).substring(0, getString(50).indexOf('%')) +
						pickupName + getString(50).substring(getString(50).indexOf('%') + 1)) : (getString(49).substring(0, getString(49).indexOf('%')) +
								pickupName + getString(49).substring(getString(49).indexOf('%') + 1));
				message = message.replace('5', indexToChar(5));
			}
			break;
		}
		if (!specialItem) {
			if (idx == 9) {
				selectedItem = 4;
				completeLevel();
			}
		} else {
			completeLevel();
		}
		queueSound(idx >= 0 && idx <= 2 ? soundIds[0] : soundIds[7], 1);
		// 0x2a800 sets bits 11, 13, 15 and 17, which is value 2 in the two-bit fields of items 5
		// to 8, so this message shows once all four reach two stars.
		if (idx >= 5 && idx <= 8 && (itemProgress & 0x2a800) == 0x2a800) {
			nextScreen = 8;
			message = getString(53);
			messageReturnScreen = 0;
		}
		if (storyMode == 0) {
			pickupsTaken++;
		}
	}

	// finishes the level: sets up the result popup, unlocks the next level
	// and saves
	private static void completeLevel() {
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
				// higher value already there is kept. selectedItem becomes 0 to 3.
				itemProgress |= 1 << (idx << 1);
				selectedItem = idx - 10;
			}
			nextScreen = 9;
			messageReturnScreen = 7;
			transitionMode = 3;
			transitionStyle = 1;
			transitionTarget = 21;
			int nextLevel = currentLevel + 1;
			// Unlocks the next level bit only when it is not already set and nextLevel is below
			// 14. newLinkIndex is currentLevel only on a fresh unlock, otherwise -1.
			if ((1 << nextLevel & unlockedAreas) == 0 && nextLevel < 15
					&& nextLevel != 14) {
				newLinkIndex = currentLevel;
				unlockedAreas |= 1 << nextLevel;
			} else {
				newLinkIndex = -1;
			}
			if (currentLevel == 0) {
				firstSlide = 0;
				slideCount = 5;
				transitionTarget = 30;
			} else {
				transitionTarget = 30;
				switch (getAreaKind()) {
				case 6:
					firstSlide = 5;
					slideCount = 2;
					break;
				case 5:
					firstSlide = 7;
					slideCount = 4;
					break;
				case 3:
					firstSlide = 11;
					slideCount = 3;
					break;
				case 4:
					firstSlide = 14;
					slideCount = 4;
					break;
				default:
					transitionTarget = 21;
					break;
				}
			}
		} else {
			nextScreen = 9;
			messageReturnScreen = 7;
			transitionMode = 3;
			transitionStyle = 1;
			transitionTarget = 30;
			firstSlide = 18;
			slideCount = 5;
			gameCompleted = true;
		}
		if (getAreaKind() == 2) {
			challengeUnlocked = true;
		}
		completedAreas |= 1 << currentLevel;
		storySaveExists = true;
		saveGame();
		saveSettings();
	}

	private static void setCheckpoint(int idx) {
		checkpointHeading = heading;
		checkpointReached = true;
		queueSound(soundIds[7], 1);
		int i = markerTable[idx + 2] << 1;
		int mx = spawnPositions[i++];
		int my = spawnPositions[i];
		if (getAreaKind() == 2) {
			checkpointX = mx;
			checkpointY = my + 8;
		} else {
			int tx = tileX(mx);
			int ty = tileY(my);
			// Drops straight down from the marker to the first non-empty tile, or to past
			// levelRows, and lands one pixel above that tile.
			while (ty <= levelRows && getTile(tx, ty) == 0) {
				ty++;
			}
			checkpointY = ty * 22 - 1;
			checkpointX = mx;
		}
	}

	// switches the player state machine: picks the matching animation,
	// resets the animation time, and remembers the previous state in priorState
	private static void setHeroState(int newState) {
		// An unknown state still replaces state, priorState and stateTime, but keeps heroAnim
		// and heroAnimFrame.
		priorState = heroState;
		heroState = newState;
		stateTime = 0;
		switch (newState) {
		case 0:
			heroAnim = 0;
			break;
		case 1:
			heroAnim = 1;
			break;
		case 2:
			heroAnim = 2;
			break;
		case 3:
			heroAnim = 3;
			break;
		case 4:
			heroAnim = 4;
			break;
		case 5:
			heroAnim = 3;
			break;
		case 6:
			heroAnim = 8;
			break;
		case 7:
			heroAnim = 6;
			// State 7 uses animation 7 when entered from any state other than 0.
			if (priorState != 0) {
				heroAnim = 7;
			}
			break;
		case 8:
			heroAnim = 9;
			break;
		case 9:
			heroAnim = 2;
			break;
		case 10:
			heroAnim = 10;
			break;
		case 11:
			heroAnim = 11;
			break;
		case 12:
			heroAnim = 9;
			break;
		default:
			return;
		}
		heroAnimFrame = 1;
	}

	// dispatcher for player actions; each action can be disabled through
	// disabledMask
	private static void triggerAction(int act, int arg) {
		// Each action has one bit in disabledMask, at bit act.
		if ((disabledMask & 1 << act) != 0) {
			return;
		}
		int itemLevel;
		int boostCost;
		switch (act) {
		case 0:
			if (heroState == 0) {
				if (heading == arg) {
					setHeroState(1);
					// Speeds are 16.16, e.g. 3604480 is 55.0.
					velocityX = arg * 3604480;
				} else {
					heading = arg;
				}
			} else if (heroState == 1) {
				heading = arg;
				velocityX = arg * 3604480;
			}
			break;
		case 1:
			if (heroState == 3 || heroState == 2 || heroState == 4
					|| heroState == 5) {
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
			// Stores the checkpoint that resetPlayer restores for levelResetFlags bit 4.
			lastGroundX = playerPixelX;
			lastGroundY = playerPixelY;
			lastGroundHeading = heading;
			if (heroState == 2 || heroState == 4) {
				setHeroState(0);
				velocityX = 0;
				startLandingEffect(playerPixelX, playerPixelY);
			} else if (heroState == 7) {
				velocityX = 0;
			}
			break;
		case 3:
			if (heroState == 1 || heroState == 0) {
				setHeroState(2);
			}
			break;
		case 4:
			if (heroState == 0 || heroState == 1) {
				setHeroState(3);
				velocityX = arg == 0 ? 0 : (heading = arg) * 3748646;
				velocityY = -10380898;
			}
			break;
		case 5:
			if (heroState == 2) {
				setHeroState(4);
				velocityX = arg == 0 ? 0 : (heading = arg) * 3099844;
			}
			break;
		case 6:
			if (heroState == 4) {
				setHeroState(2);
				velocityX = arg == 0 ? 0 : (heading = arg) * 2739396;
			}
			break;
		case 7:
			if (heroState == 0) {
				setHeroState(6);
				heading = arg;
				velocityX = arg * 865062;
				velocityY = -3748646;
				attackStep = 0;
			}
			break;
		case 8:
			if (heroState == 0 || heroState == 2
					|| heroState == 3 || heroState == 4
					|| heroState == 5 || heroState == 11) {
				if (selectedItem < 0) {
					return;
				}
				// The boost cost is 40.0, 50.0 or 60.0 depending on rotation bits 0, 1 or other,
				// and 50.0 for selectedItem 4. It is paid only when a free effect slot exists.
				itemLevel = getItemLevel();
				boostCost = selectedItem == 4 ? 3276800
						: (itemLevel == 0 ? 2621440
								: (itemLevel == 1 ? 3276800
										: 3932160));
				int slot;
				if (boost >= boostCost && (slot = findFreeEffect()) >= 0) {
					setHeroState(7);
					hasFired = false;
					breathSlot = slot;
					breathItem = selectedItem;
					breathLevel = itemLevel;
					boost -= boostCost;
					queueSound(soundIds[5], 1);
				}
			}
			break;
		case 9:
			if (heroState == 6) {
				if (attackStep == 1) {
					// Multiplying by -45875/65536 reverses the speed at about 70%. This happens
					// once, when attackStep is 1; after that it is set to 2.
					velocityX = (int) (velocityX * -45875L >> FIX_SHIFT);
					attackStep = 2;
				} else {
					velocityX = 0;
				}
			} else if (heroState == 4) {
				if (velocityX < -3316104 || velocityX > 3316104) {
					setHeroState(2);
				}
				velocityX = 0;
			} else if (heroState == 1) {
				setHeroState(0);
				velocityX = 0;
			} else {
				velocityX = 0;
			}
			break;
		case 10:
			if (heroState != 9) {
				setHeroState(9);
				energy -= 50 * FIX_ONE;
				if (energy < 0) {
					energy = 0;
				}
				velocityY = -4325376;
			}
			queueSound(soundIds[4], 1);
			break;
		case 11:
			if (heroState == 5 || heroState == 7 || heroState == 9
					|| heroState == 10) {
			} else {
				setHeroState(5);
			}
			if (heroState == 5 && velocityY >= -8650752) {
				accelY = -46137344;
			}
			break;
		case 12:
			if (heroState == 4) {
				setHeroState(2);
			}
			break;
		case 13:
			if (attackStep < 2) {
				// -78643/65536 reverses the speed at about 120%.
				velocityX = (int) (velocityX * -78643L >> FIX_SHIFT);
				attackStep = 2;
				addParticle(2, heading > 0 ? hitRight : hitLeft, playerPixelY - 22 + 9, 0);
			}
			break;
		case 14:
			if (heroState != 10) {
				setHeroState(10);
				dyingStep = 0;
			}
			queueSound(soundIds[4], 1);
			queueVibration(300);
			break;
		}
	}

	private static void takeDamage(int amount, int sign) {
		if (invulnerableTime > 0 || heroState == 10) {
			return;
		}
		// Energy that lands exactly on 0 takes the hurt path; only going below 0 starts action 14.
		// The sign is clamped to -1, 0 or 1 before it scales the knockback.
		energy -= amount;
		if (energy < 0) {
			energy = 0;
			triggerAction(14, 0);
		} else {
			queueSound(soundIds[6], 1);
			queueVibration(300);
			sign = sign < 0 ? -1 : (sign > 0 ? 1 : sign);
			if (getAreaKind() == 2) {
				setHeroState(12);
				invulnerableTime = 2000;
			} else {
				velocityX = sign * 2162688;
				velocityY = -5046272;
				invulnerableTime = 2000;
			}
		}
	}

	// per-frame player update on foot
	private static void updatePlayer() {
		if (getAreaKind() == 2) {
			updateFlying();
		} else {
			stateTime += GameBase.frameDelta;
			accelX = 0;
			accelY = 0xDC0000;
			heroAnimFrame = heroAnimations[heroAnim].update(heroAnimFrame,
					GameBase.frameDelta);
			if (heroState == 10) {
				updateHeroState();
			} else {
				if (invulnerableTime > 0) {
					invulnerableTime -= GameBase.frameDelta;
				}
				if (storyMode == 1) {
					// Boost refills at 15.0 per unit of timeStep, only when storyMode is 1.
					boost += (int) (timeStep * 983040L >> FIX_SHIFT);
					if (boost > boostMax) {
						boost = boostMax;
					}
				}
				handleInput();
				updateHeroState();
				if (updraftCount > 0) {
					checkUpdraftContacts();
				}
				int fx = playerPixelX;
				int fy = playerPixelY;
				int fyBase = playerFixedY;
				long gain = heroState != 4
						&& (heroState != 7 || priorState != 4) ? -6553L
						: -458752L;
				accelY += (int) (gain * velocityY >> FIX_SHIFT);
				// Acceleration feeds velocity and velocity feeds position in that order. fx and fy
				// keep the pre-move pixels for resolveCollisions.
				velocityX += (int) (timeStep * accelX >> FIX_SHIFT);
				velocityY += (int) (timeStep * accelY >> FIX_SHIFT);
				playerFixedX += (int) (timeStep * velocityX >> FIX_SHIFT);
				playerFixedY += (int) (timeStep * velocityY >> FIX_SHIFT);
				// Caps one frame's drop at 0x150000, 21 pixels, one less than the 22-pixel tile
				// step used in the collision scans, so a fast fall moves less than one tile row
				// per frame.
				if (playerFixedY - fyBase >= 0x150000) {
					playerFixedY = fyBase + 0x150000;
				}
				playerPixelX = playerFixedX + (FIX_ONE >> 1) >> FIX_SHIFT;
				playerPixelY = playerFixedY + (FIX_ONE >> 1) >> FIX_SHIFT;
				if (heroState != 9) {
					resolveCollisions(fx, fy);
				}
			}
		}
	}

	// flying update: steers with the keys, takes damage past the screen's
	// left edge and finishes the level past its right edge
	private static void updateFlying() {
		stateTime += GameBase.frameDelta;
		if (heroState != 11 || boost != 0) {
			heroAnimFrame = heroAnimations[heroAnim].update(heroAnimFrame,
					GameBase.frameDelta);
		}
		if (heroState == 10) {
			updateHeroState();
		} else {
			autoScrollSpeed = 4757896;
			if (invulnerableTime > 0) {
				invulnerableTime -= GameBase.frameDelta;
			}
			updateHeroState();
			velocityX = 4757896;
			int j = SNBMidlet.mappedKeysHeld;
			int pressedKeys = SNBMidlet.mappedKeysPressed;
			// If any bit of 0x1E000 is held, all other held bits are dropped for this frame.
			if ((j & 0x1E000) != 0) {
				j &= 0x1e000;
			}
			if (boost > 0 && (heroState == 11 || heroState == 7)) {
				velocityY = 0;
				if ((j & 0x8018) != 0 || (j & 4) != 0) {
					velocityY = -0x420000;
				}
				if ((j & 0x10100) != 0 || (j & 0x600) != 0) {
					velocityY = 0x420000;
				}
				if ((j & 0x2020) != 0 || (j & 0x104) != 0) {
					if (playerPixelX - 5 >= cameraLeft) {
						velocityX = -0x160000;
					} else {
						velocityX = 0x2C0000;
						autoScrollSpeed = 0x2C0000;
					}
				}
				if ((j & 0x4490) != 0) {
					if (playerPixelX + 4 <= cameraRight) {
						velocityX = 0x6E0000;
					}
				}
				if ((pressedKeys & 0x20000) != 0 || (pressedKeys & 0x40) != 0) {
					triggerAction(8, 0);
				}
				if ((pressedKeys & 0x800) != 0) {
					cycleItem(1);
				} else if ((pressedKeys & 0x1000) != 0) {
					cycleItem(-1);
				}
			}
			// Gravity acts only once boost is empty. Steering above needs boost and state 11 or 7.
			if (boost <= 0) {
				velocityY += (int) (0xDC0000L * timeStep >> FIX_SHIFT);
			}
			if (storyMode == 0) {
				// Adds about 2.2 speed per 10000 ms of runTimeMs. At 44 steps this would pass the
				// cap, so the cap applies from 440000 ms.
				j = runTimeMs / 10000 * 144166;
				if (j > 6199688) {
					j = 6199688;
				}
				autoScrollSpeed += j;
				velocityX += j;
			}
			playerFixedX += velocityX * timeStep >> FIX_SHIFT;
			playerFixedY += velocityY * timeStep >> FIX_SHIFT;
			int ox = playerPixelX;
			int oy = playerPixelY;
			playerPixelX = playerFixedX + (FIX_ONE >> 1) >> FIX_SHIFT;
			playerPixelY = playerFixedY + (FIX_ONE >> 1) >> FIX_SHIFT;
			resolveFlightCollisions(ox, oy);
			if (playerPixelX + 4 < cameraLeft) {
				invulnerableTime = 0;
				// 91750400 is 1400.0 in 16.16, above the largest energyMax of 700.0, so falling
				// behind the left edge always drains energy below zero. Cooldown is cleared first
				// so the damage is not ignored.
				takeDamage(91750400, 0);
			}
			if (playerPixelX - 20 > cameraRight) {
				completeLevel();
			}
		}
	}

	// draws the player; blinks while invulnerable and hides late in the
	// state 10 sequence
	private static void drawHero() {
		boolean visible = true;
		if (invulnerableTime > 0) {
			// Blinks in 200 ms phases, visible while invulnerableTime/200 is even.
			visible = invulnerableTime / 200 % 2 == 0;
		} else if (heroState == 10 && dyingStep >= 2) {
			visible = false;
		}
		if (visible) {
			drawShadow(playerPixelX, playerPixelY);
			heroAnimations[heroAnim].draw(heroAnimFrame, SNBMidlet.heroSprite, playerPixelX
					- SNBMidlet.cameraLeft, playerPixelY - SNBMidlet.cameraTop,
					heading < 0 ? 4 : 0);
		}
	}


    public static int gameMode;
    public static boolean isPaused;
    public static final String[] areaFiles = {"glvs.area", "glvwf.area", "glvf.area", "glvfb.area", "glvwi.area",
            "glvi.area", "glvib.area", "glvwg.area", "glvg.area", "glvgb.area", "glvwe.area", "glve.area", "glveb.area",
            "glvec.area", "glvss.area"};
    /**
     * One theme per entry of areaFiles, in the same order; values run 0..4 and index the
     * five-entry theme tables in loadSprite and loadActorAnimation.
     */
    public static final byte[] areaThemes = {4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4};
    public static int levelNumber;
    public static boolean stageCleared;
    public static int[] checkpoints;
    public static int guardianModeTime;
    public static int lives;
    public static int coins;
    public static int stageNumber = 1;
    public static int frameCount;
    public static int cameraOffset;
    private static final int[] tileIds = {49, 47, 48, 63, 62, 37, 36, 34, 35, 53, 50, 51, 52, 31, 29, 30, 33, 32, 39, 38,
            42, 40, 41, 66, 64, 65};
    private static final int[] tileFlags = {1, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1, 0};
    private static final int[] spriteIds = {123, 127, 119, 124, 117, 118, 120, 121, 128};
    private static final int[] moveDirs = {0, 1, 2, 3, -1, 4, 5, 7, 8, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, -1, 17, 18, -1,
            19, 18, 18, 19, 20, 21, 22, 23, 24, 25};
    private static Sprite[] sprites;
    private static int actorMode;
    private static int animFrame;
    private static int actorAnim;
    private static int actorFacing;
    private static int offscreenTime;
    private static int pathIndex;
    private static int pathStep;
    public static int hitPoints;
    private static int enemyType;
    private static short[] currentPath;
    private static int tileMask;
    private static int actorX;
    private static int actorY;
    private static boolean stationary;
    private static final int[] movementKinds = {0, 1, 2, 3, 2, 2, 1, 1, 2, 0, 3};
    public static int respawnX;
    public static int respawnY;
    public static int respawnTimer;

    private static void updateHeroState() {
        int nextState;

        switch (heroState) {
            case 0:
            case 1:
            case 2:
                return;

            case 3:
                if (velocityY >= 0) {
                    nextState = 2;
                    break;
                }
                return;

            case 4:
                // 4915200 is 75 << 16, so boost drains 75 per time unit; the long product keeps
                // timeStep times the factor from overflowing int.
                boost -= (int) (timeStep * 4915200L >> FIX_SHIFT);
                if (boost < 0) {
                    boost = 0;
                    triggerAction(12, 0);
                }
                if (heroAnim == 4 && (heroAnimFrame & 3) == 0) {
                    heroAnim = 5;
                    heroAnimFrame = 1;
                }
                return;

            case 5:
                if (velocityY >= 0) {
                    nextState = 2;
                    break;
                }
                return;

            case 6:
                // The low two bits of heroAnimFrame reach zero when the animation ends; the upper 16
                // bits hold elapsed time.
                if ((heroAnimFrame & 3) == 0) {
                    setHeroState(0);
                    velocityX = 0;
                    return;
                }
                // attackStep keeps the launch to a single impulse per attack.
                if (attackStep == 0) {
                    if (heroAnimFrame >>> FIX_SHIFT >= 400) {
                        velocityX = 6055522;
                        velocityX *= heading;
                        velocityY = 1441792;
                        attackStep = 1;
                    }
                }
                return;

            case 7:
                // Boost drains during state 7 only when it returns to state 4, matching the drain
                // in state 4.
                if (priorState == 4) {
                    boost -= (int) (timeStep * 4915200L >> FIX_SHIFT);
                    if (boost < 0) {
                        boost = 0;
                        triggerAction(12, 0);
                    }
                }
                if ((heroAnimFrame & 3) == 0) {
                    nextState = priorState;
                    break;
                }
                // hasFired limits the effect to one spawn once elapsed time passes 200.
                if (!hasFired && heroAnimFrame >>> FIX_SHIFT >= 200) {
                    addEffect(breathSlot, breathItem * 3 + breathLevel, playerFixedX, playerFixedY, heading);
                    hasFired = true;
                }
                return;

            case 8:
                if ((heroAnimFrame & 3) == 0) {
                    nextState = 3;
                    break;
                }
                return;

            case 9:
                // With energy left the stage restarts; with none the game ends.
                if (stateTime >= 1500) {
                    if (energy > 0) {
                        levelResetFlags = 260;
                        resetPlayer();
                        invulnerableTime = 2000;
                        return;
                    }
                    gameOver = true;
                }
                return;

            case 10:
                // dyingStep steps 0, 1, 2: spawn the particle and timer once, wait for the
                // animation to end, then wait for stateTime to pass 1000.
                switch (dyingStep) {
                    case 0:
                        addParticle(0, playerPixelX, playerPixelY - 13, 0);
                        addFlash(400);
                        dyingStep = 1;
                        return;

                    case 1:
                        if ((heroAnimFrame & 3) == 0)
                            dyingStep = 2;
                        break;

                    case 2:
                        if (stateTime > 1000)
                            gameOver = true;
                        break;

                    default:
                        break;
                }
                return;

            case 11:
                heroAnim = velocityY == 0 ? 11 : velocityY > 0 ? 13 : 12;
                // 655360 is 10 << 16, a slower drain of 10 per time unit.
                boost -= (int) (655360L * timeStep >> FIX_SHIFT);
                if (boost < 0) {
                    boost = 0;
                    heroAnim = 13;
                }
                return;

            case 12:
                if ((heroAnimFrame & 3) == 0) {
                    nextState = 11;
                    break;
                }
                return;

            default:
                return;
        }
        // Only cases that break reach here; cases that return keep the current state.
        setHeroState(nextState);
    }

    private static void handleInput() {
        int held = mappedKeysHeld;
        int pressed = mappedKeysPressed;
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
        if ((heroState == 1) && ((held & 0x60a0) == 0)) {
            setHeroState(0);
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
        int itemStep;
        if ((pressed & 0x800) != 0)
            itemStep = 1;
        else if ((pressed & 0x1000) != 0)
            itemStep = -1;
        else {
            return;
        }

        cycleItem(itemStep);
    }

    private static void resolveCollisions(int oldX, int oldY) {
        // oldX, oldY are the previous position; horizontal motion is tested at the old y first, then
        // vertical motion at the new x.
        int k = playerPixelX - oldX;
        if (k != 0) {
            setHitBox(0, playerPixelX, oldY);
            int columnHits = scanCollisionColumns(k <= 0 ? hitLeft : hitRight, hitTop, hitBottom, k, 5);
            // Result bit 4 damages, bit 1 pushes the position back by snapOffset.
            if ((columnHits & 4) != 0) {
                takeDamage(3276800, 0);
            }
            if ((columnHits & 1) != 0) {
                playerPixelX += snapOffset;
                playerFixedX = playerPixelX << 16;
                triggerAction(9, heading);
            }
        }
        k = playerPixelY - oldY;
        // With no vertical motion the box is probed one pixel lower so contact below is still
        // found.
        setHitBox(0, playerPixelX, k == 0 ? playerPixelY + 1 : playerPixelY);
        boolean onGround = false;
        int rowHits;
        if (((rowHits = scanCollisionRows(k >= 0 ? hitBottom : hitTop, hitLeft, hitRight, k, 15)) & 3) != 0) {
            boolean blocksMove = true;
            int snapY = k != 0 ? snapOffset : 0;
            if ((rowHits & 2) != 0) {
                blocksMove = false;
                if (k >= 0) {
                    setHitBox(0, playerPixelX, oldY);
                    // a solid-from-above tile only blocks when nothing else is hit at the target position
                    if (scanCollisionRows(hitBottom, hitLeft, hitRight, k, 2) == 0)
                        blocksMove = true;
                }
            }
            if (blocksMove) {
                playerPixelY += snapY;
                playerFixedY = playerPixelY << 16;
                // State 5 keeps its vertical speed when blocked.
                if (heroState != 5)
                    velocityY = 0;
                // Only a block while moving down or standing still counts as landed, which selects
                // action 2 over 3.
                if (k >= 0)
                    onGround = true;
            }
        }
        if ((rowHits & 4) != 0)
            takeDamage(3276800, 0);
        if (k >= 0 && (rowHits & 3) == 0 && (rowHits & 8) != 0)
            triggerAction(10, 0);
        triggerAction(onGround ? 2 : 3, 0);
    }

    /**
     * Like resolveCollisions but with hitbox 3; vertical motion is tested only when y changed, and
     * every bit 1 blocks.
     */
    private static void resolveFlightCollisions(int oldX, int oldY) {
        int k = playerPixelX - oldX;
        if (k != 0) {
            setHitBox(3, playerPixelX, oldY);
            int columnHits = scanCollisionColumns(k <= 0 ? hitLeft : hitRight, hitTop, hitBottom, k, 5);
            if ((columnHits & 4) != 0)
                takeDamage(3276800, 0);
            if ((columnHits & 1) != 0) {
                playerPixelX += snapOffset;
                playerFixedX = playerPixelX << 16;
            }
        }
        k = playerPixelY - oldY;
        if (k != 0) {
            setHitBox(3, playerPixelX, playerPixelY);
            int rowHits = scanCollisionRows(k > 0 ? hitBottom : hitTop, hitLeft, hitRight, k, 5);
            if ((rowHits & 4) != 0)
                takeDamage(3276800, 0);
            if ((rowHits & 1) != 0) {
                playerPixelY += snapOffset;
                playerFixedY = playerPixelY << 16;
                velocityY = 0;
            }
        }
    }

    private static void checkUpdraftContacts() {
        setHitBox(2, playerPixelX, playerPixelY);
        // The tile mask is a prefilter: only active records whose field 5 shares a bit are tested
        // for box overlap.
        int mask = getRegionMask(hitLeft, hitRight, hitTop, hitBottom);
        // objects are stored in records of 7 ints
        for (int index = updraftTable.length; (index -= 7) >= 0;)
            if (updraftTable[index] != 0 && (mask & updraftTable[index + 5]) != 0) {
                setUpdraftBounds(index, 1);
                // Inclusive overlap test, so touching edges count as contact.
                if (updraftLeft <= hitRight && updraftRight >= hitLeft && updraftTop <= hitBottom && updraftBottom >= hitTop)
                    triggerAction(11, 0);
            }
    }

    private static void cycleItem(int itemStep) {
        // Items 0..3 own bit pairs at 20 + 2n, and bit 18 forces item 4; this mask checks bit 18
        // and the low bit of each pair.
        if ((itemProgress & 0x5540000) == 0) {
            selectedItem = -1;
            return;
        }
        if ((itemProgress & 0x40000) != 0) {
            selectedItem = 4;
            return;
        }
        // At most four steps, wrapping between 0 and 3; shifting twice by selectedItem moves by
        // 2n.
        for (int j = 0; j < 4; j++) {
            selectedItem += itemStep;
            if (selectedItem > 3)
                selectedItem = 0;
            else if (selectedItem < 0)
                selectedItem = 3;
            if ((itemProgress >>> 20 >>> selectedItem >>> selectedItem & 3) != 0)
                return;
        }
    }

    /**
     * Returns the 2-bit field at bit 10 + 2n for item n, or 0 when no item 0..3 is selected.
     */
    private static int getItemLevel() {
        int i = 0;
        if (selectedItem >= 0 && selectedItem < 4)
            i = itemProgress >>> 10 >>> selectedItem >>> selectedItem & 3;
        return i;
    }

    private static void loadActorAssets() throws IOException {
        actorSheets = new Animation[26];
        sprites = new Sprite[9];
        int i = 0;
        // loadSprite and loadActorAnimation cache by index, so repeated enemy types load each asset only
        // once.
        for (int j = 0; j < actorTypes.length; j++) {
            int k = actorTypes[j];
            if (k >= 0 && k < 11) {
                i++;
                int j1;
                switch (k) {
                case 0:
                    loadActorSprite(0);
                    loadActorAnimation(1);
                    loadActorAnimation(2);
                    j1 = 0;
                    break;
                case 1:
                    loadActorSprite(1);
                    loadActorAnimation(4);
                    j1 = 3;
                    break;
                case 2:
                    loadActorSprite(2);
                    loadActorAnimation(7);
                    loadActorAnimation(8);
                    j1 = 5;
                    break;
                case 3:
                    loadActorSprite(2);
                    loadActorAnimation(7);
                    loadActorAnimation(8);
                    j1 = 6;
                    break;
                case 4:
                    loadActorSprite(3);
                    loadActorAnimation(10);
                    loadActorAnimation(11);
                    loadActorAnimation(9);
                    j1 = 12;
                    break;
                case 5:
                    loadActorSprite(4);
                    loadActorAnimation(14);
                    loadActorAnimation(15);
                    j1 = 13;
                    break;
                case 6:
                    loadActorSprite(5);
                    loadActorAnimation(17);
                    j1 = 16;
                    break;
                case 7:
                case 8:
                    loadActorSprite(6);
                    loadActorAnimation(19);
                    j1 = 18;
                    break;
                case 9:
                    loadActorSprite(7);
                    loadActorAnimation(21);
                    loadActorAnimation(22);
                    j1 = 20;
                    break;
                case 10:
                    loadActorSprite(8);
                    loadActorAnimation(24);
                    loadActorAnimation(25);
                    j1 = 23;
                    break;
                default:
                    continue;
                }
                loadActorAnimation(j1);
            }
        }

        // One 18-int record per enemy whose type is in 0..10; buildActorTable fills them in that
        // layout.
        enemyData = new int[18 * i];
    }

    private static void loadActorSprite(int i)
            throws IOException {
        if (sprites[i] != null)
            return;
        int ai[] = { 119, 126, 122, 116, 125 };
        // Slot 2 depends on the area theme; the other slots come from spriteIds.
        int k = i == 2 ? ai[areaThemes[currentLevel]] : spriteIds[i];
        sprites[i] = loadSprite(k, null, null, false, i != 5);
    }

    private static void loadActorAnimation(int i)
            throws IOException {
        if (actorSheets[i] != null)
            return;
        int ai[] = { 34, 58, 43, 25, 54 };
        int ai1[] = { 36, 60, 45, 27, 56 };
        int ai2[] = { 37, 61, 46, 28, 57 };
        int ai3[] = { 35, 59, 44, 26, 55 };
        // Tiles 5 to 8 are picked per theme from the four tables above; all others come from
        // tileIds.
        int k = areaThemes[currentLevel];
        int j;
        switch(i) {
        case 5:
            j = ai2[k];
            break;
        case 6:
            j = ai1[k];
            break;
        case 7:
            j = ai[k];
            break;
        case 8:
            j = ai3[k];
            break;
        default:
            j = tileIds[i];
            break;
        }
        actorSheets[i] = Animation.load(j, tileFlags[i]);
    }

    // Builds one 18-int record per enemy: movement state, start position, type, path and bounding box of its path.
    private static void buildActorTable() {
        int i = 0;
        for (int j = 0; j < actorTypes.length; j++) {
            short path[] = actorPaths[j];
            enemyType = actorTypes[j];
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

            // hitBoxes holds 16 values per enemy type, four boxes of left, right, top, bottom;
            // the first box widens the path bounds.
            int l = enemyType << 4;
            int i1 = minX + hitBoxes[l++];
            int k1 = maxX + hitBoxes[l++];
            int top = minY + hitBoxes[l++];
            int bottom = maxY + hitBoxes[l];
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
            // getEnemyStat reads the static enemyType, so enemyType must already hold this record's
            // type.
            enemyData[i++] = getEnemyStat(0, 0);
            enemyData[i++] = enemyType;
            enemyData[i++] = j;
            enemyData[i++] = getRegionMask(i1, k1, top, bottom);
            enemyData[i++] = i1;
            enemyData[i++] = k1;
            enemyData[i++] = top;
            enemyData[i++] = bottom;
        }
    }

    private static void releaseActors() {
        enemyData = null;
        actorSheets = null;
        sprites = null;
        currentPath = null;
    }

    /**
     * Returns false when the part has no box (left and right both zero) or for part 1 during move
     * type 3; otherwise sets the box in pixels around actorX, actorY: enemyBoxLeft..enemyBoxRight across and
     * enemyBoxTop..enemyBoxBottom down.
     */
    private static boolean computeHitbox(int partIndex) {
        if(partIndex == 1 && actorMode == 3)
            return false;
        // Four entries per part inside the type's 16-entry block, e.g. part 1 of type 2 starts at
        // 2*16+4 = 36.
        int i1 = (enemyType << 4) + (partIndex << 2);
        if((hitBoxes[i1] | hitBoxes[i1 + 1]) == 0)
            return false;
        int i = hitBoxes[i1++];
        int j = hitBoxes[i1++];
        int k = hitBoxes[i1++];
        int l = hitBoxes[i1];
        if(enemyType == 0 && actorMode == 2 && partIndex == 1)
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
        if(enemyType == 9 && actorMode == 2 && partIndex == 1 && animFrame >>> 16 >= 500)
        {
            i = -16;
            j = 31;
            k = -32;
            l = -12;
        }
        // Facing left mirrors the box about the centre: left -7, right 9 becomes left -9, right 7.
        if(actorFacing < 0)
        {
            int j1 = i;
            i = -j;
            j = -j1;
        }
        enemyBoxLeft = i + actorX;
        enemyBoxRight = j + actorX;
        enemyBoxTop = k + actorY;
        enemyBoxBottom = l + actorY;
        return true;
    }

    /**
     * Writes back only the 11 mutable fields, in the order restoreActor and buildActorTable use.
     */
    private static void saveActor(int i) {
        enemyData[i++] = actorMode;
        enemyData[i++] = actorModeTime;
        enemyData[i++] = animFrame;
        enemyData[i++] = actorAnim;
        enemyData[i++] = actorFacing;
        enemyData[i++] = actorFixedX;
        enemyData[i++] = actorFixedY;
        enemyData[i++] = offscreenTime;
        enemyData[i++] = pathIndex;
        enemyData[i++] = pathStep;
        enemyData[i] = hitPoints;
    }

    /**
     * Reads the 18-int record at offset i in the order saveActor writes it; type, path index and
     * tile mask are only read here because they are fixed when the record is built.
     */
    private static void restoreActor(int i) {
        actorMode = enemyData[i++];
        actorModeTime = enemyData[i++];
        animFrame = enemyData[i++];
        actorAnim = enemyData[i++];
        actorFacing = enemyData[i++];
        actorFixedX = enemyData[i++];
        actorFixedY = enemyData[i++];
        offscreenTime = enemyData[i++];
        pathIndex = enemyData[i++];
        pathStep = enemyData[i++];
        hitPoints = enemyData[i++];
        enemyType = enemyData[i++];
        currentPath = actorPaths[enemyData[i++]];
        tileMask = enemyData[i];
        // Positions are 16.16 fixed point; adding 32768 rounds to the nearest pixel, so 0x18000
        // (1.5) gives 2 and 0x17FFF gives 1.
        actorX = actorFixedX + 32768 >> 16;
        actorY = actorFixedY + 32768 >> 16;
        // A path of a single x,y pair means the enemy never moves, so its update is skipped.
        stationary = currentPath.length == 2;
    }

    private static int getEnemyStat(int paramType, int i1) {
        int j1 = 0;
        switch (enemyType) {
            case 0:
                j1 = 7;
                break;

            case 1:
                j1 = 4;
                break;

            case 2:
            case 3:
                switch (areaThemes[currentLevel]) {
                    case 0:
                        j1 = 3;
                        break;

                    case 1:
                        j1 = 6;
                        break;

                    case 2:
                        j1 = 9;
                        break;

                    case 3:
                        j1 = 12;
                        break;

                    case 4:
                        j1 = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                j1 = 8;
                break;

            case 5:
                j1 = 10;
                break;

            case 6:
                j1 = 11;
                break;

            case 7:
            case 8:
                j1 = 1;
                break;

            case 9:
                j1 = 2;
                break;

            case 10:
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
            case 0:
                i = enemyStats[k1];
                if (difficultyLevel == 2) {
                    // Difficulty 2 adds half with integer division, e.g. 10 becomes 15 and 3
                    // becomes 4.
                    i += i / 2;
                }
                break;

            case 1:
                if (enemyType == 4 && actorMode == 2) {
                    break;
                }
                // 0x640000 is 100 in 16.16; the 2-bit code scales it: 0 gives none, 1 a quarter, 2
                // half, 3 the full value.
                i = 0x640000;
                l1 = enemyStats[k1 + 1] & 3;
                break;

            case 2:
                // i1 of 12 returns the current hit points unchanged.
                if (i1 == 12) {
                    i = hitPoints;
                    break;
                }

                if (enemyType == 4 && actorMode == 2) {
                    break;
                }
                i = 0x640000;
                // The code for i1 sits at bits (i1+1)*2 because bits 0-1 belong to paramType 1; i1
                // = 2 reads bits 6-7.
                l1 = enemyStats[k1 + 1] >>> (i1 + 1) * 2 & 3;
                break;

            case 3:
                if (actorMode == 1)
                    i = enemyStats[k1 + 2];
                else if (actorMode == 2)
                    i = enemyStats[k1 + 3];
                if (difficultyLevel == 2) {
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
                case 0:
                    i = 0;
                    break;

                case 1:
                    i /= 4;
                    break;

                case 2:
                    i /= 2;
                    break;

                default:
                    return i;
            }
        }
        return i;
    }

    private static void setActorMode(int i) {
        if (i == 3)
            queueSound(soundIds[2], 1);
        else if (i == 4)
            queueSound(soundIds[1], 1);
        actorMode = i;
        actorModeTime = 0;
        animFrame = 1;
        if (i >= 1 && i <= 3) {
            if (enemyType == 4 && i == 2)
                actorAnim = 12;
            else
                actorAnim = moveDirs[enemyType * 3 + i - 1];
        }
    }

    private static void updateMovement(int paramDir, int velocity) {
        int i1 = movementKinds[enemyType];
        switch (paramDir) {
            case 0:
                if (i1 == 0 || i1 == 2 || i1 == 3) {
                    setActorMode(2);
                    // Reversing against the current facing steps to the neighbouring point and
                    // flips pathStep, so the enemy retraces its path.
                    if (velocity * actorFacing < 0 && !atPathEnd()) {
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
                        actorFacing = velocity <= 0 ? -1 : 1;
                }
                break;

            case 1:
                // Kind 2 leaves move type 2 for move type 1; kind 3 always switches to move type
                // 1.
                if (i1 == 2 ? actorMode == 2 : i1 == 3)
                    setActorMode(1);
                break;

            default:
                break;
        }
    }

    // -----------------------------------------------------------------
    // Levels / game state
    // -----------------------------------------------------------------
    public static long frameStart;
    public static int previousState = -1;
    public static boolean areaChanged;
    public static int[] tileMap;
    public static int stageProgress;
    public static int targetX;
    public static int targetY;

    public static int timerCount;
    public static int playerFlags;


    private static Animation[] actorSheets;


    private static final int[] kindRate = {0, 0, 1153416, 0, 1441792, 2883584, 0, 2883584, 1153416, 4685824, 1585958,
            4613730, 1441792, 0, 1153416, 0, 1153416, 2883584, 0, 0, 0, 1730146};
    private static final int[] kindGroup = {0, 1, 2, 3, 2, 2, 1, 1, 2, 0, 3};
    private static final byte[] kindDir = {1, -1, -1, -1, 1, -1, 1, -1, -1, -1, 1};

    private static Sprite effectSheet;
    private static final int[] effectSpeeds = {4325376, 4613730, 5190438, 4325376, 4613730, 5190438, 4325376, 4613730,
            5190438, 4325376, 4613730, 5190438, 5767168};
    private static final int[] effectLifetimes = {550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 550, 850, 1200, 800};
    private static final byte[] effectHalfSizes = {2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 4};

    public static Animation[] pickupSheets;
    private static Animation collectSheet;

    // -----------------------------------------------------------------
    // Key sequences
    // -----------------------------------------------------------------
    private static final int[][] keySequences = {{0, 512, 32, 512, 16, 128, 16, 4, 128}};

    private static Animation[] switchSheets;

    private static Animation blockSheet;
    public static int hudFrame;
    public static Sprite worldSprite;

    // -----------------------------------------------------------------
    // Actors
    // -----------------------------------------------------------------

    private static void damageActor(int side, int damage) {
        if (damage <= 0 || actorMode != 1 && actorMode != 2) return;
        airTime -= damage;
        setActorMode(3);
        if (side == 0) return;

        // currentPath holds x,y pairs and pathIndex is always even. Stepping past either end
        // wraps to the other end.
        if (side * actorFacing > 0 && !atPathEnd()) {
            int next = pathIndex + pathStep;
            if (next < 0) {
                next = currentPath.length - 2;
            } else if (next == currentPath.length) {
                next = 0;
            }

            // The path is reversed only if the next waypoint has a different x, so a purely
            // vertical segment keeps its order.
            if (currentPath[pathIndex] != currentPath[next]) {
                pathIndex = next;
                pathStep = -pathStep;
            }
        }

        actorFacing = side > 0 ? -1 : 1;
    }

    private static void updateActors() {
        setHitBox(2, playerPixelX, playerPixelY);

        // Actor records are 18 ints. Each pass restores one into the statics, updates it and saves
        // it back, so nothing outside the pair may keep the statics.
        for (int i = enemyData.length - 18; i >= 0; i -= 18) {
            if (enemyData[i] == 4) continue;
            restoreActor(i);

            if (actorMode != 0) {
                animFrame = actorSheets[actorAnim].update(animFrame, GameBase.frameDelta);
                if (actorMode == 1 && computeHitbox(2)
                        && enemyBoxLeft <= hitRight && enemyBoxRight >= hitLeft
                        && enemyBoxTop <= hitBottom && enemyBoxBottom >= hitTop) {
                    updateMovement(0, playerPixelX - actorX);
                }
                if (!stationary) {
                    moveAlongPath();
                }
            }
            updateActorMode(i);
            saveActor(i);
        }
    }

    private static void drawActors() {
        for (int i = enemyData.length - 18; i >= 0; i -= 18) {
            int act = enemyData[i];
            if (act == 4 || act == 0) continue;
            restoreActor(i);

            if (enemyType != 9) {
                drawShadow(actorX, actorY);
            }

            if ((tileMask & visibleRegionMask) == 0) continue;

            computeHitbox(0);
            // cameraLeft is subtracted from x and cameraTop from y, so this tests the box against the
            // horizontal and vertical clip ranges.
            if (enemyBoxLeft <= cameraRight && enemyBoxRight >= cameraLeft && enemyBoxTop <= cameraBottom && enemyBoxBottom >= cameraTop) {
                int dir = kindDir[enemyType];
                // Kind 6 ignores the actor's facing and always uses its fixed kindDir.
                if (enemyType != 6) {
                    dir *= actorFacing;
                }
                actorSheets[actorAnim].draw(animFrame, sprites[frameMap[enemyType]], actorX - cameraLeft, actorY - cameraTop, dir < 0 ? 4 : 0);
            }
        }
    }

    /**
     * Bounds in record slots 14..17 decide visibility, and only for actors whose flags match
     * visibleRegionMask. Modes run 0 dormant, 1 and 2 active, 3 hit, and 4 removed; every loop skips 4.
     */
    private static void updateActorMode(int off) {
        boolean onScreen = false;
        if ((tileMask & visibleRegionMask) != 0) {
            int x1 = enemyData[off + 14];
            int y1 = enemyData[off + 15];
            int x2 = enemyData[off + 16];
            int y2 = enemyData[off + 17];
            onScreen = x1 <= cameraRight && y1 >= cameraLeft && x2 <= cameraBottom && y2 >= cameraTop;
        }

        offscreenTime = onScreen ? 0 : offscreenTime + GameBase.frameDelta;
        int subBefore = actorModeTime;
        actorModeTime += GameBase.frameDelta;

        int group = kindGroup[enemyType];
        // The low two bits of a frame being zero is where the code treats an animation as
        // finished. Sprites and balls use the same test.
        int phase = animFrame & 3;

        switch (actorMode) {
        case 0:
            if (onScreen) {
                setActorMode(1);
            }
            break;

        case 1:
            // An actor goes dormant again after 2000 of accumulated idle time off screen.
            if (!onScreen && offscreenTime >= 2000) {
                setActorMode(0);
            } else if (group == 3 && subBefore / 2000 != actorModeTime / 2000) {
                actorFacing = -actorFacing;
            }
            break;

        case 2:
            if (group == 0) {
                if (phase == 0) setActorMode(1);
            } else if (enemyType == 4 && actorAnim == 12 && phase == 0) {
                actorAnim = 10;
                animFrame = 1;
            }
            break;

        case 3:
            // With airTime left, the hit animation returns the actor to mode 1. Otherwise it is
            // removed once 400 has passed in mode 3.
            if (airTime > 0) {
                if (phase == 0) setActorMode(1);
            } else if (actorModeTime >= 400) {
                setActorMode(4);
                if (getAreaKind() == 7) {
                    levelEndTimer = 1000;
                }
            }
            break;
        }
    }

    private static void moveAlongPath() {
        if (actorMode != 1 && actorMode != 2) return;
        if (enemyType == 4 && actorMode == 2 && actorAnim == 12) return;

        // kindRate holds two rates per kind, indexed enemyType*2 + actorMode - 1, so mode 1 reads the
        // even slot and mode 2 the odd slot; 11 kinds need 22 entries. A zero rate leaves the
        // actor still.
        int speed = kindRate[(enemyType * 2) + actorMode - 1];
        if (speed == 0) return;

        int from, to;
        int next = pathIndex + pathStep;
        if (next == currentPath.length) {
            next = 0;
        } else if (next < 0) {
            next = currentPath.length - 2;
        }

        from = currentPath[pathIndex] << 16;
        to   = currentPath[next] << 16;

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
            actorFixedX += step * dirX;
            if (dirX > 0 && actorFixedX > to || dirX < 0 && actorFixedX < to) {
                actorFixedX = to;
                moved = true;
            }
            // Adding 32768 before the shift rounds to the nearest pixel, e.g. 0x18000 (1.5)
            // becomes 2.
            actorX = actorFixedX + 32768 >> 16;
            actorFacing = dirX;
        } else {
            from = currentPath[pathIndex + 1] << 16;
            to   = currentPath[next + 1] << 16;
            int dirY = to - from;
            if (dirY < 0) {
                dirY = -1;
            } else {
                if (dirY <= 0) dirY = 0;
                else dirY = 1;
            }

            actorFixedY += step * dirY;
            if (dirY > 0 && actorFixedY > to || dirY < 0 && actorFixedY < to) {
                actorFixedY = to;
                moved = true;
                // A path of a single waypoint pair turns the actor around on each vertical
                // arrival.
                if (currentPath.length == 4) {
                    actorFacing = -actorFacing;
                }
            }
            actorY = actorFixedY + 32768 >> 16;
        }

        if (moved) {
            pathIndex = next;
            // Reaching either end waypoint, index 0 or length - 2, notifies updateMovement.
            if (next == 0 || next == currentPath.length - 2) {
                updateMovement(1, 0);
            }
        }
    }

    private static boolean atPathEnd() {
        if (pathIndex == 0) {
            return actorX == currentPath[0] && actorY == currentPath[1];
        } else if (pathIndex == currentPath.length - 2) {
            return actorX == currentPath[currentPath.length - 2] && actorY == currentPath[currentPath.length - 1];
        }
        return false;
    }

    // -----------------------------------------------------------------
    // Effects (bullets)
    // -----------------------------------------------------------------

    private static void initEffects() throws IOException {
        effectSheet = loadSprite(136, null, null, false, true);
        effectData = new int[21];
        effectCount = 0;
    }

    private static void releaseEffects() {
        effectSheet = null;
        effectData = null;
    }

    private static void clearEffectRecords() {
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
        int hw = effectHalfSizes[idx] & 255;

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
        int speed = effectSpeeds[bulletType] * dir;
        // Area kind 2 adds a fixed extra speed to every bullet type.
        if (getAreaKind() == 2) {
            speed = (4757896 + effectSpeeds[bulletType]) * dir;
        }
        effectData[effOff++] = 1;
        effectData[effOff++] = bulletType;
        // Spawns 17 pixels plus half the frame width ahead in the facing direction, kept in 16.16.
        effectData[effOff++] = ((17 + (effectSheet.getWidth(bulletType) / 2)) * dir << 16) + bx;
        effectData[effOff++] = speed;
        // by is 16.16. 720896 is 11 << 16, so the shot sits 11 pixels higher, rounded to a whole
        // pixel.
        effectData[effOff++] = (by - 720896 + 32768 >> 16);
        effectData[effOff++] = effectLifetimes[bulletType];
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
            // snapOffset and is removed.
            int hit = castRay(effectData[i + 4], px, nx, 1, true);
            if (hit != 0) {
                nextPos = (px + snapOffset) << 16;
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

            int sx = (effectData[i + 2] + 32768 >> 16) - cameraLeft;
            int sy = effectData[i + 4] - cameraTop;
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

    private static void initPickups() throws IOException {
        int[] bitmaps = {78, 76, 77, 85, 79, 81, 83, 82, 80, 84, 86, 86, 86, 86};
        pickupSheets = new Animation[14];
        // Sprite records are 5 ints: mode (0 gone, 1 placed, 2 collect animation), type, frame,
        // spawnPositions index and tile mask. pickupCount must equal the number of spawnKinds values
        // 1..14, or the writes run past the array.
        pickupData = new int[pickupCount * 5];
        int off = 0;

        for (int i = 0; i < spawnKinds.length; i++) {
            int idx = spawnKinds[i] - 1;
            if (idx < 0 || idx >= 14) continue;

            int start = off;
            pickupData[off++] = 1;
            pickupData[off++] = idx;
            pickupData[off++] = 1;
            // Stores the spawnPositions index already doubled. setSwitchBounds instead doubles its tile index
            // when reading.
            pickupData[off++] = i << 1;

            setPickupBounds(start);
            pickupData[off++] = getRegionMask(pickupLeft, pickupRight, pickupTop, pickupBottom);

            if (pickupSheets[idx] == null) {
                pickupSheets[idx] = Animation.load(bitmaps[idx], 1);
                // Types 10..13 share one sheet, so the first of them to load fills all four slots.
                if (idx >= 10) {
                    Animation shared = pickupSheets[idx];
                    pickupSheets[10] = shared;
                    pickupSheets[11] = shared;
                    pickupSheets[12] = shared;
                    pickupSheets[13] = shared;
                }
            }
        }
        collectSheet = Animation.load(90, 0);
    }

    private static void resetPickups() {
        for (int i = pickupData.length - 5; i >= 0; i -= 5) {
            if (isCollectedPickup(i)) {
                pickupData[i] = 0;
            } else {
                pickupData[i] = 1;
                pickupData[i + 2] = 1;
            }
        }
    }

    /**
     * True when the sprite is one of the four recorded for group currentLevel. Type 9 never counts, so
     * resetPickups hides only recorded sprites of other types.
     */
    private static boolean isCollectedPickup(int off) {
        if (storySaveExists) {
            for (int j = 0; j < 4; j++) {
                if (pickupData[off + 1] == 9) return false;
                if (off == collectedPickups[currentLevel * 4 + j]) return true;
            }
        }
        return false;
    }

    private static void releasePickups() {
        pickupData = null;
        pickupSheets = null;
        collectSheet = null;
    }

    private static void setPickupBounds(int off) {
        int frame = pickupData[off + 3];
        pickupX = spawnPositions[frame++];
        pickupY = spawnPositions[frame];

        // Types 10 and up get a 14x26 box centred on the frame offset. The rest get 14x14.
        if (pickupData[off + 1] >= 10) {
            pickupLeft = -7;
            pickupRight = 7;
            pickupTop = -13;
            pickupBottom = 13;
        } else {
            pickupLeft = -7;
            pickupRight = 7;
            pickupTop = -7;
            pickupBottom = 7;
        }

        pickupLeft += pickupX;
        pickupRight += pickupX;
        pickupTop += pickupY;
        pickupBottom += pickupY;
    }

    private static void collectPickup(int off) {
        pickupData[off] = 2;
        pickupData[off + 2] = 1;

        if (pickupData[off + 1] < 3 || pickupData[off + 1] > 9) return;

        int found = 0;
        // Types 3..9 are recorded in the first free (-1) slot of the group. The loop stops after
        // filling one, and a full group records nothing.
        for (int j = 0; j < 4 && found != -1; j++) {
            int slot = currentLevel * 4 + j;
            found = collectedPickups[slot];
            if (found == -1) {
                collectedPickups[slot] = off;
            }
        }
    }

    private static void animatePickups() {
        for (int i = pickupData.length - 5; i >= 0; i -= 5) {
            int mode = pickupData[i];
            // Placed sprites off the current layers are not animated, but collect animations
            // always run until they end and clear the slot.
            if (mode == 0 || mode == 1 && (visibleRegionMask & pickupData[i + 4]) == 0) continue;

            int idx = pickupData[i + 1];
            Animation sheet = mode == 2 ? collectSheet : pickupSheets[idx];
            int anim = sheet.update(pickupData[i + 2], GameBase.frameDelta);
            pickupData[i + 2] = anim;

            if (mode == 2 && (anim & 3) == 0) {
                pickupData[i] = 0;
            }
        }
    }

    private static void drawPickups() {
        for (int i = pickupData.length - 5; i >= 0; i -= 5) {
            int mode = pickupData[i];
            if (mode == 0 || (visibleRegionMask & pickupData[i + 4]) == 0) continue;

            setPickupBounds(i);
            if (pickupLeft > cameraRight || pickupRight < cameraLeft || pickupTop > cameraBottom || pickupBottom < cameraTop) continue;

            int idx = pickupData[i + 1];
            Animation sheet = mode == 2 ? collectSheet : pickupSheets[idx];
            sheet.draw(pickupData[i + 2], worldSprite, pickupX - cameraLeft, pickupY - cameraTop, 0);
        }
    }

    // -----------------------------------------------------------------
    // Key sequences
    // -----------------------------------------------------------------

    private static void resetKeySequences() {
        for (int i = 0; i < keySequences.length; i++) {
            keySequences[i][0] = 0;
        }
    }

    private static void checkKeySequences() {
        // keySequences[i][0] is the progress index and the rest are expected key masks. Any press
        // without the expected bit restarts the row. Completing the last mask calls applyKeySequence and
        // restarts it too.
        if (GameCanvas.keyState == 0) return;

        for (int i = 0; i < keySequences.length; i++) {
            int pos = keySequences[i][0];
            int val = keySequences[i][pos + 1];

            if ((GameCanvas.keyState & val) != 0) {
                keySequences[i][0] = ++pos;
                if (pos != keySequences[i].length - 1) {
                    continue;
                }
                applyKeySequence(i);
            }

            keySequences[i][0] = 0;
        }
    }

    private static void applyKeySequence(int idx) {
        // In state 18 only sequence 0 is honoured. The sound is skipped there, but the offset is
        // always queued.
        if (gameState == 18 && idx != 0) return;

        switch (idx) {
        case 0:
            resetGame();
            unlockedAreas = 32767;
            completedAreas = 0;
            itemProgress = 89303040;
            selectedItem = 0;
            storySaveExists = true;
            saveGame();
            gameCompleted = true;
            challengeUnlocked = true;
            cheatUsed = true;
            saveSettings();
            if (gameState == 18) {
                nextScreen = 18;
            }
            break;
        }

        if (gameState != 18) {
            queueSound(soundIds[7], 1);
        }
        queueVibration(300);
    }

    // -----------------------------------------------------------------
    // Switches
    // -----------------------------------------------------------------

    private static void initSwitches() throws IOException {
        // Switch records are 5 ints: state (0 idle, 1 animating, 2 done), type, frame, tile index
        // and tile mask. Values 20..69 map ten per type to types 0..4, and switchCount must match
        // their number.
        switchData = new int[switchCount * 5];
        switchSheets = new Animation[5];
        int[] ballBitmaps = {72, 69, 71, 70, 68};
        int off = 0;

        for (int i = 0; i < spawnKinds.length; i++) {
            byte val = spawnKinds[i];
            if (val < 20 || val > 69) continue;

            int idx = (val - 20) / 10;
            int start = off;

            switchData[off++] = 0;    // state off
            switchData[off++] = idx;  // type
            switchData[off++] = 0;    // animation frame
            switchData[off++] = i;    // tile index

            setSwitchBounds(start);
            switchData[off++] = getRegionMask(switchLeft, switchRight, switchTop, switchBottom);

            if (switchSheets[idx] == null) {
                switchSheets[idx] = Animation.load(ballBitmaps[idx], 0);
            }
        }
    }

    private static void releaseSwitches() {
        switchData = null;
        switchSheets = null;
    }

    private static void activateSwitch(int idx) {
        queueSound(soundIds[7], 1);
        switchData[idx + 0] = 1;
        switchData[idx + 2] = 1;
    }

    private static void setSwitchBounds(int off) {
        int frame = switchData[off + 3] << 1;
        switchX = spawnPositions[frame++];
        switchY = spawnPositions[frame];
        // The box spans x-10..x+20 and y-10..y+6. switchRight serves as its right edge.
        switchLeft = switchX - 10;
        switchRight = switchX + 20;
        switchTop = switchY - 10;
        switchBottom = switchY + 6;
    }

    private static void updateSwitches() {
        for (int i = switchData.length - 5; i >= 0; i -= 5) {
            if (switchData[i] != 1) continue;

            int anim = switchData[i + 2];
            int val = switchSheets[switchData[i + 1]].update(anim, GameBase.frameDelta);
            // When the animation ends the switch becomes state 2 and its tile effect is applied
            // once.
            if ((val & 3) == 0) {
                switchData[i + 0] = 2;
                applySwitch(i);
            }
            switchData[i + 2] = val;
        }
    }

    private static void finishSwitches() {
        for (int i = switchData.length - 5; i >= 0; i -= 5) {
            if (switchData[i] != 1) continue;

            switchData[i] = 2;
            // Advancing by 60000 at once forces any running animation to finish before the tile
            // effect.
            switchData[i + 2] = switchSheets[switchData[i + 1]].update(switchData[i + 2], 60000);
            applySwitch(i);
        }
    }

    private static void drawSwitches() {
        for (int i = switchData.length - 5; i >= 0; i -= 5) {
            if ((visibleRegionMask & switchData[i + 4]) == 0) continue;

            setSwitchBounds(i);
            if (switchLeft > cameraRight || switchRight < cameraLeft || switchTop > cameraBottom || switchBottom < cameraTop) continue;

            switchSheets[switchData[i + 1]].draw(switchData[i + 2], worldSprite, switchX - cameraLeft, switchY - cameraTop, 0);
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

        for (int i = 0; i < zoneKinds.length; i++) {
            // The mask reads the kind as unsigned.
            int idx = zoneKinds[i] & 255;
            if (idx < 20 || idx > 69) continue;

            // zoneRects has four shorts per entry: x, y, an unused third value, then height.
            int p = i << 2;
            int tx = zoneRects[p++];
            int ty = zoneRects[p++];
            p++;
            int th = zoneRects[p];

            int col = tileX(tx);
            int rowStart = tileY(ty);
            int rowEnd = tileY((ty + th) - 1);

            // Standing blocks mark their tiles as 1. openBlock sets them back to 0.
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
            blockData[off++] = getRegionMask(blockLeft, blockRight, blockTop, blockBottom);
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

    private static void openBlock(int idx) {
        blockData[idx] = 1;
        int col = blockData[idx + 5];
        int rowStart = blockData[idx + 6];
        int rowEnd = blockData[idx + 7];

        for (int row = rowStart; row <= rowEnd; row++) {
            setTile(col, row, 0);
        }
        addFlash(0);
    }

    private static void updateBlocks() {
        for (int i = blockData.length - 9; i >= 0; i -= 9) {
            // Only standing blocks (state 0) animate and draw.
            if (blockData[i] != 0) continue;

            int anim = blockData[i + 1];
            anim = blockSheet.update(anim, GameBase.frameDelta);
            blockData[i + 1] = anim;
        }
    }

    private static void drawBlocks() {
        for (int i = blockData.length - 9; i >= 0; i -= 9) {
            if (blockData[i] != 0 || (visibleRegionMask & blockData[i + 8]) == 0) continue;

            loadBlock(i);
            if (blockLeft > cameraRight || blockRight < cameraLeft || blockTop > cameraBottom || blockBottom < cameraTop) continue;

            blockSheet.draw(blockData[i + 1], worldSprite, blockData[i + 3] - cameraLeft, blockData[i + 4] - cameraTop, 0);
        }
    }

	private static final int MAX_PLATFORM_X = 280;

	private static final int MIN_PLATFORM_X = 28;

	public static long lastFrameTime;











	public static int levelIndex = 1;

	public static int[] itemCounts;

	public static int[] stringOffsets;
























	public static int levelTime;







	private static Animation updraftSheet;









	private static Animation[] markerSprites;

	public static int[] particleTable;

	public static int[] flashTable;


	private static Animation[] particleSheets;

	private static Sprite groundEffectSprite;

	private static Animation shadowSheet;

	private static Animation landingAnim;

	private static int landingFrame;




	private static Sprite hudSheet;

	private static boolean hudNeedsRedraw;

	private static int[] hudShownValues;


















	public static int cloudOffsetY;




	public static int gateY;

	public static int exitX;

	public static int exitY;

	public static int exitState;

	public static int guardianMode;

	public static int[] guardianPos;

	public static int guardianStartY;

	public static int moveTargetX;

	public static int moveTargetY;

	public static int moveTime;

	public static int moveDuration;


	public static int guardianEnergy;

	public static boolean swinging;

	public static int swingAmplitude;

	public static boolean guardianHidden;

	public static boolean shakingInPlace;

	public static boolean directionRight;

	public static int hitShakeTime;

	// 7 ints per object: state, frame, block index, centre x, bottom y, tile mask of the block, tile mask of the sprite
	private static void initUpdrafts()
		throws IOException
	{
		updraftSheet = Animation.load(92, 1);
		// The table is sized for updraftCount objects, so more blocks of kind 120 to 169 than that
		// overflow the array.
		updraftTable = new int[7*updraftCount];

		int i = 0;
		
		for (int zone=-1,kind;++zone<zoneKinds.length;)
			if ((kind=zoneKinds[zone]&0xFF) >= 120 && kind <= 169)
			{
				int start = i;
				updraftTable[i++] = 0;
				updraftTable[i++] = 0;
				updraftTable[i++] = zone;
				
				// Mode 1 reads slot 2, so the block index must be written first, and the sprite
				// bounds below need slots 3 and 4 in turn. These calls overwrite updraftLeft, updraftRight,
				// updraftTop and updraftBottom as scratch.
				setUpdraftBounds(start, 1);
				
				// This is the centre of the block: left 100 and right 143 give 121.
				updraftTable[i++] = updraftLeft+((updraftRight-updraftLeft)>>1);
				updraftTable[i++] = updraftBottom;
				updraftTable[i++] = getRegionMask(updraftLeft, updraftRight, updraftTop, updraftBottom);
				
				setUpdraftBounds(start, 0);
				
				updraftTable[i++] = getRegionMask(updraftLeft, updraftRight, updraftTop, updraftBottom);
			}
	}
	
	private static void releaseUpdrafts()
	{
		updraftTable = null;
		updraftSheet = null;
	}
	
	// mode 0: bounds of the sprite, mode 1: bounds of the block it stands on
	private static void setUpdraftBounds(int index, int mode)
	{
		switch (mode)
		{
		default:
			return;
		case 0:
			int x = updraftTable[index+3];
			int y = updraftTable[index+4];
			// The sprite box is 44 px wide, centred on x, and 29 px tall, ending at the bottom y.
			updraftLeft = x-22;
			updraftTop = y-29;
			updraftRight = x+22;
			updraftBottom = y;
			break;
		case 1:
			index = updraftTable[index+2]<<2;
			updraftLeft = zoneRects[index++];
			updraftTop = zoneRects[index++];
			// zoneRects holds 4 shorts per block: x, y, width and height. Right and bottom are
			// inclusive, so x 100 with width 44 ends at 143.
			updraftRight = updraftLeft+zoneRects[index++]-1;
			updraftBottom = updraftTop+zoneRects[index]-1;
		}
	}
	
	private static void activateUpdraft(int index)
	{
		updraftTable[index] = 1;
		updraftTable[index+1] = 1;
	}

	private static void animateUpdrafts()
	{
		// Starting at -7 makes the first step land on slot 0.
		for (int i=-7;(i+=7)<updraftTable.length;)
			if (updraftTable[i] != 0 && (visibleRegionMask&updraftTable[i+6]) != 0)
				updraftTable[i+1] = updraftSheet.update(updraftTable[i+1], GameBase.frameDelta);
	}
	
	private static void drawUpdrafts()
	{
		for (int i=-7;(i+=7)<updraftTable.length;)
			if (updraftTable[i] != 0 && (visibleRegionMask&updraftTable[i+6]) != 0)
			{
				setUpdraftBounds(i, 0);
				
				// Objects outside the camera rectangle, cameraLeft to cameraRight and cameraTop to
				// cameraBottom, are not drawn.
				if (updraftLeft <= cameraRight && updraftRight >= cameraLeft && updraftTop <= cameraBottom && updraftBottom >= cameraTop)
					updraftSheet.draw(updraftTable[i+1], worldSprite, updraftTable[i+3]-cameraLeft, updraftTable[i+4]-cameraTop, 0);
			}
	}

	// 4 ints per marker: state, frame, position index, tile mask
	private static void buildMarkers()
		throws IOException
	{
		markerSprites = new Animation[] { Animation.load(73, 1), Animation.load(74, 0), Animation.load(75, 1) };
		markerTable = new int[4*markerCapacity];

		int i = 0;
		
		for (int entry=-1,start;++entry<spawnKinds.length;)
			if (spawnKinds[entry] == 70)
			{
				start = i;
				markerTable[i++] = 0;
				markerTable[i++] = 1;
				markerTable[i++] = entry;
				
				setMarkerBounds(start);
				
				markerTable[i++] = getRegionMask(markerLeft, markerRight, markerTop, markerBottom);
			}
	}

	private static void releaseMarkers()
	{
		markerTable = null;
		markerSprites = null;
	}

	private static void setMarkerBounds(int index)
	{
		// spawnPositions holds x,y pairs, so position index n is read at 2n.
		index = markerTable[index+2]<<1;
		
		markerX = spawnPositions[index++];
		markerY = spawnPositions[index];
		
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
		for (int markerState,frame,index=markerTable.length;(index-=4)>=0;)
			if (((markerState=markerTable[index]) != 0 && markerState != 2) || (visibleRegionMask&markerTable[index+3]) != 0)
			{
				frame = markerTable[index+1];
				frame = markerSprites[markerState].update(frame, GameBase.frameDelta);
				
				// A marker in state 1 plays once and then rests in state 2 from frame 1. State 2
				// only animates while its layer is visible.
				if (markerState == 1 && (frame&0x03) == 0)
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
			if ((visibleRegionMask&markerTable[i+3]) != 0)
			{
				// The state doubles as the index into markerSprites, so it must stay in 0 to 2.
				setMarkerBounds(i);
				
				if (markerLeft <= cameraRight && markerRight >= cameraLeft && markerTop <= cameraBottom && markerBottom >= cameraTop)
					markerSprites[markerTable[i]].draw(markerTable[i+1], worldSprite, markerX-cameraLeft, markerY-cameraTop, 0);
			}
	}

	private static void initWorldSprites()
		throws IOException
	{
		groundEffectSprite = loadSprite(135, null, null, false, false);
		shadowSheet = Animation.load(103, 0);
		landingAnim = Animation.load(107, 0);
		worldSprite = loadSprite(132, null, null, false, false);
		particleSheets = new Animation[3];
		particleSheets[0] = Animation.load(87, 0);
		particleSheets[1] = Animation.load(89, 0);
		particleSheets[2] = Animation.load(91, 0);
		// 6 ints per particle: state, type, frame, x (16.16), velocity, y
		particleTable = new int[6*5];
		// 2 ints per timer: state, remaining time
		flashTable = new int[2*3];
	}

	private static void releaseWorldSprites()
	{
		groundEffectSprite = null;
		shadowSheet = null;
		landingAnim = null;
		worldSprite = null;
		particleTable = null;
		particleSheets = null;
		flashTable = null;
	}

	private static void clearParticlesAndFlashes()
	{
		for (int i=30;(i-=6)>=0;)
			particleTable[i] = 0;
		
		for (int i=6;(i-=2)>=0;)
			flashTable[i] = 0;
		
		landingFrame = 0;
	}

	private static void shiftParticles(int shift)
	{
		landingX += shift >> 16;
		
		for (int i=(particleTable.length-6);i>=0;i-=6)
			if (particleTable[i] != 0)
				particleTable[i+3] += shift;
	}

	private static void startLandingEffect(int x, int y)
	{
		landingFrame = 1;
		landingX = x;
		landingY = y;
	}

	private static void updateLandingEffect()
	{
		if (landingFrame != 0)
		{
			landingFrame = landingAnim.update(landingFrame, GameBase.frameDelta);
			
			if ((landingFrame&0x03) == 0)
				landingFrame = 0;
		}
	}

	private static void drawLandingEffect()
	{
		if (landingFrame != 0)
			landingAnim.draw(landingFrame, groundEffectSprite, landingX-cameraLeft, landingY-cameraTop, 0);
	}

	private static void drawShadow(int x, int y)
	{
		int startCol = tileX(x-9);
		int endCol = tileX(x+9);
		int startRow = tileY(y);
		int endRow = tileY(cameraTop+cameraHeight);
		int scanRow, tile;

		for (int i=startCol-1;++i<=endCol;)
		{
			boolean block = false;

			// The scan goes down from the row at y to the bottom of the view and stops at a tile
			// with bit 0x10. A tile with either of the low two bits set ends it as a hit.
			for (scanRow=startRow;scanRow<=endRow && ((tile=getTile(i, scanRow))&0x10) == 0;scanRow++)
				if ((tile&0x03) != 0)
				{
					block = true;
					break;
				}

			// A hit in the start row draws nothing. The sprite is clipped to that one 22 px
			// column, two tiles tall from one tile above the hit, and the clip returns to the full
			// screen afterwards.
			if (block && scanRow > startRow)
			{
				int colLeft = i*22-cameraLeft;
				int rowTop = scanRow*22-cameraTop;
				int drawX = x-cameraLeft;
				int clipTop = rowTop-22;

				// This keeps the clip from starting above viewportY.
				if (clipTop < viewportY)
					clipTop = viewportY;

				GameCanvas.graphics.setClip(colLeft, clipTop, 22, 44);
				shadowSheet.draw(1, groundEffectSprite, drawX, rowTop, 0);
				GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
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
				frame = particleSheets[type].update(frame, GameBase.frameDelta);
				
				// A frame whose low two bits are zero marks the end of a one-shot animation, the
				// same test that updateLandingEffect and updateMarkers use.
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
				particleSheets[particleTable[i+1]].draw(particleTable[i+2], worldSprite, ((particleTable[i+3]+(1<<15))>>16)-cameraLeft, particleTable[i+5]-cameraTop, 0);
	}

	/**
	 * The argument is stored as the remaining time, not as a state. With all three slots busy the
	 * call does nothing.
	 */
	private static void addFlash(int duration)
	{
		for (int i=6;(i-=2)>=0;)
			if (flashTable[i] == 0)
			{
				flashTable[i++] = 1;
				flashTable[i] = duration;
				break;
			}
	}

	private static void updateFlashes()
	{
		for (int i=6,state;(i-=2)>=0;)
			if ((state=flashTable[i]) != 0)
			{
				if (state == 1)
				{
					// State 1 counts the stored time down by frameDelta. State 2 lasts one update,
					// during which drawFlashes flashes the view white, and then the slot frees.
					if ((flashTable[i+1]-=GameBase.frameDelta) <= 0)
						state = 2;
				}
				else if (state == 2)
					state = 0;

				flashTable[i] = state;
			}
	}

	private static void drawFlashes()
	{
		GameCanvas.graphics.setColor(0xFFFFFFFF);
		
		for (int i=6;(i-=2)>=0;)
			if (flashTable[i] == 2)
				GameCanvas.graphics.fillRect(0, 0, cameraWidth-1, cameraHeight-1);
	}

	private static void initHud()
		throws IOException
	{
		hudSheet = loadSprite(130,
			new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0x0F },
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x04 }, false, true);
		
		hudDirty = true;
		hudNeedsRedraw = true;
		hudShownValues = new int[2];
	}

	private static void drawGameHud()
	{
		setViewport(1);
		// The static part is repainted only when flagged, and refreshHud sets the flag when
		// itemProgress or selectedItem change. The bars below are redrawn on every call.
		hudNeedsRedraw |= hudDirty;
		hudDirty = false;
		
		if (hudNeedsRedraw)
		{
			GameCanvas.graphics.setColor(0xFF000000);
			GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);

			drawSpriteAligned(hudSheet, 15, screenCenterX, 0, 24);
			drawSpriteAligned(hudSheet, 16, screenCenterX, 0, 20);
			drawSpriteAligned(hudSheet, 0, screenCenterX-11, 14, 24);
			drawSpriteAligned(hudSheet, 1, screenCenterX+11, 14, 20);

			int[] flagIconX = { screenCenterX-58, screenCenterX-32, screenCenterX+32, screenCenterX+58 };
			
			for (int i=-1,anchor;++i<flagIconX.length;)
			{
				anchor = flagIconX[i] < screenCenterX ? 24 : 20;
				
				// itemProgress packs 2-bit fields. Bits 20 to 27 are four flags, one per icon, and
				// bits 10 to 17 below are four counts.
				if ((itemProgress&(0x03<<((10+i)<<1))) != 0)
					drawSpriteAligned(hudSheet, 2+i, flagIconX[i], 3, anchor);
			}

			int[] countIconX = { screenCenterX-69, screenCenterX-69+17, screenCenterX-43, screenCenterX-43+17, screenCenterX+43-17, screenCenterX+43, screenCenterX+69-17, screenCenterX+69 };
			
			for (int i=-1,anchor,count;++i<countIconX.length;)
			{
				anchor = countIconX[i] < screenCenterX ? 24 : 20;
				// Each count feeds two slots: the even slot shows when the count is above 0, the
				// odd one when it is above 1. Slot 5 reads bits 14 and 15.
				count = (itemProgress>>((i/2+5)<<1))&0x03;
				
				if ((i%2 == 0 && count > 0) || (i%2 != 0 && count > 1))
					drawSpriteAligned(hudSheet, 6+(i>>1), countIconX[i], 10, anchor);
			}

			if (selectedItem != -1)
				drawSpriteAligned(hudSheet, 10+selectedItem, screenCenterX, 13, 3);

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
		final int energyBarLeft = screenCenterX+22;
		final int boostBarRight = screenCenterX-22;

		final int barY = 16;
		final int barH = 4;

		GameCanvas.graphics.setColor(0xFF664C69);
		GameCanvas.graphics.fillRect(energyBarLeft, barY, energyMaxWidth, barH);
		GameCanvas.graphics.setColor(0xFFE280F9);
		GameCanvas.graphics.fillRect(energyBarLeft, barY, energyWidth, barH);
		GameCanvas.graphics.setColor(0xFF8B36BA);
		GameCanvas.graphics.drawLine(energyBarLeft, barY, energyBarLeft-1+energyWidth, barY);
		GameCanvas.graphics.setColor(0xFF664C69);
		GameCanvas.graphics.fillRect(boostBarRight-boostMaxWidth, barY, boostMaxWidth, barH);
		GameCanvas.graphics.setColor(0xFFA3FC08);
		GameCanvas.graphics.fillRect(boostBarRight-boostWidth, barY, boostWidth, barH);
		GameCanvas.graphics.setColor(0xFF63AB0C);
		GameCanvas.graphics.drawLine(boostBarRight-boostWidth, barY, boostBarRight-1, barY);
	}

	private static void releaseHud()
	{
		hudSheet = null;
		hudShownValues = null;
	}

	private static void refreshHud()
	{
		if (hudShownValues[0] != itemProgress || hudShownValues[1] != selectedItem)
		{
			hudNeedsRedraw = true;
			hudShownValues[0] = itemProgress;
			hudShownValues[1] = selectedItem;
		}
	}

	private static void initFinalGuardian()
	{
		initGuardian(176, 143, 8);

		finalGuardianFrame = 1;
		beamFrame = 1;
		directionRight = true;
		
		setFinalGuardianMode(4);
		moveDuration = 1<<17;
		
		finalGuardianPhase = 0;
		vulnerableBreathItem = 0;
		beamStrikesLeft = 0;
	}

	private static void drawFinalGuardian()
	{
		if (guardianHidden)
			return;

		int screenX = guardianPos[0]-cameraLeft;
		int screenY = guardianPos[1]-cameraTop;
		// While hitShakeTime is positive, the x position shakes by -1 to 1.
		int shakenX = screenX+(hitShakeTime > 0 ? (screenRealMs%3)-1 : 0);

		drawSpriteAligned(finalGuardianSprite, 16, shakenX+1, 220-cameraTop, 10);
		// Frame n+count/2 is drawn as the counterpart of frame n, with the opposite anchor.
		drawSpriteAligned(finalGuardianSprite, 16+(finalGuardianSprite.frameCount>>1), screenX, 220-cameraTop, 6);
		drawSpriteAligned(finalGuardianSprite, 5, sidePartX-cameraLeft, sidePartY-cameraTop, 24);
		drawSpriteAligned(finalGuardianSprite, 4, topPartX-cameraLeft-(finalGuardianSprite.getWidth(3)>>1), topPartY-cameraTop, 24);
		drawSpriteAligned(finalGuardianSprite, 4+(finalGuardianSprite.frameCount>>1), topPartX-cameraLeft+(finalGuardianSprite.getWidth(3)>>1), topPartY-cameraTop, 20);
		drawSpriteAligned(finalGuardianSprite, 3, centerPartX-cameraLeft, centerPartY-cameraTop, 24);
		drawSpriteAligned(finalGuardianSprite, 3+(finalGuardianSprite.frameCount>>1), centerPartX-cameraLeft, centerPartY-cameraTop, 20);
		drawSpriteAligned(finalGuardianSprite, 2, leftPartX-cameraLeft, leftPartY-cameraTop, 20);
		drawSpriteAligned(finalGuardianSprite, 2+(finalGuardianSprite.frameCount>>1), rightPartX-cameraLeft, rightPartY-cameraTop, 24);
		drawSpriteAligned(finalGuardianSprite, 1, shadowX-cameraLeft, shadowY-cameraTop, 24);
		drawSpriteAligned(finalGuardianSprite, 1+(finalGuardianSprite.frameCount>>1), shadowX-cameraLeft, shadowY-cameraTop, 20);

		if (guardianMode == 3 || guardianMode == 11)
		{
			final int halfHeight = finalGuardianSprite.getHeight(0)>>1;

			GameCanvas.graphics.setColor(0xFF33AAFF);
			GameCanvas.graphics.fillRect(screenX-6, screenY-halfHeight, 13, (220-guardianPos[1])+halfHeight);

			int beamHalfWidth = randomRange(3, 5);

			GameCanvas.graphics.setColor(0xFFDDFFFF);
			GameCanvas.graphics.fillRect(screenX-beamHalfWidth, screenY-halfHeight, (beamHalfWidth<<1)+1, (220-guardianPos[1])+halfHeight);

			beamTopAnim.draw(beamFrame, finalGuardianSprite, screenX, screenY, 0);
			beamBottomAnim.draw(beamFrame, finalGuardianSprite, screenX, 220-cameraTop, 0);
		}

		// The copy drawn one px right with flag 4 goes first, so the plain copy lies over it.
		finalGuardianAnim.draw(finalGuardianFrame, finalGuardianSprite, shakenX+1, screenY-finalGuardianSprite.getHeight(0), 4);
		finalGuardianAnim.draw(finalGuardianFrame, finalGuardianSprite, shakenX, screenY-finalGuardianSprite.getHeight(0), 0);

		if (finalGuardianPhase == 0)
		{
			// For 150 ms of every 1200, the side sprite shows frame 4 instead of vulnerableBreathItem.
			weaknessFrame = screenTickMs%1200 < 150 ? weaknessAnim.getFrame(4) : weaknessAnim.getFrame(vulnerableBreathItem);
			weaknessAnim.draw(weaknessFrame, finalGuardianSprite, shakenX+1, screenY, 4);
			weaknessAnim.draw(weaknessFrame, finalGuardianSprite, shakenX, screenY, 0);
		}
	}

	private static void releaseFinalGuardian()
	{
		releaseGuardian();

		finalGuardianSprite = null;
		finalGuardianAnim = null;
		weaknessAnim = null;
		beamTopAnim = null;
		beamBottomAnim = null;
	}

	private static void updateFinalGuardian()
	{
		beginFrame();
		showGuardianHint(getString(79), getString(80));

		finalGuardianFrame = (guardianMode == 1 ? finalGuardianAnim.update(finalGuardianFrame, GameBase.frameDelta) : 1);
		
		if (guardianMode == 3 || guardianMode == 11)
			beamFrame = beamTopAnim.update(beamFrame, GameBase.frameDelta);

		if (0 == finalGuardianPhase)
			checkFinalGuardianShots();

		checkFinalGuardianAttack();
		checkFinalGuardianContact();

		// The first time guardianEnergy drops below zero it is refilled to 6, or 9 on skill level 2, and
		// mode 5 begins. The second time leads to mode 12.
		if (guardianEnergy < 0 && guardianMode != 12)
		{
			int next;

			if (finalGuardianPhase == 0)
			{
				finalGuardianPhase = 1;
				guardianEnergy = 6;

				if (difficultyLevel == 2)
					guardianEnergy += 3;

				next = 5;
			}
			else
				next = 12;

			setFinalGuardianMode(next);
		}

		switch (guardianMode)
		{
		default:
			break;
		case 0:
			if (guardianModeTime > 1000)
				setFinalGuardianMode(2);
			break;
		case 1:
			if (guardianModeTime > 1000)
				setFinalGuardianMode(3);
			break;
		case 2:
			if (moveTime > moveDuration)
			{
				modeStep++;
				
				// Mode 2 runs three moves of 0.5, 1.0 and 1.5 in 16.16 time, then moves on to mode
				// 1.
				if (modeStep == 1)
				{
					moveDuration = 65536;
					moveTargetY = 198;
				}
				else if (modeStep == 2)
				{
					moveDuration = 98304;
					moveTargetY = 110;
				}
				else
					setFinalGuardianMode(1);
				
				restartMove();
			}
			break;
		case 3:
			if (moveTime >= moveDuration)
			{
				setFinalGuardianMode(4);
				vulnerableBreathItem = (vulnerableBreathItem+1)%4;
			}
			break;
		case 4:
			if (moveTime >= moveDuration)
			{
				directionRight = !directionRight;
				moveTargetY = 143;
				moveDuration = 1<<18;

				moveTargetX = directionRight ? MAX_PLATFORM_X : MIN_PLATFORM_X;
					
				// Once fewer than 4000 ms remain before the switch to mode 0 at 8000, the sweep is
				// shortened so it ends in time.
				if (8000-guardianModeTime < 4000)
				{
					int timeLeft = 8000-guardianModeTime;
					// moveDuration is in 16.16 units where 1000 ms is 1<<16, so with 2000 ms left this
					// gives 131072. The target x is pulled in by the same fraction, 2000/8000 of
					// the way.
					moveDuration = (timeLeft<<16)/1000;
					moveTargetX = guardianPos[0]+(moveTargetX-guardianPos[0])*timeLeft/8000;
				}
				
				restartMove();
			}
			
			if (guardianModeTime > 8000)
				setFinalGuardianMode(0);
			break;
		case 5:
			if (guardianModeTime > 1000)
				setFinalGuardianMode(6);
			break;
		case 6:
			if ((!directionRight && playerPixelX > guardianPos[0]) || (directionRight && playerPixelX < guardianPos[0]))
				setFinalGuardianMode(7);
			break;
		case 7:
			// Mode 7 ends half-way through its move.
			if (moveTime >= moveDuration>>1)
			{
				quakeTime = 2000;
				quakeOffset = 13;
				setFinalGuardianMode(8);
			}
			break;
		case 8:
			if (guardianModeTime > 1500)
				setFinalGuardianMode(9);
			else if (1500-guardianModeTime < 750)
				guardianPos[1] = guardianStartY+(screenRealMs%3)-1;
			break;
		case 9:
			if (moveTime >= moveDuration)
				setFinalGuardianMode(beamStrikesLeft > 0 ? 10 : 6);
			break;
		case 10:
			if (moveTime >= moveDuration)
				setFinalGuardianMode(11);
			break;
		case 11:
			if (guardianModeTime > 500)
			{
				beamStrikesLeft--;
				setFinalGuardianMode(beamStrikesLeft > 0 ? 10 : 6);
			}
			break;
		case 12:
			// Each update in mode 12 adds a particle near the player. After 5000 ms the player is
			// marked dying and the next level starts.
			addParticle(2, guardianPos[0]+randomRange(-finalGuardianSprite.getWidth(0), finalGuardianSprite.getWidth(0)), guardianPos[1]+randomRange(-finalGuardianSprite.getHeight(0), 0), 0);
			updateBlink();
			
			if (guardianModeTime > 5000)
			{
				guardianHidden = true;
				completeLevel();
			}
		}

		updateFinalGuardianParts();
	}

	private static void setFinalGuardianMode(int newMode)
	{
		// The state timer and modeStep are reset before the per-mode setup, and finishModeChange runs
		// after it.
		beginModeChange();
		guardianMode = newMode;
		modeStep = 0;

		switch (guardianMode)
		{
		default:
			break;
		case 1:
			shakingInPlace = true;
			break;
		case 2:
			moveDuration = 1<<15;
			moveTargetY = 132;
			moveTargetX = guardianPos[0];
			break;
		case 3:
			moveDuration = 144179;
			
			if (playerPixelX < guardianPos[0])
			{
				moveTargetX = guardianPos[0]-117;
				directionRight = true;
			}
			else
			{
				moveTargetX = guardianPos[0]+117;
				directionRight = false;
			}
			
			// The target is 117 px away from the playerPixelX side, clamped to the platform range 28 to
			// 280.
			if (moveTargetX < MIN_PLATFORM_X)
				moveTargetX = MIN_PLATFORM_X;
			
			if (moveTargetX > MAX_PLATFORM_X)
				moveTargetX = MAX_PLATFORM_X;
			
			moveTargetY = 143;
			break;
		case 4:
			moveDuration = 1<<18;
			moveTargetY = 143;
			moveTargetX = directionRight ? MAX_PLATFORM_X : MIN_PLATFORM_X;
			swinging = true;
			swingAmplitude = 22;
			break;
		case 5:
			moveDuration = 1<<16;
			moveTargetY = 143;
			moveTargetX = guardianPos[0];
			break;
		case 6:
			moveDuration = 196608;
			moveTargetY = 143;
			
			if (playerPixelX < guardianPos[0])
			{
				moveTargetX = MIN_PLATFORM_X;
				directionRight = false;
			}
			else
			{
				moveTargetX = MAX_PLATFORM_X;
				directionRight = true;
			}
			
			swinging = true;
			swingAmplitude = 22;
			break;
		case 7:
			moveDuration = 78642;
			moveTargetX = guardianPos[0];
			// This mirrors y about the ground line at 220, so 143 becomes 297.
			moveTargetY = 440-guardianPos[1];
			break;
		case 9:
			moveDuration = 39321;
			moveTargetX = guardianPos[0];
			moveTargetY = 143;
			break;
		case 10:
			moveDuration = 39321;
			moveTargetX = playerPixelX;
			moveTargetY = 143;
			break;
		}

		finishModeChange();
	}

	public static int swingPhase;
	public static boolean fireReady;
	public static int fourthGuardianFrame;
	public static int layerBottomFrame;
	public static boolean isStuck;
	public static short[] auxTable;
	public static int[] indexTable;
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
	public static int rightPartLag;
	public static Animation thirdGuardianAnim;
	public static Animation fourthGuardianAnim;

	private static void checkFinalGuardianShots() {
		// effectData is walked in records of 7 ints from the last one down. Slot 0 equal to 1
		// marks a live effect and slot 1 holds its kind.
		for (int i = effectData.length - 7; i >= 0; i -= 7) {
			if (effectData[i] != 1)
				continue;
			computeEffectBounds(i);
			// Player box: 13 px wide starting 6 px left of guardianPos[0], spanning from 126 px
			// above guardianPos[1] down to guardianPos[1].
			int pwX1 = guardianPos[0] - 6;
			int pwY1 = guardianPos[1] - 126;
			int pwX2 = pwX1 + 13;
			int pwY2 = guardianPos[1];
			if (boxX1 > pwX2 || boxX2 < pwX1 || boxY1 > pwY2 || boxY2 < pwY1)
				continue;
			// The kind is read before removeEffect(i, true) so it does not depend on what the
			// removal leaves in the record.
			int kind = effectData[i + 1];
			
			removeEffect(i, true);
			// Kinds 0..11 come in groups of three and kind 12 always applies. finalGuardianShotDamage gives 1, 2
			// or 3 by place in the group and 3 for kind 12, so kind must stay within 0..12.
			if (kind / 3 == vulnerableBreathItem || kind == 12) {
				guardianEnergy -= finalGuardianShotDamage[kind];
				hitShakeTime = 700;
				addFlashes(2);
				queueSound(soundIds[2], 1);
				fireReady = false;
				hintCooldown = 150000;
				continue;
			}
		}
	}

	private static void checkFinalGuardianAttack() {
		if (guardianMode == 12) {
			return;
		}
		if (!setHitBox(1, playerPixelX, playerPixelY)) {
			attackLanded = false;
			return;
		}
		// attackLanded latches one hit per contact. It clears only when setHitBox(1, ...) reports no
		// hit box.
		if (attackLanded) {
			return;
		}
		int waveX1 = guardianPos[0] - 6;
		int waveY1 = guardianPos[1] - 126;
		int waveX2 = waveX1 + 13;
		int waveY2 = guardianPos[1];
		
		if (hitLeft < waveX2 && hitRight > waveX1 && hitTop < waveY2 && hitBottom > waveY1) {
			triggerAction(13, 0);
			if (guardianMode == 8)
				beamStrikesLeft = 3;
			guardianEnergy--;
			attackLanded = true;
			hitShakeTime = 700;
			addFlashes(2);
			queueSound(soundIds[2], 1);
			isStuck = false;
		}
	}

	private static void checkFinalGuardianContact() {
		if (guardianMode == 12) {
			return;
		}
		setHitBox(2, playerPixelX, playerPixelY);
		int auraX1 = guardianPos[0] - 6;
		int auraY1 = guardianPos[1] - 126;
		int auraX2 = auraX1 + 13;
		int auraY2 = guardianPos[1];
		// Outside an overlap, or while attackLanded is set, modes 3 and 11 still take damage if the
		// hit box spans to within 3 px of the player's x.
		if (hitLeft > auraX2 || hitRight < auraX1 || hitTop > auraY2
				|| hitBottom < auraY1 || attackLanded) {
			if (guardianMode == 3 || guardianMode == 11) {
				if (hitLeft > guardianPos[0] + 3
						|| hitRight < guardianPos[0] - 3)
					return;
			} else
				return;
		}
		// 6553600 is 100 << 16. The push direction is the side of playerPixelX (pixels) from guardianPos.
		takeDamage(6553600 * difficultyLevel,
				playerPixelX - guardianPos[0]);
	}

	private static void updateFinalGuardianParts() {
		recordHistory();
		centerPartX = historyX(5);
		centerPartY = scaleBetween(220 - finalGuardianSprite.getHeight(3), 198 - finalGuardianSprite.getHeight(3), 2);
		centerPartY -= 22;
		leftPartX = historyX(5);
		leftPartX -= finalGuardianSprite.getWidth(3) + finalGuardianSprite.getWidth(2) - (finalGuardianSprite.getWidth(2) >> 2);
		leftPartY = scaleBetween(220 - finalGuardianSprite.getHeight(2) - finalGuardianSprite.getHeight(3),
				143 - finalGuardianSprite.getHeight(2) - finalGuardianSprite.getHeight(3), 15);
		leftPartY += 22;
		if (guardianMode == 1) {
			// In layout mode 1 the step shrinks by 3 per call down to 15. Any other mode resets it
			// to 29.
			rightPartLag -= 3;
			if (rightPartLag < 15) {
				rightPartLag = 15;
			}
		} else {
			rightPartLag = 29;
		}
		rightPartX = historyX(5);
		rightPartX += finalGuardianSprite.getWidth(3) + finalGuardianSprite.getWidth(2) - (finalGuardianSprite.getWidth(2) >> 2);
		rightPartY = scaleBetween(220 - finalGuardianSprite.getHeight(2) - finalGuardianSprite.getHeight(3),
				143 - finalGuardianSprite.getHeight(2) - finalGuardianSprite.getHeight(3), rightPartLag);
		rightPartY += 22;
		topPartX = historyX(5);
		topPartY = scaleBetween(165 - finalGuardianSprite.getHeight(3), 143 - finalGuardianSprite.getHeight(3), 5);
		sidePartX = historyX(8);
		sidePartX -= finalGuardianSprite.getWidth(3);
		sidePartY = scaleBetween(209 - finalGuardianSprite.getHeight(3), 187 - finalGuardianSprite.getHeight(3), 3);
		shadowX = guardianPos[0];
		shadowY = historyY(1);
		// shadowY is kept within 2 px above guardianPos[1], then raised a further 3 px.
		if (shadowY > guardianPos[1]) {
			shadowY = guardianPos[1];
		}
		if (guardianPos[1] - shadowY > 2) {
			shadowY = guardianPos[1] - 2;
		}
		shadowY -= 3;
	}

	// Interpolates from "from" towards "to" by how far historyY(index) lies below 220, over a span of 110.
	private static int scaleBetween(int from, int to, int framesBack) {
		// Scaling by 2000 before dividing keeps the fraction from truncating to 0. Example:
		// historyY(framesBack) = 165 gives (220-165)*2000/110 = 1000, so the result is from +
		// (to-from)*1000/2000, halfway. Below 110 the result goes past "to".
		return from + (to - from) * ((220 - historyY(framesBack)) * 2000 / 110) / 2000;
	}

	public static final int[] finalGuardianShotDamage = { 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3,
			3 };
	public static final int[] thirdGuardianShotDamage = { 1, 2, 3 };
	public static int spawnsLeft;
	public static int enemyMoveDuration[];
	public static boolean animating;
	public static int resetFlag2;
	public static boolean flagSet2;
	public static int[] enemyFrame;
	private static boolean canBite;

	private static void buildHintTriggers() {
		// Entries are triples {shown flag, block index, tile mask}. hintTriggerCount must equal the
		// number of blocks of kind 200..217, or the writes overrun or leave zeroed triples.
		hintTriggers = new int[hintTriggerCount * 3];
		int k = 0;
		for (int j = 0; j < zoneKinds.length; j++) {
			// Masking with 0xff turns the signed byte into 0..255. Without it, kinds 200..217
			// would read as negative and be skipped.
			int kind = zoneKinds[j] & 0xff;
			if (kind < 200 || kind > 217)
				continue;
			int start = k;
			hintTriggers[k++] = 0;
			hintTriggers[k++] = j;
			// setHintTriggerBounds reads hintTriggers[start + 1], so the block index must be stored before
			// this call.
			setHintTriggerBounds(start);
			hintTriggers[k++] = getRegionMask(triggerLeft, triggerRight, triggerTop,
					triggerBottom);
		}
	}

	private static void releaseHintTriggers() {
		hintTriggers = null;
	}

	private static void setHintTriggerBounds(int i) {
		// zoneRects holds 4 shorts per block: x, y, width, height. The edges stored are
		// inclusive, e.g. x 10 with width 5 gives triggerRight 14. triggerBottom receives the bottom
		// edge.
		int j = hintTriggers[i + 1] << 2;
		triggerLeft = zoneRects[j++];
		triggerTop = zoneRects[j++];
		triggerRight = (triggerLeft + zoneRects[j++]) - 1;
		triggerBottom = (triggerTop + zoneRects[j]) - 1;
	}

	private static void activateHintTrigger(int entry) {
		// Nothing happens if bit currentLevel of completedAreas is set.
		if ((completedAreas & 1 << currentLevel) != 0) {
			return;
		}
		// The entry is marked shown before the text is built, even when no text results.
		hintTriggers[entry] = 1;
		String text=null;
		switch (zoneKinds[hintTriggers[entry + 1]] & 0xff) {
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
			messageReturnScreen = 0;
			message = text;
		}
		// Each case clears one bit of disabledMask: -2 clears bit 0, -17 bit 4, -33 bit 5 and -129
		// bit 7. Kind 208 instead resets hintShown.
		switch (zoneKinds[hintTriggers[entry + 1]] & 0xff) {
		case 200:
			disabledMask &= -2;
			return;

		case 201:
			disabledMask &= -17;
			return;

		case 205:
			disabledMask &= -33;
			return;

		case 208:
			hintShown = false;
			break;

		case 210:
			disabledMask &= -129;
			return;
		}
	}

	private static void resetHintTriggers() 
	{
		// Only the shown flags are cleared. Block indices and masks stay as built.
		for (int i = 0; i < hintTriggers.length; i += 3)
			hintTriggers[i] = 0;

	}

	private static void initThirdGuardian() {
		initGuardian(176, 143, 5);
		thirdGuardianFrame = 1;
		fireFrame = 1;
		thirdGuardianAnim = idleAnim;
		animating = false;
		setThirdGuardianMode(0);
		attackHitsLeft = 1;
		updateThirdGuardianParts();
		spawnsLeft = 5;
	}

	private static void drawThirdGuardian() {
		if (guardianHidden) {
			return;
		}
		int shakenCameraLeft = cameraLeft;
		if (hitShakeTime > 0) {
			// While hitShakeTime runs, the parts and enemies shift by screenRealMs % 3 - 1 (-1, 0 or 1 for
			// non-negative screenRealMs). The player animation keeps cameraLeft and does not shake.
			shakenCameraLeft += screenRealMs % 3 - 1;
		}
		drawSpriteAligned(thirdGuardianSprite, 4, (tailX - shakenCameraLeft) + 1, 220 - cameraTop, 10);
		// Each part is drawn twice: frame n, then its partner n + frameCount/2 from the second
		// half of the sheet.
		drawSpriteAligned(thirdGuardianSprite, 4 + (thirdGuardianSprite.frameCount >> 1), tailX - shakenCameraLeft, 220 - cameraTop, 6);
		drawSpriteAligned(thirdGuardianSprite, 3, bodyLeftX - shakenCameraLeft, bodyBottomY - cameraTop, 40);
		drawSpriteAligned(thirdGuardianSprite, 3 + (thirdGuardianSprite.frameCount >> 1), bodyRightX - shakenCameraLeft, bodyBottomY - cameraTop, 36);
		drawSpriteAligned(thirdGuardianSprite, 2, tailX - shakenCameraLeft, tailY - cameraTop, 24);
		drawSpriteAligned(thirdGuardianSprite, 2 + (thirdGuardianSprite.frameCount >> 1), tailX - shakenCameraLeft, tailY - cameraTop, 20);
		for (int i = 0; i < 3; i++) {
			// enemyState -1 is a free slot, 0 draws the still frame 9, and 1 plays thirdGuardianEnemyAnim.
			if (enemyState[i] == -1) {
				continue;
			}
			if (enemyState[i] == 1) {
				thirdGuardianEnemyAnim.draw(enemyFrame[i], thirdGuardianEnemySprite, enemyX[i] - shakenCameraLeft, enemyY[i] - cameraTop, 0);
			} else {
				drawSpriteAligned(thirdGuardianEnemySprite, 9, enemyX[i] - shakenCameraLeft, enemyY[i] - cameraTop, 33);
			}
		}

		thirdGuardianAnim.draw(thirdGuardianFrame, thirdGuardianSprite, guardianPos[0] - cameraLeft, guardianPos[1] - cameraTop, 0);
		thirdGuardianAnim.draw(thirdGuardianFrame, thirdGuardianSprite, guardianPos[0] - cameraLeft, guardianPos[1] - cameraTop, 4);
		if (guardianMode == 7) {
			fireAnim.draw(fireFrame, thirdGuardianSprite, guardianPos[0] - cameraLeft, guardianPos[1] - cameraTop, 0);
		}
		drawSpriteAligned(thirdGuardianSprite, 0, legX - shakenCameraLeft, legY - cameraTop, 24);
		drawSpriteAligned(thirdGuardianSprite, 0 + (thirdGuardianSprite.frameCount >> 1), legX - shakenCameraLeft, legY - cameraTop, 20);
	}

	private static void releaseThirdGuardian() {
		releaseGuardian();
		thirdGuardianSprite = null;
		idleAnim = null;
		walkAnim = null;
		flyAnim = null;
		hitAnim = null;
		thirdGuardianAnim = null;
		thirdGuardianEnemySprite = null;
		thirdGuardianEnemyAnim = null;
	}

	private static void updateThirdGuardian() {
		beginFrame();
		showGuardianHint(getString(90), getString(91));
		// The mode != 14 test keeps mode 14 from being re-entered every frame, which would clear
		// its timers again.
		if (guardianEnergy < 0 && guardianMode != 14) {
			setThirdGuardianMode(14);
		}
		checkThirdGuardianShots();
		checkThirdGuardianAttack();
		checkThirdGuardianContact();
		checkEnemyHit(20, 18, 25 * 65536);
		updateThirdGuardianEnemies();
		if (animating) {
			thirdGuardianFrame = thirdGuardianAnim.update(thirdGuardianFrame, GameBase.frameDelta);
		}
		if (guardianMode == 7) {
			fireFrame = fireAnim.update(fireFrame, GameBase.frameDelta);
		}

		switch (guardianMode) {
		case 0:
			if (guardianModeTime > 1000)
				setThirdGuardianMode(1);
			break;

		case 1:
			if (directionRight && playerPixelX < guardianPos[0] || !directionRight
					&& playerPixelX > guardianPos[0])
				setThirdGuardianMode(2);
			break;

		case 2:
			if (moveTime > moveDuration)
				setThirdGuardianMode(3);
			break;

		case 3:
			if (guardianPos[1] >= 198) {
				guardianPos[1] = 198;
				setThirdGuardianMode(4);
			}
			break;

		case 4:
			if (moveTime > moveDuration)
				setThirdGuardianMode(5);
			break;

		case 5:
			if (moveTime > moveDuration)
				setThirdGuardianMode(1);
			break;

		case 6:
			if (guardianModeTime > 1000)
				setThirdGuardianMode(7);
			break;

		case 7:
			if (guardianModeTime > 3000)
				setThirdGuardianMode(8);
			break;

		case 8:
			if (guardianModeTime > 1000)
				setThirdGuardianMode(5);
			break;

		case 9:
			if (guardianModeTime > 400)
				setThirdGuardianMode(10);
			break;

		case 10:
			if (moveTime > moveDuration)
				setThirdGuardianMode(11);
			break;

		case 11:
			if (moveTime >= moveDuration) {
				// spawnsLeft starts at 5, so modes 12 and 13 cycle five times before the count
				// drops below 0 and mode 0 resumes with 5 restored.
				spawnsLeft--;
				if (spawnsLeft < 0) {
					spawnsLeft = 5;
					setThirdGuardianMode(0);
				} else {
					setThirdGuardianMode(12);
				}
			}
			break;

		case 12:
			if (guardianModeTime > 300)
				setThirdGuardianMode(13);
			break;

		case 13:
			if (guardianModeTime > 300)
				setThirdGuardianMode(11);
			break;

		case 14:
			// Particles spread up to twice the sprite width on either side, and up to twice its
			// height above the player only.
			int explodeRangeX = thirdGuardianSprite.getWidth(1) << 1;
			int explodeRangeY = thirdGuardianSprite.getHeight(1) << 1;
			addParticle(2, guardianPos[0]
					+ randomRange(-explodeRangeX, explodeRangeX), guardianPos[1]
					+ randomRange(-explodeRangeY, 0), 0);
			updateBlink();
			if (guardianModeTime > 5000) {
				// Once guardianHidden is set, drawThirdGuardian draws nothing.
				guardianHidden = true;
				completeLevel();
			}
			break;
		}
		
		updateThirdGuardianParts();
	}

	private static void setThirdGuardianMode(int newMode) {
		guardianMode = newMode;
		// Timers are cleared before the new mode's values are set, and finishModeChange runs after
		// them.
		beginModeChange();
		switch (guardianMode) {
		case 0:
			animating = false;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = idleAnim;
			// moveDuration values are 16.16 fixed point: 65536 = 1.0, 196608 = 3.0, 19660 ≈ 0.3.
			moveDuration = 65536;
			moveTargetY = 143;
			moveTargetX = guardianPos[0];
			break;

		case 1:
			animating = false;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = idleAnim;
			moveDuration = 196608;
			moveTargetY = 143;
			// The move goes to the arena edge on the side where playerPixelX lies: 22 on the left, 286 on
			// the right.
			if (playerPixelX < guardianPos[0]) {
				moveTargetX = 22;
				directionRight = false;
			} else {
				moveTargetX = 286;
				directionRight = true;
			}
			swingAmplitude = 10;
			swinging = true;
			break;

		case 2:
			animating = true;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = flyAnim;
			moveDuration = 19660;
			moveTargetX = guardianPos[0];
			moveTargetY = 132;
			break;

		case 3:
			animating = true;
			thirdGuardianAnim = flyAnim;
			moveDuration = 65536;
			moveTargetX = guardianPos[0];
			// The target mirrors the current height about y 198, so the fall carries past 198.
			// updateThirdGuardian clamps to 198 on arrival.
			moveTargetY = 198 + (198 - guardianPos[1]);
			break;

		case 4:
			quakeTime = 2000;
			quakeOffset = 13;
			animating = false;
			thirdGuardianAnim = flyAnim;
			moveDuration = 117964;
			moveTargetX = guardianPos[0];
			moveTargetY = guardianPos[1];
			break;

		case 5:
			animating = false;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = idleAnim;
			moveDuration = 45875;
			moveTargetX = guardianPos[0];
			moveTargetY = 143;
			break;

		case 6:
			animating = true;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = idleAnim;
			break;

		case 8:
			animating = true;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = hitAnim;
			break;

		case 9:
			animating = true;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = walkAnim;
			break;

		case 10:
			animating = true;
			thirdGuardianAnim = walkAnim;
			moveDuration = 32768;
			moveTargetX = guardianPos[0];
			moveTargetY = 110;
			break;

		case 11:
			animating = false;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = idleAnim;
			moveDuration = 98304;
			moveTargetY = 110;
			// Only the first pass of a cycle faces toward playerPixelX. After that the previous direction
			// is kept, then flipped if an 88 px step would leave 22..286.
			if (spawnsLeft == 5) {
				directionRight = playerPixelX >= guardianPos[0];
			}
			if (directionRight && guardianPos[0] + 88 > 286) {
				directionRight = false;
			}
			if (!directionRight && guardianPos[0] - 88 < 22) {
				directionRight = true;
			}
			moveTargetX = !directionRight ? guardianPos[0] - 88
					: guardianPos[0] + 88;
			swingAmplitude = 10;
			swinging = true;
			break;

		case 12:
			spawnThirdGuardianEnemy();
			animating = false;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = flyAnim;
			break;

		case 13:
			animating = false;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = flyAnim;
			break;

		case 14:
			animating = true;
			thirdGuardianFrame = 1;
			thirdGuardianAnim = idleAnim;
			break;
		}
		
		finishModeChange();
	}

	public static int legY;
	public static int tailX;
	public static int bodyLeftX;
	public static int bodyRightX;
	public static int bodyBottomY;
	public static int legX;

	private static void updateThirdGuardianParts() {
		recordHistory();
		bodyLeftX = historyX(2);
		bodyRightX = historyX(3);
		bodyLeftX -= thirdGuardianSprite.getWidth(1);
		bodyRightX += thirdGuardianSprite.getWidth(1);
		bodyBottomY = historyY(4);
		legX = guardianPos[0];
		legY = historyY(1);
		legY -= (thirdGuardianSprite.getHeight(1) >> 1) * 3;
		switch (guardianMode) {
		case 6:
			// legY lowers by half the sprite height in proportion to guardianModeTime over the mode's
			// threshold. Example: height 40 and guardianModeTime 500 in mode 6 give 20*500/1000 = 10 px.
			legY -= ((thirdGuardianSprite.getHeight(1) >> 1) * guardianModeTime) / 1000;
			break;

		case 7:
		case 14:
			legY -= thirdGuardianSprite.getHeight(1) >> 1;
			break;

		case 8:
			legY -= ((thirdGuardianSprite.getHeight(1) >> 1) * (1000 - guardianModeTime)) / 1000;
			break;

		case 9:
			legY -= ((thirdGuardianSprite.getHeight(1) >> 1) * (400 - guardianModeTime)) / 400;
			break;
		}
		tailX = guardianPos[0];
		tailY = historyY(2);
		int quarterHeight = thirdGuardianSprite.getHeight(1) >> 2;
		tailY -= quarterHeight;
		if (guardianMode == 12) {
			// The same proportion over 300 matches the guardianModeTime > 300 switches of modes 12 and 13.
			tailY += (quarterHeight * guardianModeTime) / 300;
		} else if (guardianMode == 13) {
			tailY += (quarterHeight * (300 - guardianModeTime)) / 300;
		}
	}

	public static int enemyTimer[];
	public static int enemyTargetX[];
	public static int enemyTargetY[];
	public static int [] enemyX;
	public static int[] enemyY;
	public static boolean attackLanded;
	public static int enemyState[];

	private static void checkThirdGuardianShots() {
		if (guardianMode != 7) {
			return;
		}
		for (int i = effectData.length - 7; i >= 0; i -= 7) {
			if (effectData[i] != 1) {
				continue;
			}
			computeEffectBounds(i);
			int pwX1 = guardianPos[0] - 16;
			int pwY2 = (guardianPos[1] + (thirdGuardianSprite.getWidth(1) >> 1)) - 23;
			int pwY1 = pwY2 - 23;
			int pwX2 = pwX1 + 32;
			if (boxX1 > pwX2 || boxX2 < pwX1 || boxY1 > pwY2 || boxY2 < pwY1) {
				continue;
			}
			int kind = effectData[i + 1];
			removeEffect(i, true);
			if (kind / 3 == 1 || kind == 12) {
				hitShakeTime = 700;
				addFlashes(2);
				queueSound(soundIds[2], 1);
				setThirdGuardianMode(9);
				// Only kinds 3..5 and 12 reach here, so thirdGuardianShotDamage[kind - 3] uses index 0..2. This
				// takes the same 1/2/3 amounts as finalGuardianShotDamage, and 3 for kind 12.
				guardianEnergy -= kind == 12 ? 3 : thirdGuardianShotDamage[kind - 3];
				isStuck = false;
			}
		}
	}

	private static void checkThirdGuardianAttack() {
		if (!setHitBox(1, playerPixelX, playerPixelY)) {
			attackLanded = false;
			return;
		}
		if (guardianMode != 4 && guardianMode != 5 && guardianMode != 6 && guardianMode != 7 && guardianMode != 8) {
			return;
		}
		if (attackLanded) {
			return;
		}
		int nuX1 = guardianPos[0] - 16;
		int nuY1 = guardianPos[1] - 46;
		int nuX2 = nuX1 + 32;
		if (hitLeft < nuX2 && hitRight > nuX1 && hitTop < guardianPos[1] && hitBottom > nuY1) {
			triggerAction(13, 0);
			// Modes 6 to 8 return before attackLanded is set, so triggerAction repeats every frame
			// while the boxes overlap.
			if (guardianMode == 6 || guardianMode == 7 || guardianMode == 8) {
				return;
			}
			hitShakeTime = 700;
			queueSound(soundIds[2], 1);
			attackLanded = true;
			fireReady = false;
			hintCooldown = 150000;
			attackHitsLeft--;
			// attackHitsLeft is refilled to 1 on entering mode 6, so every later hit in modes 4 and 5
			// leads straight back to mode 6.
			if (attackHitsLeft <= 0) {
				setThirdGuardianMode(6);
				attackHitsLeft = 1;
			} else if (guardianMode == 4) {
				setThirdGuardianMode(5);
			}
		}
	}

	private static void checkThirdGuardianContact() {
		if (guardianMode == 14) {
			return;
		}
		setHitBox(2, playerPixelX, playerPixelY);
		int nuX1 = guardianPos[0] - 16;
		int nuY1 = guardianPos[1] - 46;
		int nuX2 = nuX1 + 32;
		// Inclusive comparisons, so edges that only touch still count. The damage, 3276800 = 50 <<
		// 16, is half that of checkFinalGuardianContact.
		if (hitLeft <= nuX2 && hitRight >= nuX1 && hitTop <= guardianPos[1] && hitBottom >= nuY1) {
			takeDamage(3276800 * difficultyLevel, playerPixelX - guardianPos[0]);
		}
	}

	private static void updateThirdGuardianEnemies() {
		for (int i = 0; i < 3; i++) {
			if (enemyState[i] == -1) {
				continue;
			}
			moveEnemy(i);
			// Compound assignment narrows the long elapsedTime to int.
			enemyTimer[i] += elapsedTime;
			
			switch (enemyState[i]) {
			case 0:
				// After 1.0 (65536) of waiting the enemy runs 528 px toward directionRight along y
				// 220 for 3.0 (196608), then frees its slot.
				if (enemyTimer[i] >= 65536) {
					enemyState[i] = 1;
					if (!directionRight) {
						enemyTargetX[i] -= 528;
					} else {
						enemyTargetX[i] += 528;
					}
					enemyY[i] = 220;
					enemyTargetY[i] = 220;
					enemyMoveDuration[i] = 196608;
					startEnemyMove(i);
				}
				break;

			case 1:
				enemyFrame[i] = thirdGuardianEnemyAnim.update(enemyFrame[i], frameDelta);
				if (enemyTimer[i] > enemyMoveDuration[i]) {
					enemyState[i] = -1;
				}
				break;
			}
		}

	}

	private static void spawnThirdGuardianEnemy() {
		for (int i = 0; i < 3; i++) {
			// Only the first free of the 3 slots is used. With none free, no enemy is spawned.
			if (enemyState[i] == -1) {
				enemyState[i] = 0;
				enemyX[i] = guardianPos[0];
				enemyY[i] = guardianPos[1];
				enemyTargetX[i] = enemyX[i];
				// The start y mirrors the player's height about 220.
				enemyTargetY[i] = 220 + (220 - enemyY[i]);
				enemyMoveDuration[i] = 131072;
				startEnemyMove(i);
				return;
			}
		}

	}

	private static void initFourthGuardian() {
		initGuardian(176, 66, 5);
		setFourthGuardianMode(0);
		layerLeftFrame = 1;
		layerMiddleFrame = 1;
		fourthGuardianFrame = 1;
		layerBottomFrame = 1;
		spawnsLeft = 8;
		fourthGuardianAnim = bossAnim;
		updateFourthGuardianParts();
	}




	public static boolean soundOn;








	public static int roomOffset;






















	public static final int[] fourthGuardianShotDamage =
	{
			1, 2, 3
	};














	public static boolean animateLeftLayer;



	public static boolean animSwitched;

	public static int dropTimer;

	public static int anchorX;

	public static int anchorY;

	public static int platformX;





	public static int groundY;

	public static int hitBoxHeight;

	public static int shieldLevel;







	public static Animation secondGuardianAnim;






























	private static void drawFourthGuardian()
	{
		int shake;
		int px, py;
		if (guardianHidden)
		{
			return;
		}

		px = guardianPos[0] - cameraLeft;
		py = guardianPos[1] - cameraTop;

		// horizontal shake while the hit delay runs
		shake = 0;
		if (hitShakeTime > 0)
		{
			// Gives -1, 0 or 1 while screenRealMs is non-negative, so the sprites jitter one pixel either
			// way.
			shake = screenRealMs % 3 - 1;
		}
		px += shake;

		// SHADOW
		drawSpriteAligned(fourthGuardianSprite, 30, px + 1, 220 - cameraTop, 10);
		// The second shadow pass uses the frame half a sheet further on.
		drawSpriteAligned(fourthGuardianSprite, 30 + (fourthGuardianSprite.frameCount >> 1), px, 220 - cameraTop, 6);

		if (guardianMode != 3 && guardianMode != 4 && guardianMode != 6 && guardianMode != 7)
		{
			if (guardianMode != 9 && guardianMode != 10 && guardianMode != 15 && guardianMode != 8)
			{
				Animation layer = layerBottom;
				int frame = layerBottomFrame;
				Sprite sprite = fourthGuardianSprite;
				int sx = px;
				int layerY = bottomLayerY;
				layer.draw(frame, sprite, sx, layerY - cameraTop, 0);
			}
		}
		else
		{
			int bodyHeight = fourthGuardianSprite.getHeight(0);
			GameCanvas.graphics.setColor(-11180340);
			// Two 2-pixel lines from the bottom of frame 0 down to groundY; nothing is drawn when
			// the ground is not below that point.
			GameCanvas.graphics.fillRect(px - 9, py + bodyHeight, 2, (groundY - guardianPos[1]) - bodyHeight);
			GameCanvas.graphics.fillRect(px + 8, py + bodyHeight, 2, (groundY - guardianPos[1]) - bodyHeight);

			Animation layer = layerFloor;
			int frame = 1;
			Sprite sprite = fourthGuardianSprite;
			int sx = px;
			int layerY = groundY;
			layer.draw(frame, sprite, sx, layerY - cameraTop, 0);
		}

		if (guardianMode == 9 || guardianMode == 10 || guardianMode == 11 || guardianMode == 12 || guardianMode == 15)
		{
			py = platformY - cameraTop;

			GameCanvas.graphics.setColor(-11180340);
			// The inner and outer line pairs run from platformY down to the bottom of frame 3
			// below the track.
			GameCanvas.graphics.fillRect(px - 4 - 0, py, 1, (trackY - platformY) + fourthGuardianSprite.getHeight(3));
			GameCanvas.graphics.fillRect(px + 4 - 0, py, 1, (trackY - platformY) + fourthGuardianSprite.getHeight(3));

			GameCanvas.graphics.setColor(-5592321);
			GameCanvas.graphics.fillRect(px - 12 - 0, py, 2, (trackY - platformY) + fourthGuardianSprite.getHeight(3));
			GameCanvas.graphics.fillRect(px + 12 - 1 - 0, py, 2, (trackY - platformY) + fourthGuardianSprite.getHeight(3));

			drawSpriteAligned(fourthGuardianSprite, 5, platformX - cameraLeft, py, 3);
		}

		layerMiddle.draw(layerMiddleFrame, fourthGuardianSprite, trackX - cameraLeft + shake - 0, trackY - cameraTop, 0);

		// left half, then the mirrored right half
		layerLeft.draw(layerLeftFrame, fourthGuardianSprite, anchorX - cameraLeft + shake, anchorY - cameraTop, 0);
		layerLeft.draw(layerLeftFrame, fourthGuardianSprite, anchorX - cameraLeft + shake + 1, anchorY - cameraTop, 4);

		fourthGuardianAnim.draw(fourthGuardianFrame, fourthGuardianSprite, px, trackY - cameraTop, 0);

		for (int i = 0; i < 3; i++)
		{
			if (enemyState[i] != -1)
			{
				fourthGuardianEnemyAnim.draw(enemyFrame[i], fourthGuardianEnemySprite, enemyX[i] - cameraLeft, enemyY[i] - cameraTop, 0);
			}
		}
	}

	private static void releaseFourthGuardian()
	{
		// releaseGuardian runs first, while the references below are still set.
		releaseGuardian();

		// FREE SPRITE
		fourthGuardianSprite = null;

		// ANIM
		layerLeft = null;
		layerMiddle = null;
		bossAnim = null;
		layerSide = null;
		layerTop = null;
		fourthGuardianAnim = null;
		layerBottom = null;
		layerFloor = null;
		fourthGuardianEnemySprite = null;
		fourthGuardianEnemyAnim = null;
	}

	private static void updateFourthGuardian()
	{
		int rangeY, rangeX;
		beginFrame();
		showGuardianHint(getString(153), getString(154));

		// Collisions run before the energy test, so a hit that takes energy below zero moves to
		// mode 15 in the same frame.
		checkFourthGuardianShots();
		checkFourthGuardianAttack();
		checkFourthGuardianContact();

		if (guardianEnergy < 0 && guardianMode != 15)
		{
			setFourthGuardianMode(15);
		}
		updateFourthGuardianEnemies();

		if (guardianMode == 14)
		{
			checkEnemyHit(14, 25, 1638400);
		}

		// UPDATE ANIM
		if (animateLeftLayer)
		{
			layerLeftFrame = layerLeft.update(layerLeftFrame, GameBase.frameDelta);
		}
		layerMiddleFrame = layerMiddle.update(layerMiddleFrame, GameBase.frameDelta);
		fourthGuardianFrame = fourthGuardianAnim.update(fourthGuardianFrame, GameBase.frameDelta);
		layerBottomFrame = layerBottom.update(layerBottomFrame, GameBase.frameDelta);

		switch (guardianMode)
		{
			case 0:
				if (guardianModeTime > 1200 + 300)
				{
					setFourthGuardianMode(1);
				}
				break;
			case 1:
				if ((!directionRight && playerPixelX > guardianPos[0]) || (directionRight && playerPixelX < guardianPos[0]))
				{
					setFourthGuardianMode(2);
				}
				break;
			case 2:
				if (guardianModeTime >= 200 && !animSwitched)
				{
					fourthGuardianFrame = 1;
					fourthGuardianAnim = layerTop;
					animSwitched = true;
				}
				if (guardianModeTime > 500)
				{
					setFourthGuardianMode(3);
				}
				break;
			case 3:
				if (guardianModeTime > 200)
				{
					setFourthGuardianMode(4);
				}
				break;
			case 4:
				if (guardianModeTime > 1500 + 300)
				{
					setFourthGuardianMode(6);
				}
				break;
			case 5:
				if (guardianModeTime > 500)
				{
					setFourthGuardianMode(1);
				}
				break;
			case 6:
				if (guardianModeTime >= 400 && !animSwitched)
				{
					fourthGuardianFrame = 1;
					fourthGuardianAnim = layerSide;
					animSwitched = true;
				}
				if (guardianModeTime > 500)
				{
					setFourthGuardianMode(5);
				}
				break;
			case 7:
				if (guardianModeTime >= 200 && !animSwitched)
				{
					fourthGuardianFrame = 1;
					fourthGuardianAnim = layerSide;
					animSwitched = true;
				}
				if (guardianModeTime > 300)
				{
					setFourthGuardianMode(8);
				}
				break;
			case 8:
				if ((!directionRight && playerPixelX > guardianPos[0]) || (directionRight && playerPixelX < guardianPos[0]))
				{
					setFourthGuardianMode(9);
				}
				break;
			case 9:
				dropTimer += GameBase.frameDelta;

				// For the first 400 of dropTimer the guardianModeTime is held at 0, so the drop in
				// updateFourthGuardianParts does not start until then.
				if (dropTimer < 400)
				{
					guardianModeTime = 0;
				}
				if (guardianModeTime > (500 * 2))
				{
					setFourthGuardianMode(10);
				}
				break;
			case 10:
				if (guardianModeTime > (3000))
				{
					setFourthGuardianMode(11);
				}
				break;
			case 11:
				if (guardianModeTime >= 700 && !animSwitched)
				{
					fourthGuardianFrame = 1;
					fourthGuardianAnim = layerSide;
					animSwitched = true;
				}
				if (guardianModeTime > 800)
				{
					setFourthGuardianMode(0);
				}
				break;
			case 12:
				if (guardianModeTime >= 400 && !animSwitched)
				{
					fourthGuardianFrame = 1;
					fourthGuardianAnim = layerSide;
					animSwitched = true;
				}
				if (guardianModeTime > (500))
				{
					setFourthGuardianMode(13);
				}
				break;
			case 13:
				if (guardianModeTime > (500))
				{
					setFourthGuardianMode(14);
				}
				break;
			case 14:
				// Every 800 of guardianModeTime uses one spawnsLeft step and spawns an item; once
				// spawnsLeft goes below 0 it is reset to 8 and the cycle returns to mode 0.
				if (guardianModeTime > (800))
				{
					guardianModeTime = 0;
					spawnsLeft--;
					if (spawnsLeft < 0)
					{
						spawnsLeft = 8;
						setFourthGuardianMode(0);
					}
					else
					{
						spawnFourthGuardianEnemy();
					}
				}
				break;
			case 15:
				updateBlink();

				rangeX = (fourthGuardianSprite.getWidth(3));
				rangeY = (fourthGuardianSprite.getHeight(3));
				rangeY <<= 1;
				addParticle(2, guardianPos[0] + randomRange(-rangeX, +rangeX), guardianPos[1] + randomRange(0, rangeY), 0);
				if (guardianModeTime > (5000))
				{
					guardianHidden = true;
					completeLevel();
				}
				break;
		}

		// UPDATE POSITION
		if (guardianMode != 15)
		{
			// Position updates stop in mode 15, so the layers stay where they were when energy ran
			// out.
			updateFourthGuardianParts();
		}
	}

	private static void setFourthGuardianMode(int newMode)
	{
		guardianMode = newMode;
		beginModeChange();

		animateLeftLayer = true;
		animSwitched = false;
		// animateLeftLayer and animSwitched are reset for every mode before this switch, and the cases below
		// may override them.
		switch (guardianMode)
		{
			case 0:
				moveDuration = 98304;
				moveTargetY = 44 + 22;

				moveTargetX = guardianPos[0];

				fourthGuardianFrame = 1;
				fourthGuardianAnim = bossAnim;
				break;
			case 1:
				swingAmplitude = 11;
				swinging = true;
				moveDuration = 3 << 16;
				moveTargetY = 44 + 22;

				// Picks the far edge from playerPixelX: 11 when playerPixelX is left of the player, 297 when it
				// is not. Modes 1 and 8 end once playerPixelX crosses over the player.
				if (playerPixelX < guardianPos[0])
				{
					moveTargetX = 11;
					directionRight = false;
				}
				else
				{
					moveTargetX = 297;
					directionRight = true;
				}

				fourthGuardianFrame = 1;
				fourthGuardianAnim = bossAnim;
				break;
			case 2:
				animateLeftLayer = false;

				swinging = true;
				moveDuration = 0x08000;
				moveTargetY = guardianPos[1];

				moveTargetX = guardianPos[0];
				break;
			case 3:
				animateLeftLayer = false;
				break;
			case 4:
				animateLeftLayer = false;
				break;
			case 5:
				swinging = true;
				moveDuration = 0x08000;
				moveTargetY = guardianPos[1];

				moveTargetX = guardianPos[0];
				break;
			case 8:
				swingAmplitude = 11;
				swinging = true;
				moveDuration = 3 << 16;
				moveTargetY = 44 + 22;

				if (playerPixelX < guardianPos[0])
				{
					moveTargetX = 11;
					directionRight = false;
				}
				else
				{
					moveTargetX = 297;
					directionRight = true;
				}

				fourthGuardianFrame = 1;
				fourthGuardianAnim = bossAnim;
				break;
			case 9:
				animateLeftLayer = false;

				dropTimer = 0;

				fourthGuardianFrame = 1;
				fourthGuardianAnim = layerTop;
				break;
			case 10:
				quakeTime = 2000;
				quakeOffset = 13;
				// falls through
			case 15:
				animateLeftLayer = false;
				break;
			case 13:
				moveTargetY = 44;
				moveTargetX = guardianPos[0];
				moveDuration = 500;

				fourthGuardianFrame = 1;
				fourthGuardianAnim = bossAnim;
				break;
			case 14:
				// Entering mode 14 uses one spawnsLeft step and spawns the first item right away.
				shakingInPlace = true;
				spawnsLeft--;
				spawnFourthGuardianEnemy();
				break;
		}
		finishModeChange();
	}

	private static void updateFourthGuardianParts()
	{
		// UPDATE ANCHOR
		recordHistory();
		anchorX = guardianPos[0];
		anchorY = historyY(9);
		platformX = guardianPos[0];

		int platformLift, span, b1, b2, platformHeight;
		trackX = guardianPos[0];
		trackY = guardianPos[1];
		// UPDATE TRACK
		span = (209 - (guardianPos[1] + (fourthGuardianSprite.getHeight(3))));
		switch (guardianMode)
		{
			case 9:
				// Integer division truncates, so the drop grows in whole pixels. With span 50 and
				// guardianModeTime 500 it is 50 * 500 / 1000 = 25.
				trackY += (span * guardianModeTime) / (500 * 2);
				break;
			case 10:
			case 15:
				trackY += span;
				break;
			case 11:
				trackY += (span * (800 - guardianModeTime)) / (800);
				break;
			case 12:
				trackY += (span * (500 - guardianModeTime)) / (500);
				break;
		}
		bottomLayerY = trackY;

		b1 = (fourthGuardianSprite.getHeight(15));
		b2 = (fourthGuardianSprite.getHeight(19));
		// UPDATE TRACK PREVIOUS
		span = b1 + b2;
		switch (guardianMode)
		{
			case 2:
				bottomLayerY -= (span * guardianModeTime) / (500);
				break;
			case 3:
			case 4:
			case 6:
			case 7:
				bottomLayerY -= span;
				break;
			case 5:
				bottomLayerY -= (span * (500 - guardianModeTime)) / (500);
				break;
			case 9:
				bottomLayerY -= (span * (guardianModeTime)) / (500 * 2);
				break;
			case 11:
				bottomLayerY -= (span * (800 - guardianModeTime)) / (800);
				break;
			case 12:
				bottomLayerY -= (span * (500 - guardianModeTime)) / (500);
				break;
		}

		// UPDATE GROUND
		groundY = guardianPos[1] + (fourthGuardianSprite.getHeight(3));
		span = (209 - groundY);
		switch (guardianMode)
		{
			case 3:
				groundY += (span * guardianModeTime) / (200);
				break;
			case 4:
				groundY = 209;
				break;
			case 6:
				groundY += (span * (500 - guardianModeTime)) / (500);
				break;
			case 7:
				groundY += (span * (300 - guardianModeTime)) / (300);
				break;
		}

		// MAX Y
		hitBoxHeight = groundY - guardianPos[1];
		if (trackY + fourthGuardianSprite.getHeight(3) - guardianPos[1] > hitBoxHeight)
		{
			hitBoxHeight = trackY + fourthGuardianSprite.getHeight(3) - guardianPos[1];
		}

		// UPDATE PLATFORM
		platformHeight = (fourthGuardianSprite.getHeight(5));
		platformX = anchorX;
		platformY = anchorY + fourthGuardianSprite.getHeight(0);

		platformLift = 0;
		switch (guardianMode)
		{
			case 9:
				platformLift = ((platformHeight) * (1000 - guardianModeTime)) / (1000);
				break;
			case 11:
				platformLift = ((platformHeight) * (guardianModeTime)) / (800);
				break;
			case 12:
				platformLift = ((platformHeight) * (guardianModeTime)) / (500);
				break;
		}
		platformY -= (platformLift);
	}

	private static void checkFourthGuardianShots()
	{
		int i, j, state;
		int left, right, top, bottom;

		if (guardianMode != 3 && guardianMode != 4 && guardianMode != 6 && guardianMode != 10 && guardianMode != 9 && guardianMode != 11)
		{
			return;
		}

		j = effectData.length;

		left = guardianPos[0] - 9;
		right = left + 18;

		if (guardianMode == 10 || guardianMode == 9 || guardianMode == 11)
		{
			bottom = trackY;
			// In this box "top" holds the larger y, so the overlap test below compares boxY1
			// against it and boxY2 against bottom.
			top = bottom + 20;
		}
		else
		{
			bottom = guardianPos[1];
			top = bottom + (hitBoxHeight);
		}

		// effect entries are 7 ints long
		while ((j -= 7) >= 0)
		{
			state = effectData[j];
			if (state != 1)
			{
				continue;
			}

			// SET TOUCH BOX
			computeEffectBounds(j);
			if (boxX1 <= right && boxX2 >= left && boxY1 <= top && boxY2 >= bottom)
			{
				i = effectData[j + 1];
				removeEffect(j, true);
				// Only kinds 6, 7, 8 and 12 hurt; i / 3 == 2 limits i to 6..8, which keeps
				// fourthGuardianShotDamage[i - 6] in range and gives damage 1 to 3.
				if (i / 3 == 2 || i == 12)
				{
					hitShakeTime = 700;
					queueSound(soundIds[2], 1);

					if (guardianMode == 10 || guardianMode == 9 || guardianMode == 11)
					{
						addFlashes(2);

						// GET DAMAGE
						if (i == 12)
						{
							guardianEnergy -= 3;
						}
						else
						{
							guardianEnergy -= fourthGuardianShotDamage[i - 6];
						}
						// Converts progress in mode 9 or 11 into a starting guardianModeTime for mode 12. For
						// example, mode 9 at guardianModeTime 600 gives i = 400 * 500 / 1000 = 200, and mode
						// 12 then lowers the track by 300/500 of fTem and the platform by 200/500
						// of b5, the same as mode 9 had.
						i = 0;
						if (guardianMode == 9)
						{
							i = ((1000 - guardianModeTime) * (500)) / (1000);
						}
						if (guardianMode == 11)
						{
							i = ((guardianModeTime) * (500)) / (800);
						}
						setFourthGuardianMode(12);
						// Assigned after setFourthGuardianMode, so this value is what mode 12 starts counting
						// from.
						guardianModeTime = i;
						isStuck = false;
					}
					else
					{
						fireReady = false;
						hintCooldown = 150000;
						setFourthGuardianMode(7);
					}
				}
			}
		}
	}

	private static void checkFourthGuardianAttack()
	{
		int left, right, top, bottom;

		// SET HIT BOX
		if (setHitBox(1, playerPixelX, playerPixelY) == false)
		{
			return;
		}

		if (guardianMode != 10 && guardianMode != 9 && guardianMode != 11 && guardianMode != 12)
		{
			return;
		}

		left = guardianPos[0] - 9;
		right = left + 18;
		top = guardianPos[1];
		bottom = guardianPos[1] + hitBoxHeight;

		// Strict comparisons here, so boxes that only touch at an edge do not count, unlike
		// checkFourthGuardianContact.
		if (!(hitLeft >= right || hitRight <= left || hitTop >= bottom || hitBottom <= top))
		{
			triggerAction(13, 0);
		}
	}

	private static void checkFourthGuardianContact()
	{
		int left, right, top, bottom;
		if (guardianMode == 15)
		{
			return;
		}
		// SET HIT BOX
		setHitBox(2, playerPixelX, playerPixelY);

		left = guardianPos[0] - 9;
		right = left + 18;
		top = guardianPos[1];
		bottom = guardianPos[1] + hitBoxHeight;

		if (hitLeft > right || hitRight < left || hitTop > bottom || hitBottom < top)
		{
			if (guardianMode != 10 && guardianMode != 9 && guardianMode != 11 && guardianMode != 12)
			{
				return;
			}
			// wider box around the lowered track
			left = guardianPos[0] - 40;
			right = left + 80;
			top = trackY + fourthGuardianSprite.getHeight(3);
			bottom = top - 10;
			if (hitLeft > right || hitRight < left || hitTop > top || hitBottom < bottom)
			{
				return;
			}
		}

		// Damage scales with difficultyLevel; the second argument is the signed horizontal offset of
		// playerPixelX from guardianPos, both in pixels.
		takeDamage(3276800 * difficultyLevel, playerPixelX - guardianPos[0]);
	}

	private static void updateFourthGuardianEnemies()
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
			moveEnemy(i);
			enemyFrame[i] = fourthGuardianEnemyAnim.update(enemyFrame[i], GameBase.frameDelta);
			switch (enemyState[i])
			{
				case 0:
					// State 0 lasts until the timer passes 131072; state 1 then frees the slot
					// (-1) once it passes enemyMoveDuration.
					if (enemyTimer[i] > 131072)
					{
						enemyState[i] = 1;
						// The start Y is moved into enemyY and cleared before startEnemyMove reads
						// the slot.
						enemyY[i] = enemyTargetY[i];
						enemyTargetY[i] = 0;
						enemyMoveDuration[i] = 96 << 10;
						startEnemyMove(i);
					}
					break;
				case 1:
					if (enemyTimer[i] > enemyMoveDuration[i])
					{
						enemyState[i] = -1;
					}
					break;
			}
		}
	}

	private static void spawnFourthGuardianEnemy()
	{
		// Uses the first free slot of three; when all are busy no item is spawned.
		for (int i = 0; i < 3; i++)
		{
			if (enemyState[i] == -1)
			{
				enemyState[i] = 0;
				enemyX[i] = randomRange(11, 297);
				enemyY[i] = 297;
				enemyTargetX[i] = enemyX[i];
				enemyTargetY[i] = 209 + 29;
				enemyMoveDuration[i] = 131072;
				startEnemyMove(i);
				return;
			}
		}
	}

	private static void initSecondGuardian()
	{
		initGuardian(154, 220, 5);

		secondGuardianAnim = altLayerA;
		secondGuardianFrame = 1;

		setSecondGuardianMode(0);
		// setSecondGuardianMode(0) already set shieldLevel to 3, so getFrame reads index 2.
		shieldLevel = 3;
		shieldFrame = shieldAnim.getFrame(shieldLevel - 1);
	}

	private static void drawSecondGuardian()
	{
		int px, py, shakenX, i;
		if (guardianHidden)
		{
			return;
		}
		px = guardianPos[0] - cameraLeft;
		py = guardianPos[1] - cameraTop;
		// horizontal shake while the hit delay runs
		shakenX = hitShakeTime > 0 ? px + screenRealMs % 3 - 1 : px;

		drawSpriteAligned(secondGuardianSprite, 1, px, py, 40);
		drawSpriteAligned(secondGuardianSprite, 1 + (secondGuardianSprite.frameCount >> 1), px, py, 36);

		secondGuardianAnim.draw(secondGuardianFrame, secondGuardianSprite, shakenX, py - 6, 0);
		secondGuardianAnim.draw(secondGuardianFrame, secondGuardianSprite, shakenX + 1, py - 6, 4);

		if (shieldLevel != 0)
		{
			// Frame choice follows shieldLevel: 3 gives frame 0 and 1 gives frame 2; at 0 nothing
			// is drawn.
			shieldFrame = shieldAnim.getFrame(3 - shieldLevel);
			shieldAnim.draw(shieldFrame, secondGuardianSprite, shakenX, py, 0);
		}
		if (guardianMode != 4)
		{
			for (i = 0; i < 3; i++)
			{
				if (enemyState[i] != -1)
				{
					secondGuardianEnemyAnim.draw(enemyFrame[i], secondGuardianSprite, enemyX[i] - cameraLeft, enemyY[i] - cameraTop, 0);
				}
			}
		}
	}

	private static void releaseSecondGuardian()
	{
		releaseGuardian();
		secondGuardianSprite = null;
		altLayerA = null;
		altLayerB = null;
		altLayerC = null;
		shieldAnim = null;
		secondGuardianEnemyAnim = null;
		secondGuardianAnim = null;
	}

	private static void updateSecondGuardian()
	{
		int rangeX, rangeY;
		beginFrame();
		showGuardianHint(getString(143), getString(144));

		if (guardianMode != 4)
		{
			checkSecondGuardianShots();
			checkEnemyHit(7, 10, 3276800);
		}

		updateSecondGuardianEnemies();

		// UPDATE ANIM
		secondGuardianFrame = secondGuardianAnim.update(secondGuardianFrame, GameBase.frameDelta);
		if (guardianEnergy < 0 && guardianMode != 4)
		{
			setSecondGuardianMode(4);
		}

		switch (guardianMode)
		{
			case 0:
				return;
			case 1:
				// Mode 1 only moves on when the low two bits of secondGuardianFrame are zero.
				if ((secondGuardianFrame & 3) == 0)
				{
					setSecondGuardianMode(2);
				}
				break;

			case 3:
				// Score 250 gives shieldLevel 2; at 300 or more the menu returns to mode 0.
				shieldLevel = guardianModeTime / 100;
				if (shieldLevel >= 3)
				{
					setSecondGuardianMode(0);
				}
				break;

			case 2:
				if (guardianModeTime > 4800)
				{
					guardianModeTime = 0;
					spawnSecondGuardianEnemy();
					return;
				}
				break;

			case 4:
				updateBlink();
				rangeX = (secondGuardianSprite.getWidth(1));
				rangeY = (secondGuardianSprite.getHeight(1));

				addParticle(2, guardianPos[0] + randomRange(-rangeX, +rangeX), guardianPos[1] - randomRange(0, rangeY), 0);

				if (guardianModeTime > (5000))
				{
					guardianHidden = true;
					completeLevel();
				}
				break;
		}
	}

	private static void setSecondGuardianMode(int newMode)
	{
		guardianMode = newMode;
		beginModeChange();

		switch (guardianMode)
		{
			case 2:
				secondGuardianAnim = altLayerB;
				secondGuardianFrame = 1;
				spawnSecondGuardianEnemy();
				break;
			case 0:
				shieldLevel = 3;
				break;

			case 1:
				secondGuardianAnim = altLayerC;
				secondGuardianFrame = 1;
				quakeTime = 2000;
				quakeOffset = 8;
				break;
			case 3:
				secondGuardianAnim = altLayerA;
				secondGuardianFrame = 1;
				break;
			case 4:
				secondGuardianAnim = altLayerA;
				secondGuardianFrame = 1;
				break;
		}
		finishModeChange();
	}

    public static final int[] secondGuardianShotDamage;
    public static Animation firstGuardianAnim;
    public static int lastRoutePoint;
    public static int guardianStartX;
    public static int swingDirection;
    public static int swingBase;
    public static int swingTargetY;
    public static int[] historyDX;
    public static int[] historyDY;
    public static int historyIndex;
    public static int lastGuardianX;
    public static int lastGuardianY;
    public static int[] routePoints;
    public static int[] enemyBaseX;
    public static int[] enemyBaseY;
    private static Sprite[] slideSprites;
    private static int slideIndex;
    private static int[] slideEntries;
    private static int[] slideStyles;
    private static String[] slideSpeakers;
    private static boolean lastSlideShown;

    private static void checkSecondGuardianShots() {
        int k = effectData.length;
        // effectData holds seven-int records, walked from last to first. Field 0 equal to 1 marks
        // a live object, and field 1 is its kind.
        while ((k -= 7) >= 0) {
            if (effectData[k] != 1) continue;
            SNBMidlet.computeEffectBounds(k);
            if (guardianMode == 0) {
                int right = guardianPos[0] + 28;
                int left = right;
                // The catch box width depends on shieldLevel. For guardianPos[0] = 100, right is 128:
                // level 1 gives 83..118, level 2 gives 82..128, level 3 gives 71..128, and any
                // other level gives zero width at 128.
                switch (shieldLevel) {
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
                int bottom = guardianPos[1] - 58;
                int top = bottom - 10;
                // The vertical band runs from guardianPos[1] - 68 to guardianPos[1] - 48.
                if (boxX1 < right && boxX2 > left && boxY1 < bottom + 10 && boxY2 > top) {
                    SNBMidlet.removeEffect(k, true);
                    int kind = effectData[k + 1];
                    // kind / 3 == 0 selects kinds 0 to 2. Those and kind 12 each cost one
                    // shieldLevel, and reaching zero switches to menu mode 1.
                    if (kind / 3 == 0 || kind == 12) {
                        SNBMidlet.fireReady = false;
                        SNBMidlet.hintCooldown = 150000;
                        --SNBMidlet.shieldLevel;
                        if (SNBMidlet.shieldLevel == 0) {
                            SNBMidlet.setSecondGuardianMode(1);
                        } else {
                            SNBMidlet.hitShakeTime = 700;
                            SNBMidlet.queueSound(soundIds[2], 1);
                        }
                    }
                }
            }
            if (guardianMode != 2) continue;
            int right2 = guardianPos[0] + 17;
            int left2 = right2 - 35;
            int bottom2 = guardianPos[1] - 92;
            int top2 = bottom2 - 12;
            // This box spans guardianPos[0] - 18 to + 17 and guardianPos[1] - 104 to - 92.
            if (boxX1 >= right2 || boxX2 <= left2 || boxY1 >= bottom2 + 12 || boxY2 <= top2) continue;
            int kind = effectData[k + 1];
            SNBMidlet.removeEffect(k, true);
            if (kind / 3 != 0 && kind != 12) continue;
            SNBMidlet.isStuck = false;
            // Kinds 0 to 2 cost secondGuardianShotDamage[kind] (1, 2 or 3), and kind 12 costs 3. Energy may go
            // negative, which updateFirstGuardian turns into mode 5.
            SNBMidlet.guardianEnergy = (kind == 12 ? SNBMidlet.guardianEnergy - 3 : SNBMidlet.guardianEnergy - secondGuardianShotDamage[kind - 0]);
            SNBMidlet.setSecondGuardianMode(3);
            SNBMidlet.hitShakeTime = 700;
            SNBMidlet.addFlashes(2);
            SNBMidlet.queueSound(soundIds[2], 1);
            SNBMidlet.isStuck = false;
        }
    }

    private static void updateSecondGuardianEnemies() {
        for (int i = 0; i < 3; ++i) {
            if (enemyState[i] == -1) continue;
            enemyTimer[i] = (int)((long)enemyTimer[i] + timeStep);
            SNBMidlet.moveEnemy(i);
            enemyFrame[i] = secondGuardianEnemyAnim.update(enemyFrame[i], GameBase.frameDelta);
            switch (enemyState[i]) {
                case 0: {
                    // Only state 0 expires here, either once its top is below cameraBottom or once
                    // it passes its max time.
                    if (enemyY[i] - secondGuardianSprite.getHeight(0) <= cameraBottom && enemyTimer[i] <= enemyMoveDuration[i]) break;
                    enemyState[i] = -1;
                }
            }
        }
    }

    /**
     * This takes the first free slot of three and does nothing when all are busy. The move target
     * y is cameraBottom * 2.
     */
    private static void spawnSecondGuardianEnemy() {
        for (int i = 0; i < 3; ++i) {
            if (enemyState[i] != -1) continue;
            enemyState[i] = 0;
            enemyX[i] = playerPixelX;
            enemyY[i] = cameraTop;
            enemyTargetX[i] = enemyX[i];
            enemyTargetY[i] = cameraBottom;
            enemyTargetY[i] = enemyTargetY[i] << 1;
            enemyMoveDuration[i] = 367000;
            SNBMidlet.startEnemyMove(i);
            return;
        }
    }

    private static void initFirstGuardian() {
        lastRoutePoint = -1;
        SNBMidlet.initGuardian(0, 0, 5);
        SNBMidlet.setFirstGuardianMode(0);
        firstGuardianAnim = firstGuardianLoopAnim;
        firstGuardianFrame = 1;
        enemyAnimFrame = 1;
        spawnsLeft = 3;
        isStuck = false;
    }

    private static void drawFirstGuardian() {
        if (guardianHidden) {
            return;
        }
        int screenX = guardianPos[0] - cameraLeft;
        int screenY = guardianPos[1] - cameraTop;
        if (hitShakeTime > 0) {
            // The same -1..1 jitter shakes the player while hitShakeTime runs after a hit.
            screenX += screenRealMs % 3 - 1;
        }
        for (int i = 0; i < 3; ++i) {
            // Rising enemies (state 0) are painted before the player and falling ones (state 2)
            // after it, so they appear behind and in front.
            if (enemyState[i] != 0) continue;
            risingEnemyAnim.draw(enemyAnimFrame, firstGuardianSprite, enemyX[i] - cameraLeft, enemyY[i] - cameraTop + 2, 0);
        }
        // The player is not painted in mode 0.
        if (guardianMode != 0) {
            SNBMidlet.firstGuardianAnim.draw(SNBMidlet.firstGuardianFrame, SNBMidlet.firstGuardianSprite, screenX, screenY, 0);
            SNBMidlet.firstGuardianAnim.draw(SNBMidlet.firstGuardianFrame, SNBMidlet.firstGuardianSprite, screenX + 1, screenY, 4);
        }
        for (int j = 0; j < 3; ++j) {
            if (enemyState[j] != 2) continue;
            fallingEnemyAnim.draw(enemyAnimFrame, firstGuardianSprite, enemyX[j] - cameraLeft, enemyY[j] - cameraTop + 2, 0);
        }
    }

    private static void releaseFirstGuardian() {
        SNBMidlet.releaseGuardian();
        firstGuardianSprite = null;
        firstGuardianLoopAnim = null;
        firstGuardianOneShotAnim = null;
        firstGuardianAnim = null;
        risingEnemyAnim = null;
        fallingEnemyAnim = null;
    }

    private static void updateFirstGuardian() {
        int anyEnemyActive;
        SNBMidlet.beginFrame();
        SNBMidlet.showGuardianHint(SNBMidlet.getString(193), null);
        // If the hit checks below take energy under zero, this is acted on at the start of the
        // next update.
        if (guardianEnergy < 0 && guardianMode != 5) {
            SNBMidlet.setFirstGuardianMode(5);
        }
        SNBMidlet.updateFirstGuardianEnemies();
        if (guardianMode != 5) {
            SNBMidlet.checkFirstGuardianAttack();
            SNBMidlet.checkFirstGuardianContact();
            SNBMidlet.checkEnemyHit(14, 11, 1638400);
        }
        firstGuardianFrame = firstGuardianAnim.update(firstGuardianFrame, GameBase.frameDelta);
        enemyAnimFrame = risingEnemyAnim.update(enemyAnimFrame, GameBase.frameDelta);
        // guardianModeTime grows by frameDelta every update and is zeroed by setFirstGuardianMode, so here it measures
        // time in the current mode. Modes cycle 0, 1, 2, 3, 4 and back to 0; mode 5 ends the
        // level.
        switch (guardianMode) {
            case 0: {
                if (guardianModeTime <= 2000) break;
                anyEnemyActive = 0;
                // Mode 0 also waits until all three enemy slots are free.
                for (int i = 0; i < 3; ++i) {
                    if (enemyState[i] == -1) continue;
                    anyEnemyActive = 1;
                }
                if (anyEnemyActive != 0) break;
                SNBMidlet.setFirstGuardianMode(1);
                break;
            }
            case 1: {
                if (guardianModeTime <= 2000) break;
                SNBMidlet.setFirstGuardianMode(2);
                break;
            }
            case 2: {
                // Modes 2 and 4 advance only when firstGuardianFrame has its low two bits clear.
                if ((firstGuardianFrame & 3) != 0) break;
                SNBMidlet.setFirstGuardianMode(3);
                break;
            }
            case 3: {
                // setFirstGuardianMode(3) spawns one enemy and sets spawnsLeft to 2. After that, each 500 of
                // mode time tries another spawn until the count runs out. A spawn does nothing
                // when all slots are busy, but the count still drops.
                if (guardianModeTime > 500 && spawnsLeft > 0) {
                    guardianModeTime = 0;
                    --spawnsLeft;
                    SNBMidlet.spawnFirstGuardianEnemy();
                }
                if (spawnsLeft != 0 || guardianModeTime <= 2500) break;
                SNBMidlet.setFirstGuardianMode(4);
                break;
            }
            case 4: {
                if ((firstGuardianFrame & 3) != 0) break;
                SNBMidlet.setFirstGuardianMode(0);
                break;
            }
            case 5: {
                updateBlink();
                SNBMidlet.addParticle(2, guardianPos[0] + SNBMidlet.randomRange(-firstGuardianSprite.getWidth(2), firstGuardianSprite.getWidth(2)), guardianPos[1] - SNBMidlet.randomRange(0, firstGuardianSprite.getHeight(2)), 0);
                // After 5000 of mode-5 time the player stays hidden and the next level starts.
                if (guardianModeTime <= 5000) break;
                SNBMidlet.guardianHidden = true;
                SNBMidlet.completeLevel();
            }
        }
    }

    private static void setFirstGuardianMode(int newMode) {
        guardianMode = newMode;
        // This zeroes guardianModeTime, so every mode's timer starts from zero.
        SNBMidlet.beginModeChange();
        switch (guardianMode) {
            case 1: {
                // pick a route point other than the previous one
                int routeIndex = SNBMidlet.randomRange(0, routePointCount - 1);
                // This avoids repeating the last route point; with routePointCount 1 the same point is
                // chosen again. It needs routePointCount > 0 and routePoints filled by initGuardian.
                if (lastRoutePoint == routeIndex) {
                    routeIndex = (routeIndex + 1) % routePointCount;
                }
                lastRoutePoint = routeIndex;
                guardianPos[0] = routePoints[routeIndex << 1];
                guardianPos[1] = routePoints[(routeIndex << 1) + 1];
                firstGuardianAnim = firstGuardianLoopAnim;
                firstGuardianFrame = 1;
                break;
            }
            case 2: {
                firstGuardianAnim = firstGuardianOneShotAnim;
                firstGuardianFrame = 1;
                break;
            }
            case 3: {
                spawnsLeft = 2;
                SNBMidlet.spawnFirstGuardianEnemy();
                break;
            }
            case 4: {
                firstGuardianAnim = firstGuardianOneShotAnim;
                firstGuardianFrame = firstGuardianAnim.getFirstFrame();
            }
        }
        // This must run after the mode's own moves, so interpolation and swing start from the new
        // position without a jump.
        SNBMidlet.finishModeChange();
    }

    private static void checkFirstGuardianAttack() {
        if (!SNBMidlet.setHitBox(1, playerPixelX, playerPixelY)) {
            attackLanded = false;
            return;
        }
        if (guardianMode != 3) {
            return;
        }
        // attackLanded latches after one hit and clears only when setHitBox returns false, so one
        // contact costs energy only once.
        if (attackLanded) {
            return;
        }
        int boxLeft = guardianPos[0] - 25;
        int boxTop = guardianPos[1] - 90;
        // The player box is 50 wide, centred on x, and runs from 90 above y down to y.
        if (hitLeft < boxLeft + 50 && hitRight > boxLeft && hitTop < guardianPos[1] && hitBottom > boxTop) {
            attackLanded = true;
            --guardianEnergy;
            hitShakeTime = 700;
            SNBMidlet.addFlashes(2);
            SNBMidlet.queueSound(soundIds[2], 1);
            SNBMidlet.triggerAction(13, 0);
            // When energy is below zero, mode 4 is skipped and updateFirstGuardian enters mode 5
            // instead.
            if (guardianEnergy >= 0) {
                SNBMidlet.setFirstGuardianMode(4);
            }
            fireReady = false;
            hintCooldown = 150000;
        }
    }

    private static void checkFirstGuardianContact() {
        if (guardianMode != 2) {
            return;
        }
        SNBMidlet.setHitBox(2, playerPixelX, playerPixelY);
        int boxLeft = guardianPos[0] - 25;
        int boxTop = guardianPos[1] - 90;
        if (hitLeft <= boxLeft + 50 && hitRight >= boxLeft && hitTop <= guardianPos[1] && hitBottom >= boxTop) {
            SNBMidlet.takeDamage(3276800 * difficultyLevel, playerPixelX - guardianPos[0]);
            return;
        }
    }

    private static void updateFirstGuardianEnemies() {
        for (int i = 0; i < 3; ++i) {
            if (enemyState[i] == -1) continue;
            enemyTimer[i] = (int)((long)enemyTimer[i] + elapsedTime);
            SNBMidlet.moveEnemy(i);
            switch (enemyState[i]) {
                case 0: {
                    // The timer is not reset when state 0 ends. Slot i therefore leaves state 1
                    // once 65536 * i has passed since spawn: slot 0 at once, slot 1 after 65536,
                    // slot 2 after 131072. This staggers the drops.
                    if (enemyTimer[i] <= 32768) continue;
                    enemyState[i] = 1;
                    break;
                }
                case 1: {
                    if (enemyTimer[i] <= 65536 * i) continue;
                    enemyState[i] = 2;
                    enemyX[i] = SNBMidlet.randomRange(22, pixelWidth - 22);
                    enemyTargetX[i] = enemyX[i];
                    enemyMoveDuration[i] = 262144;
                    // enemyY must take the old target before enemyTargetY is overwritten, so the
                    // drop starts where the rise ended.
                    enemyY[i] = enemyTargetY[i];
                    enemyTargetY[i] = pixelHeight << 1;
                    SNBMidlet.startEnemyMove(i);
                    break;
                }
                case 2: {
                    // The slot is freed after 131072, half of the 262144 travel time, so the enemy
                    // never reaches pixelHeight * 2.
                    if (enemyTimer[i] <= 131072) continue;
                    enemyState[i] = -1;
                }
            }
        }
    }

    private static void spawnFirstGuardianEnemy() {
        for (int i = 0; i < 3; ++i) {
            if (enemyState[i] != -1) continue;
            quakeTime = 2000;
            quakeOffset = 12;
            enemyState[i] = 0;
            enemyX[i] = guardianPos[0];
            // The enemy rises from 70 above the player to y = -2 over 32768 of enemy time.
            enemyY[i] = guardianPos[1] - 70;
            enemyTargetX[i] = enemyX[i];
            enemyTargetY[i] = -2;
            enemyMoveDuration[i] = 32768;
            SNBMidlet.startEnemyMove(i);
            return;
        }
    }

    private static void initGuardian(int x, int y, int startEnergy) {
        int i;
        // Fresh arrays are allocated on every call; releaseGuardian drops them.
        guardianPos = new int[2];
        guardianPos[0] = x;
        guardianPos[1] = y;
        attackLanded = false;
        guardianModeTime = 0;
        historyDX = new int[40];
        historyDY = new int[40];
        for (i = 0; i < 40; ++i) {
            historyDX[i] = 0;
            historyDY[i] = 0;
        }
        historyIndex = 0;
        guardianHidden = false;
        shakingInPlace = false;
        blinkTimer = 0;
        swingDirection = 1;
        swingPhase = 0;
        swingOffset = 0;
        quakeTime = 0;
        attackLanded = false;
        enemyState = new int[3];
        enemyX = new int[3];
        enemyY = new int[3];
        enemyBaseX = new int[3];
        enemyBaseY = new int[3];
        enemyTargetX = new int[3];
        enemyTargetY = new int[3];
        enemyFrame = new int[3];
        enemyTimer = new int[3];
        enemyMoveDuration = new int[3];
        for (i = 0; i < 3; ++i) {
            enemyState[i] = -1;
            enemyFrame[i] = 1;
        }
        if (routePointCount > 0) {
            // cells of kind 71 in the level mark the route points
            routePoints = new int[routePointCount << 1];
            i = 0;
            // Route points are gathered by scanning spawnKinds backwards. The number of cells equal
            // to 71 must match routePointCount: more cells throw on the array write, fewer leave
            // trailing zeros.
            int cell = spawnKinds.length;
            while (--cell >= 0) {
                if (spawnKinds[cell] != 71) continue;
                routePoints[i++] = spawnPositions[cell << 1];
                routePoints[i++] = spawnPositions[(cell << 1) + 1];
            }
        }
        guardianEnergy = startEnergy;
        if (difficultyLevel == 2) {
            // Difficulty 2 adds half the base energy, so 5 becomes 7.
            guardianEnergy += startEnergy >> 1;
        }
    }

    private static void releaseGuardian() {
        guardianPos = null;
        historyDX = null;
        historyDY = null;
        enemyState = null;
        enemyX = null;
        enemyY = null;
        enemyBaseX = null;
        enemyBaseY = null;
        enemyTargetX = null;
        enemyTargetY = null;
        enemyFrame = null;
        enemyTimer = null;
        enemyMoveDuration = null;
        routePoints = null;
    }

    private static void beginFrame() {
        moveTime = (int)((long)moveTime + elapsedTime);
        guardianModeTime += GameBase.frameDelta;
        hitShakeTime -= GameBase.frameDelta;
        hintCooldown -= GameBase.frameDelta;
        if (!shakingInPlace) {
            SNBMidlet.moveToTarget();
        } else {
            // While shakingInPlace is set, x stays at the start point with a jitter of -1, 0 or 1 for
            // non-negative screenRealMs.
            guardianPos[0] = guardianStartX + screenRealMs % 3 - 1;
        }
        if (swinging) {
            swingPhase = (int)((long)swingPhase + elapsedTime);
            // swingPhase runs from 0 to 65536 and then flips swingDirection. With the mirror below,
            // swingOffset rises from 0 to swingAmplitude and falls back again.
            if (swingPhase > 65536) {
                swingPhase = 0;
                swingDirection = -swingDirection;
            }
            long ratio = SNBMidlet.fixedRatio(swingPhase, 65536L);
            // 16.16 fixed-point scaling of the swing amplitude
            SNBMidlet.swingOffset = (int)(((long)swingAmplitude << 16) * ratio >> 16 >> 16);
            if (SNBMidlet.swingDirection < 0) {
                SNBMidlet.swingOffset = swingAmplitude - SNBMidlet.swingOffset;
            }
            SNBMidlet.guardianStartY = SNBMidlet.swingBase + swingOffset;
            SNBMidlet.moveTargetY = SNBMidlet.swingTargetY + SNBMidlet.swingOffset;
        }
    }

    private static void beginModeChange() {
        guardianModeTime = 0;
        moveDuration = 0;
        swinging = false;
        shakingInPlace = false;
    }

    private static void finishModeChange() {
        SNBMidlet.restartMove();
        if (swinging) {
            // The swing is rebased so the next beginFrame computes the same guardianStartY and moveTargetY
            // as now.
            SNBMidlet.swingBase = SNBMidlet.guardianStartY - swingOffset;
            SNBMidlet.swingTargetY = SNBMidlet.moveTargetY - swingOffset;
        }
    }

    private static void restartMove() {
        moveTime = 0;
        guardianStartX = guardianPos[0];
        SNBMidlet.guardianStartY = guardianPos[1];
    }

    private static void moveToTarget() {
        // moveDuration is 0 after beginModeChange, so nothing moves until a target time is set. On
        // arrival, the start point is rebased to the current position.
        if (moveTime < moveDuration) {
            // 16.16 fixed-point interpolation toward the target
            long ratio = SNBMidlet.fixedRatio((long)moveTime, (long)moveDuration);
            guardianPos[0] = guardianStartX + (int)(((long)SNBMidlet.moveTargetX - guardianStartX << 16) * ratio >> 16 >> 16);
            guardianPos[1] = SNBMidlet.guardianStartY + (int)(((long)SNBMidlet.moveTargetY - SNBMidlet.guardianStartY << 16) * ratio >> 16 >> 16);
            return;
        }
        guardianStartX = guardianPos[0];
        SNBMidlet.guardianStartY = guardianPos[1];
    }

    private static void updateBlink() {
        if (guardianModeTime > 2000) {
            int blinkPeriod;
            ++blinkTimer;
            int timeLeft = 5000 - guardianModeTime;
            int secondsLeft = timeLeft * 5 / 5000;
            // The blink period shrinks as mode time runs out. Score 2500 gives secondsLeft = 2 and a period
            // of 8, score 3999 gives 5, and above 4000 the period is 2. The player is hidden
            // during the second half of each period.
            if (blinkTimer % (blinkPeriod = 3 * secondsLeft + 2) >= (blinkPeriod >> 1)) {
                guardianHidden = true;
            } else {
                guardianHidden = false;
            }
        }
    }

    private static void recordHistory() {
        int dx = 0;
        int dy = 0;
        // Deltas are previous position minus current, clamped to ±1 in x and ±2 in y, so after a
        // fast move the trail lags behind the true path.
        if ((dx = lastGuardianX - guardianPos[0]) > 1) {
            dx = 1;
        }
        if (dx < -1) {
            dx = -1;
        }
        if ((dy = lastGuardianY - guardianPos[1]) > 2) {
            dy = 2;
        }
        if (dy < -2) {
            dy = -2;
        }
        historyIndex = (historyIndex + 1) % 40;
        historyDX[historyIndex] = dx;
        historyDY[historyIndex] = dy;
        // Every older slot gains this frame's delta, so the slot written j frames ago holds the
        // sum of the last j + 1 clamped deltas. historyX(j) then lands about where the player was
        // j + 1 frames back; moving right 1 pixel per frame, historyX(2) is x - 3.
        for (int k = 1; k < 40; ++k) {
            int olderSlot = (historyIndex + k) % 40;
            historyDX[olderSlot] = historyDX[olderSlot] + dx;
            historyDY[olderSlot] = historyDY[olderSlot] + dy;
        }
        lastGuardianX = guardianPos[0];
        lastGuardianY = guardianPos[1];
    }

    private static int historyX(int framesBack) {
        // framesBack must be 0 to 40 to keep the index in 0..39; 0 reads the newest slot.
        int offset = historyDX[(historyIndex + 40 - framesBack) % 40];
        return guardianPos[0] + offset;
    }

    private static int historyY(int framesBack) {
        int offset = historyDY[(historyIndex + 40 - framesBack) % 40];
        return guardianPos[1] + offset;
    }

    private static void checkEnemyHit(int width, int height, int hitDamage) {
        int enemyLeft;
        int enemyTop;
        SNBMidlet.setHitBox(2, playerPixelX, playerPixelY);
        for (int i = 0; i < 3; ++i) {
            // The enemy box is width wide, centred on enemyX, and height tall ending at enemyY. With 14
            // and 11 it spans x - 7..x + 7 and y - 11..y. Each overlapping enemy deals damage
            // separately within the same frame.
            if (SNBMidlet.enemyState[i] == -1 || hitLeft >= (enemyLeft = enemyX[i] - (width >> 1)) + width || hitRight <= enemyLeft || hitTop >= enemyY[i] || hitBottom <= (enemyTop = enemyY[i] - height)) continue;
            SNBMidlet.takeDamage(hitDamage * difficultyLevel, playerPixelX - enemyX[i]);
        }
    }

    private static void startEnemyMove(int slot) {
        enemyTimer[slot] = 0;
        enemyBaseX[slot] = enemyX[slot];
        enemyBaseY[slot] = enemyY[slot];
    }

    private static void moveEnemy(int slot) {
        if (enemyTimer[slot] < enemyMoveDuration[slot]) {
            long fraction = SNBMidlet.fixedRatio((long)enemyTimer[slot], (long)enemyMoveDuration[slot]);
            // This is a linear move from enemyBase toward the enemyStart fields. With the ratio in
            // 16.16 form (65536 is the whole way), base 0, target 100 and ratio 32768 give 50.
            // Doing the math in long keeps the shifted product from overflowing.
            enemyX[slot] = enemyBaseX[slot] + (int)(((long)enemyTargetX[slot] - enemyBaseX[slot] << 16) * fraction >> 16 >> 16);
            enemyY[slot] = enemyBaseY[slot] + (int)(((long)enemyTargetY[slot] - enemyBaseY[slot] << 16) * fraction >> 16 >> 16);
        } else {
            // Once time is up, the base follows the current point, so the enemy stays where it
            // stopped.
            enemyBaseX[slot] = enemyX[slot];
            enemyBaseY[slot] = enemyY[slot];
        }
    }

    private static void addFlashes(int count) {
        int i = 0;
        while (i < count) {
            // Timers start 200 apart; count = 2 gives 0 and 200.
            SNBMidlet.addFlash(i * 200);
            ++i;
        }
    }

    private static void showGuardianHint(String fireText, String stuckText) {
        // A message appears only after hintCooldown drops below zero, and the 60000 reset spaces
        // out repeats. Because updateFirstGuardian passes null as stuckText, a trigger from isStuck
        // alone sets message to null.
        if (hintCooldown < 0 && (fireReady || isStuck)) {
            nextScreen = 8;
            messageReturnScreen = 0;
            hintCooldown = 60000;
            message = fireReady ? fireText : stuckText;
        }
    }

    private static void initSlides() {
        slideSpeakers = new String[]{SNBMidlet.getString(27), SNBMidlet.getString(28), SNBMidlet.getString(26), SNBMidlet.getString(19), SNBMidlet.getString(25), SNBMidlet.getString(29)};
        // Entries come in groups of four, selected by 4 * (font * 3 + frame). A third value of -1
        // picks the layout without the extra line.
        slideStyles = new int[]{-7838004, 1, 0, -7838004, -7838004, 0, 1, -7838004, -17664, 1, 2, -17664, -5596690, 1, 3, -5596690, -10031429, 1, 4, -10031429, -6715154, 1, 5, -6715154, -7838004, 2, -1, -16777216};
        // Each row is a triple: font index, frame within that font, and text case for
        // layoutSlideText.
        slideEntries = new int[]{0, 0, 0, 0, 2, 1, 0, 2, 2, 0, 1, 3, 0, 2, 4, 0, 2, 5, 0, 0, 6, 1, 0, 7, 1, 0, 8, 0, 1, 9, 1, 0, 10, 1, 1, 11, 0, 1, 12, 1, 1, 13, 1, 2, 14, 0, 0, 15, 1, 2, 16, 0, 2, 17, 1, 2, 18, 1, 0, 19, 1, 1, 20, 0, 2, 21, 2, 0, 22};
        slideSprites = new Sprite[3];
        try {
            GameCanvas.loadResource("/b.mbf");
            // Rows firstSlide through firstSlide + slideCount - 1 are shown, and each row's font sprite is
            // loaded once. If loading throws, the exception is dropped and fonts not yet loaded
            // stay null.
            for (int k = firstSlide; k < SNBMidlet.firstSlide + slideCount; ++k) {
                switch (slideEntries[k * 3 + 0]) {
                    case 0: {
                        if (slideSprites[0] != null) continue;
                        slideSprites[0] = SNBMidlet.loadSprite(113, null, null, true, false);
                        break;
                    }
                    case 1: {
                        if (slideSprites[1] != null) continue;
                        slideSprites[1] = SNBMidlet.loadSprite(114, null, null, true, false);
                        break;
                    }
                    case 2: {
                        if (slideSprites[2] != null) continue;
                        slideSprites[2] = SNBMidlet.loadSprite(115, null, null, true, false);
                    }
                }
            }
            GameCanvas.unloadResource();
        }
        catch (IOException iOException) {
        }
        slideIndex = 0;
        SNBMidlet.layoutSlideText();
        GameCanvas.setSoftKey(3);
        lastSlideShown = false;
    }

    private static void layoutSlideText() {
        SNBMidlet.setViewport(0);
        SNBMidlet.clearTextLayout();
        String[] lines = null;
        int base = (firstSlide + slideIndex) * 3;
        int wrapWidth = screenWidth - 22;
        // The row's third field must be 0 to 22. Any other value leaves lines null, and
        // reading its length below throws.
        switch (slideEntries[base + 2]) {
            case 0: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(34), wrapWidth);
                break;
            }
            case 1: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(30), wrapWidth);
                break;
            }
            case 2: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(31), wrapWidth);
                break;
            }
            case 3: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(35), wrapWidth);
                break;
            }
            case 4: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(32) + " " + SNBMidlet.getString(33), wrapWidth);
                break;
            }
            case 5: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(36).replace('%', SNBMidlet.indexToChar(5)), wrapWidth);
                break;
            }
            case 6: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(37), wrapWidth);
                break;
            }
            case 7: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(38).replace('%', SNBMidlet.indexToChar(11)).replace('@', SNBMidlet.indexToChar(10)), wrapWidth);
                break;
            }
            case 8: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(39), wrapWidth);
                break;
            }
            case 9: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(41), wrapWidth);
                break;
            }
            case 10: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(40), wrapWidth);
                break;
            }
            case 11: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(42).replace('%', SNBMidlet.indexToChar(11)).replace('@', SNBMidlet.indexToChar(10)), wrapWidth);
                break;
            }
            case 12: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(44), wrapWidth);
                break;
            }
            case 13: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(43), wrapWidth);
                break;
            }
            case 14: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(47).replace('%', SNBMidlet.indexToChar(11)).replace('@', SNBMidlet.indexToChar(10)), wrapWidth);
                break;
            }
            case 15: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(46), wrapWidth);
                break;
            }
            case 16: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(48), wrapWidth);
                break;
            }
            case 17: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(45), wrapWidth);
                break;
            }
            case 18: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(23), wrapWidth);
                break;
            }
            case 19: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(20), wrapWidth);
                break;
            }
            case 20: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(21), wrapWidth);
                break;
            }
            case 21: {
                lines = SNBMidlet.wrapText(SNBMidlet.getString(22), wrapWidth);
                break;
            }
            case 22: {
                // completion percentage built from the stored progress values
                int itemLevels = 0;
                for (int i = 5; i <= 9; ++i) {
                    // These are five 2-bit fields at bits 10 to 19 of itemProgress, each worth 0 to
                    // 3.
                    itemLevels += itemProgress >>> (i << 1) & 3;
                }
                int upgrades = (boostMax - 19660800) / 6553600 + (energyMax - 19660800) / 6553600;
                int areaBonus = 0;
                if ((unlockedAreas & 16384) != 0) {
                    areaBonus = 3;
                }
                // Example: fields summing to 10, upgrades = 2 and bit 14 of unlockedAreas clear give 30 + 2
                // + 0 + 62 = 94.
                int percent = itemLevels * 3 + upgrades * 1 + areaBonus + 62;
                lines = SNBMidlet.wrapText(SNBMidlet.getString(24) + " " + percent + "%", wrapWidth);
                break;
            }
            default: {
                break;
            }
        }
        int anchor = 20;
        // Text starts below the font frame height plus 50, with one more lineHeight when the
        // style's third value is not -1. Otherwise it starts 22 higher with a margin of 3.
        int textTop = slideSprites[slideEntries[base + 0]].getHeight(slideEntries[base + 1]) + 44 + 4 + 2;
        int style = 4 * (slideEntries[base + 0] * 3 + slideEntries[base + 1]);
        if (slideStyles[style + 2] != -1) {
            textTop += lineHeight;
        } else {
            anchor = 3;
            textTop -= 22;
        }
        int itemLength = lines.length * 2;
        int[] items = new int[itemLength];
        for (int line = 0; line < lines.length; ++line) {
            // Each wrapped line gets a pair of 0 and its line index.
            items[line << 1] = 0;
            items[(line << 1) + 1] = line;
        }
        SNBMidlet.initTextLayout(lines, items, null, 11, textTop, wrapWidth, screenHeight - textTop, 1, -1, 0, 0, 0, 0, anchor);
    }

    static {
        secondGuardianShotDamage = new int[]{1, 2, 3};
    }

    private static boolean loaded;
    public static byte[] byteData;
    public static short[] shortData;
    public static int selection;
    public static boolean active;
    public static int[] intData;
    public static int offsetX;
    public static int stepCount;
    public static int stateFlags;
    private static int holdTime;
    private static int holdKey;
    private static int holdState;
    public static boolean fullRepaint;
    public static int repaintMode;
    public static int introStep;
    public static int introX;
    public static int introY;
    public static int introWidth;
    public static int introHeight;
    public static int introColor;
    public static int introTimer;
    public static int introDelay;
    public static int introFrame;
    public static int introSpeed;
    public static int introLimit;
    public static String[][] wrappedTexts;
    public static String[] layoutTexts;
    // item codes: 0/1 text in first/second color, 2 title, 3 custom color,
    // 7 sprite frame, 9 keeps the previous item with the next, 11/12 halves of a split text
    public static int[] layoutItems;
    public static String[] layoutTitle;
    public static String[] splitFirst;
    public static String[] splitSecond;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static Sprite layoutSprite;
    private static int[] pageSizes;
    private static int pageStart;
    private static int pagingMode;
    private static int pageTime;
    private static int[] layoutColors;
    private static int textStyle;
    private static int outlineColor;
    private static int layoutAnchor;
    public static int pageHeight;
    public static int layoutFontStyle = 0;
    public static boolean noWrap = false;
    public static long scrollTime;
    public static int scrollDirection;
    public static int arrowFrameLeft = 5;
    public static int arrowFrameRight = 6;
    public static int nextKeyMask;
    public static int prevKeyMask;
    public static int menuCursor;
    private static String[][] menuLines;
    private static String[] menuTitle;
    // 0 enabled, 1 disabled, 2 hidden, 3 highlighted
    private static int[] menuItemStates;
    private static int[] menuItemWidths;
    private static int menuHeight;
    private static int menuWidth;
    public static int menuKeyMode;
    public static int menuFlipIndex;
    public static Sprite mainMenuSprite;
    public static int mainMenuCursor;

    private static void updateSlides() {
        // Runs once per slide show, when the last page of the last slide is reached.
        if (!lastSlideShown && !hasMorePages() && slideIndex + 1 == slideCount) {
            lastSlideShown = true;
            GameCanvas.resetBuffer();
            GameCanvas.setSoftKey(0);
        }
        if (GameCanvas.lastAction == 3 || GameCanvas.lastAction == 0 || (GameCanvas.keyState & 0x20040) != 0) {
            if (!hasMorePages()) {
                if (slideIndex + 1 == slideCount) {
                    // After the last slide, slide set 18 goes to state 14 and every other set goes
                    // to 21.
                    if (firstSlide == 18) {
                        nextScreen = 14;
                        return;
                    }
                    nextScreen = 21;
                    return;
                }
                slideIndex++;
                layoutSlideText();
                return;
            }
            nextPage();
        }
    }

    /**
     * Slide entries sit at (firstSlide + slideIndex) * 3 and styles at 4 * (sprite * 3 + frame),
     * which allows at most three frames per sprite.
     */
    private static void drawSlide() {
        fillScreen(0, -13430426);
        int base = (firstSlide + slideIndex) * 3;
        int offset = 0;
        int style = 4 * (slideEntries[base + 0] * 3 + slideEntries[base + 1]);
        int height = slideSprites[slideEntries[base + 0]].getHeight(slideEntries[base + 1]);
        GameCanvas.graphics.setColor(-154);
        GameCanvas.graphics.fillRect(0, 22, screenWidth, 2);
        GameCanvas.graphics.setColor(slideStyles[style + 0]);
        GameCanvas.graphics.fillRect(0, 25, screenWidth, height);
        Sprite sprite = slideSprites[slideEntries[base + 0]];
        int frame = slideEntries[base + 1];
        // Alignment 0 draws left (20 = LEFT|TOP), 1 draws right (24), anything else centred (17).
        if (slideStyles[style + 1] == 0) {
            drawSpriteAligned(sprite, frame, 0, 25, 20);
        } else if (slideStyles[style + 1] == 1) {
            drawSpriteAligned(sprite, frame, screenWidth, 25, 24);
        } else {
            drawSpriteAligned(sprite, frame, screenWidth >> 1, 25, 17);
        }
        // The sprite band starts at 25, below the 2-px line at 22. It is followed by another 2-px
        // line and a 24-px gap before the caption.
        int y = 25 + (height + 1);
        GameCanvas.graphics.setColor(-154);
        GameCanvas.graphics.fillRect(0, y, screenWidth, 2);
        y += 24;
        // Text index -1 means no caption.
        if (slideStyles[style + 2] != -1) {
            GameCanvas.graphics.setColor(slideStyles[style + 3]);
            drawTextColored(slideSpeakers[slideStyles[style + 2]], 0, 0, screenWidth >> 4, y, 20);
        }
        drawTextLayout();
    }

    private static void freeSlides() {
        clearTextLayout();
        for (int index = 0; index < slideSprites.length; index++) {
            slideSprites[index] = null;
        }
        slideSprites = null;
        slideEntries = null;
        slideStyles = null;
        slideSpeakers = null;
    }

    private static void initAbout() {
        setViewport(0);
        String version = ((MIDlet) GameBase.midlet).getAppProperty("MIDlet-Version");
        String vendor = ((MIDlet) GameBase.midlet).getAppProperty("MIDlet-Vendor");
        String[] lines;
        int[] items;
        // Without both properties the version and vendor lines are left out, and the items are
        // renumbered to match the shorter array.
        if (version != null && vendor != null) {
            lines = new String[]{getString(67), getString(69), getString(70),
                    new StringBuffer().append(getString(71)).append(" ")
                    .append(((MIDlet) GameBase.midlet).getAppProperty("MIDlet-Version")).append('\n').toString(), getString(72),
                    getString(73), new StringBuffer().append("\n").append(getString(74)).append("\n").toString(), getString(75),
                    new StringBuffer().append(((MIDlet) GameBase.midlet).getAppProperty("MIDlet-Vendor")).append('.').append('\n')
                    .append(getString(76)).toString(), getString(77), getString(68)};
            // Pairs of code and text index. The title (2, 0) appears twice, so the last part opens
            // a new page under the same heading. (1, 4) is second-colour text and is kept with the
            // next item.
            items = new int[]{2, 0, 0, 1, 0, 2, 0, 3, 1, 4, 0, 5, 0, 6, 1, 7, 0, 8, 2, 0, 0, 9, 0, 10};
        } else {
            lines = new String[]{getString(67), getString(69), new StringBuffer().append(getString(70)).append(" \n").toString(), getString(72),
                    getString(73), new StringBuffer().append("\n").append(getString(74)).append("\n").toString(), getString(77), getString(68)};
            items = new int[]{2, 0, 0, 1, 0, 2, 1, 3, 0, 4, 0, 5, 2, 0, 0, 6, 0, 7};
        }
        // Paging 0 turns pages every 5 s. The height leaves out the height of font frame 0.
        // Anchor 3 centres the text both ways.
        initTextLayout(lines, items, null, 0, 0, screenWidth, screenHeight - uiSprite.getHeight(0), 0, -1, -8926, -1, 0, 0, 3);
        if (previousScreen == 18) {
            GameCanvas.setSoftKey(1);
        }
        // Music restarts only when not coming from state 18 and a restart is pending.
        if (previousScreen != 18 && menuMusicPending) {
            clearSoundQueue();
            queueSound(soundIds[3], -1);
            menuMusicPending = false;
        }
    }

    private static void updateAbout() {
        // Leaves for state 18 once the last page is shown, or at once on soft key 1 or key bit 2.
        if (!hasMorePages()) {
            nextScreen = 18;
        }
        if (GameCanvas.lastAction == 1 || (GameCanvas.keyState & 2) != 0) {
            nextScreen = 18;
        }
    }

    private static void drawAbout() {
        // Nothing is drawn once a state change is pending.
        if (nextScreen < 0) {
            drawBackdrop();
            drawTextLayout();
        }
    }

    private static void freeAbout() {
        clearTextLayout();
    }

    /**
     * Items are (code, argument) pairs indexing texts. With null items every string becomes one
     * plain text. Paging 0 turns pages every 5 s, other values wait for nextPage calls.
     */
    private static void initTextLayout(String[] texts, int[] items, Sprite sprite, int x, int y, int width, int height,
            int paging, int firstColor, int secondColor, int titleColor, int style, int outline, int anchor) {
        titleFramed = framedStyle;
        layoutTitle = null;
        layoutColors = new int[3];
        layoutColors[0] = firstColor;
        layoutColors[1] = secondColor;
        layoutColors[2] = titleColor;
        layoutAnchor = anchor;
        textStyle = style;
        outlineColor = outline;
        pageStart = 0;
        pageTime = 0;
        pageSizes = new int[30];
        layoutX = x;
        layoutY = y;
        layoutWidth = width;
        layoutHeight = height;
        if (items == null) {
            // one plain text item per string
            items = new int[texts.length * 2];
            for (int index = 0; index < texts.length; index++) {
                items[index * 2] = 0;
                items[index * 2 + 1] = index;
            }
        }
        layoutItems = items;
        layoutSprite = sprite;
        layoutTexts = texts;
        wrappedTexts = new String[texts.length][];
        pagingMode = paging;
        pageIndex = 0;
        // pageSizes[0] is still 0 here, so this lays out the first page from item 0.
        nextPage();
        saveBackground();
    }

    /**
     * Horizontal anchor bits are passed on to the draw calls. Vertical centring (2) and bottom
     * (0x20) are done here by moving y, using pageHeight from nextPage.
     */
    private static void drawTextLayout() {
        int item = 0;
        boolean customColor = false;
        int color = 0;
        int y = layoutY;
        int x = layoutX;
        if (layoutTitle != null) {
            GameCanvas.graphics.setColor(layoutColors[2]);
            drawTitleBlock(layoutY, layoutTitle, layoutColors[2], 1, -10074949);
            y += getTitleHeight(layoutTitle);
        }
        setFont(layoutFontStyle);
        if ((layoutAnchor & 1) != 0) {
            x += layoutWidth >> 1;
        }
        if ((layoutAnchor & 8) != 0) {
            x += layoutWidth;
        }
        if ((layoutAnchor & 2) != 0) {
            y += layoutHeight - pageHeight >> 1;
        }
        if ((layoutAnchor & 0x20) != 0) {
            y += layoutHeight - pageHeight;
        }
        // Keeps LEFT, HCENTER and RIGHT and forces TOP, since y is already placed.
        int anchor = layoutAnchor & 0xd | 0x10;
        for (; item < pageSizes[pageIndex]; item += 2) {
            switch (layoutItems[pageStart + item]) {
                case 0:
                    {
                        GameCanvas.graphics.setColor(customColor ? color : layoutColors[0]);
                        int text = layoutItems[pageStart + item + 1];
                        drawLines(wrappedTexts[text], textStyle, outlineColor, x, y, anchor);
                        y += lineHeight * wrappedTexts[text].length;
                        break;
                    }
                case 1:
                    {
                        GameCanvas.graphics.setColor(customColor ? color : layoutColors[1]);
                        int text = layoutItems[pageStart + item + 1];
                        drawLines(wrappedTexts[text], textStyle, outlineColor, x, y, anchor);
                        y += lineHeight * wrappedTexts[text].length;
                        break;
                    }
                // A colour item stays in force for every later text item on the page.
                case 3:
                    customColor = true;
                    color = layoutItems[pageStart + item + 1];
                    break;
                case 7:
                    drawSpriteAligned(layoutSprite, layoutItems[pageStart + item + 1], x, y, anchor);
                    y += layoutSprite.getHeight(layoutItems[pageStart + item + 1]);
                    break;
                case 11:
                case 12:
                    {
                        GameCanvas.graphics.setColor(customColor ? color : layoutColors[0]);
                        String[] half = splitFirst;
                        if (layoutItems[pageStart + item] == 12) {
                            half = splitSecond;
                        }
                        drawLines(half, textStyle, outlineColor, x, y, anchor);
                        y += lineHeight * splitFirst.length;
                    }
                    // falls through: these items carry no argument
                case 9:
                    item--;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each call adds the frame time to the page clock.
     */
    private static boolean hasMorePages() {
        pageTime += GameBase.frameDelta;
        // Mode 0 turns pages by itself after 5 s and reports true while the current page still has
        // items. Other modes report true only while items follow the current page.
        if (pagingMode == 0) {
            if (pageTime > 5000) {
                nextPage();
            }
            if (pageStart < layoutItems.length) {
                return true;
            }
            return false;
        }
        if (pageStart + pageSizes[pageIndex] < layoutItems.length) {
            return true;
        }
        return false;
    }

    /**
     * Lays out the page after the current one and stores its length in ints in
     * pageSizes[pageIndex]. Index 0 is never written, so the first page is index 1 and the array
     * holds at most 29 pages.
     */
    private static void nextPage() {
        pageTime = 0;
        pageStart += pageSizes[pageIndex];
        pageIndex++;
        int pos = pageStart;
        int pageEnd = pageStart;
        int used = 0;
        // A title kept from an earlier page takes space at the top, unless the new page opens with
        // its own title item.
        if (layoutTitle != null && pos < layoutItems.length && layoutItems[pos] != 2) {
            used = 0 + getTitleHeight(layoutTitle);
        }
        int available = layoutHeight - used;
        boolean stop = false;
        int count = 0;
        // Items are pairs of code and argument, except codes 9, 11 and 12, which take one int.
        while (!stop && used < layoutHeight && pos < layoutItems.length) {
            boolean breakable = true;
            measure: {
                switch (layoutItems[pos]) {
                    case 0:
                        break;
                    case 1:
                        breakable = false;
                        break;
                    case 2:
                        // A title only opens a page. Met later, it ends the current page so it
                        // heads the next one.
                        if (pos != pageStart) {
                            stop = true;
                        } else {
                            int title = layoutItems[pos + 1];
                            layoutTitle = wrapText(layoutTexts[title], layoutWidth);
                            used += getTitleHeight(layoutTitle);
                            available = layoutHeight - used;
                        }
                        breakable = false;
                        break measure;
                    // Sprites, colour changes and unknown codes are never a page end, so they stay
                    // with the item after them.
                    case 7:
                        used += layoutSprite.getHeight(layoutItems[pos + 1]);
                        // falls through
                    default:
                        breakable = false;
                        break measure;
                    case 11:
                        used += lineHeight * splitFirst.length;
                        // Together with the pos += 2 below this moves by one int, onto the 12 that
                        // follows.
                        pos--;
                        count++;
                        break measure;
                    case 12:
                        used += lineHeight * splitSecond.length;
                        pos--;
                        // The second half always ends the page.
                        stop = true;
                        count++;
                        break measure;
                }
                int text = layoutItems[pos + 1];
                if (noWrap) {
                    wrappedTexts[text] = new String[1];
                    wrappedTexts[text][0] = layoutTexts[text];
                } else {
                    wrappedTexts[text] = wrapText(layoutTexts[text], layoutWidth);
                }
                int height;
                // Comparing with available rather than layoutHeight keeps room for the title. With
                // lineHeight 10 and 37 px available, a 4-line text (40 px) is split into halves of
                // 2 and 2 lines. The pair is rewritten in place as 11, 12, so the split stays for
                // later passes over the same items.
                if ((height = lineHeight * wrappedTexts[text].length) >= available) {
                    // too tall for one page: split it into two halves
                    layoutItems[pos] = 11;
                    layoutItems[pos + 1] = 12;
                    int half;
                    splitFirst = new String[half = wrappedTexts[text].length / 2];
                    splitSecond = new String[wrappedTexts[text].length - half];
                    for (int line = 0; line < wrappedTexts[text].length; line++) {
                        if (line < half) {
                            splitFirst[line] = wrappedTexts[text][line];
                        } else {
                            splitSecond[line - half] = wrappedTexts[text][line];
                        }
                    }
                    // Steps back so the pos += 2 below lands on the new 11 and measures the first
                    // half.
                    pos -= 2;
                    height = 0;
                } else {
                    count++;
                }
                used += height;
            }
            pos += 2;
            // A 9 after an item binds it to the next one, so no page may end between them.
            if (pos < layoutItems.length && layoutItems[pos] == 9) {
                breakable = false;
                pos++;
            }
            // The end of the items is always a valid page end.
            if (pos == layoutItems.length) {
                breakable = true;
            }
            // A page ends at the last breakable point that still fits. count == 1 lets a page keep
            // a lone item that overflows, so paging always moves on.
            if (breakable && (used < layoutHeight || count == 1)) {
                pageEnd = pos;
                pageHeight = used;
            }
        }
        pageSizes[pageIndex] = pageEnd - pageStart;
    }

    private static void clearTextLayout() {
        wrappedTexts = null;
        layoutTitle = null;
        layoutTexts = null;
        layoutItems = null;
        pageSizes = null;
        layoutSprite = null;
        layoutColors = null;
        noWrap = false;
        freeBackground();
        splitFirst = null;
        splitSecond = null;
    }

    private static void showMessage(String text) {
        messageDone = false;
        setViewport(0);
        saveBackground();
        // Leaves room for the icon, a 3-px gap and an 11-px right margin.
        int width = screenWidth - panelSprite.getWidth(0) - 3 - 11;
        String[] lines = wrapText(text, width);
        // The lines are already wrapped, so noWrap makes nextPage keep each one as is. It must be
        // set before initTextLayout, which lays out the first page. clearTextLayout resets it.
        noWrap = true;
        // The 37-px text area sits 3 px below the top of the 41-px panel. Paging 1 means pages
        // turn only on key presses.
        initTextLayout(lines, null, null, panelSprite.getWidth(0) + 3, screenHeight - 41 + 3, width, 37, 1, -1, -15790321, -1, 1, -10074949, 20);
        scrollTime = 0L;
    }

    private static void updateMessagePages() {
        // Pages only turn once the panel has stopped moving.
        if ((GameCanvas.lastAction == 3 || (GameCanvas.keyState & 0x20040) != 0) && getScrollPercent() == 0) {
            nextPage();
        }
        messageDone = !hasMorePages();
    }

    private static void drawMessage() {
        setViewport(0);
        if (inMessage || getScrollPercent() != 0) {
            int top;
            // With direction -1 the panel starts at screenHeight, below the screen, and rises to
            // screenHeight - 41. Otherwise it starts at screenHeight - 41 and drops out. At 50
            // percent top is screenHeight - 20 either way.
            if (scrollDirection == -1) {
                top = screenHeight - 41 * (100 - getScrollPercent()) / 100;
            } else {
                top = screenHeight - 41 * getScrollPercent() / 100;
            }
            GameCanvas.graphics.setColor(-7837987);
            GameCanvas.graphics.fillRect(panelSprite.getWidth(0) + 0, top, screenWidth - panelSprite.getWidth(0), 41);
            GameCanvas.graphics.setColor(-16777216);
            GameCanvas.graphics.drawLine(0, top, screenWidth, top);
            GameCanvas.graphics.setColor(-10083687);
            GameCanvas.graphics.drawLine(0, top + 2, screenWidth, top + 2);
            GameCanvas.graphics.setColor(-154);
            GameCanvas.graphics.drawRect(0, top + 1, screenWidth - 1, 39);
            drawSpriteAligned(panelSprite, 0, 0, top + 41, 36);
            // Text appears only once the panel has stopped moving.
            if (getScrollPercent() == 0) {
                drawTextLayout();
            }
        }
    }

    private static void closeMessage() {
        freeBackground();
        clearTextLayout();
        GameCanvas.resetBuffer();
        scrollTime = 0L;
    }

    private static void startScrollDown() {
        scrollTime = 32768L;
        scrollDirection = 1;
    }

    private static void startScrollUp() {
        scrollTime = 32768L;
        scrollDirection = -1;
    }

    /**
     * Returns the part of the 32768-unit scroll still left, from 100 down to 0, and 0 once
     * scrollTime runs out. If fixedRatio returns 16.16, scrollTime 16384 gives ratio 32768 and 50
     * percent.
     */
    private static int getScrollPercent() {
        long ratio = fixedRatio(scrollTime, 32768L);
        if (scrollTime <= 0L) {
            return 0;
        }
        // Keeps the screen repainting while the scroll runs.
        backgroundDirty = true;
        // 6553600 is 100 in 16.16 fixed point
        return (int) (6553600L * ratio >> 16 >> 16);
    }

    private static void decayScroll() {
        // Counts down by the frame time and clamps at 0, which ends the scroll.
        scrollTime = scrollTime > 0L ? scrollTime - elapsedTime : 0L;
    }

    /**
     * Null states means every item is enabled. Hidden items (2) get no lines, their menuLines
     * entry stays null, and drawing skips them. keyMode picks the next and previous key masks.
     * Other values turn cursor movement off.
     */
    private static void initMenu(String title, boolean framedTitle, String[] items, int[] states, int cursor, int keyMode, int width) {
        if (states != null) {
            menuItemStates = states;
        } else {
            menuItemStates = new int[items.length];
            int length = menuItemStates.length;
            while (--length >= 0) {
                menuItemStates[length] = 0;
            }
        }
        menuKeyMode = keyMode;
        switch (menuKeyMode) {
            case 0:
                nextKeyMask = 66048;
                prevKeyMask = 32776;
                break;
            case 1:
                nextKeyMask = 16512;
                prevKeyMask = 8224;
                break;
            default:
                nextKeyMask = 0;
                prevKeyMask = 0;
                break;
        }
        saveBackground();
        titleFramed = framedTitle;
        menuTitle = null;
        menuWidth = 0;
        menuHeight = 0;
        menuLines = new String[items.length][];
        menuItemWidths = new int[items.length];
        // Each side keeps room for font frame 6 plus 2 px for the arrows. The title is wrapped
        // 12 px narrower.
        int textWidth = width - (uiSprite.getWidth(6) + 2) * 2;
        if (title != null) {
            menuTitle = wrapText(title, textWidth - 12);
            menuHeight += getTitleHeight(menuTitle);
            if (maxStringWidth(menuTitle) > menuWidth) {
                menuWidth = maxStringWidth(menuTitle);
            }
        }
        for (int item = 0; item < items.length; item++) {
            if (menuItemStates[item] != 2) {
                menuLines[item] = wrapText(items[item], textWidth);
                menuHeight += menuLines[item].length * lineHeight;
                menuItemWidths[item] = maxStringWidth(menuLines[item]);
                if (menuItemWidths[item] > menuWidth) {
                    menuWidth = menuItemWidths[item];
                }
            }
        }
        menuCursor = cursor;
        // The panel width adds the same arrow room back on both sides.
        menuWidth += (uiSprite.getWidth(6) + 2) * 2;
        backgroundDirty = true;
    }

    /**
     * Returns the chosen index, or -1 while moving or idle. Movement wins over confirm in the same
     * frame.
     */
    private static int updateMenu() {
        int keys = GameCanvas.keyState;
        int chosen = -1;
        if ((keys & nextKeyMask) != 0) {
            // Skips every item not in state 0. With no enabled item this loop never ends.
            do {
                menuCursor++;
                menuCursor %= menuLines.length;
            } while (menuItemStates[menuCursor] != 0);
            return chosen;
        }
        if ((keys & prevKeyMask) != 0) {
            do {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = menuLines.length - 1;
                }
            } while (menuItemStates[menuCursor] != 0);
            return chosen;
        }
        if ((keys & 0x20040) != 0 || GameCanvas.lastAction == 0) {
            chosen = menuCursor;
        }
        return chosen;
    }

    private static void drawMenuScreen() {
        drawBackdrop();
        drawMenuItems(screenHeight - menuHeight >> 1);
        drawTitleBlock(0, menuTitle, -1, 1, -10074949);
    }

    private static void drawMenuSelection(int y) {
        drawBackdrop();
        GameCanvas.graphics.setColor(-1);
        drawLines(menuLines[menuCursor], 0, 0, screenCenterX, y, 3);
        drawMenuArrows(y - (lineHeight >> 1), menuItemWidths[menuCursor], false);
    }

    private static void drawBoxedMenu() {
        // A pending redraw repaints the background and soft keys once, before the panel.
        if (backgroundDirty) {
            fullRepaint = true;
            repaintBackground();
            drawSoftKeyIcons();
            backgroundDirty = false;
        }
        setViewport(2);
        // Centres the menu vertically. Subtraction binds tighter than >>.
        int top = screenHeight - menuHeight >> 1;
        drawFramedBox(screenWidth - menuWidth >> 1, top, menuWidth, menuHeight);
        drawTitleBlock(top, menuTitle, -1, 1, -10074949);
        drawMenuItems(top);
    }

    private static void drawMenuItems(int top) {
        int y = top + getTitleHeight(menuTitle);
        for (int item = 0; item < menuLines.length; item++) {
            if (menuItemStates[item] != 2) {
                int color;
                if (menuItemStates[item] == 0) {
                    color = -1;
                } else if (menuItemStates[item] == 3) {
                    color = -8926;
                } else {
                    color = -10074949;
                }
                GameCanvas.graphics.setColor(color);
                drawLines(menuLines[item], 0, 0, screenCenterX, y, 17);
                if (item == menuCursor) {
                    boolean normal = true;
                    // Items before menuFlipIndex get the arrow frames swapped.
                    if (item < menuFlipIndex) {
                        normal = false;
                    }
                    // Centres the arrows on the item's wrapped block. For 3 lines of height 12
                    // they sit 12 px below its top.
                    drawMenuArrows(y + ((menuLines[item].length - 1) * lineHeight >> 1), menuItemWidths[item], normal);
                }
                y += menuLines[item].length * lineHeight;
            }
        }
    }

    private static void drawMenuArrows(int y, int width, boolean normal) {
        // Each arrow sits half the text width plus one arrow frame and 2 px from the centre.
        int gap = (width >> 1) + uiSprite.getWidth(SNBMidlet.arrowFrameLeft) + 2;
        // arrows pulse by one pixel
        if (screenRealMs % 400 < 200) {
            gap++;
        }
        int leftFrame = SNBMidlet.arrowFrameLeft;
        int rightFrame = SNBMidlet.arrowFrameRight;
        if (!normal) {
            leftFrame = SNBMidlet.arrowFrameRight;
            rightFrame = SNBMidlet.arrowFrameLeft;
        }
        int arrowY = y + (2 * baseline / 3 - (uiSprite.getHeight(SNBMidlet.arrowFrameLeft) >> 1) - 1);
        drawSpriteAligned(uiSprite, leftFrame, screenCenterX - gap - 1, arrowY, 20);
        drawSpriteAligned(uiSprite, rightFrame, screenCenterX + gap - 1, arrowY, 24);
    }

    private static void setMenuItem(String text, int item) {
        menuLines[item] = wrapText(text, screenWidth);
        menuItemWidths[item] = maxStringWidth(menuLines[item]);
    }

    /**
     * Resetting menuFlipIndex makes the next menu draw its arrows unswapped.
     */
    private static void freeMenu() {
        menuLines = null;
        menuItemStates = null;
        menuItemWidths = null;
        freeBackground();
        menuFlipIndex = 0;
        menuTitle = null;
    }

    /**
     * The menu sprite is loaded once and kept across visits. Any exception while loading is fatal.
     */
    private static void initMainMenu() {
        showLoading();
        if (mainMenuSprite == null) {
            try {
                GameCanvas.loadResource("/b.mbf");
                mainMenuSprite = loadSprite(138, null, null, false, false);
                GameCanvas.unloadResource();
                if (menuMusicPending) {
                    clearSoundQueue();
                    queueSound(soundIds[3], -1);
                    menuMusicPending = false;
                }
                if (titlePhase == 0) {
                    titleImage = GameCanvas.loadImage("ss.png");
                }
            } catch (Exception e) {
                GameBase.fatalError();
            }
        }
        setViewport(0);
        String[] items = {getString(192), getString(17), getString(171), getString(93), getString(67), getString(82)};
        // Seven states for six items, and only the first six are read. Item 1 stays disabled
        // unless challengeUnlocked.
        int[] states = {0, 1, 0, 0, 0, 0, 0};
        if (challengeUnlocked) {
            states[1] = 0;
        }
        // -1 means no remembered cursor, so the menu starts at the first item.
        if (mainMenuCursor == -1) {
            mainMenuCursor = 0;
        }
        initMenu(null, framedStyle, items, states, mainMenuCursor, 1, screenWidth);
        GameCanvas.resetKeys();
        GameCanvas.resetBuffer();
        if (titlePhase == 1) {
            GameCanvas.setSoftKey(0);
        }
    }

    /**
     * Whatever lies behind a menu, text layout or message is painted again by its screen, or by
     * drawBackdrop as the fixed backdrop, so nothing needs to be kept or freed.
     */
    private static void saveBackground() {
    }

    private static void drawBackdrop() {
        clearScreen();
    }

    private static void freeBackground() {
    }

    /**
     * Panel lists are opened only over a running level, so the background is the game frame.
     */
    private static void repaintBackground() {
        hudDirty = true;
        drawPlay();
    }

    /**
     * Nothing is shown while the main menu loads.
     */
    private static void showLoading() {
    }











  private static int maskBitsY;

  public static int fixedX;


  public static int listState;

  public static int scrollSign;
  public static boolean inMessage;
  public static boolean messageDone;
  public static int leftIconId = 5;
  public static int maxMenuItems = 6;

  public static boolean framedStyle = true;
  public static boolean plainStyle = false;
  public static int backState;

  public static int keyMaskPrev;

  public static int choiceA;
  public static int choiceCount;

  public static int titlePhase;

  public static int menuChoice;


  // per node: grid x, grid y, sprite frame, height offset
  private static int[] nodeData;
  // per link: first node, second node, unlocked flag
  private static int[] linkData;
  private static Sprite mapSprite;
  private static Animation markerAnimation;

  private static int markerFrame;
  private static int camX;
  private static int camY;
  private static int tweenStartX;
  private static int tweenStartY;
  private static int currentNode;

  private static int tweenProgress;
  private static int linkGrowTimer;
  private static int growingLink;
  private static int targetNode;

  private static boolean nodeNotEnterable;
  public static String[] hubTips;

  private static int[] bubbleXY;
  private static int bubbleSeed;
  private static int bubbleMin;
  private static int bubbleMax;
  private static int bubbleRange;

  public static int prevOption;

  public static int playMenuPage;

  public static int confirmType;

  public static int tweenDelay;
  public static int fadeStep;
  public static int scrollOffset;


  public static int helpPage;
  public static int levelFlow;

  public static boolean titleFramed;

  public static int languageCount;

  private static void updateMainMenu () {
    checkKeySequences();
    if (titlePhase == 0) {
      // The first screen waits for any key or action before switching to the menu.
      if (GameCanvas.keyState != 0 || GameCanvas.lastAction != -1) {
        titlePhase = 1;
        GameCanvas.setSoftKey(0);
        return;
      }
    } else {
      mainMenuCursor = updateMenu();
      int state;
      switch (mainMenuCursor) {
        case 0:
          state = 15;
          break;
        case 1:
          state = 19;
          break;
        case 2:
          state = 12;
          break;
        case 3:
          state = 16;
          break;
        case 4:
          state = 14;
          break;
        case 5:
          confirmType = 4;
          state = 17;
          break;
        default:
          return;
      }
      nextScreen = state;
    }
  }

  private static void drawMainMenu () {
    int logoTop = screenHeight - lineHeight - mainMenuSprite.getHeight(0);
    // This is one eighth of the space left after the title frame and one text line. For example, a
    // height of 208 with a line of 16 and a frame of 80 gives 112 >> 3 = 14. itemY is then 80 + 56
    // + 8 = 144.
    logoTop >>= 3;
    int logoCenterX = screenCenterX;

    int itemY = mainMenuSprite.getHeight(0) + 4 * logoTop + (lineHeight >> 1);
    if (titlePhase == 0) {
      fillScreen(0, 0xff000000);
      GameCanvas.graphics.drawImage(titleImage, screenCenterX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
      // The prompt shows for the first 300 of every 600 counts of screenRealMs, so it blinks.
      if (screenRealMs % 600 < 300) {
        GameCanvas.graphics.setColor(0xffffffff);
        drawLines(wrapText(getString(190), screenWidth), 1, 0xff000000, screenCenterX, (3 * screenHeight) >>> 2, Graphics.HCENTER | Graphics.VCENTER);
      }
    } else {
      drawMenuSelection(itemY);
      drawSpriteAligned(mainMenuSprite, 0, logoCenterX, logoTop, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private static void freeMainMenu () {
    freeMenu();
    mainMenuSprite = null;
    titleImage = null;
  }

  private static void initWorldMap () {
    loadGame();
    menuMusicPending = true;
    menuMusicStarted = false;
    hubTips = new String[] {
      getString(125),
      getString(134),
      getString(135),
      getString(136),
      getString(137),
      getString(138),
      getString(139),
      getString(140),
      getString(141),
      getString(126),
      getString(127).replace('#', indexToChar (10)).replace ('*', indexToChar (11)),
      getString(128),
      getString(129),
      getString(130),
      getString(131),
      getString(132),
      getString(133)
    };
    resetOptions();
    transitionTarget = 26;
    transitionStyle = 0;
    transitionMode = 0;
    startTransition();
    titleFramed = framedStyle;
    loadPanelSprite ();
    inMessage = false;
    nodeData = new int[] {
       3,  2,  0,  6,
       4,  2, 11,  2,
       5,  2,  1,  2,
       5,  3,  6,  2,
       2,  2, 12,  2,
       2,  3,  2,  2,
       1,  3,  7,  2,
       3,  3, 13,  2,
       3,  4,  3,  2,
       4,  4,  8,  2,
       3,  1, 14,  2,
       4,  1,  4,  2,
       5,  1,  9,  2,
       2,  1, 10,  2,
       1,  2,  5,  2,
    };
    linkData = new int[] {
      0,1,0, 1,2,0, 2,3,0, 0,4,0, 4,5,0, 5,6,0, 0,7,0,
      7,8,0, 8,9,0, 0,10,0, 10,11,0, 11,12,0, 10,13,0, 4,14,0,
    };
    try {
      GameCanvas.loadResource ("/b.mbf");
      mapSprite = loadSprite (129, null, null, false, false);
      markerAnimation = Animation.load (67, 1);
      GameCanvas.unloadResource ();
    } catch (Exception ignored) {
    }
    currentNode = currentLevel;
    markerFrame = 1;
    camX = nodeData[currentNode * 4 + 0] * 48;
    camY = nodeData[currentNode * 4 + 1] * 48;
    tweenStartX = camX;
    tweenStartY = camY;
    // The tween and the link timer start finished, so the camera begins resting on the current
    // node.
    tweenProgress = 32768;
    linkGrowTimer = 1500;
    growingLink = -1;
    GameCanvas.setSoftKey(0);
    GameCanvas.setSoftKey(1);
    for (int i = 0; i < 14; i++) {
      // Bit n of unlockedAreas stands for node n, and link i always ends at node i + 1. The link in
      // newLinkIndex is left closed so that startLinkOpening can animate it opening.
      if (newLinkIndex != i && (unlockedAreas & (1 << linkData[i * 3 + 1])) != 0) {
        linkData[i * 3 + 2] = 1;
      }
    }
    if (newLinkIndex != -1) {
      startLinkOpening (newLinkIndex);
    }
    newLinkIndex = -1;
    // 0x2a800 and 174080 are the same value, so every one of those four bits must be set in
    // itemProgress. 16383 means unlockedAreas holds bits 0 to 13 exactly. Setting bit 14 afterwards
    // means this opens link 13 and saves only once.
    if ((itemProgress & 0x2a800) == 174080 && unlockedAreas == 16383) {
      startLinkOpening (13);
      unlockedAreas |= 0x4000;
      saveGame ();
    }
    mapPrompt = wrapText (getString(142),
    screenWidth - 12);
    bubbleXY = new int[8];
    bubbleMin = -(screenWidth >> 1);
    bubbleMax = 240 + (screenWidth >> 1) + mapSprite.getWidth(17);
    bubbleRange = bubbleMax - bubbleMin;
    for (int i = 0; i < 4; i++) {
      // This spreads the four bubbles along a range-by-range diagonal. With range 436: for i = 1,
      // r = 436 * 438 / 4 = 47742, giving x = 47742 % 436 = 218 and y = 47742 / 436 = 109, before
      // jitter.
      int r = i * (bubbleRange * (bubbleRange + 2) / 4);

      // Bubble positions are 16.16 fixed point.
      bubbleXY[i * 2 + 0] = (r % bubbleRange + randomRange(-24, 24)) << 16;
      bubbleXY[i * 2 + 1] = (r / bubbleRange + randomRange(-24, 24)) << 16;
    }
  }

  private static void updateWorldMap () {
    moveBubbles();
    if (!tickTransition()) {
      if (tweenProgress < 32768) {
        tweenProgress = (int)(tweenProgress + elapsedTime);
      }
      if (linkGrowTimer < 1500) {
        linkGrowTimer += GameBase.frameDelta;
      }
      // When the 1500 ms growth ends, the link is marked open, and the camera restarts its tween
      // from wherever it stands.
      if (linkGrowTimer >= 1500 && growingLink != -1) {
        linkData[growingLink * 3 + 2] = 1;
        resetTween ();
        growingLink = -1;
      }
      markerFrame = markerAnimation.update (markerFrame, GameBase.frameDelta);
      moveSelection ();
      if (inMessage) {
        // nodeNotEnterable is true for the hub node and for areas that fall into the locked-text
        // branch of showMapNodeMessage. Confirming in those cases does nothing.
        if ((GameCanvas.lastAction == 0 || (GameCanvas.keyState & 0x20040) != 0 && messageDone) && !nodeNotEnterable) {
          GameCanvas.resetBuffer ();
          currentLevel = currentNode;
          saveGame ();
          // Confirm records this node as the current level and saves before the level starts.
          levelResetFlags = 30489;
          transitionTarget = 26;
          transitionStyle = 0;
          transitionMode = 3;
          startTransition();
        }
      } else if (GameCanvas.lastAction == 0 || (GameCanvas.keyState & 0x20040) != 0) {
        showMapNodeMessage (currentNode);
      }
      // Back closes an open message first. Only with no message open does it leave the map.
      if (GameCanvas.lastAction == 1 || GameCanvas.lastAction == 4) {
        if (inMessage) {
          hideMessage ();
        } else {
          confirmType = 5;
          nextScreen = 17;
        }
      }
      decayScroll();
      if (inMessage && !messageDone) {
        updateMessagePages ();
        if (messageDone) {
          GameCanvas.resetBuffer ();
          int screen;
          if (!nodeNotEnterable) {
            GameCanvas.setSoftKey(4);
            screen = 0;
          } else {
            screen = 1;
          }
          GameCanvas.setSoftKey(screen);
        }
      }
    }
  }

  private static void drawWorldMap () {
    if (shouldAdvance()) {
      int height;

      fillScreen(0, 0xff331166);
      if (inMessage) {
        setViewportRect(viewportX, viewportY, screenWidth, screenHeight);
        // The map area is 41 pixels shorter while a message covers the bottom.
        height = screenHeight - 41;
      } else {
        setViewportRect(viewportX, viewportY, screenWidth, screenHeight);
        height = screenHeight;
      }
      int srcX = nodeData[currentNode * 4 + 0] * 48;
      int srcY = nodeData[currentNode * 4 + 1] * 48;
      int tx;
      int ty;
      if (linkGrowTimer < 1500) {
        tx = nodeData[targetNode * 4 + 0] * 48;
        ty = nodeData[targetNode * 4 + 1] * 48;
      } else {
        tx = srcX;
        ty = srcY;
      }
      tweenTo(tx, ty);
      // These origins place the camera point at the centre of the visible area.
      int x = camX - (screenWidth >> 1);
      int y = camY - ((height + getTitleHeight(mapPrompt)) >> 1);
      for (int i = 0; i < 14; i++) {
        if (linkData[i * 3 + 2] != 0) {
          drawLink(i, x, y, 100);
        }
      }
      if (linkGrowTimer < 1500) {
        // linkGrowTimer becomes a percentage here. For example, 750 ms gives 50.
        drawLink(growingLink, x, y, linkGrowTimer * 100 / 1500);
      }
      for (int i = 0; i < 14; i++) {
        if (linkData[i * 3 + 2] == 1) {
          int node2 = 4 * linkData[i * 3 + 1];
          drawSpriteAligned(mapSprite, nodeData[node2 + 2], nodeData[node2 + 0] * 48 - x, nodeData[node2 + 1] * 48 - y - nodeData[node2 + 3], Graphics.HCENTER | Graphics.VCENTER);
        }
      }
      drawSpriteAligned(mapSprite, nodeData[2], nodeData[0] * 48 - x, nodeData[1] * 48 - y - nodeData[3], Graphics.HCENTER | Graphics.VCENTER);
      // The player marker is drawn 12 pixels above its node.
      markerAnimation.drawFrame (markerFrame, mapSprite, srcX - x, srcY - y - 12, Graphics.HCENTER | Graphics.VCENTER);
      drawBubbles(x, y);
      drawMessage();
      drawTitleBlock(0, mapPrompt, -1, 1, 0xff6644bb);
    }
    drawTransition();
  }

  private static void moveSelection () {
    int x = nodeData[currentNode * 4 + 0];
    int y = nodeData[currentNode * 4 + 1];
    int keys = GameCanvas.keyState;
    // Input is ignored while a link is still growing, so the player cannot leave mid-animation.
    if (linkGrowTimer < 1500) {
      keys = 0;
    }
    if ((keys & 0x2020) != 0) {
      x--;
    }
    if ((keys & 0x4080) != 0) {
      x++;
    }
    if ((keys & 0x8008) != 0) {
      y--;
    }
    if ((keys & 0x10200) != 0) {
      y++;
    }
    // 42 = 14 links * 3. A move succeeds only if the stepped grid cell is the far end of an open
    // link touching the current node. If keys give both an x and a y step, no node matches.
    for (int i = 0; i < 42; i += 3) {
      int index = -1;
      if (linkData[i + 1] == currentNode && linkData[i + 2] == 1) {
        index = linkData[i + 0];
      }
      if (linkData[i + 0] == currentNode && linkData[i + 2] == 1) {
        index = linkData[i + 1];
      }
      if (index != -1) {
        int node2x = nodeData[index * 4 + 0];
        int node2y = nodeData[index * 4 + 1];

        if (x == node2x && y == node2y) {
          currentNode = index;
          resetTween ();
          hideMessage ();
          return;
        }
      }
    }
  }

  private static void drawLink (
    int id,
    int originX,
    int originY,
    int progress
  ) {
    int index = 3 * id;
    int node1 = 4 * linkData[index + 0];
    int node2 = 4 * linkData[index + 1];
    int startX;
    int startY;
    int linkLength;
    int drawnLength;

    // A link is treated as vertical when both nodes share grid x, and horizontal when they share
    // grid y. progress is a percentage of the full 48-pixel-per-step length.
    if (nodeData[node1 + 0] == nodeData[node2 + 0]) {
      startX = nodeData[node1 + 1] - nodeData[node2 + 1];
      // Here startX holds the length, not a position. The bar starts at node1 whichever way it
      // points. When node1 is below node2, the top edge moves down from node2 as progress falls.
      if ((startX *= 48) < 0) {
        startX = -startX;
        startY = nodeData[node1 + 1] * 48;
      } else {
        startY = (nodeData[node2 + 1] * 48) + ((startX * (100 - progress)) / 100);
      }
      // drawnLength is the drawn length in pixels. For example, a 96-pixel link at 50 percent gives 48.
      drawnLength = (startX * progress) / 100;
      GameCanvas.graphics.setColor(0xffffff66);
      GameCanvas.graphics.fillRect(nodeData[node1 + 0] * 48 - 3 - originX, startY - originY, 6, drawnLength);
    }
    if (nodeData[node1 + 1] == nodeData[node2 + 1]) {
      linkLength = nodeData[node1 + 0] - nodeData[node2 + 0];
      if ((linkLength *= 48) < 0) {
        linkLength = -linkLength;
        startX = nodeData[node1 + 0] * 48;
      } else {
        startX = (nodeData[node2 + 0] * 48) + ((linkLength * (100 - progress)) / 100);
      }
      drawnLength = (linkLength * progress) / 100;
      GameCanvas.graphics.setColor(0xffffff66);
      GameCanvas.graphics.fillRect(startX - originX, nodeData[node1 + 1] * 48 - originY - 3, drawnLength, 5);
      GameCanvas.graphics.setColor(0xffccaa00);
      // The darker line sits one row below the 5-pixel bar, which covers rows -3 to +1 around the
      // node's y.
      GameCanvas.graphics.drawLine(startX - originX, nodeData[node1 + 1] * 48 - originY - 3 + 6 - 1, startX - originX + drawnLength - 1, nodeData[node1 + 1] * 48 - originY - 3 + 6 - 1);
    }
  }

  private static void tweenTo (int tx, int ty) {
    // tweenProgress runs from 0 to 32768. At 32768 the camera snaps to the target, and the target
    // becomes the start of the next tween.
    if (tweenProgress < 32768) {
      long p = fixedRatio(tweenProgress, 32768L);

      // The difference is widened to long before the shift, so the 16-bit shift and the multiply
      // by p cannot overflow int.
      camX = tweenStartX + (int)((((long)tx - (long)tweenStartX) << 16) * p >> 16 >> 16);
      camY = tweenStartY + (int)((((long)ty - (long)tweenStartY) << 16) * p >> 16 >> 16);
    } else {
      camX = tx;
      camY = ty;
      tweenStartX = camX;
      tweenStartY = camY;
    }
  }

  private static void startLinkOpening (int link) {
    // Only a closed link with an index below 14 is animated. The camera tweens to the link's first
    // node while the link grows.
    if (link < 14 && linkData[link * 3 + 2] == 0) {
      linkGrowTimer = 0;
      growingLink = link;
      targetNode = linkData[link * 3 + 0];
      resetTween ();
    }
  }

  private static void freeWorldMap () {
    nodeData = null;
    linkData = null;
    mapSprite = null;
    markerAnimation = null;
    hubTips = null;
    closeMessage();
    unloadPanelSprite();
    bubbleXY = null;
    mapPrompt = null;
  }

  private static void resetTween () {
    tweenProgress = 0;
    tweenStartX = camX;
    tweenStartY = camY;
  }

  private static void showMapNodeMessage (int areaIdx) {
    String message;
    nodeNotEnterable = false;
    closeMessage();
    switch (areaIdx) {
      case 0: {
        message = hubTips[randomRange(0, 16)];
        nodeNotEnterable = true;
      } break;
      default: {
        // Kinds 0, 1, 2 and 7 always get the named prompt. The other kinds get text 123 instead
        // once their bit in completedAreas is set.
        if (areaKinds[areaIdx] != 0 &&
            areaKinds[areaIdx] != 2 &&
            areaKinds[areaIdx] != 7 &&
            areaKinds[areaIdx] != 1 &&
            (completedAreas & (1 << areaIdx)) != 0) {
          nodeNotEnterable = true;
          message = getString(123);
        } else {
          // Text 124 must contain '%'. Without one, indexOf returns -1 and substring(0, -1)
          // throws.
          message = new StringBuffer().append(getString(124).substring(0, getString(124).indexOf('%'))).append(getAreaName(areaIdx)).append(getString(124).substring(getString(124).indexOf('%') + 1)).toString();
        }
      } break;
    }
    inMessage = true;
    showMessage (message);
    // The camera is raised by 20 pixels to make room for the message. hideMessage adds the 20
    // back, and resetTween makes both shifts slide.
    camY -= 20;
    resetTween ();
    GameCanvas.resetBuffer ();
    GameCanvas.setSoftKey(3);
    GameCanvas.setSoftKey(1);
    GameCanvas.resetKeys ();
    startScrollUp();
  }

  private static void hideMessage () {
    if (inMessage) {
      camY += 20;
      resetTween ();
      inMessage = false;
      startScrollDown();
    }
    GameCanvas.resetBuffer ();
    GameCanvas.setSoftKey(0);
    GameCanvas.setSoftKey(1);
  }

  private static void moveBubbles () {
    for (int i = 0; i < 4; i++) {
      // Both coordinates drop by the same amount, frameDelta / 32 pixels, so bubbles drift
      // diagonally up and left.
      bubbleXY[i * 2 + 0] -= (GameBase.frameDelta << 16) >> 5;
      bubbleXY[i * 2 + 1] -= (GameBase.frameDelta << 16) >> 5;
      // When either coordinate passes bubbleMin, the bubble respawns on the bottom edge or the
      // right edge. bubbleSeed modulo 2 * range chooses the edge and the position along it.
      if (bubbleXY[i * 2 + 0] < (bubbleMin << 16) ||
      bubbleXY[i * 2 + 1] < (bubbleMin << 16)) {
        int r = bubbleSeed +
        randomRange(mapSprite.getWidth(17) << 1, (mapSprite.getWidth(17) << 1) + 48);

        bubbleSeed = r % (bubbleRange << 1);
        if (bubbleSeed < bubbleRange) {
          bubbleXY[i * 2 + 0] = (bubbleSeed) << 16;
          bubbleXY[i * 2 + 1] = (bubbleMax) << 16;
        } else {
          bubbleXY[i * 2 + 0] = (bubbleMax) << 16;
          bubbleXY[i * 2 + 1] = (bubbleSeed - bubbleRange) << 16;
        }
      }
    }
  }

  private static void drawBubbles (int originX, int originY) {
    for (int i = 0; i < 4; i++) {
      drawSpriteAligned(mapSprite, 17, (bubbleXY[i * 2 + 0] >> 16) - originX, (bubbleXY[i * 2 + 1] >> 16) - originY, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  private static void initOptions () {
    setViewport(0);
    buildOptionsMenu(0);
    if (gameState != 13) {
      GameCanvas.setSoftKey(1);
    }
    GameCanvas.setSoftKey(0);
  }

  private static void updateOptions () {
    int index = updateMenu();
    // These keys activate the focused toggle directly.
    if ((GameCanvas.keyState & 0x60a0) != 0 &&
      (menuCursor == 0 || menuCursor == 1)) {
      index = menuCursor;
    }
    // The input handling is redone only when focus crosses between the two toggles and the other
    // items.
    if (prevOption != menuCursor && gameState != 13) {
      if (menuCursor != 0 && menuCursor != 1) {
        GameCanvas.resetBuffer ();
        GameCanvas.setSoftKey(1);
        GameCanvas.setSoftKey(0);
      } else {
        GameCanvas.resetBuffer ();
        GameCanvas.setSoftKey(1);
      }
      backgroundDirty = true;
    }
    if (gameState == 13 && GameCanvas.lastAction == 0) {
      index = -1;
      nextScreen = 18;
    }
    switch (index) {
      case 0: {
        soundEnabled = !soundEnabled;
        GameCanvas.setSoundEnabled(soundEnabled);
        if (soundEnabled && !menuMusicPending) {
          queueSound (soundIds[3], -1);
        }
        buildOptionsMenu(0);
        saveSettings ();
      } break;
      case 1: {
        vibrationOn = !vibrationOn;
        GameCanvas.setVibrationEnabled(!GameCanvas.isVibrationOn());
        buildOptionsMenu(1);
        saveSettings ();
      } break;
      case 2: {
        int state = gameState == 12 ? 24 : 10;
        nextScreen = state;
      } break;
      case 3: {
        int state = 23;
        nextScreen = state;
      } break;
    }
    if (GameCanvas.lastAction == 1 || (GameCanvas.keyState & 2) != 0) {
      int state;
      if (gameState == 4) {
        state = 2;
      } else {
        state = 18;
      }
    nextScreen = state;
    }
    prevOption = menuCursor;
  }

  private static void drawOptions () {
    if (gameState == 4) {
      drawBoxedMenu();
    } else {
      drawMenuScreen();
    }
  }

  private static String getToggleLabel (int index) {
    return (index == 0 ?
    (soundEnabled ? new StringBuffer().append(getString(189)).append(' ').append(getString(170)).toString() :
    new StringBuffer().append(getString(189)).append(' ').append(getString(168)).toString()) :
    (vibrationOn ? new StringBuffer().append(getString(214)).append(' ').append(getString(170)).toString() :
    new StringBuffer().append(getString(214)).append(' ').append(getString(168)).toString()));
  }

  private static void buildOptionsMenu (int highlight) {
    String optionsTitle = null;
    freeMenu ();
    String[] items = new String[] {
      getToggleLabel(0),
      getToggleLabel(1),
      getString(155),
      getString(160),
    };
    int[] states = new int [] {
       0,
       0,
       0,
       0,
    };
    choiceCount = 2;
    // When a toggle is unavailable, the highlight moves off it. Checking sound before vibration
    // lets a highlight of 0 skip past both. choiceCount counts the toggles that remain.
    if (!soundSupported) {
      states[0] = 2;
      if (highlight == 0) {
        highlight++;
      }
      choiceCount--;
    }
    if (!vibrationSupported) {
      states[1] = 2;
      if (highlight == 1) {
        highlight++;
      }
      choiceCount--;
    }
    boolean useFrame = framedStyle;
    if (gameState == 4) {
      useFrame = plainStyle;
    }
    if (gameState == 13) {
      states[2] = 2;
    } else {
      optionsTitle = getString(171);
    }
    if (gameState != 12 || languageCount == 1) {
      states[3] = 2;
    }
    initMenu(optionsTitle, useFrame, items, states, highlight, 0, screenWidth);
    prevOption = -1;
  }

  private static void initPlayMenu () {
    setViewport(0);
    playMenuPage = (storySaveExists ? 0 : 1);
    showPlayMenuPage();
    GameCanvas.setSoftKey(1);
    GameCanvas.setSoftKey(0);
  }

  private static void updatePlayMenu () {
    switch (updateMenu()) {
      case 0: {
        int state = 21;
        nextScreen = state;
        storyMode = 1;
      } break;
      case 2: {
        playMenuPage = 1;
        showPlayMenuPage();
      } break;
      case 3: {
        difficultyLevel = 1;
        if (storySaveExists) {
          confirmType = 0;
          nextScreen = 17;
        } else {
          int state = 29;
          nextScreen = state;
          storyMode = 1;
        }
      } break;
      case 4: {
        difficultyLevel = 2;
        if (storySaveExists) {
          confirmType = 0;
          nextScreen = 17;
        } else {
          int state = 29;
          nextScreen = state;
          storyMode = 1;
        }
      } break;
    }
    if (GameCanvas.lastAction == 1 || (GameCanvas.keyState & 2) != 0) {
      // Back on the second choice page returns to the first page, but only when storySaveExists made
      // that first page the starting one.
      if (playMenuPage == 1 && storySaveExists) {
        playMenuPage = 0;
        showPlayMenuPage();
      } else {
        nextScreen = 18;
      }
    }
  }

  private static void showPlayMenuPage () {
    String[] items = new String[] {
      getString(66),
      "",
      getString(161),
      getString(163),
      getString(162),
    };
    int[] states;
    int selected;
    if (playMenuPage == 0) {
      states = new int[] {
        0,
        2,
        0,
        2,
        2,
      };
      selected = 0;
    } else {
      states = new int[] {
        2,
        2,
        2,
        0,
        0,
      };
      selected = 3;
      if (!gameCompleted) {
        states[4] = 1;
      }
    }
    initMenu(getString(192), framedStyle, items, states, selected, 0, screenWidth);
  }

  private static void initConfirmation () {
    setViewport(0);
    String[] lines = null;
    int[] layout = new int[] {
       2,
       0,
       0,
       1,
    };
    switch (confirmType) {
      case 0: {
        lines = new String[] {
          getString(192),
          new StringBuffer().append(getString(60)).append("\n").append(getString(62)).toString()
        };
      } break;
      case 1:
      case 6: {
        lines = new String[] {
          getString(192),
          new StringBuffer().append(getString(59)).append("\n").append(getString(63)).toString()
        };
      } break;
      case 2: {
        lines = new String[] {
          getString(192),
          new StringBuffer().append(getString(61)).append("\n").append(getString(63)).toString()
        };
      } break;
      case 3: {
        lines = new String[] {
          getString(82),
          new StringBuffer().append(getString(58)).append("\n").append(getString(63)).toString()
        };
      } break;
      case 4: {
        lines = new String[] {
          getString(82),
          getString(58)
        };
      } break;
      case 5: {
        lines = new String[] {
          getString(82),
          getString(61)
        };
      } break;
    }
    initTextLayout(lines, layout, null, 0, 0, screenWidth, screenHeight - uiSprite.getHeight(0), 1, -1, 0, -1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    GameCanvas.setSoftKey(0);
    GameCanvas.setSoftKey (4);
  }

  private static void updateConfirmation () {
    if (GameCanvas.lastAction == 0 || (GameCanvas.keyState & 0x20040) != 0) {
      switch (confirmType) {
        case 0: {
          nextScreen = 29;
          storyMode = 1;
        } break;
        case 1: {
          int state = 21;
          nextScreen = state;
        } break;
        case 2:
        case 5: {
          nextScreen = 18;
        } break;
        case 3:
        case 4:
        case 6: {
          if (confirmType == 6) {
            nextScreen = 19;
          } else {
            nextScreen = 32;
          }
        } break;
      }
    }
    if (GameCanvas.lastAction == 4 || (GameCanvas.keyState & 2) != 0) {
      nextScreen = previousScreen;
    }
  }

  private static void initSpecialMenu () {
    loadSettings ();
    String[] items = new String[] {
      getString(191),
      getString(122),
    };
    initMenu(getString(17), framedStyle, items, null, 0, 0, screenWidth);
    GameCanvas.setSoftKey(1);
    GameCanvas.setSoftKey(0);
    // menuMusicPending is set by initWorldMap. The tune is queued once on return from the map, then the
    // flag is cleared.
    if (menuMusicPending) {
      clearSoundQueue ();
      queueSound (soundIds[3], -1);
      menuMusicPending = false;
    }
  }

  // The map keeps no options of its own, so there is nothing to reset.
  private static void resetOptions () {
  }


  private static boolean isLogoStarted;
  private static int languageId2;
  public static int messageWidth;
  private static int tileStepX;
  private static int tileStepY;
  private static int maskBitsX;
  private static int heroFrame;
  private static int weaponSpeed;
  private static int movement;
  private static int laserDamage;
  public static int gameTime;
  public static int[] initialCodes;
  private static int initialIndex;
  public static int resultStage;
  public static int timePoints;
  public static int pickupPoints;
  public static int rank;
  private static Sprite textPageSprite;
  private static int textPage;
  private static boolean returnPending;
  public static boolean exitPending;
  private static int transitionTimer;
  public static int transitionX;
  public static int transitionY;
  public static boolean transitionStarted;
  public static int gameOS;
  public static int tmpTotalRead;
  public static int previousControlLayout;
  public static int baseline;
  public static int tileWidth;
  public static int tileHeight;

  private static void updateSpecialMenu() {
    int chosen = updateMenu();
    switch (chosen) {
      case 0:
        nextScreen = 26;
        storyMode = 0;
        levelResetFlags = 26105;
        break;

      case 1:
        nextScreen = 20;
        break;
    }
    // Back overrides whatever item was chosen earlier in this frame.
    if ((GameCanvas.lastAction == 1) || ((GameCanvas.keyState & 0x2) != 0)) {
      nextScreen = 18;
    }
  }

  private static void initNameEntry() {
    initialIndex = 0;
    // The first letter starts as 'A' and the other two as empty.
    initialCodes = new int[3];
    initialCodes[0] = 0;
    initialCodes[1] = -1;
    initialCodes[2] = -1;
    resultStage = 0;
    showScoreTable();
    GameCanvas.resetBuffer();
    GameCanvas.setSoftKey(0);
  }

  private static void updateNameEntry() {
    // The stages reveal the table at 2, 4, 6 and 8 seconds. The checks run in order, so a late
    // frame can move several stages at once: at 6500 ms, resultStage 0 goes straight to 3.
    if ((resultStage == 0) && (screenTickMs > 2000)) {
      resultStage += 1;
      showScoreTable();
    }
    if ((resultStage == 1) && (screenTickMs > 4000)) {
      resultStage += 1;
      showScoreTable();
    }
    if ((resultStage == 2) && (screenTickMs > 6000)) {
      resultStage += 1;
      showScoreTable();
    }
    if ((resultStage == 3) && (screenTickMs > 8000)) {
      resultStage += 1;
      showScoreTable();
    }
    if (resultStage == 4) {
      GameCanvas.setSoftKey(4);
    }
    updateMenu();
    // Confirm first skips the reveal, then moves to the next letter. After the third letter, the
    // score is filed and saved.
    if ((GameCanvas.lastAction == 0) || ((GameCanvas.keyState & 0x20040) != 0)) {
      if (resultStage < 3) {
        resultStage = 3;
        showScoreTable();
        return;
      }
      if (resultStage < 4) {
        resultStage = 4;
        GameCanvas.setSoftKey(4);
        showScoreTable();
        return;
      }
      if (initialIndex < 2) {
        initialIndex += 1;
        // A newly reached letter starts at 0, which is shown as 'A'.
        initialCodes[initialIndex] = 0;
      }
      else {
        // rank is -1 when the score does not place. In that case highScoreNames and highScores stay as
        // they were.
        rank = insertScore(challengeScore, typedInitials());
        nextScreen = 20;
        saveSettings();
      }
    }
    // Going back clears the current letter to '_'. It never goes before the first letter.
    if (((GameCanvas.lastAction == 4) || ((GameCanvas.keyState & 0x2) != 0)) && (initialIndex > 0)) {
      initialCodes[initialIndex] = -1;
      initialIndex--;
    }
    int keys = GameCanvas.keyState;
    int letter = initialCodes[initialIndex];
    // The character index wraps in both directions over the 36 values: 35+1 gives 0, and 0-1 gives
    // 35.
    if ((keys & 0x14280) != 0) {
      letter++;
      letter %= 36;
    }
    if ((keys & 0xA028) != 0) {
      if (--letter < 0) {
        letter = 35;
      }
    }
    initialCodes[initialIndex] = letter;
    setMenuItem(typedInitials(), 11);
  }

  private static void drawNameEntry() {
    fillScreen(0, -16777216);
    backgroundDirty = false;
    drawBoxedMenu();
  }

  private static void closeNameEntry() {
    freeMenu();
    // After this, typedInitials cannot be called until initNameEntry makes a new initialCodes array.
    initialCodes = null;
  }

  // Slot values 0-25 are 'A'-'Z', 26-35 are '0'-'9', a negative value is an empty slot.
  private static String typedInitials() {
    StringBuffer buffer = new StringBuffer();
    int i = 3;
    while (--i >= 0) {
      int code;
      if ((code = initialCodes[(2 - i)]) < 0) {
        buffer.append('_');
      }
      else if ((code >= 0) && (code <= 25)) {
        buffer.append((char) (65 + code));
      }
      else if ((code >= 26) && (code <= 35)) {
        buffer.append((char) (22 + code));
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the table row (0-4) the score takes, or -1 when it is below all five. A tie goes above
   * the existing equal score, because >= stops at the first row it matches.
   */
  private static int insertScore(int points, String name) {
    int row = -1;
    for (int j = 0; j < 5; j++) {
      if (points >= highScores[j]) {
        row = j;
        break;
      }
    }
    if (row < 0) {
      return -1;
    }
    // Copies rows row..3 down one place, working from the bottom up so nothing is overwritten before
    // it moves. The old row 4 drops off.
    int j = 4;
    while (--j >= row) {
      highScores[(j + 1)] = highScores[j];
    }
    // highScoreNames holds five 3-character names back to back. The new name goes in at offset row*3 and
    // the last name is cut off, so the name must be exactly 3 characters. For example, with row=1,
    // "AAABBBCCCDDDEEE" becomes "AAA"+name+"BBBCCCDDD".
    highScoreNames = new StringBuffer().append(highScoreNames.substring(0, row * 3)).append(name).append(highScoreNames.substring(row * 3, highScoreNames.length() - 3)).toString();
    highScores[row] = points;
    return row;
  }

  private static void showScoreTable() {
    String str = getString(164);
    if (challengeScore > highScores[0]) {
      str = getString(165);
    }
    // The time shows whole seconds and one tenth. For example, runTimeMs=12345 gives "12.3s".
    String[] lines = {new StringBuffer().append(getString(188)).append(" ").append(runTimeMs / 1000).append(".").append(runTimeMs % 1000 / 100).append("s").toString(), "", new StringBuffer().append(timePoints).append(getString(186)).toString(), new StringBuffer().append("\n").append(getString(187)).toString(), "", new StringBuffer().append(getString(185)).append(" ").append(pickupsTaken).append("/").append(pickupsOffered).toString(), new StringBuffer().append(pickupPoints).append(getString(186)).toString(), getString(172), new StringBuffer().append(getString(184)).append(" ").append(challengeScore).toString(), new StringBuffer().append(str).append("\n").toString(), getString(81), typedInitials() };
    int[] styles = { 0, 0, 2, 0, 0, 2, 2, 2, 2, 2, 2, 2};
    // Each resultStage moves more rows to style 0. From resultStage 4, only rows 8-11 have style 0.
    if (resultStage > 0) {
      styles[1] = 2;
      styles[2] = 0;
    }
    if (resultStage > 1) {
      styles[4] = 2;
      // Whether row 5 or row 7 gets style 0 depends on whether every retry was used.
      if (pickupsTaken == pickupsOffered) {
        styles[5] = 2;
        styles[7] = 0;
      }
      else {
        styles[5] = 0;
        styles[7] = 2;
      }
    }
    if (resultStage > 2) {
      styles[4] = 2;
      styles[5] = 2;
      styles[6] = 0;
      styles[7] = 2;
    }
    if (resultStage > 3) {
      styles[0] = 2;
      styles[1] = 2;
      styles[2] = 2;
      styles[3] = 2;
      styles[4] = 2;
      styles[5] = 2;
      styles[6] = 2;
      styles[7] = 2;
      styles[8] = 0;
      styles[9] = 0;
      styles[10] = 0;
      styles[11] = 0;
    }
    initMenu(getString(64), plainStyle, lines, styles, 11, 2, screenWidth);
  }

  private static void initHighScores() {
    GameCanvas.setSoftKey(1);
    setViewport(0);
    String[] lines = new String[6];
    // The layout has 2 leading ints (the type, then lines[5] as the title), followed by 4 ints for
    // each of the 5 score rows: 2+5*4=22.
    int[] layout = new int[22];
    for (int i = 0; i < 5; i++) {
      String scoreText = new StringBuffer().append("").append(highScores[i]).toString();
      // Scores are left-padded to six digits, so 420 shows as "000420". A score longer than six
      // characters makes the substring index negative, which throws.
      lines[i] = new StringBuffer().append(highScoreNames.substring(i * 3, i * 3 + 3)).append(" ").append("000000".substring(0, 6 - scoreText.length())).append(scoreText).toString();
    }
    lines[5] = getString(122);
    layout[0] = 2;
    layout[1] = 5;
    int pos = 2;
    for (int k = 0; k < 5; k++) {
      layout[(pos++)] = 3;
      layout[(pos++)] = -1;
      layout[(pos++)] = 0;
      layout[(pos++)] = k;
    }
    setFont(128);
    initTextLayout(lines, layout, null, 0, 0, screenWidth, screenHeight - uiSprite.getHeight(0), 1, -1, -15790321, -1, 0, 0, 3);
    if (previousScreen == 19) {
      GameCanvas.setSoftKey(1);
    }
  }

  private static void updateHighScores() {
    // Back leaves at once, without waiting for the blink to finish.
    if ((GameCanvas.lastAction == 1) || ((GameCanvas.keyState & 0x2) != 0)) {
      nextScreen = 19;
    }
    if (previousScreen == 3) {
      // With two leading ints and four per row, rank*4+3 is the second value of row `rank`, the
      // same shape initHighScores builds.
      int colorPos = rank * 4 + 3;
      int[] items = layoutItems;
      int j = colorPos;
      // The colour alternates every 300 ms, a 600 ms cycle. After 5 seconds the screen moves on by
      // itself.
      int color = screenRealMs % 600 < 300 ? -13430426 : -1;
      items[j] = color;
      if (screenRealMs > 5000) {
        nextScreen = 19;
      }
    }
  }

  private static void drawHighScores() {
    clearScreen();
    // layoutFontStyle is set to 128 only while drawTextLayout runs, then restored.
    layoutFontStyle = 128;
    drawTextLayout();
    layoutFontStyle = 0;
    setFont(0);
  }

  private static void initTextPages() {
    setViewport(0);
    // States 11 and 25 open straight on page 1 and do not load textPageSprite. Only page 2 refers to
    // sprite frames (type 7), and updateTextPages advances pages only in states 5 and 16.
    if ((gameState == 11) || (gameState == 25)) {
      textPage = 1;
      buildTextPage();
      GameCanvas.setSoftKey(3);
      GameCanvas.setSoftKey(4);
    }
    else {
      textPage = 0;
      buildTextPage();
      try {
        GameCanvas.loadResource("/b.mbf");
        textPageSprite = loadSprite(132, null, null, false, false);
        GameCanvas.unloadResource();
      } catch (IOException ignored) {
      }
      GameCanvas.setSoftKey(3);
      GameCanvas.setSoftKey(1);
    }
    returnPending = false;
  }

  private static void updateTextPages() {
    if (((gameState == 11) || (gameState == 25)) && (returnPending) && ((GameCanvas.lastAction == 0) || ((GameCanvas.keyState & 0x20040) != 0))) {
      // The selection is saved here and put back into controlLayout on the back path, so returning keeps
      // the same menu item.
      previousControlLayout = controlLayout;
      saveSettings();
      if (gameState == 11) {
        nextScreen = 10;
      }
      if (gameState == 25) {
        nextScreen = 24;
      }
    }
    // returnPending latches when the last page appears, so the screen switch runs only once.
    if ((!returnPending) && (!hasMorePages())) {
      if ((gameState != 11) && (gameState != 25)) {
        if (textPage == 2) {
          GameCanvas.resetBuffer();
          GameCanvas.setSoftKey(0);
          returnPending = true;
        }
      }
      else {
        GameCanvas.resetBuffer();
        GameCanvas.setSoftKey(4);
        GameCanvas.setSoftKey(0);
        returnPending = true;
      }
    }
    if ((GameCanvas.lastAction == 3) || (GameCanvas.lastAction == 0) || ((GameCanvas.keyState & 0x20040) != 0)) {
      if (!hasMorePages()) {
        if ((gameState == 16) || (gameState == 5)) {
          textPage += 1;
          // The pages go 0, 1, 2. Stepping past page 2 leaves the menu.
          if (textPage == 3) {
            if (gameState == 5) {
              nextScreen = 2;
            }
            else {
              nextScreen = 18;
            }
          }
          else {
            buildTextPage();
          }
        }
      }
      else {
        nextPage();
      }
    }
    // Back leaves from any page. States 11 and 25 return early so nothing after this overwrites
    // the restored controlLayout.
    if ((GameCanvas.lastAction == 1) || (GameCanvas.lastAction == 4) || ((GameCanvas.keyState & 0x2) != 0)) {
      switch (gameState) {
        case 5:
          nextScreen = 2;
          break;
        case 11:
          nextScreen = 10;
          controlLayout = previousControlLayout;
          return;
        case 25:
          nextScreen = 24;
          controlLayout = previousControlLayout;
          return;
        default:
          nextScreen = 18;
      }
    }
  }

  private static void buildTextPage() {
    int[] layout = null;
    String[] lines = null;
    switch (textPage) {
      case 0:
        lines = new String[]{getString(121), getString(115), getString(116)};
        layout = new int[]{2, 0, 0, 1, 0, 2};
        break;
      case 1:
        lines = new String[]{getString(120), getString(109), getString(110), getString(111), getString(112), getString(113), getString(114), getString(118), getString(100), getString(101), getString(102), getString(103)};
        // Placeholder characters '%', '@' and '$' in the strings are replaced with characters
        // picked by index.
        lines[1] = lines[1].replace('%', indexToChar(4)).replace('@', indexToChar(6));
        lines[2] = lines[2].replace('%', indexToChar(2)).replace('@', indexToChar(1)).replace('$', indexToChar(3));
        lines[3] = lines[3].replace('%', indexToChar(4)).replace('@', indexToChar(6));
        lines[4] = lines[4].replace('%', indexToChar(2)).replace('@', indexToChar(1)).replace('$', indexToChar(3));
        lines[5] = lines[5].replace('%', indexToChar(4)).replace('@', indexToChar(6));
        lines[6] = lines[6].replace('%', indexToChar(2)).replace('@', indexToChar(2)).replace('$', indexToChar(2));
        lines[8] = lines[8].replace('%', indexToChar(7)).replace('@', indexToChar(9));
        lines[9] = lines[9].replace('%', indexToChar(5));
        lines[10] = lines[10].replace('%', indexToChar(11)).replace('@', indexToChar(10));
        layout = new int[]{2, 0, 0, 1, 0, 2, 0, 3, 2, 0, 0, 4, 0, 5, 2, 0, 0, 6, 2, 7, 0, 8, 0, 9, 0, 10, 0, 11};
        break;
      case 2:
        lines = new String[]{getString(117), getString(94), getString(95), getString(96), getString(97), getString(98), getString(99), getString(119), getString(104), getString(105), getString(106), getString(107), getString(108)};
        layout = new int[]{2, 0, 7, 23, 0, 1, 7, 25, 0, 2, 7, 27, 0, 3, 7, 24, 0, 4, 7, 26, 0, 5, 7, 28, 0, 6, 2, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12};
        break;
    }

    initTextLayout(lines, layout, textPageSprite, 1, 0, screenWidth - 2, screenHeight - uiSprite.getHeight(0), 1, -1, -15790321, -1, 0, 0, 3);
  }

  private static void freeTextPages() {
    textPageSprite = null;
    clearTextLayout();
  }

  private static void initIntroText() {
    setViewport(0);
    initTextLayout(new String[]{getString(192), getString(146), getString(147), getString(148), getString(149), getString(150), getString(151), getString(152)}, new int[]{2, 0, 0, 1, 0, 2, 2, 0, 0, 3, 0, 4, 2, 0, 0, 5, 0, 6, 0, 7}, null, 0, 0, screenWidth, screenHeight - 11, 1, -1, -15790321, -1, 0, 0, 3);
    GameCanvas.setSoftKey(3);
    exitPending = false;
  }

  private static void updateIntroText() {
    if (!exitPending) {
      // exitPending latches the first time the last page is reached, so the reset and screen
      // switch happen once.
      exitPending = !hasMorePages();
      if (exitPending) {
        GameCanvas.resetBuffer();
        GameCanvas.setSoftKey(0);
      }
    }
    if ((GameCanvas.lastAction == 3) || ((GameCanvas.keyState & 0x20040) != 0) || (GameCanvas.lastAction == 0)) {
      if (!hasMorePages()) {
        currentLevel = 0;
        levelResetFlags = 28153;
        nextScreen = 26;
      }
      else {
        nextPage();
      }
    }
  }

  private static void initGameOverMenu()
  {
    boolean firstSelected = false;
    int[] styles = null;
    String title = getString(88);
    String[] items;
    if (storyMode == 0) {
      items = new String[]{getString(194), getString(122), getString(179), getString(82)};
      title = new StringBuffer(getString(167)).append("\n(").append(getString(184)).append(' ').append(challengeScore).append(' ').append(getString(186)).append(')').toString();

    }
    else
    {
      styles = new int[]{0, 0, 0, 0, 0};
      items = new String[]{getString(65), getString(65), getString(179), getString(82)};
      // The two rows use the same text; which one gets style 2 depends on checkpointReached. The list opens
      // with row 1 selected only when row 0 has style 2.
      if (!checkpointReached) {
        styles[0] = 2;
        firstSelected = true;
      }
      else {
        styles[1] = 2;
      }
    }
    initMenu(title, plainStyle, items, styles, firstSelected ? 1 : 0, 0, screenWidth);
    GameCanvas.resetBuffer();
    GameCanvas.setSoftKey(0);
    backgroundDirty = false;
  }

  private static void updateGameOverMenu() {
    switch (updateMenu()) {
      case 0:
        if (storyMode == 0) {
          levelResetFlags = 26105;
          resetLevel();
          // These set up the transition: dialog 0 is the target, 1 picks the horizontal wipe, and
          // frame 2 loads the main data and waits for a key at the end.
          transitionTarget = 0;
          transitionStyle = 1;
          transitionMode = 2;
          nextScreen = 7;
          break;
        }
        levelResetFlags = 86298;
        resetLevel();
        transitionTarget = 0;
        transitionStyle = 1;
        transitionMode = 2;
        nextScreen = 7;
        break;
      case 1:
        if (storyMode == 0) {
          nextScreen = 20;
          break;
        }

        levelResetFlags = 30489;
        resetLevel();
        transitionTarget = 0;
        transitionStyle = 1;
        transitionMode = 2;
        nextScreen = 7;
        break;
      case 2:
        if (storyMode == 0) {
          nextScreen = 18;
          break;
        }

        confirmType = 2;
        nextScreen = 6;
        break;
      case 3:

        confirmType = 3;
        nextScreen = 6;
    }
  }

  private static void drawGameOverMenu() {
    fillScreen(0, -16777216);
    drawBoxedMenu();
  }

  private static void initPauseMenu() {
    int[] styles = {0, 0, 0, 0, 0, 0};
    String[] items;
    if (storyMode == 1) {
      items = new String[]{getString(181), getString(182), getString(171), getString(93), getString(179), getString(82)};
      if (!gameCompleted) {
        styles[1] = 1;
      }
    }
    else {
      items = new String[]{getString(181), "", getString(171), getString(93), getString(145), getString(82)};
      styles[1] = 2;
    }
    initMenu(null, plainStyle, items, styles, 0, 0, screenWidth);
    GameCanvas.resetBuffer();
    GameCanvas.setSoftKey(1);
    GameCanvas.setSoftKey(0);
  }

  private static void updatePauseMenu()
  {
    switch (updateMenu()) {
      case 0:
        nextScreen = 0;
        break;
      case 1:
        if (storyMode == 0)
          nextScreen = 26;
        else {
          confirmType = 1;
          nextScreen = 6;
        }
        break;
      case 2:
        nextScreen = 4;
        break;
      case 3:
        nextScreen = 5;
        break;
      case 4:
        if (storyMode == 0)
        {
          computeScore();
        }
        else {
          confirmType = 2;
          nextScreen = 6;
        }
        break;
      case 5:
        confirmType = 3;
        nextScreen = 6;
        break;
    }

    // This check runs after the switch, so back wins over a selection made in the same frame.
    if ((GameCanvas.lastAction == 1) || ((GameCanvas.keyState & 0x2) != 0))
      nextScreen = 0;
  }

  private static void drawPauseMenu() {
    drawBoxedMenu();
  }

  private static void startTransition() {
    // The iris runs for 700 ms and the wipe for 500 ms. drawTransition scales both to these
    // lengths.
    transitionTimer = transitionStyle == 0 ? 700 : 500;
    transitionX = screenCenterX;
    transitionY = screenCenterY;
    transitionStarted = true;
    // This load is paired with unloadPanelSprite in freeTransition, which is also limited to frame 2.
    if (transitionMode == 2) {
      loadPanelSprite();
    }

  }

  private static boolean tickTransition() {
    if (transitionTimer > 0) {
      transitionTimer -= frameDelta;
      // Only frame 3 switches dialog when the timer runs out. The other frames switch in
      // updateTransition.
      if ((transitionTimer <= 0) && (transitionMode == 3)) {
        nextScreen = transitionTarget;
      }
      return true;
    }
    return false;
  }

  private static void updateTransition() {
    if (transitionTimer > 0) {
      if (transitionMode == 2) {
        // transitionStarted makes updatePlay run once per transition, not on every tick.
        if (transitionStarted) {
          updatePlay();
          transitionStarted = false;
        }
      }
      else if (transitionMode == 1) {
        if (transitionStarted) {
          updatePlay();
          transitionStarted = false;
        }
      }

      transitionTimer -= frameDelta;
      return;
    }
    // Frame 2 waits for any key before leaving
    if (transitionMode == 2) {
      // After the timer, frame 2 stays until a key is pressed or a state is reported.
      if ((GameCanvas.keyState != 0) || (GameCanvas.lastAction != -1)) nextScreen = transitionTarget;
    }
    else nextScreen = transitionTarget;
  }

  private static boolean shouldAdvance()
  {
    // True while the target dialog is not yet set, and for frame 3 only after its timer has run
    // out.
    return ((transitionMode != 3) || (transitionTimer <= 0)) && (nextScreen != transitionTarget);
  }

  private static void drawTransition() {
    if (transitionMode == 2) {
      drawPlay();

      if (transitionTimer <= 0) {
        int i = countExtras();
        int j = 28;
        // The shift binds after the subtractions, so the whole remainder is halved. For example,
        // (320-16-20)>>1 = 142, which centres the text line plus the icon row.
        int k = screenHeight - lineHeight - worldSprite.getHeight(j) >> 1;
        int m = lineHeight;
        // countExtras returns -1 when there are none, so the count row is left out in that case
        // too.
        if (i > 0){
          m += worldSprite.getHeight(j);
        }
        drawFramedBox(screenWidth - stringWidth(getString(89)) >> 1, k, stringWidth(getString(89)), m);
        GameCanvas.graphics.setColor(-1);
        drawTextColored(getString(89), 1, -10074949, screenCenterX, k, 17);
        if (i > 0) {
          int n = k + lineHeight;
          String str = new StringBuffer().append("x").append(i).toString();
          // This centres the icon, a 2-pixel gap and the "x"+count text as one group.
          int i1 = screenWidth - stringWidth(str) - worldSprite.getWidth(j) - 2 >> 1;
          drawSpriteAligned(worldSprite, j, i1, n + 2, 20);
          drawTextColored(str, 1, -10074949, i1 + (worldSprite.getWidth(j) + 2), n + ((worldSprite.getHeight(j) - baseline >> 1) - 1 + 2), 20);
        }
      }
    }
    if (transitionMode == 1) {
      drawPlay();
    }
    if ((transitionTimer > 0) || (nextScreen == transitionTarget)) {
      if ((transitionMode == 3) && (gameState == 7) && (previousScreen == 0)) {
        setViewport(2);
      }
      if (transitionStyle == 1) {
        // Horizontal wipe
        int i = screenWidth * transitionTimer / 500;
        GameCanvas.graphics.setColor(-16777216);
        if (i < 0) i = 0;
        // Frame 3 widens the black area from the right as the timer falls. Other frames shrink it
        // toward the left edge.
        if (transitionMode == 3) {
          GameCanvas.graphics.fillRect(i, 0, screenWidth - i, screenHeight);
        }
        else {
          GameCanvas.graphics.fillRect(0, 0, i, screenHeight);
        }
      }
      else {
        // Circular iris
        int k = transitionMode == 3 ? 700 - transitionTimer : transitionTimer;
        int i = (screenWidth + screenHeight >> 1) * k / 700;
        if (i < 0) i = 0;
        GameCanvas.graphics.setColor(-16777216);
        GameCanvas.graphics.fillArc(transitionX - i, transitionY - i, i << 1, i << 1, 0, 360);

      }

    }
  }

  private static void freeTransition() {
    if (transitionMode == 2) {
      unloadPanelSprite();
    }
  }

  // Items of types 5-9 in the level minus those already placed in the current level's columns; -1 if there are none.
  private static int countExtras()
  {
    int i = 0;
    int j = 0;
    if (pickupData != null) {
      for (int k = 0; k < 4; k++) {
        int m;
        // Each level has four column entries, and -1 marks an empty one. Entries point at 5-int
        // records whose second value is the item type.
        if ((m = collectedPickups[(currentLevel * 4 + k)]) != -1){
          if ((pickupData[(m + 1)] >= 5) && (pickupData[(m + 1)] <= 9)) {
            i++;
          }
        }
      }
      // This walks the records from the end in steps of five. Any leftover ints at the start of
      // the array are not counted.
      for (int k = pickupData.length; (k -= 5) >= 0;) {
        if ((pickupData[(k + 1)] >= 5) && (pickupData[(k + 1)] <= 9)) {
          j++;
        }
      }
    }
    // -1 means the level has no such items at all, which is different from 0 when every one is
    // already placed.
    if (j == 0) {
      return -1;
    }
    return j - i;
  }

  private static void startMessage() {
    showMessage(message);
    // The text is used once; clearing it here keeps it from being shown again.
    message = null;
    GameCanvas.resetBuffer();
    GameCanvas.setSoftKey(messageDone ? 0 : 3);
    GameCanvas.setSoftKey(1);
    startScrollUp();
    inMessage = true;
    backgroundDirty = true;
  }

  private static void updateMessage() {
    if (inMessage) {
      // Back closes the message at any time. Confirm works only once the message has fully
      // scrolled.
      if ((GameCanvas.lastAction == 1) || ((GameCanvas.keyState & 0x2) != 0)) {
        inMessage = false;
        nextScreen = messageReturnScreen;
      }
      if (messageDone) {
        if ((GameCanvas.lastAction == 0) || ((GameCanvas.keyState & 0x20040) != 0)) {
          inMessage = false;
          nextScreen = messageReturnScreen;
        }
      }
      else {
        updateMessagePages();
        if (messageDone) {
          GameCanvas.resetBuffer();
          GameCanvas.setSoftKey(0);
        }
      }
    }
    // This runs every frame, even after the message has closed.
    decayScroll();
  }



	




	public static   int				worldY3;
	public static   int				x3;
	public static   int				y3;

	private static int				slotDValue,	slotRValue;

	private static int layoutTimer;
	private static int dialogStep;
	private static int moveRes;
	private static int animTimer;
	private static int moveStart;
	
	public static int cwState;
	
	
	private static Image[] splashImages;
	private static int splashTimer, splashIndex;

	public static Sprite panelSprite;
	

	private static void  drawMessageScreen() {
		if 	( backgroundDirty )
		{
				// The HUD is redrawn once for each time backgroundDirty is set; the scroll bar is drawn
				// on every call.
				hudDirty = true;
				drawGameHud( );
				drawPlay( );
				backgroundDirty = false;
		}
		drawMessage();
	}

	private static void freeMessageScreen() {
		closeMessage();
	}

	private static void loadSplashImages()
	{
		splashImages = new Image[3];
		try
		{
			splashImages[0] = GameCanvas.loadImage( "logo0.png" );
			
			splashImages[ 2 ] = GameCanvas.loadImage( "tmt.png" );
			
			splashImages[ 1 ] = GameCanvas.loadImage( "d.png" );
		}
		catch( Exception e ) {}
		splashTimer = 0;
		menuMusicPending = true;
	}

	private static void unloadSplashImages() { splashImages = null; }

	private static void updateSplash() {
		splashTimer += GameBase.frameDelta;
		if (  splashTimer > 2000 )
		{
			if (  splashIndex < 2 )
			{
				splashIndex++;
				splashTimer = 0;
				// skip the second splash screen when its image is missing
				if ( splashIndex == 1 && splashImages[ 1 ] == null ) {
					splashIndex = 2;
				}
			}
			else 
			{
				endSplash();
			}
		}
	}

	private static void drawSplash() {
		int color = 0xFFFFFF;
		if (splashIndex  == 2) {
			color = 0xFF000000;
		}
        fillScreen( 0, color );
        GameCanvas.graphics.drawImage( splashImages[ splashIndex ], screenCenterX, screenCenterY,  Graphics.HCENTER | Graphics.VCENTER );
	}

	private static void loadPanelSprite()
	{
		if ( panelSprite == null )
		{
			try {
			GameCanvas.loadResource( "/b.mbf" );
			panelSprite = loadSprite( 131, null, null, false, false );
			// If loading fails, panelSprite stays null, so the next call tries again and
			// drawFramedBox skips the corners.
			GameCanvas.unloadResource( );
			} catch(IOException e) {}
		}
	}

	private static void unloadPanelSprite() { 
		panelSprite = null;
	}

	private static void clearScreen()
	{
			fillScreen( 0, 0xFF331166 );
	}

	private static void drawFramedBox( int x, int y,  int width, int height ){
		int[] colors = {        0xFF000000,        0xFFFFFF66,        0xFF662299        };
 
		for (  int k = 0; k < colors.length; k++ )
		{
			GameCanvas.graphics.setColor( colors[ k ] );
			// Three one-pixel outlines, each inset by one more pixel. For width 100 the outer one
			// is 112 wide.
			GameCanvas.graphics.drawRect( x - 6 + k, y - 6 + k, width + 12 - 2 * k, height + 12 - 2 * k );
		}

			int col2 = 0xFF8866DD;
			GameCanvas.graphics.setColor( col2 );
			// The fill starts inside the third outline: 108 wide for width 100.
			GameCanvas.graphics.fillRect( x - 6 + 3, y - 6 + 3, width + 12 - 4, height + 12 - 4 );
	
		x += 4;
		y += 4;
		width -= 7;
		height -= 7;
		if ( panelSprite != null ) {
			// corner pieces
			drawSpriteAligned( panelSprite, 1, x,         y,          Graphics.BOTTOM | Graphics.RIGHT );
			drawSpriteAligned( panelSprite, 4, x,         y + height, Graphics.TOP | Graphics.RIGHT    );
			drawSpriteAligned( panelSprite, 3, x + width, y + height, Graphics.TOP | Graphics.LEFT     );
			drawSpriteAligned( panelSprite, 2, x + width, y,          Graphics.BOTTOM | Graphics.LEFT  );
		}
	}

	private static void drawTitleBlock( int y, String[] lines, int textColor, int outlineMode, int outlineColor )
	{
		if ( lines != null )
		{
			if ( titleFramed )
       		{
				drawFramedBox( (screenWidth - maxStringWidth( lines )) >> 1, y + 5 + 6,  maxStringWidth( lines ),  lines.length * lineHeight );			
				GameCanvas.graphics.setColor( textColor );
 				drawLines( lines, outlineMode, outlineColor, screenCenterX, y + 5 + 6 , Graphics.TOP | Graphics.HCENTER);
			}
			else {
				GameCanvas.graphics.setColor( textColor );
 				drawLines( lines, outlineMode, outlineColor, screenCenterX, y + 3 , Graphics.TOP | Graphics.HCENTER);
			}
    	}
	}

	private static int maxStringWidth(String[] lines) {
		int widest = 0;
		for ( int i=0; i< lines.length; i++){
			if ( stringWidth( lines[ i ] ) > widest ) { widest = stringWidth( lines[ i ] ); }
		}
		  return widest;
	}

	private static int getTitleHeight(String[] lines) {
		if ( lines != null )
		{
			// This must match the offsets drawTitleBlock uses. For example, 3 lines of height 15 give 67
			// framed and 51 plain.
			return titleFramed ? ( lines.length * lineHeight  + 10 + 12)  : ( lines.length * lineHeight  + 6); 
		} else {
		return 0;
		}
	}

	private static void initLayoutChoice()
	{
		String[] infoText = {        getString( 55 ),        getString( 56 ),        getString( 57 )        };
		boolean frameTitle = ( gameState == 10 ? plainStyle : framedStyle );
		// controlLayout + 1 indexes the three entries, so controlLayout must be -1, 0 or 1; updateLayoutChoice
		// stores selection - 1 back.
		initMenu( getString( 78 ) + '\n' +  infoText[ controlLayout + 1 ]  , frameTitle, infoText, null, controlLayout + 1, 0, screenWidth );
		GameCanvas.setSoftKey( 1 );
		GameCanvas.setSoftKey( 0 );
		previousControlLayout = controlLayout;
	}
	
	private static void drawLayoutChoice()
	{
		if ( gameState == 10 ) {
		drawBoxedMenu( );
		}
		else {
		drawMenuScreen( );
		}
	}
	
	private static void updateLayoutChoice() {
		int selection;
		
		if( ( selection = updateMenu() ) != -1 )
		{
			controlLayout = selection - 1;
			nextScreen = gameState == 10 ? 11 : 25;
		}
		
		// Checked after the selection, so a back press in the same frame overrides it.
		if ( GameCanvas.lastAction == 1 || ( GameCanvas.keyState & 2 ) != 0) {
			nextScreen = ( gameState == 10 ?  4 : 12 ); 
		}
	}

	private static void updateMappedKeys()
	{
		mappedKeysPressed = mapKeys( GameCanvas.keyState );		mappedKeysHeld = mapKeys( GameCanvas.keyHeld );
	}

	private static int mapKeys( final int flags )
	{
		// -1 passes the flags through unchanged. Otherwise input bit i becomes
		// keyMasks[controlLayout][i], so bit 0 is always dropped and bits above 17 are lost. For
		// example, with controlLayout 1, input 2 becomes 512.
		if ( controlLayout == -1 )
		{
			return flags;
		}
		int mappedFlags = 0;
		int bit;
		for ( int i=0; i < keyMasks[ controlLayout ].length; i++){
			if ( ( bit = ( flags >> i ) & 1 ) == 1 ) {
			mappedFlags |= keyMasks[ controlLayout ][ i ];
			}	
		}
		return mappedFlags;
	}




	private static char indexToChar( int keyIndex ) {
		if ( controlLayout == -1 )
		{
			return (char)keyChars[ keyIndex ];
		}
		else
		{ keyIndex ++;
		 
		int slot;
		for ( slot=0; slot < keyMasks[ controlLayout ].length; slot++){
			// Finds the slot whose mask is this bit, then uses the slot before it as the keyChars
			// index. For example, with controlLayout 0, keyIndex 0 looks for 2, finds slot 1 and returns
			// keyChars[0].
			if ( 1<<keyIndex == keyMasks[ controlLayout ][ slot ] ) {
			break; }
		}
		return (char)keyChars[ slot - 1]; 
		}
	}

	public static  String[] languageCodes;
	public static  String[] languageLabels;
	
	private static int languageIndex;
	
	private static void initLanguageMenu()
	{
		if ( languageCodes == null ) {
		loadLanguages();
		// readLanguageList leaves the first listed language's strings, so the active one is loaded
		// again.
		try
		{
			loadStrings( languageCode + ".dat" );
		}
		catch( Exception e ) {}
		}
		String title = previousScreen != 28 ? getString( 160 ) : null ;
		
		initMenu( title, framedStyle, languageLabels, null, languageIndex, 0,  screenWidth  );
		
		if ( previousScreen != 28) {
		GameCanvas.setSoftKey( 0 );
		GameCanvas.setSoftKey( 1 );
		}
		else {
		setOkCommand();
		GameCanvas.setSoftKey( 0 );
		}
	}

	private static void loadLanguages()
	{
		try
		{
			languageCodes = readLanguageList();
			languageCount = languageCodes.length;
            
            // simple bubble sorting (ascending order)
            
            boolean sortNeeded = true;
            for( ; sortNeeded; )
            {
                sortNeeded = false;
                for( int k = languageCodes.length; --k > 0; )
                if( languageCodes[ k ].compareTo( languageCodes[ k - 1 ] ) < 0 )
                {
                    final String key = languageCodes[ k ];
                    languageCodes[ k ] = languageCodes[ k - 1 ];
                    languageCodes[ k - 1 ] = key;
                    
                    // Display names are swapped together with the file names so each pair stays
                    // matched after sorting.
                    final String displayName = languageLabels[ k ];
                    languageLabels[ k ] = languageLabels[ k - 1 ];
                    languageLabels[ k - 1 ] = displayName;
                    
                    sortNeeded = true;
                }
			}
			languageIndex = 0;
		}
		catch( Exception e ) {}
	}

	private static void selectLanguage()
	{
		int selection;
		
		if( ( selection = updateMenu() ) != -1 )
		{
			languageCode = languageCodes[ selection ];
			saveSettings();
			languageIndex = selection;
			try
			{
				clearStrings();
				loadStrings( languageCode + ".dat" ); 
			}
			catch( Exception e ) {}
			setMenuCommands();
			 
			// Outside slot 28 this returns to 12. In slot 28 it goes to 18 when neither sound nor
			// vibration is supported, otherwise to 13.
			nextScreen = ( previousScreen != 28  ? 12 : !soundSupported && !vibrationSupported  ? 18 : 13 );
		}
		
		// Back returns to 12 only outside slot 28; the first menu offers OK alone.
		if ( previousScreen != 28 && ( GameCanvas.lastAction == 1 || ( GameCanvas.keyState & 2 ) != 0 ) ) {
			nextScreen = 12;
	  	}
	}

	private static String[] readLanguageList() throws IOException
	{
		DataInputStream in = GameCanvas.openResource(  "lang.txt" );
		StringBuffer text = new StringBuffer();
		Vector languages = new Vector();
		
		for( boolean reading = true; reading; )
		try
		{
				char c;
				// Each byte becomes one char, and entries are separated by commas.
				if( ( c = (char)in.readByte() ) != ',' )
				text.append( c );
                else
				{
                    languages.addElement( text.toString() );
                    text.setLength( 0 );
				}
			}
			catch( EOFException e )
			{
				reading = false;
				// The text after the last comma is always added, so a trailing comma adds an empty
				// name.
				languages.addElement( text.toString() );
			}
			in.close();
			
			final String[] languageCodeList = new String[ languages.size() ];
			languageLabels = new String[ languages.size() ];
			
            for( int k = languageCodeList.length; --k >= 0; )
            {
                languageCodeList[ k ] = (String)languages.elementAt( k );
               
                // Each language file is loaded only to read its display name, so the string table
                // holds the first entry's strings afterwards, and callers must reload the language
                // they want.
                clearStrings();
                loadStrings( languageCodeList[ k ]+".dat" );

                languageLabels[ k ] = getString( 156 );
            }
    	return languageCodeList;
	}

	private static  Font		textFont;		// current font
	private static  int			fontStyle		= -1;		// current font attributes

	private static  int			fixedCharWidth,	// width of the character 'M'
							dotWidth;	// width of the character '.'

	private static void setFont(  final int style )
	{
		// The low nibble picks the size: 0 small, 1 medium, anything else large. Bit 0x80 is kept
		// in fontStyle and switches on fixed-width drawing.
		switch( style & 0x0F )
            	{
				case 0: textFont = CanvasPlus.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ); break;

				case 1: textFont = CanvasPlus.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM ); break;

				default: textFont = CanvasPlus.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE ); break;
			}
			 
		fontStyle = style;
		
		lineHeight = textFont.getHeight() - 0;
				
		fixedCharWidth = textFont.charWidth( 'M' );
		dotWidth = textFont.charWidth( '.' );
		baseline = textFont.getBaselinePosition();
	
		// A baseline above mid-height is mirrored. For example, height 14 and baseline 4 give 10.
		if ( baseline < ( lineHeight >> 1 ) )
		{
			baseline = lineHeight - baseline;
		}
		
		if( GameCanvas.graphics != null )
		{
			GameCanvas.graphics.setFont( textFont );
		}
	}

	private static int stringWidth( final String str )
	{
		int width;
		
		// distinguish between the variable- and fixed-size fonts:
		if( ( fontStyle & 0x80 ) == 0 )
		{
			width =  textFont.stringWidth( str); 
		}
		else
		{
			// In fixed-width mode every character advances by the width of 'M'.
			width = str.length() * fixedCharWidth;
		}
		return width;
	}

	private static void drawLines( final String[] lines, int outlineMode, int outlineColor, int x, int y, int anchor )
	{
		// compute the vertical offset from the anchor point
		if( ( anchor & ( Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )
		{
			final int h = lineHeight * lines.length;
			y -= ( anchor & Graphics.VCENTER ) != 0 ? h >> 1 : h;
		}
		
		// The vertical anchor has already been applied to the whole block, so each count is drawn
		// top-anchored. For example, 3 lines of height 12 with VCENTER move y up by 18.
		anchor &= Graphics.HCENTER | Graphics.RIGHT;
		
		for( int k = 0, count = lines.length; k < count; ++k, y += lineHeight )
    	{
    		drawTextColored( lines[ k ], outlineMode, outlineColor, x, y, anchor );
		}
	}
    
	private static void drawTextColored( final String str, final int outlineMode, final int outlineColor, 
			int x, int y, int anchor )
	{
		Graphics g;
		
		final int color = ( g = GameCanvas.graphics ).getColor();
		
		switch( outlineMode )
    	{
			// Falls through on purpose: the outline colour is drawn offset by one pixel, then the
			// text is drawn on top in the colour saved on entry. Any other mode draws nothing.
			case 1: // shadowed text
                g.setColor( outlineColor );
				drawText( str, x + 1, y + 1, anchor );
                
			case 0: // plain text
				g.setColor( color );
				drawText( str, x, y, anchor );
				break;
			default:
				break;
		}
	}

	private static void drawText( final String str, int x, int y, int anchor )
	{
		if( ( anchor & ( Graphics.HCENTER | Graphics.RIGHT ) ) != 0 )
		{
			final int w = stringWidth( str );
			// Centering rounds the width up, so w = 7 shifts by 4; drawSpriteAligned shifts the
			// same width by 3.
			x -= ( anchor & Graphics.RIGHT ) != 0 ? w : ( w + 1 ) >> 1;
		}
		if( ( anchor & ( Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )
		{
			// BASELINE is treated like BOTTOM and lifts the text by a full line height.
			y -= ( anchor & Graphics.VCENTER ) != 0 ? lineHeight >> 1 : lineHeight;
		}
		final Graphics g = GameCanvas.graphics;

		// distinguish between the variable- and fixed-size fonts:
		if( ( fontStyle & 0x80 ) == 0 )
    	{
    		g.drawString( str, x, y, 0 );
		}
		else
		{
			// draw all the characters from the string one-by-one:
			for( int i = 0, j = str.length(); --j >= 0; x += fixedCharWidth )
			{
				g.drawChar( str.charAt( i++ ), x, y, 0 );
			}
		}
	}

	private static int charBreakType( final char[] line, int pos )
	{
		/*
			-1: no break before a following '!', '?' or ':'
			 0: continuable character
			 1: break line
			 2: break word
			 3: hyphen
			 4: soft hyphen
		*/
		
		final char c = line[ pos ];
		
		if( pos < line.length - 1 )
		{
			final char nextChar = line[ pos + 1 ];
			
			// A space before '!', '?' or ':' counts as a plain character, so wrapText never starts
			// a line with that punctuation.
			if( c == ' ' && ( nextChar == '!' || nextChar == '?' || nextChar == ':' ) ) return -1;
		}
		
		if( c == '\n' ) return 1;
		if( c <= ' ' ) return 2;
		if( c == '-' ) return 3;
		if( c == '|' ) return 4;
		return 0;
	}

	/** Function breaks the line according to the menu options.
	 *  @param line raw string data to break
	 *  @param maxLineWidth maximum allowable width of the each line
	 *  @return text broken into lines 
	 */
	private static String[] wrapText( final String line, final int maxLineWidth )
	{
		int pos = 0;
		final char[] chars = line.toCharArray();
		int breakPos = 0,		breakLen = 0,		breakType = 0;
		int prevBreakPos = 0,	prevBreakLen = 0,	prevBreakType = 0;
		boolean canBreak = false;
		// dotWidth must already be set by setFont, or this divides by zero.
		final StringBuffer text = new StringBuffer( maxLineWidth / dotWidth );
		final Vector lines = new Vector();
		
		while( pos < chars.length )
		{
			final char c = chars[ pos ];
			final int type;
			if( ( type = charBreakType( chars, pos ) ) > 0 )
			{
				// remember the previous break point to fall back to
				prevBreakPos = breakPos;
				prevBreakLen = breakLen;
				prevBreakType = breakType;
				breakPos = pos;
				breakLen = text.length();
				breakType = type;
				canBreak = true;
				if( type == 1 )
				{
					lines.addElement( text.toString() );
					text.setLength( 0 );
					canBreak = false;
					++pos;
					continue;
				}
			}
			
			if( type != 4 )
			{
				text.append( c );
			}
			
			// Until a break character has been seen on this line, nothing is broken, so a single
			// long word stays on one over-wide line.
			if( canBreak && stringWidth( text.toString() ) >= maxLineWidth )
			{
				// Breaking at a hyphen that has just overflowed, or at a soft hyphen directly
				// before the current character, would leave the line about this wide, so fall back
				// to the break point before it.
				if( type == 3 || breakType == 4 && pos - breakPos == 1 )
				{
					breakPos = prevBreakPos;
					breakLen = prevBreakLen;
					breakType = prevBreakType;
				}
				// keep the hyphen on the broken line
				if( breakType == 3 ) ++breakLen;
				text.setLength( breakLen );
				// A soft hyphen is never stored in the text; it becomes a visible '-' only when
				// the line breaks there.
				if( breakType == 4 ) text.append( '-' );
				lines.addElement( text.toString() );
				text.setLength( 0 );
				// Resume just after the break character, since the loop's ++pos follows. A space
				// at the break is dropped because breakLen was taken before it was appended.
				pos = breakPos;
				canBreak = false;
			}
			++pos;
		}
		// The last piece is always added, so an empty input gives one empty line and a trailing
		// newline gives an empty last line.
		lines.addElement( text.toString() );
		final String[] result = new String[ lines.size() ];
		lines.copyInto( result );
		return result;
	}

	// tile data
	private static  Sprite[]       	tilesets;
	private static  Animation[]		animatedTiles;
	private static  int[]           	animFrameIndex;
	private static  byte[]          	tileCodes;
	private static  byte[]			tileLayout;
			
	private static void setTileset(  Sprite[]       	newTilesets,
							 Animation[]		newAnimatedTiles,
							 byte[]          	newTileCodes,
							 byte[]				newTileLayout,
							 int              	newMapWidth,	 
									int				newMapHeight,	 
									int				newTileWidth,   
									int				newTileHeight  	)
	{
		tilesets = newTilesets;
		animatedTiles = newAnimatedTiles;
		animFrameIndex = new int[ animatedTiles.length ];
		tileCodes = newTileCodes;
		tileLayout = newTileLayout;
		mapWidth = newMapWidth;
		mapHeight = newMapHeight;
		tileWidth = newTileWidth;
		tileHeight = newTileHeight;
		pixelWidth = mapWidth * tileWidth;
		pixelHeight = mapHeight * tileHeight;
	}
	
	private static void clearTileset()
	{
		tilesets = null;
		animatedTiles = null;
		tileCodes = null;
		tileLayout = null;
		animFrameIndex = null;
	}

	private static void drawTiles( final int x1, final int y1, final int x2, final int y2 )
	{
		// Start at minus the remainder so a partly visible first row is drawn. For example, y1 =
		// 37 and tileHeight = 16 gives y = -5 and row 2.
		int y = -y1 % tileHeight;	
		int pos = y1 / tileHeight * mapWidth;
		final int xBeg = -x1 % tileWidth;
		final int col = x1 / tileWidth;
		for( ; y < y2; y += tileHeight )
		{
			int index = pos + col;
			for( int sx = xBeg; sx < x2; sx += tileWidth )
			{
				int code;
				// 0x01FE marks an empty cell
				if( ( code = ( tileLayout[ index++ ] & 0x00FF ) << 1 ) != 0x01FE )
				{
					final byte set;
					// Each layout byte selects a (set, frame) pair in tileCodes. A negative set,
					// -1 - i, marks an animated tile of set i, and its second byte is the animation
					// index.
					if( ( set = tileCodes[ code++ ] ) >= 0 )
					{
						tilesets[ set ].paint( tileCodes[ code ], sx, y );
					}
					else
					{
						final byte anim = tileCodes[ code ];
						animatedTiles[ anim ].draw( animFrameIndex[ anim ], tilesets[ -1 - set ], sx, y, 0 );
					}
				}
			}
			pos += mapWidth;
		}
	}
	
	private static void readTileset( final DataInputStream in )
	{
		// The stream holds map width and height, tile width and height, the tile count, two
		// ignored bytes, then the animation and sprite counts. Any read error leaves the previous
		// tileset in place.
		try
		{
			final int xEnd = in.readUnsignedShort();
			final int yEnd = in.readUnsignedShort();
			
			final int width = in.readUnsignedByte();
			final int height = in.readUnsignedByte();
			
			final int nTiles = in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			
			final int nAnimTiles = in.readUnsignedByte();
			final int nSprites = in.readUnsignedByte();
			
			final Sprite[] loadedTilesets = new Sprite[ nSprites ];
			final Animation[] loadedAnimatedTiles = new Animation[ nAnimTiles ];
			
			int anim = 0;
			// Tile numbers run on across all sprites, static frames first and then that sprite's
			// animations, so one layout byte can address any of them.
			final byte[] codes = new byte[ 2 * nTiles ];
			int tile = 0;
			for( int i = 0; i < nSprites; ++i )
			{
				final int spriteFile = in.readUnsignedShort();
				
				final byte[] images = new byte[ in.readUnsignedByte() ];
				final byte[] transFlags = new byte[ images.length ];
				for( int k = 0; k < images.length; ++k, ++tile )
				{
					images[ k ] = in.readByte();
					transFlags[ k ] = in.readByte();
					codes[ tile * 2 ] = (byte)i;
					codes[ tile * 2 + 1 ] = (byte)k;
				}

				loadedTilesets[ i ] = loadSprite( spriteFile, images, transFlags, true, false );
				
				final int nAnims = in.readUnsignedByte();
				for( int anim2 = 0; anim2 < nAnims; ++anim2 )
				{
					final int nAnimFrames = in.readUnsignedByte();
					final Animation a = new Animation( nAnimFrames, nAnimFrames, 1 );
					for( int f = 0; f < nAnimFrames; ++f )
					{
						a.addFrame( f, f, in.readByte(), in.readUnsignedShort(), 0, 0 );
					}
					codes[ tile * 2 ] = (byte)( -1 - i );
					codes[ tile * 2 + 1 ] = (byte)anim;
					++tile;
					loadedAnimatedTiles[ anim++ ] = a;
				}
			}
			
			// The layout is row-major: yEnd rows of xEnd bytes.
			final byte[] loadedLayout = new byte[ yEnd * xEnd ];
			for( int k = 0; k < loadedLayout.length; ++k )
    		{
				loadedLayout[ k ] = (byte)in.readUnsignedByte();
			}
			
			setTileset( loadedTilesets, loadedAnimatedTiles, codes, loadedLayout, xEnd, yEnd, width, height );
		}
		catch( Exception e ) {}
	}

	private static int randomRange( final int min, final int max )
	{
		// Inclusive at both ends. For example, min 3 and max 5 give 3, 4 or 5. max must be at
		// least min.
		return Math.abs( random.nextInt() % ( max - min + 1 ) ) + min;
	}

	private static  Sprite loadSprite( final int   imgId,
									  final byte  frameArray_in[],
									  final byte  transArray_in[],
									  final boolean flipY,
									  final boolean flipX  )  throws IOException
	{
		final DataInputStream in = GameCanvas.openEntry(  imgId );
		final String imgName = in.readUTF() + ".png";
		final int[] frameCoords = new int[ in.readUnsignedByte() ];

		for( int j = 0; j < frameCoords.length; ++j )
		{
			frameCoords[ j ] = in.readInt();
		}

		byte[] frameArray = frameArray_in;
		byte[] transArray = transArray_in;

		// Without a frame list, every frame is used in file order with transform 0. A caller that
		// passes a frame list must pass a transform list of the same length.
		if( frameArray == null )
	    	{
			frameArray = new byte[ frameCoords.length ];
			for( int k = frameArray.length; --k >= 0; frameArray[ k ] = (byte)k );
		}
		
		if( transArray == null )
		{
			transArray = new byte[ frameCoords.length ];
		}
	
		// append mirrored copies of the frames if needed:
		if( flipX )
		{
			final int amount = frameArray.length;
			final byte[] doubledFrames = new byte[ amount << 1 ];
			final byte[] doubledTransforms = new byte[ amount << 1 ];
			
			for( int i = amount - 1; i >= 0; --i )
			{
				doubledFrames[ i ] = frameArray[ i ];
				doubledFrames[ i + amount ] = frameArray[ i ];
				doubledTransforms[ i ] = transArray[ i ];
				// The appended copies use the same frames with the transform code shifted by 4
				// modulo 8, for example 0 to 4 and 5 to 1.
				doubledTransforms[ i + amount ] = (byte)( ( transArray[ i ] + 0x04 ) % 0x08 );
			}

			frameArray = doubledFrames;
			transArray = doubledTransforms; 
		}

		return Sprite.create( imgName, frameCoords, frameArray, transArray );
	}

	private static void drawSpriteAligned( final Sprite sprite, final int frameIndex, int x, int y, int anchor )
	{
		if( ( anchor & ( Graphics.HCENTER | Graphics.RIGHT ) )!= 0 )
		{
			final int w = sprite.getWidth( frameIndex );
			x -= ( anchor & Graphics.RIGHT ) != 0 ? w : w >>> 1;
		}
		
		if( ( anchor & ( Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )
		{
			final int h = sprite.getHeight( frameIndex );
			y -= ( anchor & Graphics.BOTTOM ) != 0 ? h : h >>> 1;
		}
		
		sprite.paint( frameIndex, x, y );
	}

	// smoothstep easing in 16.16 fixed point
	private static long fixedRatio( final long numerator, final long maxValue )
	{
		final int offset = 16;
		
		// Maps numerator 0..maxValue onto 0..65536 along a smoothstep curve. At numerator 0, x is
		// 65536 and the result is 0; at maxValue, x is 0 and the result is 65536; at half of
		// maxValue, x is 32768, x2 is 16384 and the result is 32768. maxValue must not be zero.
		final long x = ( ( maxValue - numerator ) << offset ) / maxValue;
		final long x2 = ( x * x ) >> offset;
		return 65536L - ( 3L * x2 - 2L * ( ( x2 * x ) >> offset ) );
	}
	
	// deferred offset and move commands, applied by flushPending()
	private static int pendingFlags;
	private static int pendingSound;
	private static int pendingLoops;
	private static int pendingVibrationMs;
 
	private static void clearSoundQueue() { pendingFlags = 0; pendingSound = -1; pendingLoops = 0; pendingVibrationMs = 0; }
	 
	private static void queueSound( int sound, int loops ) 		{ pendingFlags |= 2; pendingSound = sound; pendingLoops = loops; } 

	private static void queueVibration( int durationMs ) { pendingVibrationMs = durationMs; pendingFlags |= 1; }
    
	private static void flushPending()
	{
		// The offset is applied before the move, and both requests are cleared afterwards.
		if( ( pendingFlags & 1 ) != 0 ) GameCanvas.vibrate( pendingVibrationMs );
		if( ( pendingFlags & 2 ) != 0 ) GameCanvas.playSound( pendingSound, pendingLoops );
		pendingFlags = 0;
	}


	private static String[] strings;
        
    private static void loadStrings( final String fileName )  throws IOException
    {
			final DataInputStream in =  GameCanvas.openResource( fileName );
	
			in.readInt(); 
            // The string count is the table size divided by 4. For example, 640 bytes give 160
            // strings.
            final int tableSize = in.readInt();
            in.skipBytes( tableSize );
            in.readInt();
    
			strings = new String[ tableSize / 4 ];

			for( int k = 0; k < strings.length; ++k )
            {
                strings[ k ] = in.readUTF();
            }

			in.close(); 
  		}
   
	private static void clearStrings() throws IOException {
 	strings = null;
	}

	private static String getString(  int index )
	{
		return strings[ index ];
	}
}
