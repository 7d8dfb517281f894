package com.mivorio.dev449071.app469452;

/**
 * The task a screen makes to blink a view, such as flipping the time display's visibility.
 * Nothing in the screens runs it yet, so it only holds the task.
 */
class Blinker {
	/**
	 * Only kept; this class never runs it.
	 */
	private final Runnable task;

	Blinker(Runnable task) {
		this.task = task;
	}
}
