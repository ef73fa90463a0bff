package com.valteno.android.googlemapslib;

import android.os.Handler;
import android.os.Looper;

/**
 * Handles running a task periodically with the given interval.
 * The task is kicked off in a background thread every {@code intervalMs} milliseconds starting after {@code initialMs}.
 *
 */
class PeriodicRunner {

	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			new Thread(task).start();
			handler.postDelayed(this, intervalMs);
		}
	};

	private Handler handler;
	private long intervalMs;
	private Runnable task;

	/**
	 * Uses the main looper when the constructing thread has none, so the Handler can be built. Ticks
	 * run on that looper, and each tick starts task on a new thread.
	 */
	public PeriodicRunner(Runnable task, long intervalMs, long initialMs) {
		this.task = task;
		this.intervalMs = intervalMs;
		Looper looper = Looper.myLooper();
		if (looper == null) {
			looper = Looper.getMainLooper();
		}
		this.handler = new Handler(looper);
		handler.postDelayed(tickRunnable, initialMs);
	}

}
