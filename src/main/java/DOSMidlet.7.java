import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class DOSMidlet extends GameMidlet {
    private static String caption;
    private static int subState;
    public static int score;
    private static boolean paused;
    public static int cameraY;
    public static int cameraX2;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeat;
    private static int keyTimer;
    private static int lastKey;
    private static DataInputStream dataStream;
    private static short[] segmentStarts;
    private static short segmentCount;
    private static String[] resourceNames = { "gdos0" };
    private static int[] resourceOffsets;
    public static int screenWidth;
    private static int clipHeight;
    private static int[] defaultValues = { 0, 0, 0, 0, 16384, 16384, 0 };
    private static DataInputStream resourceStream;
    public static int inputFlags;
    public static int worldX;
    public static int worldY;
    public static int playerVelX;
    public static int playerVelY;
    private static boolean running;
    private static boolean loaded;
    private static SpriteSheet[] sprites;
    private static String[] labels;
    private static byte[] tileMap;
    private static int attrWidth;
    private static int mapRows;
    private static int bonusScore;
    private static int currentStage;
    private static int cameraX;
    private static int cameraY2;
    private static int[] cameraPos;
    private static int gridW;
    private static int gridH;
    private static SpriteSheet canvasImage;
    private static TileMap[] animators;
    private static int[] animFrames;
    private static int[] gridRows;
    private static int currentAnim;
    private static int[] gridXs;
    private static int[] gridYs;
    private static int[] gridSizes;
    private static int[] activeLayer;
    private static int[] anchorTable;
    private static int[] drawOrder;
    private static int anchorIndex;
    private static int gridCount;
    private static int[] gridOrder;
    private static int arraySize;
    private static int[] gridLinks;
    private static long frameTime2;
    private static int damageCooldown;
    private static int damageDelay = 500;
    private static int moveTimer;
    private static int moveDuration;
    private static int startX;
    private static int startY;
    private static int endX;
    private static int endY;
    private static int moveMode;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    private static int previousState;
    private static int elapsed;
    private static int[] tempOrder;
    private static int frameIndex2;
    private static int pathRow;
    private static int pathStep;
    private static int phase;
    private static int[] fixedPositions;
    private static int[] pathCurrent;
    private static int idleTimer;
    private static boolean attackHit;
    private static int attackTimer;
    private static int anchorX;
    private static int anchorY;
    private static int itemY;
    private static int itemW;
    private static int itemH;
    private static int direction;
    private static int keyLast;
    private static int currentFontMode = -1;
    private static char[] charBuffer;
    private static Font[] fonts;
    private static int[] fontMetrics;
    private static int fontIndex = -1;
    private static int fontKey = -1;
    private static int charGap;
    private static int minCharWidth;
    private static int lineHeight;
    private static int baseline;
    private static boolean textVisible;
    private static int textColor;
    private static Random random = new Random();
    private static int[] sinTable;
    private static SpriteSheet font;
    private static String[] buttonLabels;
    private static int cooldownB;
    private static final byte[] keyMap;
    private static int iconCount;
    private static int[] colorA;
    private static int[] colorB;
    private static int[] colorC;
    private static int[] dirX;
    private static int[] dirY;
    private static int[] dirZ;
    private static int[][] layerTables;
    private static int[] zOrderTable;
    private static int[][] speedTables;
    private static int[][] hitboxTables;

    private static boolean isSolidTile(int x, int y) {
        // Cells outside the map are never solid. tileMap is row-major with attrWidth cells per
        // row, and only the value 1 is solid.
        if (x < 0 || x > attrWidth - 1) {
            return false;
        }
        if (y < 0 || y > mapRows - 1) {
            return false;
        }
        if (tileMap[y * attrWidth + x] == 1) {
            return true;
        }
        return false;
    }

    // загрузка данных для уровня
    private static boolean loadStage(int v) {
        // A stage whose bit is set in bonusScore was already cleared by state 5 and is refused,
        // except stage 8. resetStageState leaves these bits set.
        if ((bonusScore & 1 << v) != 0 && v != 8) {
            return false;
        }
        currentStage = v;
        flagB = true;
        flagC = true;
        cameraPos = new int[2];
        currentAnim = -1;

        // Only stage 4 assigns tables here; any other value keeps the tables already set.
        switch (v) {
            case 4:
                gridH = 16777276;
                gridRows = colorC;
                gridCount = 3;
                gridXs = dirY;
                anchorIndex = 2;
                drawOrder = dirZ;
                activeLayer = layerTables[0];
                anchorTable = zOrderTable;
                gridOrder = dirX;
                gridLinks = colorB;
                break;
        }

        try {
            canvasImage = GameCanvas.loadSprite(gridH, false);
            // Each part stores an x,y pair, so the per-part arrays hold twice gridCount ints.
            arraySize = gridCount << 1;
            gridYs = new int[arraySize];
            gridSizes = new int[arraySize];
            fixedPositions = new int[arraySize];
            pathCurrent = new int[arraySize];
            // gridRows holds three ints per animation, and only the first two are passed to
            // TileMap.load. Every animation starts at packed frame 1.
            int cnt = gridRows.length / 3;
            animators = new TileMap[cnt];
            animFrames = new int[animators.length];
            for (int i = 0; i != animators.length; i++) {
                animators[i] = TileMap.load(gridRows[i * 3], gridRows[i * 3 + 1]);
                animFrames[i] = 1;
            }
        } catch (Exception _e) {
            new StringBuffer().append("DOSBoss loading exception ").append(_e).toString();
            return false;
        }

        // gridW is the value damageBoss counts down; it enters state 3 when this reaches zero or
        // below.
        gridW = gridLinks[2];
        flagD = false;
        // State 1 places every part at row 0 of anchorTable, then state 2 turns flagB, flagC and
        // flagD on.
        changeState2(1);
        frameTime2 = -1L;
        changeState2(2);
        return true;
    }

    // сброс состояния для типа уровня
    private static void resetStageState() {
        gridYs = null;
        gridSizes = null;
        pathCurrent = null;
        fixedPositions = null;
        canvasImage = null;
        animators = null;
        animFrames = null;
        // currentStage 0 stops drawSprites2 from drawing.
        currentStage = 0;
        flagB = false;
        flagC = false;
        flagD = false;
        tempOrder = null;
        cameraX = 0;
        cameraY2 = 0;
        flagA = false;
        previousState = 0;
        frameIndex2 = 0;
        currentAnim = -1;
    }

    // анимация закончена?
    private static boolean isSpriteFinished(final int a) {
        if (TileMap.unpackType(animFrames[a]) == 0) {
            return true;
        }
        return false;
    }

    // смена состояния
    private static void changeState2(final int v) {
        switch (v) {
            case 1:
                flagD = false;
                flagB = true;
                flagC = false;
                for (int i = 0; i < gridCount - 1; ++i) {
                    // Clears bit 4, the hide flag checked by drawSprites2, on the flag word of
                    // every part except the last.
                    gridOrder[(i << 1) + 1] &= ~4;
                }
                frameIndex2 = 0;
                pathRow = 0;
                pathStep = 0;
                phase = 0;
                for (int i = 0; i < fixedPositions.length; ++i) {
                    // anchorTable rows are arraySize ints in whole pixels; shifting by 16 turns
                    // them into 16.16 positions.
                    fixedPositions[i] = anchorTable[frameIndex2 * arraySize + i] << 16;
                }
                break;
            case 2:
                frameTime2 = -1L;
                flagD = true;
                flagB = true;
                flagC = true;
                break;
            case 4:
                for (int i = 0; i < Effect.pool.length; ++i) {
                    if (Effect.pool[i].active) {
                        Effect.pool[i].reset();
                    }
                }
                frameTime2 = 0L;
                flagA = false;
                phase = 0;
                frameIndex2 = 0;
                break;
            case 5:
                // Marks the stage as cleared, so loadStage refuses it later.
                bonusScore |= 1 << currentStage;
                final int offsetX = screenWidth / 2;
                final int offsetY = clipHeight / 4;
                if (currentStage != 8) {
                    // The spawn point is half the screen width and a quarter of clipHeight, in
                    // 16.16.
                    spawnSprite(2, 0, offsetX << 16, offsetY << 16);
                }
                break;
            case 6:
                gridW = gridLinks[2] / 10;
                break;
            case 7:
                frameTime2 = 0L;
                flagD = true;
                flagB = true;
                flagC = true;
                break;
        }

        // Generic work for the state is done above and stage 4 behaviour is added here;
        // previousState and elapsed are reset only after both.
        switch (currentStage) {
            case 4:
                switch (v) {
                    case 5:
                        subState = 100;
                        break;

                    case 7:
                        updateDirection();
                        break;

                    case 10:
                        // Sets the low two bits of frameTime2; state 50 clears them again with &=
                        // -4, which is ~3.
                        frameTime2 |= 3L;
                        flagA = false;
                        setAnimation(0);
                        idleTimer = randomInRange(200, 800);
                        updateDirection();
                        break;

                    case 20:
                        attackTimer = 0;
                        attackHit = false;
                        break;

                    case 30:
                        // Sets animation 6 directly rather than through setAnimation, so
                        // currentAnim and activeLayer keep their values.
                        gridOrder[0] = 6;
                        animFrames[6] = 1;
                        break;

                    case 50:
                        anchorX = cameraX;
                        anchorY = cameraY2;
                        itemW = -3145728;
                        itemH = 1200;
                        // Near the right edge the offset points left, and near the left edge it
                        // points right, by 112 pixels (7340032 = 112 << 16). Otherwise itemY keeps
                        // its last value, which state 70 adds to anchorX.
                        if (isNearRightEdge()) {
                            itemY = -7340032;
                        } else if (isNearLeftEdge()) {
                            itemY = 7340032;
                        }
                        setAnimation(2);
                        frameTime2 &= -4L;
                        break;

                    case 60:
                        cameraX = anchorX;
                        cameraY2 = anchorY;
                        break;

                    case 70:
                        cameraX = anchorX + itemY;
                        cameraY2 = anchorY;
                        break;

                    case 80:
                        updateDirection();
                        break;

                    case 90: {
                        setAnimation(1);
                        // отступаем от цели, не выходя за края экрана
                        int targetX;
                        if (worldX > cameraX) {
                            targetX = cameraX - 2621440;
                        } else {
                            targetX = cameraX + 2621440;
                        }
                        // The target steps 40 pixels (2621440) away from worldX and is then
                        // clamped to stay at least 48 pixels (3145728 = 48 << 16) from either
                        // screen edge.
                        if (targetX > (screenWidth << 16) - 3145728) {
                            targetX = (screenWidth << 16) - 3145728;
                        } else if (targetX < 3145728) {
                            targetX = 3145728;
                        }
                        startX = cameraX;
                        startY = cameraY2;
                        endX = targetX;
                        endY = cameraY2;
                        moveMode = 2;
                        long dist = distance(startX >> 16, startY >> 16, endX >> 16, endY >> 16);
                        moveTimer = 0;
                        // dist is in 16.16 and 2097152 is 32 << 16, so the move lasts pixels *
                        // 1000 / 32 ms, which is 32 pixels per second; 40 pixels take 1250 ms. The
                        // result is zero only when start and end are the same pixel, and then the
                        // position jumps to the end at once.
                        if ((moveDuration = (int) (dist * 1000L / 2097152)) == 0) {
                            cameraX = endX;
                            cameraY2 = endY;
                            flagA = false;
                            break;
                        }
                        flagA = true;
                        break;
                    }

                    case 120:
                        setAnimation(5);
                        break;
                }
                break;
        }
        previousState = v;
        elapsed = 0;
    }

    private static boolean fillSpriteQuad(int a, int[] b, int c, int d) {
        // No box is returned for the last part. false is also returned when flagD is off or no
        // record matches the part, the selector and the current frame.
        if (a >= gridCount - 1) {
            return false;
        }
        int _anim;
        int _dir;

        if (flagD) {
            if (currentAnim == -1) {
                _anim = 1;
                _dir = 1;
            } else {
                _anim = animFrames[currentAnim];
                // Bit 0 of the flag word is set only by setDirection(1); without it the box is
                // mirrored.
                if ((gridOrder[1] & 1) != 0) {
                    _dir = 1;
                } else {
                    _dir = -1;
                }
            }
        } else {
            return false;
        }

        for (int i = 0,
                a_x = gridSizes[a << 1] >> 16,
                a_y = gridSizes[(a << 1) + 1] >> 16,
                a_fr = _anim,
                a_idx = a_x;
                i < activeLayer.length;
                i += 8) {
            // Each activeLayer record is 8 ints: part index, selector d, first and last frame
            // index, then a y offset, two x offsets and a y offset from the part's pixel position.
            if (activeLayer[i + 1] == d
                    && activeLayer[i] == a) {
                final int minVal = activeLayer[i + 2];
                final int maxVal = activeLayer[i + 3];
                final int val = TileMap.unpackIndex(a_fr);
                if (val < minVal || val > maxVal) {
                    continue;
                }
                if (_dir == 1) {
                    b[c] = a_y + activeLayer[i + 4];
                    b[c + 1] = a_idx + activeLayer[i + 5];
                    b[c + 2] = a_idx + activeLayer[i + 6];
                    b[c + 3] = a_y + activeLayer[i + 7];
                } else {
                    b[c] = a_y + activeLayer[i + 4];
                    b[c + 1] = a_idx - activeLayer[i + 6];
                    b[c + 2] = a_idx - activeLayer[i + 5];
                    b[c + 3] = a_y + activeLayer[i + 7];
                }
                return true;
            }
        }
        return false;
    }

    private static void damageBoss(int damage, int indexBossY) {
        if (damage < 1) {
            damage = 1;
        }
        // Hits are ignored while damageCooldown is above zero, and each accepted hit restarts it
        // at damageDelay. Damage below 1 still counts as 1.
        if (damageCooldown <= 0) {
            gridW -= damage;
            damageCooldown = damageDelay;
            spawnSlot(3, damage, gridSizes[indexBossY << 1] >> 16, gridSizes[(indexBossY << 1) + 1] >> 16);
            if (gridW <= 0) {
                changeState2(3);
            }
        }
    }

    // вернуть значение из массива
    private static int getStatValue(final int a) {
        switch (a) {
            case 0:
                return gridLinks[0];
            case 1:
                return gridLinks[1];
            default:
                return 0;
        }
    }

    // уменьшаем значения таблиц вдвое
    private static void scaleTables() {
        for (int i = 0; i < speedTables.length; ++i) {
            final int[] a = speedTables[i];
            for (int j = 0; j < a.length; ++j) {
                // (x << 4) / 32 halves the value, rounding toward zero: 7 becomes 3 and -3 becomes
                // -1.
                a[j] = (a[j] << 4) / 32;
            }
        }
        for (int i = 0; i < hitboxTables.length; ++i) {
            final int[] a = hitboxTables[i];
            for (int j = 0; j < a.length; ++j) {
                // Only entries 4 to 7 of each 8-int record, the box offsets, are halved; part,
                // selector and frame range are left as they are.
                if ((j % 8 < 4) || (j % 8 > 7)) {
                } else {
                    a[j] = (a[j] << 4) / 32;
                }
            }
        }
    }

    // меняем состояние если время вышло
    private static void changeStateIfElapsed(final int a, final int b) {
        // The check is strictly greater, so elapsed equal to a does not switch yet.
        if (elapsed > a) {
            changeState2(b);
        }
    }

    // рисуем спрайты
    private static void drawSprites2() {
        if (currentStage == 0 ||
                !flagC ||
                !flagD) {
            return;
        }
        int a;
        for (int i = 0,
                x_a,
                y_a,
                b_offset,
                b_orient,
                b_layer,
                b_flags;
                i < drawOrder.length; ++i) {
            // Parts are drawn in drawOrder sequence, so later entries cover earlier ones. Screen
            // position is the world pixel minus the camera.
            a = drawOrder[i];
            x_a = gridSizes[a << 1] >> 16;
            y_a = gridSizes[(a << 1) + 1] >> 16;
            b_offset = x_a - cameraX2;
            b_orient = y_a - cameraY;
            b_layer = gridOrder[a << 1]; // анимация
            b_flags = gridOrder[(a << 1) + 1];
            // Bit 4 hides the part, bit 1 draws it as is, and bit 2 draws it mirrored (transform
            // 4). With both bits set it is drawn twice.
            if ((b_flags & 4) == 0) {
                // обычная ориентация
                if (b_layer != -1 && (b_flags & 1) != 0) {
                    animators[b_layer].render(animFrames[b_layer], canvasImage, b_offset, b_orient, 0);
                }
                // зеркальная ориентация
                if (b_layer != -1 && (b_flags & 2) != 0) {
                    animators[b_layer].render(animFrames[b_layer], canvasImage, b_offset, b_orient, 4);
                }
            }
        }
    }

    private static boolean isNearLeftEdge() {
        // Within 80 pixels (5242880 = 80 << 16) of the left edge.
        if (cameraX < 5242880) {
            return true;
        }
        return false;
    }

    private static boolean isNearRightEdge() {
        // Within 80 pixels of the right edge, in 16.16.
        if (cameraX > (screenWidth << 16) - 5242880) {
            return true;
        }
        return false;
    }

    private static boolean isFarFromTarget() {
        // distance is in 16.16, so this tests for more than 24 pixels (1572864 = 24 << 16).
        if ((int) distance(worldX >> 16, worldY >> 16, cameraX >> 16, cameraY2 >> 16) > 1572864) {
            return true;
        }
        return false;
    }

    private static void setAnimation(final int a) {
        gridOrder[0] = a;
        animFrames[a] = 1;
        // Animation 5 uses the second box table and every other animation uses the first. The
        // chosen animation restarts at packed frame 1.
        switch (currentAnim = a) {
            case 5:
                activeLayer = layerTables[1];
                break;
            default:
                activeLayer = layerTables[0];
                break;
        }
    }

    private static void setDirection(final int a) {
        direction = a;
        // 1 or -1 sets the flag word to the normal or mirrored draw bit, which also clears the
        // hide bit; any other value changes only direction.
        if (a == 1) {
            gridOrder[1] = 1;
        } else if (a == -1) {
            gridOrder[1] = 2;
        }
    }

    private static void updateDirection() {
        // A tie faces -1.
        if (worldX > cameraX) {
            setDirection(1);
        } else {
            setDirection(-1);
        }
    }

    // выбираем шрифт
    private static void selectFont(final int a) {
        switch (currentFontMode = colorA[a << 2]) {
            default:
                break;
            case 0:
                // The lookup is skipped when this style is already loaded.
                if (a != fontKey) {
                    int b;
                    for (b = 0; b < 4 && fontMetrics[b * 5 + 4] != a; ++b) {
                    }
                    final int index = b;
                    // charGap takes the widest measured width (slot 3) and minCharWidth the
                    // narrowest (slot 2), so fixed-step text advances by the widest character.
                    charGap = fontMetrics[(b *= 5) + 3];
                    minCharWidth = fontMetrics[b + 2];
                    lineHeight = fontMetrics[b + 0];
                    baseline = fontMetrics[b + 1];
                    fontKey = fontMetrics[b + 4];
                    fontIndex = index;
                    b = fontKey << 2;
                    // Bit 0x20 of the style word is also Font.FACE_MONOSPACE. When it is set, text
                    // is measured and drawn one character per charGap instead of through the Font.
                    textVisible = ((colorA[b + 2] & 0x20) != 0);
                    textColor = colorA[b + 1];
                }
                // keyLast is set to the line height on every call, whether or not the font
                // changed.
                keyLast = lineHeight;
                break;
        }
    }

    // ширина текста
    private static int getTextWidth(final String str) {
        switch (currentFontMode) {
            default:
                return 0;
            case 0:
                return measureStringWidth(str);
        }
    }

    // ширина символа
    private static int getCharWidth(final char a) {
        switch (currentFontMode) {
            default:
                return 0;
            case 0:
                if (!textVisible) {
                    return fonts[fontIndex].charWidth(a);
                }
                return charGap;
        }
    }

    // рисуем текст
    private static void drawText(final String _text, int _x, int _y, final int _anchor) {
        switch (currentFontMode) {
            default:
                return;
            case 0:
                applyFont();
                // Anchors use the Graphics bits: right wins over hcenter and baseline wins over
                // bottom. The string is then drawn with anchor 0.
                if ((_anchor & 8) != 0) // right
                {
                    _x -= measureStringWidth(_text);
                } else if ((_anchor & 1) != 0) // hcenter
                {
                    _x -= measureStringWidth(_text) / 2;
                }
                if ((_anchor & 64) != 0) // baseline
                {
                    _y -= baseline;
                } else if ((_anchor & 32) != 0) // bottom
                {
                    _y -= lineHeight;
                }
                if (!textVisible) {
                    GameCanvas.graphics.drawString(_text, _x, _y, 0);
                    return;
                }
                final int len = _text.length();
                // charBuffer holds 256 chars, so fixed-step text must be no longer than that.
                _text.getChars(0, len, charBuffer, 0);
                for (int i = 0; i < len; ++i) {
                    GameCanvas.graphics.drawChar(charBuffer[i], _x, _y, 0);
                    _x += charGap;
                }
                break;
        }
    }

    private static void initFonts() {
        charBuffer = new char[256];
        fonts = new Font[4];
        fontMetrics = new int[20];
        int count = 0;
        for (int i = 0; i < 4; ++i) {
            if (colorA[i << 2] == 0) {
                final int _style = colorA[(i << 2) + 2];
                // The style word packs the Font.getFont arguments: face in 0x60, style in 0x07,
                // size in 0x18.
                final Font _f = Font.getFont(_style & 0x60,
                                      _style & 0x7,
                                      _style & 0x18);
                final int _lineHeight = _f.getHeight();
                final int _baseline = _f.getBaselinePosition();
                int _do = 0;
                int _charGap = Integer.MAX_VALUE;

                // Only space through 'Z' is measured, so lower-case letters do not affect the
                // stored widths.
                for (int ch = 32; ch <= 'Z'; ++ch) {
                    final int w = _f.charWidth((char) ch);

                    if (w < _charGap) {
                        _charGap = w;
                    }
                    if (w > _do) {
                        _do = w;
                    }
                }

                // Metrics are packed by count, so a font's slot can differ from its style index.
                // Slot 4 keeps the style index for selectFont to search on.
                final int b = count * 5;
                fontMetrics[b] = _lineHeight;
                fontMetrics[b + 1] = _baseline;
                fontMetrics[b + 2] = _charGap;
                fontMetrics[b + 3] = _do;
                fontMetrics[b + 4] = i;
                fonts[count++] = _f;
            }
        }
    }

    // вернуть ширину текста
    private static int measureStringWidth(final String str) {
        if (!textVisible) {
            return fonts[fontIndex].stringWidth(str);
        }
        return str.length() * charGap;
    }

    // вернуть ширину символов
    private static int charsWidth2(final char[] ch, final int a, final int b) {
        if (!textVisible) {
            return fonts[fontIndex].charsWidth(ch, a, b);
        }
        // b is a character count, so 5 chars at a charGap of 8 give 40.
        return b * charGap;
    }

    // задаем цвет шрифта
    private static void applyFont() {
        GameCanvas.graphics.setFont(fonts[fontIndex]);
        GameCanvas.graphics.setColor(textColor);
    }

    // случайное число в диапазоне [min, max]
    public static int randomInRange(final int min, final int max) {
        // The remainder of nextInt can be negative, so abs folds it into 0 .. max - min. Both ends
        // are included, so 200..800 gives 601 values. max must be at least min.
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }

    // задаем цвет
    private static void setColor(final int a) {
        if (GameCanvas.graphics != null) {
            GameCanvas.graphics.setColor(a);
        }
    }

    // рисуем спрайт
    private static void alignSprite(final SpriteSheet _spr, final int _anim, int _x, int _y, final int _anchor) {
        // Same anchor bits as drawText: RIGHT wins over HCENTER, and BOTTOM wins over VCENTER (2).
        if ((_anchor & (8 | 1)) != 0) {
            final int _w = _spr.getFrameWidth(_anim);
            if ((_anchor & 8) != 0) {
                _x -= _w;
            } else {
                _x -= (_w >>> 1);
            }
        }
        if ((_anchor & (32 | 2)) != 0) {
            final int _h = _spr.getFrameHeight(_anim);
            if ((_anchor & 32) != 0) {
                _y -= _h;
            } else {
                _y -= _h >>> 1;
            }
        }
        _spr.drawFrame(_anim, _x, _y);
    }

    // sin
    public static int sinDegrees(final int a) {
        // sinTable is indexed by whole degrees 0 to 90, and each quarter turn reads it at r or 90
        // - r with a sign. Angles of 360 and above return 0.
        final int r = a % 90;
        switch (a / 90) {
            default:
                return 0;
            case 0:
                return sinTable[r];
            case 1:
                return -sinTable[90 - r];
            case 2:
                return -sinTable[r];
            case 3:
                return sinTable[90 - r];
        }
    }

    // cos
    public static int cosDegrees(final int a) {
        final int r = a % 90;
        switch (a / 90) {
            default:
                return 0;
            case 0:
                return sinTable[90 - r];
            case 1:
                return sinTable[r];
            case 2:
                return -sinTable[90 - r];
            case 3:
                return -sinTable[r];
        }
    }

    // растояние между точками
    private static long distance(final int X1, final int Y1, final int X2, final int Y2) {
        final long dx = X2 - X1;
        final long dy = Y2 - Y1;
        // Shifting the squared length left by 16 before isqrt gives the distance in 16.16 fixed
        // point, so points 3 and 4 pixels apart give 5 << 16 = 327680.
        return isqrt(dx * dx + dy * dy << 16);
    }

    // fixed point
    public static long smoothstep(long a, long b) {
        if (a < 0L) {
            return 0L;
        }
        // f = (b - a) / b in 16.16, and the result is 1 - (3f² - 2f³): 0 at a = 0, 32768 at a = b
        // / 2, 65536 at a = b. A negative a gives 0, and b must not be 0.
        long f = (b - a << 16) / b;
        long f2 = f * f >> 16;
        long t = 3L * f2 - 2L * (f2 * f >> 16);
        return 65536L - t;
    }

    /** sqrt (fixed point) */
    private static long isqrt(long y) {
        // Bitwise square root. The 40 passes are 8 more than a 64-bit input needs, so 8 fraction
        // bits are added and the result is sqrt(y) * 256; isqrt(1) gives 256.
        long res = 0L, rem = 0L, b = y, t;
        for (byte i = 39; i-- >= 0;) {
            rem = rem << 2 | b >>> 62;
            b <<= 2;
            res <<= 1;
            t = (res << 1) + 1;
            if (t <= rem) {
                ++res;
                rem -= t;
            }
        }
        return res;
    }

    // квадратичная кривая от a к b с контрольной точкой c, шаг d из e
    private static int easeValue(final int a, final int b, final int c, final int d, final int e) {
        // When d is at or past e, the result is the end value b.
        if (d >= e) {
            return b;
        }
        // Quadratic curve by repeated interpolation in integers; the long casts keep difference *
        // d from overflowing int. For a = 0, b = 100, c = 100, d = 1, e = 2 the result is 75.
        int _a = a - (int) ((long) (a - c) * d / e);
        int _c = c - (int) ((long) (c - b) * d / e);
        return _a - (int) ((long) (_a - _c) * d / e);
    }

    // рисуем изображение
    private static void drawSprite(int a, int b, int c, int d) {
        if (a < 0) {
            return;
        } else if (a <= 6 && a != 5) {
            alignSprite(
                    font,
                    keyMap[a],
                    b, c, d);
        } else if (a == 5) {
            // Icon 5 blinks while cooldownB is above zero: it is drawn when cooldownB % 500 is
            // over 250, so 1300 shows and 1100 hides.
            if (cooldownB <= 0) {
                alignSprite(
                        font,
                        keyMap[a],
                        b, c, d);
            } else if (cooldownB % 500 > 250) {
                alignSprite(
                        font,
                        keyMap[a],
                        b, c, d);
            }
        } else {
            // Values above 6 are drawn as buttonLabels text in style 1.
            selectFont(1);
            drawText(buttonLabels[a],
                    b, c, d);
        }
    }
}
