/*
 * Holds a sprite animation as a list of timed steps and loads it from a binary stream; each step
 * draws one or more frames of an Animation at per-frame offsets. A playback position is an int
 * reference that packs elapsed time, step index and a two-bit direction. encodeRef makes a
 * reference for the start of a step, and resolve advances one by a time delta, applies the wrap,
 * reverse or stop rule from the mode bits, and rescans the cumulative step times to find the step.
 * applyTransform draws the step a reference points at under one of eight orientation codes, and
 * computeBounds and computeRangeBounds measure the box those draws cover. All geometry methods
 * share one static scratch array, so their calls must not overlap.
 */
import java.io.DataInputStream;

public final class SpriteLayout
{
    /**
     * Shared by every instance: computeOffsets writes its results to slots 0..1, and computeBounds
     * has computeRangeBounds write its box to slots 2..5 so the two do not overwrite each other.
     */
    private static final int[] scratch = new int[6];
    /**
     * Three shorts per frame placement: the frame index into the Animation, then the x offset,
     * then the y offset.
     */
    private short[] entries;
    /**
     * Holds, per step, the index of that step's last placement. It is null when each step has
     * exactly one placement, and then step n uses placement n. Values are read unsigned.
     */
    private byte[] subIndices;
    /**
     * Holds the running end time of each step; for example, durations 5 and 7 give {5, 12}. Its
     * length is the step count.
     */
    private short[] cumulative;
    /**
     * The low byte is the mode passed to load, and resolve reads bits 0..1 of it; the stream's
     * header byte sits from bit 8 up.
     */
    private int flags;
    /**
     * Sum of all step durations, which is the length of one pass in time units.
     */
    private int total;

    private SpriteLayout(final int count, final int subCount, final int subIndexCount, final int flagBits) {
        this.entries = new short[3 * subCount];
        // Equal counts mean one placement per step, so no index table is needed.
        if (count != subCount) {
            this.subIndices = new byte[count];
        }
        this.cumulative = new short[count];
        this.flags = (subIndexCount | flagBits << 8);
    }
    
    private boolean hasSubIndices() {
        return this.subIndices != null;
    }
    
    public final int getCount() {
        return this.cumulative.length;
    }
    
    private int getFirstSub(final int n) {
        int n2 = n;
        if (this.hasSubIndices() && n != 0) {
            // Starts right after the previous step's last placement; for example, subIndices {1,
            // 4} make step 1 cover placements 2..4.
            n2 = ((this.subIndices[n - 1] & 0xFF) + 1);
        }
        return n2;
    }
    
    private int getLastSub(final int n) {
        int n2 = n;
        if (this.hasSubIndices()) {
            n2 = (this.subIndices[n] & 0xFF);
        }
        return n2;
    }
    
    private int getEntry(final int n) {
        return this.entries[n];
    }
    
    /**
     * Unions the boxes of every step under transform n into array as minX, minY, maxX, maxY. The
     * box of step 0 seeds the running values, so the first loop pass repeats it without changing
     * the result.
     */
    public final void computeBounds(final Animation animation, final int n, final int[] array, final int n2) {
        final int size = this.cumulative.length;
        final int[] computeScratch = SpriteLayout.scratch;
        this.computeRangeBounds(0, animation, n, computeScratch, 2);
        int n3 = computeScratch[2];
        int n4 = computeScratch[3];
        int n5 = computeScratch[4];
        int n6 = computeScratch[5];
        for (int i = 0; i < size; ++i) {
            this.computeRangeBounds(i, animation, n, computeScratch, 2);
            n3 = Math.min(n3, computeScratch[2]);
            n4 = Math.min(n4, computeScratch[3]);
            n5 = Math.max(n5, computeScratch[4]);
            n6 = Math.max(n6, computeScratch[5]);
        }
        array[0] = n3;
        array[1] = n4;
        array[2] = n5;
        array[3] = n6;
    }
    
