import java.io.DataInputStream;
import java.util.Vector;

public final class DOSMidlet extends GameMidlet {
    private static int moreGamesEnabled;

    private static int[] scratch;

    private static int activeSlot;

    private static long frameTime;

    private static int nextScreen = -1;
    private static boolean soundOn = true;
    private static int musicHandle;
    private static int currentMapHandle;
    private static String appVersion;
    private static int elapsedTicks;
    private static int accumulatedTicks;
    private static boolean loaded;
    private static int loadStep;
    private static int resumeX;
    private static int resumeY;
    private static int posX;
    private static int posY;
    private static boolean paused2;
    public static int gameState;
    private static int[] pixelBuffer;
    private static int keyCode;
    private static DataInputStream inputStream;
    private static short[] mapData;
    private static boolean paused;
    public static int frameCounter;
    private static boolean running;
    private static SpriteSheet[] sprites;
    private static int menuState;
    private static int menuCols = 3;
    private static int cursorIndex;
    private static String[] menuLabels;
    private static int[] menuActions;
    private static String[] helpLabels;
    private static int[] helpIds;
    private static String[] labels;
    private static int menuOriginY;
    private static Animation[] menuIcons;
    private static int[] iconFrames;
    private static SpriteSheet cursorImage;
    private static SpriteSheet dialogSprite;
    private static int dialogTimer;
    private static String screenTitle;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static boolean cursorMoving;
    private static int fadeMax;
    private static int fadeDelay;
    private static int[] enemyList;
    private static boolean allVisible;
    private static int enemyIndex;
    private static int activeEnemy;
    private static boolean enemyHit;
    private static int gameProgress;
    private static int curEnemy;
    private static Vector[] cellLists;
    private static int[][] cellSlots;
    private static int[] cellFlags;
    private static int[][] layerGridB;
    private static int keyLast;
    private static int fontMode = -1;
    private static int fixedCharWidth;
    private static int bottomOffset;
    private static int baselineOffset;
    private static boolean fixedWidthFont;
    private static int textColor;
    private static int lineHeight2;
    private static int clipX;
    private static int clipW;
    private static int clipH;
    private static int centerX;

    /**
     * Unlisted event ids do nothing.
     */
    private static void handleCommand(final int event) {
        switch (event) {
            case 1:
                gameProgress = 0;
                loadLevel(0, true);
                activeSlot = 0;
                enemyHit = false;
                nextScreen = 2;
                break;

            case 2:
                pushNavState(5);
                break;

            case 3:
                pushNavState(13);
                break;

            case 4:
                pushNavState(7);
                break;

            case 5:
                pushNavState(8);
                break;

            case 6:
                menuState = -1;
                if (soundOn && musicHandle >= 0) {
                    Platform.setMusicPlaying(true);
                    Platform.playSound(currentMapHandle, -1);
                }
                Platform.clearSounds();
                Platform.setSoftKeys(4);
                // Resuming after a pause restores the saved target and tick counters. Otherwise a
                // fresh target of (50, 10) is set.
                if (paused2) {
                    setTarget(resumeX, resumeY);

                    elapsedTicks = posX;
                    accumulatedTicks = posY;
                    paused2 = false;
                } else {
                    setTarget(50, 10);
                }
                break;

            case 7:
                pushNavState(14);
                break;

            case 14:
                // Runs before soundOn flips, so it sees the old setting.
                Platform.setMusic(menuCols != 0 && !soundOn);
                soundOn = !soundOn;
                menuLabels[0] =
                        soundOn
                                ? labels[0] + " " + "ON"
                                : labels[0] + " " + "OFF";
                // Music restarts only when sound is now on and menuCols is 0. In every other case
                // it stops.
                if (soundOn && menuCols == 0) {
                    Platform.setMusicPlaying(true);
                    Platform.playSound(currentMapHandle, -1);
                } else {
                    Platform.setMusicPlaying(false);
                }
                saveGame();
                break;

            case 16:
                Platform.vibrate(!Platform.isVibration());
                menuLabels[1] =
                        Platform.isVibration()
                                ? labels[1] + " " + "ON"
                                : labels[1] + " " + "OFF";
                refreshSettings();
                saveGame();
                break;

            case 20:
                GameMidlet.destroyed = true;
                break;

            case 21:
            case 23:
            case 29:
                popNavState();
                break;

            case 22:
                releaseResources2();
                nextScreen = 1;
                break;

            case 24:
                pushNavState(16);
                break;

            case 26:
                soundOn = true;
                // The choice is saved before loadStage2 runs.
                saveGame();

                loadStage2(3);
                break;

            case 27:
                soundOn = false;
                saveGame();

                loadStage2(3);
                break;

            case 28:
                activeSlot = 0;
                enemyHit = true;
                pushNavState(16);
                break;

            case 30:
                // Screen 19 is not opened when moreGamesEnabled is 2.
                if (moreGamesEnabled != 2) {
                    pushNavState(19);
                }
                break;
        }
    }

