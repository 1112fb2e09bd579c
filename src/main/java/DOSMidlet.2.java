import java.io.DataInputStream;

public final class DOSMidlet extends GameMidlet {
    private static int moreGamesEnabled;
    private static int frameCounter2;
    private static long frameTime;
    private static int currentState = -1;
    private static int nextScreen = -1;
    private static int currentSegment;
    private static int currentMapId;
    private static int currentMapHandle;
    private static String caption;
    private static boolean loading;
    private static int mainState;
    private static int subState;
    public static int effectCount;
    private static int elapsedTicks;
    private static int accumulatedTicks;
    private static boolean mapChanged;
    private static boolean paused;
    private static int fadeStep;
    private static boolean paused2;
    private static int menuStep;
    private static boolean finished;
    private static int hudX;
    public static int cameraY;
    public static int cameraX2;
    private static int drawCount;
    public static int mapOffsetX;
    public static int mapOffsetX2;
    public static int cameraX3;
    public static int cameraY3;
    private static int cellCol;
    private static DataInputStream dataInput;
    private static short[] segmentStarts;
    private static short[] shortTable2;
    private static short shortValue;
    private static int[] intTable;
    private static int segmentIndex;
    private static int levelIndex;
    private static SpriteSheet[] layerTiles;
    private static short[] byteTable;
    private static int[] colorTable;
    private static byte[] layerData;
    public static int screenWidth;
    private static int clipHeight;
    /**
     * Layout: columns, rows, pixel width, pixel height, two 16384 entries, layer flags, the same
     * as the arrays built on screen entry.
     */
    private static int[] layerOffsets = {0, 0, 0, 0, 16384, 16384, 0};
    public static int keyState;
    public static int canMove;
    private static DataInputStream dataStream;
    private static int lineCount;
    private static int lineWidth;
    private static int gameState;
    private static boolean dirty;
    private static SpriteSheet backgroundTile;
    private static TileMap[] spriteSet;
    private static int screenId;
    private static int menuCursor;
    private static int actionMode;
    private static int actionCode;
    private static int actionTicks;
    private static int actionTicks2;
    public static int direction2;
    private static int hitX;
    private static int hitY;
    private static int hitW;
    private static int hitH;
    private static int enemyCount;
    private static int bulletCount;
    private static int playerX;
    private static int playerY;
    private static int lastWorldX;
    private static int lastWorldY;
    /** Position X monde du joueur, en unités fines (×65536). */
    public static int worldX;
    /** Position Y monde du joueur, en unités fines (×65536). */
    public static int worldY;
    /** Vitesse X du joueur, en unités fines (×65536). */
    public static int fireCooldown;
    /** Vitesse Y du joueur, en unités fines (×65536) ; positive quand on tombe (gravité). */
    public static int hitPoints;
    private static int energy2;
    private static int ammo;
    private static int gravityScale;
    private static int bonus;
    public static boolean canFire;
    private static boolean dead;
    private static boolean pendingJump;
    private static boolean frozen;
    private static int jumpHeight;
    private static boolean dirty2;
    private static int levelIndex2;
    private static SpriteSheet[] frameSpriteSetA;
    private static SpriteSheet[] backTiles;
    private static TileMap[][] frontSprites;
    private static TileMap[][] backSprites;
    private static int animFrame;
    private static int cooldown;
    public static boolean hitFlag;
    private static int energy;
    private static int slotValueOffset = 3;
    private static int slotAge        = 4;
    /**
     * Each objectTable slot is 9 ints, so slot 3 starts at index 27.
     */
    private static int slotStride     = 5 + 4;
    private static int slotActive     = 1;
    private static int slotExpired    = 2;
    private static SpriteSheet backSprite;
    private static SpriteSheet frontSprite;
    private static int barWidth;
    private static int[] hitList;
    private static int hitCount;
    private static int[] objectTable;
    private static String[] labels;
    private static int[] splashRows;
    private static SpriteSheet[] mapTiles;
    private static TileMap[][] mapSpriteSets;
    private static Cell[][] dialogTable;
    private static int[] dialogRows;
    private static byte[] tileMap;
    private static int attrWidth;
    private static int dialogFlags;
    public static int clampY;
    private static int dialogSel;
    private static int dialogCount;
    private static int dialogRow;
    private static int bonusScore;
    private static int currentStage;
    private static int cameraX;
    private static int cameraY2;
    private static int[] cameraPos2;
    private static TileMap[] animators;
    private static int[] animFrames;
    private static int gridCellH;
    private static int[] gridXs;
    private static int[] gridYs;
    private static int[] gridSizes;
    private static int[] anchorTable;
    private static int anchorIndex;
    private static int arraySize;
    private static int damageCooldown;
    private static int moveTimer;
    private static int bonusTimer;
    private static int startX;
    private static int startY;
    private static int endX;
    private static int endY;
    private static int blinkTimer;
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagD;
    private static int previousState;
    private static int elapsed;
    private static int pathTick;
    private static int pathRow;
    private static int[] fixedPositions;
    private static int[] pathCurrent;
    private static int lowerBoundX;
    private static int upperBoundX;
    private static int lockedY;
    private static boolean cameraLocked;
    private static int ceilingTicks;
    private static boolean bonusAwarded;
    private static int anchorX;
    private static int anchorY;
    private static int itemY;
    private static int itemW;
    private static int itemH;
    private static int direction;
    private static int cooldownB;

