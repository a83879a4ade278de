/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * The tone player is a device: this plain stand-in takes any tone data and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
