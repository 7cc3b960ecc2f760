/*
 * Shows a short toast naming the item, using the also-checked text when checked and the unchecked
 * text otherwise.
 */
package com.velnora;

import app.feedback.Toasts;

class ToastRunnable implements Runnable {
	final ToastDelayTask task;

	ToastRunnable(ToastDelayTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Toasts.showShortFormatted(task.activity, 
				task.checked ? R.string.parent_item_also_checked : R.string.item_has_been_unchecked, task.item.toString());
	}
}
