// Stand-in for the maker's module framework (com.lanretro.lib), which is not to be had.
package com.lanretro.lib.app;

/**
 * A module of the host: the calls the host makes on it.
 */
public interface Module {

    /** Prepares the module before it starts. */
    void init() throws Exception;

    /** Starts the module's work on a thread of its own. */
    void start();

    /** Stops the module and waits for it. */
    void shutdown();

    /**
     * Waits until the module has stopped.
     *
     * @return the exit code the module asked for, 0 after a plain stop, 1 after a failure
     */
    int awaitExit() throws InterruptedException;
}
