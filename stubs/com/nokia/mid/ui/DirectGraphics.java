/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves. Only the members that the game calls are here.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;
    /** 16-bit pixels, 4 bits each of red, green and blue; always opaque. */
    int TYPE_USHORT_444_RGB = 444;
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void setARGBColor(int argbColor);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                   int format);
}