    /**
     * Draws the screen for menuState; states not listed draw nothing.
     */
    private static void drawScreen() {
        switch (menuState) {
            case 0: {
                drawBackground(false);

                // Blinks the prompt: shown for the first 300 ticks of every 600.
                if (dialogTimer % 600 < 300) {
                    drawText("PRESS ANY KEY", centerX, clipH * 78 / 100 - 1, 17);
                }
                break;
            }

            case 1: {
                drawBackground(false);
                int y = menuOriginY;
                y++;
                selectFont(0);
                // Three entries around the selection, wrapping around the list
                for (int i = 0; i < 3; ++i) {
                    // Adding the length keeps the index non-negative. With 4 entries and
                    // cursorIndex 0, the first row shows entry 3.
                    final int item = (menuLabels.length + (cursorIndex + i - 1)) % menuLabels.length;
                    final int savedColor = textColor;
                    Platform.graphics.setColor(0xFFFFFF);
                    // Entries whose action is 30 are drawn red, and the previous colour is
                    // restored right after.
                    if (menuActions[item] == 30) {
                        textColor = 0xFF0000;
                    }
                    drawText(menuLabels[item], centerX, y - 1, 17);
                    if (menuActions[item] == 30) {
                        textColor = savedColor;
                    }
                    if (i == 1) {
                        menuIcons[0].render(
                                iconFrames[0],
                                cursorImage,
                                centerX - ((getTextWidth(menuLabels[item]) >> 1) + 7),
                                y + (keyLast >> 1) / 2, 0);
                    }
                    y += keyLast;
                    if (i < 2) {
                        y++;
                    }
                }
                break;
            }

            case 5:
            case 8:
            case 9:
            case 10:
            case 14:
            case 17:
            case 18: {
                drawBackground(true);
                drawTitle();
                selectFont(0);
                final int MH = 8 * clipH / 100;
                // Arrows show only when the list scrolls: the upper one while entries lie above
                // fadeDelay, the lower one while more lie below the visible rows.
                if (!allVisible) {
                    if (fadeDelay > 0) {
                        menuIcons[1].render(
                                iconFrames[1],
                                cursorImage,
                                centerX, menuOriginY - 4,
                                0);
                    }

                    if (fadeDelay + fadeMax < menuActions.length) {
                        menuIcons[1].render(
                                iconFrames[1],
                                cursorImage,
                                centerX, menuOriginY + (fadeMax - 1)
                                        * MH + keyLast
                                        + 4, 2);
                    }
                }
                // Labels are indexed modulo the action count, so menuLabels must be at least as
                // long as menuActions.
                for (int i = 0; i < fadeMax; ++i) {
                    drawText(menuLabels[(fadeDelay + i) % menuActions.length],
                            centerX, menuOriginY + i * MH,
                            17);
                }

                menuIcons[0].render(
                        iconFrames[0],
                        cursorImage,
                        cursorX >> 16,
                        cursorY >> 16, 0);
                break;
            }

            case 7:
            case 11:
            case 12:
            case 13:
                drawBackground(true);
                drawTitle();
                drawText(enemyList[enemyIndex]);
                break;

            case 16:
                drawBackground(true);
                drawTitle();
                drawText(activeEnemy);
                break;

            case 19:
            case 20:
                drawHelpPanel();
                break;
        }
    }

