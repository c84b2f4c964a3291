package com.lanretro.cas.ucf.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs callbacks when the program shuts down.
 */
public class ShutdownHandler {
    private static final Logger logger = LoggerFactory.getLogger(ShutdownHandler.class);

    public static boolean addShutdown(IShutdown shutdown) {
        // The callback runs once, on a shutdown hook thread; what it throws is logged.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                shutdown.onShutdown();
            } catch (Exception e) {
                logger.error("Shutdown callback failed.", e);
            }
        }));
        return true;
    }

}
