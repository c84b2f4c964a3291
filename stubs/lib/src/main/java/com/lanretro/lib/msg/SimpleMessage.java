// Stand-in for the maker's module framework (com.lanretro.lib), which is not to be had.
package com.lanretro.lib.msg;

import java.util.Map;

/**
 * A message made of named fields.
 */
public class SimpleMessage implements Message {

    private final Map<String, Object> fields;

    public SimpleMessage(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return String.valueOf(fields);
    }
}