    private static void drawHelpPanel() {
        drawBackground(
                true);

        drawText(curEnemy);
    }

    /**
     * Builds the screen for menu. cols is stored in menuCols, and the blink timer restarts.
     */
    private static void setMenu(final int menu, final int cols) {

        Platform.clearSounds();

        switch (menu) {
            case 0: {
                selectFont(0);

                break;
            }

            case 1:
                Platform.setSoftKeys(2);
                selectFont(0);
                menuLabels = helpLabels;
                menuActions = helpIds;
                menuOriginY = 55 * clipH / 100;
                break;

            case 5: {
                Platform.setSoftKeys(2);
                // menuCols still holds the previous screen's value here.
                if (menuCols != 3) {
                    Platform.setSoftKeys(1);
                }
                selectFont(0);

                labels
                        = new String[]{
                        "MUSIC",
                        "VIBRATION",
                };

                menuLabels = new String[labels.length];

                menuLabels[0] = soundOn ? labels[0] + " " + "ON" : labels[0] + " " + "OFF";
                menuLabels[1] = Platform.isVibration() ? labels[1] + " " + "ON" : labels[1] + " " + "OFF";
                menuActions = ObjectTables.paletteIds;
                screenTitle = "SETTINGS";
                layoutMenu();
                layoutCursor();
                break;
            }

            case 7: {
                Platform.setSoftKeys(1);
                enemyIndex = 0;
                screenTitle = "ABOUT";

                final String ABOUT = "Castlevania\n"
                        + "Dawn of Sorrow\n" +
                        appVersion
                        + "\n\n" +
                        "\u00a9 2009 Northwind Interactive. All rights reserved.\n\n" +
                        "Developed by Bluefen Studio.\n\n" +
                        "Published by Northwind Interactive AG.\n" +
                        "CASTLEVANIA DAWN OF SORROW is a trademark of Northwind Holdings.\n\n" +
                        "Distributed in EMEA & Oceania by Harbor Apps Inc.\n" +
                        "Terms of Use at www.harborapps.example.";
                final String DEV = "NORTHWIND MOBILE TEAM\n\n" +
                        "Producer\n" +
                        "Alex Morgan \n\n" +
                        "Head of Mobile Development\n" +
                        "Sam Carter \n\n" +
                        "Head of Mobile Business\n" +
                        "Jamie Lee";
                final String ORIGINAL = "ORIGINAL NORTHWIND TEAM\n\n\n" +
                        "Producer & Scenario\n" +
                        "Taro Sato (TS)\n\n" +
                        "Chief Design\n" +
                        "Ken Mori\n\n" +
                        "Composer\n" +
                        "Yui Tanaka";
                final String TEAM = "BLUEFEN STUDIO TEAM\n\n\n" +
                        "$0Producer\n" +
                        "Paul Martin\n\n$0Chief Design\nMarc Dubois\n\n" +
                        "$0Technical Adviser\n" +
                        "Luc Bernard\n\n$0Lead Developer\nEric Laurent";
                final String TEAM2 = "$0Developers\n" +
                        "Hugo Petit\nLouis Girard\n\n" +
                        "$0Game & Level Designers\n" +
                        "Noah Fontaine\nTheo Roux\nVictor Blanc\nAdrien Morel\n\n" +
                        "$0Graphic Designers\n" +
                        "Remi Faure\nOlivier Mercier\nJulien Perrin";

                layoutTexts(new String[]{
                        ABOUT,
                        DEV,
                        ORIGINAL,
                        TEAM,
                        TEAM2,
                });

                Platform.setSoftKeys(1);

                // The paging soft key is added when the first text has several pages or several
                // texts are listed.
                if (getLineCount(enemyList[enemyIndex]) > 1 || enemyList.length > 1) {
                    Platform.setSoftKeys(0);
                }

                break;
            }

            case 8:
                Platform.setSoftKeys(2);
                Platform.setSoftKeys(1);
                selectFont(0);
                cursorIndex = 1;

                menuLabels =
                        new String[]{
                                "YES",
                                "NO"
                        };
                menuActions =
                        ObjectTables.trackIds;

                screenTitle = "QUIT GAME";
                layoutMenu();
                layoutCursor();
                break;

            case 9:
                if (soundOn && musicHandle >= 0) {
                    Platform.setMusicPlaying(false);
                }

                Platform.setSoftKeys(2);

                Platform.setSoftKeys(3);

                selectFont(0);

                menuLabels =
                        new String[]{
                                "RETURN TO GAME",
                                "SETTINGS",
                                "HELP",
                                "MAIN MENU",
                                "QUIT GAME",
                        };

                menuActions =
                        ObjectTables.spriteOrder;

                screenTitle = "PAUSE";

                layoutMenu();
                layoutCursor();
                break;

            case 13:
                enemyIndex = 0;
                screenTitle = "HELP";
                layoutTexts(new String[]{
                        "CONTROLS\n\n\n5: ATTACK\n2/UP: JUMP\n4/LEFT: MOVE LEFT\n6/RIGHT: MOVE RIGHT\n8/DOWN: CROUCH\n1: JUMP LEFT\n3: JUMP RIGHT\n",
                });

                Platform.setSoftKeys(1);
                if (getLineCount(enemyList[enemyIndex]) > 1 || enemyList.length > 1) {
                    Platform.setSoftKeys(0);
                }
                break;

            case 14:
                Platform.setSoftKeys(2);
                Platform.setSoftKeys(1);
                selectFont(0);
                cursorIndex = 1;

                menuLabels =
                        new String[]{
                                "YES",
                                "NO"
                        };
                menuActions =
                        ObjectTables.mainMenuIds;

                screenTitle = "MAIN MENU";
                layoutMenu();
                layoutCursor();
                break;

            case 16: {
                Platform.setSoftKeys(0);
                selectFont(0);

                screenTitle = "STORY";
                final int margin = 20 * clipH / 100;

                final int cx = 2 * clipH / 100;
                activeEnemy = addText(cx,
                        margin,
                        clipW - (cx << 1),
                        clipH - (margin + (2 + lineHeight2)),
                        "Ever since the solar eclipse of 2035, my life has never been the same.\nIt was then that I realized that I, Soma Cruz, am the rebirth of Dracula...\nIt was in his castle that I learned the truth...\nThat I possessed the power to seize the souls of my enemies.\nThat evil power almost engulfed me, but my friends pulled me from the brink.\n\nAbout a year has passed since then, and I thought my troubles were over...",
                        2, 1, true, 4);
                break;
            }

            case 17:
                Platform.setSoftKeys(2);
                selectFont(0);
                cursorIndex = 1;

                menuLabels =
                        new String[]{
                                "YES",
                                "NO"
                        };
                menuActions =
                        ObjectTables.bonusIds;

                screenTitle = "ENABLE SOUNDS";
                layoutMenu();
                layoutCursor();
                break;

            case 18:
                Platform.setSoftKeys(2);
                Platform.setSoftKeys(1);
                selectFont(0);
                cursorIndex = 1;

                menuLabels =
                        new String[]{
                                "YES",
                                "NO"
                        };
                menuActions =
                        ObjectTables.textIds;

                screenTitle = "ERASE DATA";
                layoutMenu();
                layoutCursor();
                break;

            case 19:
            case 20: {
                final int marginX = 10 * clipW / 100;
                final int marginY = 20 * clipH / 100;
                final String text = menu == 20
                        ? "Get the full version from your operator's game service now! Just click on the Home page icon in your phone's main menu, or use your phone browser and enter the address."
                        : "Get more great games from your operator's game service! Just click on the Home page icon in your phone's main menu, or use your phone browser and enter the address!";
                Platform.setSoftKeys(1);
                // curEnemy keeps this text's slot for drawHelpPanel. The extra soft key appears
                // only when isSinglePage reports false.
                if (!isSinglePage(curEnemy = addText(marginX, marginY,
                        clipW - (marginX << 1), clipH - (marginY << 1),
                        text, 1, 1, false, 17))) {
                    Platform.setSoftKeys(0);
                }
                break;
            }
        }

        // These run after the switch, so the cases above still see the previous menuCols.
        cursorMoving = false;

        menuCols = cols;
        menuState = menu;

        dialogTimer = 0;
    }

