/*
 * Highlights one visible ListView row by swapping in a transition drawable, runs the transition
 * for one second, and starts HighlightDelayTask to put the old background back.
 */
package com.velnora;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ListView;

public class ItemHighlighter {

	public static void highlightItem(int position, ListView listView, Activity activity) {
		// getChildAt counts only on-screen children, so the adapter position is shifted by the
		// first visible one; a row that is off screen gives null and nothing happens.
		View layout = listView.getChildAt(position-listView.getFirstVisiblePosition());
		if (layout==null) {
			return;
		}
		Drawable backgroundBck = layout.getBackground();
		layout.setBackgroundResource(R.drawable.highlight_item_transition);
		TransitionDrawable transition = (TransitionDrawable) layout.getBackground();
		transition.startTransition(1000);
		Thread highlightTask = new Thread(new HighlightDelayTask(activity, layout, backgroundBck));
		highlightTask.start();
	}
	
}
