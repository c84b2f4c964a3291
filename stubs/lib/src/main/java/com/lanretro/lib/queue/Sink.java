// Stand-in for the maker's module framework (com.lanretro.lib), which is not to be had.
package com.lanretro.lib.queue;

/**
 * Takes what a module produces.
 */
public interface Sink<T> {
    void put(T item) throws InterruptedException;
}
