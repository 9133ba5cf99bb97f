import java.io.DataInputStream;
import java.io.IOException;

public final class SNBMidlet extends GameBase {

  public static int gameState = -1;
  public static int dialogType = -1;
  public static int currentSlot = -1;
  public static int elapsedMs2;
  public static int mode3;
  private static boolean isLogoStarted;
  private static DataInputStream dataStream;
  public static short[] charCodes2;
  public static short[] blockRects;
  public static int currentLevel;
  public static int cursor;
  public static short difficulty2;
  public static int bonus2;
  public static int autoPlay = 1;
  public static int dirtyFlags;
  private static int languageId2;
  public static boolean vibrationOn;
  public static boolean soundOn;
  public static boolean hasExtra;
  public static int counter;
  public static boolean hasSaved;
  public static int[] highScores;
  public static int[] columnOffsets;
  public static int[] viewportRects;
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX2;
  public static int centerY;
  public static int messageWidth;
  public static Sprite font;
  public static int cameraX;
  private static int levelHeightPx;
  private static int levelWidthTiles;
  private static int tileStepX;
  private static int tileStepY;
  private static int maskBitsX;
  private static int maskBitsY;
  private static int heroFrame;
  private static int hitCount;
  public static int fixedY;
  public static int velocityY;
  private static int accelX;
  private static int accelY;
  private static int weaponSpeed;
  private static int movement;
  private static int animState;
  private static int laserDamage;
  public static boolean frozen;
  public static int[] spriteData;
  public static Sprite canvasLayer;
  public static int lineIndex;
  public static int cursorState;
  public static int cooldownTimer;
  public static int cursorX;
  public static int[] listOps;
  public static int menuFocus = 0;
  public static int scrollSign;
  public static boolean inMessage;
  public static boolean messageDone;
  public static int leftIconId = 5;
  public static boolean altEnabled = false;
  public static int backState;
  public static int gameTime;
  public static int gameState2;
  public static int[] slots;
  private static int slotIndex;
  public static int stage;
  public static int kills;
  public static int deaths;
  public static int elapsedMs;
  public static int retries;
  public static int retryLimit;
  public static String gameTitle;
  public static int rank;
  private static Sprite menuSprite;
  private static int menuPage;
  private static boolean returnPending;
  public static boolean exitPending;
  public static int popupFrame;
  private static int transitionTimer;
  public static int popupHeight;
  public static int transitionX;
  public static int transitionY;
  public static int popupVisible;
  public static boolean transitionStarted;
  public static int messageCounter;
  public static String messageText;
  public static boolean isFinished;
  public static int gameOS;
  public static int tmpTotalRead;
  public static int lastSelection;
  public static int languageCount;
  public static int lineHeight;
  public static int baseline;
  public static int mapWidth;
  public static int mapHeight;
  public static int tileWidth;
  public static int tileHeight;
  public static int pixelWidth;
  public static int pixelHeight;

  private static void selectScreen() {
    int key = selectNextItem();
    switch (key) {
      case 0:
        dialogType = 26;
        autoPlay = 0;
        dirtyFlags = 26105;
        break;

      case 1:
        dialogType = 20;
        break;
    }
    // Back overrides whatever item was chosen earlier in this frame.
    if ((GameCanvas.statePrevious == 1) || ((GameCanvas.pendingTicks & 0x2) != 0)) {
      dialogType = 18;
    }
  }

  private static void initGameStart() {
    slotIndex = 0;
    // The first letter starts as 'A' and the other two as empty.
    slots = new int[3];
    slots[0] = 0;
    slots[1] = -1;
    slots[2] = -1;
    stage = 0;
    showScoreTable();
    GameCanvas.resetBuffer();
    GameCanvas.setScreen(0);
  }

