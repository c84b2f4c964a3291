// Stand-in for the maker's module framework (com.lanretro.lib), which is not to be had.
package com.lanretro.lib.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Splits the text at the separator; the pieces are trimmed and empty ones left out.
     */
    public static List<String> toList(String text, String separator) {
        final List<String> list = new ArrayList<>();
        if (text != null) {
            for (String piece : text.split(Pattern.quote(separator))) {
                if (!piece.trim().isEmpty()) {
                    list.add(piece.trim());
                }
            }
        }
        return list;
    }
}
