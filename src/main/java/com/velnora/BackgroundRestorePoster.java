/*
 * Runs on a worker thread and hands the background restore back to the activity's UI thread.
 */
package com.velnora;

class BackgroundRestorePoster implements Runnable {
		final BackgroundRestoreStarter starter;

		BackgroundRestorePoster(BackgroundRestoreStarter starter) {
			this.starter = starter;
		}

		@Override
		public void run() {
			starter.task.activity.runOnUiThread(new BackgroundRestorer(this));
		}
	}
