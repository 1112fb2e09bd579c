/*
 * Holds a frame animation built from tiles of a TileSheet and plays it by time. load reads the
 * frames and their durations, and translate advances a packed value that holds time, frame index
 * and play direction. drawFrame and computeBounds place each frame's tiles around an anchor point
 * under one of eight transforms. Each frame owns a run of sub-frames, and each sub-frame is a tile
 * with an x and y offset.
 */
import java.io.DataInputStream;

public final class SpriteFrames {
    /**
     * Scratch shared by every instance: computeOffsets writes slots 0-1 and computeFrameBounds
     * slots 2-5, so the two can nest without overwriting each other.
     */
    private static final int[] bounds = new int[6];
    /**
     * Triples of tile, x offset and y offset, one per sub-frame.
     */
    private short[] packedTiles;
    /**
     * For each frame, the index of its last sub-frame. It is left null when the frame count equals
     * the sub-frame count, and frame i is then sub-frame i.
     */
    private byte[] frameIndex;
    /**
     * Cumulative end time of each frame; with durations 100, 50 and 200 this holds 100, 150 and
     * 350, and totalLength is 350.
     */
    private short[] entries;
    private int wrapMode;
    private int totalLength;

    private SpriteFrames(int tileCount, int entryCount, int mode, int flags) {
        this.packedTiles = new short[entryCount * 3];
        if (tileCount != entryCount) {
            this.frameIndex = new byte[tileCount];
        }

        this.entries = new short[tileCount];
        // The low byte is the caller's flags, whose low two bits pick the wrap rule in translate;
        // the resource's flag byte sits above it.
        this.wrapMode = mode | flags << 8;
    }

    private boolean hasFrameIndex() {
        return this.frameIndex != null;
    }

    public final int getFrameCount() {
        return this.entries.length;
    }

    private int firstSubFrame(int i) {
        int first = i;
        if (this.hasFrameIndex() && i != 0) {
            // A frame starts right after the previous frame's last sub-frame.
            first = (this.frameIndex[i - 1] & 255) + 1;
        }

        return first;
    }

    private int lastSubFrame(int i) {
        return this.hasFrameIndex() ? this.frameIndex[i] & 255 : i;
    }

    private int getSubFrame(int i) {
        return this.packedTiles[i];
    }

    public final void computeBounds(TileSheet tileSheet, int mode, int[] output, int offset) {
        int count = this.getFrameCount();
        int[] result = bounds;
        // Seeding from frame 0's box makes the union start from a real box instead of from zero.
        this.computeFrameBounds(0, tileSheet, mode, result, 2);
        int minX = result[2];
        int minY = result[3];
        int maxX = result[4];
        int maxY = result[5];

        for(int i = 0; i < count; ++i) {
            this.computeFrameBounds(i, tileSheet, mode, result, 2);
            minX = Math.min(minX, result[2]);
            minY = Math.min(minY, result[3]);
            maxX = Math.max(maxX, result[4]);
            maxY = Math.max(maxY, result[5]);
        }

        output[0] = minX;
        output[1] = minY;
        output[2] = maxX;
        output[3] = maxY;
    }

    private void computeFrameBounds(int frameIndex, TileSheet tileSheet, int mode, int[] output, int offset) {
        int subIndex = this.firstSubFrame(frameIndex) * 3;
        int lastIndex = this.lastSubFrame(frameIndex) * 3;
        int[] offsets = bounds;
        this.computeOffsets(subIndex, tileSheet, mode, offsets, 0);
        // The box is relative to the anchor, where a sub-frame's top-left corner lies at minus its
        // offset; it starts at the first sub-frame's corner.
        int minX = -offsets[0];
        int minY = -offsets[1];
        int maxX = minX;
        int maxY = minY;

        for(; subIndex <= lastIndex; subIndex += 3) {
            int tile = this.getSubFrame(subIndex);
            this.computeOffsets(subIndex, tileSheet, mode, offsets, 0);
            int left = -offsets[0];
            int top = -offsets[1];
            // With mode bit 0 set, the tile's width and height trade places.
            int right = left + tileSheet.getFrameXFlipped(tile, mode);
            int bottom = top + tileSheet.getFrameYFlipped(tile, mode);
            minX = Math.min(minX, left);
            minY = Math.min(minY, top);
            maxX = Math.max(maxX, right);
            maxY = Math.max(maxY, bottom);
        }

        output[2] = minX;
        output[3] = minY;
        output[4] = maxX;
        output[5] = maxY;
    }

