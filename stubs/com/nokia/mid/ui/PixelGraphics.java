/*
 * Part of the stand-in for the phone's Nokia UI API: DirectGraphics over a MIDP Graphics. Pixels
 * in ARGB 4444 or RGB 444 are converted to ARGB 8888, mirrored as the manipulation asks, and drawn
 * as an RGB image (so that the Graphics' translation, clip and alpha apply); getPixels reads a
 * PixelImage back in ARGB 4444.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PixelGraphics implements DirectGraphics {

    private final Graphics g;

    PixelGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xffffff);
        // MIDP's setColor drops the alpha; the emulator's Graphics hands out the AWT Graphics that
        // it fills with, which keeps it. Looked up by name, since a MIDlet's class loader holds
        // its own copy of the emulator's classes.
        try {
            Object awt = g.getClass().getMethod("getGraphics").invoke(g);
            ((java.awt.Graphics) awt).setColor(new java.awt.Color(argbColor, true));
        } catch (Exception e) {
            // a Graphics with no AWT one behind it fills with the opaque colour
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int target = (flipY ? height - 1 - row : row) * width;
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = alpha ? (p >> 12) & 0xf : 0xf;
                argb[target + (flipX ? width - 1 - col : col)] =
                        (a * 0x11) << 24 | ((p >> 8) & 0xf) * 0x110000 | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                          int format) {
        PixelImage image = ((PixelImage.ImageGraphics) g).image;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = image.argb[(y + row) * image.getWidth() + x + col];
                int a = format == TYPE_USHORT_4444_ARGB ? (c >>> 28) << 12 : 0;
                pixels[offset + row * scanlength + col] =
                        (short) (a | ((c >> 20) & 0xf) << 8 | ((c >> 12) & 0xf) << 4 | ((c >> 4) & 0xf));
            }
        }
    }
}
