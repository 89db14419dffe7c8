/*
 * Compile-only stand-in for Motorola's com.motorola.multimedia.Lighting (backlight control). Only
 * the member DeviceInfo calls. Never on the run classpath: DeviceInfo probes for this class to tell
 * which phone it runs on.
 */
package com.motorola.multimedia;

public class Lighting {
    /**
     * Does nothing here, whereas the Motorola class turns the backlight on.
     */
    public static void backlightOn() {
    }
}
