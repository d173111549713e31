package com.valbeza.util;

/**
 * A long task that can be told to stop.
 */
public interface Cancelable {

	/**
	 * Setting true asks the task to stop. The task watches isCanceled.
	 */
	void setCancel(boolean value);

	boolean isCanceled();
}
