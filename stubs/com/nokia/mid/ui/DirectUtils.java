/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 * Only the members that the game calls are here: PNG decoding into an image that keeps its alpha
 * and can be read back through DirectGraphics, and the DirectGraphics view of a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        Image png = Image.createImage(imageData, imageOffset, imageLength);
        int width = png.getWidth();
        int height = png.getHeight();
        int[] argb = new int[width * height];
        png.getRGB(argb, 0, width, 0, 0, width, height);
        return new PixelImage(argb, width, height);
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new PixelGraphics(g);
    }
}
