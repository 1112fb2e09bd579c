/*
 * Loads a strip of cells from a resource stream, where each cell has a span length and a list of
 * sprite entries (sprite id plus x,y offset), and keeps running span totals so a position can be
 * mapped to a cell. Callers get a packed cursor from encodeCell, move it with advance, which
 * applies the wrap rule chosen at load and rescans the totals for the cell that holds the new
 * position, then pass it to render to draw that cell's entries. Render re-orients each entry's
 * offset by orientation codes 1 to 7 and temporarily rewrites the SpriteSheet's frameFlags, and in
 * the non-array path its frameRects, restoring both after each draw.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap
{
    /**
     * Holds the oriented x,y of the current entry in slots 0 and 1, written and read back within
     * one loop pass of render; the other slots are not touched.
     */
    private static final int[] scratchOffsets = new int[6];
    /**
     * Three shorts per entry in load order: sprite id, x, y, so entry n starts at n * 3.
     */
    private short[] entryData;
    /**
     * Allocated only when the cell and entry counts differ; slot i holds the index of the last
     * entry loaded for cell i, read back as an unsigned byte. Without it, cell i maps to entry i
     * alone.
     */
    private byte[] tileIndex;
    /**
     * Slot i is the sum of spans of cells 0..i, so cell i covers positions from slot i-1 up to
     * slot i; spans 10, 20, 5 give 10, 30, 35.
     */
    private short[] prefixSums;
    /**
     * Low byte is the wrap rule passed to load, bits from 8 up the mode byte from the resource;
     * advance reads only the low two bits.
     */
    private int wrapMode;
    /**
     * Sum of all spans, accumulated as an int by load; advance compares positions against it.
     */
    private int totalSpan;

    private TileMap(final int cellCount, final int entryCount, final int wrap, final int mode)
    {
        this.entryData = new short[entryCount * 3];
        if (cellCount != entryCount)
        {
            this.tileIndex = new byte[cellCount];
        }
        this.prefixSums = new short[cellCount];
        this.wrapMode = wrap | mode << 8;
    }

    private boolean hasTileIndex()
    {
        if (this.tileIndex != null)
        {
            return true;
        }
        return false;
    }

    public final int getCount()
    {
        // Counts cells, not entries.
        return this.prefixSums.length;
    }

    private int getSpriteId(final int entryOffset)
    {
        return this.entryData[entryOffset];
    }

    // Position in the high 16 bits, index in bits 2..15, type in the low 2 bits.
    private static int pack(final int position, final int index, final int type)
    {
        // Index must stay below 16384 and type below 4, or they spill into the neighbouring
        // fields.
        return position << 16 | index << 2 | type;
    }

    public final int encodeCell(final int index)
    {
        // A cell starts where the previous one ends, and the cursor starts moving forward; with
        // totals 10, 30, 35, encodeCell(2) packs position 30, index 2, type 1.
        return pack((index == 0) ? 0 : this.prefixSums[index - 1], index, 1);
    }

    public static int unpackIndex(final int packed)
    {
        return (packed & 0xFFFC) >>> 2;
    }

    public static int unpackType(final int packed)
    {
        return packed & 0x3;
    }

    /**
     * Type 1 adds delta, type 2 subtracts it, types 0 and 3 leave the position as it is; then the
     * wrap rule and a cell rescan run on the result.
     */
    public final int advance(final int packed, final int delta)
    {
        int type = packed & 0x3;
        int index = (packed & 0xFFFC) >>> 2;
        // Unsigned shift, so the position comes back in 0..65535.
        int pos = packed >>> 16;
        switch (type)
        {
            case 1:
            {
                pos += delta;
                break;
            }
            case 2:
            {
                pos -= delta;
                break;
            }
        }
        // Wrap rule: 0 sets type 0 at either end, 1 subtracts totalSpan past the end and restarts
        // the scan at cell 0, 2 flips the direction, from 0 when the position fell below it.
        switch (this.wrapMode & 0x3)
        {
            case 0:
            {
                if (pos >= this.totalSpan || pos <= 0)
                {
                    type = 0;
                    break;
                }
                break;
            }
            case 1:
            {
                if (pos >= this.totalSpan)
                {
                    // With totalSpan 35, position 38 becomes 3 and the rescan from cell 0 lands in
                    // cell 0.
                    pos -= this.totalSpan;
                    index = 0;
                    break;
                }
                break;
            }
            case 2:
            {
                if (pos < 0)
                {
                    pos = 0;
                    type = 1;
                    break;
                }
                if (pos >= this.totalSpan)
                {
                    // The position is not clamped here, so the next backward step starts from
                    // beyond the end.
                    type = 2;
                    break;
                }
                break;
            }
        }
        // Linear rescan from the current cell; forward stops at the last cell, so a position past
        // totalSpan stays there, and type 0 keeps the index. With totals 10, 30, 35, index 0 and
        // position 12 move to index 1.
        switch (type)
        {
            case 1:
            {
                final int last = this.prefixSums.length - 1;
                while (index < last && pos >= this.prefixSums[index])
                {
                    ++index;
                }
                break;
            }
            case 2:
            {
                while (index > 0 && pos < this.prefixSums[index - 1])
                {
                    --index;
                }
                break;
            }
        }
        return pack(pos, index, type);
    }

    /**
     * Draws every entry of the cell named by the packed cursor, each placed at the base point
     * minus its oriented offset.
     */
    public final void render(final int packed, final SpriteSheet sheet, final int baseX, final int baseY, final int orientation)
    {
        final int cellIndex = (packed & 0xFFFC) >>> 2;
        int slot = cellIndex;
        final TileMap map = this;
        int firstEntry = slot;
        // A cell's entries begin one past the previous cell's last entry; cell 0 begins at entry
        // 0.
        if (map.hasTileIndex() && slot != 0)
        {
            firstEntry = ((map.tileIndex[slot - 1] & 0xFF) + 1);
        }
        final int start = firstEntry;
        final int lookupSlot = cellIndex;
        final TileMap map2 = this;
        int end = lookupSlot;
        if (map2.hasTileIndex())
        {
            // The end entry is inclusive.
            end = (map2.tileIndex[lookupSlot] & 0xFF);
        }
        final int endSlot = end;
        // x + (x << 1) turns an entry index into its entryData offset, x * 3.
        final int last = endSlot + (endSlot << 1);
        final int[] offsets = TileMap.scratchOffsets;
        for (int offset = start + (start << 1); offset <= last; offset += 3)
        {
            final int[] out = offsets;
            final int mode = orientation;
            final SpriteSheet sheet2 = sheet;
            final int entry = offset;
            final TileMap map3 = this;
            final int xEntry = entry;
            final TileMap map4 = this;
            final short entryX = entryData[xEntry + 1];
            final int yEntry = entry;
            final short yValue = map4.entryData[yEntry + 2];
            int offsetX = entryX;
            int offsetY = yValue;
            // Cases mirror the stored offset against the frame size, swapping axes for the rotated
            // ones; case 2 on a 16 by 8 frame turns 3,4 into 13,4.
            switch (mode)
            {
                case 1:
                {
                    offsetX = yValue;
                    offsetY = sheet2.getFrameWidth(map3.getSpriteId(entry)) - entryX;
                    break;
                }
                case 2:
                {
                    offsetX = sheet2.getFrameWidth(map3.getSpriteId(entry)) - entryX;
                    offsetY = sheet2.getFrameHeight(map3.getSpriteId(entry)) - yValue;
                    break;
                }
                case 3:
                {
                    offsetX = sheet2.getFrameHeight(map3.getSpriteId(entry)) - yValue;
                    offsetY = entryX;
                    break;
                }
                case 4:
                {
                    offsetX = sheet2.getFrameWidth(map3.getSpriteId(entry)) - entryX;
                    offsetY = yValue;
                    break;
                }
                case 5:
                {
                    offsetX = yValue;
                    offsetY = entryX;
                    break;
                }
                case 6:
                {
                    offsetX = entryX;
                    offsetY = sheet2.getFrameHeight(map3.getSpriteId(entry)) - yValue;
                    break;
                }
                case 7:
                {
                    offsetX = sheet2.getFrameHeight(map3.getSpriteId(entry)) - yValue;
                    offsetY = sheet2.getFrameWidth(map3.getSpriteId(entry)) - entryX;
                    break;
                }
            }
            out[0] = offsetX;
            out[1] = offsetY;
            final int frame = getSpriteId(offset);
            // Subtracting makes the entry offset the anchor point inside the frame.
            final int dx = baseX - offsets[0];
            final int dy = baseY - offsets[1];
            final int drawX = dx;
            final int transform = mode;
            final int frameIndex = frame;
            final SpriteSheet sheet3 = sheet;
            // Rotation angle combined with mirror flags in bits 0x6000.
            int angle = 0;
            switch (transform)
            {
                case 1:
                {
                    angle = 90;
                    break;
                }
                case 2:
                {
                    angle = 180;
                    break;
                }
                case 3:
                {
                    angle = 270;
                    break;
                }
                case 4:
                {
                    angle = 8192;
                    break;
                }
                case 5:
                {
                    angle = 8462;
                    break;
                }
                case 6:
                {
                    angle = 16384;
                    break;
                }
                case 7:
                {
                    angle = 8282;
                    break;
                }
            }
            final int oldFlags;
            // Rotation parts, bits outside 0x6000, add modulo 360 while mirror bits XOR; stored 90
            // with no mirror plus orientation 2 (180) gives 270.
            final int newAngle = (((oldFlags = (sheet3.frameFlags[frameIndex] & 0xFFFF)) & 0xFFFF9FFF) + (angle & 0xFFFF9FFF)) % 360 | (oldFlags & 0x6000) ^ (angle & 0x6000);
            // Only the flags are swapped around the draw, so after render the sheet's stored flags
            // match what they were before.
            if (sheet3.useImageArray)
            {
                sheet3.frameFlags[frameIndex] = (short)newAngle;
                sheet3.drawFrame(frameIndex, drawX, dy);
                sheet3.frameFlags[frameIndex] = (short)oldFlags;
            }
            else
            {
                final int width = sheet3.sheetImage.getWidth();
                final int height = sheet3.sheetImage.getHeight();
                final long savedRect = sheet3.frameRects[frameIndex];
                final long extra;
                // The frameData byte picks a frameExtra value, split into four 16-bit fields from
                // low to high as r0, r2, r3, r4, the same layout frameRects is repacked in below.
                int r0 = (int)((extra = sheet3.frameExtra[sheet3.frameData[frameIndex] & 0xFF]) & 0xFFFFL);
                long shift1;
                int r2 = (int)((shift1 = extra >> 16) & 0xFFFFL);
                long shift2;
                int r3 = (int)((shift2 = shift1 >> 16) & 0xFFFFL);
                int r4 = (int)((shift2 >> 16) & 0xFFFFL);
                final int src3 = r4;
                final int src2 = r3;
                final int src1 = r2;
                final int src0 = r0;
                // The fields are moved and mirrored against the sheet image size for the combined
                // angle; any other angle keeps the rectangle as read from frameExtra.
                switch (newAngle)
                {
                    case 90:
                    {
                        r4 = src2;
                        r3 = width - src3 - src1;
                        r2 = src0;
                        r0 = src1;
                        break;
                    }
                    case 180:
                    {
                        r4 = width - src3 - src1;
                        r3 = height - src2 - src0;
                        break;
                    }
                    case 270:
                    {
                        r4 = height - src2 - src0;
                        r3 = src3;
                        r2 = src0;
                        r0 = src1;
                        break;
                    }
                    case 8192:
                    {
                        r4 = width - src3 - src1;
                        break;
                    }
                    case 8282:
                    {
                        r4 = height - src2 - src0;
                        r3 = width - src3 - src1;
                        r2 = src0;
                        r0 = src1;
                        break;
                    }
                    case 8462:
                    {
                        r4 = src2;
                        r3 = src3;
                        r2 = src0;
                        r0 = src1;
                        break;
                    }
                    case 16384:
                    {
                        r3 = height - src2 - src0;
                        break;
                    }
                }
                // The frameExtra-derived rectangle replaces the frame's own for the draw;
                // savedRect restores it afterwards.
                sheet3.frameRects[frameIndex] = (long)r4 << 48 | (long)r3 << 32 | (long)r2 << 16 | (long)r0 & 0xFFFFL;
                sheet3.frameFlags[frameIndex] = ((short)newAngle);
                sheet3.drawFrame(frameIndex, drawX, dy);
                sheet3.frameFlags[frameIndex] = ((short)oldFlags);
                // Restored so later draws of this frame see the original rectangle.
                sheet3.frameRects[frameIndex] = savedRect;
            }
        }
    }

    /**
     * Reads a header of mode, cell count and entry count as unsigned bytes, then per cell a signed
     * short span and an entry count, then per entry a sprite byte and x,y shorts; entries are
     * numbered across cells in stream order.
     */
    public static TileMap load(final int resourceId, final int wrap) throws IOException
    {
        DataInputStream stream;
        final int mode = (stream = GameScreen.openResourceStream(resourceId)).readUnsignedByte();
        final int cellCount = stream.readUnsignedByte();
        final int entryCount = stream.readUnsignedByte();
        final TileMap map = new TileMap(cellCount, entryCount, wrap, mode);
        int entryIndex = 0;
        for (int cell = 0; cell < cellCount; ++cell)
        {
            final short span = stream.readShort();
            final int cellEntries = stream.readUnsignedByte();
            // Kept as a short, so totals above 32767 wrap, while totalSpan is summed as an int.
            map.prefixSums[cell] = (short)((cell == 0) ? span : (map.prefixSums[cell - 1] + span));
            map.totalSpan += span;
            for (int j = 0; j < cellEntries; ++j)
            {
                final int spriteId = stream.readUnsignedByte();
                final short x = stream.readShort();
                final short y = stream.readShort();
                final short entryX = x;
                final int entrySprite = spriteId;
                final int entryPos = entryIndex;
                final int cellPos = cell;
                final TileMap map2 = map;
                final int base = entryPos * 3;
                map2.entryData[base + 0] = (short)entrySprite;
                map2.entryData[base + 1] = (short)entryX;
                map2.entryData[base + 2] = (short)y;
                if (map2.tileIndex != null)
                {
                    // Overwritten for each entry, so after the loop it holds the cell's last
                    // entry; stored as a byte and read back with & 0xFF, so indices up to 255
                    // survive.
                    map2.tileIndex[cellPos] = (byte)entryPos;
                }
                ++entryIndex;
            }
        }
        stream.close();
        return map;
    }
}
