import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SNBMidlet extends GameBase {
    public static long frameDelta;
    public static int nextState = -1;
    public static int currentState = -1;
    public static int animTime;
    public static int gameMode;
    public static int[] soundIds;
    private static boolean loaded;
    public static byte[] byteData;
    public static short[] shortData;
    public static int selection;
    public static String messageText;
    public static boolean active;
    public static boolean continueEnabled;
    public static int levelIndex;
    public static int[] intData;
    public static int offsetX;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int offsetY;
    public static SpriteSet uiSprite;
    public static int stepCount;
    public static int frameCount;
    public static int stateFlags;
    private static int holdTime;
    private static int holdKey;
    private static int holdState;
    public static int loadStep;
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
    private static SpriteSet[] slideSprites;
    public static int slideBase;
    public static int slideCount;
    private static int slideIndex;
    // three entries per slide: sprite index, frame, unused
    private static int[] slideFrames;
    // four entries per sprite frame: background color, alignment, text index, text color
    private static int[] slideStyles;
    private static String[] slideTexts;
    private static boolean lastSlideShown;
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
    private static SpriteSet layoutSprite;
    private static int[] pageSizes;
    private static int pageIndex;
    private static int pageStart;
    private static int pagingMode;
    private static int pageTime;
    private static int[] layoutColors;
    private static int textStyle;
    private static int outlineColor;
    private static int layoutAnchor;
    public static int pageHeight;
    public static int fontIndex = 0;
    public static boolean noWrap = false;
    public static long scrollTime;
    public static int scrollDirection;
    public static boolean messageShown;
    public static boolean messageFinished;
    public static int arrowFrameLeft = 5;
    public static int arrowFrameRight = 6;
    public static boolean defaultSoftKeys = true;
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
    public static int menuVariant;
    public static SpriteSet mainMenuSprite;
    public static Image splashImage;
    public static int mainMenuCursor;
    public static boolean restartMusic;
    public static SpriteSet messageIcon;
    public static boolean softKeysVisible;
    public static boolean needsRedraw;
    public static int lineHeight;
    public static int fontHeight;

    private static void updateSlides() {
        // Runs once per slide show, when the last page of the last slide is reached.
        if (!lastSlideShown && !hasMorePages() && slideIndex + 1 == slideCount) {
            lastSlideShown = true;
            GameView.resetKeys();
            GameView.setSoftKeys(0);
        }
        if (GameView.softKey == 3 || GameView.softKey == 0 || (GameView.keyStates & 0x20040) != 0) {
            if (!hasMorePages()) {
                if (slideIndex + 1 == slideCount) {
                    // After the last slide, slide set 18 goes to state 14 and every other set goes
                    // to 21.
                    if (slideBase == 18) {
                        nextState = 14;
                        return;
                    }
                    nextState = 21;
                    return;
                }
                slideIndex++;
                showSlide();
                return;
            }
            nextPage();
        }
    }

    /**
     * Slide entries sit at (slideBase + slideIndex) * 3 and styles at 4 * (sprite * 3 + frame),
     * which allows at most three frames per sprite.
     */
    private static void drawSlide() {
        fillBackground(0, -13430426);
        int base = (slideBase + slideIndex) * 3;
        int offset = 0;
        int style = 4 * (slideFrames[base + 0] * 3 + slideFrames[base + 1]);
        int height = slideSprites[slideFrames[base + 0]].getHeight(slideFrames[base + 1]);
        GameView.graphics.setColor(-154);
        GameView.graphics.fillRect(0, 22, screenWidth, 2);
        GameView.graphics.setColor(slideStyles[style + 0]);
        GameView.graphics.fillRect(0, 25, screenWidth, height);
        SpriteSet sprite = slideSprites[slideFrames[base + 0]];
        int frame = slideFrames[base + 1];
        // Alignment 0 draws left (20 = LEFT|TOP), 1 draws right (24), anything else centred (17).
        if (slideStyles[style + 1] == 0) {
            drawSprite(sprite, frame, 0, 25, 20);
        } else if (slideStyles[style + 1] == 1) {
            drawSprite(sprite, frame, screenWidth, 25, 24);
        } else {
            drawSprite(sprite, frame, screenWidth >> 1, 25, 17);
        }
        // The sprite band starts at 25, below the 2-px line at 22. It is followed by another 2-px
        // line and a 24-px gap before the caption.
        int y = 25 + (height + 1);
        GameView.graphics.setColor(-154);
        GameView.graphics.fillRect(0, y, screenWidth, 2);
        y += 24;
        // Text index -1 means no caption.
        if (slideStyles[style + 2] != -1) {
            GameView.graphics.setColor(slideStyles[style + 3]);
            drawText(slideTexts[slideStyles[style + 2]], 0, 0, screenWidth >> 4, y, 20);
        }
        drawTextLayout();
    }

    private static void freeSlides() {
        clearTextLayout();
        for (int index = 0; index < slideSprites.length; index++) {
            slideSprites[index] = null;
        }
        slideSprites = null;
        slideFrames = null;
        slideStyles = null;
        slideTexts = null;
    }

    private static void initAbout() {
        setScreenMode(0);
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
        // Paging 0 turns pages every 5 s. The height leaves out the height of uiSprite frame 0.
        // Anchor 3 centres the text both ways.
        initTextLayout(lines, items, null, 0, 0, screenWidth, screenHeight - uiSprite.getHeight(0), 0, -1, -8926, -1, 0, 0, 3);
        if (currentState == 18) {
            GameView.setSoftKeys(1);
        }
        // Music restarts only when not coming from state 18 and a restart is pending.
        if (currentState != 18 && restartMusic) {
            stopSound();
            playSound(soundIds[3], -1);
            restartMusic = false;
        }
    }

    private static void updateAbout() {
        // Leaves for state 18 once the last page is shown, or at once on soft key 1 or key bit 2.
        if (!hasMorePages()) {
            nextState = 18;
        }
        if (GameView.softKey == 1 || (GameView.keyStates & 2) != 0) {
            nextState = 18;
        }
    }

    private static void drawAbout() {
        // Nothing is drawn once a state change is pending.
        if (nextState < 0) {
            restoreBackground();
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
    private static void initTextLayout(String[] texts, int[] items, SpriteSet sprite, int x, int y, int width, int height,
            int paging, int firstColor, int secondColor, int titleColor, int style, int outline, int anchor) {
        softKeysVisible = defaultSoftKeys;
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
            GameView.graphics.setColor(layoutColors[2]);
            drawTitle(layoutY, layoutTitle, layoutColors[2], 1, -10074949);
            y += getTextHeight(layoutTitle);
        }
        setFont(fontIndex);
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
                        GameView.graphics.setColor(customColor ? color : layoutColors[0]);
                        int text = layoutItems[pageStart + item + 1];
                        drawTextLines(wrappedTexts[text], textStyle, outlineColor, x, y, anchor);
                        y += lineHeight * wrappedTexts[text].length;
                        break;
                    }
                case 1:
                    {
                        GameView.graphics.setColor(customColor ? color : layoutColors[1]);
                        int text = layoutItems[pageStart + item + 1];
                        drawTextLines(wrappedTexts[text], textStyle, outlineColor, x, y, anchor);
                        y += lineHeight * wrappedTexts[text].length;
                        break;
                    }
                // A colour item stays in force for every later text item on the page.
                case 3:
                    customColor = true;
                    color = layoutItems[pageStart + item + 1];
                    break;
                case 7:
                    drawSprite(layoutSprite, layoutItems[pageStart + item + 1], x, y, anchor);
                    y += layoutSprite.getHeight(layoutItems[pageStart + item + 1]);
                    break;
                case 11:
                case 12:
                    {
                        GameView.graphics.setColor(customColor ? color : layoutColors[0]);
                        String[] half = splitFirst;
                        if (layoutItems[pageStart + item] == 12) {
                            half = splitSecond;
                        }
                        drawTextLines(half, textStyle, outlineColor, x, y, anchor);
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
        pageTime += GameBase.elapsedMillis;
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
            used = 0 + getTextHeight(layoutTitle);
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
                            used += getTextHeight(layoutTitle);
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
        messageFinished = false;
        setScreenMode(0);
        saveBackground();
        // Leaves room for the icon, a 3-px gap and an 11-px right margin.
        int width = screenWidth - messageIcon.getWidth(0) - 3 - 11;
        String[] lines = wrapText(text, width);
        // The lines are already wrapped, so noWrap makes nextPage keep each one as is. It must be
        // set before initTextLayout, which lays out the first page. clearTextLayout resets it.
        noWrap = true;
        // The 37-px text area sits 3 px below the top of the 41-px panel. Paging 1 means pages
        // turn only on key presses.
        initTextLayout(lines, null, null, messageIcon.getWidth(0) + 3, screenHeight - 41 + 3, width, 37, 1, -1, -15790321, -1, 1, -10074949, 20);
        scrollTime = 0L;
    }

    private static void updateMessage() {
        // Pages only turn once the panel has stopped moving.
        if ((GameView.softKey == 3 || (GameView.keyStates & 0x20040) != 0) && getScrollPercent() == 0) {
            nextPage();
        }
        messageFinished = !hasMorePages();
    }

    private static void drawMessage() {
        setScreenMode(0);
        if (messageShown || getScrollPercent() != 0) {
            int top;
            // With direction -1 the panel starts at screenHeight, below the screen, and rises to
            // screenHeight - 41. Otherwise it starts at screenHeight - 41 and drops out. At 50
            // percent top is screenHeight - 20 either way.
            if (scrollDirection == -1) {
                top = screenHeight - 41 * (100 - getScrollPercent()) / 100;
            } else {
                top = screenHeight - 41 * getScrollPercent() / 100;
            }
            GameView.graphics.setColor(-7837987);
            GameView.graphics.fillRect(messageIcon.getWidth(0) + 0, top, screenWidth - messageIcon.getWidth(0), 41);
            GameView.graphics.setColor(-16777216);
            GameView.graphics.drawLine(0, top, screenWidth, top);
            GameView.graphics.setColor(-10083687);
            GameView.graphics.drawLine(0, top + 2, screenWidth, top + 2);
            GameView.graphics.setColor(-154);
            GameView.graphics.drawRect(0, top + 1, screenWidth - 1, 39);
            drawSprite(messageIcon, 0, 0, top + 41, 36);
            // Text appears only once the panel has stopped moving.
            if (getScrollPercent() == 0) {
                drawTextLayout();
            }
        }
    }

    private static void closeMessage() {
        freeBackground();
        clearTextLayout();
        GameView.resetKeys();
        scrollTime = 0L;
    }

    private static void scrollMessageIn() {
        scrollTime = 32768L;
        scrollDirection = 1;
    }

    private static void scrollMessageOut() {
        scrollTime = 32768L;
        scrollDirection = -1;
    }

    /**
     * Returns the part of the 32768-unit scroll still left, from 100 down to 0, and 0 once
     * scrollTime runs out. If fixedDiv returns 16.16, scrollTime 16384 gives ratio 32768 and 50
     * percent.
     */
    private static int getScrollPercent() {
        long ratio = fixedDiv(scrollTime, 32768L);
        if (scrollTime <= 0L) {
            return 0;
        }
        // Keeps the screen repainting while the scroll runs.
        needsRedraw = true;
        // 6553600 is 100 in 16.16 fixed point
        return (int) (6553600L * ratio >> 16 >> 16);
    }

    private static void updateScroll() {
        // Counts down by the frame time and clamps at 0, which ends the scroll.
        scrollTime = scrollTime > 0L ? scrollTime - frameDelta : 0L;
    }

    /**
     * Null states means every item is enabled. Hidden items (2) get no lines, their menuLines
     * entry stays null, and drawing skips them. keyMode picks the next and previous key masks.
     * Other values turn cursor movement off.
     */
    private static void initMenu(String title, boolean softKeys, String[] items, int[] states, int cursor, int keyMode, int width) {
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
        softKeysVisible = softKeys;
        menuTitle = null;
        menuWidth = 0;
        menuHeight = 0;
        menuLines = new String[items.length][];
        menuItemWidths = new int[items.length];
        // Each side keeps room for uiSprite frame 6 plus 2 px for the arrows. The title is wrapped
        // 12 px narrower.
        int textWidth = width - (uiSprite.getWidth(6) + 2) * 2;
        if (title != null) {
            menuTitle = wrapText(title, textWidth - 12);
            menuHeight += getTextHeight(menuTitle);
            if (getMaxWidth(menuTitle) > menuWidth) {
                menuWidth = getMaxWidth(menuTitle);
            }
        }
        for (int item = 0; item < items.length; item++) {
            if (menuItemStates[item] != 2) {
                menuLines[item] = wrapText(items[item], textWidth);
                menuHeight += menuLines[item].length * lineHeight;
                menuItemWidths[item] = getMaxWidth(menuLines[item]);
                if (menuItemWidths[item] > menuWidth) {
                    menuWidth = menuItemWidths[item];
                }
            }
        }
        menuCursor = cursor;
        // The panel width adds the same arrow room back on both sides.
        menuWidth += (uiSprite.getWidth(6) + 2) * 2;
        needsRedraw = true;
    }

    /**
     * Returns the chosen index, or -1 while moving or idle. Movement wins over confirm in the same
     * frame.
     */
    private static int updateMenu() {
        int keys = GameView.keyStates;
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
        if ((keys & 0x20040) != 0 || GameView.softKey == 0) {
            chosen = menuCursor;
        }
        return chosen;
    }

    private static void drawMenuContent() {
        restoreBackground();
        int top;
        drawMenuItems(top = screenHeight - menuHeight >> 1);
        drawTitle(0, menuTitle, -1, 1, -10074949);
    }

    private static void drawMenuSelection(int y) {
        restoreBackground();
        GameView.graphics.setColor(-1);
        drawTextLines(menuLines[menuCursor], 0, 0, centerX, y, 3);
        drawMenuArrows(y - (lineHeight >> 1), menuItemWidths[menuCursor], false);
    }

    private static void drawMenu() {
        // A pending redraw repaints the background and soft keys once, before the panel.
        if (needsRedraw) {
            fullRepaint = true;
            repaintBackground();
            repaintSoftKeys();
            needsRedraw = false;
        }
        setScreenMode(2);
        // Centres the menu vertically. Subtraction binds tighter than >>.
        int top = screenHeight - menuHeight >> 1;
        drawPanel(screenWidth - menuWidth >> 1, top, menuWidth, menuHeight);
        drawTitle(top, menuTitle, -1, 1, -10074949);
        drawMenuItems(top);
    }

    private static void drawMenuItems(int top) {
        int y = top + getTextHeight(menuTitle);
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
                GameView.graphics.setColor(color);
                drawTextLines(menuLines[item], 0, 0, centerX, y, 17);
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
        if (animTime % 400 < 200) {
            gap++;
        }
        int leftFrame = SNBMidlet.arrowFrameLeft;
        int rightFrame = SNBMidlet.arrowFrameRight;
        if (!normal) {
            leftFrame = SNBMidlet.arrowFrameRight;
            rightFrame = SNBMidlet.arrowFrameLeft;
        }
        int arrowY = y + (2 * fontHeight / 3 - (uiSprite.getHeight(SNBMidlet.arrowFrameLeft) >> 1) - 1);
        drawSprite(uiSprite, leftFrame, centerX - gap - 1, arrowY, 20);
        drawSprite(uiSprite, rightFrame, centerX + gap - 1, arrowY, 24);
    }

    private static void setMenuItem(String text, int item) {
        menuLines[item] = wrapText(text, screenWidth);
        menuItemWidths[item] = getMaxWidth(menuLines[item]);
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
                GameView.openResource("/b.mbf");
                mainMenuSprite = loadSprite(138, null, null, false, false);
                GameView.closeResource();
                if (restartMusic) {
                    stopSound();
                    playSound(soundIds[3], -1);
                    restartMusic = false;
                }
                if (menuVariant == 0) {
                    splashImage = GameView.loadImage("ss.png");
                }
            } catch (Exception e) {
                GameBase.fatalError();
            }
        }
        setScreenMode(0);
        String[] items = {getString(192), getString(17), getString(171), getString(93), getString(67), getString(82)};
        // Seven states for six items, and only the first six are read. Item 1 stays disabled
        // unless continueEnabled.
        int[] states = {0, 1, 0, 0, 0, 0, 0};
        if (continueEnabled) {
            states[1] = 0;
        }
        // -1 means no remembered cursor, so the menu starts at the first item.
        if (mainMenuCursor == -1) {
            mainMenuCursor = 0;
        }
        initMenu(null, defaultSoftKeys, items, states, mainMenuCursor, 1, screenWidth);
        GameView.resetPointer();
        GameView.resetKeys();
        if (menuVariant == 1) {
            GameView.setSoftKeys(0);
        }
    }
}
