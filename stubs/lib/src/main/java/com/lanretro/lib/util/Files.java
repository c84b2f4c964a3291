// Stand-in for the maker's module framework (com.lanretro.lib), which is not to be had.
package com.lanretro.lib.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Files {

    private Files() {
    }

    /**
     * Turns paths into a class path: a directory gives itself and the jar files in it.
     */
    public static List<String> getClassPath(List<String> paths) throws IOException {
        final List<String> classPath = new ArrayList<>();
        for (String path : paths) {
            final File file = new File(path);
            if (!file.exists()) {
                throw new FileNotFoundException(path);
            }
            classPath.add(file.getCanonicalPath());
            final File[] jars = file.listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars != null) {
                Arrays.sort(jars);
                for (File jar : jars) {
                    classPath.add(jar.getCanonicalPath());
                }
            }
        }
        return classPath;
    }
}
