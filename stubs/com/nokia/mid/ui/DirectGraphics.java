/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
 * members this game calls; DirectUtils.getDirectGraphics hands out the MIDP 2.0 implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /**
     * Draws the whole image at the anchor after the manipulation: 0 as it is, FLIP_HORIZONTAL
     * mirrored, FLIP_VERTICAL upside down, plus a turn of 90, 180 or 270 degrees counter-clockwise.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