    /**
     * Computes the box of all placements in step n under transform n2 and writes it as minX, minY,
     * maxX, maxY at array[n3..n3+3]. Each placement's top-left corner is its negated transformed
     * offset, and its far corner adds the frame's width and height.
     */
    public final void computeRangeBounds(final int n, final Animation animation, final int n2, final int[] array, int n3) {
        int i = this.getFirstSub(n) * 3;
        final int n4 = this.getLastSub(n) * 3;
        final int[] computeScratch = SpriteLayout.scratch;
        // Seeds min and max with the first placement's corner so the comparisons never start from
        // zero.
        this.computeOffsets(i, animation, n2, computeScratch, 0);
        int n5 = -computeScratch[0];
        int n6 = -computeScratch[1];
        int n7 = n5;
        int n8 = n6;
        while (i <= n4) {
            final int entry = this.getEntry(i);
            this.computeOffsets(i, animation, n2, computeScratch, 0);
            final int n9 = -computeScratch[0];
            final int n10 = -computeScratch[1];
            // odd transforms swap width and height
            final int n11 = n9 + (((n2 & 0x1) != 0) ? animation.getHeight(entry) : animation.getWidth(entry));
            final int n12 = n10 + (((n2 & 0x1) != 0) ? animation.getWidth(entry) : animation.getHeight(entry));
            n5 = Math.min(n5, n9);
            n6 = Math.min(n6, n10);
            n7 = Math.max(n7, n11);
            n8 = Math.max(n8, n12);
            i += 3;
        }
        array[n3++] = n5;
        array[n3++] = n6;
        array[n3++] = n7;
        array[n3] = n8;
    }
    
    /**
     * Transforms the offset of the placement at entries index resolve for orientation n and writes
     * it to array[0] and array[1]; n2 is not read. Codes that mirror an axis measure that offset
     * from the frame's far edge; for example, code 2 with width 16 and x offset 4 gives 12. Codes
     * 1, 3, 5 and 7 also swap the axes, and code 0 or anything above 7 keeps the offset as stored.
     */
    private void computeOffsets(final int resolve, final Animation animation, final int n, final int[] array, final int n2) {
        final short n3 = this.entries[resolve + 1];
        final short n4 = this.entries[resolve + 2];
        int n5 = n3;
        int n6 = n4;
        switch (n) {
            case 1: {
                n5 = n4;
                n6 = animation.getWidth(this.getEntry(resolve)) - n3;
                break;
            }
            case 2: {
                n5 = animation.getWidth(this.getEntry(resolve)) - n3;
                n6 = animation.getHeight(this.getEntry(resolve)) - n4;
                break;
            }
            case 3: {
                n5 = animation.getHeight(this.getEntry(resolve)) - n4;
                n6 = n3;
                break;
            }
            case 4: {
                n5 = animation.getWidth(this.getEntry(resolve)) - n3;
                n6 = n4;
                break;
            }
            case 5: {
                n5 = n4;
                n6 = n3;
                break;
            }
            case 6: {
                n5 = n3;
                n6 = animation.getHeight(this.getEntry(resolve)) - n4;
                break;
            }
            case 7: {
                n5 = animation.getHeight(this.getEntry(resolve)) - n4;
                n6 = animation.getWidth(this.getEntry(resolve)) - n3;
                break;
            }
            default: {
                break;
            }
        }
        array[0] = n5;
        array[1] = n6;
    }
    
    // packed reference: time in the upper 16 bits, index in bits 2..15, direction in bits 0..1
    private static int pack(final int n, final int n2, final int n3) {
        return n << 16 | n2 << 2 | n3;
    }
    
    /**
     * Returns a reference to the start of step n, moving forward; for example, cumulative {5, 12}
     * and n = 1 give 5 << 16 | 1 << 2 | 1 = 327685.
     */
    public final int encodeRef(final int n) {
        short n2;
        if (n == 0) {
            n2 = 0;
        } else {
            n2 = this.cumulative[n - 1];
        }
        return pack(n2, n, 1);
    }
    
    public static int getIndex(final int n) {
        return (n & 0xFFFC) >>> 2;
    }
    
    public static int getFlag(final int n) {
        return n & 0x3;
    }
    
