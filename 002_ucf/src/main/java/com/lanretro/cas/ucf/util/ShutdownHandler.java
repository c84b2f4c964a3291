package com.lanretro.cas.ucf.util;

/**
 * Placeholder.
 */
public class ShutdownHandler {

    public static boolean addShutdown(IShutdown shutdown) {
        return true;
    }

}