    // Applies one of the eight mirror/rotation transforms to the stored sub-frame offset.
    private void computeOffsets(int index, TileSheet tileSheet, int mode, int[] output, int offset) {
        short offsetX = this.packedTiles[index + 1];
        short offsetY = this.packedTiles[index + 2];
        int x = offsetX;
        int y = offsetY;
        // Mirrored axes measure the offset from the tile's far edge using its size, and modes 1,
        // 3, 5 and 7 swap x and y; for example, a tile 16 px wide with x offset 4 gets x = 12
        // under mode 4.
        switch(mode) {
            case 1:
                x = offsetY;
                y = tileSheet.getFrameX(this.getSubFrame(index)) - offsetX;
                break;
            case 2:
                x = tileSheet.getFrameX(this.getSubFrame(index)) - offsetX;
                y = tileSheet.getFrameY(this.getSubFrame(index)) - offsetY;
                break;
            case 3:
                x = tileSheet.getFrameY(this.getSubFrame(index)) - offsetY;
                y = offsetX;
                break;
            case 4:
                x = tileSheet.getFrameX(this.getSubFrame(index)) - offsetX;
                y = offsetY;
                break;
            case 5:
                x = offsetY;
                y = offsetX;
                break;
            case 6:
                x = offsetX;
                y = tileSheet.getFrameY(this.getSubFrame(index)) - offsetY;
                break;
            case 7:
                x = tileSheet.getFrameY(this.getSubFrame(index)) - offsetY;
                y = tileSheet.getFrameX(this.getSubFrame(index)) - offsetX;
                break;
            default:
                break;
        }

        output[0] = x;
        output[1] = y;
    }

    /**
     * Position goes above bit 16, frame index in bits 2-15 and playback mode in bits 0-1. For
     * example, packFrame(30, 2, 1) = 1966089. The index must stay below 16384 and mode within
     * 0-3.
     */
    private static int packFrame(int position, int index, int mode) {
        return position << 16 | index << 2 | mode;
    }

    public final int getPackedIndex(int frameIndex) {
        // A frame starts at the previous frame's end time; for frame 2 of the durations above that
        // is 150, giving 150 << 16 | 9 with forward play.
        int start = frameIndex == 0 ? 0 : this.entries[frameIndex - 1];
        return packFrame(start, frameIndex, 1);
    }

    public static int unpackIndex(int packedFrame) {
        return (packedFrame & '\ufffc') >>> 2;
    }

    public static int unpackMode(int packedFrame) {
        return packedFrame & 3;
    }

