/*
 * Waits one second on a worker thread, the length of the highlight transition, then queues the
 * restore chain on the UI thread; the chain reads the activity, row view and saved background held
 * here.
 */
package com.velnora;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

final class HighlightDelayTask implements Runnable {
	final Activity activity;
	final View view;
	final Drawable background;

	HighlightDelayTask(Activity activity, View view, Drawable background) {
		this.activity = activity;
		this.view = view;
		this.background = background;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		activity.runOnUiThread(new BackgroundRestoreStarter(this));
	}
}
