/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the two calls
 * GameCanvas makes. Manipulation 0 draws as is, 8192 mirrors left-right, 16384 top-bottom and 180
 * turns half round; DirectUtils does the drawing on the MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    /**
     * Draws ARGB 4444 pixels; with transparency their alpha is kept.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
