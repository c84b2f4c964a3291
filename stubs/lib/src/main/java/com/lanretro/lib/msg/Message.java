// Stand-in for the maker's module framework (com.lanretro.lib), which is not to be had.
package com.lanretro.lib.msg;

/**
 * A message that a module hands to its sink.
 */
public interface Message {
}
