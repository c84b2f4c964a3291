// Stand-in for the maker's module framework (com.lanretro.lib), which is not to be had.
package com.lanretro.lib.msg;

import java.util.Map;

/**
 * A module's settings, over a map.
 */
public class Settings {

    private final Map<String, Object> values;

    public Settings(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object get(String key, Object defaultValue) {
        final Object value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        final Object value = values.get(key);
        return value != null ? value.toString() : defaultValue;
    }
}