    /**
     * Moves reference n by n2 time units in its direction (1 forward, 2 backward, 0 or 3 still),
     * applies the mode rule, then walks the step index until the time falls inside its step.
     */
    public final int resolve(final int n, final int n2) {
        int n4 = n & 0x3;
        int n5 = (n & 0xFFFC) >>> 2;
        int n6 = n >>> 16;
        switch (n4) {
            case 1: {
                n6 += n2;
                break;
            }
            case 2: {
                n6 -= n2;
                break;
            }
        }
        // Mode 1 wraps once past the end and restarts the scan from step 0. Mode 2 clamps below
        // zero and turns forward, or turns backward on reaching total. Mode 0 stops the reference
        // outside 0..total-1, and mode 3 leaves it as it is.
        switch (this.flags & 0x3) {
            case 1: {
                if (n6 >= this.total) {
                    // For example, with total 12, time 10 plus 5 is 15, which wraps to 3, and the
                    // forward scan places it in step 0 when cumulative is {5, 12}. Only one pass
                    // is subtracted.
                    n6 -= this.total;
                    n5 = 0;
                }
                break;
            }
            case 2: {
                if (n6 < 0) {
                    n6 = 0;
                    n4 = 1;
                } else if (n6 >= this.total) {
                    n4 = 2;
                }
                break;
            }
            case 0: {
                if (n6 >= this.total || n6 < 0) {
                    n4 = 0;
                }
                break;
            }
        }
        switch (n4) {
            case 1: {
                // The forward scan stops at the last step, so a time past total stays on that
                // step.
                for (final int length = this.cumulative.length - 1; n5 < length && n6 >= this.cumulative[n5]; ++n5) {}
                break;
            }
            case 2: {
                // The backward scan moves down while the time lies before the current step's
                // start.
                while (n5 > 0 && n6 < this.cumulative[n5 - 1]) {
                    --n5;
                }
                break;
            }
        }
        return pack(n6, n5, n4);
    }
    
    /**
     * Draws every placement of the step in reference n at x n2, y n3 under orientation n4,
     * shifting each by its transformed offset. The orientation is added to the frame's own
     * rotation for this draw only, and the Animation's arrays are restored afterwards.
     */
    public final void applyTransform(final int n, final Animation animation, final int n2, final int n3, final int n4) {
        final int n6 = (n & 0xFFFC) >>> 2;
        final int firstSub = this.getFirstSub(n6);
        final int n7 = 3 * this.getLastSub(n6);
        final int[] computeScratch = SpriteLayout.scratch;
        for (int n8 = firstSub * 3; n8 <= n7; n8 += 3) {
            this.computeOffsets(n8, animation, n4, computeScratch, 0);
            final int entry = this.getEntry(n8);
            final int n9 = n2 - computeScratch[0];
            final int n10 = n3 - computeScratch[1];
            // rotation in degrees, combined with the mirror bits 0x2000 and 0x4000
            int n11 = 0;
            switch (n4) {
                case 2: {
                    n11 = 180;
                    break;
                }
                case 3: {
                    n11 = 270;
                    break;
                }
                case 4: {
                    n11 = 8192;
                    break;
                }
                case 5: {
                    n11 = 8462;
                    break;
                }
                case 6: {
                    n11 = 16384;
                    break;
                }
                case 7: {
                    n11 = 8282;
                    break;
                }
                case 1: {
                    n11 = 90;
                    break;
                }
            }
            final int n12 = animation.rotations[entry] & 0xFFFF;
            // Degrees add modulo 360 and mirror bits toggle. For example, a frame at 90 drawn with
            // code 2 becomes 270, and a frame at 8282 drawn with code 4 loses its mirror and
            // becomes 90.
            final int n13 = ((n12 & ~0x6000) + (n11 & ~0x6000)) % 360 | ((n12 & 0x6000) ^ (n11 & 0x6000));
            if (animation.nativeTransforms) {
                animation.rotations[entry] = (short)n13;
                animation.drawFrame(entry, n9, n10);
                animation.rotations[entry] = (short)n12;
            }
            else {
                // Without native transforms, the source rectangle is remapped against the image's
                // width and height for the combined orientation before drawing.
                final int n14 = animation.image.getWidth();
                final int height = animation.image.getHeight();
                final long n15 = animation.packed[entry];
                // source region packed as x, y, width, height (16 bits each, x highest)
                final long region = animation.bounds[animation.boundIndex[entry] & 0xFF];
                final int srcH = (int)(region & 0xFFFFL);
                final int srcW = (int)((region >> 16) & 0xFFFFL);
                final int srcY = (int)((region >> 32) & 0xFFFFL);
                final int srcX = (int)((region >> 48) & 0xFFFFL);
                int x = srcX;
                int y = srcY;
                int w = srcW;
                int h = srcH;
                // Any other combined value, including 0 and one with both mirror bits set, keeps
                // the rectangle as read.
                switch (n13) {
                    case 90: {
                        x = srcY;
                        y = n14 - srcX - srcW;
                        w = srcH;
                        h = srcW;
                        break;
                    }
                    case 180: {
                        // For example, image width 64, srcX 8 and srcW 16 give x = 40, the same
                        // width counted from the right edge.
                        x = n14 - srcX - srcW;
                        y = height - srcY - srcH;
                        break;
                    }
                    case 270: {
                        x = height - srcY - srcH;
                        y = srcX;
                        w = srcH;
                        h = srcW;
                        break;
                    }
                    case 8192: {
                        x = n14 - srcX - srcW;
                        break;
                    }
                    case 8282: {
                        x = height - srcY - srcH;
                        y = n14 - srcX - srcW;
                        w = srcH;
                        h = srcW;
                        break;
                    }
                    case 8462: {
                        x = srcY;
                        y = srcX;
                        w = srcH;
                        h = srcW;
                        break;
                    }
                    case 16384: {
                        y = height - srcY - srcH;
                        break;
                    }
                }
                animation.packed[entry] = (long)x << 48 | (long)y << 32 | (long)w << 16 | (h & 0xFFFFL);
                animation.rotations[entry] = (short)n13;
                animation.drawFrame(entry, n9, n10);
                animation.rotations[entry] = (short)n12;
                // packed is restored from the saved copy, not from bounds, so the entry keeps
                // whatever it held before.
                animation.packed[entry] = n15;
            }
        }
    }
    
