/*
 * Shared string constants, including NULL_STRING, which holds the literal word null.
 */
package com.lanretro.cas.ucf.util;

public interface Constants {

	
	public static final String DEFAULT_IM_NAME = "CM";

	/*UCF constants*/
	public static final String NULL_STRING = "null";

}
