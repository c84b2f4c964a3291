/*
 * Runs this class in a child JVM whose main registers a throwing callback and a printing one with
 * ShutdownHandler. The test checks that the child still exits with 0 and prints "callback ran"
 * once, after "main done".
 */
package com.lanretro.cas.ucf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ShutdownHandlerTest {

    /** The child program: registers a callback that throws and one that prints, then ends. */
    public static void main(String[] args) {
        ShutdownHandler.addShutdown(() -> {
            throw new IllegalStateException("broken callback");
        });
        ShutdownHandler.addShutdown(() -> System.out.println("callback ran"));
        System.out.println("main done");
    }

    @Test
    void callbackRunsOnceAtShutdown() throws Exception {
        // The child uses the same java binary and class path. Its stderr is discarded, so the
        // thrown callback's trace cannot mix with the stdout being compared.
        final Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), ShutdownHandlerTest.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        final String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, child.waitFor());
        // Removing "\r" lets the comparison pass where lines end in CRLF.
        assertEquals("main done\ncallback ran\n", out.replace("\r", ""));
    }
}