  private static void updateNameEntry() {
    // The stages reveal the table at 2, 4, 6 and 8 seconds. The checks run in order, so a late
    // frame can move several stages at once: at 6500 ms, stage 0 goes straight to 3.
    if ((stage == 0) && (elapsedMs2 > 2000)) {
      stage += 1;
      showScoreTable();
    }
    if ((stage == 1) && (elapsedMs2 > 4000)) {
      stage += 1;
      showScoreTable();
    }
    if ((stage == 2) && (elapsedMs2 > 6000)) {
      stage += 1;
      showScoreTable();
    }
    if ((stage == 3) && (elapsedMs2 > 8000)) {
      stage += 1;
      showScoreTable();
    }
    if (stage == 4) {
      GameCanvas.setScreen(4);
    }
    selectNextItem();
    // Confirm first skips the reveal, then moves to the next letter. After the third letter, the
    // score is filed and saved.
    if ((GameCanvas.statePrevious == 0) || ((GameCanvas.pendingTicks & 0x20040) != 0)) {
      if (stage < 3) {
        stage = 3;
        showScoreTable();
        return;
      }
      if (stage < 4) {
        stage = 4;
        GameCanvas.setScreen(4);
        showScoreTable();
        return;
      }
      if (slotIndex < 2) {
        slotIndex += 1;
        // A newly reached letter starts at 0, which is shown as 'A'.
        slots[slotIndex] = 0;
      }
      else {
        // rank is -1 when the score does not place. In that case gameTitle and highScores stay as
        // they were.
        rank = insertScore(bonus2, currentName());
        dialogType = 20;
        saveProgress();
      }
    }
    // Going back clears the current letter to '_'. It never goes before the first letter.
    if (((GameCanvas.statePrevious == 4) || ((GameCanvas.pendingTicks & 0x2) != 0)) && (slotIndex > 0)) {
      slots[slotIndex] = -1;
      slotIndex--;
    }
    int j = GameCanvas.pendingTicks;
    int k = slots[slotIndex];
    // The character index wraps in both directions over the 36 values: 35+1 gives 0, and 0-1 gives
    // 35.
    if ((j & 0x14280) != 0) {
      k++;
      k %= 36;
    }
    if ((j & 0xA028) != 0) {
      if (--k < 0) {
        k = 35;
      }
    }
    slots[slotIndex] = k;
    setItemText(currentName(), 11);
  }

  private static void openNameEntry() {
    fillScreen(0, -16777216);
    isFinished = false;
    drawList();
  }

  private static void closeNameEntry() {
    clearList();
    // After this, currentName cannot be called until initGameStart makes a new slots array.
    slots = null;
  }

