/*
 * Compile-only stand-in for Nokia's com.nokia.mid.ui.DeviceControl (backlight control on Nokia
 * phones). Only the member DeviceInfo calls. Never on the run classpath: DeviceInfo probes for this
 * class to tell which phone it runs on.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Ignores both arguments here, whereas on Nokia phones this sets the light's level.
     */
    public static void setLights(int num, int level) {
    }
}
