/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that draws on the given MIDP Graphics. Written from its caller, GameCanvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private static final int FLIP_HORIZONTAL = 8192;
    private static final int FLIP_VERTICAL = 16384;
    private static final int ROTATE_180 = 180;

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y,
                        anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
                    int y, int width, int height, int manipulation, int format) {
                boolean flipX = manipulation == FLIP_HORIZONTAL || manipulation == ROTATE_180;
                boolean flipY = manipulation == FLIP_VERTICAL || manipulation == ROTATE_180;
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    int from = offset + (flipY ? height - 1 - row : row) * scanlength;
                    for (int col = 0; col < width; col++) {
                        int p = pixels[from + (flipX ? width - 1 - col : col)];
                        // Each 4-bit channel of ARGB 4444 is widened to 8 bits: 0xF becomes 0xFF.
                        int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                        argb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100
                                | (p & 0xF) * 0x11;
                    }
                }
                // Drawn as an image, so the Graphics' clip and alpha blending apply.
                g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    private static int transform(int manipulation) {
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case FLIP_VERTICAL:
                return Sprite.TRANS_MIRROR_ROT180;
            case ROTATE_180:
                return Sprite.TRANS_ROT180;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
