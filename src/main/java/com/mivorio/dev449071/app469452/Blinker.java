package com.mivorio.dev449071.app469452;

import android.os.Handler;

/**
 * Runs a task every half second, on the thread that made it, between start() and stop(); a
 * task that flips a view's visibility makes the view blink.
 */
class Blinker {
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler();
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	Blinker(Runnable task) {
		this.task = task;
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
