import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class DOSMidlet extends GameCore {
    private static int upsellMode;
    private static String upsellUrl;
    private static int[] saveData;
    private static int activeSlot;
    private static int currentStage;
    // frame time in 16.16 fixed-point seconds
    private static long frameTime;
    private static int currentState = -1;
    private static int nextScreen = -1;
    private static int previousState = -1;
    private static int stateMillis;
    private static int stateSteps;
    private static boolean soundOn = true;
    private static int musicResource;
    private static int musicHandle;
    private static String versionText;
    private int musicCheckCounter = 1;
    private static boolean loading;
    private static int mainState;
    private static int pendingMainState;
    private static int pendingSubState;
    public static int subState;
    private static int mainStateTime;
    private static int subStateTime;
    private static boolean restartMusic;
    private static boolean clipPlayfield;
    private static int loadStep;
    private static int savedMainState;
    private static int savedSubState;
    private static int savedMainStateTime;
    private static int savedSubStateTime;
    private static boolean resumePending;
    private static int levelLoadStep;
    private static boolean levelStarted;
    private static int bonusTimer;
    private static int bonusValue;
    public static int cameraY;
    public static int cameraX;
    private static int scrollLimitX;
    private static int scrollLimitY;
    public static int mapWidth;
    public static int mapHeight;
    public static int worldWidth;
    public static int worldHeight;
    private static int[] tileIndices;
    private static int tileColumns;
    private static int tileRows;
    private static int tileWidth;
    private static int tileHeight;
    private static DataInputStream mapStream;
    private static short[] collisionMap;
    private static short[] collisionFlags;
    private static short collisionDefault;
    private static int[] roomLinks;
    private static int roomCount;
    private static int loadSubStep;
    private static String[] resourceNames = {"gdos0"};
    private static SpriteSheet[] tileLayers;
    private static short[] backdrop;
    private static int[] layerWidths;
    private static byte[] layerData;
    public static int groundLevel;
    private static int playfieldHeight;
    private static int[] layerOffsets = {0, 0, 0, 0, 16384, 16384, 0};
    public static int respawnRoom;
    public static int respawnDoor;
    private static DataInputStream dataStream;
    private static int doorX;
    private static int doorY;
    private static int doorTarget;
    private static boolean doorOpen;
    private static SpriteSheet playerSheet;
    private static Animation[] playerAnims;
    private static int playerAnim;
    private static int playerFrame;
    private static int playerAction;
    private static int playerActionTime;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerGround;
    public static int facing;
    private static int playerWidth;
    private static int playerHeight;
    private static int playerOffsetX;
    private static int playerOffsetY;
    private static int playerTargetX;
    private static int playerTargetY;
    private static int playerX;
    private static int playerY;
    private static int playerPrevX;
    private static int playerPrevY;
    public static int money;
    public static int experience;
    private static int[] playerCounters;
    public static int score;
    public static int combo;
    private static int invincibleTime;
    private static int knockbackTime;
    private static int knockbackDir;
    private static int attackTime;
    public static boolean controlsEnabled;
    private static boolean jumping;
    private static boolean attacking;
    private static boolean crouching;
    private static int airTime;
    private static int jumpHeight;
    private static boolean hurt;
    private static int weaponIndex;
    private static SpriteSheet[] weaponSheets;
    private static SpriteSheet[] weaponBackSheets;
    private static Animation[][] weaponAnims;
    private static Animation[][] weaponBackAnims;
    private static int weaponFrame;
    private static int comboCount;
    public static boolean playerHit;
    public static boolean playerHidden;
    private static int[] energySegments;
    private static int energy;
    private static int maxEnergy;
    private static int energyRegen;
    private static int slotType = 0;
    private static int slotX = 1;
    private static int slotY = 2;
    private static int slotWidth = 3;
    private static int slotHeight = 4;
    private static int slotData = 5;
    /**
     * Data fields start at slotData (5) and take 4 ints, so each slot is 9 ints long.
     */
    private static int slotStride = 5 + 4;
    private static int stateIdle = 0;
    private static int stateActive = 1;
    private static int stateDone = 2;
    private static SpriteSheet effectSheet;
    private static SpriteSheet overlaySheet;
    private static int energyBarWidth;
    private static int[] hitQueue;
    private static int hitCount;
    private static int[] objectSlots;
    private static final int[] menuResourceIds = {16777229, 16777230};
    private static int[] menuItems;
    private static int menuSelection;
    private static int menuVisibleRows = 3;
    private static int menuScroll;
    private static String[] menuLabels;
    private static int[] menuValues;
    private static String[] optionLabels;
    private static int[] optionValues;
    private static String[] helpLines;
    private static int helpScroll;
    private static Animation[] menuIcons;
    private static int[] iconFrames;
    private static SpriteSheet dialogSprite;
    private static SpriteSheet menuImage;
    private static int dialogTimer;
    private static String screenTitle;
    private static int fadeStep;
    private static int fadeDelay;
    private static int textScroll;
    private static int textLines;
    private static boolean textDone;
    private static int messageTimer;
    private static int messageId;
    private static int messageX;
    private static int messageY;
    private static int[] messageQueue;
    private static boolean messageVisible;
    private static int bossHealth;
    private static int bossMaxHealth;
    private static boolean newGame;
    private static int bossState;
    private static int bossTimer;
    private static Vector[] entityLists;
    private static int[][] entityData;
    private static int[] entityCounts;
    private static int[][] entitySpawns;
    private static int introStage;
    private static int introTimer;
    private static Image splashImage;
    private static int[] itemTable;
    private static int itemCount;
    private static int itemSelected;
    private static SpriteSheet[] enemySheets;
    private static Animation[][] enemyAnims;
    private static Entity[][] entityGrid;
    private static int[] enemyTypes;
    private static byte[] enemyFlags;
    private static int enemyCount;
    private static int enemyKills;
    private static int enemyLimit;
    public static int spawnType;
    private static int spawnDir;
    private static int spawnTimer;
    private static int spawnDelay;
    private static long lastSpawnTime;
    private static int gridW;
    private static int gridH;
    private static int gridX;
    private static int gridY;
    private static int[] gridRows;
    private static int scrollX;
    private static int scrollY;
    private static SpriteSheet hudSheet;
    private static Animation[] hudAnims;
    private static int[] hudValues;
    private static int[] hudTargets;
    private static int effectType;
    private static int effectTimer;
    private static int[] gridXs;
    private static int[] gridYs;
    private static int[] gridSizes;
    private static int[] effectXs;
    private static int[] effectYs;
    private static int[] effectTimes;
    private static int activeEffects;
    private static int maxEffects;
    private static int[] shakeOffsets;
    private static int shakeTime;
    private static int[] shakeValues;
    private static long lastHitTime;
    private static int comboTimer;
    private static int damageDelay = 500;
    private static int startX;
    private static int startY;
    private static int endX;
    private static int endY;
    private static int transitionState;
    private static int transitionTimer;
    private static int transitionDir;
    private static boolean transitionActive;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static boolean screenLocked;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int[] tutorialFlags;
    private static int cutsceneStep;
    private static int cutsceneTimer;
    private static int cutsceneX;
    private static int cutsceneY;
    private static int[] cutsceneActors;
    private static int[] cutsceneFrames;
    private static int pathIndex;
    private static int anchorX;
    private static int anchorY;
    private static boolean pathDone;
    private static int pathLength;
    private static boolean autoScroll;
    private static int shopSelection;
    private static int shopScroll;
    private static int shopItem;
    private static int shopPrice;
    private static int shopTimer;
    private static int shopState;
    private static int textMode;
    private static int textColor;
    private static int currentFontMode = -1;
    private static char[] textChars;
    private static Font[] fonts;
    private static int[] fontHeights;
    private static int lastTextWidth = -1;
    private static int lastTextHeight = -1;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static boolean textWrapped;
    private static int textLineCount;
    private static Random random = new Random();
    private static int[] cosTable;
    private static int keyPressed;
    private static int keyCode;
    private static int keyHeld;
    private static SpriteSheet fontImage;
    private static int buttonCount;
    private static String[] buttonLabels;
    private static int buttonSelection;
    private static final byte[] keyMap;
    private static int[] viewports;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int centerX;
    private static int centerY;
    private static int[] colorA;
    private static int[] colorB;
    private static int[] colorC;
    private static int[] dirX;
    private static int[] dirY;
    private static int[] dirZ;
    private static int[][] layerTables;
    private static int[] emptyRow;
    private static int[] zOrderTable;
    private static int[][] speedTables;
    private static int[][] hitboxTables;

    static {
        int[] offsetsX = {5, -10, 10, -5, 1};
        int[] offsetsY = {0, 0, 10, -15, 6};
        // cosine of 0..90 degrees in 16.16 fixed point
        cosTable = new int[]{65536, 65526, 65496, 65446, 65376, 65286, 65176, 65047, 64898, 64729, 64540, 64332, 64104,
                63856, 63589, 63303, 62997, 62672, 62328, 61965, 61583, 61183, 60763, 60325, 59870, 59395, 58903, 58393,
                57865, 57319, 56756, 56175, 55577, 54963, 54331, 53683, 53019, 52339, 51643, 50931, 50203, 49460, 48702,
                47929, 47142, 46341, 45525, 44695, 43852, 42995, 42125, 41243, 40347, 39440, 38521, 37590, 36647, 35693,
                34728, 33753, 32768, 31772, 30767, 29752, 28729, 27696, 26656, 25606, 24550, 23486, 22414, 21336, 20251,
                19160, 18064, 16962, 15854, 14742, 13625, 12504, 11380, 10251, 9120, 7986, 6850, 5712, 4571, 3430, 2287,
                1143, 0};
        long[] arcTable = {0L, 1L, 2L, 3L, 4L, 5L, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L, 18L, 19L, 20L, 21L,
                22L, 23L, 24L, 25L, 26L, 27L, 28L, 28L, 29L, 30L, 31L, 32L, 32L, 33L, 34L, 35L, 35L, 36L, 37L, 37L, 38L,
                39L, 39L, 40L, 40L, 41L, 41L, 42L, 42L, 43L, 43L, 44L, 44L, 44L, 45L, 45L, 45L, 45L, 46L, 46L, 46L, 46L,
                46L, 46L, 46L, 46L, 46L, 46L, 46L, 46L, 46L, 46L, 46L, 46L, 46L, 45L, 45L, 45L, 44L, 44L, 44L, 43L, 43L,
                43L, 42L, 42L, 41L, 41L, 40L, 39L, 39L, 38L, 38L, 37L, 36L, 35L, 35L, 34L, 33L, 32L, 31L, 31L, 30L, 29L,
                28L, 27L, 26L, 25L, 24L, 23L, 22L, 21L, 19L, 18L, 17L, 16L, 15L, 14L, 12L, 11L, 10L, 8L, 7L, 6L, 4L, 3L,
                1L, 0L};
        keyMap = new byte[]{0, 1, 2, 3, 4, 5, 6};
        colorA = new int[]{0, 13684944, 73, -1, 0, 13684944, 73, -1, 0, 13684944, 73, -1, 0, 13684944, 73, -1};
        colorB = new int[]{28, 0, 20, 2000, 2, 3};
        colorC = new int[]{16777221, 1, 1, 16777218, 1, 1, 16777220, 0, 1, 16777219, 1, 1, 16777222, 1, 1, 16777216, 0, 1,
                16777217, 0, 1};
        dirX = new int[]{0, 1, -1, 1};
        dirY = new int[]{2, 0, 2, 1};
        dirZ = new int[]{0, 1};
        layerTables = new int[][]{{0, 1, 0, 99, -44, -5, 4, 0, 0, 2, 0, 99, -44, -5, 4, 0},
                {0, 1, 0, 99, -44, -5, 4, 0, 0, 2, 0, 99, -44, -5, 4, 0, 1, 2, 1, 1, -41, -11, 30, -35, 1, 2, 2, 3, -39,
                6, 32, -34}};
        emptyRow = new int[0];
        zOrderTable = new int[]{0, 0, 0, 0, 0, 0};
        speedTables = new int[][]{zOrderTable};
        hitboxTables = new int[][]{layerTables[0], layerTables[1]};
    }

    /**
     * Layout is two booleans followed by every saveData int. Changing saveData's length changes
     * the format, and loadSettings will then misread older data.
     */
    private static void saveSettings(DataOutputStream stream) throws IOException {
        stream.writeBoolean(soundOn);
        stream.writeBoolean(Engine.isVibrationEnabled());
        for (int i = 0; i < saveData.length; i++) {
            stream.writeInt(saveData[i]);
        }
    }

    /**
     * Must read exactly what saveSettings writes, in the same order: sound flag, vibration flag,
     * then saveData.length ints. saveData must already be allocated by onStart. A stream shorter
     * than 2 booleans plus 15 ints throws IOException, leaving the earlier fields already
     * overwritten.
     */
    private static void loadSettings(DataInputStream stream) throws IOException {
        soundOn = stream.readBoolean();
        Engine.setVibrationEnabled(stream.readBoolean());
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = stream.readInt();
        }
    }

    private static boolean hasSaveGame() {
        for (int i = 0; i < 3; i++) {
            // saveData holds 3 slots of 5 ints each (15 in total, see onStart). A slot counts as
            // used only when its first int is 1.
            if (saveData[i * 5] == 1) {
                return true;
            }
        }
        return false;
    }

    protected final void onStart() {
        Engine.init(Config.imageData, Config.imageCount, Config.soundData, Config.soundCount);
        // StringBuffer.append on a null property appends "null", so a missing version shows as "v
        // null".
        versionText = new StringBuffer().append("v ").append(GameCore.midlet.getAppProperty("MIDlet-Version")).toString();
        String upsellProperty = midlet.getAppProperty("ms-upSell");
        String upsellUrlProperty = midlet.getAppProperty("ms-upSellUrl");
        if (upsellProperty != null && !upsellProperty.equals("") && upsellUrlProperty != null && !upsellUrlProperty.equals("")) {
            upsellMode = Integer.parseInt(upsellProperty);
            upsellUrl = upsellUrlProperty;
        }
        // Only modes 1 and 2 are kept. Any other value, or missing or empty properties, leaves the
        // mode at 0.
        if (upsellMode < 1 || upsellMode > 2) {
            upsellMode = 0;
        }
        saveData = new int[15];
        viewports = createViewports();
    }

    protected final void onPause() {
        Engine.setSoundEnabled(false);
        // Pausing during active play (screen 2, main state 50) stores the running state and times,
        // then queues main state 80. The queued state is applied at the start of the next update.
        if (currentState == 2 && mainState == 50) {
            savedMainState = mainState;
            savedSubState = subState;
            savedMainStateTime = mainStateTime;
            savedSubStateTime = subStateTime;
            resumePending = true;
            int i = 80;
            pendingMainState = 80;
        }
    }

    protected final void onResume() {
        Engine.resumeSounds();
        // Music is restarted on resume only on the menu screen. During play it is restarted when
        // main state 50 is entered with restartMusic set.
        if (soundOn && currentState == 1) {
            Engine.setSoundEnabled(true);
            Engine.playSound(musicHandle, 100);
        }
    }

    protected final void onHide() {
        Engine.setSoundEnabled(false);
        resetInput();
    }

    protected final void onResize() {
        viewports = createViewports();
    }

    /**
     * Two rectangles of x, y, width, height, both covering the whole screen. They are rebuilt on
     * start and on every resize.
     */
    private static int[] createViewports() {
        int screenW = Engine.screenWidth;
        int screenH = Engine.screenHeight;
        int[] rect;
        (rect = new int[8])[0] = 0;
        rect[1] = 0;
        rect[2] = screenW;
        rect[3] = screenH;
        rect[4] = 0;
        rect[5] = 0;
        rect[6] = screenW;
        rect[7] = screenH;
        return rect;
    }

    /**
     * Mutes sound as well as clearing input, so a hidden app stays silent.
     */
    private static void resetInput() {
        Engine.setSoundEnabled(false);
        keyPressed = 0;
        keyCode = -1;
        keyHeld = 0;
    }

    protected final void update() {
        // Converts the frame's milliseconds to 16.16 fixed-point seconds, e.g. 50 ms gives 50 *
        // 65536 / 1000 = 3276, about 0.05. The cast to long comes before the shift because an int
        // would overflow once frameDelta reaches 32768.
        frameTime = ((long) frameDelta << 16) / 1000L;
        // nextScreen below 0 means no screen change is queued. Otherwise this update only performs
        // the switch and runs no screen logic.
        if (nextScreen < 0) {
            stateSteps += frameSteps;
            stateMillis += frameDelta;
            switch (currentState) {
                // The initial state queues screen 0 for the next frame.
                case -1:
                    nextScreen = 0;
                    break;
                case 0:
                    introTimer += frameDelta;
                    switch (introStage) {
                        case 0:
                            setIntroStage(2);
                            break;
                        case 2:
                            updateMenu();
                            break;
                        case 3:
                            if (introTimer > 3000) {
                                setIntroStage(4);
                            }
                            break;
                        case 4:
                            // Screen 1 is queued once introTimer exceeds 3000 ms in stage 4.
                            if (introTimer > 3000) {
                                nextScreen = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                case 5:
                    updateMenu();
                    break;
                case 2:
                    // A queued main state is applied before updating. Actions are reset, the
                    // pending values are cleared to -1, enterMainState runs, and the new state is
                    // updated in the same frame.
                    if (pendingMainState < 0) {
                        updateGame();
                        break;
                    }
                    resetActions();
                    mainState = pendingMainState;
                    subState = pendingSubState;
                    pendingMainState = -1;
                    pendingSubState = -1;
                    enterMainState();
                    updateGame();
                    break;
                default:
                    break;
            }
            // Cleared after every update so each key press is handled only once.
            keyPressed = 0;
            return;
        }
        // Screen timers restart from 0 on every switch. previousState lets the menu screen tell
        // whether it was reached from gameplay.
        previousState = currentState;
        currentState = nextScreen;
        nextScreen = -1;
        stateMillis = 0;
        stateSteps = 0;
        switch (currentState) {
            case 0:
                setIntroStage(0);
                return;
            case 1:
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    menuImage = Engine.loadImage(16777284, false);
                } catch (IOException ignored) {}
                clearMenus();
                // Coming back from gameplay restores the earlier menu instead of opening the
                // top-level one.
                if (previousState == 2) {
                    restoreMenu();
                } else {
                    openMenu(0, 0);
                }
                // Sound is turned off while the new music loads. It is turned back on only when
                // soundOn is set.
                Engine.setSoundEnabled(false);
                musicHandle = Engine.loadSound(16777293);
                musicResource = 16777293;
                if (soundOn) {
                    Engine.setSoundEnabled(true);
                    Engine.playSound(musicHandle, -1);
                    return;
                }
                break;
            case 2:
                // Gameplay always begins in main state 10 with nothing queued.
                mainState = 10;
                pendingMainState = -1;
                enterMainState();
                break;
            default:
                break;
        }
    }

    protected final void draw() {
        setColor(0);
        Engine.graphics.fillRect(0, 0, viewWidth, viewHeight);
        switch (currentState) {
            case 0:
                switch (introStage) {
                    case 2:
                        drawMenu();
                        break;
                    case 3:
                        Engine.graphics.setColor(16777215);
                        Engine.graphics.fillRect(0, 0, viewWidth, viewHeight);
                        Engine.graphics.drawImage(splashImage, centerX, centerY, 3);
                        break;
                    case 4:
                        Engine.graphics.drawImage(splashImage, centerX, centerY, 3);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 5:
                drawMenu();
                break;
            case 2:
                switch (mainState) {
                    case 10:
                    case 20:
                    case 40:
                        Engine.graphics.setColor(0);
                        Engine.graphics.fillRect(0, 0, viewWidth, viewHeight);
                        if (loading) {
                            selectFont(1);
                            // Cycles 0-3 dots, changing every 80 ms, e.g. at 250 ms 250/80 = 3
                            // gives "LOADING..." and at 330 ms 4 % 4 = 0 gives no dots.
                            int dots = mainStateTime / 80 % 4;
                            String text = "LOADING";
                            for (int d = 0; d < dots; d++) {
                                text = new StringBuffer().append(text).append(".").toString();
                            }
                            // Centred on the width of "LOADING" without dots so the text does not
                            // shift as dots are added.
                            drawText(text, centerX - (getTextWidth("LOADING") >> 1), centerY, 20);
                        }
                        break;
                    case 50:
                        {
                            int savedClipX = 0;
                            int savedClipY = 0;
                            int savedClipW = 0;
                            int savedClipH = 0;
                            // Set on entering main state 50 when the camera starts above the map.
                            // The clip then begins at -cameraY so nothing is drawn above the
                            // playfield. The previous clip is saved so it can be restored before
                            // the HUD is drawn.
                            if (DOSMidlet.clipPlayfield) {
                                savedClipX = Engine.graphics.getClipX();
                                savedClipY = Engine.graphics.getClipY();
                                savedClipW = Engine.graphics.getClipWidth();
                                savedClipH = Engine.graphics.getClipHeight();
                                Engine.graphics.setClip(0, -cameraY, viewWidth, playfieldHeight);
                            }
                            if (backdrop != null) {
                                drawBackdrop(backdrop);
                            }
                            if (tileLayers != null) {
                                drawTileLayers(tileLayers, layerOffsets, layerData, cameraX, cameraY, viewWidth, viewHeight);
                                LayerManager.flush();
                            }
                            drawEntities();
                            // Draw order sets depth: layers 0-3 go behind projectiles and the
                            // overlay, layer 4 goes above them, and the player and weapon go on
                            // top of everything in the playfield.
                            LayerManager.drawLayer(0);
                            LayerManager.drawLayer(1);
                            LayerManager.drawLayer(2);
                            LayerManager.drawLayer(3);
                            drawProjectiles();
                            Overlay.draw();
                            LayerManager.drawLayer(4);
                            if (!playerHidden) {
                                int baseFrame = 0;
                                // A flip value of 4 is passed for a left-facing player, and the
                                // same value is passed for both weapon layers.
                                int flip = facing < 0 ? 4 : 0;
                                playerAnims[playerAnim].draw(playerFrame, playerSheet, playerX - cameraX, playerY - cameraY, flip);
                                if (isWeaponShown()) {
                                    Animation backAnim;
                                    // The back weapon sprite is drawn before the front one. Either
                                    // may be absent, so each is drawn only when non-null.
                                    if ((backAnim = getWeaponAnim(true)) != null) {
                                        backAnim.draw(weaponFrame, weaponBackSheets[weaponIndex], playerX - cameraX, playerY - cameraY, facing < 0 ? 4 : 0);
                                    }
                                    Animation frontAnim;
                                    if ((frontAnim = getWeaponAnim(false)) != null) {
                                        frontAnim.draw(weaponFrame, weaponSheets[weaponIndex], playerX - cameraX, playerY - cameraY, facing < 0 ? 4 : 0);
                                    }
                                }
                            }
                            // Restore before drawHud so the HUD and messages are not cut by the
                            // playfield clip.
                            if (DOSMidlet.clipPlayfield) {
                                Engine.graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                            }
                            drawHud();
                            drawMessages();
                            break;
                        }
                    case 80:
                        drawMenu();
                        break;
                    case 100:
                        setColor(0);
                        Engine.graphics.fillRect(0, 0, viewWidth, viewHeight);
                        selectFont(1);
                        drawText("Congratulations!", centerX, centerY, 17);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        int rectX = 0;
        int rectY = 0;
        // Only the first viewport (offset 0) is read. The values set here are used by the next
        // call's clear and by the soft keys below.
        int offset = 0 << 2;
        viewX = viewports[offset];
        viewY = viewports[++offset];
        viewWidth = viewports[++offset];
        viewHeight = viewports[++offset];
        Engine.setClip(viewX, viewY, viewWidth, viewHeight);
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        drawSoftKey(Engine.softKeyLabel(0), 2, viewHeight - 2, 36);
        drawSoftKey(Engine.softKeyLabel(1), viewWidth - 2, viewHeight - 2, 40);
        // Because of short-circuit evaluation, musicCheckCounter only advances while the music
        // sound reports state 1. The music is replayed on every tenth such check rather than every
        // frame.
        if (Engine.sounds != null && Engine.sounds[musicHandle] != null && Engine.sounds[musicHandle].getState() == 1 && musicCheckCounter++ % 10 == 0) {
            Engine.playSound(musicHandle, 100);
        }
    }

    protected final void releaseScreen() {
        // Resources of the current screen are dropped only while a switch is queued, so this does
        // nothing on ordinary frames.
        if (nextScreen >= 0) {
            switch (currentState) {
                case 0:
                    splashImage = null;
                    introTimer = 0;
                    break;
                case 1:
                    menuImage = null;
                    break;
                case 2:
                    releaseLevel();
                    break;
                default:
                    break;
            }
            Engine.stopSounds();
        }
    }

    /**
     * Vibrates for 500 ms, and only when vibration is enabled.
     */
    private static void vibrateIfEnabled() {
        if (Engine.isVibrationEnabled()) {
            Engine.vibrate(500);
        }
    }

    /**
     * Drops all level data and clears any queued main or sub state, so nothing queued survives
     * into another screen.
     */
    private static void releaseLevel() {
        playerCounters = null;
        playerSheet = null;
        playerAnims = null;
        weaponAnims = null;
        weaponSheets = null;
        weaponBackSheets = null;
        weaponBackAnims = null;
        enemySheets = null;
        enemyAnims = null;
        itemTable = null;
        effectSheet = null;
        overlaySheet = null;
        collisionMap = null;
        collisionFlags = null;
        collisionDefault = 0;
        releaseMap();
        LayerManager.entries = null;
        LayerManager.entryFlags = null;
        LayerManager.entryData = null;
        LayerManager.entryCount = 0;
        resetActions();
        energy = 0;
        energySegments = null;
        maxEnergy = 0;
        pendingSubState = -1;
        pendingMainState = -1;
    }

    /**
     * Takes effect at the start of the next update, not immediately.
     */
    private static void requestMainState(int state, int sub) {
        int requested = state;
        pendingMainState = state;
        pendingSubState = sub;
    }

    /**
     * The parameter shadows the static field, hence the class-qualified assignment. Sounds are
     * stopped before sub-state 10 plays jingle 4.
     */
    public static void setSubState(int subState) {
        Engine.stopSounds();
        switch (subState) {
            case 10:
                Engine.playJingle(4);
                break;
            default:
                break;
        }
        DOSMidlet.subState = subState;
        subStateTime = 0;
    }

    private static void setPendingMainState(int state) {
        pendingMainState = state;
    }

    /**
     * Both state timers are reset after entering any main state.
     */
    private static void enterMainState() {
        switch (mainState) {
            case 10:
                loadStep = 0;
                loadSubStep = 0;
                break;
            case 20:
                playerCounters = new int[2];
                setPlayerAction(0);
                jumpHeight = 130;
                facing = 1;
                crouching = false;
                comboCount = 0;
                controlsEnabled = true;
                jumping = false;
                attacking = false;
                hurt = false;
                score = 0;
                combo = 0;
                weaponIndex = 0;
                initCounters(playerCounters, 0, 1, 1);
                resetPlayer();
                // 8 slots of slotStride ints each. Only the type field at the start of each slot
                // is set to 0.
                objectSlots = new int[8 * slotStride];
                for (int i = 0; i < 8; i++) {
                    objectSlots[slotStride * i] = 0;
                }
                // Integer division runs first, so the bar is 0 whenever energy is below maxEnergy
                // and 39 once they are equal, e.g. 30/40 gives 0 and 40/40 gives 39. maxEnergy
                // must be non-zero here or the division throws ArithmeticException.
                energyBarWidth = 39 * (energy / maxEnergy);
                hitQueue = new int[4];
                levelStarted = false;
                break;
            case 40:
                levelLoadStep = 0;
                // The room is entered only once per level. Main state 20 resets levelStarted to
                // false.
                if (!levelStarted) {
                    levelStarted = true;
                    // A new game starts at stage 0 in room 0, door 4. Otherwise the active slot is
                    // loaded and play resumes at respawnRoom and respawnDoor.
                    if (newGame) {
                        currentStage = 0;
                        resetPlayer();
                        enterRoom(0, 4, 32, 79);
                        break;
                    }
                    loadSlot(activeSlot, false);
                    // Index 1 of a slot holds the stage, at saveData[slot * 5 + 1].
                    currentStage = saveData[activeSlot * 5 + 1];
                    enterRoom(respawnRoom, respawnDoor, 64, 79);
                }
                break;
            case 50:
                loading = false;
                updateCamera();
                if (cameraY < 0) {
                    DOSMidlet.clipPlayfield = true;
                } else {
                    DOSMidlet.clipPlayfield = false;
                }
                if (soundOn && restartMusic) {
                    Engine.setSoundEnabled(true);
                    Engine.playSound(musicHandle, 100);
                    restartMusic = false;
                }
                Engine.stopSounds();
                if (subState == 10) {
                    Engine.playJingle(4);
                }
                break;
            case 80:
                clearMenus();
                openMenu(9, 1);
                break;
            case 100:
                Engine.stopSounds();
                break;
            default:
                break;
        }
        mainStateTime = 0;
        subStateTime = 0;
    }
}