  // Slot values 0-25 are 'A'-'Z', 26-35 are '0'-'9', a negative value is an empty slot.
  private static String currentName() {
    StringBuffer buffer = new StringBuffer();
    int i = 3;
    while (--i >= 0) {
      int j;
      if ((j = slots[(2 - i)]) < 0) {
        buffer.append('_');
      }
      else if ((j >= 0) && (j <= 25)) {
        buffer.append((char) (65 + j));
      }
      else if ((j >= 26) && (j <= 35)) {
        buffer.append((char) (22 + j));
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the table row (0-4) the score takes, or -1 when it is below all five. A tie goes above
   * the existing equal score, because >= stops at the first row it matches.
   */
  private static int insertScore(int points, String name) {
    int i = -1;
    for (int j = 0; j < 5; j++) {
      if (points >= highScores[j]) {
        i = j;
        break;
      }
    }
    if (i < 0) {
      return -1;
    }
    // Copies rows i..3 down one place, working from the bottom up so nothing is overwritten before
    // it moves. The old row 4 drops off.
    int j = 4;
    while (--j >= i) {
      highScores[(j + 1)] = highScores[j];
    }
    // gameTitle holds five 3-character names back to back. The new name goes in at offset i*3 and
    // the last name is cut off, so the name must be exactly 3 characters. For example, with i=1,
    // "AAABBBCCCDDDEEE" becomes "AAA"+name+"BBBCCCDDD".
    gameTitle = new StringBuffer().append(gameTitle.substring(0, i * 3)).append(name).append(gameTitle.substring(i * 3, gameTitle.length() - 3)).toString();
    highScores[i] = points;
    return i;
  }

  private static void showScoreTable() {
    String str = getString(164);
    if (bonus2 > highScores[0]) {
      str = getString(165);
    }
    // The time shows whole seconds and one tenth. For example, elapsedMs=12345 gives "12.3s".
    String[] lines = {new StringBuffer().append(getString(188)).append(" ").append(elapsedMs / 1000).append(".").append(elapsedMs % 1000 / 100).append("s").toString(), "", new StringBuffer().append(kills).append(getString(186)).toString(), new StringBuffer().append("\n").append(getString(187)).toString(), "", new StringBuffer().append(getString(185)).append(" ").append(retries).append("/").append(retryLimit).toString(), new StringBuffer().append(deaths).append(getString(186)).toString(), getString(172), new StringBuffer().append(getString(184)).append(" ").append(bonus2).toString(), new StringBuffer().append(str).append("\n").toString(), getString(81), currentName() };
    int[] styles = { 0, 0, 2, 0, 0, 2, 2, 2, 2, 2, 2, 2};
    // Each stage moves more rows to style 0. From stage 4, only rows 8-11 have style 0.
    if (stage > 0) {
      styles[1] = 2;
      styles[2] = 0;
    }
    if (stage > 1) {
      styles[4] = 2;
      // Whether row 5 or row 7 gets style 0 depends on whether every retry was used.
      if (retries == retryLimit) {
        styles[5] = 2;
        styles[7] = 0;
      }
      else {
        styles[5] = 0;
        styles[7] = 2;
      }
    }
    if (stage > 2) {
      styles[4] = 2;
      styles[5] = 2;
      styles[6] = 0;
      styles[7] = 2;
    }
    if (stage > 3) {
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
    initList(getString(64), altEnabled, lines, styles, 11, 2, screenWidth);
  }

  private static void drawHighScores() {
    GameCanvas.setScreen(1);
    setViewport(0);
    String[] lines = new String[6];
    // The layout has 2 leading ints (the type, then lines[5] as the title), followed by 4 ints for
    // each of the 5 score rows: 2+5*4=22.
    int[] layout = new int[22];
    for (int i = 0; i < 5; i++) {
      String str = new StringBuffer().append("").append(highScores[i]).toString();
      // Scores are left-padded to six digits, so 420 shows as "000420". A score longer than six
      // characters makes the substring index negative, which throws.
      lines[i] = new StringBuffer().append(gameTitle.substring(i * 3, i * 3 + 3)).append(" ").append("000000".substring(0, 6 - str.length())).append(str).toString();
    }
    lines[5] = getString(122);
    layout[0] = 2;
    layout[1] = 5;
    int j = 2;
    for (int k = 0; k < 5; k++) {
      layout[(j++)] = 3;
      layout[(j++)] = -1;
      layout[(j++)] = 0;
      layout[(j++)] = k;
    }
    setFont(128);
    initLayout(lines, layout, null, 0, 0, screenWidth, screenHeight - font.frameHeight(0), 1, -1, -15790321, -1, 0, 0, 3);
    if (currentSlot == 19) {
      GameCanvas.setScreen(1);
    }
  }

  private static void blinkRank() {
    // Back leaves at once, without waiting for the blink to finish.
    if ((GameCanvas.statePrevious == 1) || ((GameCanvas.pendingTicks & 0x2) != 0)) {
      dialogType = 19;
    }
    if (currentSlot == 3) {
      // With two leading ints and four per row, rank*4+3 is the second value of row `rank`, the
      // same shape drawHighScores builds.
      int i = rank * 4 + 3;
      int[] ops = listOps;
      int j = i;
      // The colour alternates every 300 ms, a 600 ms cycle. After 5 seconds the screen moves on by
      // itself.
      int k = mode3 % 600 < 300 ? -13430426 : -1;
      ops[j] = k;
      if (mode3 > 5000) {
        dialogType = 19;
      }
    }
  }

  private static void drawPanel() {
    clearScreen();
    // menuFocus is set to 128 only while drawLines runs, then restored.
    menuFocus = 128;
    drawLines();
    menuFocus = 0;
    setFont(0);
  }

  private static void enterMenu() {
    setViewport(0);
    // States 11 and 25 open straight on page 1 and do not load menuSprite. Only page 2 refers to
    // sprite frames (type 7), and updateMenuFlow advances pages only in states 5 and 16.
    if ((gameState == 11) || (gameState == 25)) {
      menuPage = 1;
      buildMenu();
      GameCanvas.setScreen(3);
      GameCanvas.setScreen(4);
    }
    else {
      menuPage = 0;
      buildMenu();
      try {
        GameCanvas.loadFile("/b.mbf");
        menuSprite = loadSprite(132, null, null, false, false);
        GameCanvas.closeFile();
      } catch (IOException ignored) {
      }
      GameCanvas.setScreen(3);
      GameCanvas.setScreen(1);
    }
    returnPending = false;
  }

  private static void updateMenuFlow() {
    if (((gameState == 11) || (gameState == 25)) && (returnPending) && ((GameCanvas.statePrevious == 0) || ((GameCanvas.pendingTicks & 0x20040) != 0))) {
      // The selection is saved here and put back into counter on the back path, so returning keeps
      // the same menu item.
      lastSelection = counter;
      saveProgress();
      if (gameState == 11) {
        dialogType = 10;
      }
      if (gameState == 25) {
        dialogType = 24;
      }
    }
    // returnPending latches when the last page appears, so the screen switch runs only once.
    if ((!returnPending) && (!hasMoreLines())) {
      if ((gameState != 11) && (gameState != 25)) {
        if (menuPage == 2) {
          GameCanvas.resetBuffer();
          GameCanvas.setScreen(0);
          returnPending = true;
        }
      }
      else {
        GameCanvas.resetBuffer();
        GameCanvas.setScreen(4);
        GameCanvas.setScreen(0);
        returnPending = true;
      }
    }
    if ((GameCanvas.statePrevious == 3) || (GameCanvas.statePrevious == 0) || ((GameCanvas.pendingTicks & 0x20040) != 0)) {
      if (!hasMoreLines()) {
        if ((gameState == 16) || (gameState == 5)) {
          menuPage += 1;
          // The pages go 0, 1, 2. Stepping past page 2 leaves the menu.
          if (menuPage == 3) {
            if (gameState == 5) {
              dialogType = 2;
            }
            else {
              dialogType = 18;
            }
          }
          else {
            buildMenu();
          }
        }
      }
      else {
        layoutNextPage();
      }
    }
    // Back leaves from any page. States 11 and 25 return early so nothing after this overwrites
    // the restored counter.
    if ((GameCanvas.statePrevious == 1) || (GameCanvas.statePrevious == 4) || ((GameCanvas.pendingTicks & 0x2) != 0)) {
      switch (gameState) {
        case 5:
          dialogType = 2;
          break;
        case 11:
          dialogType = 10;
          counter = lastSelection;
          return;
        case 25:
          dialogType = 24;
          counter = lastSelection;
          return;
        default:
          dialogType = 18;
      }
    }
  }

  private static void buildMenu() {
    int[] layout = null;
    String[] lines = null;
    switch (menuPage) {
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

    initLayout(lines, layout, menuSprite, 1, 0, screenWidth - 2, screenHeight - font.frameHeight(0), 1, -1, -15790321, -1, 0, 0, 3);
  }

  private static void releaseMenu() {
    menuSprite = null;
    resetLayout();
  }

  private static void showOptions() {
    setViewport(0);
    initLayout(new String[]{getString(192), getString(146), getString(147), getString(148), getString(149), getString(150), getString(151), getString(152)}, new int[]{2, 0, 0, 1, 0, 2, 2, 0, 0, 3, 0, 4, 2, 0, 0, 5, 0, 6, 0, 7}, null, 0, 0, screenWidth, screenHeight - 11, 1, -1, -15790321, -1, 0, 0, 3);
    GameCanvas.setScreen(3);
    exitPending = false;
  }

  private static void updateOptions() {
    if (!exitPending) {
      // exitPending latches the first time the last page is reached, so the reset and screen
      // switch happen once.
      exitPending = !hasMoreLines();
      if (exitPending) {
        GameCanvas.resetBuffer();
        GameCanvas.setScreen(0);
      }
    }
    if ((GameCanvas.statePrevious == 3) || ((GameCanvas.pendingTicks & 0x20040) != 0) || (GameCanvas.statePrevious == 0)) {
      if (!hasMoreLines()) {
        currentLevel = 0;
        dirtyFlags = 28153;
        dialogType = 26;
      }
      else {
        layoutNextPage();
      }
    }
  }

  private static void showSaveMenu()
  {
    boolean firstSelected = false;
    int[] styles = null;
    String title = getString(88);
    String[] items;
    if (autoPlay == 0) {
      items = new String[]{getString(194), getString(122), getString(179), getString(82)};
      title = new StringBuffer(getString(167)).append("\n(").append(getString(184)).append(' ').append(bonus2).append(' ').append(getString(186)).append(')').toString();

    }
    else
    {
      styles = new int[]{0, 0, 0, 0, 0};
      items = new String[]{getString(65), getString(65), getString(179), getString(82)};
      // The two rows use the same text; which one gets style 2 depends on frozen. The list opens
      // with row 1 selected only when row 0 has style 2.
      if (!frozen) {
        styles[0] = 2;
        firstSelected = true;
      }
      else {
        styles[1] = 2;
      }
    }
    initList(title, altEnabled, items, styles, firstSelected ? 1 : 0, 0, screenWidth);
    GameCanvas.resetBuffer();
    GameCanvas.setScreen(0);
    isFinished = false;
  }

  private static void handleTitleSelect() {
    switch (selectNextItem()) {
      case 0:
        if (autoPlay == 0) {
          dirtyFlags = 26105;
          renderLayers();
          // These set up the transition: dialog 0 is the target, 1 picks the horizontal wipe, and
          // frame 2 loads the main data and waits for a key at the end.
          popupHeight = 0;
          popupVisible = 1;
          popupFrame = 2;
          dialogType = 7;
          break;
        }
        dirtyFlags = 86298;
        renderLayers();
        popupHeight = 0;
        popupVisible = 1;
        popupFrame = 2;
        dialogType = 7;
        break;
      case 1:
        if (autoPlay == 0) {
          dialogType = 20;
          break;
        }

        dirtyFlags = 30489;
        renderLayers();
        popupHeight = 0;
        popupVisible = 1;
        popupFrame = 2;
        dialogType = 7;
        break;
      case 2:
        if (autoPlay == 0) {
          dialogType = 18;
          break;
        }

        gameState2 = 2;
        dialogType = 6;
        break;
      case 3:

        gameState2 = 3;
        dialogType = 6;
    }
  }

  private static void clearTitle() {
    fillScreen(0, -16777216);
    drawList();
  }

  private static void showSoundMenu() {
    int[] styles = {0, 0, 0, 0, 0, 0};
    String[] items;
    if (autoPlay == 1) {
      items = new String[]{getString(181), getString(182), getString(171), getString(93), getString(179), getString(82)};
      if (!hasSaved) {
        styles[1] = 1;
      }
    }
    else {
      items = new String[]{getString(181), "", getString(171), getString(93), getString(145), getString(82)};
      styles[1] = 2;
    }
    initList(null, altEnabled, items, styles, 0, 0, screenWidth);
    GameCanvas.resetBuffer();
    GameCanvas.setScreen(1);
    GameCanvas.setScreen(0);
  }

  private static void handleMainMenu()
  {
    switch (selectNextItem()) {
      case 0:
        dialogType = 0;
        break;
      case 1:
        if (autoPlay == 0)
          dialogType = 26;
        else {
          gameState2 = 1;
          dialogType = 6;
        }
        break;
      case 2:
        dialogType = 4;
        break;
      case 3:
        dialogType = 5;
        break;
      case 4:
        if (autoPlay == 0)
        {
          exitLevel();
        }
        else {
          gameState2 = 2;
          dialogType = 6;
        }
        break;
      case 5:
        gameState2 = 3;
        dialogType = 6;
        break;
    }

    // This check runs after the switch, so back wins over a selection made in the same frame.
    if ((GameCanvas.statePrevious == 1) || ((GameCanvas.pendingTicks & 0x2) != 0))
      dialogType = 0;
  }

  private static void refreshList() {
    drawList();
  }

  private static void startTransition() {
    // The iris runs for 700 ms and the wipe for 500 ms. drawTransition scales both to these
    // lengths.
    transitionTimer = popupVisible == 0 ? 700 : 500;
    transitionX = centerX2;
    transitionY = centerY;
    transitionStarted = true;
    // This load is paired with unloadMainData in releaseFrame, which is also limited to frame 2.
    if (popupFrame == 2) {
      loadMainData();
    }

  }

  private static boolean tickTransition() {
    if (transitionTimer > 0) {
      transitionTimer -= frameTicks;
      // Only frame 3 switches dialog when the timer runs out. The other frames switch in
      // finishTransition.
      if ((transitionTimer <= 0) && (popupFrame == 3)) {
        dialogType = popupHeight;
      }
      return true;
    }
    return false;
  }

  private static void finishTransition() {
    if (transitionTimer > 0) {
      if (popupFrame == 2) {
        // transitionStarted makes updateFrame run once per transition, not on every tick.
        if (transitionStarted) {
          updateFrame();
          transitionStarted = false;
        }
      }
      else if (popupFrame == 1) {
        if (transitionStarted) {
          updateFrame();
          transitionStarted = false;
        }
      }

      transitionTimer -= frameTicks;
      return;
    }
    // Frame 2 waits for any key before leaving
    if (popupFrame == 2) {
      // After the timer, frame 2 stays until a key is pressed or a state is reported.
      if ((GameCanvas.pendingTicks != 0) || (GameCanvas.statePrevious != -1)) dialogType = popupHeight;
    }
    else dialogType = popupHeight;
  }

  private static boolean shouldAdvance()
  {
    // True while the target dialog is not yet set, and for frame 3 only after its timer has run
    // out.
    return ((popupFrame != 3) || (transitionTimer <= 0)) && (dialogType != popupHeight);
  }

  private static void drawTransition() {
    if (popupFrame == 2) {
      renderFrame();

      if (transitionTimer <= 0) {
        int i = countExtras();
        int j = 28;
        // The shift binds after the subtractions, so the whole remainder is halved. For example,
        // (320-16-20)>>1 = 142, which centres the text line plus the icon row.
        int k = screenHeight - lineHeight - canvasLayer.frameHeight(j) >> 1;
        int m = lineHeight;
        // countExtras returns -1 when there are none, so the count row is left out in that case
        // too.
        if (i > 0){
          m += canvasLayer.frameHeight(j);
        }
        drawFramedBox(screenWidth - stringWidth(getString(89)) >> 1, k, stringWidth(getString(89)), m);
        GameCanvas.graphics.setColor(-1);
        drawTextColored(getString(89), 1, -10074949, centerX2, k, 17);
        if (i > 0) {
          int n = k + lineHeight;
          String str = new StringBuffer().append("x").append(i).toString();
          // This centres the icon, a 2-pixel gap and the "x"+count text as one group.
          int i1 = screenWidth - stringWidth(str) - canvasLayer.frameWidth(j) - 2 >> 1;
          drawSpriteAligned(canvasLayer, j, i1, n + 2, 20);
          drawTextColored(str, 1, -10074949, i1 + (canvasLayer.frameWidth(j) + 2), n + ((canvasLayer.frameHeight(j) - baseline >> 1) - 1 + 2), 20);
        }
      }
    }
    if (popupFrame == 1) {
      renderFrame();
    }
    if ((transitionTimer > 0) || (dialogType == popupHeight)) {
      if ((popupFrame == 3) && (gameState == 7) && (currentSlot == 0)) {
        setViewport(2);
      }
      if (popupVisible == 1) {
        // Horizontal wipe
        int i = screenWidth * transitionTimer / 250;
        GameCanvas.graphics.setColor(-16777216);
        if (i < 0) i = 0;
        // Frame 3 widens the black area from the right as the timer falls. Other frames shrink it
        // toward the left edge.
        if (popupFrame == 3) {
          GameCanvas.graphics.fillRect(i, 0, screenWidth - i, screenHeight);
        }
        else {
          GameCanvas.graphics.fillRect(0, 0, i, screenHeight);
        }
      }
      else {
        // Circular iris
        int k = popupFrame == 3 ? 700 - transitionTimer : transitionTimer;
        int i = (screenWidth + screenHeight >> 1) * k / 700;
        if (i < 0) i = 0;
        GameCanvas.graphics.setColor(-16777216);
        GameCanvas.graphics.fillArc(transitionX - i, transitionY - i, i << 1, i << 1, 0, 360);

      }

    }
  }

  private static void releaseFrame() {
    if (popupFrame == 2) {
      unloadMainData();
    }
  }

  // Items of types 5-9 in the level minus those already placed in the current level's columns; -1 if there are none.
  private static int countExtras()
  {
    int i = 0;
    int j = 0;
    if (spriteData != null) {
      for (int k = 0; k < 4; k++) {
        int m;
        // Each level has four column entries, and -1 marks an empty one. Entries point at 5-int
        // records whose second value is the item type.
        if ((m = columnOffsets[(currentLevel * 4 + k)]) != -1){
          if ((spriteData[(m + 1)] >= 5) && (spriteData[(m + 1)] <= 9)) {
            i++;
          }
        }
      }
      // This walks the records from the end in steps of five. Any leftover ints at the start of
      // the array are not counted.
      for (int k = spriteData.length; (k -= 5) >= 0;) {
        if ((spriteData[(k + 1)] >= 5) && (spriteData[(k + 1)] <= 9)) {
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
    showMessage(messageText);
    // The text is used once; clearing it here keeps it from being shown again.
    messageText = null;
    GameCanvas.resetBuffer();
    GameCanvas.setScreen(messageDone ? 0 : 3);
    GameCanvas.setScreen(1);
    startScrollUp();
    inMessage = true;
    isFinished = true;
  }

  private static void updateMessage() {
    if (inMessage) {
      // Back closes the message at any time. Confirm works only once the message has fully
      // scrolled.
      if ((GameCanvas.statePrevious == 1) || ((GameCanvas.pendingTicks & 0x2) != 0)) {
        inMessage = false;
        dialogType = messageCounter;
      }
      if (messageDone) {
        if ((GameCanvas.statePrevious == 0) || ((GameCanvas.pendingTicks & 0x20040) != 0)) {
          inMessage = false;
          dialogType = messageCounter;
        }
      }
      else {
        updateScroll();
        if (messageDone) {
          GameCanvas.resetBuffer();
          GameCanvas.setScreen(0);
        }
      }
    }
    // This runs every frame, even after the message has closed.
    decayScroll();
  }
}
