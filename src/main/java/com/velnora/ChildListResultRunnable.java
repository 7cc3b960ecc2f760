package com.velnora;

/**
 * Runs off the UI thread when a sublist returns: waits until the screen has reloaded on resume,
 * then highlights the sublist's row on the UI thread when it is on screen. The result code is the
 * sublist's id.
 */
class ChildListResultRunnable implements Runnable {
	final ListingItActivity activity;
	final int resultCode;

	ChildListResultRunnable(ListingItActivity activity, int resultCode) {
		this.activity = activity;
		this.resultCode = resultCode;
	}

	@Override
	public void run() {
		try {
			// The 300 ms pause gives the resume reload time to finish. An interrupt only ends the
			// wait early.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The row is touched on the UI thread, because this thread is not it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The result code is used as the item id.
				activity.scrollToItem((long) resultCode, false);
			}
		});
	}
}
