/*
 * Waits 250 ms on a worker thread, then posts a ToastRunnable to the UI thread, which reads the
 * checked flag and item held here.
 */
package com.velnora;

import android.app.Activity;

final class ToastDelayTask implements Runnable {
	final Activity activity;
	final boolean checked;
	final ListItem item;

	ToastDelayTask(Activity activity, boolean checked, ListItem item) {
		this.activity = activity;
		this.checked = checked;
		this.item = item;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		activity.runOnUiThread(new ToastRunnable(this));
	}
}
