package com.velnora;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Handles the touches on the list: drags by the handle, as DragSortController does, and a tap on a
 * row, which opens that row's item as a list one level deeper.
 */
public class ListItemDragController extends DragSortController {

	/**
	 * This must be set before the first tap, because openTappedItem reads it.
	 */
	ListingItActivity activity;
	private final DragSortListView listView;
	private final GestureDetector tapDetector;

	public ListItemDragController(DragSortListView listView) {
		super(listView);
		this.listView = listView;
		tapDetector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				openTappedItem(e);
				// A tap does not claim the touch. onTouch hands every event to the drag handling
				// anyway.
				return false;
			}
		});
	}

	/**
	 * Drag-sorting follows the list's manual sort.
	 */
	public void setDragEnabled(boolean enabled) {
		// setSortEnabled is DragSortController's switch for drag-sorting.
		setSortEnabled(enabled);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The taps are seen whether dragging is on or not.
		tapDetector.onTouchEvent(event);
		return super.onTouch(view, event);
	}

	private void openTappedItem(MotionEvent e) {
		int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
		// The header, the drag handle and the space below the rows open nothing.
		if (position == AdapterView.INVALID_POSITION || position < listView.getHeaderViewsCount()
				|| position >= listView.getCount() - listView.getFooterViewsCount() || dragHandleHitPosition(e) != MISS) {
			return;
		}
		ListItem item = (ListItem) listView.getItemAtPosition(position);
		// The tapped item opens as the next level of lists.
		ListingItActivity.start(activity, item.id, activity.level + 1);
	}
}
