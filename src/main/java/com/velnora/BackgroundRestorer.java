/*
 * Ends a row highlight on the UI thread by giving the row view back the background saved in
 * HighlightDelayTask.
 */
package com.velnora;

import android.os.Build;

class BackgroundRestorer implements Runnable {
		final BackgroundRestorePoster poster;

		BackgroundRestorer(BackgroundRestorePoster poster) {
			this.poster = poster;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// setBackground needs Jelly Bean; older versions get a fixed selectable background
			// resource instead of the saved drawable.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				poster.starter.task.view.setBackground(poster.starter.task.background);
			} else {
				poster.starter.task.view.setBackgroundResource(R.drawable.selectable_background_transparent_and_grey);
			}
		}
	}
