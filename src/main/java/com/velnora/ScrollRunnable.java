package com.velnora;

/**
 * Runs off the UI thread after a smooth scroll was started: waits for the scroll to settle, then
 * highlights the row on the UI thread.
 */
class ScrollRunnable implements Runnable {
	final ListingItActivity activity;
	final int index;
	final ListItemFragment fragment;

	ScrollRunnable(ListingItActivity activity, int index, ListItemFragment fragment) {
		this.activity = activity;
		this.index = index;
		this.fragment = fragment;
	}

	@Override
	public void run() {
		try {
			// The sleep would freeze the screen, which is why this runs off the UI thread. An
			// interrupt only shortens the wait.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The list view is only touched on the UI thread.
				ItemHighlighter.highlightItem(index, fragment.listView, activity);
			}
		});
	}
}
