/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves. The vibrator is a device: this plain stand-in lets the game's call run and does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
