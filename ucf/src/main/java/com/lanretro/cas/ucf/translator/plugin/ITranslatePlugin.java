package com.lanretro.cas.ucf.translator.plugin;

/**
 * Callback for the translator loader, which calls {@link #transform(String)}.
 */

public interface ITranslatePlugin {
	/**
	 * Each call takes one input string and returns its transformed form.
	 */
	public String transform(String input);
}
