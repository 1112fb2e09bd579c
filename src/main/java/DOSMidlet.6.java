import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class DOSMidlet extends GameMidlet {
    private static boolean soundOn = true;
    private static String caption;
    private int frameCounter = 1;
    public static int effectCount;
    private static boolean paused;
    private static int cutsceneStep;
    private static int posY;
    private static int menuStep;
    private static int scrollX;
    public static int cameraY;
    public static int cameraX;
    private static int cameraBottom;
    private static int cameraRight;
    public static int boundRight;
    private static int mapOffsetX;
    private static short[] segmentStarts;
    private static short[] shortTable2;
    private static int[] intTable;
    public static int keyState;
    public static int canMove;
    private static DataInputStream dataStream;
    private static boolean dirty;
    private static int menuCursor;
    private static int actionMode;
    private static int actionCode;
    private static int playerX;
    private static int lastWorldX;
    public static int worldX;
    private static int levelIndex2;
    private static SpriteSheet[] backTiles;
    public static boolean hitFlag;
    private static int[] frameSeq;
    private static int cursorIndex;
    private static String[] labels;
    private static int fadeDelay;
    private static Vector[] cellLists;
    private static int[][] cellSlots;
    private static int[] cellFlags;
    private static int[][] layerGridB;
    private static int pendingState;
    private static int introTimer;
    private static Image background;
    private static int[] splashRows;
    private static int spawnType;
    private static int spawnDir;
    private static SpriteSheet[] mapTiles;
    private static TileMap[][] mapSpriteSets;
    private static Cell[][] dialogTable;
    private static int[] dialogRows;
    private static byte[] tileMap;
    private static int attrWidth;
    private static int mapRows;
    private static int dialogW;
    public static int clampY;
    private static int dialogSel;
    private static int dialogCount;
    private static int dialogFlags;
    private static long hitDistance;
    private static int bonusScore;
    private static long frameTime2;
    private static SpriteSheet font;
    private static int lineHeight2;
    private static String[] buttonLabels;

    private static boolean isSlotDone(int slot) {
        // Each slot owns 16 ints in cellFlags. A slot is done when field 5 has reached one less
        // than field 8.
        if (cellFlags[(slot << 4) + 5] == cellFlags[(slot << 4) + 8] - 1) {
            return true;
        }
        return false;
    }

    private static void clearSlot(int slot) {
        // A negative slot means no slot and is ignored.
        if (slot < 0) {
            return;
        }
        cellFlags[slot << 4] = 0;
        cellLists[slot].removeAllElements();
        cellSlots[slot] = null;
        layerGridB[slot] = null;
    }

    private static void loadStage2(int n) {
        switch (n) {
        case 0:
            try {
                byte[] buf;
                if ((buf = ResourceLoader.readResource("odos", 0)) == null) {
                    throw new IOException();
                }
                DataInputStream dis;
                short ver;
                // The save data must start with version 6. Any read or version failure turns sound
                // off and clears the busy state instead of failing the load.
                if ((ver = (dis = new DataInputStream(new ByteArrayInputStream(buf))).readShort()) != 6) {
                    throw new Exception();
                }
                loadState(dis);
            } catch (Exception ex) {
                soundOn = false;
                ResourceLoader.setBusy(false);
            }
            int fontId = 16777280;
            // The font is loaded only once. If it fails to load the midlet is marked destroyed,
            // and the line height adds 2 pixels of spacing to the frame height.
            if (font == null) {
                try {
                    font = ResourceLoader.loadSheet(fontId, false);
                    ResourceLoader.flushCache();
                    lineHeight2 = font.getFrameHeight(0) + 2;
                } catch (Exception ex) {
                    GameMidlet.destroyed = true;
                }
            }
            byte[] table = {0, 1, 0, 1, 2, 1, 1, 0, 1, 0, 1};
            String[] names;
            buttonLabels = names = new String[]{"Next", "Back", "OK", "Cancel", "Menu", null, "PAUSE", "START", "EXIT",
                    "GET IT", "MENU", ""};
            ResourceLoader.applyTable(table);
            buttonLabels = names;
            initTextBuffers();
            Actor.reset();
            resetLayout();
            try {
                initFonts();
                loadResources();
            } catch (IOException ex) {
            }
            break;

        case 2:
            cursorIndex = 0;
            fadeDelay = 0;
            setMenu(17, 3);
            break;

        case 3:
            // All resources are released before this background loads, which case 4 does not do.
            ResourceLoader.releaseAll();
            try {
                if (false) {
                    throw (IOException) null;
                }
                background = ResourceLoader.loadImage(0);
            } catch (IOException ex) {
            }
            break;

        case 4:
            try {
                if (false) {
                    throw (IOException) null;
                }
                background = ResourceLoader.loadImage(5);
            } catch (IOException ex) {
            }
            break;

        default:
            break;
        }
        // Every stage, including unknown ones, becomes the pending state and restarts the intro
        // timer.
        pendingState = n;
        introTimer = 0;
    }

    private static void initSprites() {
        // There are 5 sprite slots of 11 ints each. Field 0 is the type or sheet, 1 the direction
        // or subset and 2 the active flag. Fields 4 and 5 hold x and y in 16.16, and field 6 holds
        // the frame.
        splashRows = new int[55];
    }

    private static void drawSprites() {
        for (int s = 0; s < splashRows.length / 11; s++) {
            if (splashRows[s * 11 + 2] != 0) {
                int x = splashRows[s * 11 + 4] >> 16;
                int y = splashRows[s * 11 + 5] >> 16;
                // only sprites inside the visible area are drawn
                if (x + 4 >= cameraX && x - 4 <= cameraRight && y >= cameraY && y - 8 <= cameraBottom) {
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
        // This picks the first inactive slot. When all 5 are busy the spawn is dropped and -1 is
        // returned.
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
            // Types flagged 1 in flagBytes start on frame 1 and all others on frame 0.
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
        // A spawn happens only when the roll is below chance. Kind 0 always gives type 1 facing 0.
        // Otherwise type 0 gets direction 2 for rolls below 90, 1 below 290 and 0 above that.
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
        // This fills the first empty slot of the group and returns false when the group is full.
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
        // Finished cells are cleared from all three groups of 35 slots before any collision pass,
        // so they are never tested.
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
                int spare = 0;
                int flags;
                if (((flags = actors[idx].getFlags()) & 1) != 0) {
                    if (!actor.isDead() && !actor.isHidden() && actors[idx].tryMove(dialogRows, 4, 1) && isInputInside()) {
                        handleAttack(centerOffsetY(actors[idx]));
                    } else if (actor.isHidden()) {
                        Actor actorCopy = actor;
                        if ((actor.kind & 1) != 0 && actor.tryMove(dialogRows, 4, 1)) {
                            if (isInputInside()) {
                                actor.tick();
                                Actor actorCopy2 = actor;
                                if (!hitFlag) {
                                    int shift = 0;
                                    int lo1 = dialogRows[1];
                                    int hi1 = dialogRows[2];
                                    int hi2 = dialogRows[5];
                                    int lo2 = dialogRows[6];
                                    // When the player box meets a hidden actor, playerX is moved
                                    // by a span taken from the two boxes. worldX is rebuilt from
                                    // it in 16.16. Once hitFlag is set this shift is skipped.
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
                if ((flags & 2) != 0 && actor.tryMove(dialogRows, 4, 2) && isInputInside()) {
                    handleAttack(centerOffsetY(actors[idx]));
                }
                if ((flags & 4) != 0 && actor.tryMove(dialogRows, 4, 4) && isInputInside()) {
                    Actor actorCopy = actor;
                    actor.flags |= 1;
                }
                if ((flags & 8) != 0 && actor.tryMove(dialogRows, 4, 8) && isInputInside()) {
                    Actor actorCopy = actor;
                    actor.flags |= 2;
                }
            }
            for (int mv = 0; mv < movers.length; mv++) {
                int spare = 0;
                if (movers[mv] != null && (movers[mv].getFlags() & 1) != 0 && movers[mv].tryMove(dialogRows, 4, 1) && isInputInside()) {
                    handleAttack(centerOffsetY(movers[mv]));
                }
                if (movers[mv] != null && (movers[mv].getFlags() & 2) != 0 && movers[mv].tryMove(dialogRows, 4, 2) && isInputInside()) {
                    handleAttack(centerOffsetY(movers[mv]));
                }
            }
            for (int slot = 0; slot < 5; slot++) {
                int active;
                if (((active = splashRows[slot * 11 + 2] == 0 ? 0 : 1) & 1) != 0) {
                    int[] rows = dialogRows;
                    int sIdx = slot;
                    int one = 1;
                    int four = 4;
                    int[] bounds = rows;
                    int tx = splashRows[sIdx * 11 + 4] >> 16;
                    int ty = splashRows[sIdx * 11 + 5] >> 16;
                    // These fill the second box as a pickup area 4 pixels wide and 4 tall. Its
                    // bottom centre is at the sprite's pixel position.
                    bounds[4] = ty - 4;
                    bounds[5] = tx - 2;
                    bounds[6] = tx + 2;
                    bounds[7] = ty;
                    if (isInputInside()) {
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
                        // A touched pickup is freed, so it cannot be collected twice.
                        splashRows[sIdx2 * 11 + 2] = 0;
                    }
                }
            }
        }
        if (computeHitbox(dialogRows, 0, 4)) {
            for (int idx = 0; idx < actors.length; idx++) {
                Actor actor;
                if (actors[idx] != null && !(actor = (Actor) actors[idx]).isDead() && !actor.isHidden()) {
                    Actor actorCopy = actor;
                    if ((actor.kind & 1) != 0) {
                        actor.tryMove(dialogRows, 4, 1);
                    }
                }
            }
            // frameTime2 holds two bits per entry for 32 entries. Bit 2i selects flag 1 and bit
            // 2i+1 selects flag 2 for entry i, which uses all 64 bits of the long.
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
            // Outside the special phase and action mode 8 only bit 1 is set, so the speed pass
            // below is skipped.
            if (!isSpecialPhase() && actionMode != 8) {
                mode = 1;
            } else {
                int[] spawnsHit;
                if (actionMode == 6) {
                    spawnsHit = ObjectTables.hitTable[levelIndex2][1];
                } else if (actionMode == 7) {
                    spawnsHit = ObjectTables.hitTable[levelIndex2][1];
                } else {
                    if ((actionMode != 4 || actionCode != 31) && (actionMode != 3 || actionCode != 21) && (actionMode != 9 || actionCode != 41) && (actionMode != 10 || actionCode != 80)) {
                        mode = 1;
                        break modeCheck;
                    }
                    spawnsHit = ObjectTables.hitTable[levelIndex2][3];
                }
                // Mode 3 adds bit 2 only when the tile index from menuCursor falls in the range of
                // some hitTable row. Each row is 6 ints, holding the minimum at offset 0 and the
                // maximum at offset 1.
                int tileIdx = TileMap.unpackIndex(menuCursor);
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
                if (actorsB[k] != null && (actorsB[k].getFlags() & 1) != 0 && actorsB[k].tryMove(dialogRows, 4, 1) && isInputInside()) {
                    actorsB[k].tick();
                    actorsB[k].setSpeed(centerOffsetX(actorsB[k]));
                }
            }
            for (int k = 0; k < moversB.length; k++) {
                if (moversB[k] != null && (moversB[k].getFlags() & 1) != 0 && moversB[k].tryMove(dialogRows, 4, 1) && isInputInside()) {
                    moversB[k].setSpeed(centerOffsetX(moversB[k]));
                }
            }
        }
        for (int s = 0; s < dialog0.length; s++) {
            if (dialog0[s] != null && (dialog0[s].getFlags() & 1) != 0 && dialog0[s].tryMove(dialogRows, 0, 1)) {
                for (int t = 0; t < dialog1.length; t++) {
                    if (dialog1[t] != null && (dialog1[t].getFlags() & 1) != 0 && dialog1[t].tryMove(dialogRows, 4, 1) && isInputInside()) {
                        dialog1[t].setSpeed(pairOffset(dialog0[s], dialog1[t]));
                    }
                }
                for (int t = 0; t < dialogA.length; t++) {
                    if (dialogA[t] != null && (dialogA[t].getFlags() & 1) != 0 && dialogA[t].tryMove(dialogRows, 4, 1) && isInputInside()) {
                        dialogA[t].setSpeed(pairOffset(dialog0[s], dialogA[t]));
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
                            if (actor.tryMove(dialogRows, 0, 1)) {
                                if (unitCopy.fillVertices(dialogRows, 4, 1) && isInputInside()) {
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
                    if (computeHitbox(dialogRows, 4, 2) && isInputInside()) {
                        int first;
                        damageBoss(scaledOffset(first = frameSeq[0], getStatValue(1)), bit);
                    }
                    for (int t = 0; t < dialog0.length; t++) {
                        if (dialog0[t] != null && (dialog0[t].getFlags() & 1) != 0 && dialog0[t].tryMove(dialogRows, 4, 1) && isInputInside()) {
                            damageBoss(scaledOffset(dialog0[t].getExtent(0), getStatValue(1)), bit);
                        }
                    }
                }
                if ((mask2 & bits2) != 0 && fillSpriteQuad(bit, dialogRows, 0, 2) && computeHitbox(dialogRows, 4, 1) && isInputInside()) {
                    int second;
                    handleAttack(scaledOffset(getStatValue(0), second = frameSeq[1]));
                }
            }
        }
    }

    private static boolean isInputInside() {
        // This is a strict overlap test between two boxes laid out as top, left, right, bottom.
        // The first box is at dialogRows[0..3] and the second at [4..7]. Boxes that only touch at
        // an edge do not count.
        if (dialogRows[0] < dialogRows[7] && dialogRows[1] < dialogRows[6] && dialogRows[2] > dialogRows[5] && dialogRows[3] > dialogRows[4]) {
            return true;
        }
        return false;
    }

    private static int centerOffsetX(Cell cell) {
        int base;
        int center = base = frameSeq[0];
        int extent = cell.getExtent(1);
        int offset;
        // Worked example: a center of 100 and an extent of 64 give (100 - 32) * 192 / 256 = 51.
        // The result is never below 1.
        if ((offset = (center - extent / 2) * (256 - extent) / 256) < 1) {
            return 1;
        }
        return offset;
    }

    private static int centerOffsetY(Cell cell) {
        int base;
        int center = base = frameSeq[1];
        int extent;
        return scaledOffset(extent = cell.getExtent(0), center);
    }

    private static int scaledOffset(int value, int half) {
        int offset;
        // Worked example: a value of 50 and a half of 20 give (50 - 10) * 92 / 100 = 36. Negative
        // results become 0.
        if ((offset = (value - half / 2) * 92 / 100) < 0) {
            return 0;
        }
        return offset;
    }

    private static int pairOffset(Cell first, Cell second) {
        return scaledOffset(first.getExtent(0), second.getExtent(1));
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
            // This is one pixel, 65536 in 16.16, above the top edge of the tile. It is only set
            // when the tile above is empty.
            clampY = (tileY << 4 << 16) - 65536;
            int spare0 = 0;
            int ya = dy1;
            int xa = dx1;
            int yb = dy0;
            int xb = dx0;
            int slope = 0;
            int spare1 = 0;
            int spare2 = 0;
            if (xb - xa != 0) {
                slope = (int) (((long) (yb - ya) << 16) / (xb - xa));
            }
            // The line through the two points is found relative to the tile origin, as y = slope *
            // x + intercept, in 16.16. edgeX is where it meets y = 0, the tile's top edge, so x =
            // intercept / -slope.
            int intercept = ya - (int) ((long) slope * xa >> 16);
            int edgeX;
            // A horizontal or vertical segment leaves slope at 0, so the crossing falls back to
            // xb.
            if (0 - slope == 0) {
                edgeX = xb;
            } else if (yb == ya) {
                int spare3 = yb;
                edgeX = yb;
            } else if (xb == xa) {
                edgeX = xb;
            } else {
                edgeX = (int) (((long) intercept << 16) / (0 - slope));
            }
            // dialogW is the crossing point turned back into world 16.16 x.
            dialogW = (tileX << 4 << 16) + edgeX;
            hit = 3;
        }
        return hit;
    }

    private static int tryHitDown(int mode, int tileX, int tileY, int kind, int offset) {
        int hit = 0;
        byte solid;
        // This only applies when the tile below exists and is empty. clampY becomes the top of
        // that row plus offset plus one pixel.
        if (mode == 1 && kind == 3 && tileY < mapRows - 1 && ((solid = tileMap[(tileY + 1) * attrWidth + tileX]) == 0)) {
            clampY = (tileY + 1 << 4 << 16) + offset + 65536;
            hit = 6;
        }
        return hit;
    }

    // Walks the tile grid from (x0, y0) towards (x1, y1) and returns the first solid tile met, or 0
    private static int raycast(int x0, int y0, int x1, int y1, boolean useDist) {
        int startX = x0;
        int tileX = (x0 >> 16) / 16;
        int startY = y0;
        int tileY = (y0 >> 16) / 16;
        // dialogFlags gives the face the ray last crossed. 0 means stepping right, 2 left, 1 down,
        // 3 up, and 4 means no step was taken.
        dialogFlags = 4;
        int outside = 0;
        if (tileX < 0 || tileX > attrWidth - 1 || tileY < 0 || tileY > mapRows - 1) {
            outside = 1;
        }
        int dx = x1 - x0;
        int dy = y1 - y0;
        // A zero-length ray reports the start tile's value without the solidity check, or 0 if the
        // start is off the map.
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
        // A non-empty start tile is recorded even when it is not solid. The walk then continues
        // from it.
        if (outside == 0 && tileMap[tileY * attrWidth + tileX] != 0) {
            dialogSel = tileX;
            dialogCount = tileY;
            dialogFlags = 4;
            if (isSolidTile(tileX, tileY)) {
                return tileMap[tileY * attrWidth + tileX];
            }
        }
        // When useDist is false, the length from the previous call is reused, so callers must pass
        // true at least once for a new segment.
        if (useDist) {
            hitDistance = isqrt(hitDistance = ((long) dx * dx >> 16) + ((long) dy * dy >> 16));
        }
        // A zero length means there is no direction to step along, so there is no hit.
        if (hitDistance == 0) {
            return 0;
        }
        // fracX is the offset into the current tile in 16.16. For a pixel x of 40 in tile 2, which
        // starts at 32, it is 8 pixels. Moving right it becomes the 8 pixels left to the edge at
        // 48.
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
        int spare1 = 0;
        int spare2 = 0;
        int normX;
        int dirX;
        // normX is the ray direction scaled to unit length in 16.16. Its magnitude dirX gives
        // tMaxX, the ray distance to the first vertical tile edge, and tDeltaX, the distance
        // between edges 16 pixels apart, both in hitDistance units. If dx is 0 or too small for
        // normX, tMaxX stays 0 and the loop treats the axis as not moving.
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
        // The loop advances along whichever axis reaches its next tile edge first. It stops on a
        // solid tile, or once every moving axis has passed hitDistance.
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
        // Leaving the map or stopping on a non-solid tile counts as no hit. Only a real hit
        // updates dialogSel and dialogCount, while dialogFlags keeps the last face crossed.
        if (stepX == 1 && tileX >= attrWidth || stepX == -1 && tileX < 0 || stepY == 1 && tileY >= mapRows || stepY == -1 && tileY < 0 || !isSolidTile(tileX, tileY)) {
            return 0;
        }
        dialogSel = tileX;
        dialogCount = tileY;
        return tileMap[tileY * attrWidth + tileX];
    }

}
