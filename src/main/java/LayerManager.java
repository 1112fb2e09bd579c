/**
 * The per-frame sprite list of the playfield. Sprites are added during the frame's draw, flush()
 * empties the list, and drawLayer(n) draws the entries of layer n (0 to 4) in the order they were
 * added.
 */
public final class LayerManager {
    // Two objects per entry: the animation (TileMap) and its sheet (SpriteSheet).
    static Object[] entries;
    // The layer of each entry.
    static byte[] entryFlags;
    // Four ints per entry: packed frame, screen x, screen y and orientation.
    static int[] entryData;
    static int entryCount;

    static void flush() {
        entryCount = 0;
    }

    /**
     * Once the list is full further sprites are dropped for this frame.
     */
    static void add(int layer, TileMap anim, SpriteSheet sheet, int frame, int x, int y, int orientation) {
        if (entries == null) {
            entryFlags = new byte[64];
            entries = new Object[entryFlags.length * 2];
            entryData = new int[entryFlags.length * 4];
            entryCount = 0;
        }
        if (entryCount == entryFlags.length) {
            return;
        }
        entries[entryCount * 2] = anim;
        entries[entryCount * 2 + 1] = sheet;
        entryFlags[entryCount] = (byte) layer;
        entryData[entryCount * 4] = frame;
        entryData[entryCount * 4 + 1] = x;
        entryData[entryCount * 4 + 2] = y;
        entryData[entryCount * 4 + 3] = orientation;
        entryCount++;
    }

    static void drawLayer(int layer) {
        for (int i = 0; i < entryCount; i++) {
            if (entryFlags[i] == layer) {
                ((TileMap) entries[i * 2]).render(entryData[i * 4], (SpriteSheet) entries[i * 2 + 1], entryData[i * 4 + 1], entryData[i * 4 + 2], entryData[i * 4 + 3]);
            }
        }
    }
}
