import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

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
     * Frame i shows region regions[indices[i]] of image imageId, turned by modes[i] (1-3 rotate
     * counter-clockwise by 90, 180, 270; 4 flips horizontally, 6 vertically; 5 and 7 are the
     * horizontal flip with 270 and 90). Each rect is moved to where the region lands once the
     * whole sheet is drawn with that transform.
     */
    static SpriteSheet create(int imageId, long[] regions, byte[] indices, byte[] modes) {
        Image image = GameScreen.loadImage(imageId);
        int sheetW = image.getWidth();
        int sheetH = image.getHeight();
        short[] flags = new short[indices.length];
        long[] rects = new long[indices.length];
        for (int i = 0; i < indices.length; i++) {
            long region = regions[indices[i] & 0xFF];
            long h = region & 0xFFFFL;
            long w = (region >> 16) & 0xFFFFL;
            long y = (region >> 32) & 0xFFFFL;
            long x = (region >> 48) & 0xFFFFL;
            long outX = x, outY = y, outW = w, outH = h;
            int transform = 0;
            switch (modes[i]) {
                case 1: transform = DirectGraphics.ROTATE_90; outX = y; outY = sheetW - x - w; outW = h; outH = w; break;
                case 2: transform = DirectGraphics.ROTATE_180; outX = sheetW - x - w; outY = sheetH - y - h; break;
                case 3: transform = DirectGraphics.ROTATE_270; outX = sheetH - y - h; outY = x; outW = h; outH = w; break;
                case 4: transform = DirectGraphics.FLIP_HORIZONTAL; outX = sheetW - x - w; break;
                case 5: transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270; outX = y; outY = x; outW = h; outH = w; break;
                case 6: transform = DirectGraphics.FLIP_VERTICAL; outY = sheetH - y - h; break;
                case 7: transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90; outX = sheetH - y - h; outY = sheetW - x - w; outW = h; outH = w; break;
            }
            flags[i] = (short)transform;
            rects[i] = (outX & 0xFFFFL) << 48 | (outY & 0xFFFFL) << 32 | (outW & 0xFFFFL) << 16 | outH & 0xFFFFL;
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.count = flags.length;
        sheet.sheetImage = image;
        sheet.frameFlags = flags;
        sheet.frameRects = rects;
        sheet.frameExtra = regions;
        sheet.frameData = indices;
        return sheet;
    }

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
                GameScreen.graphics.drawImage(frameImages[frame], destX, destY, Graphics.TOP | Graphics.LEFT);
            } else {
                GameScreen.spriteGraphics.drawImage(frameImages[frame], destX, destY,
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
        GameScreen.graphics.clipRect(destX, destY, w, h);
        int drawX = destX - srcX;
        int drawY = destY - srcY;
        if (flags == 0) {
            GameScreen.graphics.drawImage(sheetImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            GameScreen.spriteGraphics.drawImage(sheetImage, drawX, drawY,
                    Graphics.TOP | Graphics.LEFT, flags);
        }
        // This resets the clip to the full screen rather than to any earlier clip.
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
