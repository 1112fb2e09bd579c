/*
 * A small stand-in for the Nokia UI API, written for this project from its callers only: just the
 * drawImage call that SpriteSheet makes and the manipulation codes the sprite loader produces.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the whole image rotated counter-clockwise by the ROTATE_ angle and then flipped by the
     * FLIP_ bits; the anchor places the result.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