    /** Met à jour une frame selon l'état principal : chargement par étapes, entrée dans l'écran, jeu, menu. */
    private static void updateGame() {
        // Both counters advance every frame, whatever the state. State 100 times out on
        // elapsedTicks.
        elapsedTicks += clampedDelta;
        accumulatedTicks += clampedDelta;

        switch (mainState) {
        case 10:
            // An exception ends this frame's work before fadeStep advances, so the same load step
            // is attempted again on the next frame.
            try {
                boolean done = false;
                // Only steps 0, 1, 3, 6 and 7 do work. Steps 2, 4 and 5 fall to the default and
                // just advance, and step 7 is the one that ends loading.
                switch (fadeStep) {
                case 0:
                    {
                        // The map index is parsed across several frames: levelIndex 0 opens the
                        // file and sizes the tables, 1 reads one segment per frame, 2 closes the
                        // file.
                        loading = true;
                        currentMapId = -1;
                        boolean sectionDone;
                        switch (levelIndex) {
                        case 0: {
                            dataInput = ResourceLoader.openStream("gamemap.gamemap");
                            // 72 entries form a 9-column by 8-row screen grid, indexed row * 9 +
                            // col.
                            shortTable2 = new short[72];
                            int segmentCount = dataInput.readUnsignedByte();
                            // shortValue is a running byte offset into gamemap.gamemap. Every byte
                            // this parser reads must be added to it, counting each handle as 3
                            // bytes, or the offsets stored per screen will point at the wrong
                            // record.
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
                            // With flag 0x20 the segment carries its own map handle. Otherwise -1
                            // is stored, and on screen entry -1 releases the current map instead
                            // of acquiring one.
                            if ((segmentFlags & 0x20) != 0)
                            {
                                intTable[segment] = ResourceLoader.readHandle(dataInput);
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
                                for (int row = zoneY; row < zoneY + zoneH; row++)
                                {
                                    for (int col = zoneX; col < zoneX + zoneW; col++)
                                    {
                                        // The offset stored for each covered screen cell is taken
                                        // before the 5 header bytes are counted, so it points at
                                        // the zone's flags byte. The screen-entry code skips
                                        // straight to that byte.
                                        shortTable2[row * 9 + col] = shortValue;
                                    }
                                }
                                shortValue += 5;
                                if ((zoneFlags & 0x20) != 0)
                                {
                                    ResourceLoader.readHandle(dataInput);
                                    shortValue += 3;
                                }
                                // These handle flags are tested in the order 0x80, 0x40, 0x10,
                                // 0x80, 0x20. The screen-entry parser reads them in the same
                                // order, and the two must stay in step for the byte offsets to
                                // line up.
                                int layerFlags = dataInput.readUnsignedByte();
                                shortValue++;
                                if ((layerFlags & 0x80) != 0)
                                {
                                    ResourceLoader.readHandle(dataInput);
                                    shortValue += 3;
                                }
                                if ((layerFlags & 0x40) != 0)
                                {
                                    ResourceLoader.readHandle(dataInput);
                                    shortValue += 3;
                                }
                                if ((layerFlags & 0x10) != 0)
                                {
                                    ResourceLoader.readHandle(dataInput);
                                    shortValue += 3;
                                }
                                if ((layerFlags & 0x80) != 0)
                                {
                                    ResourceLoader.readHandle(dataInput);
                                    shortValue += 3;
                                }
                                if ((layerFlags & 0x20) != 0)
                                {
                                    ResourceLoader.readHandle(dataInput);
                                    shortValue += 3;
                                }
                            }

                            // The last segment moves the parse on to closing. Any other segment
                            // leaves levelIndex at 1 so the next segment is read next frame.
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
                            ResourceLoader.finishLoad();
                            sectionDone = true;
                        } break;

                        default:
                            sectionDone = false;
                            break;
                        }
                        // While the index is unfinished, the decrement cancels the increment
                        // below, so step 0 runs again next frame. Only the closing section lets
                        // fadeStep reach 1.
                        if (!sectionDone)
                        {
                            fadeStep--;
                        }
                        fadeStep++;
                    }
                    break;

                case 1: {
                    DataInputStream datainputstream;
                    int colorCount = (datainputstream = ResourceLoader.openResource(50331668)).readUnsignedByte();
                    colorTable = new int[colorCount];
                    for (int k4 = 0; k4 < colorCount; k4++)
                    {
                        // Each colour is three bytes packed as 0xRRGGBB. Example: bytes 0x12,
                        // 0x34, 0x56 become 0x123456.
                        colorTable[k4] = ((0 | datainputstream.readUnsignedByte() << 16) | datainputstream.readUnsignedByte() << 8) | datainputstream.readUnsignedByte();
                    }

                    datainputstream.close();
                    fadeStep++;
                } break;

                case 3:
                    {
                        initSprites();
                        mapTiles = new SpriteSheet[ObjectTables.soundIds.length];
                        for (int i4 = 0; i4 < mapTiles.length; i4++)
                        {
                            mapTiles[i4] = ResourceLoader.loadSheet(ObjectTables.soundIds[i4], false);
                        }

                        mapSpriteSets = new TileMap[mapTiles.length][];
                        for (int j4 = 0; j4 < mapSpriteSets.length; j4++)
                        {
                            // spriteInfo rows hold pairs. Only the even entries are used as ids,
                            // so a row of 6 values yields 3 TileMaps from entries 0, 2 and 4.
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
                    frontSprite = ResourceLoader.loadSheet(16777282, false);
                    backSprite = ResourceLoader.loadSheet(16777283, false);
                    Actor.initActors();
                    fadeStep++;
                    break;
                case 7:
                    backgroundTile = ResourceLoader.loadSheet(16777287, false);
                    // spriteIds is read as (id, second load argument) pairs, so 8 values give 4
                    // TileMaps.
                    spriteSet = new TileMap[ObjectTables.spriteIds.length / 2];
                    for (int i5 = 0; i5 < spriteSet.length; i5++)
                    {
                        spriteSet[i5] = TileMap.load(ObjectTables.spriteIds[i5 * 2], ObjectTables.spriteIds[i5 * 2 + 1]);
                    }

                    frameSpriteSetA = new SpriteSheet[ObjectTables.hitTable.length];
                    backTiles = new SpriteSheet[ObjectTables.hitTable.length];
                    for (int j5 = 0; j5 < frameSpriteSetA.length; j5++)
                    {
                        // Each hitTable[j][0] row is laid out as: [0] a type tested during input,
                        // [1] front sheet id, [2] back sheet id, [3] the second TileMap.load
                        // argument, then front/back map ids at [4 + 2i] and [5 + 2i] for i 0..2. A
                        // value of -1 leaves the slot null.
                        if (ObjectTables.hitTable[j5][0][1] != -1)
                        {
                            frameSpriteSetA[j5] = ResourceLoader.loadSheet(ObjectTables.hitTable[j5][0][1], false);
                        } else
                        {
                            frameSpriteSetA[j5] = null;
                        }
                        if (ObjectTables.hitTable[j5][0][2] != -1)
                        {
                            backTiles[j5] = ResourceLoader.loadSheet(ObjectTables.hitTable[j5][0][2], false);
                        } else
                        {
                            backTiles[j5] = null;
                        }
                    }

                    frontSprites = new TileMap[ObjectTables.hitTable.length][3];
                    backSprites = new TileMap[ObjectTables.hitTable.length][3];
                    for (int l5 = 0; l5 < frontSprites.length; l5++)
                    {
                        for (int i6 = 0; i6 < frontSprites[l5].length; i6++)
                        {
                            if (ObjectTables.hitTable[l5][0][4 + i6 * 2] != -1)
                            {
                                frontSprites[l5][i6] = TileMap.load(ObjectTables.hitTable[l5][0][4 + i6 * 2], ObjectTables.hitTable[l5][0][3]);
                            } else
                            {
                                frontSprites[l5][i6] = null;
                            }
                            if (ObjectTables.hitTable[l5][0][4 + i6 * 2 + 1] != -1)
                            {
                                backSprites[l5][i6] = TileMap.load(ObjectTables.hitTable[l5][0][4 + i6 * 2 + 1], ObjectTables.hitTable[l5][0][3]);
                            } else
                            {
                                backSprites[l5][i6] = null;
                            }
                        }

                    }

                    done = true;
                    break;

                default:
                    fadeStep++;
                    break;
                }

                if (done)
                {
                    // Only the final step sets done, so the next screen is requested once, after
                    // every resource has been loaded.
                    setPendingScreen(20);
                }
            }
            catch (Exception exception) {}
            break;

        case 20:
            // State 20 does nothing itself and passes straight on to screen entry.
            setPendingScreen(40);
            break;

        case 40:
            try {
                // Each screen cell is 128 x 96. Example: hitX 300 and hitY 200 give column 2, row
                // 2, so index 2 * 9 + 2 = 20 in shortTable2.
                int col = hitX / 128;
                int row = hitY / 96;
                // Screen entry takes two frames: step 0 resets pools and finds the segment, step 1
                // reads the zone record. Each step swallows its own exception, so a failing step
                // still advances.
                switch (menuStep) {
                case 0:
                    try {
                        dialogTable = new Cell[3][35];
                        dialogRows = new int[8];
                        Unit.resetPool();
                        initSprites();
                        int segment;
                        // Stops at the first segment whose successor starts at or after this
                        // cell's offset. That is the segment whose record contains the zone, and
                        // its index goes into lineCount.
                        for (segment = 0; segment < segmentStarts.length - 1 && shortTable2[row * 9 + col] > segmentStarts[segment + 1]; segment++) {}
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
                        (dataStream = ResourceLoader.openStream("gamemap.gamemap")).skipBytes(shortTable2[row * 9 + col]);
                        int screenFlags;
                        // The first four bytes of the zone record are its flags, its column and
                        // its row, so keyState and canMove hold the zone's origin cell. The next
                        // two bytes (width and height) are read only to move past them.
                        gameState = (screenFlags = dataStream.readUnsignedByte()) & 0x1f;
                        keyState = dataStream.readUnsignedByte();
                        canMove = dataStream.readUnsignedByte();
                        dataStream.readUnsignedByte();
                        dataStream.readUnsignedByte();
                        mapChanged = false;
                        // gameState 4 keeps the current map handle and marks no map held.
                        // gameState 3 always acquires the fixed resource. Otherwise the zone's own
                        // handle (flag 0x20) or the segment's handle is used.
                        if (gameState == 4)
                        {
                            currentMapId = -1;
                            ResourceLoader.release(false);
                            ResourceLoader.reuse(currentMapHandle);
                        } else
                        if (gameState == 3)
                        {
                            ResourceLoader.release(false);
                            currentMapId = 16777294;
                            currentMapHandle = ResourceLoader.acquire(16777294);
                        } else
                        if ((screenFlags & 0x20) != 0)
                        {
                            // A map is re-acquired only when its id differs or none is held, and
                            // mapChanged is set only in that case.
                            if ((lineWidth = ResourceLoader.readHandle(dataStream)) != currentMapId || currentMapId == -1)
                            {
                                currentMapId = lineWidth;
                                currentMapHandle = ResourceLoader.acquire(lineWidth);
                                mapChanged = true;
                            }
                        } else
                        {
                            lineWidth = -1;
                            if (intTable[lineCount] != currentMapId || currentMapId == -1)
                            {
                                if (intTable[lineCount] == -1)
                                {
                                    ResourceLoader.release(false);
                                    currentMapId = -1;
                                } else
                                {
                                    currentMapId = intTable[lineCount];
                                    currentMapHandle = ResourceLoader.acquire(intTable[lineCount]);
                                    mapChanged = true;
                                }
                            }
                        }
                        int layerFlags;
                        // Tile layer record: columns, rows, sheet count, one sheet handle per
                        // sheet, then columns * rows cell bytes.
                        if (((layerFlags = dataStream.readUnsignedByte()) & 0x80) != 0)
                        {
                            int handle = ResourceLoader.readHandle(dataStream);
                            DataInputStream stream;
                            int cols = (stream = ResourceLoader.openResource(handle)).readUnsignedByte();
                            int rows = stream.readUnsignedByte();
                            int[] offsets;
                            (offsets = new int[7])[0] = cols;
                            offsets[1] = rows;
                            offsets[4] = 16384;
                            offsets[5] = 16384;
                            int tileCount;
                            SpriteSheet[] sheets = new SpriteSheet[tileCount = stream.readUnsignedByte()];
                            int tileW = 16;
                            int tileH = 16;
                            for (int t = 0; t < tileCount; t++)
                            {
                                sheets[t] = ResourceLoader.loadSheet(ResourceLoader.readHandle(stream), false);
                                // The tile size comes from frame 0 of the last sheet read. With no
                                // sheets it stays 16 x 16.
                                tileW = sheets[t].getFrameWidth(0);
                                tileH = sheets[t].getFrameHeight(0);
                            }
                            offsets[2] = cols * tileW;
                            offsets[3] = rows * tileH;
                            byte[] cells = new byte[cols * rows];
                            layerTiles = sheets;
                            layerData = cells;
                            layerOffsets = offsets;
                            // The play bounds always assume 16-pixel tiles, whatever size the
                            // sheets have. Example: 20 columns give screenWidth 320.
                            screenWidth = cols << 4;
                            clipHeight = rows << 4;
                            // The cell bytes are read into the array that layerData already
                            // references, so filling it in place is enough.
                            stream.readFully(cells);
                            stream.close();
                        }
                        if ((layerFlags & 0x40) != 0)
                        {
                            int handle = ResourceLoader.readHandle(dataStream);
                            DataInputStream stream;
                            int entryCount;
                            // Each entry is four unsigned shorts and one byte, stored as 5 shorts.
                            // Values above 32767 turn negative when cast to short.
                            short[] entries = new short[(entryCount = (stream = ResourceLoader.openResource(handle)).readUnsignedByte()) * 5];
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
                        if ((layerFlags & 0x10) != 0)
                        {
                            // This handle is not used, but it must be read to keep the stream
                            // aligned with the later blocks.
                            ResourceLoader.readHandle(dataStream);
                        }
                        if ((layerFlags & 0x80) != 0)
                        {
                            int handle = ResourceLoader.readHandle(dataStream);
                            DataInputStream stream;
                            // A grid of attrWidth * dialogFlags bytes follows its two size bytes.
                            attrWidth = (stream = ResourceLoader.openResource(handle)).readUnsignedByte();
                            dialogFlags = stream.readUnsignedByte();
                            tileMap = new byte[attrWidth * dialogFlags];
                            stream.readFully(tileMap);
                        }
                        if ((layerFlags & 0x20) != 0)
                        {
                            int handle = ResourceLoader.readHandle(dataStream);
                            DataInputStream stream;
                            int objectCount = (stream = ResourceLoader.openResource(handle)).readUnsignedByte();
                            for (int obj = 0; obj < objectCount; obj++)
                            {
                                short x = stream.readShort();
                                short y = stream.readShort();
                                short type;
                                // Object types up to 49 spawn actors (7 as kind 1, 39 to 43 as
                                // kind 9). Types 50 to 69 are markers. Larger types are read and
                                // ignored.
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
                                            // Types 39 to 43 give variants 1 to 5.
                                            actor.variant = type - 38;
                                        }
                                        actor.start();
                                    }
                                } else
                                if (type <= 69)
                                {
                                    switch (type) {
                                    case 61:
                                        triggerEvent(4);
                                        break;
                                    case 63:
                                        triggerEvent(8);
                                        break;
                                    default:
                                        break;
                                    }
                                    // Any marker type from 50 to 69 places the camera at its
                                    // position in 16.16 and clears the lock, even when no event is
                                    // triggered.
                                    cameraX = x << 16;
                                    cameraY2 = y << 16;
                                    cameraLocked = false;
                                }
                            }
                            int pathCount = stream.readUnsignedByte();
                            for (int path = 0; path < pathCount; path++)
                            {
                                int pointCount;
                                // Each path holds pointCount x, y pairs, but only the first two
                                // points are used below, as a horizontal span at the first point's
                                // y.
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
                                    if (kind >= 0)
                                    {
                                        Actor actor;
                                        // Actors always get their span in ascending order,
                                        // whichever end the path lists first.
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
                                    switch (type) {
                                    case 60:
                                        locked = triggerEvent(1);
                                        break;
                                    case 61:
                                        locked = triggerEvent(6);
                                        break;
                                    case 62:
                                        locked = triggerEvent(5);
                                        break;
                                    default:
                                        break;
                                    }
                                    // When the trigger reports true, the camera is held on the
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
                                        cameraX = lowerBoundX;
                                        cameraY2 = lockedY;
                                        cameraLocked = true;
                                    }
                                }
                            }
                            stream.close();
                        }
                        // When the zone has no tile layer, this writes the flags into the array
                        // kept from an earlier zone or the initial one.
                        layerOffsets[6] = layerFlags;
                        dataStream.close();
                        // Converts global coordinates into zone-local ones by subtracting the zone
                        // origin, with screens 128 x 96. Example: zone column 2 and hitX 300 give
                        // playerX 300 - 256 = 44.
                        playerX = hitX - (keyState << 7);
                        playerY = hitY - canMove * 96;
                        worldX = hitW - (keyState << 7 << 16);
                        worldY = hitH - (canMove * 96 << 16);
                        // enemyCount and bulletCount hold the previous position in global
                        // coordinates (zone origin added back each play frame), so the zone-local
                        // previous position can be rebuilt for the new zone.
                        lastWorldX = enemyCount - (keyState << 7 << 16);
                        lastWorldY = bulletCount - (canMove * 96 << 16);
                        syncPosition();
                        moveAndCollide();
                    }
                    catch (Exception exception4) {}
                    break;

                default:
                    break;
                }
                // Step 1 is the last. Loading is finished and play starts whether or not its
                // parsing succeeded.
                if (menuStep == 1)
                {
                    ResourceLoader.finishLoad();
                    if (keyState == 0 && canMove == 4)
                    {
                        setTarget(50, 10);
                        break;
                    }
                    setTarget(50, 10);
                    break;
                }
                menuStep++;
            }
            catch (Exception exception1) { }
            break;

        case 50:
            switch (effectCount) {
            case 10:
                {
                    if (ResourceLoader.stageCode == 4)
                    {
                        setPendingScreen(80);
                    }
                    for (int k6 = 0; k6 < Actor.actors.length; k6++)
                    {
                        if (Actor.actors[k6].active)
                        {
                            Actor actor;
                            (actor = Actor.actors[k6]).prevPos[0] = actor.posX;
                            actor.prevPos[1] = actor.posY;
                            Actor actor1 = actor;
                            if (actor.moving)
                            {
                                // Tween: once moveTime reaches moveLength the actor snaps to its
                                // whole-unit destination, so a zero moveLength ends the move at
                                // once.
                                actor1.moveTime += clampedDelta;
                                if (actor1.moveTime >= actor1.moveLength)
                                {
                                    actor1.posX = actor1.destX << 16;
                                    actor1.posY = actor1.destY << 16;
                                    actor1.moving = false;
                                } else
                                {
                                    int i1 = actor1.destX - actor1.fromX;
                                    int j1 = actor1.destY - actor1.fromY;
                                    int l1 = 0;
                                    switch (actor1.easeMode)
                                    {
                                    case 0:
                                        // l1 is the progress fraction in 16.16. Example: 250 of
                                        // 1000 gives 16384, so a move from x 10 to x 30 is at 10 +
                                        // 20 * 0.25 = 15 units.
                                        l1 = (actor1.moveTime << 16) / actor1.moveLength;
                                        break;

                                    case 1:
                                        l1 = (int) smoothstep((long) (actor1.moveTime << 16), (long) (actor1.moveLength << 16));
                                        break;

                                    default:
                                        break;
                                    }
                                    actor1.posX = (actor1.fromX << 16) + i1 * l1;
                                    actor1.posY = (actor1.fromY << 16) + j1 * l1;
                                }
                            }
                            actor.update();
                        }
                    }

                    if (currentStage != 0 && flagB)
                    {
                        if (flagA)
                        {
                            // moveTimer runs on from wherever it was started, and at the end the
                            // camera lands exactly on endX, endY with flagA cleared.
                            if ((moveTimer += clampedDelta) >= bonusTimer)
                            {
                                cameraX = endX;
                                cameraY2 = endY;
                                flagA = false;
                            } else
                            {
                                int l6 = 0;
                                // blinkTimer picks the easing: 0 linear, 1 ease-in t cubed, 2
                                // ease-out 3t - 3t^2 + t^3 (that is 1 - (1 - t)^3), 3 smoothstep.
                                // At t = 0.5, modes 1 and 2 give 0.125 and 0.875.
                                switch (blinkTimer)
                                {
                                case 0:
                                    l6 = (moveTimer << 16) / bonusTimer;
                                    break;

                                case 1:
                                    {
                                        long progress = moveTimer << 16;
                                        long duration = bonusTimer << 16;
                                        if (progress < 0L)
                                        {
                                            l6 = 0;
                                        } else
                                        {
                                            long t = (progress << 16) / duration;
                                            l6 = (int) ((t * t >> 16) * t >> 16);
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
                                        l6 = (int) eased;
                                        break;
                                    }

                                case 3:
                                    l6 = (int) smoothstep((long) (moveTimer << 16), (long) (bonusTimer << 16));
                                    break;

                                default:
                                    break;
                                }
                                // Only whole units of the start-to-end distance are scaled, so any
                                // fractional part of that distance is dropped from the tween.
                                int j7 = l6 * (endX - startX >> 16);
                                int j8 = l6 * (endY - startY >> 16);
                                cameraX = startX + j7;
                                cameraY2 = startY + j8;
                            }
                        }
                        pathTick += clampedDelta;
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

                        for (int k8 = 0; k8 < pathCurrent.length; k8 += 2)
                        {
                            // pathCurrent holds offsets, not positions. They become each point's
                            // displacement from its parent.
                            gridYs[k8] = pathCurrent[k8];
                            gridYs[k8 + 1] = pathCurrent[k8 + 1];
                        }

                        gridCellH += clampedDelta;
                        // The anchor point follows the camera position, and every chained point
                        // hangs off it.
                        gridSizes[anchorIndex << 1] = cameraX;
                        gridSizes[(anchorIndex << 1) + 1] = cameraY2;
                        // Chaque paire de gridXs relie un point parent à un point enfant décalé de gridYs
                        for (int k8 = 0; k8 != gridXs.length; k8 += 2)
                        {
                            int parent = gridXs[k8] << 1;
                            int child = gridXs[k8 + 1] << 1;
                            gridSizes[child] = gridSizes[parent] + gridYs[child];
                            gridSizes[child + 1] = gridSizes[parent + 1] + gridYs[child + 1];
                        }

                        for (int l10 = 0; l10 < animators.length; l10++)
                        {
                            animFrames[l10] = animators[l10].advance(animFrames[l10], clampedDelta);
                        }

                        elapsed += clampedDelta;
                        if ((damageCooldown -= clampedDelta) <= 0)
                        {
                            damageCooldown = 0;
                        }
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
                        // State 4 has no break, so after toggling flagD it also runs the
                        // stage-specific block below.
                        switch (previousState) {
                        case 4:
                            if (elapsed > 100)
                            {
                                flagD = !flagD;
                            }
                        default:
                            switch (currentStage) {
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
                                    // Once the idle time exceeds ceilingTicks, the next state is
                                    // chosen in this order of priority: target in range, then near
                                    // an edge, then the random branch.
                                    if (elapsed > ceilingTicks)
                                    {
                                        if (isTargetInRange())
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
                                    if (!isTargetInRange() && elapsed > 300)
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
                                switch (previousState) {
                                case 10:
                                    updateDirection();
                                    break;

                                case 30:
                                    // Spawns one unit per visit to state 30, 200 ms in, 8 units
                                    // ahead in the facing direction and 16 units up. bonusAwarded
                                    // blocks repeats.
                                    if (!bonusAwarded && elapsed > 200)
                                    {
                                        Unit.spawnUnit(0, cameraX + 8 * 65536 * direction, cameraY2 - 16 * 65536, direction, 0, 1, getStatValue(0));
                                        bonusAwarded = true;
                                    }
                                    break;

                                case 60:
                                    {
                                        // Saut en arc : avance linéaire en X, demi-période en Y
                                        int k7 = (elapsed << 16) / itemH;
                                        // The progress fraction maps to 0..180 degrees. Example:
                                        // itemH 800 and elapsed 400 give k7 32768 and an angle of
                                        // 90.
                                        int k10 = k7 * 180 >> 16;
                                        int i11 = k7 * (itemY >> 16);
                                        int i12 = cosDegrees(k10) * (itemW >> 16);
                                        cameraX = anchorX + i11;
                                        cameraY2 = anchorY + i12;
                                    }
                                    break;

                                default:
                                    break;
                                }
                                // Keeps cameraX at least 48 units inside either map edge. Example:
                                // screenWidth 320 allows 48 to 272 in 16.16.
                                if (cameraX > (screenWidth << 16) - (48 << 16))
                                {
                                    cameraX = (screenWidth << 16) - (48 << 16);
                                    break;
                                }
                                if (cameraX < (48 << 16))
                                {
                                    cameraX = 48 << 16;
                                }
                                break;

                            default:
                                break;
                            }
                            // The lock clamps only X. Y is left free.
                            if (cameraLocked)
                            {
                                if (cameraX < lowerBoundX)
                                {
                                    cameraX = lowerBoundX;
                                } else
                                if (cameraX > upperBoundX)
                                {
                                    cameraX = upperBoundX;
                                }
                            }
                            break;

                        case 5:
                            resetStageState();
                            break;
                        }

                        // Published after every clamp, so readers of cameraPos2 see the final
                        // position for this frame.
                        cameraPos2[0] = cameraX;
                        cameraPos2[1] = cameraY2;
                    }
                    actionTicks += clampedDelta;
                    actionTicks2 += clampedDelta;
                    jumpHeight += clampedDelta;
                    // energy2 keeps falling with no floor, while bonus is floored at 0.
                    energy2 -= clampedDelta;
                    if ((bonus -= clampedDelta) < 0)
                    {
                        bonus = 0;
                    }
                    hitFlag = false;
                    if (cooldown > 0)
                    {
                        // cooldown is only counted down while positive, so it can end up to one
                        // frame's delta below zero.
                        cooldown -= clampedDelta;
                    }
                    menuCursor = spriteSet[screenId].advance(menuCursor, clampedDelta);
                    TileMap currentSprite;
                    if (isSpecialPhase() && (currentSprite = getCurrentSprite(false)) != null)
                    {
                        animFrame = currentSprite.advance(animFrame, clampedDelta);
                    }
                    int keys = ResourceLoader.keys;
                    // The handlers return true when they consume the frame. The order of calls
                    // sets priority per actionMode, with pointer first in mode 0 and fire first in
                    // mode 1.
                    switch (actionMode)
                    {
                    case 0:
                        if (!handlePointerInput())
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
                            if (handlePointerInput())
                            {
                                break;
                            }
                            if (handleMoveInput())
                            {
                                break;
                            }
                        }
                        break;

                    case 3:
                        {
                            handleFireInput();
                            int currentKeys = ResourceLoader.keys;
                            boolean noDirection = false;
                            // With none of key bits 0x1c or 0x8000 held, the negative Y speed is
                            // capped at -16 units in 16.16.
                            if ((currentKeys & 0x1c) == 0 && (currentKeys & 0x8000) == 0)
                            {
                                noDirection = true;
                            }
                            if (noDirection && hitPoints < -65536 * 16)
                            {
                                hitPoints = -65536 * 16;
                            }
                            handleDirectionKeys();
                        }
                        break;

                    case 4:
                        // With actionCode 31 and a hitTable type of 2, this block runs only while
                        // canFire is false. Otherwise it runs when neither the action nor the move
                        // handler took the frame.
                        if (actionCode != 31 ? !handleActionInput() && !handleMoveInput()
                                : ObjectTables.hitTable[levelIndex2][0][0] != 2 ? !handleActionInput() && !handleMoveInput()
                                : !canFire)
                        {
                            // X speed is cleared when key bits 0x8008 are held, or when neither
                            // 0x10 nor 4 is.
                            if ((keys & 0x8008) != 0 || (keys & 0x10) == 0 && (keys & 4) == 0)
                            {
                                fireCooldown = 0;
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
                    // The mode checks below wait for the current cell of spriteSet[screenId] to
                    // unpack to type 0.
                    boolean onGround = TileMap.unpackType(menuCursor) == 0;
                    switch (actionMode)
                    {
                    case 0:
                        if (actionCode == 61 && onGround || actionCode == 62 && onGround)
                        {
                            setMenu(60);
                        }
                        if (actionCode == 62 && screenId == 12)
                        {
                            setAction(0, direction2);
                            animFrame = 1;
                        }
                        break;

                    case 1:
                        if (!canFire)
                        {
                            setAction(4, direction2);
                        }
                        break;

                    case 3:
                        if (hitPoints > 0)
                        {
                            setAction(4, direction2);
                        } else
                        if (actionCode == 22)
                        {
                            if (actionTicks2 > 300)
                            {
                                fireCooldown = 0;
                                setMenu(20);
                            } else
                            {
                                fireCooldown = -direction2 * 2726288;
                            }
                        } else
                        if (actionCode == 21 && onGround)
                        {
                            setMenu(20);
                        }
                        if (pendingJump)
                        {
                            setAction(4, direction2);
                            pendingJump = false;
                        }
                        break;

                    case 4:
                        if (canFire)
                        {
                            dead = false;
                            if (actionCode == 31)
                            {
                                fireCooldown = 0;
                            }
                        } else
                        if ((actionCode == 31 || actionCode == 32) && onGround)
                        {
                            setMenu(30);
                        }
                        break;

                    case 6:
                        if (onGround)
                        {
                            setAction(0, direction2);
                        }
                        break;

                    case 7:
                        if (onGround)
                        {
                            setAction(5, direction2);
                            // Parks the animation on its last cell so that cell is held.
                            menuCursor = spriteSet[screenId].encodeCell(spriteSet[screenId].getCount() - 1);
                        }
                        break;

                    case 11:
                        if (onGround)
                        {
                            setAction(0, direction2);
                            cooldown = 700;
                        }
                        break;

                    case 12:
                        if (canFire)
                        {
                            setAction(14, direction2);
                            cooldown = 700;
                        }
                        break;

                    case 13:
                        if (actionTicks > 300)
                        {
                            fireCooldown = 0;
                            enterPhase(0);
                        } else
                        {
                            // The extra speed decays linearly over 300 ticks on top of a base of
                            // 16 units. Example: actionTicks 150 gives 838856 + 1048576 = 1887432,
                            // about 28.8 units.
                            int slowdown = (int) (1677712L * ((300 - actionTicks << 16) / 300) >> 16);
                            fireCooldown = -direction2 * (slowdown + 1048576);
                        }
                        break;

                    case 14:
                        if (actionTicks > 1500)
                        {
                            finished = false;
                            pendingJump = false;
                            nextScreen = 1;
                        } else
                        if (pendingJump)
                        {
                            hitPoints = 0;
                        } else
                        {
                            // The upward speed shrinks from -943712 at tick 0 to -104848 at tick
                            // 1500. Example: tick 750 gives -524280, about -8 units.
                            hitPoints = (int) (-838864L * ((1500 - actionTicks << 16) / 1500) >> 16) - 104848;
                        }
                        break;

                    case 15:
                        if (onGround)
                        {
                            setAction(5, direction2);
                            cooldown = 700;
                            menuCursor = spriteSet[screenId].encodeCell(spriteSet[screenId].getCount() - 1);
                        }
                        break;

                    case 16:
                        if (actionTicks > 300)
                        {
                            fireCooldown = 0;
                            enterPhase(0);
                        } else
                        if (fireCooldown != 0)
                        {
                            int slowdown = (int) (1677712L * ((300 - actionTicks << 16) / 300) >> 16);
                            fireCooldown = direction2 * (slowdown + 1048576);
                        }
                        break;

                    default:
                        break;
                    }
                    if (0 != levelIndex2 && !isSpecialPhase())
                    {
                        levelIndex2 = 0;
                    }
                    ammo = 0;
                    gravityScale = 17406352;
                    // Gravity is switched off while frozen or canFire. Otherwise gravityScale is
                    // added to the Y speed each frame, scaled by frameTime.
                    if (frozen || canFire)
                    {
                        gravityScale = 0;
                    }
                    fireCooldown += (int) (0L >> 16);
                    hitPoints += (int) (frameTime * gravityScale >> 16);
                    // Modes 3, 9 and 10 switch to action 4 as soon as the Y speed turns positive.
                    if ((actionMode == 3 || actionMode == 9 || actionMode == 10) && hitPoints > 0)
                    {
                        setAction(4, direction2);
                    }
                    lastWorldX = worldX;
                    lastWorldY = worldY;
                    // Stores the previous position in global 16.16 coordinates by adding the zone
                    // origin back. Example: keyState 2 adds 256 << 16.
                    enemyCount = (keyState << 7 << 16) + lastWorldX;
                    bulletCount = (canMove * 96 << 16) + lastWorldY;
                    // fireCooldown and hitPoints are used here as the X and Y speeds in 16.16.
                    worldX += (int) (frameTime * fireCooldown >> 16);
                    worldY += (int) (frameTime * hitPoints >> 16);
                    // Adding 32768 rounds to the nearest whole unit. Example: 10.5 << 16 becomes
                    // 11.
                    playerX = worldX + 32768 >> 16;
                    playerY = worldY + 32768 >> 16;
                    moveAndCollide();
                    syncPosition();
                    // Leaving the zone's pixel bounds re-runs screen entry, which picks the new
                    // cell from hitX and hitY.
                    if (playerX > screenWidth || playerX < 0 || playerY > clipHeight || playerY < 0)
                    {
                        setPendingScreen(40);
                    }
                    // 11 entiers par éclaboussure : jeu, anim, état, x de base, x, y, frame, y précédent, durée, x précédent
                    for (int l12 = 0; l12 < splashRows.length / 11; l12++)
                    {
                        if (splashRows[l12 * 11 + 2] != 0)
                        {
                            int frame = splashRows[l12 * 11 + 6];
                            int l13 = splashRows[l12 * 11];
                            int k14 = splashRows[l12 * 11 + 1];
                            splashRows[l12 * 11 + 8] += clampedDelta;
                            int nextFrame = mapSpriteSets[l13][k14].advance(frame, clampedDelta);
                            int lastFrame = mapSpriteSets[l13][k14].getCount() - 1;
                            // Sets with flag byte 0 are one-shot: the splash slot is freed when
                            // its animation reaches the last cell.
                            if (ObjectTables.flagBytes[l13] == 0 && TileMap.unpackIndex(nextFrame) == lastFrame)
                            {
                                splashRows[l12 * 11 + 2] = 0;
                            } else
                            {
                                splashRows[l12 * 11 + 6] = nextFrame;
                                if (ObjectTables.flagBytes[l13] != 1 && splashRows[l12 * 11 + 2] != 2 || (l13 != 2 || k14 == 0) && l13 == 2)
                                {
                                    int j16 = 0;
                                    int j17 = 1;
                                    // By default a splash falls at 3670016 per frame unit with no
                                    // sway, since a period of 1 keeps the angle at 0. Set 1,
                                    // animation 0 sways by 2 times the cosine over a 1000-tick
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
                                    int newY = i19 + (int) (frameTime * k18 >> 16);
                                    splashRows[l12 * 11 + 5] = newY;
                                    // The phase comes from the splash's age within the period.
                                    // Example: age 250 of 1000 gives 90 degrees.
                                    int angle = splashRows[l12 * 11 + 8] % j17 * 360 / j17;
                                    int wave = cosDegrees(angle);
                                    int newX = splashRows[l12 * 11 + 3] + j16 * wave;
                                    splashRows[l12 * 11 + 4] = newX;
                                    int prevX = splashRows[l12 * 11 + 9];
                                    int curX = splashRows[l12 * 11 + 4];
                                    int curY = splashRows[l12 * 11 + 5];
                                    int prevY = splashRows[l12 * 11 + 7];
                                    boolean flag3;
                                    int hit = raycast(prevX, prevY, curX, curY, true);
                                    // When a surface is hit, y snaps to clampY, frame 0 is bumped
                                    // to 1, and the splash state becomes 2.
                                    if ((tryHitUp(hit, dialogSel, dialogCount, dialogRow, prevX, prevY, curX, curY) & 2) != 0)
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

                    for (int k16 = 0; k16 < Unit.pool.length; k16++)
                    {
                        if (!Unit.pool[k16].active)
                        {
                            continue;
                        }
                        Unit unit = Unit.pool[k16];
                        unit.stateTime += clampedDelta;
                        unit.targetX = unit.posX;
                        unit.targetY = unit.posY;
                        // The animation is frozen while a unit is in state 4.
                        if (unit.animIndex != -1 && unit.state != 4)
                        {
                            unit.frameIndex = Unit.animations[unit.animIndex].advance(unit.frameIndex, clampedDelta);
                        }
                        if (unit.delay > 0)
                        {
                            unit.delay -= clampedDelta;
                        }
                        switch (unit.state)
                        {
                        case 2:
                            {
                                // A moving unit goes to state 4 once it passes the far edge in its
                                // facing direction, or leaves the view box widened by 160 units
                                // across and 32 units up and down.
                                boolean pastEdge = unit.facing == 1 ? unit.posX > 57671680 : unit.posX < -12582912;
                                boolean onScreen = unit.posX >= mapOffsetX2 - 10485760 && unit.posY >= mapOffsetX - 2097152
                                        && unit.posX <= cameraY3 + 10485760 && unit.posY <= cameraX3 + 2097152;
                                if (pastEdge || !onScreen)
                                {
                                    unit.setState(4);
                                }
                            }
                            break;

                        default:
                            break;
                        }
                        switch (unit.animData[0])
                        {
                        case 1:
                            switch (unit.state)
                            {
                            case 0:
                                // Units wait in state 0 until their delay runs out, then start
                                // moving in state 2.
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
                                    // Drift is scaleWidth and scaleHeight per 1000 ticks. Example:
                                    // scaleWidth 65536 at stateTime 500 adds 0.5 units.
                                    long l3 = (long) unit.scaleWidth * unit.stateTime / 1000L;
                                    long l4 = (long) unit.scaleHeight * unit.stateTime / 1000L;
                                    // The wobble phase repeats every offsetY ticks, scaled by
                                    // frameDelay. It is kept in speedX and multiplied by loopCount
                                    // into Y.
                                    int i5 = unit.stateTime % unit.offsetY * 360 / unit.offsetY;
                                    int k7 = (int) ((long) unit.frameDelay * cosDegrees(i5) >> 16);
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
                                    // Adds an accelerating drop, computed in long to avoid
                                    // overflow. Example: at stateTime 1000 it is 22937 * 1000000 /
                                    // 2000 = 11468500, about 175 units.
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
                                    // Same kind of acceleration as the falling type, but
                                    // horizontal and against the facing, divided by 3000.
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

                    updateEntities();
                    int barTarget = 39 * (getEnergy() / getMaxEnergy());
                    if (barWidth > barTarget)
                    {
                        // The bar moves toward its target by frameTime * 964688 >> 16 per frame
                        // and never overshoots.
                        if ((barWidth = (int) (barWidth - (frameTime * 964688L >> 16))) < barTarget)
                        {
                            barWidth = barTarget;
                        }
                    } else
                    if (barWidth < barTarget && (barWidth = (int) (barWidth + (frameTime * 964688L >> 16))) > barTarget)
                    {
                        barWidth = barTarget;
                    }
                    hitCount = 0;
                    int[] digits = splitDigits(energy >> 16);
                    for (int digit = 0; digit < 4; digit++)
                    {
                        if (digit < digits.length)
                        {
                            hitList[digit] = 0 + digits[digit];
                            hitCount += backSprite.getFrameWidth(0 + digits[digit]);
                        } else
                        {
                            // Digit slots beyond the number's length are marked -1.
                            hitList[digit] = -1;
                        }
                    }
                    // The width is the sum of digit widths, less one pixel per gap. Example: three
                    // digits 7 wide give 21 - 2 = 19.
                    hitCount -= digits.length - 1;
                    for (int slot = 0; slot < 8; slot++)
                    {
                        // Eight slots of slotStride ints: state at 0, value at slotValueOffset,
                        // age at slotAge.
                        int base = slot * slotStride;
                        if (objectTable[base] != 0)
                        {
                            objectTable[base + slotAge] += clampedDelta;
                            // Age is not reset between states, so state 1 lasts 700 ticks and the
                            // slot is freed once the age passes 1000.
                            if (objectTable[base] == slotActive && objectTable[base + slotAge] > 700)
                            {
                                objectTable[base] = slotExpired;
                            } else
                            if (objectTable[base] == slotExpired && objectTable[base + slotAge] > 1000)
                            {
                                objectTable[base] = 0;
                            }
                            // The slot value drops by 24 units in 16.16 per frame unit while the
                            // slot is in use.
                            objectTable[base + slotValueOffset] += (int) (frameTime * -1572864L >> 16);
                        }
                    }
                    // Runs after every position update, so the viewport follows this frame's final
                    // positions.
                    updateViewport();
                    frameCounter2 += clampedDelta;
                    if ((cooldownB -= clampedDelta) < 0)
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

        case 100:
            // State 100 waits until more than 3500 ticks have accumulated before requesting screen
            // 1.
            if (elapsedTicks > 3500)
            {
                nextScreen = 1;
            }
            break;

        default:
            break;
        }
    }

}