    private static void layoutTexts(final String[] texts) {
        final int margin = 20 * clipH / 100;

        final int cx = 2 * clipH / 100;

        enemyList = new int[texts.length];
        for (int i = 0; i < texts.length; ++i) {
            // Each text takes its own slot out of the seven. The box leaves lineHeight2 plus 3
            // pixels free at the bottom.
            enemyList[i] = addText(cx,
                    margin,
                    clipW - (cx << 1),
                    clipH - (2 + lineHeight2) - margin - 1,
                    texts[i], 2, 1, false, 1);

        }
    }

    private static void layoutMenu() {
        selectFont(0);
        final int MH = 8 * clipH / 100;

        final int maxMenuHeight = 60 * clipH / 100;

        // c is the number of rows fitting in 60% of the screen. With clipH 320, the row pitch is
        // 25 and c is 192 / 25 = 7.
        final int c = maxMenuHeight / MH;

        if (c < menuActions.length - 1) {
            fadeMax = c;
            allVisible = false;

        } else {
            fadeMax = menuActions.length;
            allVisible = true;

        }

        final int height = (fadeMax - 1) * MH - keyLast;
        // Centres the block around mid-screen. With clipH 320, two entries and keyLast 12, the
        // height is 13 and the first row sits at 154.
        menuOriginY = 50 * clipH / 100 - (height >> 1);
    }

