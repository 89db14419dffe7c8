/*
 * Compile-only stand-in for Motorola's com.motorola.funlight.Region, the type FunLight.getRegion
 * returns. Only the member DeviceInfo calls.
 */
package com.motorola.funlight;

public interface Region {
    int setColor(int color);
}
