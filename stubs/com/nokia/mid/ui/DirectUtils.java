/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves, built on MIDP
 * 2.0. Only the members this game calls. MicroEmulator's mutable images hold no alpha, so
 * createImage fills with the colour's RGB and the alpha byte is dropped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    // Indexed by counter-clockwise quarter turns; MIDP's transforms turn clockwise after mirroring.
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] MIRRORED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90};

    private DirectUtils() {
    }

    /** Gives a DirectGraphics that draws on g. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean v = (manipulation & FLIP_VERTICAL) != 0;
                // The image is flipped before it turns; a vertical flip is a mirror turned by 180.
                int quarters = ((manipulation & 0x1FFF) / 90 + (v ? 2 : 0)) % 4;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        (h != v ? MIRRORED_TURNS : TURNS)[quarters], x, y, anchor);
            }
        };
    }

    /** Gives a new mutable width x height image filled with the colour argb. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
