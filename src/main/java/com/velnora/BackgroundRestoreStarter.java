/*
 * Run on the UI thread after the highlight delay, it starts a fresh worker thread that runs
 * BackgroundRestorePoster.
 */
package com.velnora;

class BackgroundRestoreStarter implements Runnable {
		final HighlightDelayTask task;

		BackgroundRestoreStarter(HighlightDelayTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			Thread restoreBackgroundTask = new Thread(new BackgroundRestorePoster(this));
			restoreBackgroundTask.start();
		}
	}
