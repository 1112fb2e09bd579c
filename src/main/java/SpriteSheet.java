import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///    Sprite sheet: a single image sub-divided into frames, or one image per frame
public final class SpriteSheet {
    //  Frame rects are packed into a long per frame:
    //    bits 48-63: srcX, bits 32-47: srcY, bits 16-31: width, bits 0-15: height

    int count;
    Image sheetImage;
    boolean useImageArray;
    Image[] frameImages;    // Optional per-frame images (for useImageArray mode)
    short[] frameFlags;     // per-frame transform, 0 = none
    long[] frameRects;      // packed frame rects
    long[] frameExtra;      // packed extra data
    byte[] frameData;       // extra per-frame byte data

    /**
     * Image-array mode ignores frameRects and asks the frame's own image; otherwise the width is
     * bits 16-31 of the packed rect.
     */
    public final int getFrameWidth(int frame) {
        if (!useImageArray) {
            long rect = frameRects[frame];
            return (int)(rect >> 16) & 0xFFFF;
        }
        return frameImages[frame].getWidth();
    }

    public final int getFrameHeight(int frame) {
        if (!useImageArray) {
            long rect = frameRects[frame];
            return (int)rect & 0xFFFF;
        }
        return frameImages[frame].getHeight();
    }

    public final void drawFrame(int frame, int destX, int destY) {
        // The mask turns a negative short back into its unsigned 16-bit value, so transforms up to
        // 0xFFFF survive.
        int flags = frameFlags[frame] & 0xFFFF;
        if (useImageArray) {
            if (flags == 0) {
                ResourceLoader.graphics.drawImage(frameImages[frame], destX, destY, Graphics.TOP | Graphics.LEFT);
            } else {
                ResourceLoader.spriteGraphics.drawImage(frameImages[frame], destX, destY,
                        Graphics.TOP | Graphics.LEFT, flags);
            }
            return;
        }
        // Fields are peeled from the low end: height, width, srcY, then srcX.
        long rect = frameRects[frame];
        int h = (int)rect & 0xFFFF;
        rect >>= 16;
        int w = (int)rect & 0xFFFF;
        rect >>= 16;
        int srcY = (int)rect & 0xFFFF;
        rect >>= 16;
        int srcX = (int)rect & 0xFFFF;

        // Only the frame's rectangle is left drawable, and the whole sheet is shifted so the frame
        // lands at the destination. For example, srcX 32 and destX 10 draw the sheet at x -22.
        ResourceLoader.graphics.clipRect(destX, destY, w, h);
        int drawX = destX - srcX;
        int drawY = destY - srcY;
        if (flags == 0) {
            ResourceLoader.graphics.drawImage(sheetImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            ResourceLoader.spriteGraphics.drawImage(sheetImage, drawX, drawY,
                    Graphics.TOP | Graphics.LEFT, flags);
        }
        // This resets the clip to the full screen rather than to any earlier clip.
        ResourceLoader.graphics.setClip(0, 0, ResourceLoader.screenWidth, ResourceLoader.screenHeight);
    }
}
