/*
 * Exposes a collector's name and working directory as text.
 */
package com.lanretro.cas.ucf.collector;

public interface ICollector {
    String getWorkingDir();
    String getName();
}