    /**
     * Reads a layout from resource n: a header byte, the step count and the placement count, then
     * for each step a signed 16-bit duration and a placement count, and for each placement a frame
     * byte and two signed 16-bit offsets. n2 becomes the mode that resolve reads. Any failure,
     * including an IOException, propagates unchecked, and the stream is closed only on success.
     */
    public static SpriteLayout load(final int n, final int n2) {
        try {
            final DataInputStream openStream = GameCanvas.openStream(n);
            final int unsignedByte = openStream.readUnsignedByte();
            final int unsignedByte2 = openStream.readUnsignedByte();
            final int unsignedByte3 = openStream.readUnsignedByte();
            final SpriteLayout spriteLayout = new SpriteLayout(unsignedByte2, unsignedByte3, n2, unsignedByte);
            int i = 0;
            int n3 = 0;
            while (i < unsignedByte2) {
                final short n4 = openStream.readShort();
                // Running times are stored as shorts while total is an int, so the two agree only
                // while the sum stays within 32767.
                spriteLayout.cumulative[i] = (short)((i == 0) ? n4 : (spriteLayout.cumulative[i - 1] + n4));
                spriteLayout.total += n4;
                for (int unsignedByte4 = openStream.readUnsignedByte(), j = 0; j < unsignedByte4; ++j) {
                    final int unsignedByte5 = openStream.readUnsignedByte();
                    final short short1 = openStream.readShort();
                    final short short2 = openStream.readShort();
                    spriteLayout.entries[3 * n3 + 0] = (short)unsignedByte5;
                    spriteLayout.entries[3 * n3 + 1] = short1;
                    spriteLayout.entries[3 * n3 + 2] = short2;
                    if (spriteLayout.subIndices != null) {
                        // Overwritten for each placement, so it ends with the step's last
                        // placement index.
                        spriteLayout.subIndices[i] = (byte)n3;
                    }
                    ++n3;
                }
                ++i;
            }
            openStream.close();
            return spriteLayout;
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is rethrown unchanged; the return
        // type only lets callers write throw before the call.
        throw (T) thrown;
    }
}