    private static void layoutCursor() {
        selectFont(0);
        final int MH = 8 * clipH / 100;

        // << binds looser than - and +, so the whole pixel position is shifted. The cursor is kept
        // in 16.16 fixed point, placed 7 pixels plus half the label width left of centre.
        cursorX = centerX - ((getTextWidth(menuLabels[cursorIndex]) >> 1) +
                7) << 16;
        cursorY = menuOriginY - 2 + (keyLast >> 1) + cursorIndex * MH
                << 16;
        // The target equals the current position, so the cursor starts at rest.
        cursorTargetX = cursorX;
        cursorTargetY = cursorY;
    }

    private static void drawTitle() {
        selectFont(0);
        drawText(screenTitle,
                centerX, 1, 17);
    }

    private static void drawBackground(final boolean clear) {

        Platform.graphics.setColor(0x110022);
        Platform.graphics.fillRect(0, 0, clipW, clipH);

        // With clear true the screen is only filled. Otherwise three frames of dialogSprite are
        // drawn on top.
        if (!clear) {
            dialogSprite.drawFrame(0, 3, 3);
            // >> binds looser than -, so frames 1 and 2 are centred horizontally. With clipW 240
            // and a frame 100 wide, x is 70.
            dialogSprite.drawFrame(1,
                    clipW - dialogSprite.getFrameWidth(1)
                            >> 1,
                    clipH * 13 / 100);
            dialogSprite.drawFrame(2,
                    clipW - dialogSprite.getFrameWidth(2)
                            >> 1,
                    clipH - (dialogSprite.getFrameHeight(2)
                            + 3));
        }
    }

