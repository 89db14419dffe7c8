/*
 * Compile-only stand-in for Motorola's com.motorola.io.FileSystemRegistry. Only the member
 * FileAccessor calls.
 */
package com.motorola.io;

public class FileSystemRegistry {
    public static String[] listRoots() {
        // Always empty here, whereas Motorola's registry lists the phone's file roots.
        return new String[0];
    }
}
