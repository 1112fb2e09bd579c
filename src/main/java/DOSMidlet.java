/*
 * Runs a side-scrolling action game as a MIDP application. update advances a screen state machine
 * (intro, menus, gameplay), render draws the current screen, and postRender frees what a screen
 * being left had loaded. Gameplay moves through main states: 10 streams the map index one step per
 * update, 20 prepares the player, 40 loads the screen cell the player stands in (tile layer,
 * coloured rectangles, collision grid, actors and boss triggers), 50 runs physics, the boss,
 * projectiles, pickups and hit tests, 80 shows the pause menu and 100 the ending. Screen and state
 * changes are only requested through nextScreen and pendingMainState and are applied at the start
 * of a later update. Nearly all state is static and shared, positions and speeds are 16.16 fixed
 * point, and text boxes, menus, popups and saves each keep packed int arrays with fixed field
 * offsets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class DOSMidlet extends GameMidlet {
    /**
     * 0 hides the more-games entry. As handleCommand event 30 shows, 1 makes the entry open a text
     * screen and 2 makes it launch upsellUrl. onStart forces any other value to 0.
     */
    private static int moreGamesEnabled;
    private static String upsellUrl;
    /**
     * Three save slots of five ints each: a slot's int 0 is 1 once the slot holds a save, and its
     * int 1 is that save's play time. All 15 ints are written after the two setting flags in the
     * settings record.
     */
    private static int[] saveData;
    /**
     * Save slot in use. handleCommand sets it to 0 for both continue and new game, and saveSlot
     * writes to it on each screen entry.
     */
    private static int activeSlot;
    /**
     * Milliseconds of play, counted only in play state 50 and stored into the slot by saveSlot.
     */
    private static int playTime;
    // frame time in 16.16 fixed-point seconds
    private static long frameTime;
    /**
     * Current screen: -1 before the first update, 0 intro, 1 main menu, 2 gameplay. Value 5 is
     * updated and drawn like 1.
     */
    private static int currentState = -1;
    /**
     * Screen requested for the next update, or -1 when none is pending. postRender treats a value
     * of 0 or more as a coming switch and frees the screen being left.
     */
    private static int nextScreen = -1;
    private static int lastScreen = -1;
    /**
     * Milliseconds and update calls since the current screen was entered. Both are reset on every
     * switch.
     */
    private static int stateMillis;
    private static int stateSteps;
    private static boolean soundOn = true;
    /**
     * Resource id of the music now held, or -1 when none is held. Screen entry compares it with
     * the zone's id, so unchanged music is not acquired again.
     */
    private static int musicId;
    /**
     * Sound slot of the current music, used by every playSfx call that starts music.
     */
    private static int musicSlot;
    private static String appVersion;
    /**
     * Counts checks made while the music player is in PREFETCHED. See the end of render.
     */
    private int musicCheckCounter = 1;
    /**
     * True while the map index streams in. render draws LOADING only then, and entering play state
     * 50 clears it.
     */
    private static boolean loading;
    private static int mainState;
    /**
     * Main state and sub-state to switch to at the start of the next update, or -1 when none is
     * pending.
     */
    private static int pendingMainState;
    private static int pendingSubState;
    /**
     * Play sub-state. Only 10 has behaviour in updateGame.
     */
    public static int subState;
    /**
     * Milliseconds since the current main state and sub-state were entered. enterMainState zeroes
     * both, and setSubState zeroes the second.
     */
    private static int elapsedTicks;
    private static int accumulatedTicks;
    /**
     * Set when screen entry acquires different music. Entering play state 50 then starts it once
     * and clears the flag.
     */
    private static boolean musicChanged;
    /**
     * Set on entering play state 50 when cameraY is negative, which updateViewport produces only
     * for a zone shorter than the view. render then clips drawing to the zone's height.
     */
    private static boolean clipPlayfield;
    /**
     * Copies of the play state and its two timers taken by onPause. handleCommand event 6 restores
     * them while resumePending is set.
     */
    private static int savedMainState;
    private static int savedSubState;
    private static int savedMainStateTime;
    private static int savedSubStateTime;
    private static boolean resumePending;
    /**
     * Step of main state 40: 0 prepares entity tables and finds the segment, 1 reads the zone
     * record and finishes.
     */
    private static int menuStep;
    /**
     * Guards the start-of-level block of main state 40 so that it runs once. Main state 20 and the
     * end of the death sequence clear it.
     */
    private static boolean finished;
    /**
     * Duration in milliseconds of the boss's current tween, set by boss state 90 and compared with
     * moveTimer.
     */
    private static int bonusTimer;
    private static int bonusValue;
    /**
     * Top-left of the view in whole pixels, rounded from scrollX and scrollY by updateViewport.
     */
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
    private static short[] segmentStarts;
    private static short[] cellOffsets;
    private static short shortValue;
    private static int[] roomLinks;
    private static int roomCount;
    private static int levelIndex;
    /**
     * Record name for each save slot. Only slot 0 has one.
     */
    private static String[] resourceNames = {"gdos0"};
    /**
     * Tile sheets of the current zone's background layer. A tile number runs across them in order.
     */
    private static SpriteSheet[] layerTiles;
    /**
     * Coloured rectangles of the current zone, five shorts each, drawn before the tiles.
     */
    private static short[] byteTable;
    private static int[] layerWidths;
    /**
     * Tile numbers of the background layer, one signed byte per cell, row by row.
     */
    private static byte[] layerData;
    public static int groundLevel;
    private static int clipHeight;
    /**
     * Layer description read by drawTileLayer: [0] columns, [1] rows, [2] pixel width, [3] pixel
     * height, [4] and [5] set to 16384 whenever the array is built, and [6] the zone's layer
     * flags.
     */
    private static int[] layerOffsets = {0, 0, 0, 0, 16384, 16384, 0};
    /**
     * Zone column and row read from the save slot. Main state 40 places a continued game there.
     */
    public static int respawnRoom;
    public static int respawnDoor;
    private static DataInputStream dataStream;
    private static int doorX;
    private static int doorY;
    private static int doorTarget;
    private static boolean doorOpen;
    /**
     * Sheet that the player animations in spriteSet draw from.
     */
    private static SpriteSheet backgroundTile;
    /**
     * Player animations, one per pair in ObjectTables.spriteIds. currentAnim selects one, and
     * animCursor is its encoded cell.
     */
    private static TileMap[] spriteSet;
    private static int currentAnim;
    private static int animCursor;
    private static int playerAction;
    private static int playerActionTime;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerGround;
    /**
     * Facing, 1 or -1. The handlers also multiply horizontal speeds and weapon box offsets by it.
     */
    public static int direction;
    private static int playerWidth;
    private static int playerHeight;
    private static int playerOffsetX;
    private static int playerOffsetY;
    private static int playerTargetX;
    private static int playerTargetY;
    /**
     * Player position in whole pixels inside the current zone, rounded from worldX and worldY.
     */
    private static int playerX;
    private static int playerY;
    private static int playerPrevX;
    private static int playerPrevY;
    public static int money;
    public static int experience;
    /**
     * Two-int camera target holding the player's world position in 16.16, refreshed by
     * syncPosition.
     */
    private static int[] cameraPos;
    /**
     * Player speed in 16.16 pixels per second. Each play frame adds frameTime times this speed to
     * the world position.
     */
    public static int velocityX;
    public static int velocityY;
    private static int invincibleTime;
    private static int knockbackTime;
    private static int knockbackDir;
    private static int attackTime;
    /**
     * True while the player stands on floor. Gravity is not applied while it is set.
     */
    public static boolean onGround;
    /**
     * Set by a landing faster than 240 pixels per second. handleActionInput turns it into action
     * 18 once the player is grounded.
     */
    private static boolean dead;
    /**
     * Set when a vertical hit happens in modes 14 or 17, where moveAndCollide leaves onGround and
     * the speed alone.
     */
    private static boolean pendingJump;
    /**
     * Suppresses gravity. Actions 16 and 22 set it, and action 19 clears it in airborne modes.
     */
    private static boolean frozen;
    private static int airTime;
    /**
     * Milliseconds since the last turn in mode 5. handleMoveInput ignores mode 5 input until it
     * reaches 130.
     */
    private static int turnTicks;
    private static boolean hurt;
    /**
     * Row of ObjectTables.layoutTables that selects weapon sheets, animations and hit tables. It
     * is reset to 0 whenever no special phase runs.
     */
    private static int weaponIndex;
    /**
     * Front and back weapon sheets per layoutTables row, null where the table holds -1.
     */
    private static SpriteSheet[] frameSpriteSetA;
    private static SpriteSheet[] backTiles;
    private static TileMap[][] frontSprites;
    private static TileMap[][] backSprites;
    /**
     * Cell cursor of the weapon animation shown during special phases.
     */
    private static int animFrame;
    /**
     * Milliseconds left during which damagePlayer ignores hits.
     */
    private static int hitCooldown;
    public static boolean playerHit;
    public static boolean playerHidden;
    /**
     * Six base stats set by resetStats. frameSeq refers to the same array.
     */
    private static int[] baseStats;
    /**
     * Energy in 16.16. maxEnergy is in whole units, so full energy is maxEnergy << 16.
     */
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
     * Ints per popup slot: state, kind, x, y and age, then four digit frames.
     */
    private static int slotStride = 5 + 4;
    private static int stateIdle = 0;
    private static int stateActive = 1;
    private static int stateDone = 2;
    /**
     * Sheet holding the digit frames 0 to 9 and the popup prefix frames 40 and 41.
     */
    private static SpriteSheet hudSprite;
    private static SpriteSheet hudFrame;
    /**
     * HUD energy bar length in 16.16 pixels, up to 39 pixels. It eases toward the energy ratio.
     */
    private static int barWidth;
    /**
     * HUD digit frames, with -1 after the last digit.
     */
    private static int[] hudDigits;
    private static int hitCount;
    /**
     * Eight popup slots of slotStride ints each.
     */
    private static int[] popups;
    private static final int[] menuResourceIds = {16777229, 16777230};
    private static int[] menuItems;
    private static int menuSelection;
    private static int menuVisibleRows = 3;
    private static int menuScroll;
    /**
     * Labels of the menu on screen. menuActions holds the matching events.
     */
    private static String[] menuLabels;
    private static int[] menuValues;
    private static String[] optionLabels;
    private static int[] optionValues;
    private static String[] helpLines;
    private static int helpScroll;
    /**
     * Menu cursor animation at index 0 and scroll arrow animation at index 1, both drawn from
     * cursorImage.
     */
    private static TileMap[] menuIcons;
    private static int[] iconFrames;
    /**
     * Menu background sheet. Frame 0 is drawn at 3,3, and frames 1 and 2 are centred across the
     * screen.
     */
    private static SpriteSheet dialogSprite;
    /**
     * Milliseconds since the menu was set. It drives the PRESS ANY KEY blink.
     */
    private static int dialogTimer;
    /**
     * Title drawn at the top of list and text screens.
     */
    private static String screenTitle;
    /**
     * Map loading step in main state 10. Each update runs one step.
     */
    private static int fadeStep;
    /**
     * First list item shown in a scrolled list.
     */
    private static int listScroll;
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
    /**
     * Intro stage: 0 setup, 2 sound question, 3 and 4 splash images.
     */
    private static int introStage;
    /**
     * Milliseconds in the current intro stage, reset by setIntroStage.
     */
    private static int introTimer;
    /**
     * Splash image of intro stages 3 and 4, released in postRender.
     */
    private static Image splashImage;
    /**
     * Five pickup slots of 11 ints each, shared by spawnSprite, the play loop, drawSprites and
     * updateEntities.
     */
    private static int[] splashRows;
    private static int itemCount;
    private static int itemSelected;
    private static SpriteSheet[] enemySheets;
    private static TileMap[][] enemyAnims;
    private static Cell[][] entityGrid;
    private static int[] enemyTypes;
    private static byte[] enemyFlags;
    /**
     * The player's previous position in global 16.16 coordinates, kept so that a zone change can
     * rebuild the zone-local one.
     */
    private static int globalLastWorldX;
    private static int enemyKills;
    private static int enemyLimit;
    /**
     * Type chosen by the last randomSpawn call, or -1 when nothing spawned.
     */
    public static int spawnType;
    private static int spawnDir;
    private static int spawnTimer;
    private static int spawnDelay;
    private static long lastSpawnTime;
    private static int bossEnergy;
    private static int gridH;
    private static int gridX;
    private static int gridY;
    private static int[] gridRows;
    private static int scrollX;
    private static int scrollY;
    private static SpriteSheet hudSheet;
    private static TileMap[] hudAnims;
    private static int[] hudValues;
    private static int[] hudTargets;
    private static int effectType;
    private static int effectTimer;
    /**
     * Parent and child point pairs. Each child point is placed at its parent's position plus its
     * own offset in gridYs.
     */
    private static int[] gridXs;
    /**
     * Per-point offsets in 16.16, copied from pathCurrent each frame.
     */
    private static int[] gridYs;
    /**
     * Boss point positions in 16.16 zone coordinates, two ints per point. The anchor point follows
     * bossX and bossY.
     */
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
    /**
     * Milliseconds during which the boss ignores further damage after a hit.
     */
    private static int damageDelay = 500;
    /**
     * Start and end of the boss tween in 16.16, read each frame while flagA is set.
     */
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
    /**
     * Colour set by selectFont and applied by applyFont.
     */
    private static int textColor;
    /**
     * Mode of the font slot selected last, from colorA. Text is drawn and measured only in mode 0.
     */
    private static int currentFontMode = -1;
    private static char[] textChars;
    /**
     * System fonts created by initFonts, in the order their colorA slots appear.
     */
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
    /**
     * Shared generator behind randomInRange.
     */
    private static Random random = new Random();
    private static int[] cosTable;
    /**
     * Key values cleared by resetInput.
     */
    private static int keyPressed;
    private static int keyCode;
    private static int keyHeld;
    private static SpriteSheet fontImage;
    private static int buttonCount;
    /**
     * Soft key labels, indexed by the ids that drawSprite receives above 6.
     */
    private static String[] buttonLabels;
    private static int buttonSelection;
    /**
     * Maps soft key ids 0 to 6 to frames of the font sheet in drawSprite.
     */
    private static final byte[] keyMap;
    /**
     * Two rectangles of x, y, width and height from createViewports. render reads the first one.
     */
    private static int[] viewports;
    /**
     * View rectangle and its centre, refreshed at the end of each render and used by the next one.
     */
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
        // Identity map, so soft key id n draws font sheet frame n.
        keyMap = new byte[]{0, 1, 2, 3, 4, 5, 6};
        // Four font slots of four ints: [0] mode, where 0 means a system Font, [1] text colour,
        // [2] the style word split by initFonts into face, style and size bits.
        colorA = new int[]{0, 13684944, 73, -1, 0, 13684944, 73, -1, 0, 13684944, 73, -1, 0, 13684944, 73, -1};
        // Boss type 4 stats read as gridLinks: [0] and [1] through getStatValue, and [2] the
        // starting boss energy.
        colorB = new int[]{28, 0, 20, 2000, 2, 3};
        // Boss type 4 animations, three ints each: resource id and the second TileMap.load
        // argument. loadStage builds 21 / 3 = 7 animators from it.
        colorC = new int[]{16777221, 1, 1, 16777218, 1, 1, 16777220, 0, 1, 16777219, 1, 1, 16777222, 1, 1, 16777216, 0, 1,
                16777217, 0, 1};
        // Boss type 4 part table read as gridOrder: per part an animation index and a flag word,
        // where bit 1 draws normally, bit 2 draws mirrored and bit 4 hides.
        dirX = new int[]{0, 1, -1, 1};
        // Boss type 4 links read as gridXs: point 2, the anchor, is the parent of points 0 and 1.
        dirY = new int[]{2, 0, 2, 1};
        // Boss type 4 draw order: part 0, then part 1.
        dirZ = new int[]{0, 1};
        // Boss hit box rows of eight ints: part, box kind (1 or 2), first and last animation cell,
        // then top, left, right and bottom offsets in pixels. The second table is used while
        // animation 5 plays.
        layerTables = new int[][]{{0, 1, 0, 99, -44, -5, 4, 0, 0, 2, 0, 99, -44, -5, 4, 0},
                {0, 1, 0, 99, -44, -5, 4, 0, 0, 2, 0, 99, -44, -5, 4, 0, 1, 2, 1, 1, -41, -11, 30, -35, 1, 2, 2, 3, -39,
                6, 32, -34}};
        emptyRow = new int[0];
        // All-zero table used as the boss anchorTable, so every point offset is 0 and the parts
        // sit on the anchor.
        zOrderTable = new int[]{0, 0, 0, 0, 0, 0};
        // These arrays are shared with zOrderTable and layerTables, so scaleTables changes those
        // tables in place.
        speedTables = new int[][]{zOrderTable};
        hitboxTables = new int[][]{layerTables[0], layerTables[1]};
    }

    /**
     * Writes the settings body. loadSettings reads the same fields in the same order, and saveGame
     * puts version 6 in front of it.
     */
    private static void saveSettings(DataOutputStream stream) throws IOException {
        stream.writeBoolean(soundOn);
        stream.writeBoolean(GameScreen.isVibrateEnabled());
        for (int i = 0; i < saveData.length; i++) {
            stream.writeInt(saveData[i]);
        }
    }

    /**
     * Reads what saveSettings wrote. A record that is too short throws from the stream, and
     * setIntroStage then falls back to sound and vibration off.
     */
    private static void loadSettings(DataInputStream stream) throws IOException {
        soundOn = stream.readBoolean();
        GameScreen.setVibrateEnabled(stream.readBoolean());
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = stream.readInt();
        }
    }

    /**
     * A slot counts as saved when its first int is 1. Slots are five ints apart.
     */
    private static boolean hasSaveGame() {
        for (int i = 0; i < 3; i++) {
            if (saveData[i * 5] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the resource tables, reads the version and upsell properties, and allocates
     * saveData before setIntroStage reads the settings into it.
     */
    protected final void onStart() {
        GameScreen.setResources(ResourceNames.resourcePaths, ResourceNames.resourceTypes, ResourceNames.imageNames, ResourceNames.imageSizes);
        appVersion = new StringBuffer().append("v ").append(GameMidlet.instance.getAppProperty("MIDlet-Version")).toString();
        String upsellProperty = instance.getAppProperty("ms-upSell");
        String upsellUrlProperty = instance.getAppProperty("ms-upSellUrl");
        // Both properties must be present and non-empty for the upsell mode to be read at all.
        if (upsellProperty != null && !upsellProperty.equals("") && upsellUrlProperty != null && !upsellUrlProperty.equals("")) {
            moreGamesEnabled = Integer.parseInt(upsellProperty);
            upsellUrl = upsellUrlProperty;
        }
        if (moreGamesEnabled < 1 || moreGamesEnabled > 2) {
            moreGamesEnabled = 0;
        }
        saveData = new int[15];
        viewports = createViewports();
    }

    /**
     * Records the state only when paused during play state 50. The pending state 80 makes the next
     * update open the pause menu, and resumePending lets event 6 restore the saved state and
     * timers.
     */
    protected final void onPause() {
        GameScreen.setSoundEnabled(false);
        if (currentState == 2 && mainState == 50) {
            savedMainState = mainState;
            savedSubState = subState;
            savedMainStateTime = elapsedTicks;
            savedSubStateTime = accumulatedTicks;
            resumePending = true;
            pendingMainState = 80;
        }
    }

    protected final void onResume() {
        GameScreen.setSoundEnabled(soundOn);
        // Music is restarted on resume only on the menu screen. During play it is restarted when
        // main state 50 is entered with musicChanged set.
        if (soundOn && currentState == 1) {
            GameScreen.setSoundEnabled(true);
            GameScreen.playSfx(musicSlot, 100);
        }
    }

    /**
     * Silences sound and clears the key state kept here.
     */
    static void onScreenHidden() {
        GameScreen.setSoundEnabled(false);
        resetInput();
    }

    protected final void onInit() {
        viewports = createViewports();
    }

    /**
     * Returns two identical full-screen rectangles built from GameScreen's size at the time of the
     * call.
     */
    private static int[] createViewports() {
        int screenW = GameScreen.screenWidth;
        int screenH = GameScreen.screenHeight;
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
     * Clears the pressed, code and held key values and turns sound off.
     */
    private static void resetInput() {
        GameScreen.setSoundEnabled(false);
        keyPressed = 0;
        keyCode = -1;
        keyHeld = 0;
    }

    /**
     * Either advances the current screen or, when nextScreen is set, performs the switch and
     * returns without updating. A new screen therefore gets its first update one call after it is
     * entered. keyPressed is cleared after every normal update.
     */
    protected final void update() {
        // Converts the frame's milliseconds to 16.16 fixed-point seconds, e.g. 50 ms gives 50 *
        // 65536 / 1000 = 3276, about 0.05. The cast to long comes before the shift because an int
        // would overflow once clampedFrameTime reaches 32768.
        frameTime = ((long) clampedFrameTime << 16) / 1000L;
        if (nextScreen < 0) {
            stateSteps++;
            stateMillis += clampedFrameTime;
            switch (currentState) {
                // The first update only requests the intro screen.
                case -1:
                    nextScreen = 0;
                    break;
                case 0:
                    introTimer += clampedFrameTime;
                    // Stage 0 is set when screen 0 is entered, and its first update moves to stage
                    // 2, the sound question. Stages 3 and 4 each show a splash image for 3 seconds
                    // before the main menu.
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
                    // A pending main state is applied before updating. checkTransition compares
                    // the old mainState with the pending one, so it must run before the
                    // assignment.
                    if (pendingMainState < 0) {
                        updateGame();
                        break;
                    }
                    checkTransition();
                    mainState = pendingMainState;
                    subState = pendingSubState;
                    pendingMainState = -1;
                    pendingSubState = -1;
                    // The new state is set up and updated in the same call.
                    enterMainState();
                    updateGame();
                    break;
                default:
                    break;
            }
            keyPressed = 0;
            return;
        }
        // Screen timers restart from 0 on every switch. lastScreen lets the menu screen tell
        // whether it was reached from gameplay.
        lastScreen = currentState;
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
                    // Loads the menu background sheet. A failed load leaves it null.
                    dialogSprite = GameScreen.loadSprite(16777284, false);
                } catch (IOException ignored) {}
                clearNavStack();
                // Coming back from gameplay skips the PRESS ANY KEY screen and goes straight to
                // the main menu list.
                if (lastScreen == 2) {
                    buildMenu();
                } else {
                    setMenu(0, 0);
                }
                // Sound stays off while the menu music loads. It is switched back on only when
                // soundOn is set.
                GameScreen.setSoundEnabled(false);
                musicSlot = GameScreen.loadSfx(16777293);
                musicId = 16777293;
                if (soundOn) {
                    GameScreen.setSoundEnabled(true);
                    GameScreen.playSfx(musicSlot, -1);
                    return;
                }
                break;
            case 2:
                // Gameplay always begins with main state 10, the map index load.
                mainState = 10;
                pendingMainState = -1;
                enterMainState();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current screen over a black fill, then the soft keys, then restarts stopped music.
     * The fill and the screen use the view size stored by the previous render.
     */
    protected final void render() {
        setColor(0);
        GameScreen.graphics.fillRect(0, 0, viewWidth, viewHeight);
        switch (currentState) {
            case 0:
                switch (introStage) {
                    case 2:
                        drawScreen();
                        break;
                    case 3:
                        GameScreen.graphics.setColor(16777215);
                        GameScreen.graphics.fillRect(0, 0, viewWidth, viewHeight);
                        GameScreen.graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 4:
                        GameScreen.graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 5:
                drawScreen();
                break;
            case 2:
                switch (mainState) {
                    case 10:
                    case 20:
                    case 40:
                        GameScreen.graphics.setColor(0);
                        GameScreen.graphics.fillRect(0, 0, viewWidth, viewHeight);
                        if (loading) {
                            selectFont(1);
                            // The dot count cycles through 0 to 3, changing every 80 ms, so at
                            // elapsedTicks 250 it is 3. The text is placed by the width of LOADING
                            // alone, so the word does not move as dots are added.
                            int dots = elapsedTicks / 80 % 4;
                            String text = "LOADING";
                            for (int d = 0; d < dots; d++) {
                                text = new StringBuffer().append(text).append(".").toString();
                            }
                            drawText(text, centerX - (getTextWidth("LOADING") >> 1), centerY, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 50:
                        {
                            int savedClipX = 0;
                            int savedClipY = 0;
                            int savedClipW = 0;
                            int savedClipH = 0;
                            // When the zone is shorter than the view, drawing is clipped to the
                            // zone's height, placed at -cameraY. The old clip is restored before
                            // the HUD is drawn.
                            if (DOSMidlet.clipPlayfield) {
                                savedClipX = GameScreen.graphics.getClipX();
                                savedClipY = GameScreen.graphics.getClipY();
                                savedClipW = GameScreen.graphics.getClipWidth();
                                savedClipH = GameScreen.graphics.getClipHeight();
                                GameScreen.graphics.setClip(0, -cameraY, viewWidth, clipHeight);
                            }
                            // Drawn back to front: rectangles, tile layer, actors and pickups,
                            // layers 0 to 3, projectiles, boss parts, layer 4, then the player and
                            // its weapon.
                            if (byteTable != null) {
                                drawSpriteRects(byteTable);
                            }
                            if (layerTiles != null) {
                                drawTileLayer(layerTiles, layerOffsets, layerData, cameraX, cameraY, viewWidth, viewHeight);
                                LayerManager.flush();
                            }
                            drawEntities();
                            LayerManager.drawLayer(0);
                            LayerManager.drawLayer(1);
                            LayerManager.drawLayer(2);
                            LayerManager.drawLayer(3);
                            drawProjectiles();
                            drawBossParts();
                            LayerManager.drawLayer(4);
                            if (!playerHidden) {
                                // A flip value of 4 is passed for a left-direction player, and the
                                // same value is passed for both weapon layers.
                                int flip = direction < 0 ? 4 : 0;
                                spriteSet[currentAnim].render(animCursor, backgroundTile, playerX - cameraX, playerY - cameraY, flip);
                                // Weapon layers are drawn only in special phases, back sheet
                                // before front, both with the weapon cursor animFrame.
                                if (isSpecialPhase()) {
                                    TileMap backAnim;
                                    if ((backAnim = getCurrentSprite(true)) != null) {
                                        backAnim.render(animFrame, backTiles[weaponIndex], playerX - cameraX, playerY - cameraY, direction < 0 ? 4 : 0);
                                    }
                                    TileMap frontAnim;
                                    if ((frontAnim = getCurrentSprite(false)) != null) {
                                        frontAnim.render(animFrame, frameSpriteSetA[weaponIndex], playerX - cameraX, playerY - cameraY, direction < 0 ? 4 : 0);
                                    }
                                }
                            }
                            if (DOSMidlet.clipPlayfield) {
                                GameScreen.graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                            }
                            drawHud();
                            drawPopups();
                            break;
                        }
                    case 80:
                        drawScreen();
                        break;
                    case 100:
                        setColor(0);
                        GameScreen.graphics.fillRect(0, 0, viewWidth, viewHeight);
                        selectFont(1);
                        drawText("Congratulations!", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The viewport is read after drawing, so this frame's values serve the next render. The
        // centre and the soft key positions below already use them.
        int offset = 0 << 2;
        viewX = viewports[offset];
        viewY = viewports[++offset];
        viewWidth = viewports[++offset];
        viewHeight = viewports[++offset];
        GameScreen.setClipRect(viewX, viewY, viewWidth, viewHeight);
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        // Soft key icons or labels are drawn in the bottom corners, inside the full viewport clip.
        drawSprite(GameScreen.getSoftKey(0), 2, viewHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        drawSprite(GameScreen.getSoftKey(1), viewWidth - 2, viewHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        // Because of short-circuit evaluation, musicCheckCounter only advances while the music
        // sound is stopped (PREFETCHED). The music is replayed on every tenth such check rather than every
        // frame.
        if (GameScreen.sfxPlayers != null && musicSlot >= 0 && GameScreen.sfxPlayers[musicSlot] != null && GameScreen.sfxPlayers[musicSlot].getState() == javax.microedition.media.Player.PREFETCHED && musicCheckCounter++ % 10 == 0) {
            GameScreen.playSfx(musicSlot, 100);
        }
    }

    /**
     * Runs only when a switch is pending. It frees what the screen being left loaded and resets
     * the keys before the next update performs the switch.
     */
    protected final void postRender() {
        if (nextScreen >= 0) {
            switch (currentState) {
                case 0:
                    splashImage = null;
                    introTimer = 0;
                    break;
                case 1:
                    dialogSprite = null;
                    break;
                case 2:
                    releaseLevel();
                    break;
                default:
                    break;
            }
            GameScreen.resetKeys();
        }
    }

    /**
     * Vibrates for 500 ms only when vibration is enabled.
     */
    private static void vibrateIfEnabled() {
        if (GameScreen.isVibrateEnabled()) {
            GameScreen.vibrate(500);
        }
    }

    /**
     * Drops every level reference when gameplay is left: sprites, map tables, layer entries, stats
     * and pending states. checkTransition runs first with the current mainState and a pending
     * value that is then cleared.
     */
    private static void releaseLevel() {
        cameraPos = null;
        backgroundTile = null;
        spriteSet = null;
        frontSprites = null;
        frameSpriteSetA = null;
        backTiles = null;
        backSprites = null;
        enemySheets = null;
        enemyAnims = null;
        splashRows = null;
        hudSprite = null;
        hudFrame = null;
        segmentStarts = null;
        cellOffsets = null;
        shortValue = 0;
        clearTiles();
        LayerManager.entries = null;
        LayerManager.entryFlags = null;
        LayerManager.entryData = null;
        LayerManager.entryCount = 0;
        checkTransition();
        energy = 0;
        baseStats = null;
        maxEnergy = 0;
        pendingSubState = -1;
        pendingMainState = -1;
    }

    /**
     * Requests a main state and sub-state for the next update.
     */
    private static void requestMainState(int state, int sub) {
        pendingMainState = state;
        pendingSubState = sub;
    }

    /**
     * Resets keys, maps key action 4 for sub-state 10, and restarts the sub-state timer.
     */
    public static void setSubState(int subState) {
        GameScreen.resetKeys();
        switch (subState) {
            case 10:
                GameScreen.mapKeyAction(4);
                break;
            default:
                break;
        }
        DOSMidlet.subState = subState;
        accumulatedTicks = 0;
    }

    private static void setPendingMainState(int state) {
        pendingMainState = state;
    }

    /**
     * One-time setup for the state that update has just applied. Both state timers restart at 0
     * afterwards.
     */
    private static void enterMainState() {
        switch (mainState) {
            case 10:
                // Restarts the map loader at step 0, sub-step 0.
                fadeStep = 0;
                levelIndex = 0;
                break;
            case 20:
                // cameraPos is the two-int target that the camera follows. syncPosition keeps it
                // at the player's position.
                cameraPos = new int[2];
                enterPhase(0);
                // 130 lets a mode 5 turn be taken at once, since handleMoveInput waits for 130 ms.
                turnTicks = 130;
                direction = 1;
                frozen = false;
                hitCooldown = 0;
                onGround = true;
                dead = false;
                pendingJump = false;
                hurt = false;
                velocityX = 0;
                velocityY = 0;
                weaponIndex = 0;
                setCameraTarget(cameraPos, 0, 1, 1);
                initStats();
                // Eight popup slots. Clearing a slot's state word frees it.
                popups = new int[8 * slotStride];
                for (int i = 0; i < 8; i++) {
                    popups[slotStride * i] = 0;
                }
                // energy is 16.16 and maxEnergy is in whole units, so the ratio is 16.16 and
                // barWidth is in 16.16 pixels. Full energy 120 << 16 over 120 gives 65536, and
                // times 39 that is 39 pixels.
                barWidth = 39 * (energy / maxEnergy);
                hudDigits = new int[4];
                // Lets main state 40 run its start-of-level block once.
                finished = false;
                break;
            case 40:
                menuStep = 0;
                // The room is entered only once per level. Main state 20 resets finished to
                // false.
                if (!finished) {
                    finished = true;
                    // A new game starts with fresh stats at column 0, row 4, 32 pixels in.
                    // Otherwise the slot's column and row are loaded and the player stands 64
                    // pixels in.
                    if (newGame) {
                        playTime = 0;
                        initStats();
                        initPlayer(0, 4, 32, 79);
                        break;
                    }
                    loadSlot(activeSlot, false);
                    // Index 1 of a slot holds the play time, at saveData[slot * 5 + 1].
                    playTime = saveData[activeSlot * 5 + 1];
                    initPlayer(respawnRoom, respawnDoor, 64, 79);
                }
                break;
            case 50:
                loading = false;
                // updateViewport gives a negative cameraY only when the zone is shorter than the
                // view, and that turns on clipping in render.
                updateViewport();
                if (cameraY < 0) {
                    DOSMidlet.clipPlayfield = true;
                } else {
                    DOSMidlet.clipPlayfield = false;
                }
                // Newly acquired music starts here, once per change.
                if (soundOn && musicChanged) {
                    GameScreen.setSoundEnabled(true);
                    GameScreen.playSfx(musicSlot, 100);
                    musicChanged = false;
                }
                GameScreen.resetKeys();
                if (subState == 10) {
                    GameScreen.mapKeyAction(4);
                }
                break;
            case 80:
                // Opens the pause menu with an empty navigation stack.
                clearNavStack();
                setMenu(9, 1);
                break;
            case 100:
                GameScreen.resetKeys();
                break;
            default:
                break;
        }
        elapsedTicks = 0;
        accumulatedTicks = 0;
    }

    private static int currentSegment;
    private static String caption;
    private static boolean paused;
    private static boolean paused2;
    private static int hudX;
    private static int drawCount;
    /**
     * View edges in 16.16 zone coordinates, used to retire projectiles that leave the view.
     */
    public static int viewTopFixed;
    public static int viewLeftFixed;
    public static int viewBottomFixed;
    public static int viewRightFixed;
    private static int cellCol;
    /**
     * Stream of the map file while main state 10 reads the index.
     */
    private static DataInputStream dataInput;
    /**
     * Music id per map segment, or -1 when the segment has none.
     */
    private static int[] intTable;
    private static int segmentIndex;
    /**
     * RGB colours indexed by the fifth field of each rectangle.
     */
    private static int[] colorTable;
    /**
     * Current zone's pixel width, 16 times its column count.
     */
    public static int screenWidth;
    /**
     * Zone origin cell in the 9 by 8 screen grid. Zone-local and global positions differ by 128
     * times the column and 96 times the row in pixels.
     */
    public static int zoneColumn;
    public static int zoneRow;
    /**
     * Segment index of the current screen cell, found by the search in main state 40.
     */
    private static int lineCount;
    /**
     * Music id read from a zone record, or -1 when the zone has none.
     */
    private static int lineWidth;
    /**
     * Low five bits of the zone flags. Values 3 and 4 choose special music handling, and
     * isGameOver reports 3.
     */
    private static int gameState;
    private static boolean dirty;
    /**
     * Player action mode, set through setPhase. It selects input handling and the per-frame rules
     * in play state 50.
     */
    private static int actionMode;
    /**
     * Detail code within a mode, set by setActionCode, or -1 after enterPhase.
     */
    private static int actionCode;
    /**
     * Milliseconds in the current mode. actionTicks2 counts from the last action code instead.
     */
    private static int actionTicks;
    private static int actionTicks2;
    /**
     * Player position in whole pixels across the whole map, 128 pixels per column and 96 per row.
     */
    private static int globalX;
    private static int globalY;
    /**
     * The same global position in 16.16.
     */
    private static int globalWorldX;
    private static int globalWorldY;
    private static int globalLastWorldY;
    /**
     * Player position at the start of this frame's move, in zone-local 16.16.
     */
    private static int lastWorldX;
    private static int lastWorldY;
    /** Position X monde du joueur, en unités fines (×65536). */
    public static int worldX;
    /** Position Y monde du joueur, en unités fines (×65536). */
    public static int worldY;
    /**
     * Counts down with no floor and is reset to 0 by each attack.
     */
    private static int fireTimer;
    private static int fireCounter;
    /**
     * Gravity in 16.16 pixels per second squared: 17406352, about 265.6, or 0 while frozen or
     * grounded.
     */
    private static int gravityScale;
    /**
     * Milliseconds before another zero-damage popup may appear.
     */
    private static int blockedHitTimer;
    private static boolean dirty2;
    /**
     * Set once a hidden blocking actor has pushed the player this frame. It is cleared at the
     * start of each play frame.
     */
    public static boolean hitFlag;
    /**
     * Popup slot offsets: y at 3 and age at 4. State values are 1 for active and 2 for fading.
     */
    private static int slotYOffset = 3;
    private static int slotAge        = 4;
    private static int slotActive     = 1;
    private static int slotFading    = 2;
    /**
     * Total pixel width of the HUD digits, with one pixel of overlap per gap.
     */
    private static int hudDigitsWidth;
    /**
     * Setting names for the settings menu, shown followed by ON or OFF.
     */
    private static String[] labels;
    /**
     * Pickup sheets, one per ObjectTables.soundIds entry, and the animations drawn from them.
     */
    private static SpriteSheet[] mapTiles;
    private static TileMap[][] mapSpriteSets;
    /**
     * Cells in three groups of 35 slots: group 2 holds actors, group 1 holds cells that only take
     * and deal contact damage, and group 0 holds cells whose boxes damage groups 1 and 2.
     */
    private static Cell[][] dialogTable;
    /**
     * Two hit boxes of top, left, right and bottom pixels, at index 0 and at index 4, compared by
     * boxesOverlap.
     */
    private static int[] dialogRows;
    /**
     * Collision grid of attrWidth by mapRows bytes. Value 1 marks a solid 16-pixel tile.
     */
    private static byte[] tileMap;
    private static int attrWidth;
    private static int mapRows;
    /**
     * Y result of the last collision test, in 16.16.
     */
    public static int clampY;
    /**
     * Outputs of raycast: tile column, tile row, and the direction of the last step (0 right, 1
     * down, 2 left, 3 up, 4 none).
     */
    private static int dialogSel;
    private static int dialogCount;
    private static int dialogFlags;
    /**
     * Bit n is set once boss type n has been beaten. loadStage refuses such a boss unless it is
     * type 8.
     */
    private static int bonusScore;
    /**
     * Active boss type, 0 for none.
     */
    private static int bossType;
    /**
     * Boss position in 16.16 zone coordinates. bossPos republishes it each frame.
     */
    private static int bossX;
    private static int bossY;
    private static int[] bossPos;
    /**
     * Boss animations and their cell cursors, advanced each frame.
     */
    private static TileMap[] animators;
    private static int[] animFrames;
    private static int gridCellH;
    /**
     * Point offsets in pixels per path row, arraySize ints per row.
     */
    private static int[] anchorTable;
    /**
     * Point that follows the boss position.
     */
    private static int anchorIndex;
    /**
     * Ints per row of the point tables, two per point.
     */
    private static int arraySize;
    private static int damageCooldown;
    /**
     * Milliseconds into the boss tween.
     */
    private static int moveTimer;
    /**
     * Easing of the boss tween: 0 linear, 1 cubic ease-in, 2 cubic ease-out, 3 smoothstep.
     */
    private static int blinkTimer;
    /**
     * Set while the boss tween runs.
     */
    private static boolean flagA;
    /**
     * Enables boss updates in play state 50.
     */
    private static boolean flagB;
    /**
     * Boss parts are drawn and hit-tested only while this is set. Blinking states toggle it each
     * frame.
     */
    private static boolean flagD;
    /**
     * Current boss state, recorded at the end of changeState2.
     */
    private static int previousState;
    /**
     * Milliseconds in the current boss state.
     */
    private static int elapsed;
    private static int pathTick;
    private static int pathRow;
    /**
     * Point offsets in 16.16 at the start of the path row.
     */
    private static int[] fixedPositions;
    private static int[] pathCurrent;
    /**
     * Horizontal limits in 16.16 while bossLocked holds the boss on a path.
     */
    private static int lowerBoundX;
    private static int upperBoundX;
    private static int lockedY;
    private static boolean bossLocked;
    /**
     * Random wait of 200 to 800 ms before idle boss state 10 acts.
     */
    private static int ceilingTicks;
    /**
     * Prevents a second projectile in one visit to boss state 30.
     */
    private static boolean bonusAwarded;
    /**
     * Jump arc of boss states 50 to 70: itemY is the horizontal span (±112 pixels), itemW the peak
     * height (-48 pixels) and itemH the duration (1200 ms).
     */
    private static int itemY;
    private static int itemW;
    private static int itemH;
    /**
     * Boss facing, 1 or -1.
     */
    private static int bossDirection;
    /**
     * Milliseconds of soft key 5 blinking. It counts down to 0 each play frame.
     */
    private static int cooldownB;

    /** Met à jour une frame selon l'état principal : chargement par étapes, entrée dans l'écran, jeu, menu. */
    private static void updateGame() {
        elapsedTicks += clampedFrameTime;
        accumulatedTicks += clampedFrameTime;

        switch (mainState) {
        // Loader, one step per update. Steps 2, 4 and 5 only advance. An exception leaves fadeStep
        // unchanged, so the same step runs again on the next update.
        case 10:
            try {
                boolean done = false;
                switch (fadeStep) {
                case 0:
                    {
                        loading = true;
                        musicId = -1;
                        boolean sectionDone;
                        switch (levelIndex) {
                        // Sub-step 0 opens the map and reads the segment count, sub-step 1 reads
                        // one segment per update, and sub-step 2 closes the stream.
                        case 0: {
                            dataInput = GameScreen.openStream("gamemap.gamemap");
                            // One offset per screen cell in a grid 9 wide and 8 tall. Each holds
                            // the stream offset of the zone record covering that cell.
                            cellOffsets = new short[72];
                            int segmentCount = dataInput.readUnsignedByte();
                            // shortValue follows the byte position in the stream: one per byte
                            // read and 3 per packed int.
                            shortValue++;
                            segmentStarts = new short[segmentCount];
                            intTable = new int[segmentCount];
                            segmentIndex = 0;
                            levelIndex++;
                            sectionDone = false;
                        } break;

                        case 1: {
                            // Mémorise le décalage de chaque segment et des zones qu'il couvre dans la grille 9 x 8
                            segmentStarts[segmentIndex] = shortValue;
                            int segment = segmentIndex;
                            int segmentFlags = dataInput.readUnsignedByte();
                            shortValue++;
                            // With flag 0x20 the segment carries its own music id. Otherwise -1
                            // is stored, and on screen entry -1 releases the current music instead
                            // of acquiring one.
                            if ((segmentFlags & 0x20) != 0)
                            {
                                intTable[segment] = GameScreen.readPackedInt(dataInput);
                                shortValue += 3;
                            } else
                            {
                                intTable[segment] = -1;
                            }
                            int zoneCount = dataInput.readUnsignedByte();
                            shortValue++;
                            for (int zone = 0; zone < zoneCount; zone++)
                            {
                                int zoneFlags = dataInput.readUnsignedByte();
                                int zoneX = dataInput.readUnsignedByte();
                                int zoneY = dataInput.readUnsignedByte();
                                int zoneW = dataInput.readUnsignedByte();
                                int zoneH = dataInput.readUnsignedByte();
                                // Example: a zone at x 2, y 1, 2 wide and 1 tall stores its offset
                                // in cells 1 * 9 + 2 = 11 and 12.
                                for (int row = zoneY; row < zoneY + zoneH; row++)
                                {
                                    for (int col = zoneX; col < zoneX + zoneW; col++)
                                    {
                                        cellOffsets[row * 9 + col] = shortValue;
                                    }
                                }
                                // The five header bytes are counted only after the offset is
                                // stored, so each cell points at the first header byte.
                                shortValue += 5;
                                // Values are only skipped here. Main state 40 reads them again
                                // from the stored offset.
                                if ((zoneFlags & 0x20) != 0)
                                {
                                    GameScreen.readPackedInt(dataInput);
                                    shortValue += 3;
                                }
                                // Packed values are skipped in the order main state 40 reads them:
                                // 0x80, 0x40, 0x10, 0x80 again, then 0x20, so both byte counts
                                // agree.
                                int layerFlags = dataInput.readUnsignedByte();
                                shortValue++;
                                if ((layerFlags & 0x80) != 0)
                                {
                                    GameScreen.readPackedInt(dataInput);
                                    shortValue += 3;
                                }
                                if ((layerFlags & 0x40) != 0)
                                {
                                    GameScreen.readPackedInt(dataInput);
                                    shortValue += 3;
                                }
                                if ((layerFlags & 0x10) != 0)
                                {
                                    GameScreen.readPackedInt(dataInput);
                                    shortValue += 3;
                                }
                                if ((layerFlags & 0x80) != 0)
                                {
                                    GameScreen.readPackedInt(dataInput);
                                    shortValue += 3;
                                }
                                if ((layerFlags & 0x20) != 0)
                                {
                                    GameScreen.readPackedInt(dataInput);
                                    shortValue += 3;
                                }
                            }

                            // After the last segment, the loader moves to sub-step 2.
                            if (segmentIndex == segmentStarts.length - 1)
                            {
                                levelIndex++;
                            } else
                            {
                                segmentIndex++;
                            }
                            sectionDone = false;
                        } break;

                        case 2: {
                            dataInput.close();
                            GameScreen.finishLoad();
                            sectionDone = true;
                        } break;

                        default:
                            sectionDone = false;
                            break;
                        }
                        // fadeStep stays at 0 until sub-step 2 reports the section done.
                        if (!sectionDone)
                        {
                            fadeStep--;
                        }
                        fadeStep++;
                    }
                    break;

                case 1: {
                    DataInputStream stream;
                    // Colour table: a count byte, then three bytes per entry. Bytes 0x10, 0x20 and
                    // 0x30 give 0x102030.
                    int colorCount = (stream = GameScreen.openResourceStream(50331668)).readUnsignedByte();
                    colorTable = new int[colorCount];
                    for (int k4 = 0; k4 < colorCount; k4++)
                    {
                        colorTable[k4] = ((0 | stream.readUnsignedByte() << 16) | stream.readUnsignedByte() << 8) | stream.readUnsignedByte();
                    }

                    stream.close();
                    fadeStep++;
                } break;

                case 3:
                    {
                        // Allocates the pickup slots, then loads one pickup sheet and its
                        // animations per ObjectTables.soundIds entry.
                        initSprites();
                        mapTiles = new SpriteSheet[ObjectTables.soundIds.length];
                        for (int i4 = 0; i4 < mapTiles.length; i4++)
                        {
                            mapTiles[i4] = GameScreen.loadSprite(ObjectTables.soundIds[i4], false);
                        }

                        mapSpriteSets = new TileMap[mapTiles.length][];
                        for (int j4 = 0; j4 < mapSpriteSets.length; j4++)
                        {
                            // spriteInfo rows hold pairs: the animation id, then a value that
                            // updateEntities adds as energy when a type 0 pickup is taken.
                            mapSpriteSets[j4] = new TileMap[ObjectTables.spriteInfo[j4].length / 2];
                            for (int l4 = 0; l4 < mapSpriteSets[j4].length; l4++)
                            {
                                mapSpriteSets[j4][l4] = TileMap.load(ObjectTables.spriteInfo[j4][l4 * 2], ObjectTables.flagBytes[j4]);
                            }

                        }

                        fadeStep++;
                    }
                    break;
                case 6:
                    // HUD frame and digit sheets, then the actor pool.
                    hudFrame = GameScreen.loadSprite(16777282, false);
                    hudSprite = GameScreen.loadSprite(16777283, false);
                    Actor.initActors();
                    fadeStep++;
                    break;
                case 7:
                    backgroundTile = GameScreen.loadSprite(16777287, false);
                    // One player animation per pair of ObjectTables.spriteIds: the id and the
                    // second TileMap.load argument.
                    spriteSet = new TileMap[ObjectTables.spriteIds.length / 2];
                    for (int i5 = 0; i5 < spriteSet.length; i5++)
                    {
                        spriteSet[i5] = TileMap.load(ObjectTables.spriteIds[i5 * 2], ObjectTables.spriteIds[i5 * 2 + 1]);
                    }

                    frameSpriteSetA = new SpriteSheet[ObjectTables.layoutTables.length];
                    backTiles = new SpriteSheet[ObjectTables.layoutTables.length];
                    for (int j5 = 0; j5 < frameSpriteSetA.length; j5++)
                    {
                        // Each layoutTables[j][0] row is laid out: [0] a type tested during input,
                        // [1] front sheet id, [2] back sheet id, [3] the second TileMap.load
                        // argument, then front/back map ids at [4 + 2i] and [5 + 2i] for i 0..2. A
                        // value of -1 leaves the slot null.
                        if (ObjectTables.layoutTables[j5][0][1] != -1)
                        {
                            frameSpriteSetA[j5] = GameScreen.loadSprite(ObjectTables.layoutTables[j5][0][1], false);
                        } else
                        {
                            frameSpriteSetA[j5] = null;
                        }
                        if (ObjectTables.layoutTables[j5][0][2] != -1)
                        {
                            backTiles[j5] = GameScreen.loadSprite(ObjectTables.layoutTables[j5][0][2], false);
                        } else
                        {
                            backTiles[j5] = null;
                        }
                    }

                    frontSprites = new TileMap[ObjectTables.layoutTables.length][3];
                    backSprites = new TileMap[ObjectTables.layoutTables.length][3];
                    for (int l5 = 0; l5 < frontSprites.length; l5++)
                    {
                        for (int i6 = 0; i6 < frontSprites[l5].length; i6++)
                        {
                            if (ObjectTables.layoutTables[l5][0][4 + i6 * 2] != -1)
                            {
                                frontSprites[l5][i6] = TileMap.load(ObjectTables.layoutTables[l5][0][4 + i6 * 2], ObjectTables.layoutTables[l5][0][3]);
                            } else
                            {
                                frontSprites[l5][i6] = null;
                            }
                            if (ObjectTables.layoutTables[l5][0][4 + i6 * 2 + 1] != -1)
                            {
                                backSprites[l5][i6] = TileMap.load(ObjectTables.layoutTables[l5][0][4 + i6 * 2 + 1], ObjectTables.layoutTables[l5][0][3]);
                            } else
                            {
                                backSprites[l5][i6] = null;
                            }
                        }

                    }

                    // The last step ends loading, and main state 20 is requested.
                    done = true;
                    break;

                default:
                    fadeStep++;
                    break;
                }

                if (done)
                {
                    setPendingMainState(20);
                }
            }
            catch (Exception exception) {}
            break;

        // Player setup happens in enterMainState, so this state passes straight on to 40.
        case 20:
            setPendingMainState(40);
            break;

        // Loads the screen cell under the player over two updates. enterMainState resets menuStep
        // to 0 on each entry.
        case 40:
            try {
                // Each screen cell is 128 x 96. Example: globalX 300 and globalY 200 give column 2,
                // row 2, so index 2 * 9 + 2 = 20 in cellOffsets.
                int col = globalX / 128;
                int row = globalY / 96;
                switch (menuStep) {
                case 0:
                    try {
                        // Fresh entity tables and projectile pool for the new screen.
                        dialogTable = new Cell[3][35];
                        dialogRows = new int[8];
                        Unit.resetPool();
                        initSprites();
                        int segment;
                        // Finds the segment holding the cell by stopping at the first segment
                        // whose next start is not below the cell's offset. Starts 1, 40 and 90
                        // with offset 50 give segment 1.
                        for (segment = 0; segment < segmentStarts.length - 1 && cellOffsets[row * 9 + col] > segmentStarts[segment + 1]; segment++) {}
                        if (segment >= segmentStarts.length)
                        {
                            segment = segmentStarts.length - 1;
                        }
                        lineCount = segment;
                    }
                    catch (Exception exception3) {}
                    break;

                case 1:
                    try {
                        (dataStream = GameScreen.openStream("gamemap.gamemap")).skipBytes(cellOffsets[row * 9 + col]);
                        int screenFlags;
                        // The first four bytes of the zone record are its flags, its column and
                        // its row, so zoneColumn and zoneRow hold the zone's origin cell. The next
                        // two bytes (width and height) are read only to move past them.
                        gameState = (screenFlags = dataStream.readUnsignedByte()) & 0x1f;
                        zoneColumn = dataStream.readUnsignedByte();
                        zoneRow = dataStream.readUnsignedByte();
                        dataStream.readUnsignedByte();
                        dataStream.readUnsignedByte();
                        musicChanged = false;
                        // gameState 4 keeps the current music slot and marks no music held.
                        // gameState 3 always acquires the fixed resource. Otherwise the zone's own
                        // handle (flag 0x20) or the segment's handle is used.
                        if (gameState == 4)
                        {
                            musicId = -1;
                            GameScreen.release(false);
                            GameScreen.reuse(musicSlot);
                        } else
                        if (gameState == 3)
                        {
                            GameScreen.release(false);
                            musicId = 16777294;
                            musicSlot = GameScreen.acquire(16777294);
                        } else
                        if ((screenFlags & 0x20) != 0)
                        {
                            // The music is re-acquired only when its id differs or none is held, and
                            // musicChanged is set only in that case.
                            if ((lineWidth = GameScreen.readPackedInt(dataStream)) != musicId || musicId == -1)
                            {
                                musicId = lineWidth;
                                musicSlot = GameScreen.acquire(lineWidth);
                                musicChanged = true;
                            }
                        } else
                        {
                            lineWidth = -1;
                            if (intTable[lineCount] != musicId || musicId == -1)
                            {
                                if (intTable[lineCount] == -1)
                                {
                                    GameScreen.release(false);
                                    musicId = -1;
                                } else
                                {
                                    musicId = intTable[lineCount];
                                    musicSlot = GameScreen.acquire(intTable[lineCount]);
                                    musicChanged = true;
                                }
                            }
                        }
                        int layerFlags;
                        // With 0x80 set, two handles follow: the first is the tile layer, the
                        // second the collision grid.
                        if (((layerFlags = dataStream.readUnsignedByte()) & 0x80) != 0)
                        {
                            int handle = GameScreen.readPackedInt(dataStream);
                            DataInputStream stream;
                            // Tile layer resource: columns, rows, sheet count, packed sheet ids,
                            // then one byte per cell.
                            int cols = (stream = GameScreen.openResourceStream(handle)).readUnsignedByte();
                            int rows = stream.readUnsignedByte();
                            int[] offsets;
                            (offsets = new int[7])[0] = cols;
                            offsets[1] = rows;
                            offsets[4] = 16384;
                            offsets[5] = 16384;
                            int tileCount;
                            SpriteSheet[] sheets = new SpriteSheet[tileCount = stream.readUnsignedByte()];
                            // layerOffsets takes the tile size from frame 0 of the last sheet (16
                            // with no sheets), while screenWidth and clipHeight assume 16. 20
                            // columns and 6 rows give 320 by 96 pixels.
                            int tileW = 16;
                            int tileH = 16;
                            for (int t = 0; t < tileCount; t++)
                            {
                                sheets[t] = GameScreen.loadSprite(GameScreen.readPackedInt(stream), false);
                                tileW = sheets[t].getFrameWidth(0);
                                tileH = sheets[t].getFrameHeight(0);
                            }
                            offsets[2] = cols * tileW;
                            offsets[3] = rows * tileH;
                            byte[] cells = new byte[cols * rows];
                            layerTiles = sheets;
                            layerData = cells;
                            layerOffsets = offsets;
                            screenWidth = cols << 4;
                            clipHeight = rows << 4;
                            stream.readFully(cells);
                            stream.close();
                        }
                        // Rectangle resource: a count, then x, y, width and height as unsigned
                        // shorts and a colour index byte per entry.
                        if ((layerFlags & 0x40) != 0)
                        {
                            int handle = GameScreen.readPackedInt(dataStream);
                            DataInputStream stream;
                            int entryCount;
                            short[] entries = new short[(entryCount = (stream = GameScreen.openResourceStream(handle)).readUnsignedByte()) * 5];
                            for (int e = 0; e < entryCount; e++)
                            {
                                entries[e * 5] = (short) stream.readUnsignedShort();
                                entries[e * 5 + 1] = (short) stream.readUnsignedShort();
                                entries[e * 5 + 2] = (short) stream.readUnsignedShort();
                                entries[e * 5 + 3] = (short) stream.readUnsignedShort();
                                entries[e * 5 + 4] = (short) stream.readUnsignedByte();
                            }
                            stream.close();
                            byteTable = entries;
                        }
                        // The 0x10 handle is read only to keep the stream in step.
                        if ((layerFlags & 0x10) != 0)
                        {
                            GameScreen.readPackedInt(dataStream);
                        }
                        if ((layerFlags & 0x80) != 0)
                        {
                            int handle = GameScreen.readPackedInt(dataStream);
                            DataInputStream stream;
                            // A grid of attrWidth * mapRows bytes follows its two size bytes.
                            attrWidth = (stream = GameScreen.openResourceStream(handle)).readUnsignedByte();
                            mapRows = stream.readUnsignedByte();
                            tileMap = new byte[attrWidth * mapRows];
                            stream.readFully(tileMap);
                            stream.close();
                        }
                        // Object resource: markers of x, y and type, then paths. Types up to 49
                        // create actors, and types 50 to 69 control the boss.
                        if ((layerFlags & 0x20) != 0)
                        {
                            int handle = GameScreen.readPackedInt(dataStream);
                            DataInputStream stream;
                            int objectCount = (stream = GameScreen.openResourceStream(handle)).readUnsignedByte();
                            for (int obj = 0; obj < objectCount; obj++)
                            {
                                short x = stream.readShort();
                                short y = stream.readShort();
                                short type;
                                // Only type 7 and types 39 to 43 create actors. For actors with
                                // variants, types 39 to 43 become variants 1 to 5.
                                if ((type = (short) stream.readUnsignedByte()) <= 49)
                                {
                                    int kind = -1;
                                    switch (type) {
                                    case 7:
                                        kind = 1;
                                        break;
                                    case 39:
                                    case 40:
                                    case 41:
                                    case 42:
                                    case 43:
                                        kind = 9;
                                        break;
                                    default:
                                        break;
                                    }
                                    Actor actor;
                                    if (kind >= 0 && (actor = Actor.spawn(kind, x, y, 0, 0)) != null)
                                    {
                                        if (actor.hasVariants())
                                        {
                                            actor.variant = type - 38;
                                        }
                                        actor.start();
                                    }
                                } else
                                if (type <= 69)
                                {
                                    // Marker 61 starts boss type 4, and marker 63 starts boss type
                                    // 8.
                                    switch (type) {
                                    case 61:
                                        loadStage(4);
                                        break;
                                    case 63:
                                        loadStage(8);
                                        break;
                                    default:
                                        break;
                                    }
                                    // Any marker type from 50 to 69 places the boss at its
                                    // position in 16.16 and clears the lock, even when no event is
                                    // triggered.
                                    bossX = x << 16;
                                    bossY = y << 16;
                                    bossLocked = false;
                                }
                            }
                            // Each path gives a point count, x and y pairs, then a type. Only
                            // points 0 and 1 are read, so a path needs two points. With fewer,
                            // points[2] throws and the outer catch ends this screen's loading.
                            int pathCount = stream.readUnsignedByte();
                            for (int path = 0; path < pathCount; path++)
                            {
                                int pointCount;
                                int[] points = new int[(pointCount = stream.readUnsignedByte()) << 1];
                                for (int p = 0; p < pointCount; p++)
                                {
                                    points[p << 1] = stream.readShort();
                                    points[(p << 1) + 1] = stream.readShort();
                                }
                                int type;
                                if ((type = stream.readUnsignedByte()) <= 49)
                                {
                                    int x1 = points[0];
                                    int x2 = points[2];
                                    int y = points[1];
                                    int kind = -1;
                                    switch (type) {
                                    case 12:
                                        kind = 0;
                                        break;
                                    case 23:
                                        kind = 2;
                                        break;
                                    case 26:
                                        kind = 3;
                                        break;
                                    default:
                                        break;
                                    }
                                    // Actors of kinds 0, 2 and 3 patrol between the path's two x
                                    // values, passed lower one first.
                                    if (kind >= 0)
                                    {
                                        Actor actor;
                                        if (x1 < x2)
                                        {
                                            actor = Actor.spawn(kind, 0, y, x1, x2);
                                        } else
                                        {
                                            actor = Actor.spawn(kind, 0, y, x2, x1);
                                        }
                                        if (actor != null)
                                        {
                                            actor.start();
                                        }
                                    }
                                } else
                                if (type <= 69)
                                {
                                    int x1 = points[0];
                                    int x2 = points[2];
                                    int y = points[1];
                                    boolean locked = false;
                                    // Paths 60, 61 and 62 start boss types 1, 6 and 5. loadStage
                                    // returns false for a beaten boss or a failed load.
                                    switch (type) {
                                    case 60:
                                        locked = loadStage(1);
                                        break;
                                    case 61:
                                        locked = loadStage(6);
                                        break;
                                    case 62:
                                        locked = loadStage(5);
                                        break;
                                    default:
                                        break;
                                    }
                                    // When the trigger reports true, the boss is held on the
                                    // path's horizontal span at its y and starts at the lower
                                    // bound.
                                    if (locked)
                                    {
                                        lockedY = y << 16;
                                        if (x1 < x2)
                                        {
                                            lowerBoundX = x1 << 16;
                                            upperBoundX = x2 << 16;
                                        } else
                                        {
                                            lowerBoundX = x2 << 16;
                                            upperBoundX = x1 << 16;
                                        }
                                        bossX = lowerBoundX;
                                        bossY = lockedY;
                                        bossLocked = true;
                                    }
                                }
                            }
                            stream.close();
                        }
                        // The zone's layer flags end up in slot 6 of layerOffsets.
                        layerOffsets[6] = layerFlags;
                        dataStream.close();
                        // Converts global coordinates into zone-local ones by subtracting the zone
                        // origin, with screens 128 x 96. Example: zone column 2 and globalX 300 give
                        // playerX 300 - 256 = 44.
                        playerX = globalX - (zoneColumn << 7);
                        playerY = globalY - zoneRow * 96;
                        worldX = globalWorldX - (zoneColumn << 7 << 16);
                        worldY = globalWorldY - (zoneRow * 96 << 16);
                        // globalLastWorldX and globalLastWorldY hold the previous position in global
                        // coordinates (zone origin added back each play frame), so the zone-local
                        // previous position can be rebuilt for the new zone.
                        lastWorldX = globalLastWorldX - (zoneColumn << 7 << 16);
                        lastWorldY = globalLastWorldY - (zoneRow * 96 << 16);
                        // Camera target and collision are brought up to date in the new zone
                        // before play resumes.
                        syncPosition();
                        moveAndCollide();
                    }
                    catch (Exception exception4) {}
                    break;

                default:
                    break;
                }
                // After step 1 the load ends. Every zone except the one whose origin is column 0,
                // row 4 is saved to the active slot on entry.
                if (menuStep == 1)
                {
                    GameScreen.finishLoad();
                    if (zoneColumn == 0 && zoneRow == 4)
                    {
                        requestMainState(50, 10);
                        break;
                    }
                    saveSlot(activeSlot);
                    requestMainState(50, 10);
                    break;
                }
                menuStep++;
            }
            catch (Exception exception1) { }
            break;

        case 50:
            switch (subState) {
            case 10:
                {
                    // Key action 4 pauses the game.
                    if (GameScreen.lastKey == 4)
                    {
                        setPendingMainState(80);
                    }
                    // Each active actor records its previous position, advances any tween toward
                    // destX and destY, then runs its own update.
                    for (int k6 = 0; k6 < Actor.actors.length; k6++)
                    {
                        if (Actor.actors[k6].active)
                        {
                            Actor actor;
                            (actor = Actor.actors[k6]).prevPos[0] = actor.posX;
                            actor.prevPos[1] = actor.posY;
                            if (actor.moving)
                            {
                                actor.moveTime += clampedFrameTime;
                                // At the end of a tween, the actor lands exactly on the
                                // destination pixel.
                                if (actor.moveTime >= actor.moveLength)
                                {
                                    actor.posX = actor.destX << 16;
                                    actor.posY = actor.destY << 16;
                                    actor.moving = false;
                                } else
                                {
                                    int dx = actor.destX - actor.fromX;
                                    int dy = actor.destY - actor.fromY;
                                    int progress = 0;
                                    switch (actor.easeMode)
                                    {
                                    case 0:
                                        // progress is the fraction done in 16.16. Example: 250 of
                                        // 1000 gives 16384, so a move from x 10 to x 30 is at 10 +
                                        // 20 * 0.25 = 15 units.
                                        progress = (actor.moveTime << 16) / actor.moveLength;
                                        break;

                                    case 1:
                                        // smoothstep receives time and duration in 16.16 and
                                        // returns the eased fraction in 16.16.
                                        progress = (int) smoothstep(actor.moveTime << 16, actor.moveLength << 16);
                                        break;

                                    default:
                                        break;
                                    }
                                    // dx is in pixels and progress in 16.16, so the product is a
                                    // 16.16 offset.
                                    actor.posX = (actor.fromX << 16) + dx * progress;
                                    actor.posY = (actor.fromY << 16) + dy * progress;
                                }
                            }
                            actor.update();
                        }
                    }

                    // Boss update order: tween, point offsets, point positions, animations, state
                    // machine, then clamps.
                    if (bossType != 0 && flagB)
                    {
                        if (flagA)
                        {
                            // moveTimer runs on from wherever it was started, and at the end the
                            // boss lands exactly on endX, endY with flagA cleared.
                            if ((moveTimer += clampedFrameTime) >= bonusTimer)
                            {
                                bossX = endX;
                                bossY = endY;
                                flagA = false;
                            } else
                            {
                                // blinkTimer picks the easing of the fraction t: 0 gives t, 1
                                // gives t cubed, 2 gives 3t - 3t² + t³, and 3 gives smoothstep. At
                                // t = 0.5, case 2 gives 1.5 - 0.75 + 0.125 = 0.875.
                                int fraction = 0;
                                switch (blinkTimer)
                                {
                                case 0:
                                    fraction = (moveTimer << 16) / bonusTimer;
                                    break;

                                case 1:
                                    {
                                        long progress = moveTimer << 16;
                                        long duration = bonusTimer << 16;
                                        if (progress < 0L)
                                        {
                                            fraction = 0;
                                        } else
                                        {
                                            long t = (progress << 16) / duration;
                                            fraction = (int) ((t * t >> 16) * t >> 16);
                                        }
                                        break;
                                    }

                                case 2:
                                    {
                                        long progress = moveTimer << 16;
                                        long duration = bonusTimer << 16;
                                        long eased;
                                        if (progress < 0L)
                                        {
                                            eased = 0L;
                                        } else
                                        {
                                            long t = (progress << 16) / duration;
                                            long t2 = t * t >> 16;
                                            long t3 = t2 * t >> 16;
                                            eased = 3L * t - 3L * t2 + t3;
                                        }
                                        fraction = (int) eased;
                                        break;
                                    }

                                case 3:
                                    fraction = (int) smoothstep(moveTimer << 16, bonusTimer << 16);
                                    break;

                                default:
                                    break;
                                }
                                // endX - startX is 16.16, so it is shifted to pixels before being
                                // multiplied by the 16.16 fraction.
                                int offsetX = fraction * (endX - startX >> 16);
                                int offsetY = fraction * (endY - startY >> 16);
                                bossX = startX + offsetX;
                                bossY = startY + offsetY;
                            }
                        }
                        // Point offsets move from fixedPositions toward row pathRow of
                        // anchorTable, with row 0 as the control. easeValue with a step count of 0
                        // returns the target whenever pathTick is 0 or more, so the offsets jump
                        // to the row at once.
                        pathTick += clampedFrameTime;
                        for (int k8 = 0; k8 < pathCurrent.length; k8 += 2)
                        {
                            int k9 = fixedPositions[k8];
                            int l11 = fixedPositions[k8 + 1];
                            int i13 = anchorTable[pathRow * arraySize + k8] << 16;
                            int j14 = anchorTable[pathRow * arraySize + k8 + 1] << 16;
                            int k14 = anchorTable[0 * arraySize + k8] << 16;
                            int l14 = anchorTable[0 * arraySize + k8 + 1] << 16;
                            int i15 = easeValue(k9, i13, k14, pathTick, 0);
                            int j15 = easeValue(l11, j14, l14, pathTick, 0);
                            pathCurrent[k8] = i15;
                            pathCurrent[k8 + 1] = j15;
                        }

                        // The offsets feed gridYs, which the chain below adds to each parent's
                        // position.
                        for (int k8 = 0; k8 < pathCurrent.length; k8 += 2)
                        {
                            gridYs[k8] = pathCurrent[k8];
                            gridYs[k8 + 1] = pathCurrent[k8 + 1];
                        }

                        gridCellH += clampedFrameTime;
                        // The anchor point follows the boss position, and every chained point
                        // hangs off it.
                        gridSizes[anchorIndex << 1] = bossX;
                        gridSizes[(anchorIndex << 1) + 1] = bossY;
                        // Chaque paire de gridXs relie un point parent à un point enfant décalé de gridYs
                        for (int k8 = 0; k8 != gridXs.length; k8 += 2)
                        {
                            // With gridXs {2, 0, 2, 1}, points 0 and 1 both take point 2's
                            // position plus their own offsets.
                            int parent = gridXs[k8] << 1;
                            int child = gridXs[k8 + 1] << 1;
                            gridSizes[child] = gridSizes[parent] + gridYs[child];
                            gridSizes[child + 1] = gridSizes[parent + 1] + gridYs[child + 1];
                        }

                        for (int l10 = 0; l10 < animators.length; l10++)
                        {
                            animFrames[l10] = animators[l10].advance(animFrames[l10], clampedFrameTime);
                        }

                        elapsed += clampedFrameTime;
                        if ((damageCooldown -= clampedFrameTime) <= 0)
                        {
                            damageCooldown = 0;
                        }
                        // States shared by all boss types: 3 moves straight to 4, 4 lasts 2.5
                        // seconds before 5, and 7 blinks the parts every update for a second
                        // before 2.
                        switch (previousState) {
                        case 3:
                            changeState2(4);
                            break;

                        case 4:
                            if (elapsed > 2500)
                            {
                                changeState2(5);
                            }
                            break;

                        case 7:
                            flagD = !flagD;
                            changeStateIfElapsed(1000, 2);
                            break;

                        default:
                            break;
                        }
                        // State 4 blinks after its first 100 ms and has no break, so it also runs
                        // the per-type logic. State 5 clears the boss.
                        switch (previousState) {
                        case 4:
                            if (elapsed > 100)
                            {
                                flagD = !flagD;
                            }
                        default:
                            // Type 4 states: 10 waits ceilingTicks, then attacks when close, jumps
                            // away from a nearby edge, or otherwise picks 110 one time in four and
                            // 80 the rest. 20 to 40 attack with animation 6, 50 to 70 jump, 80 to
                            // 100 back off, and 110 to 130 play animation 5.
                            switch (bossType) {
                            case 4:
                                switch (previousState) {
                                case 2:
                                    changeState2(10);
                                    break;

                                case 6:
                                    changeState2(10);
                                    break;

                                case 7:
                                    changeState2(2);
                                    break;

                                case 10:
                                    if (elapsed > ceilingTicks)
                                    {
                                        if (!isFarFromTarget())
                                        {
                                            changeState2(20);
                                            break;
                                        }
                                        if (isNearLeftEdge() || isNearRightEdge())
                                        {
                                            changeState2(50);
                                        } else
                                        if (randomInRange(1, 4) == 1)
                                        {
                                            changeState2(110);
                                        } else
                                        {
                                            changeState2(80);
                                        }
                                    }
                                    break;

                                case 20:
                                    changeState2(30);
                                    break;

                                case 30:
                                    if (isSpriteFinished(6))
                                    {
                                        changeState2(40);
                                    } else
                                    if (isFarFromTarget() && elapsed > 300)
                                    {
                                        changeState2(80);
                                    }
                                    break;

                                case 40:
                                    changeState2(10);
                                    break;

                                case 50:
                                    changeState2(60);
                                    break;

                                case 60:
                                    changeStateIfElapsed(itemH, 70);
                                    break;

                                case 70:
                                    changeState2(10);
                                    break;

                                case 80:
                                    changeState2(90);
                                    break;

                                case 90:
                                    if (!flagA)
                                    {
                                        changeState2(100);
                                    }
                                    break;

                                case 100:
                                    changeState2(10);
                                    break;

                                case 110:
                                    changeState2(120);
                                    break;

                                case 120:
                                    if (isSpriteFinished(5))
                                    {
                                        changeState2(130);
                                    }
                                    break;

                                case 130:
                                    changeState2(10);
                                    break;

                                default:
                                    break;
                                }
                                // Per-frame work of type 4 states: face the player in 10, fire
                                // once in 30, and follow the jump arc in 60.
                                switch (previousState) {
                                case 10:
                                    updateDirection();
                                    break;

                                case 30:
                                    // Spawns one unit per visit to state 30, 200 ms in, 8 units
                                    // ahead in bossDirection and 16 units up. bonusAwarded
                                    // blocks repeats.
                                    if (!bonusAwarded && elapsed > 200)
                                    {
                                        Unit.spawnUnit(0, bossX + 8 * 65536 * bossDirection, bossY - 16 * 65536, bossDirection, 0, 1, getStatValue(0));
                                        bonusAwarded = true;
                                    }
                                    break;

                                case 60:
                                    {
                                        // Saut en arc : avance linéaire en X, demi-période en Y
                                        int k7 = (elapsed << 16) / itemH;
                                        int k10 = k7 * 180 >> 16;
                                        // Example: itemH 1200 and elapsed 600 give k7 32768 and an
                                        // angle of 90. With itemY 112 pixels the boss is 56 pixels
                                        // along, and with itemW -48 pixels it is at the top of the
                                        // arc, 48 pixels up.
                                        int i11 = k7 * (itemY >> 16);
                                        int i12 = sinDegrees(k10) * (itemW >> 16);
                                        bossX = anchorX + i11;
                                        bossY = anchorY + i12;
                                    }
                                    break;

                                default:
                                    break;
                                }
                                // Keeps bossX at least 48 units inside either map edge. Example:
                                // screenWidth 320 allows 48 to 272 in 16.16.
                                if (bossX > (screenWidth << 16) - (48 << 16))
                                {
                                    bossX = (screenWidth << 16) - (48 << 16);
                                    break;
                                }
                                if (bossX < (48 << 16))
                                {
                                    bossX = 48 << 16;
                                }
                                break;

                            default:
                                break;
                            }
                            // A boss placed on a path stays between the path's ends.
                            if (bossLocked)
                            {
                                if (bossX < lowerBoundX)
                                {
                                    bossX = lowerBoundX;
                                } else
                                if (bossX > upperBoundX)
                                {
                                    bossX = upperBoundX;
                                }
                            }
                            break;

                        case 5:
                            resetStageState();
                            break;
                        }

                        // Published after every clamp, so readers of bossPos see the final
                        // position for this frame.
                        bossPos[0] = bossX;
                        bossPos[1] = bossY;
                    }
                    actionTicks += clampedFrameTime;
                    actionTicks2 += clampedFrameTime;
                    turnTicks += clampedFrameTime;
                    // fireTimer keeps falling with no floor, while blockedHitTimer is floored at 0.
                    fireTimer -= clampedFrameTime;
                    if ((blockedHitTimer -= clampedFrameTime) < 0)
                    {
                        blockedHitTimer = 0;
                    }
                    hitFlag = false;
                    if (hitCooldown > 0)
                    {
                        // hitCooldown is only counted down while positive, so it can end up to one
                        // frame's delta below zero.
                        hitCooldown -= clampedFrameTime;
                    }
                    // Advances the player animation. advance returns the next encoded cell.
                    animCursor = spriteSet[currentAnim].advance(animCursor, clampedFrameTime);
                    TileMap currentSprite;
                    if (isSpecialPhase() && (currentSprite = getCurrentSprite(false)) != null)
                    {
                        animFrame = currentSprite.advance(animFrame, clampedFrameTime);
                    }
                    int keys = GameScreen.heldKeys;
                    // Input by mode, where the first handler that acts ends the chain. Mode 0
                    // tries jump, fire, action, then move. Mode 1 tries fire, jump, then move.
                    switch (actionMode)
                    {
                    case 0:
                        if (!handleJumpInput())
                        {
                            if (handleFireInput())
                            {
                                break;
                            }
                            if (handleActionInput())
                            {
                                break;
                            }
                            if (handleMoveInput())
                            {
                                break;
                            }
                        }
                        break;

                    case 1:
                        if (!handleFireInput())
                        {
                            if (handleJumpInput())
                            {
                                break;
                            }
                            if (handleMoveInput())
                            {
                                break;
                            }
                        }
                        break;

                    // Rising in a jump: with none of key bits 0x1c and 0x8000 held, upward speed
                    // is cut to 16 pixels per second, so releasing early gives a lower jump.
                    case 3:
                        {
                            handleFireInput();
                            int currentKeys = GameScreen.heldKeys;
                            boolean noDirection = false;
                            if ((currentKeys & 0x1c) == 0 && (currentKeys & 0x8000) == 0)
                            {
                                noDirection = true;
                            }
                            if (noDirection && velocityY < -65536 * 16)
                            {
                                velocityY = -65536 * 16;
                            }
                            handleDirectionKeys();
                        }
                        break;

                    case 4:
                        // With actionCode 31 and a layoutTables type of 2, this block runs only while
                        // onGround is false. Otherwise it runs when neither the action nor the move
                        // handler took the frame.
                        if (actionCode != 31 ? !handleActionInput() && !handleMoveInput()
                                : ObjectTables.layoutTables[weaponIndex][0][0] != 2 ? !handleActionInput() && !handleMoveInput()
                                : !onGround)
                        {
                            // Horizontal speed stops when bits 0x8008 are held, or when neither
                            // 0x10 nor 4 is held. handleDirectionKeys may set it again straight
                            // after.
                            if ((keys & 0x8008) != 0 || (keys & 0x10) == 0 && (keys & 4) == 0)
                            {
                                velocityX = 0;
                            }
                            handleDirectionKeys();
                            handleFireInput();
                        }
                        break;

                    case 5:
                        if (!handleActionInput() && !handleMoveInput())
                        {
                            handleFireInput();
                        }
                        break;

                    default:
                        break;
                    }
                    // The mode checks below wait for the current cell of spriteSet[currentAnim] to
                    // unpack to type 0.
                    boolean animDone = TileMap.unpackType(animCursor) == 0;
                    switch (actionMode)
                    {
                    case 0:
                        // Codes 61 and 62 return to code 60 when their animation ends.
                        if (actionCode == 61 && animDone || actionCode == 62 && animDone)
                        {
                            setActionCode(60);
                        }
                        if (actionCode == 62 && currentAnim == 12)
                        {
                            setAction(0, direction);
                            animFrame = 1;
                        }
                        break;

                    // Walking off a ledge switches to falling.
                    case 1:
                        if (!onGround)
                        {
                            setAction(4, direction);
                        }
                        break;

                    // Descending ends a jump. Code 22 pushes the player back for 300 ms at 41.6
                    // pixels per second, and code 21 returns to code 20 when its animation ends.
                    case 3:
                        if (velocityY > 0)
                        {
                            setAction(4, direction);
                        } else
                        if (actionCode == 22)
                        {
                            if (actionTicks2 > 300)
                            {
                                velocityX = 0;
                                setActionCode(20);
                            } else
                            {
                                velocityX = -direction * 2726288;
                            }
                        } else
                        if (actionCode == 21 && animDone)
                        {
                            setActionCode(20);
                        }
                        if (pendingJump)
                        {
                            setAction(4, direction);
                            pendingJump = false;
                        }
                        break;

                    // Landing drops a hard-landing flag that the input handlers did not use this
                    // frame, and stops horizontal speed after air attack code 31.
                    case 4:
                        if (onGround)
                        {
                            dead = false;
                            if (actionCode == 31)
                            {
                                velocityX = 0;
                            }
                        } else
                        if ((actionCode == 31 || actionCode == 32) && animDone)
                        {
                            setActionCode(30);
                        }
                        break;

                    case 6:
                        if (animDone)
                        {
                            setAction(0, direction);
                        }
                        break;

                    // After the mode 7 attack, mode 5 resumes at its last cell, so its opening
                    // animation is not replayed.
                    case 7:
                        if (animDone)
                        {
                            setAction(5, direction);
                            animCursor = spriteSet[currentAnim].encodeCell(spriteSet[currentAnim].getCount() - 1);
                        }
                        break;

                    // After the ground hit reaction the player stands and ignores hits for 700 ms.
                    case 11:
                        if (animDone)
                        {
                            setAction(0, direction);
                            hitCooldown = 700;
                        }
                        break;

                    // Knocked into the air: landing calls action 14, which slides the player back,
                    // with 700 ms of immunity.
                    case 12:
                        if (onGround)
                        {
                            setAction(14, direction);
                            hitCooldown = 700;
                        }
                        break;

                    // Slides back for 300 ms, slowing from 41.6 to 16 pixels per second. At
                    // actionTicks 150 the fraction is 32768, giving 838856 + 1048576 = 1887432,
                    // about 28.8 pixels per second.
                    case 13:
                        if (actionTicks > 300)
                        {
                            velocityX = 0;
                            enterPhase(0);
                        } else
                        {
                            int slowdown = (int) (1677712L * ((300 - actionTicks << 16) / 300) >> 16);
                            velocityX = -direction * (slowdown + 1048576);
                        }
                        break;

                    // Energy has run out: after 1.5 seconds the game returns to the main menu with
                    // finished cleared. Until then the body rises, slowing from 14.4 to 1.6 pixels
                    // per second; at 750 ms the speed is -524280, 8 pixels per second upward.
                    case 14:
                        if (actionTicks > 1500)
                        {
                            finished = false;
                            pendingJump = false;
                            nextScreen = 1;
                        } else
                        if (pendingJump)
                        {
                            velocityY = 0;
                        } else
                        {
                            velocityY = (int) (-838864L * ((1500 - actionTicks << 16) / 1500) >> 16) - 104848;
                        }
                        break;

                    // After a hit reaction in the low modes, mode 5 resumes at its last cell with
                    // 700 ms of immunity.
                    case 15:
                        if (animDone)
                        {
                            setAction(5, direction);
                            hitCooldown = 700;
                            animCursor = spriteSet[currentAnim].encodeCell(spriteSet[currentAnim].getCount() - 1);
                        }
                        break;

                    // Forward slide after a hard landing, with the same slowdown as mode 13 but
                    // applied only while moving.
                    case 16:
                        if (actionTicks > 300)
                        {
                            velocityX = 0;
                            enterPhase(0);
                        } else
                        if (velocityX != 0)
                        {
                            int slowdown = (int) (1677712L * ((300 - actionTicks << 16) / 300) >> 16);
                            velocityX = direction * (slowdown + 1048576);
                        }
                        break;

                    default:
                        break;
                    }
                    // The weapon row falls back to 0 once no special phase runs.
                    if (0 != weaponIndex && !isSpecialPhase())
                    {
                        weaponIndex = 0;
                    }
                    fireCounter = 0;
                    gravityScale = 17406352;
                    // Gravity is switched off while frozen or onGround. Otherwise gravityScale is
                    // added to the Y speed each frame, scaled by frameTime.
                    if (frozen || onGround)
                    {
                        gravityScale = 0;
                    }
                    velocityX += (int) (0L >> 16);
                    velocityY += (int) (frameTime * gravityScale >> 16);
                    if ((actionMode == 3 || actionMode == 9 || actionMode == 10) && velocityY > 0)
                    {
                        setAction(4, direction);
                    }
                    // The zone-local start of the move is kept for collision, and is also stored
                    // globally so that a zone change can rebuild it.
                    lastWorldX = worldX;
                    lastWorldY = worldY;
                    // Stores the previous position in global 16.16 coordinates by adding the zone
                    // origin back. Example: zoneColumn 2 adds 256 << 16.
                    globalLastWorldX = (zoneColumn << 7 << 16) + lastWorldX;
                    globalLastWorldY = (zoneRow * 96 << 16) + lastWorldY;
                    // velocityX and velocityY are used here as the X and Y speeds in 16.16.
                    worldX += (int) (frameTime * velocityX >> 16);
                    worldY += (int) (frameTime * velocityY >> 16);
                    // Adding 32768 rounds to the nearest pixel: worldX 688128, which is 10.5
                    // pixels, gives 11.
                    playerX = worldX + 32768 >> 16;
                    playerY = worldY + 32768 >> 16;
                    // Collision corrects worldX and worldY from the last and new positions, then
                    // the camera target copies the result.
                    moveAndCollide();
                    syncPosition();
                    // Leaving the zone's pixel bounds re-runs screen entry, which picks the new
                    // cell from globalX and globalY.
                    if (playerX > screenWidth || playerX < 0 || playerY > clipHeight || playerY < 0)
                    {
                        setPendingMainState(40);
                    }
                    // 11 entiers par éclaboussure : jeu, anim, état, x de base, x, y, frame, y précédent, durée, x précédent
                    for (int l12 = 0; l12 < splashRows.length / 11; l12++)
                    {
                        // Slot state at [2]: 0 free, 1 falling, 2 landed.
                        if (splashRows[l12 * 11 + 2] != 0)
                        {
                            int frame = splashRows[l12 * 11 + 6];
                            int l13 = splashRows[l12 * 11];
                            int k14 = splashRows[l12 * 11 + 1];
                            splashRows[l12 * 11 + 8] += clampedFrameTime;
                            int nextFrame = mapSpriteSets[l13][k14].advance(frame, clampedFrameTime);
                            int lastFrame = mapSpriteSets[l13][k14].getCount() - 1;
                            // Sets with flag byte 0 play once, and the slot is freed when the
                            // animation reaches its last cell.
                            if (ObjectTables.flagBytes[l13] == 0 && TileMap.unpackIndex(nextFrame) == lastFrame)
                            {
                                splashRows[l12 * 11 + 2] = 0;
                            } else
                            {
                                splashRows[l12 * 11 + 6] = nextFrame;
                                // Movement runs while the slot has not landed and its set's flag
                                // byte is not 1, and always for set 2 animation 0.
                                if (ObjectTables.flagBytes[l13] != 1 && splashRows[l12 * 11 + 2] != 2 || (l13 != 2 || k14 == 0) && l13 == 2)
                                {
                                    int j16 = 0;
                                    int j17 = 1;
                                    // By default a splash falls at 3670016 per frame unit with no
                                    // sway, since a period of 1 keeps the angle at 0. Set 1,
                                    // animation 0 sways by 2 times the sine over a 1000-tick
                                    // period and falls at 24 units.
                                    int k18 = 3670016;
                                    if (l13 == 1 && k14 == 0)
                                    {
                                        j16 = 2;
                                        j17 = 1000;
                                        k18 = 65536 * 24;
                                    }
                                    int l18 = splashRows[l12 * 11 + 4];
                                    int i19 = splashRows[l12 * 11 + 5];
                                    splashRows[l12 * 11 + 7] = i19;
                                    splashRows[l12 * 11 + 9] = l18;
                                    // Falls by frameTime times the speed. 3670016 is 56 pixels per
                                    // second.
                                    int newY = i19 + (int) (frameTime * k18 >> 16);
                                    splashRows[l12 * 11 + 5] = newY;
                                    // Sway angle from age: with period 1000 and age 250 the angle
                                    // is 90, the sine 65536, and x sits 2 pixels right of the
                                    // base.
                                    int angle = splashRows[l12 * 11 + 8] % j17 * 360 / j17;
                                    int wave = sinDegrees(angle);
                                    int newX = splashRows[l12 * 11 + 3] + j16 * wave;
                                    splashRows[l12 * 11 + 4] = newX;
                                    int prevX = splashRows[l12 * 11 + 9];
                                    int curX = splashRows[l12 * 11 + 4];
                                    int curY = splashRows[l12 * 11 + 5];
                                    int prevY = splashRows[l12 * 11 + 7];
                                    boolean flag3;
                                    // A landing is found by casting from the previous point to the
                                    // new one. Bit 2 of tryHitUp snaps y to the tile top and marks
                                    // the slot landed.
                                    int hit = raycast(prevX, prevY, curX, curY, true);
                                    if ((tryHitUp(hit, dialogSel, dialogCount, dialogFlags, prevX, prevY, curX, curY) & 2) != 0)
                                    {
                                        splashRows[l12 * 11 + 5] = clampY;
                                        if (splashRows[l12 * 11 + 6] == 0)
                                        {
                                            splashRows[l12 * 11 + 6] = 1;
                                        }
                                        flag3 = true;
                                    } else
                                    {
                                        flag3 = false;
                                    }
                                    if (flag3)
                                    {
                                        splashRows[l12 * 11 + 2] = 2;
                                    }
                                }
                            }
                        }
                    }

                    // Projectile units: timers, animation, retirement, then motion by pattern.
                    for (int k16 = 0; k16 < Unit.pool.length; k16++)
                    {
                        if (!Unit.pool[k16].active)
                        {
                            continue;
                        }
                        Unit unit = Unit.pool[k16];
                        unit.stateTime += clampedFrameTime;
                        // The target fields keep the position from before this frame's move.
                        unit.targetX = unit.posX;
                        unit.targetY = unit.posY;
                        if (unit.animIndex != -1 && unit.state != 4)
                        {
                            unit.frameIndex = Unit.animations[unit.animIndex].advance(unit.frameIndex, clampedFrameTime);
                        }
                        if (unit.delay > 0)
                        {
                            unit.delay -= clampedFrameTime;
                        }
                        switch (unit.state)
                        {
                        case 2:
                            {
                                // State 2 units retire past x 880 when facing right or x -192
                                // otherwise, or when more than 160 pixels beside, or 32 pixels
                                // above or below, the view.
                                boolean pastEdge = unit.facing == 1 ? unit.posX > 57671680 : unit.posX < -12582912;
                                boolean onScreen = unit.posX >= viewLeftFixed - 10485760 && unit.posY >= viewTopFixed - 2097152
                                        && unit.posX <= viewRightFixed + 10485760 && unit.posY <= viewBottomFixed + 2097152;
                                if (pastEdge || !onScreen)
                                {
                                    unit.setState(4);
                                }
                            }
                            break;

                        default:
                            break;
                        }
                        // animData[0] selects the motion. Each pattern waits in state 0 for delay
                        // to run out, then moves in state 2 from lastX and lastY.
                        switch (unit.animData[0])
                        {
                        case 1:
                            switch (unit.state)
                            {
                            case 0:
                                if (unit.delay <= 0)
                                {
                                    unit.setState(2);
                                }
                                break;

                            default:
                                break;
                            }
                            switch (unit.state)
                            {
                            case 2:
                                {
                                    // Pattern 1: straight motion at scaleWidth and scaleHeight per
                                    // second, plus a vertical sine wave with a period of offsetY
                                    // ms.
                                    long l3 = (long) unit.scaleWidth * unit.stateTime / 1000L;
                                    long l4 = (long) unit.scaleHeight * unit.stateTime / 1000L;
                                    int i5 = unit.stateTime % unit.offsetY * 360 / unit.offsetY;
                                    int k7 = (int) ((long) unit.frameDelay * sinDegrees(i5) >> 16);
                                    unit.speedY = 0;
                                    unit.speedX = k7;
                                    unit.posX = unit.lastX + (int) l3;
                                    unit.posY = unit.lastY + (int) l4 + unit.speedX * unit.loopCount;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        case 2:
                            switch (unit.state)
                            {
                            case 0:
                                if (unit.delay <= 0)
                                {
                                    unit.setState(2);
                                }
                                break;

                            default:
                                break;
                            }
                            switch (unit.state)
                            {
                            case 2:
                                {
                                    // Pattern 2 adds a downward term that grows with time squared:
                                    // at 1000 ms it is 11468500, about 175 pixels.
                                    long l5 = 22937L * unit.stateTime * unit.stateTime / 2000L;
                                    unit.posX = (int) ((long) unit.scaleWidth * unit.stateTime / 1000L) + unit.lastX;
                                    unit.posY = (int) ((long) unit.scaleHeight * unit.stateTime / 1000L) + unit.lastY + (int) l5;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        case 3:
                            switch (unit.state)
                            {
                            case 0:
                                if (unit.delay <= 0)
                                {
                                    unit.setState(2);
                                }
                                break;

                            default:
                                break;
                            }
                            switch (unit.state)
                            {
                            case 2:
                                {
                                    // Pattern 3 drifts against facing with the same curve divided
                                    // by 3000: about 117 pixels at 1000 ms.
                                    long l6 = 22937L * unit.stateTime * unit.stateTime / 3000L * unit.facing;
                                    unit.posX = (int) ((long) unit.scaleWidth * unit.stateTime / 1000L) + unit.lastX - (int) l6;
                                    unit.posY = (int) ((long) unit.scaleHeight * unit.stateTime / 1000L) + unit.lastY;
                                }
                                break;

                            default:
                                break;
                            }
                            break;

                        default:
                            break;
                        }
                    }

                    // Hit tests between the player, actors, projectiles, pickups and the boss.
                    updateEntities();
                    // The bar eases toward the energy ratio at 964688, about 14.7 pixels per
                    // second, and stops at the target.
                    int barTarget = 39 * (getEnergy() / getMaxEnergy());
                    if (barWidth > barTarget)
                    {
                        if ((barWidth = (int) (barWidth - (frameTime * 964688L >> 16))) < barTarget)
                        {
                            barWidth = barTarget;
                        }
                    } else
                    if (barWidth < barTarget && (barWidth = (int) (barWidth + (frameTime * 964688L >> 16))) > barTarget)
                    {
                        barWidth = barTarget;
                    }
                    hudDigitsWidth = 0;
                    // Energy 120 gives HUD frames 1, 2, 0 and -1. Each digit advances by its width
                    // minus 1, so one pixel per gap is taken from the total.
                    int[] digits = toDigits(energy >> 16);
                    for (int digit = 0; digit < 4; digit++)
                    {
                        if (digit < digits.length)
                        {
                            hudDigits[digit] = 0 + digits[digit];
                            hudDigitsWidth += hudSprite.getFrameWidth(0 + digits[digit]);
                        } else
                        {
                            hudDigits[digit] = -1;
                        }
                    }
                    hudDigitsWidth -= digits.length - 1;
                    for (int slot = 0; slot < 8; slot++)
                    {
                        // Eight slots of slotStride ints: state at 0, value at slotYOffset,
                        // age at slotAge.
                        int base = slot * slotStride;
                        if (popups[base] != 0)
                        {
                            popups[base + slotAge] += clampedFrameTime;
                            // Popups stay 700 ms, blink until 1 second, then free their slot. They
                            // rise at 24 pixels per second throughout.
                            if (popups[base] == slotActive && popups[base + slotAge] > 700)
                            {
                                popups[base] = slotFading;
                            } else
                            if (popups[base] == slotFading && popups[base + slotAge] > 1000)
                            {
                                popups[base] = 0;
                            }
                            popups[base + slotYOffset] += (int) (frameTime * -1572864L >> 16);
                        }
                    }
                    // The camera follows the corrected position after all movement.
                    updateViewport();
                    playTime += clampedFrameTime;
                    if ((cooldownB -= clampedFrameTime) < 0)
                    {
                        cooldownB = 0;
                    }
                }
                break;

            default:
                break;
            }
            break;

        case 80:
            updateMenu();
            break;

        // The ending screen returns to the main menu after 3.5 seconds.
        case 100:
            if (elapsedTicks > 3500)
            {
                nextScreen = 1;
            }
            break;

        default:
            break;
        }
    }
  private static int frameCounter;
  private static int stateCounter;
  private static int lastKey = -1;
  private static int lastFrame;
  private static String message;
  private static int viewBottom;
  private static int viewRight;
  /**
   * Array that the camera follows, read at targetXIndex and targetYIndex in 16.16.
   */
  private static int[] cameraTarget;
  private static int targetXIndex;
  private static int targetYIndex;
  /**
   * Only mode 20, follow the target, moves the camera.
   */
  private static int cameraMode;
  /**
   * Frames of vertical shake left.
   */
  private static int shakeTicks;
  /**
   * Set when the zone is shorter than the view and is centred in it.
   */
  private static boolean centeredVertically;
  /**
   * Mode before the last setPhase, checked by enterPhase for mode 5.
   */
  private static int previousActionMode;
  private static boolean busy;

  /**
   * Leaving play state 50 for anything but 60 to 90, or pause menu 80 for anything but 50 to 90,
   * clears the screen's objects. Leaving 50 also clears the resource cache. Going from play to
   * pause and back keeps everything loaded.
   */
  private static void checkTransition() {
    switch (mainState) {
      case 50:
        switch (pendingMainState) {
          case 60:
          case 70:
          case 80:
          case 90:
            return;
          default:
            clearScreen();
            GameScreen.clearResourceCache();
            return;
        }

      case 80:
        switch (pendingMainState) {
          case 50:
          case 60:
          case 70:
          case 80:
          case 90:
            return;
          default:
            clearScreen();
            return;
        }

      default:
        break;

    }

  }

  /**
   * Drops tile data and the boss, and resets every projectile and actor.
   */
  private static void clearScreen() {
    clearTiles();
    resetStageState();
    if (Unit.pool != null) {
      for (int idx = 0; idx < Unit.pool.length; idx++) {
        Unit.pool[idx].reset();
      }
    }

    Actor.reset();

  }

  // Positions are 16.16 fixed point; the view edges are kept both in pixels and fixed point.
  private static void updateViewport() {
    // A zone shorter than the view is centred: viewHeight 128 and clipHeight 96 give scrollY of
    // -16 pixels, so cameraY is -16.
    centeredVertically = false;
    if (viewHeight > clipHeight) {
      centeredVertically = true;
    }
    switch (cameraMode) {
      case 20:
        scrollX = cameraTarget[targetXIndex] - ((viewWidth / 2) << 16);
        if (centeredVertically) {
          scrollY = -((viewHeight - clipHeight) / 2) << 16;
        } else {
          scrollY = cameraTarget[targetYIndex] - ((viewHeight / 2) << 16);
        }
        break;
      default:
        break;
    }
    // Scrolling is clamped to the zone, except vertically while centred.
    if (scrollX < 0) {
      scrollX = 0;
    }
    if (scrollY < 0 && !centeredVertically) {
      scrollY = 0;
    }
    final int maxX = (screenWidth - viewWidth) << 16;
    final int maxY = (clipHeight - viewHeight) << 16;
    if (scrollX > maxX) {
      scrollX = maxX;
    }
    if (scrollY > maxY && !centeredVertically) {
      scrollY = maxY;
    }
    if (shakeTicks > 0) {
      // alternate the vertical offset to shake the screen
      scrollY += (shakeTicks % 2) == 0 ? -196608 : -131072;
      shakeTicks--;
    }
    // Rounds to whole pixels with +32768 and keeps the view edges in both units.
    cameraY = (scrollY + 32768) >> 16;
    cameraX = (scrollX + 32768) >> 16;
    viewRight = cameraX + viewWidth;
    viewBottom = cameraY + viewHeight;
    viewTopFixed = scrollY;
    viewLeftFixed = scrollX;
    viewRightFixed = viewLeftFixed + (viewWidth << 16);
    viewBottomFixed = viewTopFixed + (viewHeight << 16);
  }

  /**
   * The camera follows target[0] and target[1] in mode 20 whatever the other arguments are.
   */
  public static void setCameraTarget(final int[] target, final int xIndex,
      final int yIndex, final int mode) {
    cameraMode = 20;
    cameraTarget = target;
    targetXIndex = 0;
    targetYIndex = 1;
  }

  /**
   * Writes version 6 and the settings to record 0 of odos. Any failure clears bits 1 and 4 of
   * GameScreen.storageFlags.
   */
  private static void saveGame() {
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final DataOutputStream dos = new DataOutputStream(baos);
      dos.writeShort(6);
      saveSettings(dos);
      GameScreen.saveRecord("odos", 0, baos.toByteArray());
    } catch (final Exception e) {

      GameScreen.storageFlags &= ~1;
      GameScreen.storageFlags &= ~4;
    }
  }

  /**
   * Writes what loadSlot reads: the header 12 and the current zone's column and row. The slot is
   * then marked used with the play time, and the settings record keeps both.
   */
  private static void saveSlot(final int slot) {
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final DataOutputStream dos = new DataOutputStream(baos);
      dos.writeShort(12);
      dos.writeByte(zoneColumn);
      dos.writeByte(zoneRow);
      GameScreen.saveRecord(resourceNames[slot], slot + 1, baos.toByteArray());
      saveData[slot * 5] = 1;
      saveData[slot * 5 + 1] = playTime;
      saveGame();
    } catch (final Exception e) {
      GameScreen.storageFlags &= ~1;
      GameScreen.storageFlags &= ~4;
    }
  }

  /**
   * Reads version 12, then resets stats and energy. Unless headerOnly is set, it also reads the
   * saved column and row into respawnRoom and respawnDoor. Any failure returns false.
   */
  private static boolean loadSlot(final int slot, final boolean headerOnly) {
    try {
      final byte[] buf = GameScreen.loadRecord(resourceNames[slot], slot + 1);
      if (buf == null) {
        throw new IOException();
      }
      final DataInputStream dis = new DataInputStream(
          new ByteArrayInputStream(buf));
      final short ver = dis.readShort();
      if (ver != 12) {
        throw new Exception();
      }
      resetStats();
      refillEnergy();
      if (headerOnly) {
        return true;
      }
      respawnRoom = dis.readByte();
      respawnDoor = dis.readByte();
      resetStats();
      refillEnergy();
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  private static void clearTiles() {
    byteTable = null;
    layerTiles = null;
    layerData = null;
  }

  /**
   * Draws the 16-pixel tile layer from pixel startX, startY. Cell bytes are 1-based tile numbers
   * spread over up to three sheets; 0, negative bytes and numbers past the sheets draw nothing.
   * With sheets of 10 and 8 frames, byte 13 draws frame 2 of the second sheet.
   */
  private static void drawTileLayer(final SpriteSheet[] tiles,
      final int[] map, final byte[] indices, final int startX,
      final int startY, final int width, final int height) {
    // Example: startY 37 starts drawing at pixel -5 in row 2.
    int py = -startY % 16;
    int rowOffset = startY / 16 * map[0];
    int startPx = -startX % 16;
    int tx = startX / 16;
    int clipRight = map[2] - startX;
    int clipBottom = map[3] - startY;

    // A negative camera start begins drawing lower or further right, at tile 0.
    if (tx < 0) {
      startPx += (-tx) << 4;
      tx = 0;
    }
    if (rowOffset < 0) {
      py += (-(rowOffset / map[0])) << 4;
      rowOffset = 0;
    }
    // Drawing stops at the layer's pixel edge or the view's, whichever comes first.
    if (clipRight > width) {
      clipRight = width;
    }
    if (clipBottom > height) {
      clipBottom = height;
    }
    while (py < clipBottom) {
      int tIndex = rowOffset + tx;
      for (int px = startPx; px < clipRight; px += 16) {
        int tile = indices[tIndex++];
        if (tile > 0) {
          tile--;
          if (tile < tiles[0].count) {
            tiles[0].drawFrame(tile, px, py);
          } else {

            if (tiles.length > 1 && tile < tiles[0].count + tiles[1].count) {
              tiles[1].drawFrame(tile - tiles[0].count, px, py);
            } else {
              if (tiles.length > 2 && tile < tiles[0].count
                  + tiles[1].count + tiles[2].count) {
                tiles[2].drawFrame(tile - tiles[0].count
                    - tiles[1].count, px, py);
              }
            }
          }
        }
      }
      py += 16;
      rowOffset += map[0];
    }
  }

  /**
   * Each rectangle takes 5 shorts: x, y, width, height and colorTable index. Edges are inclusive.
   * Rectangles outside the view are skipped, the rest are clipped to the view, and they are drawn
   * relative to the view's top-left.
   */
  private static void drawSpriteRects(final short[] rects) {
    int x1;
    int y1;
    int x2;
    int y2;

    for (int i = 0; i < rects.length; i += 5) {
      x1 = rects[i];
      y1 = rects[i + 1];
      x2 = (rects[i] + rects[i + 2]) - 1;
      y2 = (rects[i + 1] + rects[i + 3]) - 1;
      if ((x1 <= viewRight) && (y1 <= viewBottom) && (x2 >= cameraX)
          && (y2 >= cameraY)) {

        if (x1 < cameraX) {
          x1 = cameraX;
        }
        if (x2 > viewRight) {
          x2 = viewRight;
        }
        if (y1 < cameraY) {
          y1 = cameraY;
        }
        if (y2 > viewBottom) {
          y2 = viewBottom;
        }
        // The fifth value indexes colorTable.
        setColor(colorTable[rects[i + 4]]);
        GameScreen.graphics.fillRect(x1 - cameraX,
            y1 - cameraY, x2 - x1 + 1, y2 - y1 + 1);
      }
    }
  }

  /**
   * True when the current zone's flags select game state 3.
   */
  public static boolean isGameOver() {
    return gameState == 3;
  }

  /**
   * Restarts the mode timer and animation cursor and remembers the old mode.
   */
  private static void setPhase(final int newPhase) {
    previousActionMode = actionMode;
    actionMode = newPhase;
    actionTicks = 0;
    animCursor = 1;
  }

  /**
   * Enters a mode with no action code and picks its player animation. Mode 5 keeps its last cell
   * when entered from modes 5 or 8.
   */
  private static void enterPhase(final int phase) {
    setPhase(phase);
    actionCode = -1;
    switch (phase) {
      case 0:
        currentAnim = 0;
        break;
      case 5:
        currentAnim = 5;
        if (previousActionMode == 5 || previousActionMode == 8) {
          animCursor = spriteSet[currentAnim].encodeCell(
              spriteSet[currentAnim].getCount() - 1);
        }
        break;

      case 6:
        currentAnim = 10;
        animFrame = 1;
        break;

      case 7:
        currentAnim = 11;
        animFrame = 1;
        break;

      case 11:
        currentAnim = 6;
        break;

      case 17:
        currentAnim = 9;
        break;

      case 12:
      case 19:
        currentAnim = 6;
        break;
      case 13:
      case 20:
        currentAnim = 5;
        break;

      case 14:
        currentAnim = 7;
        break;

      case 15:
        currentAnim = 8;
        break;

      case 16:
        currentAnim = 5;
        break;

      default:
        break;
    }
  }

  public static void trackPlayer() {
    setCameraTarget(cameraPos, 0, 1, 1);
  }

  /**
   * Takes 16.16 positions and also moves the camera target.
   */
  public static void setPosition(final int x, final int y) {
    worldX = x;
    worldY = y;
    playerX = x >> 16;
    playerY = y >> 16;
    cameraPos[0] = x;
    cameraPos[1] = y;
  }

  /**
   * Modes 0, 1, 3 and 4 also take an action code.
   */
  private static void setPhaseWithArg(final int phase, final int arg) {
    setPhase(phase);
    switch (phase) {
      case 0:
        setActionCode(arg);
        break;

      case 1:
        setActionCode(arg);
        break;

      case 3:
        setActionCode(arg);
        break;
      case 4:
        setActionCode(arg);
        break;
      default:
        break;
    }

  }

  /**
   * Picks and restarts the animation for a code: 60 uses animation 0, 10 animation 1, 20 animation
   * 2 or animation 4 when moving, 21, 31 and 41 animation 12 with the weapon cursor restarted, and
   * 30 animation 3.
   */
  private static void setActionCode(final int code) {
    actionCode = code;
    actionTicks2 = 0;
    switch (actionCode) {
      case 60:
        currentAnim = 0;
        animCursor = 1;
        break;

      case 10:
        currentAnim = 1;
        animCursor = 1;
        break;
      case 20:
        if (velocityX == 0) {
          currentAnim = 2;
          animCursor = 1;
        } else {
          currentAnim = 4;
          animCursor = 1;
        }
        break;

      case 21:
      case 31:
      case 41:
        currentAnim = 12;
        animCursor = 1;
        animFrame = 1;
        break;

      case 30:
        currentAnim = 3;
        animCursor = 1;
        break;

      default:
        break;
    }

  }

  private static void syncPosition() {
    cameraPos[0] = worldX;
    cameraPos[1] = worldY;
  }

  /**
   * Any of key bits 0x60b4 sets speed to 41.6 pixels per second toward the held side: left if
   * 0x2000, 4 or 0x20 is held, else right. Special phases keep their facing while moving.
   */
  private static void handleDirectionKeys() {
    final int heldKeys = GameScreen.heldKeys;
    if ((heldKeys & 0x60b4) != 0) {
      final int oldDir = direction;
      if (((heldKeys & 0x2000) == 0) && ((heldKeys & 4) == 0)
          && ((heldKeys & 0x20) == 0)) {
        direction = 1;
      } else {
        direction = -1;
      }
      velocityX = direction * 2726288;
      if (isSpecialPhase()) {
        direction = oldDir;
      }
    }

    // A jump that gains horizontal speed switches to animation 4.
    if (actionMode == 3 && !isSpecialPhase() && velocityX != 0
        && currentAnim != 4) {
      currentAnim = 4;
      animCursor = 1;
    }
  }

  /**
   * Jumps on key presses, not holds: 0x8000 with 0x4000 or 0x2000 jumps right or left, 0x8000
   * alone or 8 straight up, 0x10 right and 4 left.
   */
  private static boolean handleJumpInput() {
    final int pressedKeys = GameScreen.pressedKeys;
    boolean didSomething = false;
    if ((pressedKeys & 0x8000) != 0) {
      if ((pressedKeys & 0x4000) != 0) {
        setAction(3, 1);
      } else if ((pressedKeys & 0x2000) != 0) {
        setAction(3, -1);
      } else {
        setAction(3, 0);
      }
      didSomething = true;
    } else if ((pressedKeys & 8) != 0) {
      setAction(3, 0);
      didSomething = true;
    } else if ((pressedKeys & 0x10) != 0) {
      setAction(3, 1);
      didSomething = true;
    } else if ((pressedKeys & 4) != 0) {
      setAction(3, -1);
      didSomething = true;
    }
    return didSomething;
  }

  /**
   * Starts the attack for the mode on a press of bits 0x20040. A press of bit 2 alone returns
   * false. Modes 0 and 1 use action 6, mode 5 action 7, mode 4 action 8 and mode 3 action 20,
   * unless that attack already runs.
   */
  private static boolean handleFireInput() {
    final boolean pressFire = (GameScreen.pressedKeys & 0x20040) != 0;
    final boolean pressMove = (GameScreen.pressedKeys & 2) != 0;
    if (!pressFire && !pressMove) {
      return false;
    }
    int newAction = -1;
    switch (actionMode) {
      case 0:
      case 1:
        newAction = 6;
        break;
      case 5:
        newAction = 7;
        break;

      case 4:
        if (actionCode != 31) {
          newAction = 8;
        }
        break;
      case 3:
        if (actionCode != 21) {
          newAction = 20;
        }
        break;
      default:
        break;
    }
    if (pressFire && newAction != -1 && fireTimer <= 1000) {
      fireTimer = 0;
      fireCounter = 0;
      setAction(newAction, direction);
      return true;
    }
    return false;

  }

  /**
   * Walks or stands by held keys. It returns true when it changed the action.
   */
  private static boolean handleMoveInput() {
    boolean didSomething = false;
    final int heldKeys = GameScreen.heldKeys;
    final int pressedKeys = GameScreen.pressedKeys;
    switch (actionMode) {
      case 0:
        if ((heldKeys & 0x2020) != 0) {
          setAction(1, -1);
          didSomething = true;
        } else if ((heldKeys & 0x4080) != 0) {
          setAction(1, 1);
          didSomething = true;
        }
        break;
      case 1: {
        // While walking, releasing the keys for the walking side stands, or turns if the other
        // side was just pressed.
        final int dir = direction;
        if ((dir == -1) && ((heldKeys & 0x2020) == 0)
            && ((heldKeys & 4) == 0) && ((heldKeys & 0x100) == 0)) {
          if ((pressedKeys & 0x4080) != 0) {
            setAction(1, 1);
          } else {
            setAction(0, dir);
          }
          didSomething = true;
        } else if ((dir == 1) && ((heldKeys & 0x4080) == 0)
            && ((heldKeys & 0x10) == 0)
            && ((heldKeys & 0x400) == 0)) {
          if ((pressedKeys & 0x2020) != 0) {
            setAction(1, -1);
          } else {
            setAction(0, dir);
          }
          didSomething = true;
        }
        break;
      }
      case 3:
      case 4:
      case 9:
      case 10:
        // On landing from airborne modes, walking resumes if a key for the facing side is held,
        // otherwise the player stands.
        if (onGround) {
          if ((direction == 1 && ((heldKeys & 0x4080) != 0
              || (heldKeys & 0x10) != 0 || (heldKeys & 0x400) != 0))
              || (direction == -1 && ((heldKeys & 0x2020) != 0
                  || (heldKeys & 4) != 0 || (heldKeys & 0x100) != 0))) {
            setAction(1, direction);
          } else {
            setAction(0, direction);
          }
          didSomething = true;
        }
        break;
      case 5:
        // Mode 5 input waits 130 ms after a turn.
        if (turnTicks < 130) {
          return false;
        }
        if ((heldKeys & 0x2020) != 0) {
          setAction(1, -1);
          didSomething = true;
        } else if ((heldKeys & 0x4080) != 0) {
          setAction(1, 1);
          didSomething = true;
        } else if (((heldKeys & 0x10) != 0) || (((heldKeys & 0x4000) != 0)
            && ((heldKeys & 0x8000) != 0))) {
          setAction(0, 1);
          didSomething = true;
        } else if (((heldKeys & 4) != 0) || (((heldKeys & 0x2000) != 0)
            && ((heldKeys & 0x8000) != 0))) {
          setAction(0, -1);
          didSomething = true;
        } else if ((heldKeys & 0x8008) != 0) {
          setAction(0, direction);
          didSomething = true;
        }
        break;
      default:
        break;
    }

    return didSomething;
  }

  /**
   * Enters mode 5 on bits 0x10200 from modes 0 and 2, turns a hard landing into action 18, and
   * turns around in mode 5.
   */
  private static boolean handleActionInput() {
    boolean didSomething = false;
    final int pressedKeys = GameScreen.pressedKeys;
    final int heldKeys = GameScreen.heldKeys;
    switch (actionMode) {
      case 0:
      case 2:
        if ((heldKeys & 0x10200) != 0) {
          setAction(5, direction);
          didSomething = true;
        }
        break;

      case 4:
        if (dead && onGround) {
          setAction(18, direction);
          didSomething = true;
          dead = false;
        }
        break;

      case 5:
        if ((direction == 1 && (pressedKeys & 0x2020) != 0)
            || (direction == -1 && (pressedKeys & 0x4080) != 0)) {
          // Turning restarts turnTicks, which handleMoveInput waits on.
          setAction(5, -direction);
          turnTicks = 0;
          didSomething = true;
        }
        break;
      default:
        break;
    }

    return didSomething;
  }

  /**
   * Starts an action: sets speeds and facing, then the mode. Speeds are 16.16 pixels per second:
   * 2726288 is 41.6, the jump -10150208 is about -154.9, and -943712 is about -14.4.
   */
  public static void setAction(final int action, final int arg) {
    // Any action taken while walking begins with zero horizontal speed.
    if (actionMode == 1) {
      velocityX = 0;
    }
    switch (action) {
      case 0:
        velocityX = 0;
        if (arg != 0) {
          direction = arg;
        }
        // Stopping after a walk uses code 60, and after a fall code 62.
        if (actionMode == 1) {
          setPhaseWithArg(0, 60);
        } else if (actionMode == 4) {
          setPhaseWithArg(0, 62);
        } else {
          enterPhase(0);
        }
        break;

      case 1:
        direction = arg;
        velocityX = arg * 2726288;
        setPhaseWithArg(1, 10);
        break;
      case 18:
        if (velocityX != 0) {
          velocityX = direction * 2726288;
        }
        enterPhase(16);
        vibrateIfEnabled();
        break;

      case 20:
        setActionCode(21);
        break;

      case 22:

        velocityX = 0;
        velocityY = -943712;
        frozen = true;
        onGround = false;
        enterPhase(17);

        break;

      case 24:
        velocityX = -direction * 2726288;
        velocityY = 0;
        enterPhase(19);
        break;

      case 25:
        velocityX = -direction * 2726288;
        enterPhase(20);
        break;

      // A hit picks its reaction by mode: modes 0, 1, 2 and 6 take action 12, airborne modes
      // action 13, and modes 5, 7, 8 and 16 action 17.
      case 19:
        switch (actionMode) {
          case 0:
          case 1:
          case 2:
          case 6:
            setAction(12, arg);
            break;
          case 3:
          case 4:
          case 9:
          case 10:
          case 23:
            frozen = false;
            setAction(13, arg);
            break;

          case 5:
          case 7:
          case 8:
          case 16:
            setAction(17, arg);
            break;
          default:
            break;
        }
        break;

      case 13:
        velocityX = -direction * 2726288;
        velocityY = 0;
        enterPhase(12);
        break;

      case 3:
        velocityY = -10150208;
        velocityX = arg * 2726288;
        if (arg != 0) {
          direction = arg;
        }
        onGround = false;
        setPhaseWithArg(3, 20);
        break;
      case 4:
        velocityY = 0;
        // Falling in the middle of an attack keeps both animation cursors, so the attack carries
        // on in the air.
        if (isSpecialPhase()) {
          final int savedCursor = animCursor;
          final int savedFrame = animFrame;
          setPhaseWithArg(4, 31);
          animCursor = savedCursor;
          animFrame = savedFrame;
        } else {

          setPhaseWithArg(4, 30);
        }
        break;

      case 17:
        velocityX = 0;
        enterPhase(15);

        break;
      case 16:
        velocityX = 0;
        velocityY = -943712;
        frozen = true;
        onGround = false;
        enterPhase(14);
        break;
      case 12:
        velocityX = 0;
        enterPhase(11);
        break;

      case 5:
        velocityX = 0;
        direction = arg;
        enterPhase(5);
        break;

      case 6:
        velocityX = 0;
        direction = arg;
        enterPhase(6);
        break;

      case 7:
        velocityX = 0;
        enterPhase(7);
        break;
      case 14:
        velocityX = -direction * 2726288;
        enterPhase(13);
        break;
      case 8:
        setActionCode(31);
        break;
      default:
        break;
    }
  }

  /**
   * Fills a box of top, left, right and bottom pixels at off: type 1 is the body (8 by 10 in modes
   * 5, 7, 8 and 16, 5 by 20 otherwise), type 4 a 64 by 64 area, and type 2 the weapon box for the
   * current cell. Returns false when no box applies.
   */
  private static boolean computeHitbox(final int[] hitbox, final int off,
      final int type) {
    if (type == 1) {
      switch (actionMode) {
        case 5:
        case 7:
        case 8:
        case 16:
          hitbox[off] = playerY - 10;
          hitbox[off + 1] = playerX - 4;
          hitbox[off + 2] = playerX + 4;
          hitbox[off + 3] = playerY;
          break;
        default:
          hitbox[off] = playerY - 20;
          hitbox[off + 1] = playerX - 3;
          hitbox[off + 2] = playerX + 2;
          hitbox[off + 3] = playerY;
          break;
      }
      return true;
    }
    if (type == 4) {

      hitbox[off] = playerY - 48;
      hitbox[off + 1] = playerX - 32;
      hitbox[off + 2] = playerX + 32;
      hitbox[off + 3] = playerY + 16;
      return true;
    }
    if (type != 2) {
      return false;
    }
    // Weapon tables: layoutTables row 1 in mode 6, row 2 in mode 7, row 3 for the attacks tied to
    // codes 31, 21, 41 and 80.
    int[] hitTable = null;
    if (actionMode == 6) {
      hitTable = ObjectTables.layoutTables[weaponIndex][1];
    } else if (actionMode == 7) {
      hitTable = ObjectTables.layoutTables[weaponIndex][2];
    } else if (((actionMode == 4) & (actionCode == 31))
        || ((actionMode == 3) & (actionCode == 21))
        || ((actionMode == 9) & (actionCode == 41))
        || ((actionMode == 10) & (actionCode == 80))) {
      hitTable = ObjectTables.layoutTables[weaponIndex][3];
    } else {
      return false;
    }
    final int frameCell = TileMap.unpackIndex(animCursor);
    boolean found = false;
    int i;
    // each entry: first frame, last frame, then four box offsets
    for (i = 0; (i * 6) < hitTable.length; i++) {
      if ((hitTable[i * 6] <= frameCell)
          && (hitTable[(i * 6) + 1] >= frameCell)) {
        found = true;
        break;
      }
    }
    if (!found) {
      return false;
    }
    // Offsets are halved by (v << 4) / 32 and mirrored when facing left by swapping the left and
    // right fields. Left 10 and right 40 give x+5 to x+20 facing right, and x-20 to x-5 facing
    // left.
    final int offX1 = direction == 1 ? 2 : 4;
    final int offX2 = direction == 1 ? 4 : 2;
    hitbox[off] = playerY + ((hitTable[(i * 6) + 3] << 4) / 32);
    hitbox[off + 1] = playerX + ((direction * ((hitTable[(i * 6)
        + offX1] << 4) / 32)));
    hitbox[off + 2] = playerX + ((direction * ((hitTable[(i * 6)
        + offX2] << 4) / 32)));
    hitbox[off + 3] = playerY + ((hitTable[(i * 6) + 5] << 4) / 32);
    return true;
  }

  /**
   * Immune modes and a running hitCooldown ignore hits. Zero damage shows a 0 popup at most once a
   * second. Otherwise a popup, vibration and energy loss follow, then either the energy-out action
   * or a hit reaction.
   */
  private static void damagePlayer(final int power) {
    int damage = power;
    if (actionMode == 15 || actionMode == 11 || actionMode == 12
        || actionMode == 13 || actionMode == 20 || actionMode == 14
        || actionMode == 17) {
      return;
    }
    if (hitCooldown > 0) {
      return;
    }
    if (damage < 0) {
      damage = 0;
    }
    if (damage == 0) {

      if (blockedHitTimer == 0) {
        addPopup(2, 0, playerX, playerY - 20);
        blockedHitTimer = 1000;
      }
      return;
    }
    vibrateIfEnabled();
    addPopup(2, damage, playerX, playerY - 20);
    final boolean alive = addEnergy(-damage, true);
    if (!alive) {
      setAction(16, direction);
    } else {
      // Modes 21 and 22 only get 200 ms of immunity instead of a reaction.
      if ((actionMode == 21) | (actionMode == 22)) {
        hitCooldown = 200;
      } else {
        setAction(19, direction);
      }
    }
  }

  /**
   * True for attack modes 6 and 7 and attack codes 21, 31, 41 and 80.
   */
  private static boolean isSpecialPhase() {
    if ((actionMode == 6) || (actionMode == 7) || (actionCode == 31)
        || (actionCode == 21) || (actionCode == 41) || (actionCode == 80)) {
      return true;
    }
    return false;
  }

  /**
   * Weapon animation slot: 1 in mode 7, 2 in modes 4 and 10, else 0.
   */
  private static TileMap getCurrentSprite(final boolean back) {
    int spriteIndex = 0;
    switch (actionMode) {
      case 7:
        spriteIndex = 1;
        break;
      case 4:
      case 10:
        spriteIndex = 2;
        break;
      default:
        break;
    }
    if (back) {
      return backSprites[weaponIndex][spriteIndex];
    }
    return frontSprites[weaponIndex][spriteIndex];
  }

  /**
   * True while the player is more than 48 pixels from the left edge.
   */
  public static boolean atLeftBound() {
    if (playerX > 48) {
      return true;
    }
    return false;
  }

  /**
   * True while the player is more than 48 pixels from the right edge.
   */
  public static boolean atRightBound() {
    if (playerX < (screenWidth - 48)) {
      return true;
    }
    return false;
  }

  /**
   * The row argument only affects globalY. The player pixel Y is always 79. The home is column*128 +
   * originX and row*96 + 79. For example, column 2 with originX 10 gives globalX 266.
   */
  private static void initPlayer(final int column, final int row,
      final int originX, final int originY) {
    playerX = originX;
    playerY = 79;
    worldX = playerX << 16;
    worldY = playerY << 16;
    globalX = (column << 7) + playerX;
    globalY = row * 96 + playerY;
    globalWorldX = globalX << 16;
    globalWorldY = globalY << 16;
    globalLastWorldX = globalWorldX;
    globalLastWorldY = globalWorldY;
    lastWorldX = worldX;
    lastWorldY = worldY;
    syncPosition();
  }
   private static long lastTime;
   private static int screen = -1;
   private static int stateTimer;
   private int runState = 1;
   private static int viewLeft;
   private static int viewTop;
   public static int mapOffsetX;
   private static boolean needsRedraw;
   private static SpriteSheet[] sprites;
   private static int statCursor;

   // layout of one score popup inside popups
   private static int slotKind = 1;
   private static int slotXOffset = 2;
   private static int slotDigits = 5;
   private static final int[] mapResourceIds = {16777229, 16777230};
   /**
    * Four triples of menu state, cursor row and scroll. -1 marks a free triple.
    */
   private static int[] navStack;
   /**
    * Menu shown, or -1 while no menu takes input.
    */
   private static int menuState;
   private static int menuCols = 3;
   /**
    * Cursor row. In scrolled lists, the item is listScroll + cursorIndex.
    */
   private static int cursorIndex;
   private static int[] menuActions;
   private static String[] mainMenuLabels;
   private static int[] mainMenuActions;
   /**
    * Y of the first menu row in pixels.
    */
   private static int menuOriginY;
   private static SpriteSheet cursorImage;
   /**
    * Cursor position and target in 16.16 pixels.
    */
   private static int cursorX;
   private static int cursorY;
   private static int cursorTargetX;
   private static int cursorTargetY;
   private static boolean cursorMoving;
   private static int cursorVelX;
   private static int cursorVelY;
   /**
    * Rows shown at once.
    */
   private static int listRows;
   /**
    * Text slots of the current help or about screen. textSlotIndex is the one shown.
    */
   private static int[] textSlots;
   private static boolean allVisible;
   private static int textSlotIndex;
   private static int storyTextSlot;
   private static int upsellTextSlot;
   /**
    * Text slot fields, 16 ints per slot.
    */
   private static int[] cellFlags;
   /**
    * X result of the last collision test, in 16.16.
    */
   private static int clampX;
   /**
    * Height of a text line in the selected font.
    */
   private static int textLineHeight;

   // positions are 16.16 fixed point, tiles are 16 pixels wide
   private static void moveAndCollide() {
      // Grounded walking modes use a tile test, and every other case casts rays.
      if (onGround) {
         if (actionMode == 1 || actionMode == 8 || actionMode == 2 || actionMode == 18 || actionMode == 13 || actionMode == 20 || actionMode == 16) {
            // Modes 8, 13, 20 and 16 check only the feet tile for walls; the other grounded modes
            // also check the tile above.
            boolean verticalCollision = actionMode == 8 || actionMode == 13 || actionMode == 20 || actionMode == 16;
            int startTileX = (lastWorldX >> 16) / 16;
            int tileX = (worldX >> 16) / 16;
            int tileY = (lastWorldY >> 16) / 16;
            int dir = tileX > startTileX ? 1 : -1;
            int resultFlags;
            // A fall is only tested when the column changed or the current tile is not solid (1).
            // This method sets result flags: bit 1 stops at a wall, bit 2 snaps to clampY and
            // bit 4 means there is no floor underneath.
            if (startTileX != tileX || tileMap[tileY * attrWidth + tileX] != 1) {
               if (tileY < 0 || tileY >= mapRows || tileX < 0 || tileX >= attrWidth) {
                  resultFlags = 0;
               } else {
                  boolean hitWall = false;
                  if (tileMap[tileY * attrWidth + tileX] == 1) {
                     hitWall = true;
                  } else if (tileY > 0 && !verticalCollision && tileMap[(tileY - 1) * attrWidth + tileX] == 1) {
                     hitWall = true;
                  }

                  if (hitWall) {
                     if (dir > 0) {
                        // Stops one pixel before the tile: moving right into column 5 gives 79
                        // pixels, moving left into it gives 97.
                        clampX = (tileX << 4) - 1 << 16;
                     } else {
                        clampX = (tileX + 1 << 4) + 1 << 16;
                     }
                     resultFlags = 1;
                  } else if (tileMap[tileY * attrWidth + tileX] == 0 && tileY + 1 < mapRows) {
                     if (tileMap[(tileY + 1) * attrWidth + tileX] == 1) {
                        clampY = (tileY + 1 << 4) - 1 << 16;
                        resultFlags = 2;
                     } else {
                        resultFlags = 4;
                     }
                  } else {
                     resultFlags = 0;
                  }
               }
            } else {
               resultFlags = 0;
            }

            if ((resultFlags & 1) != 0) {
               worldX = clampX;
               playerX = worldX + 32768 >> 16;
               velocityX = 0;
            }

            if ((resultFlags & 2) != 0) {
               worldY = clampY;
               playerY = worldY + 32768 >> 16;
               velocityY = 0;
            }

            if (actionMode != 14 && (resultFlags & 4) != 0) {
               onGround = false;
               setAction(4, direction);
            }
         }
      } else {
         int startX = lastWorldX;
         int startY = lastWorldY;
         int endX = worldX;
         int endY = worldY;
         // height is 17 pixels. Rays at the head, two thirds, one third and the feet catch walls
         // of any height.
         int height = 1114112;
         int dirX = endX < startX ? -1 : (endX > startX ? 1 : 0);
         int dirY = endY < startY ? -1 : (endY > startY ? 1 : 0);

         // trace at head, two body heights and feet
         int topSlot = raycast(startX, startY - height, endX, endY - height, true);
         // raycast reports its hit through dialogSel, dialogCount and dialogFlags, and the next
         // call overwrites them, so each result is copied straight away.
         int topTileX = dialogSel;
         int topTileY = dialogCount;
         int topSide = dialogFlags;
         int upperSlot = raycast(startX, startY - (height << 1) / 3, endX, endY - (height << 1) / 3, false);
         int upperTileX = dialogSel;
         int upperSide = dialogFlags;
         int lowerSlot = raycast(startX, startY - height / 3, endX, endY - height / 3, false);
         int lowerTileX = dialogSel;
         int lowerSide = dialogFlags;
         int groundSlot = raycast(startX, startY, endX, endY, false);
         int groundTileX = dialogSel;
         int groundTileY = dialogCount;
         int groundSide = dialogFlags;

         int nearestTileX = 100000;
         int wallSlot = -1;
         int resultFlags = 0;
         // Moving left, the wall is the rightmost tile reached by a leftward step (side 2), and
         // the player stops one pixel right of it. Tile 3 gives 65 pixels.
         if (dirX == -1) {
            int farthestTileX = -100000;
            if (topSlot != 0 && topSide == 2) {
               farthestTileX = topTileX;
               wallSlot = topSlot;
            }

            if (upperSlot != 0 && upperSide == 2 && upperTileX >= farthestTileX) {
               farthestTileX = upperTileX;
               wallSlot = upperSlot;
            }

            if (lowerSlot != 0 && lowerSide == 2 && lowerTileX >= farthestTileX) {
               farthestTileX = lowerTileX;
               wallSlot = lowerSlot;
            }

            if (groundSlot != 0 && groundSide == 2 && groundTileX >= farthestTileX) {
               farthestTileX = groundTileX;
               wallSlot = groundSlot;
            }

            if (wallSlot != -1 && wallSlot == 1) {
               clampX = (farthestTileX + 1 << 4 << 16) + 65536;
               resultFlags = 1;
            }

            // A stop against a wall retests the landing with a vertical ray at the clamped x.
            if ((resultFlags & 1) != 0) {
               resultFlags |= tryHitUp(raycast(clampX, startY, clampX, endY, true), dialogSel, dialogCount, dialogFlags, clampX, startY, clampX, endY);
            } else {
               resultFlags |= tryHitUp(groundSlot, groundTileX, groundTileY, groundSide, startX, startY, endX, endY);
            }

            // Rising also checks the ceiling, recast at the clamped x after a wall stop.
            if (dirY < 0) {
               if ((resultFlags & 1) != 0) {
                  topSlot = raycast(clampX, startY - height, clampX, endY - height, true);
                  topTileX = dialogSel;
                  topTileY = dialogCount;
                  topSide = dialogFlags;
               }
               resultFlags |= tryHitDown(topSlot, topTileX, topTileY, topSide, height);
            }
         } else if (dirX == 1) {
            // Moving right, the wall is the leftmost tile reached by a rightward step (side 0).
            // Tile 5 gives 79 pixels.
            if (topSlot != 0 && topSide == 0) {
               nearestTileX = topTileX;
               wallSlot = topSlot;
            }

            if (upperSlot != 0 && upperSide == 0 && upperTileX <= nearestTileX) {
               nearestTileX = upperTileX;
               wallSlot = upperSlot;
            }

            if (lowerSlot != 0 && lowerSide == 0 && lowerTileX <= nearestTileX) {
               nearestTileX = lowerTileX;
               wallSlot = lowerSlot;
            }

            if (groundSlot != 0 && groundSide == 0 && groundTileX <= nearestTileX) {
               nearestTileX = groundTileX;
               wallSlot = groundSlot;
            }

            if (wallSlot != -1 && wallSlot == 1) {
               clampX = (nearestTileX << 4 << 16) - 65536;
               resultFlags = 1;
            }

            if ((resultFlags & 1) != 0) {
               resultFlags |= tryHitUp(raycast(clampX, startY, clampX, endY, true), dialogSel, dialogCount, dialogFlags, clampX, startY, clampX, endY);
            } else {
               resultFlags |= tryHitUp(groundSlot, groundTileX, groundTileY, groundSide, startX, startY, endX, endY);
            }

            if (dirY < 0) {
               if ((resultFlags & 1) != 0) {
                  topSlot = raycast(clampX, startY - height, clampX, endY - height, true);
                  topTileX = dialogSel;
                  topTileY = dialogCount;
                  topSide = dialogFlags;
               }
               resultFlags |= tryHitDown(topSlot, topTileX, topTileY, topSide, height);
            }
         } else if (dirY > 0) {
            resultFlags |= tryHitUp(groundSlot, groundTileX, groundTileY, groundSide, startX, startY, endX, endY);
         } else if (dirY < 0) {
            resultFlags |= tryHitDown(topSlot, topTileX, topTileY, topSide, height);
         }

         if ((resultFlags & 1) != 0) {
            worldX = clampX;
            playerX = worldX + 32768 >> 16;
         }

         // A landing snaps y to the floor. 15728640 is 240 pixels per second.
         if ((resultFlags & 2) != 0) {
            worldY = clampY;
            playerY = worldY + 32768 >> 16;
            // landing after a fall this fast is fatal
            if (velocityY > 15728640) {
               dead = true;
            }

            // In modes 17 and 14 a vertical hit only sets pendingJump, leaving onGround and velocityY
            // untouched.
            if (actionMode != 17 && actionMode != 14) {
               // A ceiling hit returns 6: bit 2 moves the player below the ceiling and bit 4
               // starts a fall instead of a landing.
               if ((resultFlags & 4) != 0) {
                  onGround = false;
                  setAction(4, direction);
               } else {
                  velocityY = 0;
                  if (actionMode == 3) {
                     setAction(4, direction);
                  }
                  onGround = true;
               }
            } else {
               pendingJump = true;
            }
         }
      }

      // Rooms are 128 pixels wide and 96 tall. For example, zoneColumn 2 with playerX 10 gives
      // globalX 266.
      globalWorldX = (zoneColumn << 7 << 16) + worldX;
      globalWorldY = (zoneRow * 96 << 16) + worldY;
      globalX = (zoneColumn << 7) + playerX;
      globalY = zoneRow * 96 + playerY;
   }

   /**
    * Base stats and maximum energy, in whole units.
    */
   private static void resetStats() {
      baseStats[0] = 3;
      baseStats[1] = 2;
      baseStats[2] = 6;
      baseStats[3] = 5;
      baseStats[4] = 6;
      baseStats[5] = 3;
      maxEnergy = 120;
   }

   /**
    * Energy is 16.16, so 120 becomes 120 << 16.
    */
   private static void refillEnergy() {
      energy = maxEnergy << 16;
   }

   private static void initStats() {
      // frameSeq and baseStats name the same array, and frameSeq[0] and [1] feed the damage
      // formulas.
      frameSeq = baseStats = new int[6];
      statCursor = 0;
      resetStats();
      refillEnergy();
   }

   private static int getEnergy() {
      return energy;
   }

   private static int getMaxEnergy() {
      return maxEnergy;
   }

   // returns false once the energy has run out
   private static boolean addEnergy(int amount, boolean allowEmpty) {
      // amount is in whole units, and the result is capped at the maximum. With allowEmpty false,
      // energy never drops below one unit, so the call returns true.
      if ((energy += amount << 16) > maxEnergy << 16) {
         energy = maxEnergy << 16;
      }
      if (allowEmpty) {
         if (energy < 0) {
            energy = 0;
         }
      } else if (energy < 65536) {
         energy = 65536;
      }
      return energy >= 65536;
   }

   /**
    * Frame 0 at 2,2, the bar as two lines from x 20 up to 39 pixels long, then the digits centred
    * at x 11 and y 8 with one pixel of overlap.
    */
   private static void drawHud() {
      hudFrame.drawFrame(0, 2, 2);
      if (barWidth > 0) {
         GameScreen.graphics.setColor(16742331);
         GameScreen.graphics.drawLine(20, 5, 20 + (barWidth >> 16), 5);
         GameScreen.graphics.setColor(15597619);
         GameScreen.graphics.drawLine(20, 6, 20 + (barWidth >> 16), 6);
      }
      int x = 11 - (hudDigitsWidth >> 1);
      int y = 8 - (hudSprite.getFrameHeight(hudDigits[0]) >> 1);
      for (int n = 0; n < 4 && hudDigits[n] != -1; n++) {
         hudSprite.drawFrame(hudDigits[n], x, y);
         x += hudSprite.getFrameWidth(hudDigits[n]) - 1;
      }
   }

   /**
    * Popups are placed in the world and shifted by the camera. Kind 1 starts with frame 41 and
    * kind 0 with frame 40; kinds 2 and 3, used for player and boss damage, show digits only.
    * Fading popups are hidden for 50 ms of every 100.
    */
   private static void drawPopups() {
      for (int n = 0; n < 8; n++) {
         int base = n * slotStride;
         if (popups[base] != 0) {
            boolean visible = true;
            // fading popups blink
            if (popups[base] == slotFading && popups[base + slotAge] % 100 < 50) {
               visible = false;
            }
            if (visible) {
               int x = popups[base + slotXOffset];
               if (popups[base + slotKind] == 1) {
                  hudSprite.drawFrame(41, (x >> 16) - cameraX, (popups[base + slotYOffset] >> 16) - cameraY);
                  x += hudSprite.getFrameWidth(41) - 1 << 16;
               } else if (popups[base + slotKind] == 0) {
                  hudSprite.drawFrame(40, (x >> 16) - cameraX, (popups[base + slotYOffset] >> 16) - cameraY);
                  x += (hudSprite.getFrameWidth(40) - 1 << 16) - 1;
               }
               for (int d = 0; d < 4 && popups[base + slotDigits + d] != -1; d++) {
                  hudSprite.drawFrame(popups[base + slotDigits + d], (x >> 16) - cameraX, (popups[base + slotYOffset] >> 16) - cameraY);
                  x += (hudSprite.getFrameWidth(popups[base + slotDigits + d]) - 1 << 16) - 1;
               }
            }
         }
      }
   }

   /**
    * Takes the first free of eight slots. Nothing happens when all are busy or the value has more
    * than four digits. x is centred on the text width, since width << 15 is half of it in 16.16. y
    * starts 314560, about 4.8 pixels, above the given point.
    */
   public static void addPopup(int kind, int value, int x, int y) {
      int base = -1;
      for (int n = 0; n < 8; n++) {
         if (popups[n * slotStride] == 0) {
            base = n * slotStride;
            break;
         }
      }
      if (base == -1) {
         return;
      }
      int[] digits;
      if ((digits = toDigits(value)).length > 4) {
         return;
      }
      int width = 0;
      switch (kind) {
         case 0:
            width = hudSprite.getFrameWidth(40) - 1;
            break;
         case 1:
            width = hudSprite.getFrameWidth(41) - 1;
            break;
         default:
            break;
      }
      for (int n = 0; n < 4; n++) {
         if (n < digits.length) {
            width += hudSprite.getFrameWidth(digits[n]);
            popups[base + slotDigits + n] = digits[n];
         } else {
            popups[base + slotDigits + n] = -1;
         }
      }
      width -= digits.length - 1;
      popups[base] = slotActive;
      popups[base + slotKind] = kind;
      popups[base + slotXOffset] = (x << 16) - (width << 15);
      popups[base + slotYOffset] = (y << 16) - 314560;
      popups[base + slotAge] = 0;
   }

   /**
    * Digits most significant first: 0 gives {0} and 120 gives {1, 2, 0}.
    */
   private static int[] toDigits(int value) {
      int count = 1;
      int rest = value / 10;
      while (rest != 0) {
         rest /= 10;
         count++;
      }
      int[] digits = new int[count];
      int remainder = value;
      for (int n = 0; n < count; n++) {
         int power = count - n - 1;
         int divisor;
         if (power == 0) {
            divisor = 1;
         } else {
            divisor = 10;
            for (; power > 1; power--) {
               divisor *= 10;
            }
         }
         digits[n] = remainder / divisor;
         remainder %= divisor;
      }
      return digits;
   }

   /**
    * Cursor sheet, two text slot ids, a stack for four navigation entries, and the two menu
    * animations.
    */
   private static void loadMenuResources() throws IOException {
      cursorImage = GameScreen.loadSprite(16777281, false);
      textSlots = new int[2];
      navStack = new int[12];
      menuIcons = new TileMap[2];
      iconFrames = new int[2];
      for (int n = 0; n < 2; n++) {
         menuIcons[n] = TileMap.load(mapResourceIds[n], 1);
         iconFrames[n] = 1;
      }
   }

   /**
    * The array size must match the entries filled below: five fixed entries plus one each for more
    * games and continue. hasSaveGame is asked twice, so both answers must agree or the arrays
    * are filled wrongly.
    */
   private static void buildMenu() {
      clearNavStack();
      int count = 4;
      if (moreGamesEnabled != 0) {
         count++;
      }
      count++;
      if (hasSaveGame()) {
         count++;
      }
      mainMenuLabels = new String[count];
      mainMenuActions = new int[count];
      int n = 0;
      mainMenuLabels[0] = "NEW GAME";
      n++;
      mainMenuActions[0] = 24;
      if (moreGamesEnabled != 0) {
         mainMenuLabels[1] = "GET MORE GAMES";
         n++;
         mainMenuActions[1] = 30;
      }
      if (hasSaveGame()) {
         mainMenuLabels[n] = "CONTINUE";
         mainMenuActions[n++] = 1;
      }
      mainMenuLabels[n] = "SETTINGS";
      mainMenuActions[n++] = 2;
      mainMenuLabels[n] = "HELP";
      mainMenuActions[n++] = 3;
      mainMenuLabels[n] = "ABOUT";
      mainMenuActions[n++] = 4;
      mainMenuLabels[n] = "QUIT GAME";
      mainMenuActions[n] = 5;
      setMenu(1, 0);
   }

   /**
    * Menu input by menuState. dialogTimer drives blinking.
    */
   private static void updateMenu() {
      dialogTimer += clampedFrameTime;
      switch (menuState) {
         case 0:
            if (GameScreen.pressedKeys != 0) {
               buildMenu();
            }
            break;
         case 1:
            // The main menu wraps in both directions. lastKey 2 or a fire press runs the selected
            // event.
            if ((GameScreen.pressedKeys & 0x10200) != 0) {
               if (++cursorIndex > menuLabels.length - 1) {
                  cursorIndex = 0;
               }
            } else if ((GameScreen.pressedKeys & 0x8008) != 0) {
               if (--cursorIndex < 0) {
                  cursorIndex = menuLabels.length - 1;
               }
            } else if (GameScreen.lastKey == 2 || (GameScreen.pressedKeys & 0x20040) != 0) {
               handleCommand(menuActions[cursorIndex]);
            }
            break;
         case 5:
         case 6:
         case 8:
         case 9:
         case 10:
         case 14:
         case 17:
         case 18:
            // New input is taken only while the cursor is at rest.
            if (!cursorMoving) {
               if ((GameScreen.pressedKeys & 0x10200) != 0) {
                  if (++cursorIndex > menuLabels.length - 1) {
                     cursorIndex = 0;
                  }
                  // In list states cursorIndex is the visible row, while listScroll +
                  // cursorIndex is the item. Passing the last visible row scrolls the list
                  // instead, unless every item already fits.
                  if (cursorIndex > listRows - 1) {
                     if (allVisible) {
                        cursorIndex--;
                     } else {
                        cursorIndex--;
                        if (++listScroll + cursorIndex > menuActions.length - 1) {
                           listScroll--;
                        }
                     }
                  }
               } else if ((GameScreen.pressedKeys & 0x8008) != 0) {
                  if (--cursorIndex < 0 && allVisible) {
                     cursorIndex = menuLabels.length - 1;
                  }
                  if (cursorIndex < 0) {
                     if (allVisible) {
                        cursorIndex++;
                     } else {
                        cursorIndex++;
                        if (--listScroll < 0) {
                           listScroll++;
                        }
                     }
                  }
               } else if (GameScreen.lastKey != 2 && GameScreen.lastKey != 0 && (GameScreen.pressedKeys & 0x20040) == 0) {
                  if (GameScreen.lastKey == 3) {
                     switch (menuState) {
                        case 9:
                           menuState = -1;
                           requestMainState(50, 10);
                           GameScreen.resetKeys();
                           GameScreen.mapKeyAction(4);
                           if (soundOn && musicId >= 0) {
                              GameScreen.setSoundEnabled(true);
                              GameScreen.playSfx(musicSlot, -1);
                           }
                           break;
                        default:
                           break;
                     }
                  } else if (GameScreen.lastKey == 1) {
                     popNavState();
                  }
               } else {
                  handleCommand(menuActions[(listScroll + cursorIndex) % menuActions.length]);
               }

               selectFont(0);
               // Rows are 8% of the view height apart. The cursor sits 7 pixels left of the label,
               // at half the line height.
               int spacing = 8 * viewHeight / 100;
               cursorTargetX = centerX - ((getTextWidth(menuLabels[(listScroll + cursorIndex) % menuActions.length]) >> 1) + 7) << 16;
               cursorTargetY = menuOriginY + (textLineHeight >> 1) - 2 + cursorIndex * spacing << 16;
               // The velocity is the whole distance. Once a step times clampedFrameTime would
               // overshoot, the cursor snaps to the target.
               cursorVelX = cursorTargetX - cursorX;
               cursorVelY = cursorTargetY - cursorY;
               // Only a cursor with somewhere to go slides; a resting one keeps taking keys.
               cursorMoving = cursorVelX != 0 || cursorVelY != 0;
            }

            if (cursorMoving) {
               boolean movingX = false;
               boolean movingY = false;
               if (cursorVelX != 0) {
                  if ((cursorX += cursorVelX * clampedFrameTime) >= cursorTargetX && cursorVelX > 0) {
                     cursorX = cursorTargetX;
                     cursorVelX = 0;
                  } else if (cursorX <= cursorTargetX && cursorVelX < 0) {
                     cursorX = cursorTargetX;
                     cursorVelX = 0;
                  } else {
                     movingX = true;
                  }
               }

               if (cursorVelY != 0) {
                  if ((cursorY += cursorVelY * clampedFrameTime) >= cursorTargetY && cursorVelY > 0) {
                     cursorY = cursorTargetY;
                     cursorVelY = 0;
                  } else if (cursorY <= cursorTargetY && cursorVelY < 0) {
                     cursorY = cursorTargetY;
                     cursorVelY = 0;
                  } else {
                     movingY = true;
                  }
               }

               // The slide ends as soon as either axis reaches its target.
               if (!movingX || !movingY) {
                  cursorMoving = false;
               }
            }
            break;
         // Text pages: when lastKey is neither 0 nor 2 and fire is not pressed, only lastKey 1
         // acts, clearing every text slot and going back. Otherwise the page turns, moving to the
         // next slot after a slot's last page. On the last page of the last slot, keys are reset
         // and action 1 is mapped.
         case 7:
         case 11:
         case 12:
         case 13:
            if (GameScreen.lastKey != 2 && GameScreen.lastKey != 0 && (GameScreen.pressedKeys & 0x20040) == 0) {
               if (GameScreen.lastKey == 1) {
                  for (int n = 0; n < textSlots.length; n++) {
                     clearSlot(textSlots[n]);
                  }
                  popNavState();
               }
               break;
            }
            if (!nextTextIndex(textSlots[textSlotIndex]) && ++textSlotIndex >= textSlots.length - 1) {
               textSlotIndex = textSlots.length - 1;
            }
            if (isSlotDone(textSlots[textSlotIndex]) && textSlotIndex == textSlots.length - 1) {
               GameScreen.resetKeys();
               GameScreen.mapKeyAction(1);
            }
            break;
         case 16:
            if (GameScreen.lastKey == 2 || GameScreen.lastKey == 0 || (GameScreen.heldKeys & 0x20040) != 0) {
               if (isEnabled(storyTextSlot)) {
                  if (!nextTextIndex(storyTextSlot)) {
                     clearSlot(storyTextSlot);
                     newGame = true;
                     nextScreen = 2;
                  }
               } else {
                  // Each script owns 16 ints in cellFlags, and field 11 is set while the script
                  // is not ready.
                  cellFlags[(storyTextSlot << 4) + 11] = 1;
               }
               if (isSlotDone(storyTextSlot) && isEnabled(storyTextSlot)) {
                  GameScreen.resetKeys();
                  GameScreen.mapKeyAction(2);
               }
            }
            break;
         case 19:
         case 20:
            if (GameScreen.lastKey != 0 && (GameScreen.pressedKeys & 0x20040) == 0) {
               if (GameScreen.lastKey == 1) {
                  clearSlot(upsellTextSlot);
                  popNavState();
               }
            } else {
               nextTextIndex(upsellTextSlot);
               if (isSlotDone(upsellTextSlot)) {
                  GameScreen.resetKeys();
                  GameScreen.mapKeyAction(1);
               }
            }
            break;
         default:
            break;
      }
   }

   private static void clearNavStack() {
      for (int n = 0; n < navStack.length; n++) {
         navStack[n] = -1;
      }
      cursorIndex = 0;
      listScroll = 0;
   }

   // the stack holds triples of menu state, cursor index and scroll offset
   private static void pushNavState(int state) {
      for (int n = 0; n < navStack.length; n += 3) {
         if (navStack[n] == -1) {
            navStack[n] = menuState;
            navStack[n + 1] = cursorIndex;
            navStack[n + 2] = listScroll;
            break;
         }
      }
      cursorIndex = 0;
      listScroll = 0;
      setMenu(state, menuCols);
   }

   private static void popNavState() {
      int state = 0;
      cursorIndex = 0;
      listScroll = 0;
      int n = navStack.length - 3;
      while (n >= 0) {
         if (navStack[n] == -1) {
            n -= 3;
            continue;
         }
         state = navStack[n];
         cursorIndex = navStack[n + 1];
         listScroll = navStack[n + 2];
         navStack[n] = -1;
         navStack[n + 1] = -1;
         navStack[n + 2] = -1;
         break;
      }
      setMenu(state, menuCols);
   }
    private static boolean loaded;
    private static int loadStep;
    private static int[] pixelBuffer;
    private static DataInputStream inputStream;
    private static short[] mapData;
    private static boolean running;
    private static int gameProgress;
    private static Vector[] cellLists;
    private static int[][] cellSlots;
    private static int[][] layerGridB;
    private static int charGap;
    private static int lineHeight;
    private static int baseline;
    private static boolean fixedPitch;
    private static int lineHeight2;
    private static int clipX;

    private static void handleCommand(final int event) {
        switch (event) {
            case 1:
                gameProgress = 0;
                loadSlot(0, true);
                activeSlot = 0;
                newGame = false;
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
                if (soundOn && musicId >= 0) {
                    GameScreen.setSoundEnabled(true);
                    GameScreen.playSfx(musicSlot, -1);
                }
                GameScreen.resetKeys();
                GameScreen.mapKeyAction(4);
                if (resumePending) {
                    requestMainState(savedMainState, savedSubState);

                    elapsedTicks = savedMainStateTime;
                    accumulatedTicks = savedSubStateTime;
                    resumePending = false;
                } else {
                    requestMainState(50, 10);
                }
                break;

            case 7:
                pushNavState(14);
                break;

            case 14:
                GameScreen.playMusic(menuCols != 0 && !soundOn);
                soundOn = !soundOn;
                menuLabels[0] =
                        soundOn
                                ? labels[0] + " " + "ON"
                                : labels[0] + " " + "OFF";
                if (soundOn && menuCols == 0) {
                    GameScreen.setSoundEnabled(true);
                    GameScreen.playSfx(musicSlot, -1);
                } else {
                    GameScreen.setSoundEnabled(false);
                }
                saveGame();
                break;

            case 16:
                GameScreen.setVibrateEnabled(!GameScreen.isVibrateEnabled());
                menuLabels[1] =
                        GameScreen.isVibrateEnabled()
                                ? labels[1] + " " + "ON"
                                : labels[1] + " " + "OFF";
                vibrateIfEnabled();
                saveGame();
                break;

            case 20:
                GameMidlet.quit = true;
                break;

            case 21:
            case 23:
            case 29:
                popNavState();
                break;

            case 22:
                checkTransition();
                nextScreen = 1;
                break;

            case 24:
                // With a game saved, ERASE DATA asks first; its YES (28) starts the story.
                pushNavState(hasSaveGame() ? 18 : 16);
                break;

            case 26:
                soundOn = true;
                // The choice is saved before setIntroStage runs.
                saveGame();

                setIntroStage(3);
                break;

            case 27:
                soundOn = false;
                saveGame();

                setIntroStage(3);
                break;

            case 28:
                activeSlot = 0;
                newGame = true;
                pushNavState(16);
                break;

            case 30:
                if (moreGamesEnabled != 2) {
                    pushNavState(19);
                } else {
                    launchUrl(upsellUrl);
                }
                break;
        }
    }

    private static void drawScreen() {
        switch (menuState) {
            case 0: {
                drawBackground(false);

                if (dialogTimer % 600 < 300) {
                    drawText("PRESS ANY KEY", centerX, viewHeight * 78 / 100 - 1, Graphics.TOP | Graphics.HCENTER);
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
                    final int item = (menuLabels.length + (cursorIndex + i - 1)) % menuLabels.length;
                    final int savedColor = textColor;
                    GameScreen.graphics.setColor(0xFFFFFF);
                    if (menuActions[item] == 30) {
                        textColor = 0xFF0000;
                    }
                    drawText(menuLabels[item], centerX, y - 1, Graphics.TOP | Graphics.HCENTER);
                    if (menuActions[item] == 30) {
                        textColor = savedColor;
                    }
                    if (i == 1) {
                        menuIcons[0].render(
                                iconFrames[0],
                                cursorImage,
                                centerX - ((getTextWidth(menuLabels[item]) >> 1) + 7),
                                y + (textLineHeight >> 1) / 2, 0);
                    }
                    y += textLineHeight;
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
                final int rowHeight = 8 * viewHeight / 100;
                // Arrows show only when the list scrolls: the upper one while entries lie above
                // listScroll, the lower one while more lie below the visible rows.
                if (!allVisible) {
                    if (listScroll > 0) {
                        menuIcons[1].render(
                                iconFrames[1],
                                cursorImage,
                                centerX, menuOriginY - 4,
                                0);
                    }

                    if (listScroll + listRows < menuActions.length) {
                        menuIcons[1].render(
                                iconFrames[1],
                                cursorImage,
                                centerX, menuOriginY + (listRows - 1)
                                        * rowHeight + textLineHeight
                                        + 4, 2);
                    }
                }
                for (int i = 0; i < listRows; ++i) {
                    drawText(menuLabels[(listScroll + i) % menuActions.length],
                            centerX, menuOriginY + i * rowHeight,
                            Graphics.TOP | Graphics.HCENTER);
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
                drawText(textSlots[textSlotIndex]);
                break;

            case 16:
                drawBackground(true);
                drawTitle();
                drawText(storyTextSlot);
                break;

            case 19:
            case 20:
                drawUpsellText();
                break;
        }
    }

    private static void drawUpsellText() {
        drawBackground(
                true);

        drawText(upsellTextSlot);
    }

    private static void setMenu(final int menu, final int cols) {

        GameScreen.resetKeys();

        switch (menu) {
            case 0: {
                selectFont(0);

                break;
            }

            case 1:
                GameScreen.mapKeyAction(2);
                selectFont(0);
                menuLabels = mainMenuLabels;
                menuActions = mainMenuActions;
                menuOriginY = 55 * viewHeight / 100;
                break;

            case 5: {
                GameScreen.mapKeyAction(2);
                if (menuCols != 3) {
                    GameScreen.mapKeyAction(1);
                }
                selectFont(0);

                labels
                        = new String[]{
                        "MUSIC",
                        "VIBRATION",
                };

                menuLabels = new String[labels.length];

                menuLabels[0] = soundOn ? labels[0] + " " + "ON" : labels[0] + " " + "OFF";
                menuLabels[1] = GameScreen.isVibrateEnabled() ? labels[1] + " " + "ON" : labels[1] + " " + "OFF";
                menuActions = ObjectTables.paletteIds;
                screenTitle = "SETTINGS";
                layoutMenu();
                layoutCursor();
                break;
            }

            case 7: {
                GameScreen.mapKeyAction(1);
                textSlotIndex = 0;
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

                GameScreen.mapKeyAction(1);

                if (getLineCount(textSlots[textSlotIndex]) > 1 || textSlots.length > 1) {
                    GameScreen.mapKeyAction(0);
                }

                break;
            }

            case 8:
                GameScreen.mapKeyAction(2);
                GameScreen.mapKeyAction(1);
                selectFont(0);
                cursorIndex = 1;

                menuLabels =
                        new String[]{
                                "YES",
                                "NO"
                        };
                menuActions =
                        ObjectTables.effectIds;

                screenTitle = "QUIT GAME";
                layoutMenu();
                layoutCursor();
                break;

            case 9:
                if (soundOn && musicId >= 0) {
                    GameScreen.setSoundEnabled(false);
                }

                GameScreen.mapKeyAction(2);

                GameScreen.mapKeyAction(3);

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
                textSlotIndex = 0;
                screenTitle = "HELP";
                layoutTexts(new String[]{
                        "CONTROLS\n\n\n5: ATTACK\n2/UP: JUMP\n4/LEFT: MOVE LEFT\n6/RIGHT: MOVE RIGHT\n8/DOWN: CROUCH\n1: JUMP LEFT\n3: JUMP RIGHT\n",
                });

                GameScreen.mapKeyAction(1);
                if (getLineCount(textSlots[textSlotIndex]) > 1 || textSlots.length > 1) {
                    GameScreen.mapKeyAction(0);
                }
                break;

            case 14:
                GameScreen.mapKeyAction(2);
                GameScreen.mapKeyAction(1);
                selectFont(0);
                cursorIndex = 1;

                menuLabels =
                        new String[]{
                                "YES",
                                "NO"
                        };
                menuActions =
                        ObjectTables.trackIds;

                screenTitle = "MAIN MENU";
                layoutMenu();
                layoutCursor();
                break;

            case 16: {
                GameScreen.mapKeyAction(0);
                selectFont(0);

                screenTitle = "STORY";
                final int margin = 20 * viewHeight / 100;

                final int cx = 2 * viewHeight / 100;
                storyTextSlot = addText(cx,
                        margin,
                        viewWidth - (cx << 1),
                        viewHeight - (margin + (2 + lineHeight2)),
                        "Ever since the solar eclipse of 2035, my life has never been the same.\nIt was then that I realized that I, Soma Cruz, am the rebirth of Dracula...\nIt was in his castle that I learned the truth...\nThat I possessed the power to seize the souls of my enemies.\nThat evil power almost engulfed me, but my friends pulled me from the brink.\n\nAbout a year has passed since then, and I thought my troubles were over...",
                        2, 1, true, Graphics.LEFT);
                break;
            }

            case 17:
                GameScreen.mapKeyAction(2);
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
                GameScreen.mapKeyAction(2);
                GameScreen.mapKeyAction(1);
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
                final int marginX = 10 * viewWidth / 100;
                final int marginY = 20 * viewHeight / 100;
                final String text = menu == 20
                        ? "Get the full version from your operator's game service now! Just click on the Home page icon in your phone's main menu, or use your phone browser and enter the address."
                        : "Get more great games from your operator's game service! Just click on the Home page icon in your phone's main menu, or use your phone browser and enter the address!";
                GameScreen.mapKeyAction(1);
                // upsellTextSlot keeps this text's slot for drawUpsellText. The extra soft key
                // appears only when isSlotDone reports false.
                if (!isSlotDone(upsellTextSlot = addText(marginX, marginY,
                        viewWidth - (marginX << 1), viewHeight - (marginY << 1),
                        text, 1, 1, false, Graphics.TOP | Graphics.HCENTER))) {
                    GameScreen.mapKeyAction(0);
                }
                break;
            }
        }

        cursorMoving = false;

        menuCols = cols;
        menuState = menu;

        dialogTimer = 0;
    }

    private static void layoutTexts(final String[] texts) {
        final int margin = 20 * viewHeight / 100;

        final int cx = 2 * viewHeight / 100;

        textSlots = new int[texts.length];
        for (int i = 0; i < texts.length; ++i) {
            textSlots[i] = addText(cx,
                    margin,
                    viewWidth - (cx << 1),
                    viewHeight - (2 + lineHeight2) - margin - 1,
                    texts[i], 2, 1, false, Graphics.HCENTER);

        }
    }

    private static void layoutMenu() {
        selectFont(0);
        final int rowHeight = 8 * viewHeight / 100;

        final int maxMenuHeight = 60 * viewHeight / 100;

        // c is the number of rows fitting in 60% of the screen. With viewHeight 320, the row pitch is
        // 25 and c is 192 / 25 = 7.
        final int c = maxMenuHeight / rowHeight;

        if (c < menuActions.length - 1) {
            listRows = c;
            allVisible = false;

        } else {
            listRows = menuActions.length;
            allVisible = true;

        }

        final int height = (listRows - 1) * rowHeight - textLineHeight;
        // Centres the block around mid-screen. With viewHeight 320, two entries and
        // textLineHeight 12, the height is 13 and the first row sits at 154.
        menuOriginY = 50 * viewHeight / 100 - (height >> 1);
    }

    private static void layoutCursor() {
        selectFont(0);
        final int rowHeight = 8 * viewHeight / 100;

        cursorX = centerX - ((getTextWidth(menuLabels[cursorIndex]) >> 1) +
                7) << 16;
        cursorY = menuOriginY - 2 + (textLineHeight >> 1) + cursorIndex * rowHeight
                << 16;
        cursorTargetX = cursorX;
        cursorTargetY = cursorY;
    }

    private static void drawTitle() {
        selectFont(0);
        drawText(screenTitle,
                centerX, 1, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawBackground(final boolean clear) {

        GameScreen.graphics.setColor(0x110022);
        GameScreen.graphics.fillRect(0, 0, viewWidth, viewHeight);

        if (!clear) {
            dialogSprite.drawFrame(0, 3, 3);
            // >> binds looser than -, so frames 1 and 2 are centred horizontally. With viewWidth 240
            // and a frame 100 wide, x is 70.
            dialogSprite.drawFrame(1,
                    viewWidth - dialogSprite.getFrameWidth(1)
                            >> 1,
                    viewHeight * 13 / 100);
            dialogSprite.drawFrame(2,
                    viewWidth - dialogSprite.getFrameWidth(2)
                            >> 1,
                    viewHeight - (dialogSprite.getFrameHeight(2)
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
        cellLists = new Vector[7];
        cellSlots = new int[7][];
        layerGridB = new int[7][];
        for (int index = 0; index < 7; index++) {
            cellLists[index] = new Vector();
        }
    }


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
        // Lines per page is the box height over the line pitch. A height of 100 with textLineHeight 12
        // and spacing 1 gives 7 lines.
        cellFlags[freeString
                * 16
                + 7] = cellFlags[freeString
                * 16
                + 4] / (textLineHeight + cellFlags[freeString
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

        final int l[] = new int[16];
        final int m[] = new int[64];
        int lf = ANCHOR;
        int o = 0;

        final int lmax = cellFlags[freeString
                * 16
                + 4] / (textLineHeight + cellFlags[freeString
                * 16
                + 10]);
        while (pos < textLength) {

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

                switch (f[pos]) {
                    case '0':
                        k = l[strLength];
                        break;
                    case '1':
                        lf = Graphics.TOP | Graphics.LEFT;
                        break;
                    case '2':
                        lf = Graphics.TOP | Graphics.HCENTER;
                        break;
                    case '3':
                        lf = Graphics.TOP | Graphics.RIGHT;
                        break;
                }

                pos++;
                lastIndex = pos;
                continue;
            } else {
                wt += getCharWidth(f[pos]);
            }

            lp += getCharWidth(f[pos]);

            if (lp > cellFlags[freeString
                    * 16
                    + 3]) {

                // Si le mot est déjà trop grand, on l'affiche quand même (mais pas de reformatage)
                if (j2 == -1) {
                    final char[] p = copyChars(f, lastIndex, pos);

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


                    lp = wt;


                    lastIndex = j2 + 1;
                }


                j2 = -1;
            }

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

        final char[] p = copyChars(f, lastIndex, textLength);

        cellLists[freeString]
                .addElement(p);

        m[o++] = lf;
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

        setTextIndex(freeString, 0);
        return freeString;

    }

    private static char[] copyChars(final char[] src,
                                    final int start,
                                    final int end) {

        char[] f;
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

    private static int getLineCount(final int id) {
        return cellFlags[id
                * 16
                + 8];
    }

    private static void drawText(final int id) {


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
            // Lines stack down from the box's top at a pitch of textLineHeight plus spacing.
            int ty = cellFlags[id
                    * 16
                    + 2]
                    + index * (textLineHeight + cellFlags[id
                    * 16
                    + 10]);

            switch (currentFontMode) {
                case 0: {
                    applyFont();
                    if ((j2 & 8) != 0) {
                        tx -= charsWidth(chars, 0, chars.length);
                    } else if ((j2 & 1) != 0) {
                        tx -= charsWidth(chars, 0, chars.length) / 2;
                    }
                    if ((j2 & 0x40) != 0) {
                        ty -= baseline;
                    } else if ((j2 & 0x20) != 0) {
                        ty -= lineHeight;
                    }
                    if (!fixedPitch) {
                        GameScreen.graphics.drawChars(chars, 0, chars.length, tx, ty, 0);
                        break;
                    }
                    // Police à chasse fixe : caractère par caractère
                    int offset = 0;
                    int remaining = chars.length;
                    while (--remaining >= 0) {
                        GameScreen.graphics.drawChar(chars[offset++], tx, ty, 0);
                        tx += charGap;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static boolean setTextIndex(final int id, final int value) {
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

    private static boolean nextTextIndex(final int id) {
        return setTextIndex(id,
                cellFlags[id
                        * 16
                        + 5] + 1);
    }


    private static boolean isEnabled(final int id) {
        return cellFlags[id
                * 16
                + 11] == 1;
    }
    public static int effectCount;
    private static int posY;
    public static int boundRight;
    private static int[] frameSeq;
    private static long hitDistance;
    private static long frameTime2;
    private static SpriteSheet font;

    private static boolean isSlotDone(int slot) {
        if (cellFlags[(slot << 4) + 5] == cellFlags[(slot << 4) + 8] - 1) {
            return true;
        }
        return false;
    }

    private static void clearSlot(int slot) {
        if (slot < 0) {
            return;
        }
        cellFlags[slot << 4] = 0;
        cellLists[slot].removeAllElements();
        cellSlots[slot] = null;
        layerGridB[slot] = null;
    }

    private static void setIntroStage(int n) {
        switch (n) {
        case 0:
            try {
                byte[] buf;
                if ((buf = GameScreen.loadRecord("odos", 0)) == null) {
                    throw new IOException();
                }
                DataInputStream dis;
                short ver;
                if ((ver = (dis = new DataInputStream(new ByteArrayInputStream(buf))).readShort()) != 6) {
                    throw new Exception();
                }
                loadSettings(dis);
            } catch (Exception ex) {
                soundOn = false;
                GameScreen.setVibrateEnabled(false);
            }
            int fontId = 16777280;
            if (font == null) {
                try {
                    font = GameScreen.loadSprite(fontId, false);
                    GameScreen.clearResourceCache();
                    lineHeight2 = font.getFrameHeight(0) + 2;
                } catch (Exception ex) {
                    GameMidlet.quit = true;
                }
            }
            byte[] table = {0, 1, 0, 1, 2, 1, 1, 0, 1, 0, 1};
            String[] names;
            buttonLabels = names = new String[]{"Next", "Back", "OK", "Cancel", "Menu", null, "PAUSE", "START", "EXIT",
                    "GET IT", "MENU", ""};
            GameScreen.setKeyMap(table);
            buttonLabels = names;
            initTextBuffers();
            Actor.reset();
            viewports = createViewports();
            try {
                initFonts();
                loadMenuResources();
            } catch (IOException ex) {
            }
            break;

        case 2:
            cursorIndex = 0;
            listScroll = 0;
            setMenu(17, 3);
            break;

        case 3:
            // All resources are released before this splashImage loads, which case 4 does not do.
            GameScreen.clearResourceCache();
            try {
                if (false) {
                    throw (IOException) null;
                }
                splashImage = GameScreen.loadImage(0);
            } catch (IOException ex) {
            }
            break;

        case 4:
            try {
                if (false) {
                    throw (IOException) null;
                }
                splashImage = GameScreen.loadImage(5);
            } catch (IOException ex) {
            }
            break;

        default:
            break;
        }
        introStage = n;
        introTimer = 0;
    }

    private static void initSprites() {
        splashRows = new int[55];
    }

    private static void drawSprites() {
        for (int s = 0; s < splashRows.length / 11; s++) {
            if (splashRows[s * 11 + 2] != 0) {
                int x = splashRows[s * 11 + 4] >> 16;
                int y = splashRows[s * 11 + 5] >> 16;
                // only sprites inside the visible area are drawn
                if (x + 4 >= cameraX && x - 4 <= viewRight && y >= cameraY && y - 8 <= viewBottom) {
                    int frame = splashRows[s * 11 + 6];
                    int set = splashRows[s * 11];
                    int sub = splashRows[s * 11 + 1];
                    SpriteSheet sheet = mapTiles[splashRows[s * 11]];
                    mapSpriteSets[set][sub].render(frame, sheet, x - cameraX, y - cameraY, 0);
                }
            }
        }
    }

    private static int spawnSprite(int type, int dir, int x, int y) {
        int free;
        for (free = 0; free < 5 && splashRows[free * 11 + 2] != 0; free++) {
        }
        int slot;
        if ((slot = free < 5 ? free : -1) >= 0 && splashRows != null && splashRows.length > slot * 12) {
            splashRows[slot * 11] = type;
            splashRows[slot * 11 + 1] = dir;
            splashRows[slot * 11 + 2] = 1;
            splashRows[slot * 11 + 4] = x;
            splashRows[slot * 11 + 3] = x;
            splashRows[slot * 11 + 5] = y;
            splashRows[slot * 11 + 7] = y;
            splashRows[slot * 11 + 9] = x;
            splashRows[slot * 11 + 8] = 0;
            if (ObjectTables.flagBytes[type] == 1) {
                splashRows[slot * 11 + 6] = 1;
            } else {
                splashRows[slot * 11 + 6] = 0;
            }
            return slot;
        }
        return -1;
    }

    public static void randomSpawn(int kind, int chance, int x, int y) {
        int threshold = chance;
        int sel = kind;
        spawnType = -1;
        spawnDir = -1;
        int spawned;
        if (randomInRange(1, 99) < threshold) {
            if (sel == 0) {
                spawnType = 1;
                spawnDir = 0;
            } else {
                spawnType = 0;
                int roll;
                if ((roll = randomInRange(0, 1000)) < 90) {
                    spawnDir = 2;
                } else if (roll < 290) {
                    spawnDir = 1;
                } else {
                    spawnDir = 0;
                }
            }
            spawned = 1;
        } else {
            spawned = 0;
        }
        if (spawned != 0) {
            spawnSprite(spawnType, spawnDir, x, y);
        }
    }

    public static boolean addEntity(int index, Cell cell) {
        Cell[] cells = dialogTable[index];
        for (int j = 0; j < cells.length; j++) {
            if (cells[j] == null) {
                cells[j] = cell;
                return true;
            }
        }
        return false;
    }

    private static void updateEntities() {
        Cell[] dialogA = dialogTable[2];
        Cell[] dialog0 = dialogTable[0];
        Cell[] dialog1 = dialogTable[1];
        for (int group = 0; group < 3; group++) {
            for (int slot = 0; slot < 35; slot++) {
                if (dialogTable[group][slot] != null && dialogTable[group][slot].isDone()) {
                    dialogTable[group][slot] = null;
                }
            }
        }
        Cell[] actors = dialogTable[2];
        Cell[] movers = dialogTable[1];
        computeHitbox(dialogRows, 0, 1);
        for (int idx = 0; idx < actors.length; idx++) {
            if (actors[idx] != null) {
                Actor actor = (Actor) actors[idx];
                int flags;
                if (((flags = actors[idx].getFlags()) & 1) != 0) {
                    if (!actor.isDead() && !actor.isHidden() && actors[idx].getBox(dialogRows, 4, 1) && boxesOverlap()) {
                        damagePlayer(centerOffsetY(actors[idx]));
                    } else if (actor.isHidden()) {
                        Actor actorCopy = actor;
                        if ((actor.kind & 1) != 0 && actor.getBox(dialogRows, 4, 1)) {
                            if (boxesOverlap()) {
                                actor.onContact();
                                Actor actorCopy2 = actor;
                                if (!hitFlag) {
                                    int shift = 0;
                                    int lo1 = dialogRows[1];
                                    int hi1 = dialogRows[2];
                                    int hi2 = dialogRows[5];
                                    int lo2 = dialogRows[6];
                                    if (lastWorldX < lo2 << 16) {
                                        shift = hi2 - hi1 - 1;
                                    } else if (lastWorldX > hi2 << 16) {
                                        shift = lo2 - lo1 + 1;
                                    }
                                    if (shift != 0) {
                                        worldX = (playerX += shift) << 16;
                                    }
                                    hitFlag = true;
                                }
                            }
                        }
                    }
                }
                if ((flags & 2) != 0 && actor.getBox(dialogRows, 4, 2) && boxesOverlap()) {
                    damagePlayer(centerOffsetY(actors[idx]));
                }
                if ((flags & 4) != 0 && actor.getBox(dialogRows, 4, 4) && boxesOverlap()) {
                    Actor actorCopy = actor;
                    actor.flags |= 1;
                }
                if ((flags & 8) != 0 && actor.getBox(dialogRows, 4, 8) && boxesOverlap()) {
                    Actor actorCopy = actor;
                    actor.flags |= 2;
                }
            }
        }
        for (int mv = 0; mv < movers.length; mv++) {
            if (movers[mv] != null && (movers[mv].getFlags() & 1) != 0 && movers[mv].getBox(dialogRows, 4, 1) && boxesOverlap()) {
                damagePlayer(centerOffsetY(movers[mv]));
            }
            if (movers[mv] != null && (movers[mv].getFlags() & 2) != 0 && movers[mv].getBox(dialogRows, 4, 2) && boxesOverlap()) {
                damagePlayer(centerOffsetY(movers[mv]));
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            int active;
            if (((active = splashRows[slot * 11 + 2] == 0 ? 0 : 1) & 1) != 0) {
                int[] rows = dialogRows;
                int sIdx = slot;
                int[] bounds = rows;
                int tx = splashRows[sIdx * 11 + 4] >> 16;
                int ty = splashRows[sIdx * 11 + 5] >> 16;
                bounds[4] = ty - 4;
                bounds[5] = tx - 2;
                bounds[6] = tx + 2;
                bounds[7] = ty;
                if (boxesOverlap()) {
                    int sIdx2 = slot;
                    int type = splashRows[sIdx2 * 11];
                    int sIdx3 = sIdx2;
                    int set = splashRows[sIdx3 * 11];
                    int sub = splashRows[sIdx3 * 11 + 1];
                    int itemId = ObjectTables.spriteInfo[set][(sub << 1) + 1];
                    switch (type) {
                    case 0:
                        addEnergy(itemId, false);
                        break;
                    default:
                        break;
                    }
                    splashRows[sIdx2 * 11 + 2] = 0;
                }
            }
        }
        if (computeHitbox(dialogRows, 0, 4)) {
            for (int idx = 0; idx < actors.length; idx++) {
                Actor actor;
                if (actors[idx] != null && !(actor = (Actor) actors[idx]).isDead() && !actor.isHidden()) {
                    Actor actorCopy = actor;
                    if ((actor.kind & 1) != 0) {
                        actor.getBox(dialogRows, 4, 1);
                    }
                }
            }
            long bits = frameTime2;
            for (int bit = 0; bit < 32; bit++) {
                long mask = 1L << (bit << 1);
                long mask2 = 1L << (bit << 1) + 1;
                if ((mask & bits) != 0) {
                    fillSpriteQuad(bit, dialogRows, 4, 1);
                }
                if ((mask2 & bits) != 0) {
                    fillSpriteQuad(bit, dialogRows, 4, 2);
                }
            }
        }
        Cell[] actorsB = dialogTable[2];
        Cell[] moversB = dialogTable[1];
        int newMode = 1;
        int mode;
        modeCheck: {
            if (!isSpecialPhase() && actionMode != 8) {
                mode = 1;
            } else {
                int[] spawnsHit;
                if (actionMode == 6) {
                    spawnsHit = ObjectTables.layoutTables[weaponIndex][1];
                } else if (actionMode == 7) {
                    spawnsHit = ObjectTables.layoutTables[weaponIndex][1];
                } else {
                    if ((actionMode != 4 || actionCode != 31) && (actionMode != 3 || actionCode != 21) && (actionMode != 9 || actionCode != 41) && (actionMode != 10 || actionCode != 80)) {
                        mode = 1;
                        break modeCheck;
                    }
                    spawnsHit = ObjectTables.layoutTables[weaponIndex][3];
                }
                // Mode 3 adds bit 2 only when the tile index from animCursor falls in the range of
                // some hitTable row. Each row is 6 ints, holding the minimum at offset 0 and the
                // maximum at offset 1.
                int tileIdx = TileMap.unpackIndex(animCursor);
                int pair;
                for (pair = 0; pair * 6 < spawnsHit.length && (spawnsHit[pair * 6] > tileIdx || spawnsHit[pair * 6 + 1] < tileIdx); pair++) {
                }
                if (pair * 6 < spawnsHit.length) {
                    newMode = 3;
                }
                mode = newMode;
            }
        }
        if ((mode & 2) != 0) {
            computeHitbox(dialogRows, 0, 2);
            for (int k = 0; k < actorsB.length; k++) {
                if (actorsB[k] != null && (actorsB[k].getFlags() & 1) != 0 && actorsB[k].getBox(dialogRows, 4, 1) && boxesOverlap()) {
                    actorsB[k].onContact();
                    actorsB[k].takeDamage(centerOffsetX(actorsB[k]));
                }
            }
            for (int k = 0; k < moversB.length; k++) {
                if (moversB[k] != null && (moversB[k].getFlags() & 1) != 0 && moversB[k].getBox(dialogRows, 4, 1) && boxesOverlap()) {
                    moversB[k].takeDamage(centerOffsetX(moversB[k]));
                }
            }
        }
        for (int s = 0; s < dialog0.length; s++) {
            if (dialog0[s] != null && (dialog0[s].getFlags() & 1) != 0 && dialog0[s].getBox(dialogRows, 0, 1)) {
                for (int t = 0; t < dialog1.length; t++) {
                    if (dialog1[t] != null && (dialog1[t].getFlags() & 1) != 0 && dialog1[t].getBox(dialogRows, 4, 1) && boxesOverlap()) {
                        dialog1[t].takeDamage(pairOffset(dialog0[s], dialog1[t]));
                    }
                }
                for (int t = 0; t < dialogA.length; t++) {
                    if (dialogA[t] != null && (dialogA[t].getFlags() & 1) != 0 && dialogA[t].getBox(dialogRows, 4, 1) && boxesOverlap()) {
                        dialogA[t].takeDamage(pairOffset(dialog0[s], dialogA[t]));
                    }
                }
            }
        }
        for (int q = 0; q < dialogA.length; q++) {
            Actor actor;
            if (dialogA[q] != null && !(actor = (Actor) dialogA[q]).isRemoved()) {
                Actor actorCopy = actor;
                if ((actor.kind & 1) != 0) {
                    Actor actorCopy2 = actor;
                    Unit unit = actor.unit;
                    Unit unitCopy = unit;
                    Unit unitCopy2 = unit;
                    if (unit.active) {
                        Unit unitCopy3 = unitCopy;
                        if ((unitCopy.animData[7] == 1)) {
                            if (actor.getBox(dialogRows, 0, 1)) {
                                if (unitCopy.getBox(dialogRows, 4, 1) && boxesOverlap()) {
                                    Unit unitCopy4 = unitCopy;
                                    if (unitCopy.stateTime > 300) {
                                        unitCopy4.setState(4);
                                    }
                                    Actor actorCopy3 = actor;
                                    actor.unit = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        long bits2 = frameTime2;
        for (int bit = 0; bit < 32; bit++) {
            long mask = 1L << (bit << 1);
            long mask2 = 1L << (bit << 1) + 1;
            if ((mask & bits2) != 0) {
                if (fillSpriteQuad(bit, dialogRows, 0, 1)) {
                    if (computeHitbox(dialogRows, 4, 2) && boxesOverlap()) {
                        int first;
                        damageBoss(scaledOffset(first = frameSeq[0], getStatValue(1)), bit);
                    }
                    for (int t = 0; t < dialog0.length; t++) {
                        if (dialog0[t] != null && (dialog0[t].getFlags() & 1) != 0 && dialog0[t].getBox(dialogRows, 4, 1) && boxesOverlap()) {
                            damageBoss(scaledOffset(dialog0[t].getStat(0), getStatValue(1)), bit);
                        }
                    }
                }
            }
            if ((mask2 & bits2) != 0 && fillSpriteQuad(bit, dialogRows, 0, 2) && computeHitbox(dialogRows, 4, 1) && boxesOverlap()) {
                int second;
                damagePlayer(scaledOffset(getStatValue(0), second = frameSeq[1]));
            }
        }
    }

    private static boolean boxesOverlap() {
        if (dialogRows[0] < dialogRows[7] && dialogRows[1] < dialogRows[6] && dialogRows[2] > dialogRows[5] && dialogRows[3] > dialogRows[4]) {
            return true;
        }
        return false;
    }

    private static int centerOffsetX(Cell cell) {
        int base;
        int center = base = frameSeq[0];
        int extent = cell.getStat(1);
        int offset;
        if ((offset = (center - extent / 2) * (256 - extent) / 256) < 1) {
            return 1;
        }
        return offset;
    }

    private static int centerOffsetY(Cell cell) {
        int base;
        int center = base = frameSeq[1];
        int extent;
        return scaledOffset(extent = cell.getStat(0), center);
    }

    private static int scaledOffset(int value, int half) {
        int offset;
        if ((offset = (value - half / 2) * 92 / 100) < 0) {
            return 0;
        }
        return offset;
    }

    private static int pairOffset(Cell first, Cell second) {
        return scaledOffset(first.getStat(0), second.getStat(1));
    }

    // Coordinates are 16.16 fixed point, tiles are 16 pixels wide
    private static int tryHitUp(int mode, int tileX, int tileY, int kind, int x0, int y0, int x1, int y1) {
        int hit = 0;
        int dx1 = x1 - (tileX << 4 << 16);
        int dy1 = y1 - (tileY << 4 << 16);
        int dx0 = x0 - (tileX << 4 << 16);
        int dy0 = y0 - (tileY << 4 << 16);
        byte solid;
        if (mode == 1 && kind == 1 && tileY > 0 && ((solid = tileMap[(tileY - 1) * attrWidth + tileX]) == 0)) {
            clampY = (tileY << 4 << 16) - 65536;
            int ya = dy1;
            int xa = dx1;
            int yb = dy0;
            int xb = dx0;
            int slope = 0;
            if (xb - xa != 0) {
                slope = (int) (((long) (yb - ya) << 16) / (xb - xa));
            }
            int intercept = ya - (int) ((long) slope * xa >> 16);
            int edgeX;
            if (0 - slope == 0) {
                edgeX = xb;
            } else if (yb == ya) {
                edgeX = yb;
            } else if (xb == xa) {
                edgeX = xb;
            } else {
                edgeX = (int) (((long) intercept << 16) / (0 - slope));
            }
            // clampX is the crossing point turned back into world 16.16 x.
            clampX = (tileX << 4 << 16) + edgeX;
            hit = 3;
        }
        return hit;
    }

    private static int tryHitDown(int mode, int tileX, int tileY, int kind, int offset) {
        int hit = 0;
        byte solid;
        if (mode == 1 && kind == 3 && tileY < mapRows - 1 && ((solid = tileMap[(tileY + 1) * attrWidth + tileX]) == 0)) {
            clampY = (tileY + 1 << 4 << 16) + offset + 65536;
            hit = 6;
        }
        return hit;
    }

    // Walks the tile grid from (x0, y0) towards (x1, y1) and returns the first solid tile met, or 0
    private static int raycast(int x0, int y0, int x1, int y1, boolean useDist) {
        int tileX = (x0 >> 16) / 16;
        int tileY = (y0 >> 16) / 16;
        dialogFlags = 4;
        int outside = 0;
        if (tileX < 0 || tileX > attrWidth - 1 || tileY < 0 || tileY > mapRows - 1) {
            outside = 1;
        }
        int dx = x1 - x0;
        int dy = y1 - y0;
        if (dx == 0 && dy == 0) {
            dialogSel = tileX;
            dialogCount = tileY;
            dialogFlags = 4;
            if (outside != 0) {
                return 0;
            }
            return tileMap[tileY * attrWidth + tileX];
        }
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        if (outside == 0 && tileMap[tileY * attrWidth + tileX] != 0) {
            dialogSel = tileX;
            dialogCount = tileY;
            dialogFlags = 4;
            if (isSolidTile(tileX, tileY)) {
                return tileMap[tileY * attrWidth + tileX];
            }
        }
        if (useDist) {
            hitDistance = isqrt(hitDistance = ((long) dx * dx >> 16) + ((long) dy * dy >> 16));
        }
        if (hitDistance == 0) {
            return 0;
        }
        int fracX = x0 - ((x0 >> 16) / 16 << 4 << 16);
        int fracY = y0 - ((y0 >> 16) / 16 << 4 << 16);
        if (stepX > 0) {
            fracX = 65536 * 16 - fracX;
        }
        if (stepY > 0) {
            fracY = 65536 * 16 - fracY;
        }
        int tMaxX = 0;
        int tDeltaX = 0;
        int tMaxY = 0;
        int tDeltaY = 0;
        int normX;
        int dirX;
        if (dx != 0 && (dirX = (normX = (int) (((long) dx << 16) / hitDistance)) * stepX) != 0) {
            tMaxX = (int) (((long) fracX << 16) / dirX);
            tDeltaX = (int) ((65536 * 16 * (long) 65536) / dirX);
        }
        int normY;
        int dirY;
        if (dy != 0 && (dirY = (normY = (int) (((long) dy << 16) / hitDistance)) * stepY) != 0) {
            tMaxY = (int) (((long) fracY << 16) / dirY);
            tDeltaY = (int) ((65536 * 16 * (long) 65536) / dirY);
        }
        while (!isSolidTile(tileX, tileY) && (tMaxX != 0 && tMaxX <= hitDistance || tMaxY != 0 && tMaxY <= hitDistance)) {
            if (tMaxX == 0 && tMaxY != 0) {
                tMaxY += tDeltaY;
                tileY += stepY;
                if (stepY > 0) {
                    dialogFlags = 1;
                } else {
                    dialogFlags = 3;
                }
            } else if (tMaxX != 0 && tMaxY == 0) {
                tMaxX += tDeltaX;
                tileX += stepX;
                if (stepX > 0) {
                    dialogFlags = 0;
                } else {
                    dialogFlags = 2;
                }
            } else if (tMaxX < tMaxY) {
                tMaxX += tDeltaX;
                tileX += stepX;
                if (stepX > 0) {
                    dialogFlags = 0;
                } else {
                    dialogFlags = 2;
                }
            } else {
                tMaxY += tDeltaY;
                tileY += stepY;
                if (stepY > 0) {
                    dialogFlags = 1;
                } else {
                    dialogFlags = 3;
                }
            }
            if (stepX == 1 && tileX >= attrWidth || stepX == -1 && tileX < 0 || stepY == 1 && tileY >= mapRows || stepY == -1 && tileY < 0) {
                break;
            }
        }
        if (stepX == 1 && tileX >= attrWidth || stepX == -1 && tileX < 0 || stepY == 1 && tileY >= mapRows || stepY == -1 && tileY < 0 || !isSolidTile(tileX, tileY)) {
            return 0;
        }
        dialogSel = tileX;
        dialogCount = tileY;
        return tileMap[tileY * attrWidth + tileX];
    }
    public static int score;
    private static int keyReleased;
    private static int keyRepeat;
    private static int keyTimer;
    private static short segmentCount;
    private static int[] resourceOffsets;
    private static int[] defaultValues = { 0, 0, 0, 0, 16384, 16384, 0 };
    private static DataInputStream resourceStream;
    public static int inputFlags;
    public static int playerVelX;
    public static int playerVelY;
    private static SpriteSheet canvasImage;
    private static int bossAnim;
    private static int[] activeLayer;
    private static int[] drawOrder;
    private static int gridCount;
    private static int[] gridOrder;
    private static int[] gridLinks;
    private static boolean flagC;
    private static int[] tempOrder;
    private static int frameIndex2;
    private static int phase;
    private static int attackTimer;
    private static char[] charBuffer;
    private static int[] fontMetrics;
    private static int fontIndex = -1;
    private static int fontKey = -1;
    private static int minCharWidth;
    private static int iconCount;

    private static boolean isSolidTile(int x, int y) {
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
        if ((bonusScore & 1 << v) != 0 && v != 8) {
            return false;
        }
        bossType = v;
        flagB = true;
        flagC = true;
        bossPos = new int[2];
        bossAnim = -1;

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
            canvasImage = GameScreen.loadSprite(gridH, false);
            arraySize = gridCount << 1;
            gridYs = new int[arraySize];
            gridSizes = new int[arraySize];
            fixedPositions = new int[arraySize];
            pathCurrent = new int[arraySize];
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

        // bossEnergy is the value damageBoss counts down; it enters state 3 when this reaches zero or
        // below.
        bossEnergy = gridLinks[2];
        flagD = false;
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
        // bossType 0 stops drawBossParts from drawing.
        bossType = 0;
        flagB = false;
        flagC = false;
        flagD = false;
        tempOrder = null;
        bossX = 0;
        bossY = 0;
        flagA = false;
        previousState = 0;
        frameIndex2 = 0;
        bossAnim = -1;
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
                    // Clears bit 4, the hide flag checked by drawBossParts, on the flag word of
                    // every part except the last.
                    gridOrder[(i << 1) + 1] &= ~4;
                }
                frameIndex2 = 0;
                pathRow = 0;
                pathTick = 0;
                phase = 0;
                for (int i = 0; i < fixedPositions.length; ++i) {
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
                for (int i = 0; i < Unit.pool.length; ++i) {
                    if (Unit.pool[i].active) {
                        Unit.pool[i].reset();
                    }
                }
                frameTime2 = 0L;
                flagA = false;
                phase = 0;
                frameIndex2 = 0;
                break;
            case 5:
                bonusScore |= 1 << bossType;
                final int offsetX = screenWidth / 2;
                final int offsetY = clipHeight / 4;
                if (bossType != 8) {
                    spawnSprite(2, 0, offsetX << 16, offsetY << 16);
                }
                break;
            case 6:
                bossEnergy = gridLinks[2] / 10;
                break;
            case 7:
                frameTime2 = 0L;
                flagD = true;
                flagB = true;
                flagC = true;
                break;
        }

        switch (bossType) {
            case 4:
                switch (v) {
                    case 5:
                        requestMainState(100, 0);
                        break;

                    case 7:
                        updateDirection();
                        break;

                    case 10:
                        frameTime2 |= 3L;
                        flagA = false;
                        setAnimation(0);
                        ceilingTicks = randomInRange(200, 800);
                        updateDirection();
                        break;

                    case 20:
                        attackTimer = 0;
                        bonusAwarded = false;
                        break;

                    case 30:
                        // Sets animation 6 directly rather than through setAnimation, so
                        // bossAnim and activeLayer keep their values.
                        gridOrder[0] = 6;
                        animFrames[6] = 1;
                        break;

                    case 50:
                        anchorX = bossX;
                        anchorY = bossY;
                        itemW = -3145728;
                        itemH = 1200;
                        if (isNearRightEdge()) {
                            itemY = -7340032;
                        } else if (isNearLeftEdge()) {
                            itemY = 7340032;
                        }
                        setAnimation(2);
                        frameTime2 &= -4L;
                        break;

                    case 60:
                        bossX = anchorX;
                        bossY = anchorY;
                        break;

                    case 70:
                        bossX = anchorX + itemY;
                        bossY = anchorY;
                        break;

                    case 80:
                        updateDirection();
                        break;

                    case 90: {
                        setAnimation(1);
                        // отступаем от цели, не выходя за края экрана
                        int targetX;
                        if (worldX > bossX) {
                            targetX = bossX - 2621440;
                        } else {
                            targetX = bossX + 2621440;
                        }
                        if (targetX > (screenWidth << 16) - 3145728) {
                            targetX = (screenWidth << 16) - 3145728;
                        } else if (targetX < 3145728) {
                            targetX = 3145728;
                        }
                        startX = bossX;
                        startY = bossY;
                        endX = targetX;
                        endY = bossY;
                        blinkTimer = 2;
                        long dist = distance(startX >> 16, startY >> 16, endX >> 16, endY >> 16);
                        moveTimer = 0;
                        if ((bonusTimer = (int) (dist * 1000L / 2097152)) == 0) {
                            bossX = endX;
                            bossY = endY;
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
        if (a >= gridCount - 1) {
            return false;
        }
        int _anim;
        int _dir;

        if (flagD) {
            if (bossAnim == -1) {
                _anim = 1;
                _dir = 1;
            } else {
                _anim = animFrames[bossAnim];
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

    private static void damageBoss(int damage, int part) {
        if (damage < 1) {
            damage = 1;
        }
        if (damageCooldown <= 0) {
            bossEnergy -= damage;
            damageCooldown = damageDelay;
            addPopup(3, damage, gridSizes[part << 1] >> 16, gridSizes[(part << 1) + 1] >> 16);
            if (bossEnergy <= 0) {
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
                a[j] = (a[j] << 4) / 32;
            }
        }
        for (int i = 0; i < hitboxTables.length; ++i) {
            final int[] a = hitboxTables[i];
            for (int j = 0; j < a.length; ++j) {
                if ((j % 8 < 4) || (j % 8 > 7)) {
                } else {
                    a[j] = (a[j] << 4) / 32;
                }
            }
        }
    }

    // меняем состояние если время вышло
    private static void changeStateIfElapsed(final int a, final int b) {
        if (elapsed > a) {
            changeState2(b);
        }
    }

    // рисуем спрайты
    private static void drawBossParts() {
        if (bossType == 0 ||
                !flagC ||
                !flagD) {
            return;
        }
        int a;
        for (int i = 0,
                x_a,
                y_a,
                screenX,
                screenY,
                b_layer,
                b_flags;
                i < drawOrder.length; ++i) {
            a = drawOrder[i];
            x_a = gridSizes[a << 1] >> 16;
            y_a = gridSizes[(a << 1) + 1] >> 16;
            screenX = x_a - cameraX;
            screenY = y_a - cameraY;
            b_layer = gridOrder[a << 1]; // анимация
            b_flags = gridOrder[(a << 1) + 1];
            if ((b_flags & 4) == 0) {
                // обычная ориентация
                if (b_layer != -1 && (b_flags & 1) != 0) {
                    animators[b_layer].render(animFrames[b_layer], canvasImage, screenX, screenY, 0);
                }
                // зеркальная ориентация
                if (b_layer != -1 && (b_flags & 2) != 0) {
                    animators[b_layer].render(animFrames[b_layer], canvasImage, screenX, screenY, 4);
                }
            }
        }
    }

    private static boolean isNearLeftEdge() {
        if (bossX < 5242880) {
            return true;
        }
        return false;
    }

    private static boolean isNearRightEdge() {
        if (bossX > (screenWidth << 16) - 5242880) {
            return true;
        }
        return false;
    }

    private static boolean isFarFromTarget() {
        if ((int) distance(worldX >> 16, worldY >> 16, bossX >> 16, bossY >> 16) > 1572864) {
            return true;
        }
        return false;
    }

    private static void setAnimation(final int a) {
        gridOrder[0] = a;
        animFrames[a] = 1;
        switch (bossAnim = a) {
            case 5:
                activeLayer = layerTables[1];
                break;
            default:
                activeLayer = layerTables[0];
                break;
        }
    }

    private static void setDirection(final int a) {
        bossDirection = a;
        // 1 or -1 sets the flag word to the normal or mirrored draw bit, which also clears the
        // hide bit; any other value changes only bossDirection.
        if (a == 1) {
            gridOrder[1] = 1;
        } else if (a == -1) {
            gridOrder[1] = 2;
        }
    }

    private static void updateDirection() {
        if (worldX > bossX) {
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
                if (a != fontKey) {
                    int b;
                    for (b = 0; b < 4 && fontMetrics[b * 5 + 4] != a; ++b) {
                    }
                    final int index = b;
                    charGap = fontMetrics[(b *= 5) + 3];
                    minCharWidth = fontMetrics[b + 2];
                    lineHeight = fontMetrics[b + 0];
                    baseline = fontMetrics[b + 1];
                    fontKey = fontMetrics[b + 4];
                    fontIndex = index;
                    b = fontKey << 2;
                    fixedPitch = ((colorA[b + 2] & 0x20) != 0);
                    textColor = colorA[b + 1];
                }
                // textLineHeight is set to the line height on every call, whether or not the font
                // changed.
                textLineHeight = lineHeight;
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
                if (!fixedPitch) {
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
                if (!fixedPitch) {
                    GameScreen.graphics.drawString(_text, _x, _y, 0);
                    return;
                }
                final int len = _text.length();
                _text.getChars(0, len, charBuffer, 0);
                for (int i = 0; i < len; ++i) {
                    GameScreen.graphics.drawChar(charBuffer[i], _x, _y, 0);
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
                final Font _f = Font.getFont(_style & 0x60,
                                      _style & 0x7,
                                      _style & 0x18);
                final int _lineHeight = _f.getHeight();
                final int _baseline = _f.getBaselinePosition();
                int maxWidth = 0;
                int minWidth = Integer.MAX_VALUE;

                for (int ch = 32; ch <= 'Z'; ++ch) {
                    final int w = _f.charWidth((char) ch);

                    if (w < minWidth) {
                        minWidth = w;
                    }
                    if (w > maxWidth) {
                        maxWidth = w;
                    }
                }

                final int b = count * 5;
                fontMetrics[b] = _lineHeight;
                fontMetrics[b + 1] = _baseline;
                fontMetrics[b + 2] = minWidth;
                fontMetrics[b + 3] = maxWidth;
                fontMetrics[b + 4] = i;
                fonts[count++] = _f;
            }
        }
    }

    // вернуть ширину текста
    private static int measureStringWidth(final String str) {
        if (!fixedPitch) {
            return fonts[fontIndex].stringWidth(str);
        }
        return str.length() * charGap;
    }

    // вернуть ширину символов
    private static int charsWidth(final char[] ch, final int a, final int b) {
        if (!fixedPitch) {
            return fonts[fontIndex].charsWidth(ch, a, b);
        }
        return b * charGap;
    }

    // задаем цвет шрифта
    private static void applyFont() {
        GameScreen.graphics.setFont(fonts[fontIndex]);
        GameScreen.graphics.setColor(textColor);
    }

    // случайное число в диапазоне [min, max]
    public static int randomInRange(final int min, final int max) {
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }

    // задаем цвет
    private static void setColor(final int a) {
        if (GameScreen.graphics != null) {
            GameScreen.graphics.setColor(a);
        }
    }

    // рисуем спрайт
    private static void alignSprite(final SpriteSheet _spr, final int _anim, int _x, int _y, final int _anchor) {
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

    // cosine of a, from the cosine table
    public static int cosDegrees(final int a) {
        // cosTable is indexed by whole degrees 0 to 90, and each quarter turn reads it at r or 90
        // - r with a sign. Angles of 360 and above return 0.
        final int r = a % 90;
        switch (a / 90) {
            default:
                return 0;
            case 0:
                return cosTable[r];
            case 1:
                return -cosTable[90 - r];
            case 2:
                return -cosTable[r];
            case 3:
                return cosTable[90 - r];
        }
    }

    // sine of a, from the cosine table
    public static int sinDegrees(final int a) {
        final int r = a % 90;
        switch (a / 90) {
            default:
                return 0;
            case 0:
                return cosTable[90 - r];
            case 1:
                return cosTable[r];
            case 2:
                return -cosTable[90 - r];
            case 3:
                return -cosTable[r];
        }
    }

    // растояние между точками
    private static long distance(final int x1, final int y1, final int x2, final int y2) {
        final long dx = x2 - x1;
        final long dy = y2 - y1;
        return isqrt(dx * dx + dy * dy << 16);
    }

    // fixed point
    public static long smoothstep(long a, long b) {
        if (a < 0L) {
            return 0L;
        }
        long f = (b - a << 16) / b;
        long f2 = f * f >> 16;
        long t = 3L * f2 - 2L * (f2 * f >> 16);
        return 65536L - t;
    }

    /** sqrt (fixed point) */
    private static long isqrt(long y) {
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
        if (d >= e) {
            return b;
        }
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
            selectFont(1);
            drawText(buttonLabels[a],
                    b, c, d);
        }
    }

    static boolean screenVisible;

    protected final void onExit() {
        GameScreen.setSoundEnabled(false);
        GameScreen.playMusic(false);
    }

    private static void drawEntities() {
        Actor.drawAll();
        drawSprites();
    }

    private static void drawProjectiles() {
        Unit.drawAll();
    }
}