    /*
     * Text slots: up to 7, each described by 16 ints in cellFlags:
     * 0 allocated, 1 x, 2 y, 3 width, 4 height, 5 current page, 6 font,
     * 7 lines per page, 8 page count, 9 default align, 10 line spacing,
     * 11 enabled, 13 scroll, 15 anchor.
     */
    private static void initTextBuffers() {
        cellFlags = new int[16
                * 7];
        // cellLists holds each slot's lines as char arrays, cellSlots its lines per page, and
        // layerGridB the anchor of each line.
        cellLists = new Vector[7];
        cellSlots = new int[7][];
        layerGridB = new int[7][];
        for (int index = 0; index < 7; index++) {
            cellLists[index] = new Vector();
        }
    }


    /**
     * Lays s out in the first free slot: wraps it to width w, splits it into pages that fit height
     * h, and records each line's anchor.
     */
    private static int addText(final int x,
                               final int y,
                               final int w,
                               final int h,
                               final String s,
                               final int id,
                               final int interline,
                               final boolean defaultAlign, final int ANCHOR) {

        int i = 0;
        int j = -1;
        // Takes the first slot whose allocated flag is 0. With all seven slots taken, freeString
        // stays -1 and the first write below throws ArrayIndexOutOfBoundsException.
        for (; j == -1 && i < 7; i++) {
            j = cellFlags[i
                    * 16] == 0
                    ? i
                    : -1;
        }
        final int freeString = j;

        cellFlags[freeString
                * 16] = 1;
        cellFlags[freeString
                * 16
                + 1] = x;
        cellFlags[freeString
                * 16
                + 2] = y;
        cellFlags[freeString
                * 16
                + 3] = w;
        cellFlags[freeString
                * 16
                + 4] = h;
        cellFlags[freeString
                * 16
                + 6] = id;
        cellFlags[freeString
                * 16
                + 9] = defaultAlign ? 1 : 0;
        cellFlags[freeString
                * 16
                + 5] = 0;
        cellFlags[freeString
                * 16
                + 10] = +1;
        cellFlags[freeString
                * 16
                + 13] = 0;

        cellFlags[freeString
                * 16
                + 15] = ANCHOR;

        cellFlags[freeString
                * 16
                + 11] = 1;

        // Calcul du nombre max de lignes
        selectFont(id);
        // Lines per page is the box height over the line pitch. A height of 100 with keyLast 12
        // and spacing 1 gives 7 lines.
        cellFlags[freeString
                * 16
                + 7] = cellFlags[freeString
                * 16
                + 4] / (keyLast + cellFlags[freeString
                * 16
                + 10]);

        final char[] f = s.toCharArray();

        final int textLength = f.length;

        int lp = 0;
        int wt = 0;
        int pos = 0;
        int j2 = -1;
        int lastIndex = 0;
        int k = -1;
        int strLength = 0;

        // l counts lines per page and m stores each line's anchor, so one text holds at most 16
        // pages and 64 lines before an index goes out of bounds.
        final int l[] = new int[16];
        final int m[] = new int[64];
        int lf = ANCHOR;
        int o = 0;

        final int lmax = cellFlags[freeString
                * 16
                + 4] / (keyLast + cellFlags[freeString
                * 16
                + 10]);
        while (pos < textLength) {

            // A space is a break point unless it is the last character or is followed by '!', '?'
            // or ':'. This keeps that punctuation on the word's line. wt restarts so it measures
            // the word after the break.
            if (f[pos] == ' '
                    && pos < f.length - 1
                    && f[pos + 1] != '!'
                    && f[pos + 1] != '?'
                    && f[pos + 1] != ':'
            ) {

                j2 = pos;
                wt = 0;

            } else if (f[pos] == '\n') {

                final char[] p = copyChars(f, lastIndex, pos);

                cellLists[freeString]
                        .addElement(p);

                m[o++] = lf;
                l[strLength]++;

                j2 = -1;
                pos++;
                lastIndex = pos;
                wt = 0;
                lp = 0;
                continue;
            } else if (f[pos] == '$') {
                // "$0" marks a page break point, "$1".."$3" change the line anchor
                pos++;

                // '$' must be followed by a character, or f[pos] throws. Unknown characters are
                // skipped like markers. Anchors 20, 17 and 24 carry the bits drawText reads as
                // left (4), centre (1) and right (8).
                switch (f[pos]) {
                    case '0':
                        // k records how many lines the current page holds at the marker. An
                        // overflowing page is split at that point.
                        k = l[strLength];
                        break;
                    case '1':
                        lf = 20;
                        break;
                    case '2':
                        lf = 17;
                        break;
                    case '3':
                        lf = 24;
                        break;
                }

                pos++;
                // lastIndex moves past the marker, so any text between the line start and the '$'
                // is dropped. A marker keeps the text before it only when it opens a line, as
                // every "$0" in the credits does.
                lastIndex = pos;
                continue;
            } else {
                wt += getCharWidth(f[pos]);
            }

            lp += getCharWidth(f[pos]);

            // The running width passed the box width. The line ends at the last break point if
            // there is one; otherwise the over-long word is cut before the current character.
            if (lp > cellFlags[freeString
                    * 16
                    + 3]) {

                // Si le mot est déjà trop grand, on l'affiche quand même (mais pas de reformatage)
                if (j2 == -1) {
                    l[strLength]++;

                    final char[] p = copyChars(f, lastIndex, pos - 1);

                    cellLists[freeString]
                            .addElement(p);

                    m[o++] = lf;
                    l[strLength]++;

                    lastIndex = pos;
                    lp = getCharWidth(f[pos]);

                } else {
                    final char[] p = copyChars(f,
                            lastIndex,
                            j2);


                    cellLists[freeString]
                            .addElement(p);

                    m[o++] = lf;
                    l[strLength]++;


                    // The new line starts after the break space, with the width of the word
                    // already scanned.
                    lp = wt;


                    lastIndex = j2 + 1;
                }


                j2 = -1;
            }

            // The page overflowed. If a "$0" point lies on this page, the split happens there and
            // the marked block moves whole to the next page; otherwise surplus lines move over one
            // by one. k is cleared either way.
            if (lmax < l[strLength]) {
                if (k != -1) {
                    final int newLineCount =
                            l[strLength] - k;
                    l[strLength++] = k;
                    l[strLength] = newLineCount;

                } else {

                    while (lmax < l[strLength]) {
                        l[strLength]--;
                        l[strLength + 1]++;
                    }
                    ++strLength;

                }
                k = -1;
            }

            ++pos;
        }

        // The text after the last break always becomes a final line, a single space when empty.
        final char[] p = copyChars(f, lastIndex, textLength);

        cellLists[freeString]
                .addElement(p);

        m[o++] = lf;
        // The final line joins the current page if room remains. Otherwise it starts a new page,
        // carrying the lines after a "$0" point with it.
        if (lmax > l[strLength]) {
            l[strLength]++;
        } else {
            if (k != -1) {
                final int newLineCount =
                        l[strLength] - k;
                l[strLength++] = k;
                l[strLength] = newLineCount + 1;

            } else {
                ++strLength;
                l[strLength] = 1;
            }
        }

        // strLength indexes the last page, so the page count is strLength + 1.
        cellFlags[freeString
                * 16
                + 8] = strLength + 1;

        cellSlots[freeString] = new int[strLength + 1];

        System.arraycopy(l, 0,
                cellSlots[freeString],
                0, strLength + 1);

        layerGridB[freeString] = new int[o];
        System.arraycopy(m, 0,
                layerGridB[freeString], 0, o);

        // Every new text starts on its first page. The returned slot id is what drawText,
        // getLineCount and setTextIndex take.
        setTextIndex(freeString, 0);
        return freeString;

    }

