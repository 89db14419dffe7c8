/*
 * Compile-only stand-in for Motorola's com.motorola.funlight.FunLight (the phone's light regions).
 * Only the members DeviceInfo calls. Never on the run classpath: DeviceInfo probes for this class to
 * tell which phone it runs on.
 */
package com.motorola.funlight;

public class FunLight {
    public static int releaseControl() {
        return 0;
    }

    public static Region getRegion(int id) {
        return null;
    }
}
