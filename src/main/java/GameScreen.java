/*
 * Acts as the game's full-screen canvas and the shared layer for input, sound, vibration, saved
 * records, packed resources and a per-frame object cache, with all state held in static fields.
 * The constructor must run first because it sets instance and graphics, which resource loading and
 * drawing rely on. Key and pointer callbacks only accumulate into pending fields, and latchInput
 * copies them into the public fields once per frame. Resource ids pick a pack set up by
 * setResources, and loaded images and sprites are kept in the cache between beginCacheFrame and
 * endCacheFrame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

public final class GameScreen extends GameCanvas {
    /**
     * Set by the constructor; openStream and loadResource call getClass() on it, so they fail
     * before a GameScreen exists.
     */
    public static GameScreen instance;
    /**
     * Taken once in the constructor; setClipRect checks it for null, but drawRows and
     * drawScreenBuffer do not.
     */
    public static Graphics graphics;
    /**
     * Nokia-style view of graphics for the flip and rotate codes SpriteSheet draws with.
     */
    public static DirectGraphics spriteGraphics;
    public static int screenWidth;
    public static int screenHeight;

    private static Player music = null;
    /**
     * The player most recently started by playSfx; stopSfx clears it only when stop() succeeds.
     */
    private static Player currentSfx;
    /**
     * Resource id held by each of the 17 player slots, with -1 for a free slot; created on the
     * first loadSfx call.
     */
    private static int[] sfxIds = null;
    static Player[] sfxPlayers = new Player[17];
    private static boolean[] sfxHeld = new boolean[17];
    private static boolean sfxEnabled = true;
    private static boolean vibrateEnabled = true;
    /**
     * Indexed by key index; the value picks which soft-key slots mapKeyAction assigns that index
     * to.
     */
    private static byte[] keyActionTypes;
    /**
     * The three soft-key slots hold key indexes, with -1 meaning unassigned; queueSoftKey skips
     * unassigned slots.
     */
    private static int leftKey = -1;
    private static int centerKey = -1;
    private static int rightKey = -1;
    public static int lastKey = -1;
    private static int pendingKey = -1;
    /**
     * Bits gathered by the key callbacks since the last latchInput; the public pressedKeys,
     * releasedKeys and heldKeys are the frozen copy.
     */
    private static int pressedAccum;
    private static int releasedAccum;
    private static int heldAccum;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int heldKeys;
    private static int pendingPointerX;
    private static int pendingPointerY;
    public static int pointerX;
    public static int pointerY;
    private static boolean pendingPointerDown;
    public static boolean pointerDown;
    private static boolean anyKeyPressed;
    public static boolean anyKeyFlag;
    /**
     * One row of ARGB pixels, screenWidth long at the time allocScreenBuffer runs.
     */
    private static int[] screenBuffer;
    /**
     * The colour screenBuffer currently holds; it starts at 0 to match a freshly allocated array,
     * which is all zeros.
     */
    private static int fillColor;
    /**
     * Two ints per object slot: the key at 2i and the use flags at 2i+1, so its length stays twice
     * that of cacheObjects.
     */
    private static int[] cacheSlots;
    /**
     * Bit OR'd into an entry's flags when it is used; 0 turns caching off, so getCached returns
     * null and putCached stores nothing.
     */
    private static int cacheMask;
    private static int cacheGrowStep;
    private static Object[] cacheObjects;
    /**
     * Indexed by the slot argument of saveRecord and loadRecord, so slots must be 0 to 3.
     */
    private static final byte[][] recordCache = new byte[4][];

    // Bit 1: write to record store, 2: write to memory cache,
    // 4: read from record store, 8: read from memory cache.
    public static int storageFlags = 15;

    static {
        byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] PNG_TRAILER = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        byte[] PNG_TRNS_CHUNK = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    }

    /**
     * The new size is stored before the engine is told, so anything reading screenWidth or
     * screenHeight while handling the event sees the new values.
     */
    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        GameMidlet.setAppState(GameMidlet.MSG_INIT);
    }

    protected final void showNotify() {
        GameMidlet.setAppState(GameMidlet.MSG_RESUME);
    }

    /**
     * Sound effects are switched off here, and showNotify does not switch them back on; that takes
     * a later setSoundEnabled(true).
     */
    protected final void hideNotify() {
        GameMidlet.setAppState(GameMidlet.MSG_PAUSE);
        DOSMidlet.screenVisible = false;
        setSoundEnabled(false);
        DOSMidlet.onScreenHidden();
    }

    /**
     * Passing false to super keeps key events flowing to keyPressed and the other callbacks, and
     * full-screen mode is set before the size is read so the stored size covers the whole display.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        instance = this;
        graphics = getGraphics();
        spriteGraphics = DirectUtils.getDirectGraphics(graphics);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    private static void stopSfx() {
        if(currentSfx != null) {
            try {
                currentSfx.stop();
                currentSfx = null;
            } catch(Exception _ex) {}
        }
    }

    public static void setSoundEnabled(boolean flag) {
        sfxEnabled = flag;
        if(!flag) {
            stopSfx();
        }
    }

    /**
     * Returns a slot index for playSfx rather than the id, or -1 when every slot is taken or the
     * player cannot be built; on failure the slot stays free.
     */
    public static int loadSfx(int id) {
        if(sfxIds == null) {
            sfxIds = new int[17];
            for(int i = 0; i < 17; i++) {
                sfxIds[i] = -1;
            }
        }
        int existing = -1;
        int free = -1;
        // The scan stops at a matching id; otherwise free ends up as the last empty slot seen, so
        // with slots 1 to 16 empty a new id goes into slot 16.
        for(int i = 0; i < sfxIds.length; i++) {
            if(sfxIds[i] == -1) free = i;
            else if(sfxIds[i] == id) {
                existing = i;
                break;
            }
        }
        if(existing >= 0) return existing;
        if(free < 0) return -1;
        try {
            DataInputStream stream = openResourceStream(id);
            Player player = Manager.createPlayer(stream, "audio/midi");
            // Prefetching now lets a later start begin with less delay.
            player.prefetch();
            sfxPlayers[free] = player;
            sfxIds[free] = id;
            return free;
        } catch(Exception _ex) {
            return -1;
        }
    }

    /**
     * Any current music is stopped first, so passing false only stops it. Each set-up step has its
     * own try so one failing step does not abort the rest; only a failed start clears music.
     */
    public static void playMusic(boolean flag) {
        if(music != null) {
            try {
                music.stop();
                music.close();
                music = null;
            } catch(Exception _ex) {
                music = null;
            }
        }
        if(!flag) return;
        try {
            DataInputStream stream = openStream("/conf.mid");
            try {
                Thread.sleep(100L);
            } catch(Exception _ex) {}
            music = Manager.createPlayer(stream, "audio/midi");
            try {
                Thread.sleep(100L);
            } catch(Exception _ex) {}
        } catch(Exception _ex) {
            return;
        }
        try {
            music.stop();
        } catch(Exception _ex) {}
        try {
            music.realize();
        } catch(Exception _ex) {}
        try {
            // The loop count must be set before start, since a started player rejects it; 1 plays
            // the tune once.
            music.setLoopCount(1);
        } catch(Exception _ex) {}
        try {
            music.prefetch();
        } catch(Exception _ex) {}
        try {
            music.start();
            try {
                Thread.sleep(100L);
            } catch(Exception _ex) {
            }
        } catch(Exception _ex) {
            music = null;
        }
    }

    /**
     * The id is a slot from loadSfx, so the -1 from a failed load is ignored, and ids must be
     * below 17. Music and the previous effect are stopped, so only one sound plays at a time.
     */
    public static void playSfx(int id, int loopCount) {
        if(id < 0 || !sfxEnabled) return;
        Player player = sfxPlayers[id];
        if(player == null) return;
        playMusic(false);
        stopSfx();
        try {
            player.setLoopCount(loopCount);
        } catch(Exception _ex) {}
        try {
            player.start();
        } catch(Exception _ex) {}
        currentSfx = player;
    }

    /**
     * Stops the slot only if it is the one currently playing; other slots are already stopped or
     * never started.
     */
    public static void stopSfxSlot(int id) {
        if(id < 0) return;
        if(sfxPlayers[id] == currentSfx) stopSfx();
    }

    /**
     * Room music slots: release marks every slot free, acquire and reuse mark one held, and
     * finishLoad closes the slots still free once a load is done.
     */
    public static int acquire(int id) {
        int slot = loadSfx(id);
        reuse(slot);
        return slot;
    }

    public static void release(boolean stop) {
        sfxHeld = new boolean[17];
        if(stop) stopSfx();
    }

    public static void reuse(int slot) {
        if(slot >= 0) sfxHeld[slot] = true;
    }

    public static void finishLoad() {
        for(int i = 0; i < 17; i++) {
            if(sfxHeld[i] || sfxPlayers[i] == null) continue;
            stopSfxSlot(i);
            sfxPlayers[i].close();
            sfxPlayers[i] = null;
            sfxIds[i] = -1;
        }
    }

    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public static void setVibrateEnabled(boolean flag) {
        try {
            vibrateEnabled = flag;
            // A vibration length of 0 stops any vibration already running.
            if(!flag) GameMidlet.display.vibrate(0);
        } catch(Exception _ex) {}
    }

    public static void vibrate(int duration) {
        try {
            // Vibrates for 500 ms when enabled; errors from the display are swallowed.
            if(vibrateEnabled) GameMidlet.display.vibrate(500);
        } catch(Exception _ex) {}
    }

    /**
     * Soft-key assignments are cleared first because their indexes refer to the old map.
     */
    public static void setKeyMap(byte[] keyMap) {
        resetKeys();
        keyActionTypes = keyMap;
    }

    /**
     * Type 0 assigns the index to the left slot, type 1 to the center and right slots, and type 2
     * to the left and right slots; other types assign nothing. keyIndex must be inside the map set
     * by setKeyMap.
     */
    public static void mapKeyAction(int keyIndex) {
        switch(keyActionTypes[keyIndex]) {
        default:
            break;
        case 0:
            leftKey = keyIndex;
            break;
        case 1:
            centerKey = keyIndex;
            rightKey = keyIndex;
            break;
        case 2:
            leftKey = keyIndex;
            rightKey = keyIndex;
            break;
        }
    }

    public static void resetKeys() {
        leftKey = -1;
        centerKey = -1;
        rightKey = -1;
        lastKey = -1;
        pendingKey = -1;
    }

    /**
     * Moves at most one queued soft key into lastKey; with nothing queued, lastKey becomes -1.
     */
    public static void commitPendingKey() {
        lastKey = pendingKey;
        pendingKey = -1;
    }

    /**
     * 0 gives the left slot, 2 the right, and any other index the center.
     */
    public static int getSoftKey(int index) {
        if(index == 0) return leftKey;
        if(index == 2) return rightKey;
        return centerKey;
    }

    private static void queueSoftKey(int index) {
        if(index == 0 && leftKey >= 0) pendingKey = leftKey;
        else if(index == 1 && centerKey >= 0) pendingKey = centerKey;
        else if(index == 2 && rightKey >= 0) pendingKey = rightKey;
    }

    public static void clearInputState() {
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeys = 0;
        anyKeyFlag = false;
        pressedAccum = 0;
        releasedAccum = 0;
        heldAccum = 0;
        anyKeyPressed = false;
        pendingPointerX = 0;
        pendingPointerY = 0;
        pendingPointerDown = false;
        pointerX = 0;
        pointerY = 0;
        pointerDown = false;
    }

    /**
     * The soft-key bits also queue the matching soft key, and every mask is added to both the
     * pressed and the held bits.
     */
    protected final void keyPressed(int keyCode) {
        if(keyCode != 0 && keyCode != 0) {
            anyKeyPressed = true;
        }
        int mask = mapKeyCode(keyCode);
        if((mask & 0x40000) != 0) queueSoftKey(0);
        else if((mask & 0x80000) != 0) queueSoftKey(1);
        else if((mask & 0x100000) != 0) queueSoftKey(2);
        pressedAccum |= mask;
        heldAccum |= mask;
    }

    protected final void keyReleased(int keyCode) {
        int mask = mapKeyCode(keyCode);
        releasedAccum |= mask;
    }

    /**
     * A repeat counts as held but not as a fresh press, so a press and a repeat before the same
     * latchInput leave the bit only in heldKeys.
     */
    protected final void keyRepeated(int keyCode) {
        int mask = mapKeyCode(keyCode);
        if(keyCode != 0) anyKeyPressed = true;
        heldAccum |= mask;
        pressedAccum &= ~mask;
    }

    public final void pointerPressed(int x, int y) {
        pendingPointerDown = true;
        pendingPointerX = x;
        pendingPointerY = y;
        // Touching the bottom corners acts as the soft keys.
        if(x < screenWidth && x > screenWidth - 32 && y < screenHeight && y > screenHeight - 32) queueSoftKey(1);
        if(x > 0 && x < 32 && y < screenHeight && y > screenHeight - 32) queueSoftKey(0);
    }

    /**
     * Call once per frame. Held bits for keys released this frame are cleared only after the copy,
     * so heldKeys still shows them for that frame. pointerDown is true only for the frame after a
     * press, because nothing else sets pendingPointerDown and it is reset here.
     */
    public static void latchInput() {
        pressedKeys = pressedAccum;
        releasedKeys = releasedAccum;
        heldKeys = heldAccum;
        anyKeyFlag = anyKeyPressed;
        pressedAccum = 0;
        releasedAccum = 0;
        heldAccum &= ~releasedKeys;
        anyKeyPressed = false;
        pointerDown = pendingPointerDown;
        pointerX = pendingPointerX;
        pointerY = pendingPointerY;
        pendingPointerDown = false;
        pendingPointerX = 0;
        pendingPointerY = 0;
    }

    // Translates a key code into the game's key bit mask; soft keys use the high bits.
    private static int mapKeyCode(int keyCode) {
        int mask = 0;
        // The codes -6/6 and -7/7 return the high bits that keyPressed turns into left and center
        // soft-key queues. Digit, star and pound keys each get their own bit from 2 to 4096, so
        // several can be held at once.
        if(keyCode == 0 || keyCode == 0 || keyCode == 0) {
            return 0;
        }
        if(keyCode == -6 || keyCode == 6) {
            return 0x40000;
        }
        if(keyCode == -7 || keyCode == 7) {
            return 0x80000;
        }
        if(keyCode == 0 || keyCode == 0) {
            return 0x100000;
        }
        if(keyCode == 100 || keyCode == 68 || keyCode == 43) {
            return 0;
        }
        if(keyCode == 107 || keyCode == 75 || keyCode == 45) return 0;

        switch(keyCode) {
        case KEY_NUM0: mask = 2; break;
        case KEY_NUM1: mask = 4; break;
        case KEY_NUM2: mask = 8; break;
        case KEY_NUM3: mask = 16; break;
        case KEY_NUM4: mask = 32; break;
        case KEY_NUM5: mask = 64; break;
        case KEY_NUM6: mask = 128; break;
        case KEY_NUM7: mask = 256; break;
        case KEY_NUM8: mask = 512; break;
        case KEY_NUM9: mask = 1024; break;
        case KEY_STAR: mask = 4096; break;
        case KEY_POUND: mask = 2048; break;
        // Letter codes in both cases, and some negative codes, share the bit of a digit key; for
        // example 'T', 't' and -1 all give 8, the same as KEY_NUM2.
        case 84: case -1: case 116: mask = 8; break;
        case 82: case 114: mask = 4; break;
        case 71: case -5: case 103: mask = 64; break;
        case 89: case 121: mask = 16; break;
        case 70: case -3: case 102: mask = 32; break;
        case 66: case -2: case 98: mask = 512; break;
        case 72: case -4: case 104: mask = 128; break;
        case 86: case 118: mask = 256; break;
        case 78: case 110: mask = 1024; break;
        case 77: case 109: mask = 2; break;
        case 74: case 106: mask = 2048; break;
        case 85: case 117: mask = 4096; break;
        }
        // As in GameCanvas, game actions add their own bits; arrow keys also keep their digit bit.
        if(mask == 0 || keyCode < 0) {
            try {
                switch(instance.getGameAction(keyCode)) {
                case UP: mask |= 0x8000; break;
                case LEFT: mask |= 0x2000; break;
                case RIGHT: mask |= 0x4000; break;
                case DOWN: mask |= 0x10000; break;
                case FIRE: mask |= 0x20000; break;
                }
            } catch(IllegalArgumentException _ex) {}
        }
        return mask;
    }

    public static void setClipRect(int x, int y, int width, int height) {
        if(graphics != null) {
            // Undoing the current translation and then adding x and y moves the origin to the
            // absolute point (x, y), and the clip is then set relative to that origin.
            graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
            graphics.setClip(0, 0, width, height);
        }
    }

    /**
     * The memory copy is stored first, even when data is null. The store is deleted before
     * writing, so it never holds more than one record, which loadRecord reads back as record 1;
     * null data just leaves the store deleted.
     */
    public static void saveRecord(String name, int slot, byte[] data) throws RecordStoreException {
        if((storageFlags & 2) != 0) recordCache[slot] = data;
        if((storageFlags & 1) == 0) return;
        try {
            RecordStore.deleteRecordStore(name);
        } catch(RecordStoreNotFoundException _ex) {}
        if(data == null) return;
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * The memory copy wins when reading from it is enabled; otherwise the store must exist,
     * because opening it without create throws RecordStoreNotFoundException.
     */
    public static byte[] loadRecord(String name, int slot) throws RecordStoreException {
        if((storageFlags & 8) != 0) {
            byte[] cached = recordCache[slot];
            if(cached != null) return cached;
        }
        if((storageFlags & 4) == 0) return null;
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data;
        try {
            data = store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
        if((storageFlags & 2) != 0) recordCache[slot] = data;
        return data;
    }

    private static String[] resourcePaths;
    private static String[] resourceNames;
    private static byte[][] resourceData;
    private static int[] resourceTypes;

    /**
     * paths and types are indexed by pack and names by entry index; any previously loaded pack
     * data is dropped.
     */
    public static void setResources(String[] paths, int[] types, String[] names, int[] unused) {
        resourcePaths = paths;
        resourceTypes = types;
        resourceData = new byte[paths.length][];
        resourceNames = names;
    }

    /**
     * Pack bytes are read again from the resource the next time they are used.
     */
    public static void clearResourceCache() {
        for(int i = 0; i < resourceData.length; i++) {
            resourceData[i] = null;
        }
    }

    // Type 1 packs are read whole into memory on first use.
    private static void loadResource(int index) throws IOException {
        // Type 0 entries are separate resource files, so there is nothing to preload.
        int type = resourceTypes[index];
        if(type == 0) return;
        if(type == 1 && resourceData[index] == null) {
            // The pack file starts with its byte length, which is read and not kept; the stored
            // bytes begin at the table header.
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePaths[index]));
            int size = stream.readInt();
            resourceData[index] = new byte[size];
            stream.readFully(resourceData[index]);
            stream.close();
        }
    }

    // A resource id holds the pack in its top 8 bits and the entry index in the low 24 bits.
    public static DataInputStream openResourceStream(int id) {
        try {
            // For example 0x02000005 gives pack 2 and entry 5.
            int index = id & 0xFFFFFF;
            int pack = id >>> 24;
            int type = resourceTypes[pack];
            loadResource(pack);
            DataInputStream stream = null;
            if(type == 0) {
                String name = resourceNames[index];
                stream = openStream(name);
            } else if(type == 1) {
                // Pack bytes hold the table size in bytes, the entry count, then 8-byte entries of
                // length and offset; entry data starts after the two header ints and the table.
                // Other pack types return null.
                stream = new DataInputStream(new ByteArrayInputStream(resourceData[pack]));
                int streamSize = stream.readInt();
                int entryCount = stream.readInt();
                // Entry 3 lies 24 bytes into the table.
                stream.skipBytes(index << 3);
                int length = stream.readInt();
                int offset = stream.readInt();
                // Goes back to the start of the byte array, because a byte-array stream marks
                // position 0 by default, so the skip can measure from the beginning.
                stream.reset();
                stream.skipBytes(streamSize + 4 + 4 + offset);
            }
            return stream;
        } catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adds a leading slash when missing so the name is looked up from the root of the JAR; a
     * missing resource shows up as an error on the first read, not here.
     */
    public static DataInputStream openStream(String name) {
        StringBuffer buffer = new StringBuffer(name.length() + 1);
        if(name.indexOf('/') != 0) buffer.append('/');
        buffer.append(name);
        InputStream raw = instance.getClass().getResourceAsStream(buffer.toString());
        return new DataInputStream(raw);
    }

    // Reads a value stored in 1, 2 or 4 bytes, as given by a leading tag byte.
    public static int readPackedInt(DataInputStream stream) {
        try {
            int result = -1;
            int tag = stream.readUnsignedByte();
            switch(tag) {
            default:
                break;
            case 1:
                int b = stream.readUnsignedByte();
                result = b & 0x3F | (b & 0xC0) << 18;
                break;
            case 2:
                int s = stream.readUnsignedShort();
                result = s & 0xFFF | (s & 0xF000) << 12;
                break;
            case 4:
                result = stream.readInt();
                break;
            }
            return result;
        } catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a packed header, a count byte and that many 8-byte frame values, then a count byte and
     * that many byte pairs. The result is cached under id, which only works between
     * beginCacheFrame and endCacheFrame.
     */
    public static SpriteSheet loadSprite(int id, boolean flag) {
        try {
            SpriteSheet sprite = (SpriteSheet)getCached(id);
            if(sprite != null) return sprite;
            DataInputStream stream = openResourceStream(id);
            int imageId = readPackedInt(stream);
            int frameCount = stream.readUnsignedByte();
            long[] frames = new long[frameCount];
            for(int i = 0; i < frameCount; i++) {
                frames[i] = stream.readLong();
            }
            int count = stream.readUnsignedByte();
            byte[] regionIndices = new byte[count];
            byte[] modes = new byte[count];
            for(int i = 0; i < count; i++) {
                regionIndices[i] = (byte)stream.readUnsignedByte();
                modes[i] = (byte)stream.readUnsignedByte();
            }
            stream.close();
            SpriteSheet result = SpriteSheet.create(imageId, frames, regionIndices, modes);
            putCached(result, id);
            return result;
        } catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Image loadImage(int id) {
        try {
            Image cached = (Image)getCached(id);
            if(cached != null) return cached;
            int index = id & 0xFFFFFF;
            int pack = id >>> 24;
            int type = resourceTypes[pack];
            loadResource(pack);
            Image image = null;
            // Type 0 loads a separate image file; every other type is decoded straight from the
            // entry's range in the pack bytes.
            if(type == 0) {
                String name = resourceNames[index];
                image = Image.createImage(new StringBuffer().append("/").append(name).toString());
            } else {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resourceData[pack]));
                int streamSize = stream.readInt();
                int entryCount = stream.readInt();
                stream.skipBytes(index << 3);
                int length = stream.readInt();
                int offset = stream.readInt();
                stream.close();
                image = Image.createImage(resourceData[pack], streamSize + 4 + 4 + offset, length);
            }
            putCached(image, id);
            return image;
        } catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Call again after a size change, since the row length is fixed here.
     */
    public static void allocScreenBuffer() {
        screenBuffer = new int[screenWidth];
        fillColor = 0;
    }

    public static void releaseScreenBuffer() {
        screenBuffer = null;
        fillColor = 0;
    }

    /**
     * A repeat fill with the same colour returns at once, so it is cheap to call every frame.
     */
    public static void fillScreenBuffer(int color) {
        if(fillColor != color) {
            fillColor = color;
            for(int i = screenBuffer.length - 1; i >= 0; i--) {
                screenBuffer[i] = color;
            }
        }
    }

    /**
     * Each of the rows lines is drawn one pixel high with alpha, bottom line first; width must not
     * exceed the buffer length.
     */
    public static void drawRows(int x, int y, int width, int rows) {
        for(int i = --rows; i >= 0; i--) {
            graphics.drawRGB(screenBuffer, 0, screenBuffer.length, x, y + i, width, 1, true);
        }
    }

    public static void drawScreenBuffer(int x, int y, int width) {
        graphics.drawRGB(screenBuffer, 0, screenBuffer.length, x, y, width, 1, true);
    }

    // Cache slots come in pairs: the key, then the frame-use flags.
    public static void initCache(int mainSize, int aux) {
        // Starts with 400 object slots, and putCached grows both arrays by 50 slots at a time.
        cacheObjects = new Object[400];
        cacheSlots = new int[800];
        cacheGrowStep = 50;
    }

    /**
     * Clears the use bit on every entry and turns caching on; entries read or stored during the
     * frame get the bit back.
     */
    public static void beginCacheFrame(int slot) {
        cacheMask = 1;
        for(int i = 0; i < cacheSlots.length; i += 2) {
            cacheSlots[i + 1] &= ~1;
        }
    }

    /**
     * Entries whose flags are still 0 were not used since beginCacheFrame, so their objects are
     * dropped; their keys remain, but getCached skips empty objects.
     */
    public static void endCacheFrame() {
        cacheMask = 0;
        for(int i = 0; i < cacheSlots.length; i += 2) {
            if(cacheSlots[i + 1] == 0) {
                cacheObjects[i / 2] = null;
            }
        }
    }

    /**
     * Drops every cached object and zeroes every flag word.
     */
    public static void clearCache(int slot) {
        for(int i = 0; i < cacheSlots.length; i += 2) {
            int flags = cacheSlots[i + 1];
            cacheSlots[i + 1] = 0;
            if(cacheSlots[i + 1] == 0) {
                cacheObjects[i / 2] = null;
            }
        }
    }

    /**
     * A linear scan where the first matching key with a live object wins; a hit marks the entry as
     * used this frame.
     */
    public static Object getCached(int key) {
        if(cacheMask == 0) return null;
        for(int i = 0; i < cacheSlots.length; i += 2) {
            if(cacheSlots[i] == key) {
                Object obj = cacheObjects[i / 2];
                if(obj != null) {
                    cacheSlots[i + 1] |= cacheMask;
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Reuses the first empty object slot; when none is empty, both arrays grow together, so with
     * 400 full slots the object goes to index 400 and the arrays become 450 and 1600.
     */
    public static void putCached(Object obj, int key) {
        if(cacheMask == 0) return;
        int index = -1;
        for(int i = 0; i < cacheObjects.length; i++) {
            if(cacheObjects[i] == null) {
                index = i;
                break;
            }
        }
        if(index < 0) {
            index = cacheObjects.length;
            Object[] objTmp = new Object[cacheObjects.length + cacheGrowStep];
            System.arraycopy(cacheObjects, 0, objTmp, 0, cacheObjects.length);
            cacheObjects = objTmp;
            int[] slotTmp = new int[cacheSlots.length + (cacheGrowStep << 1)];
            System.arraycopy(cacheSlots, 0, slotTmp, 0, cacheSlots.length);
            cacheSlots = slotTmp;
        }
        cacheObjects[index] = obj;
        cacheSlots[(index << 1) + 1] |= cacheMask;
        cacheSlots[index << 1] = key;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