    /**
     * step is the time step: mode 1 adds it, mode 2 subtracts it, and mode 0 holds the position.
     */
    public final int translate(int packedFrame, int step) {
        int mode = packedFrame & 3;
        int frameIndex = (packedFrame & '\ufffc') >>> 2;
        int position = packedFrame >>> 16;
        switch(mode) {
            case 1:
                position += step;
                break;
            case 2:
                position -= step;
                break;
            default:
                break;
        }

        switch(this.wrapMode & 3) {
            // Wrap 0 stops playback (mode 0) once the position falls below 0 or reaches the total
            // length.
            case 0:
                if (position < this.totalLength && position >= 0) {
                    break;
                }
                mode = 0;
                break;
            // Wrap 1 loops: past the end it subtracts the total length and rescans from frame 0,
            // so a position of 380 with a total of 350 becomes 30 at frame 0.
            case 1:
                if (position >= this.totalLength) {
                    position -= this.totalLength;
                    frameIndex = 0;
                }
                break;
            case 2:
                // Wrap 2 reverses at the ends: below zero it restarts from 0 playing forward, and at
                // or past the end it plays backward.
                if (position < 0) {
                    position = 0;
                    mode = 1;
                } else if (position >= this.totalLength) {
                    mode = 2;
                }
                break;
            default:
                break;
        }

        int len;
        switch(mode) {
            case 1:
                len = this.entries.length - 1;

                // Forward play moves the index past every frame whose end time the position has
                // reached, stopping at the last frame; with ends 100, 150 and 350, a position of
                // 120 lands on frame 1.
                while(frameIndex < len && position >= this.entries[frameIndex]) {
                    ++frameIndex;
                }
                break;
            case 2:
                // Backward play moves the index down while the position lies before the previous
                // frame's end.
                while(frameIndex > 0 && position < this.entries[frameIndex - 1]) {
                    --frameIndex;
                }
                break;
            default:
                break;
        }

        return packFrame(position, frameIndex, mode);
    }

    public final void drawFrame(int packedFrame, TileSheet tileSheet, int screenX, int screenY, int flipMode) {
        int frameIndex = (packedFrame & '\ufffc') >>> 2;
        int first = this.firstSubFrame(frameIndex);
        int last = this.lastSubFrame(frameIndex);
        // last + (last << 1) is last * 3, the start of that sub-frame's triple in packedTiles.
        int lastIndex = last + (last << 1);
        int[] offsets = bounds;

        for(int index = first + (first << 1); index <= lastIndex; index += 3) {
            this.computeOffsets(index, tileSheet, flipMode, offsets, 0);
            // Subtracting the transformed offset puts the frame's anchor at screenX, screenY.
            tileSheet.drawTransformed(this.getSubFrame(index), flipMode, screenX - offsets[0], screenY - offsets[1]);
        }

    }

    public static SpriteFrames load(int resourceId, int flags) {
        SpriteFrames frames;
        try {
            DataInputStream stream;
            // The resource starts with a flag byte, the frame count and the sub-frame count. Each
            // frame then has a short duration and a sub-frame count byte, followed by a tile byte
            // and two short offsets per sub-frame.
            int flagByte = (stream = GameCanvas.openStream(resourceId)).readUnsignedByte();
            int entryCount = stream.readUnsignedByte();
            int subFrameCount = stream.readUnsignedByte();
            frames = new SpriteFrames(entryCount, subFrameCount, flags, flagByte);
            int subIndex = 0;

            for(int i = 0; i < entryCount; i++) {
                short duration = stream.readShort();
                int subCount = stream.readUnsignedByte();
                frames.entries[i] = (short)(i == 0 ? duration : frames.entries[i - 1] + duration);
                frames.totalLength += duration;

                for(int j = 0; j < subCount; j++) {
                    int tile = stream.readUnsignedByte();
                    short offsetX = stream.readShort();
                    short offsetY = stream.readShort();
                    int base = subIndex * 3;
                    frames.packedTiles[base++] = (short)tile;
                    frames.packedTiles[base++] = offsetX;
                    frames.packedTiles[base] = offsetY;
                    if (frames.frameIndex != null) {
                        // This is rewritten for every sub-frame, so it ends as the frame's last
                        // sub-frame index; as a byte read with & 255 it covers indices up to 255.
                        frames.frameIndex[i] = (byte)subIndex;
                    }

                    ++subIndex;
                }
            }

            stream.close();
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the method unchanged, without needing a checked
            // throws clause.
            throw rethrowUnchecked(thrown);
        }

        return frames;
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown as it is; the return type only
     * lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
