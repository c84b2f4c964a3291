package com.lanretro.cas.ucf.collector;

import java.io.File;
import java.io.IOException;

public class Collector implements ICollector {

    private final String path;
    private final String name;

    public Collector(String dir, String name) {
        this.path = normalizePath(dir);
        this.name = name;
    }

    @Override
    public String getWorkingDir() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Resolves the path and ends it with exactly one separator. On IOException the input is
     * returned unchanged, unresolved and with no separator added.
     */
    private static String normalizePath(String path) {
        try {
            String result = new File(path).getCanonicalPath();
            if (result.endsWith(File.separator)) {
                return result;
            }
            return result + File.separator;
        } catch (IOException e) {}
        return path;
    }
}
