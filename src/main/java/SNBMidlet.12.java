import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SNBMidlet extends GameBase {
  public static long elapsedTime;

  public static int gameState = -1;
  public static int nextScreen = -1;

  public static int currentSlot = -1;
  public static int mode3;
  public static int[] soundIds;
  public static boolean paused;

  public static final byte[] areaKinds = {
    7, 2, 0, 6, 2, 0, 5, 2, 0, 3, 2, 0, 4, 1, 0,
  };

  public static short[] charCodes2;

  public static int currentLevel;
  public static int scoreLimit;
  public static int cursor;
  public static short difficulty2;

  public static int autoPlay = 1;
  public static int dirtyFlags;
  public static int hideTimer;
  public static boolean isIntro;
  public static boolean vibrationOn;
  public static String currentName;

  public static boolean hasSaved;

  public static int counter;
  public static boolean blocksActive;
  public static int[] highScores;
  public static int[] columnOffsets;
  public static int[] viewportRects;

  public static int cameraX2;
  public static int cameraY;
  public static int screenWidth;
  public static int screenHeight;

  public static int centerX2;
  public static Sprite font;
  private static int maskBitsY;
  private static int dirKeyPhase;

  public static int drawX;
  public static int centerX;
  public static int fixedY;
  public static int fixedX;
  public static int velocityY;

  private static int layoutPass;
  private static int dialogTimer;

  public static int bestScore;
  public static int ballTop;
  public static int cursorX;
  public static int cursorY;
  public static int listState;

  public static int menuFocus = 0;

  public static int scrollSign;
  public static boolean inMessage;
  public static boolean messageDone;
  public static int leftIconId = 5;
  public static int maxMenuItems = 6;

  public static boolean defaultEnabled = true;
  public static boolean altEnabled = false;
  public static int backState;

  public static int keyMaskPrev;

  public static int lastOption;
  public static int choiceA;
  public static int choiceCount;

  public static int mode2;

  public static Sprite background;

  public static Image spriteSheet;

  public static int menuChoice;

  public static boolean hasSavedGame;

  // per node: grid x, grid y, sprite frame, height offset
  private static int[] nodeData;
  // per link: first node, second node, unlocked flag
  private static int[] linkData;
  private static Sprite sprite;
  private static Animation animation;

  private static int frameIndex2;
  private static int camX;
  private static int camY;
  private static int startX;
  private static int startY;
  private static int currentNode;

  private static int tweenProgress;
  private static int tweenTimer;
  private static int pendingNode;
  private static int targetNode;

  private static String[] messageLines;
  public static int newLevelIndex = -1;
  private static boolean isMessageShown;
  public static String[] labels;

  private static int[] bubbleXY;
  private static int bubbleSeed;
  private static int bubbleMin;
  private static int bubbleMaxX;
  private static int bubbleRange;

  public static boolean hasLevelA;
  public static boolean hasLevelB;

  public static int prevOption;

  public static int soundSelect;

  public static int gameState2;

  public static int tweenDelay;
  public static int fadeStep;
  public static int scrollOffset;
  public static int elapsedMs;
  public static int retries;
  public static int selectedOption;
  public static int volumeLevel;

  public static int popupFrame;
  public static int popupHeight;

  public static int helpPage;
  public static int levelFlow;
  public static int popupVisible;

  public static boolean pageWrap;
  public static boolean isFinished;

  public static int languageCount;
  public static int lineHeight;

  private static void selectMenuScreen () {
    checkBlocks();
    if (mode2 == 0) {
      // The first screen waits for any key or action before switching to the menu.
      if (GameCanvas.keyState != 0 || GameCanvas.lastAction != -1) {
        mode2 = 1;
        GameCanvas.setScreen(0);
        return;
      }
    } else {
      menuChoice = selectNextItem();
      int state;
      switch (menuChoice) {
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
          gameState2 = 4;
          state = 17;
          break;
        default:
          return;
      }
      nextScreen = state;
    }
  }

  private static void drawIntro () {
    int bitmapY = screenHeight - lineHeight - background.getFrameHeight(0);
    // This is one eighth of the space left after the title frame and one text line. For example, a
    // height of 208 with a line of 16 and a frame of 80 gives 112 >> 3 = 14. itemY is then 80 + 56
    // + 8 = 144.
    bitmapY >>= 3;
    int bitmapX = centerX2;

    int itemY = background.getFrameHeight(0) + 4 * bitmapY + (lineHeight >> 1);
    if (mode2 == 0) {
      fillScreen(0, 0xff000000);
      GameCanvas.graphics.drawImage(spriteSheet, centerX2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
      // The prompt shows for the first 300 of every 600 counts of mode3, so it blinks.
      if (mode3 % 600 < 300) {
        GameCanvas.graphics.setColor(0xffffffff);
        drawTextColored(wrapText(getString(190), screenWidth), 1, 0xff000000, centerX2, (3 * screenHeight) >>> 2, Graphics.HCENTER | Graphics.VCENTER);
      }
    } else {
      drawSelectedItem(itemY);
      drawSpriteAligned(background, 0, bitmapX, bitmapY, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private static void releaseImages () {
    clearList();
    background = null;
    spriteSheet = null;
  }

  private static void initGame2 () {
    initLevelState();
    hasSavedGame = true;
    paused = false;
    labels = new String[] {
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
    popupHeight = 26;
    popupVisible = 0;
    popupFrame = 0;
    initTiles();
    pageWrap = defaultEnabled;
    loadMainData ();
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
      sprite = loadSprite (129, null, null, false, false);
      animation = Animation.load (67, 1);
      GameCanvas.finishLoad ();
    } catch (Exception ignored) {
    }
    currentNode = currentLevel;
    frameIndex2 = 1;
    camX = nodeData[currentNode * 4 + 0] * 48;
    camY = nodeData[currentNode * 4 + 1] * 48;
    startX = camX;
    startY = camY;
    // The tween and the link timer start finished, so the camera begins resting on the current
    // node.
    tweenProgress = 32768;
    tweenTimer = 1500;
    pendingNode = -1;
    GameCanvas.setScreen(0);
    GameCanvas.setScreen(1);
    for (int i = 0; i < 14; i++) {
      // Bit n of scoreLimit stands for node n, and link i always ends at node i + 1. The link in
      // newLevelIndex is left closed so that selectNode can animate it opening.
      if (newLevelIndex != i && (scoreLimit & (1 << linkData[i * 3 + 1])) != 0) {
        linkData[i * 3 + 2] = 1;
      }
    }
    if (newLevelIndex != -1) {
      selectNode (newLevelIndex);
    }
    newLevelIndex = -1;
    // 0x2a800 and 174080 are the same value, so every one of those four bits must be set in
    // bestScore. 16383 means scoreLimit holds bits 0 to 13 exactly. Setting bit 14 afterwards
    // means this opens link 13 and saves only once.
    if ((bestScore & 0x2a800) == 174080 && scoreLimit == 16383) {
      selectNode (13);
      scoreLimit |= 0x4000;
      saveGame ();
    }
    messageLines = wrapText (getString(142),
    screenWidth - 12);
    bubbleXY = new int[8];
    bubbleMin = -(screenWidth >> 1);
    bubbleMaxX = 240 + (screenWidth >> 1) + sprite.getFrameWidth(17);
    bubbleRange = bubbleMaxX - bubbleMin;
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

  private static void updateGame () {
    scrollBackground();
    if (!isLevelDone()) {
      if (tweenProgress < 32768) {
        tweenProgress = (int)(tweenProgress + elapsedTime);
      }
      if (tweenTimer < 1500) {
        tweenTimer += GameBase.frameDelta;
      }
      // When the 1500 ms growth ends, the link is marked open, and the camera restarts its tween
      // from wherever it stands.
      if (tweenTimer >= 1500 && pendingNode != -1) {
        linkData[pendingNode * 3 + 2] = 1;
        resetTween ();
        pendingNode = -1;
      }
      frameIndex2 = animation.nextFrame (frameIndex2, GameBase.frameDelta);
      moveSelection ();
      if (inMessage) {
        // isMessageShown is true for the hub node and for areas that fall into the locked-text
        // branch of showMessage. Confirming in those cases does nothing.
        if ((GameCanvas.lastAction == 0 || (GameCanvas.keyState & 0x20040) != 0 && messageDone) && !isMessageShown) {
          GameCanvas.resetInput ();
          currentLevel = currentNode;
          saveGame ();
          // Confirm records this node as the current level and saves before the level starts.
          dirtyFlags = 30489;
          popupHeight = 26;
          popupVisible = 0;
          popupFrame = 3;
          initTiles();
        }
      } else if (GameCanvas.lastAction == 0 || (GameCanvas.keyState & 0x20040) != 0) {
        showMessage (currentNode);
      }
      // Back closes an open message first. Only with no message open does it leave the map.
      if (GameCanvas.lastAction == 1 || GameCanvas.lastAction == 4) {
        if (inMessage) {
          hideMessage ();
        } else {
          gameState2 = 5;
          nextScreen = 17;
        }
      }
      decayScroll();
      if (inMessage && !messageDone) {
        updateScroll ();
        if (messageDone) {
          GameCanvas.resetInput ();
          int screen;
          if (!isMessageShown) {
            GameCanvas.setScreen(4);
            screen = 0;
          } else {
            screen = 1;
          }
          GameCanvas.setScreen(screen);
        }
      }
    }
  }

  private static void drawGame () {
    if (isViewportReady()) {
      int height;

      fillScreen(0, 0xff331166);
      if (inMessage) {
        setViewportRect(cameraX2, cameraY, screenWidth, screenHeight);
        // The map area is 41 pixels shorter while a message covers the bottom.
        height = screenHeight - 41;
      } else {
        setViewportRect(cameraX2, cameraY, screenWidth, screenHeight);
        height = screenHeight;
      }
      int srcX = nodeData[currentNode * 4 + 0] * 48;
      int srcY = nodeData[currentNode * 4 + 1] * 48;
      int tx;
      int ty;
      if (tweenTimer < 1500) {
        tx = nodeData[targetNode * 4 + 0] * 48;
        ty = nodeData[targetNode * 4 + 1] * 48;
      } else {
        tx = srcX;
        ty = srcY;
      }
      tweenTo(tx, ty);
      // These origins place the camera point at the centre of the visible area.
      int x = camX - (screenWidth >> 1);
      int y = camY - ((height + menuHeight(messageLines)) >> 1);
      for (int i = 0; i < 14; i++) {
        if (linkData[i * 3 + 2] != 0) {
          drawLink(i, x, y, 100);
        }
      }
      if (tweenTimer < 1500) {
        // tweenTimer becomes a percentage here. For example, 750 ms gives 50.
        drawLink(pendingNode, x, y, tweenTimer * 100 / 1500);
      }
      for (int i = 0; i < 14; i++) {
        if (linkData[i * 3 + 2] == 1) {
          int node2 = 4 * linkData[i * 3 + 1];
          drawSpriteAligned(sprite, nodeData[node2 + 2], nodeData[node2 + 0] * 48 - x, nodeData[node2 + 1] * 48 - y - nodeData[node2 + 3], Graphics.HCENTER | Graphics.VCENTER);
        }
      }
      drawSpriteAligned(sprite, nodeData[2], nodeData[0] * 48 - x, nodeData[1] * 48 - y - nodeData[3], Graphics.HCENTER | Graphics.VCENTER);
      // The player marker is drawn 12 pixels above its node.
      animation.drawFrame (frameIndex2, sprite, srcX - x, srcY - y - 12, Graphics.HCENTER | Graphics.VCENTER);
      drawBackground(x, y);
      drawScrollBar();
      drawMenu(0, messageLines, -1, 1, 0xff6644bb);
    }
    advanceDirKeys();
  }

  private static void moveSelection () {
    int x = nodeData[currentNode * 4 + 0];
    int y = nodeData[currentNode * 4 + 1];
    int keys = GameCanvas.keyState;
    // Input is ignored while a link is still growing, so the player cannot leave mid-animation.
    if (tweenTimer < 1500) {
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
    int endX;
    int endY;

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
      // endY is the drawn length in pixels. For example, a 96-pixel link at 50 percent gives 48.
      endY = (startX * progress) / 100;
      GameCanvas.graphics.setColor(0xffffff66);
      GameCanvas.graphics.fillRect(nodeData[node1 + 0] * 48 - 3 - originX, startY - originY, 6, endY);
    }
    if (nodeData[node1 + 1] == nodeData[node2 + 1]) {
      endX = nodeData[node1 + 0] - nodeData[node2 + 0];
      if ((endX *= 48) < 0) {
        endX = -endX;
        startX = nodeData[node1 + 0] * 48;
      } else {
        startX = (nodeData[node2 + 0] * 48) + ((endX * (100 - progress)) / 100);
      }
      endY = (endX * progress) / 100;
      GameCanvas.graphics.setColor(0xffffff66);
      GameCanvas.graphics.fillRect(startX - originX, nodeData[node1 + 1] * 48 - originY - 3, endY, 5);
      GameCanvas.graphics.setColor(0xffccaa00);
      // The darker line sits one row below the 5-pixel bar, which covers rows -3 to +1 around the
      // node's y.
      GameCanvas.graphics.drawLine(startX - originX, nodeData[node1 + 1] * 48 - originY - 3 + 6 - 1, startX - originX + endY - 1, nodeData[node1 + 1] * 48 - originY - 3 + 6 - 1);
    }
  }

  private static void tweenTo (int tx, int ty) {
    // tweenProgress runs from 0 to 32768. At 32768 the camera snaps to the target, and the target
    // becomes the start of the next tween.
    if (tweenProgress < 32768) {
      long p = fixedRatio(tweenProgress, 32768L);

      // The difference is widened to long before the shift, so the 16-bit shift and the multiply
      // by p cannot overflow int.
      camX = startX + (int)((((long)tx - (long)startX) << 16) * p >> 16 >> 16);
      camY = startY + (int)((((long)ty - (long)startY) << 16) * p >> 16 >> 16);
    } else {
      camX = tx;
      camY = ty;
      startX = camX;
      startY = camY;
    }
  }

  private static void selectNode (int n) {
    // Only a closed link with an index below 14 is animated. The camera tweens to the link's first
    // node while the link grows.
    if (n < 14 && linkData[n * 3 + 2] == 0) {
      tweenTimer = 0;
      pendingNode = n;
      targetNode = linkData[n * 3 + 0];
      resetTween ();
    }
  }

  private static void freeResources () {
    nodeData = null;
    linkData = null;
    sprite = null;
    animation = null;
    labels = null;
    resetState();
    unloadMainData();
    bubbleXY = null;
    messageLines = null;
  }

  private static void resetTween () {
    tweenProgress = 0;
    startX = camX;
    startY = camY;
  }

  private static void showMessage (int areaIdx) {
    String message;
    isMessageShown = false;
    resetState();
    switch (areaIdx) {
      case 0: {
        message = labels[randomRange(0, 16)];
        isMessageShown = true;
      } break;
      default: {
        // Kinds 0, 1, 2 and 7 always get the named prompt. The other kinds get text 123 instead
        // once their bit in cursor is set.
        if (areaKinds[areaIdx] != 0 &&
            areaKinds[areaIdx] != 2 &&
            areaKinds[areaIdx] != 7 &&
            areaKinds[areaIdx] != 1 &&
            (cursor & (1 << areaIdx)) != 0) {
          isMessageShown = true;
          message = getString(123);
        } else {
          // Text 124 must contain '%'. Without one, indexOf returns -1 and substring(0, -1)
          // throws.
          message = new StringBuffer().append(getString(124).substring(0, getString(124).indexOf('%'))).append(getAreaName(areaIdx)).append(getString(124).substring(getString(124).indexOf('%') + 1)).toString();
        }
      } break;
    }
    inMessage = true;
    showMessageText (message);
    // The camera is raised by 20 pixels to make room for the message. hideMessage adds the 20
    // back, and resetTween makes both shifts slide.
    camY -= 20;
    resetTween ();
    GameCanvas.resetInput ();
    GameCanvas.setScreen(3);
    GameCanvas.setScreen(1);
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
    GameCanvas.resetInput ();
    GameCanvas.setScreen(0);
    GameCanvas.setScreen(1);
  }

  private static void scrollBackground () {
    for (int i = 0; i < 4; i++) {
      // Both coordinates drop by the same amount, scrollStep / 32 pixels, so bubbles drift
      // diagonally up and left.
      bubbleXY[i * 2 + 0] -= (GameBase.scrollStep << 16) >> 5;
      bubbleXY[i * 2 + 1] -= (GameBase.scrollStep << 16) >> 5;
      // When either coordinate passes bubbleMin, the bubble respawns on the bottom edge or the
      // right edge. bubbleSeed modulo 2 * range chooses the edge and the position along it.
      if (bubbleXY[i * 2 + 0] < (bubbleMin << 16) ||
      bubbleXY[i * 2 + 1] < (bubbleMin << 16)) {
        int r = bubbleSeed +
        randomRange(sprite.getFrameWidth(17) << 1, (sprite.getFrameWidth(17) << 1) + 48);

        bubbleSeed = r % (bubbleRange << 1);
        if (bubbleSeed < bubbleRange) {
          bubbleXY[i * 2 + 0] = (bubbleSeed) << 16;
          bubbleXY[i * 2 + 1] = (bubbleMaxX) << 16;
        } else {
          bubbleXY[i * 2 + 0] = (bubbleMaxX) << 16;
          bubbleXY[i * 2 + 1] = (bubbleSeed - bubbleRange) << 16;
        }
      }
    }
  }

  private static void drawBackground (int originX, int originY) {
    for (int i = 0; i < 4; i++) {
      drawSpriteAligned(sprite, 17, (bubbleXY[i * 2 + 0] >> 16) - originX, (bubbleXY[i * 2 + 1] >> 16) - originY, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  private static void showMainMenu () {
    setViewport(0);
    showOptions(0);
    if (gameState != 13) {
      GameCanvas.setScreen(1);
    }
    GameCanvas.setScreen(0);
  }

  private static void handleMenuKeys () {
    int index = selectNextItem();
    // These keys activate the focused toggle directly.
    if ((GameCanvas.keyState & 0x60a0) != 0 &&
      (lastOption == 0 || lastOption == 1)) {
      index = lastOption;
    }
    // The input handling is redone only when focus crosses between the two toggles and the other
    // items.
    if (prevOption != lastOption && gameState != 13) {
      if (lastOption != 0 && lastOption != 1) {
        GameCanvas.resetInput ();
        GameCanvas.setScreen(1);
        GameCanvas.setScreen(0);
      } else {
        GameCanvas.resetInput ();
        GameCanvas.setScreen(1);
      }
      isFinished = true;
    }
    if (gameState == 13 && GameCanvas.lastAction == 0) {
      index = -1;
      nextScreen = 18;
    }
    switch (index) {
      case 0: {
        isIntro = !isIntro;
        GameCanvas.setSoundOn(isIntro);
        if (isIntro && !hasSavedGame) {
          queueRegion (soundIds[3], -1);
        }
        showOptions(0);
        saveProgress ();
      } break;
      case 1: {
        vibrationOn = !vibrationOn;
        GameCanvas.setVibrationOn(!GameCanvas.isVibrationOn());
        showOptions(1);
        saveProgress ();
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
    prevOption = lastOption;
  }

  private static void goBack () {
    if (gameState == 4) {
      drawList();
    } else {
      drawListTitle();
    }
  }

  private static String getMenuLabel (int index) {
    return (index == 0 ?
    (isIntro ? new StringBuffer().append(getString(189)).append(' ').append(getString(170)).toString() :
    new StringBuffer().append(getString(189)).append(' ').append(getString(168)).toString()) :
    (vibrationOn ? new StringBuffer().append(getString(214)).append(' ').append(getString(170)).toString() :
    new StringBuffer().append(getString(214)).append(' ').append(getString(168)).toString()));
  }

  private static void showOptions (int highlight) {
    String copyright = null;
    clearList ();
    String[] items = new String[] {
      getMenuLabel(0),
      getMenuLabel(1),
      getString(155),
      getString(160),
    };
    int[] flags = new int [] {
       0,
       0,
       0,
       0,
    };
    choiceCount = 2;
    // When a toggle is unavailable, the highlight moves off it. Checking A before B lets a
    // highlight of 0 skip past both. choiceCount counts the toggles that remain.
    if (!hasLevelA) {
      flags[0] = 2;
      if (highlight == 0) {
        highlight++;
      }
      choiceCount--;
    }
    if (!hasLevelB) {
      flags[1] = 2;
      if (highlight == 1) {
        highlight++;
      }
      choiceCount--;
    }
    boolean alt = defaultEnabled;
    if (gameState == 4) {
      alt = altEnabled;
    }
    if (gameState == 13) {
      flags[2] = 2;
    } else {
      copyright = getString(171);
    }
    if (gameState != 12 || languageCount == 1) {
      flags[3] = 2;
    }
    initList(copyright, alt, items, flags, highlight, 0, screenWidth);
    prevOption = -1;
  }

  private static void showAudioMenu () {
    setViewport(0);
    soundSelect = (blocksActive ? 0 : 1);
    showSoundChoice();
    GameCanvas.setScreen(1);
    GameCanvas.setScreen(0);
  }

  private static void handleDifficulty () {
    switch (selectNextItem()) {
      case 0: {
        int state = 21;
        nextScreen = state;
        autoPlay = 1;
      } break;
      case 2: {
        soundSelect = 1;
        showSoundChoice();
      } break;
      case 3: {
        difficulty2 = 1;
        if (blocksActive) {
          gameState2 = 0;
          nextScreen = 17;
        } else {
          int state = 29;
          nextScreen = state;
          autoPlay = 1;
        }
      } break;
      case 4: {
        difficulty2 = 2;
        if (blocksActive) {
          gameState2 = 0;
          nextScreen = 17;
        } else {
          int state = 29;
          nextScreen = state;
          autoPlay = 1;
        }
      } break;
    }
    if (GameCanvas.lastAction == 1 || (GameCanvas.keyState & 2) != 0) {
      // Back on the second choice page returns to the first page, but only when blocksActive made
      // that first page the starting one.
      if (soundSelect == 1 && blocksActive) {
        soundSelect = 0;
        showSoundChoice();
      } else {
        nextScreen = 18;
      }
    }
  }

  private static void showSoundChoice () {
    String[] items = new String[] {
      getString(66),
      "",
      getString(161),
      getString(163),
      getString(162),
    };
    int[] flags;
    int selected;
    if (soundSelect == 0) {
      flags = new int[] {
        0,
        2,
        0,
        2,
        2,
      };
      selected = 0;
    } else {
      flags = new int[] {
        2,
        2,
        2,
        0,
        0,
      };
      selected = 3;
      if (!hasSaved) {
        flags[4] = 1;
      }
    }
    initList(getString(192), defaultEnabled, items, flags, selected, 0, screenWidth);
  }

  private static void showHelpText () {
    setViewport(0);
    String[] items = null;
    int[] flags = new int[] {
       2,
       0,
       0,
       1,
    };
    switch (gameState2) {
      case 0: {
        items = new String[] {
          getString(192),
          new StringBuffer().append(getString(60)).append("\n").append(getString(62)).toString()
        };
      } break;
      case 1:
      case 6: {
        items = new String[] {
          getString(192),
          new StringBuffer().append(getString(59)).append("\n").append(getString(63)).toString()
        };
      } break;
      case 2: {
        items = new String[] {
          getString(192),
          new StringBuffer().append(getString(61)).append("\n").append(getString(63)).toString()
        };
      } break;
      case 3: {
        items = new String[] {
          getString(82),
          new StringBuffer().append(getString(58)).append("\n").append(getString(63)).toString()
        };
      } break;
      case 4: {
        items = new String[] {
          getString(82),
          getString(58)
        };
      } break;
      case 5: {
        items = new String[] {
          getString(82),
          getString(61)
        };
      } break;
    }
    initLayout(items, flags, null, 0, 0, screenWidth, screenHeight - font.getFrameHeight(0), 1, -1, 0, -1, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    GameCanvas.setScreen(0);
    GameCanvas.setScreen (4);
  }

  private static void updateLevelFlow () {
    if (GameCanvas.lastAction == 0 || (GameCanvas.keyState & 0x20040) != 0) {
      switch (gameState2) {
        case 0: {
          nextScreen = 29;
          autoPlay = 1;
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
          if (gameState2 == 6) {
            nextScreen = 19;
          }
          nextScreen = 32;
        } break;
      }
    }
    if (GameCanvas.lastAction == 4 || (GameCanvas.keyState & 2) != 0) {
      nextScreen = currentSlot;
    }
  }

  private static void showAbout () {
    loadProgress ();
    String[] items = new String[] {
      getString(191),
      getString(122),
    };
    initList(getString(17), defaultEnabled, items, null, 0, 0, screenWidth);
    GameCanvas.setScreen(1);
    GameCanvas.setScreen(0);
    // hasSavedGame is set by initGame2. The tune is queued once on return from the map, then the
    // flag is cleared.
    if (hasSavedGame) {
      flushQueue ();
      queueRegion (soundIds[3], -1);
      hasSavedGame = false;
    }
  }
}
