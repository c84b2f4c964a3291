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
     * Adds a separator unless the input already ended with one. On IOException the input is
     * returned unchanged, unresolved and with no separator added.
     */
    private static String normalizePath(String path) {
        try {
            String result = new File(path).getCanonicalPath();
            if (path.endsWith(File.separator) || path.endsWith("\\") || path.endsWith("/")) {
                return result;
            }
            return result + File.separator;
        } catch (IOException e) {}
        return path;
    }
}
