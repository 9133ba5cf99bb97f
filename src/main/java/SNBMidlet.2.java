import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class SNBMidlet
   extends GameBase {

   public static long timeStep;

   public static int gameState = -1;

   public static int nextScreen = -1;

   public static int elapsedMs2;

   public static int mode3;

   public static int[] soundIds;

   public static boolean paused;

   private static boolean initialized;

   public static final String[] areaNames = new String[]{"glvs.area", "glvwf.area", "glvf.area", "glvfb.area", "glvwi.area", "glvi.area", "glvib.area", "glvwg.area", "glvg.area", "glvgb.area", "glvwe.area", "glve.area", "glveb.area", "glvec.area", "glvss.area"};

   public static final byte[] areaKinds = new byte[]{7, 2, 0, 6, 2, 0, 5, 2, 0, 3, 2, 0, 4, 1, 0};

   public static final byte[] levelTypes = new byte[]{4, 4, 0, 0, 4, 1, 1, 4, 2, 2, 4, 3, 3, 3, 4};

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

   public static int currentLevel;

   public static int scoreLimit;

   public static int cursor;

   public static int autoPlay = 1;

   public static int dirtyFlags;

   public static int hideTimer;

   public static boolean isIntro;

   public static String currentName;

   public static boolean hasSaved;

   public static boolean hasExtra;

   public static int counter;

   public static boolean blocksActive;

   public static int[] columnOffsets;

   public static int cameraX2;

   public static int screenWidth;

   public static int screenHeight;

   public static int centerX2;

   public static int centerY;

   public static int cameraX3;

   public static int cameraY2;

   public static int clipRight;

   public static int clipBottom;

   public static int hudWidth;

   public static int hudHeight;

   public static int hudMargin;

   public static boolean hintShown;

   public static int counterB;

   public static int cameraX;

   public static int counterD;

   public static int targetTime;

   public static int maxEnemies;

   public static int bonusPoints;

   public static int levelStep;

   public static int adjust;

   public static boolean gameOver;

   public static int state;

   public static int bonusCount;

   public static int cooldown;

   public static int drawX;

   public static int drawY;

   public static int centerX;

   public static int bonusSlot;

   public static int velocityY;

   public static int bonus;

   private static int layoutPass;

   private static int dialogTimer;

   public static int disabledMask;

   public static int bestScore;

   public static int hitLeft;

   public static int hitRight;

   public static int hitTop;

   public static int hitBottom;

   public static int[] actorData;

   private static int moveSub;

   public static int posBaseX;

   private static int posBaseY;

   public static int airTime;

   public static int boxLeft;

   public static int boxTop;

   public static int boxRight;

   public static int boxBottom;

   public static int effectCount;

   public static int boxX1;

   public static int boxX2;

   public static int boxY1;

   public static int[] spriteData;

   public static int spriteCount;

   public static int spriteLeft;

   public static int spriteRight;

   public static int spriteTop;

   public static int spriteBottom;

   public static int spriteOffsetY;

   public static boolean isLocked = false;

   public static int ballCount;

   public static int ballX;

   public static int ballY;

   public static int ballLeft;

   public static int animTime;

   public static int ballTop;

   public static int ballBottom;

   public static int[] ballData;

   public static int blockCount;

   public static int blockLeft;

   public static int blockRight;

   public static int blockBottom;

   public static int hudX;

   public static int hudY;

   public static int objectTop;

   public static int objectBottom;

   public static int markerCapacity;

   public static int[] markerTable;

   public static int markerLeft;

   public static int markerRight;

   public static int markerTop;

   public static int markerBottom;

   public static int markerY;

   public static boolean hudDirty;

   public static Sprite rng;

   public static Animation mainSprite;

   public static Animation sideSprite;

   public static Animation carSprite;

   public static Animation wheelSprite;

   public static int playerFrame;

   public static int sparkFrame;

   public static int wheelFrame;

   public static int animIndex;

   public static int bonusTimer;

   public static int hintY;

   public static int cloudX;

   public static int cloudY;

   public static int cloudOffset;

   public static int birdY;

   public static int birdSpeed;

   public static int spriteCount2;

   public static int[] spriteTable;

   public static int rectLeft;

   public static int rectTop;

   public static int rectRight;

   public static int rectBottom;

   public static Sprite playerSprite;

   public static Animation idleAnim;

   public static Animation walkAnim;

   public static Animation flyAnim;

   public static Animation hitAnim;

   public static Animation fireAnim;

   public static int currentFrame;

   public static int fireFrame;

   public static int tailY;

   public static Sprite backSprite;

   public static Animation enemyAnim;

   public static Sprite mainSprite2;

   public static Animation layerLeft;

   public static Animation layerMiddle;

   public static Animation layerTop;

   public static Animation bossAnim;

   public static Animation layerSide;

   public static Animation layerBottom;

   public static Animation layerFloor;

   public static int animFrameA;

   public static int animFrameB;

   public static Sprite shadowSprite;

   public static Animation effectSet;

   public static int platformY;

   public static int trackY;

   public static int trackYPrev;

   public static Sprite altSprite;

   public static Animation altLayerA;

   public static Animation altLayerB;

   public static Animation altLayerC;

   public static Animation altLayerD;

   public static Animation altLayerE;

   public static int frameIndex;

   public static Sprite spriteSheet;

   public static Animation menuLayer;

   public static Animation pauseLayer;

   public static Animation hudLayer;

   public static Animation overlayLayer;

   public static int animFrame;

   public static int animFrameAlt;

   public static int lineIndex;

   public static boolean menuVisible;

   public static boolean actionPending;

   public static int cooldownTimer;

   public static Image spriteSheetImage;

   public static boolean hasSavedGame;

   public static int elapsedMs;

   public static int popupFrame;

   public static int popupHeight;

   public static int popupVisible;

   public static boolean isFinished;

   public static int lineHeight;

   public static int mapWidth;

   public static int mapHeight;

   public static int pixelWidth;

   public static int pixelHeight;



   private static void finishLoading() {
      if(GameCanvas.gameState) {
         clearCaches();
         resetScene();
         // Clearing first and then applying isIntro makes the call always pass through the
         // inactive state, even when isIntro is already false.
         GameCanvas.setActive(false);
         GameCanvas.setActive(isIntro);
         if(isIntro && !hasSavedGame) {
            queueRegion(soundIds[3], -1);
         }

         hudDirty = true;
         isBlocked = true;
         if(gameState == 9 || gameState == 8) {
            isFinished = true;
         }

         // initialized is cleared only when GameCanvas.gameState is set. Otherwise nothing here
         // changes.
         initialized = false;
      }

   }

   private static void drawTitle2() {
      fillScreen(0, -13430426);
      GameCanvas.graphics.setColor(-1);
      setFont(0);
      drawLines(wrapText(getString(190), screenWidth), 1, -10074949, centerX2, centerY, 3);
   }

   private static void loadSpriteSheet() {
      try {
         spriteSheetImage = Image.createImage("/ss.png");
      } catch (Exception ex) {
         ;
      }

   }

   private static void checkTimeLimit() {
      // Advances once at least 2000 ms have elapsed.
      if(elapsedMs2 >= 2000) {
         GameBase.advanceState();
      }

   }

   private static void drawSplash2() {
      fillScreen(0, -16777216);
      // A failed load leaves the image null, and only the text is drawn.
      if(spriteSheetImage != null) {
         // Anchor 33 is HCENTER | BOTTOM, so the image is centred horizontally and sits on the
         // bottom edge.
         GameCanvas.graphics.drawImage(spriteSheetImage, centerX2, screenHeight, 33);
      }

      GameCanvas.graphics.setColor(-1);
      drawLines(wrapText(getString(83), screenWidth), 1, -16777216, centerX2, 3 * screenHeight >>> 2, 3);
   }

   private static void resetGame2() {
      distance = 0;
      isBlocked = true;
      loadMainData();
      clearCaches();
      paused = false;
   }

   /**
    * With autoPlay 0 the kind is always 2. Otherwise currentLevel indexes the 15-entry table and
    * must be 0..14.
    */
   private static int getAreaKind() {
      byte kind;
      if(autoPlay == 0) {
         kind = 2;
      } else {
         kind = areaKinds[currentLevel];
      }

      return kind;
   }

   // Loads the level one step per call, so the loading bar can advance between steps.
   private static void loadStep() {
      // Each call runs one step and advances distance, so the loading bar is redrawn between
      // steps. An IOException leaves distance unchanged, and the same step runs again on the next
      // call. Step 19 never advances, so it sets nextScreen to 7 on every call until the screen
      // changes.
      try {
         switch(distance) {
         case 0:
            GameCanvas.loadResource("/b.mbf");
            ++distance;
            break;
         case 1:
            loadAnimations();
            ++distance;
            break;
         case 2: {
            String areaFile;
            // With autoPlay 0 a fixed area file is used. Otherwise currentLevel selects one of the
            // 15 names.
            dataStream = GameCanvas.openStream(areaFile = autoPlay == 0?"glvwc.area":areaNames[currentLevel]);
            ++distance;
            break;
         }
         case 3:
            // The six header bytes before the tileset are skipped unread. The tileset and every
            // later section are read in file order from this one stream.
            dataStream.skipBytes(6);
            readTileset(dataStream);
            ++distance;
            break;
         case 4:
            // The stream must be positioned just after the tileset, so this step cannot run before
            // step 3.
            loadLevel(mapWidth, mapHeight, dataStream);
            ++distance;
            break;
         case 5: {
            int count;
            // The count is an unsigned byte (0..255). Each record holds four shorts, kept in
            // charCodes2, and one int, kept in edgeIds. Pre-incrementing from -1 fills both arrays
            // from index 0.
            SNBMidlet.charCodes2 = new short[(count = dataStream.readUnsignedByte()) * 4];
            SNBMidlet.edgeIds = new int[count];
            int index = -1;
            int edgeIndex = -1;

            while(--count >= 0) {
               charCodes2[++index] = dataStream.readShort();
               charCodes2[++index] = dataStream.readShort();
               charCodes2[++index] = dataStream.readShort();
               charCodes2[++index] = dataStream.readShort();
               edgeIds[++edgeIndex] = dataStream.readInt();
            }

            ++distance;
            break;
         }
         case 6: {
            // The tallies are reset before counting because they are static and keep their values
            // from a previously loaded level.
            spriteCount = 0;
            ballCount = 0;
            markerCapacity = 0;
            lineIndex = 0;
            int count;
            SNBMidlet.frameData = new short[(count = dataStream.readUnsignedByte()) * 2];
            SNBMidlet.levelData = new byte[count];
            int index = -1;
            int kindIndex = -1;

            while(--count >= 0) {
               frameData[++index] = dataStream.readShort();
               frameData[++index] = dataStream.readShort();
               // This kind is read signed, so a file value above 127 is negative and is not
               // counted in any of the tallies below.
               byte kind = dataStream.readByte();
               levelData[++kindIndex] = kind;
               // Kinds 20..69 count as balls, 1..14 as sprites, 70 as markers and 71 into
               // lineIndex. Any other kind is stored but not counted.
               if(kind >= 20 && kind <= 69) {
                  ++ballCount;
               } else if(kind >= 1 && kind <= 14) {
                  ++spriteCount;
               } else if(kind == 70) {
                  ++markerCapacity;
               } else if(kind == 71) {
                  ++lineIndex;
               }
            }

            ++distance;
            break;
         }
         case 7: {
            int rowCount;
            mapRows = new short[rowCount = dataStream.readUnsignedByte()][];
            mapCells = new byte[rowCount];

            for(int row = 0; row < rowCount; ++row) {
               int pointCount = dataStream.readUnsignedByte();
               mapRows[row] = new short[pointCount * 2];
               int index = -1;

               while(--pointCount >= 0) {
                  short pointX = dataStream.readShort();
                  // Every stored Y is one less than the value in the file.
                  short pointY = (short)(dataStream.readShort() - 1);
                  mapRows[row][++index] = pointX;
                  mapRows[row][++index] = pointY;
               }

               // Each row is followed by one byte kept in mapCells at the same index.
               mapCells[row] = dataStream.readByte();
            }

            ++distance;
            break;
         }
         case 8: {
            blockCount = 0;
            hudX = 0;
            spriteCount2 = 0;
            int count;
            blockRects = new short[(count = dataStream.readUnsignedByte()) * 4];
            blockKinds = new byte[count];
            int index = 0;

            for(int block = 0; block < count; ++block) {
               blockRects[index++] = dataStream.readShort();
               blockRects[index++] = dataStream.readShort();
               blockRects[index++] = dataStream.readShort();
               blockRects[index++] = dataStream.readShort();
               int kind = dataStream.readUnsignedByte();
               blockKinds[block] = (byte)kind;
               if(kind >= 20 && kind <= 69) {
                  ++blockCount;
               } else if(kind >= 120 && kind <= 169) {
                  ++hudX;
               } else if(kind >= 200 && kind <= 217) {
                  ++spriteCount2;
               }
            }

            // This runs after the loop, once the counts of kinds 20..69, 120..169 and 200..217 are
            // known.
            buildSpriteTable();
            ++distance;
            break;
         }
         case 9:
            // The file is fully read by now; the remaining steps use only what was loaded.
            dataStream.close();
            dataStream = null;
            ++distance;
            break;
         case 10:
            loadTables();
            ++distance;
            break;
         case 11:
            initLayers();
            initHud();
            menuVisible = true;
            actionPending = true;
            cooldownTimer = 150000;
            // Area kinds 2 and 7, and any unlisted kind, load no extra sprites here.
            switch(getAreaKind()) {
            case 1:
               SNBMidlet.rng = loadSprite(109, null, null, false, true);
               SNBMidlet.mainSprite = Animation.create(3, 0);
               SNBMidlet.sideSprite = Animation.create(2, 0);
               SNBMidlet.carSprite = Animation.create(5, 1);
               SNBMidlet.wheelSprite = Animation.create(4, 1);
               break;
            case 2:
            default:
               break;
            case 3:
               SNBMidlet.playerSprite = loadSprite(111, null, null, false, true);
               SNBMidlet.idleAnim = Animation.create(23, 0);
               SNBMidlet.walkAnim = Animation.create(22, 0);
               SNBMidlet.flyAnim = Animation.create(0, 0);
               SNBMidlet.hitAnim = Animation.create(24, 1);
               SNBMidlet.backSprite = loadSprite(124, null, null, false, true);
               SNBMidlet.enemyAnim = Animation.create(50, 1);
               SNBMidlet.fireAnim = Animation.create(1, 1);
               break;
            case 4:
               SNBMidlet.mainSprite2 = loadSprite(133, null, null, false, true);
               SNBMidlet.layerLeft = Animation.create(7, 1);
               SNBMidlet.layerMiddle = Animation.create(6, 1);
               SNBMidlet.bossAnim = Animation.create(8, 1);
               SNBMidlet.layerTop = Animation.create(9, 0);
               SNBMidlet.layerSide = Animation.create(11, 0);
               SNBMidlet.layerBottom = Animation.create(12, 1);
               SNBMidlet.layerFloor = Animation.create(10, 0);
               SNBMidlet.shadowSprite = loadSprite(118, null, null, false, false);
               SNBMidlet.effectSet = Animation.create(33, 1);
               break;
            case 5:
               SNBMidlet.altSprite = loadSprite(112, null, null, false, true);
               SNBMidlet.altLayerA = Animation.create(14, 1);
               SNBMidlet.altLayerB = Animation.create(13, 1);
               SNBMidlet.altLayerC = Animation.create(17, 0);
               SNBMidlet.altLayerD = Animation.create(15, 2);
               SNBMidlet.altLayerE = Animation.create(16, 1);
               break;
            case 6:
               SNBMidlet.spriteSheet = loadSprite(110, null, null, false, true);
               SNBMidlet.menuLayer = Animation.create(18, 1);
               SNBMidlet.pauseLayer = Animation.create(19, 0);
               SNBMidlet.hudLayer = Animation.create(20, 1);
               SNBMidlet.overlayLayer = Animation.create(21, 1);
            }

            ++distance;
            break;
         case 12:
            initEffects();
            ++distance;
            break;
         case 13:
            initSprites();
            ++distance;
            break;
         case 14:
            initBalls();
            ++distance;
            break;
         case 15:
            initBlocks();
            ++distance;
            break;
         case 16:
            // hudX counts block kinds 120..169 from step 8, so the object table is built only when
            // such blocks exist.
            if(hudX > 0) {
               buildObjectTable();
            }

            ++distance;
            break;
         case 17:
            buildMarkers();
            ++distance;
            break;
         case 18:
            resetScene();
            GameCanvas.refresh();
            ++distance;
            break;
         case 19:
            popupVisible = 1;
            popupFrame = 2;
            popupHeight = 0;
            nextScreen = 7;
         }
      } catch (IOException ex) {
         ;
      }

   }

   private static void drawIntroPanel() {
      setViewport(0);
      int steps;
      // This must match the step count the bar is scaled against. At distance equal to steps the
      // bar is full.
      if(getAreaKind() == 2) {
         steps = 7;
      } else {
         steps = 19;
      }

      // isBlocked makes the panel body draw once; the progress bar below is redrawn on every call.
      if(isBlocked) {
         isBlocked = false;
         int height = SNBMidlet.screenHeight;
         String[] lines = wrapText(getAreaName(currentLevel), screenWidth - 22);
         int textTop;
         int space = (textTop = height - lineHeight * lines.length) - lineHeight;
         space -= 8;
         // The free space above the prompt is split 14/32 above the title and 17/32 between title
         // and prompt. For example, height 320, lineHeight 16 and two lines give space 264, top
         // 115 and prompt Y 115 + 32 + 140 = 287.
         int top = space * 14 >> 5;
         fillScreen(0, -13430426);
         int boxWidth = maxStringWidth(lines);
         drawFramedBox(screenWidth - boxWidth >> 1, top, boxWidth, lineHeight * lines.length);
         GameCanvas.graphics.setColor(-1);
         drawLines(lines, 1, -10074949, centerX2, top, 17);
         int promptY = top + (lineHeight * lines.length + (space * 17 >> 5));
         drawTextColored(getString(158), 0, 0, centerX2, promptY, 17);
      }

      GameCanvas.graphics.setColor(-2258791);
      // The bar fill is distance over steps as a 16.16 fraction. For example, distance 10 of 19
      // gives (10 << 16) / 19 = 34492, about 0.53.
      fillBar(0, SNBMidlet.screenHeight - 8, screenWidth, 2, (distance << 16) / steps);
   }

   private static void tickTimer() {
      unloadMainData();
   }

   /**
    * Returns null for a level outside 0..14 when autoPlay is not 0.
    */
   private static String getAreaName(int level) {
      if(autoPlay == 0) {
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
         // Level 14 uses string 54 while bit 14 of cursor is clear.
         if(level == 14 && (SNBMidlet.cursor & 1 << level) == 0) {
            stringId = 54;
            joined = getString(stringId);
            text = joined;
            break;
         } else if(level == 1 && !hasExtra) {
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

      // For area kind 1, string 92 is appended on a new line until hasSaved is set.
      if(getAreaKind() == 1 && !hasSaved) {
         joined = (new StringBuffer()).append(text).append("\n").append(getString(92)).toString();
         text = joined;
      }

      return text;
   }

   private static void renderLayers() {
      hasSavedGame = true;
      finishBalls();
      clearEffects();
      resetGameState();
      if(getAreaKind() == 2) {
         setClipArea(drawX, drawY, 3);
         // This seeds the 16.16 scroll accumulator that updateFrame advances and rounds each
         // frame.
         counterB = cameraX3 << 16;
      } else {
         moveCamera(GameCanvas.width, GameCanvas.height - 26, pixelWidth, pixelHeight, false);
      }

      if((dirtyFlags & 16384) != 0) {
         buildFrameTable();
      }

      if((dirtyFlags & 65536) != 0) {
         resetSpriteFlags();
      }

      if((dirtyFlags & 256) != 0) {
         clearEffects2();
      }

      if((dirtyFlags & 512) != 0) {
         if(blocksActive) {
            clearBlockLayer();
         }

         hideTimer = 0;
         // Area kind 7 keeps its disabledMask and hintShown across this reset.
         if(getAreaKind() != 7) {
            disabledMask = 0;
            hintShown = false;
         }
      }

      // This runs after the 512 block, so when both bits are set it decides disabledMask and
      // hintShown. For area kind 7 the result is 177 and true, where the 512 block leaves them
      // untouched.
      if((dirtyFlags & 2048) != 0) {
         if(!isLocked) {
            resetGame();
            blocksActive = false;
            saveGame();
         }

         hideTimer = 0;
         disabledMask = 0;
         hintShown = false;
         if(getAreaKind() == 7) {
            disabledMask = 177;
            hintShown = true;
         }
      }

      if((dirtyFlags & 1024) != 0) {
         hideOtherMarkers(-1);
      }

      if((dirtyFlags & 4096) != 0) {
         switch(getAreaKind()) {
         case 1:
            resetWorld();
            break;
         case 2:
         default:
            break;
         case 3:
            initGame();
            break;
         case 4:
            initBossState();
            break;
         case 5:
            initMode();
            break;
         case 6:
            resetFrameIndex();
         }
      }

      if((dirtyFlags & 8192) != 0) {
         resetSprites();
      }

   }

   private static void unloadLevel() {
      // Shared arrays are dropped before the per-kind release below. The kind is read again via
      // getAreaKind, so autoPlay and currentLevel must not change before this runs.
      clearCaches();
      charCodes2 = null;
      edgeIds = null;
      frameData = null;
      levelData = null;
      mapRows = (short[][])null;
      mapCells = null;
      blockRects = null;
      blockKinds = null;
      unloadLevel2();
      releaseResources();
      releaseTables();
      releaseEffects();
      releaseSprites();
      releaseBlocks();
      releaseBalls();
      releaseObjects();
      releaseMarkers();
      releaseLayers();
      releaseHud();
      clearSpriteTable();
      switch(getAreaKind()) {
      case 1:
         releaseWorld();
         break;
      case 2:
      default:
         break;
      case 3:
         releaseAnims();
         break;
      case 4:
         releaseSprites2();
         break;
      case 5:
         releaseAltSprites();
         break;
      case 6:
         releaseSplash();
      }

      clearTileset();
   }

   private static void updateFrame() {
      // The countdown is clamped at 0, so startNextLevel runs once, on the frame the timer crosses
      // zero.
      if(hideTimer > 0) {
         hideTimer -= GameBase.frameTime;
         if(hideTimer <= 0) {
            hideTimer = 0;
            startNextLevel();
         }
      }

      updateFilters();
      if(!gameOver) {
         updateRunning();
      }

      if(getAreaKind() == 2) {
         // The scroll advances by timeStep times counterD, both scaled by 2^16, so one shift keeps
         // the result in 16.16.
         counterB += (int)(timeStep * counterD >> 16);
         // counterB is 16.16 fixed point, and adding 32768 before the shift rounds to the nearest
         // pixel. For example, 3.5 (0x38000) gives 4.
         setClipArea(counterB + 32768 >> 16, drawY, 2);
         if(autoPlay == 0) {
            if(isTimeUp()) {
               advanceDay();
            }

            elapsedMs += GameBase.frameTime;
         }
      } else if(state != 9) {
         moveCamera(GameCanvas.width, GameCanvas.height - 26, pixelWidth, pixelHeight, true);
      }

      updateActors();
      updateWorld();
      animateSprites();
      // collideTriggers runs before updateEffects, so it sees the effects from before this frame's
      // update.
      if(effectCount > 0) {
         collideTriggers();
      }

      if(effectCount > 0) {
         updateEffects();
         collideObjects();
      }

      updateBlocks();
      if(hudX > 0) {
         animateObjects();
      }

      updateMarkers();
      updateParticles();
      updateTimers();
      updateEffect();
      // Pickups, doors and contact damage are checked only while the game is running and state is
      // not 9.
      if(!gameOver && state != 9) {
         drawTiles();
         drawDoors();
         if(state == 6) {
            checkSpriteHits();
            checkTriggers();
         }

         if(state != 8 && cooldown <= 0) {
            drawSprites();
         }

         if(spriteCount2 > 0) {
            drawItems();
         }
      }

      refreshHud();
      if(GameCanvas.pendingAction == 2) {
         // This can be overridden: a game over in the same frame sets nextScreen to 7 below, and
         // the later assignment wins.
         nextScreen = 2;
      }

      if(gameOver) {
         popupFrame = 3;
         popupVisible = 1;
         popupHeight = 1;
         nextScreen = 7;
         if(autoPlay == 0) {
            finishGame();
         }
      }

      switch(getAreaKind()) {
      case 1:
         updateWorldArea();
         break;
      case 2:
      default:
         break;
      case 3:
         updateState();
         break;
      case 4:
         updateStage();
         break;
      case 5:
         updateAltArea();
         break;
      case 6:
         updateSplash();
      }

   }

   private static void drawSprites() {
      setHitBox(2, drawX, drawY);
      // Actor records are 18 ints wide and scanned from the last one down. Only kinds 1 and 2 can
      // deal contact damage.
      int index = actorData.length;

      while(true) {
         index -= 18;
         if(index < 0) {
            return;
         }

         int kind;
         if((kind = actorData[index]) == 1 || kind == 2) {
            restoreState(index);
            // The code uses boxLeft..boxTop as the horizontal span and boxRight..boxBottom as the
            // vertical span. The centre computed in checkSpriteHits reads them the same way.
            if(computeHitbox(1) && hitLeft <= boxTop && hitRight >= boxLeft && hitTop <= boxBottom && hitBottom >= boxRight) {
               // The second argument is the horizontal offset of the hitbox centre from the actor
               // base.
               takeDamage(lookupValue(3, 0), centerX - posBaseX);
            }
         }
      }
   }

   private static void drawTiles() {
      setHitBox(2, drawX, drawY);
      // The coarse tile mask skips records whose bit mask (field 4) has no tile in common before
      // the exact rectangle test.
      int mask = getTileMask(hitLeft, hitRight, hitTop, hitBottom);
      int index = spriteData.length;

      while(true) {
         index -= 5;
         if(index < 0) {
            return;
         }

         if(spriteData[index] == 1 && (mask & spriteData[index + 4]) != 0) {
            loadSpriteFrame(index);
            if(spriteLeft <= hitRight && spriteRight >= hitLeft && spriteTop <= hitBottom && spriteBottom >= hitTop) {
               linkSprite(index);
               applyUpgrade(spriteData[index + 1]);
            }
         }
      }
   }

   private static void drawDoors() {
      setHitBox(2, drawX, drawY);
      int mask = getTileMask(hitLeft, hitRight, hitTop, hitBottom);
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
               startSlide(index);
            }
         }
      }
   }

   private static void drawItems() {
      setHitBox(2, drawX, drawY);
      int mask = getTileMask(hitLeft, hitRight, hitTop, hitBottom);
      // Item records are 3 ints wide, with field 2 as the tile mask.
      int index = spriteTable.length;

      while(true) {
         index -= 3;
         if(index < 0) {
            return;
         }

         if(spriteTable[index] == 0 && (mask & spriteTable[index + 2]) != 0) {
            loadSpriteRect(index);
            if(rectLeft <= hitRight && rectRight >= hitLeft && rectTop <= hitBottom && rectBottom >= hitTop) {
               buildMessage(index);
            }
         }
      }
   }

   private static void checkSpriteHits() {
      // Hit checks are skipped when setHitBox reports no box for mode 1.
      if(!setHitBox(1, drawX, drawY)) {
         return;
      }

      int index = actorData.length;

      while(true) {
         index -= 18;
         if(index < 0) {
            return;
         }

         int kind;
         if((kind = actorData[index]) == 1 || kind == 2) {
            restoreState(index);
            // The result of computeHitbox is ignored here, unlike in drawSprites, so the overlap
            // test uses whatever box values it leaves.
            computeHitbox(3);
            if(hitLeft <= boxTop && hitRight >= boxLeft && hitTop <= boxBottom && hitBottom >= boxRight) {
               int value;
               // Only a positive value pushes the player back along the path.
               if((value = lookupValue(1, 0)) > 0) {
                  advancePath(posBaseX - centerX, value);
                  triggerAction(13, 0);
               }

               // The particle and timer start only when airTime is not positive.
               if(airTime <= 0) {
                  // This is the centre of the overlapped box: x halfway from boxLeft to boxTop, y
                  // halfway from boxRight to boxBottom.
                  addParticle(0, boxLeft + (boxTop - boxLeft) / 2, boxRight + (boxBottom - boxRight) / 2, 0);
                  addTimer(400);
               }

               // The actor's state is written back only on a hit; a miss leaves its record as it
               // was.
               saveState(index);
            }
         }
      }
   }

   private static void checkTriggers() {
      if(!setHitBox(1, drawX, drawY)) {
         return;
      }

      // Ball records are 5 ints wide. Only those with fields 0 and 1 both 0 are tested.
      int index = ballData.length;

      while(true) {
         index -= 5;
         if(index < 0) {
            return;
         }

         if(ballData[index] == 0 && ballData[index + 1] == 0) {
            loadBall(index);
            // animTime serves as the ball's right edge in this overlap test.
            if(ballLeft <= hitRight && animTime >= hitLeft && ballTop <= hitBottom && ballBottom >= hitTop) {
               resetBall(index);
            }
         }
      }
   }
}
