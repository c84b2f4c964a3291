// Stand-in for the maker's module framework (com.lanretro.lib), which is not to be had.
package com.lanretro.lib.app;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public final class CustomClassLoader {

    private CustomClassLoader() {
    }

    /**
     * Creates a loader over the given files and directories, with the given parent.
     */
    public static ClassLoader createClassLoader(List<String> classPath, ClassLoader parent) throws MalformedURLException {
        final URL[] urls = new URL[classPath.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = new File(classPath.get(i)).toURI().toURL();
        }
        return new URLClassLoader(urls, parent);
    }
}
