/*
 * Compile-only stand-in for Samsung's com.samsung.util.LCDLight (backlight control on Samsung
 * phones). Only the member DeviceInfo calls. Never on the run classpath: DeviceInfo probes for this
 * class to tell which phone it runs on.
 */
package com.samsung.util;

public class LCDLight {
    /**
     * Does nothing here, whereas the Samsung class switches the screen light off.
     */
    public static void off() {
    }
}
