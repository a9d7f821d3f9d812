package com.fensavio.rushmobile;

/**
 * This enum represents all of the different
 * events that can be passed on to the web client
 * using JavaScript.
 */
public enum PhoneEvent {
	/**
	 * Pages receive ordinals: PAUSE=0, RESUME=1, MEMORY_WARNING=2. Reordering changes them.
	 */
	PAUSE,
	RESUME,
	MEMORY_WARNING,
	
	NEW_THING
}
