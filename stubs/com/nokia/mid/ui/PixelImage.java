/*
 * Part of the stand-in for the phone's Nokia UI API: the image that DirectUtils.createImage
 * returns. It keeps the decoded ARGB pixels, alpha included, and its Graphics leads back to them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PixelImage extends Image {

    final int[] argb;
    private final int width;
    private final int height;

    PixelImage(int[] argb, int width, int height) {
        this.argb = argb;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMutable() {
        return true;
    }

    public Graphics getGraphics() {
        return new ImageGraphics(this);
    }

    /** The Graphics of a PixelImage: DirectGraphics.getPixels reads its image's pixels. */
    static class ImageGraphics extends Graphics {
        final PixelImage image;

        ImageGraphics(PixelImage image) {
            this.image = image;
        }
    }
}
