package com.lanretro.cas.ucf.scheduling;

import java.util.Date;

/**
 * Iterates through occurrences. Returns occurrence time moments. Stateful.
 *
 */

public interface ScheduleIterator {

	/**
	 * Returns next occurrence after previous or now
	 */
	public Date next();

}