    private static char[] copyChars(final char[] src,
                                    final int start,
                                    final int end) {

        char[] f;
        // An empty or reversed range yields a single space, so every stored line has at least one
        // character.
        if (end > start) {
            f = new char[end - start];
            System.arraycopy(src, start,
                    f,
                    0, end - start);
        } else {
            f = new char[1];
            f[0] = ' ';
        }
        return f;
    }

    /**
     * Slot 8 holds the page count.
     */
    private static int getLineCount(final int id) {
        return cellFlags[id
                * 16
                + 8];
    }

    private static void drawText(final int id) {


        // A slot that was never allocated draws nothing.
        if (cellFlags[id
                * 16] == 0) {

            return;
        }

        // On positionne la police à utiliser
        selectFont(cellFlags[id
                * 16
                + 6]);


        int ysize = 0;

        for (int i = 0; i < cellFlags[id
                * 16
                + 5]; ++i) {

            // Lines of earlier pages are summed to find the first line of the current page. Pages
            // of 7, 7 and 3 lines put page 2 at line 14.
            ysize += cellSlots[id]
                    [i];
        }

        final int size = cellSlots[id]
                [cellFlags[id
                        * 16
                        + 5]];

        int j2 = -1;
        int xd
                = cellFlags[id
                * 16
                + 1];

        for (int index = 0; index < size; ++index) {

            // Si on peut centrer/aligner le texte
            if (j2 != layerGridB[id][ysize + index]) {

                j2 = layerGridB[id][ysize + index];

                // Aligné à gauche
                if ((j2 & 4) != 0) {
                    xd = cellFlags[id * 16 + 1];
                }
                // Centré
                else if ((j2 & 1) != 0) {
                    xd = cellFlags[id * 16 + 1] + (cellFlags[id * 16 + 3] >> 1);
                } else // aligné à droite
                    if ((j2 & 8) != 0) {
                        xd = cellFlags[id * 16 + 1] + (cellFlags[id * 16 + 3]);
                    }
            }

            final char[] chars = (char[]) cellLists[id].elementAt(ysize + index);
            int tx = xd;
            // Lines stack down from the box's top at a pitch of keyLast plus spacing.
            int ty = cellFlags[id
                    * 16
                    + 2]
                    + index * (keyLast + cellFlags[id
                    * 16
                    + 10]);

            // Only font mode 0 draws; any other mode leaves the text box blank.
            switch (fontMode) {
                case 0: {
                    prepareFont();
                    // Right-anchored lines shift left by their full width and centred ones by
                    // half, since xd is then the right edge or the middle.
                    if ((j2 & 8) != 0) {
                        tx -= getCharsWidth(chars, 0, chars.length);
                    } else if ((j2 & 1) != 0) {
                        tx -= getCharsWidth(chars, 0, chars.length) / 2;
                    }
                    if ((j2 & 0x40) != 0) {
                        ty -= baselineOffset;
                    } else if ((j2 & 0x20) != 0) {
                        ty -= bottomOffset;
                    }
                    if (!fixedWidthFont) {
                        Platform.graphics.drawChars(chars, 0, chars.length, tx, ty, 0);
                        break;
                    }
                    // Police à chasse fixe : caractère par caractère
                    int offset = 0;
                    int remaining = chars.length;
                    while (--remaining >= 0) {
                        Platform.graphics.drawChar(chars[offset++], tx, ty, 0);
                        tx += fixedCharWidth;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static boolean setTextIndex(final int id, final int value) {
        // Out-of-range pages are refused with false, and the current page stays as it was.
        if (value < 0 || value >= cellFlags[id
                * 16
                + 8]) {
            return false;
        }

        cellFlags[id
                * 16
                + 5] = value;
        return true;
    }

    /**
     * Returns false on the last page; paging never wraps back to the first.
     */
    private static boolean nextTextIndex(final int id) {
        return setTextIndex(id,
                cellFlags[id
                        * 16
                        + 5] + 1);
    }


    /**
     * addText sets slot 11 to 1 for every text it lays out.
     */
    private static boolean isEnabled(final int id) {
        return cellFlags[id
                * 16
                + 11] == 1;
    }

}
