/*
 * Shows the children of one list item in a drag-sortable list that uses the adapter owned by the
 * hosting ListingItActivity. When the item is not the top level (id -1), a header row shows its
 * name and opens its editor on tap. onCreateView inflates the list and wires a
 * ListItemDragController to handle touches. onActivityCreated then loads the item named in the
 * "currentListItemId" argument, adds the header and attaches the adapter. Drops reorder the
 * adapter, removals delete from it, and long presses go to the activity. onResume reloads the item
 * so the header shows any edits.
 */
package com.velnora;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.mobeta.android.dslv.DragSortListView;

/**
 * Toont een lijst met items.
 */
public class ListItemFragment extends ListFragment {

	ListItemDragController dragController;
	protected DragSortListView listView;
	ListItemAdapter listAdapter;
	/**
	 * Stays null until onActivityCreated reads the arguments.
	 */
	ListItem currentList;
	ListingItActivity activity;
	TextView headerText;

	/**
	 * Creëert een nieuwe lijst als behorend bij het item met opgegeven id.
	 */
	public static ListItemFragment newInstance(long itemId) {
		ListItemFragment itemListFragment = new ListItemFragment();
		Bundle args = new Bundle();
		args.putLong("currentListItemId", itemId);
		itemListFragment.setArguments(args);
		return itemListFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// headerText is set only when a header was added, so top-level lists skip the reload.
		if (currentList != null && headerText != null) {
			currentList = ListItem.findById(currentList.id);
			bindHeaderText(headerText, currentList);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = (DragSortListView) getListView();

		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);

		Bundle args = getArguments();
		if (args != null) {
			// A missing argument falls back to id 0.
			currentList = ListItem.findById(args.getLong("currentListItemId", 0));
			if (currentList.id != -1L) {
				addListHeader();
			}
			loadListAdapter();

			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Header rows count as list positions, so they are subtracted before the
					// activity sees the index. With one header, a long press on the first item
					// arrives as 1 and is passed on as 0.
					activity.onItemLongPress(listView, position - listView.getHeaderViewsCount());
					return true;
				}
			});
		}
	}

	public void addListHeader() {
		View header = activity.getLayoutInflater().inflate(R.layout.list_header, listView, false);
		header.setBackgroundDrawable(getResources().getDrawable(R.drawable.selectable_background_transparent_and_grey));
		header.setClickable(true);
		header.setOnClickListener(new AdapterView.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditListItemActivity.start(activity, currentList.id);
			}
		});
		// Registering the header lets a long press on it open the activity's context menu.
		activity.registerForContextMenu(header);
		headerText = (TextView) header.findViewById(R.id.list_header_text);
		bindHeaderText(headerText, currentList);
		// Because the header is not selectable, it is not an item row; taps on it still reach the
		// click listener set above.
		listView.addHeaderView(header, null, false /* isSelectable */);
	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// from and to are adapter positions, and equal positions skip the move, so nothing is
			// reordered or tracked. Dragging from 2 to 5 removes the item, reinserts it at index
			// 5, then calls adjustAfterMove(5) and reorderRange(2, 5).
			if (from != to) {
				ListItem item = listAdapter.getItem(from);
				listAdapter.remove(item);
				listAdapter.insert(item, to);
				listAdapter.adjustAfterMove(to);
				listAdapter.reorderRange(from, to);
				AnalyticsTracker.getInstance().trackEvent("Actie: Item slepen");
			}
		}
	};

	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// Removes the item from the adapter only; nothing here touches the database.
			listAdapter.remove(listAdapter.getItem(which));
		}
	};

	/**
	 * how we initialized how the drag handles act
	 */
	public int dragStartMode = 0;

	/**
	 * should we allow drag-sorting?
	 */
	public boolean sortEnabled = false;

	/**
	 * how we initialized how drags are removed
	 */
	public int removeMode = 1;

	/**
	 * should we allow drag-removal?
	 */
	public boolean removeEnabled = true;

	/**
	 * should we allow drags?
	 */
	public boolean dragEnabled = true;

	public ListItemDragController getDragController() {
		return dragController;
	}

	/**
	 * The adapter is a field of the activity, so the activity must create it before
	 * onActivityCreated runs.
	 */
	public void loadListAdapter() {
		listAdapter = ((ListingItActivity) getActivity()).adapter;
		setListAdapter(listAdapter);
	}

	/**
	 * see comments on class vars
	 */
	public ListItemDragController createDragController(DragSortListView dslv) {
		ListItemDragController controller = new ListItemDragController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setSortEnabled(sortEnabled);
		controller.setRemoveEnabled(removeEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		// Gives the controller the hosting activity.
		controller.activity = ((ListingItActivity) getActivity());
		return controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = ((ListingItActivity) getActivity());
		// The root of the inflated layout must be a DragSortListView, or this cast throws.
		// Subclasses change the layout through getLayoutResId.
		listView = (DragSortListView) inflater.inflate(getLayoutResId(), container, false);
		activity.registerForContextMenu(listView);
		dragController = createDragController(listView);

		// The overlay color of the dragged item.
		dragController.setBackgroundColor(getResources().getColor(R.color.drag_item_overlay_color));

		// The same controller builds the floating drag view and receives every touch on the list.
		listView.setFloatViewManager(dragController);
		listView.setOnTouchListener(dragController);
		// The vertical fading edge is enabled only below Lollipop.
		listView.setVerticalFadingEdgeEnabled(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP);
		listView.setDragEnabled(dragEnabled);

		return listView;
	}

	/**
	 * Static so SelectListItemActivity can build the same header. It turns web URLs in the name
	 * into links and appends a zero-width space after the name. Max lines is reset to unlimited so
	 * a long name wraps fully.
	 */
	public static void bindHeaderText(final TextView headerText, ListItem currentList) {
		SpannableString ss = new SpannableString(currentList.name);
		Linkify.addLinks(ss, Linkify.WEB_URLS);
		headerText.setText(TextUtils.concat(ss, "\u200B"));
		headerText.setMaxLines(Integer.MAX_VALUE);
		// Past na de layout de tekstgrootte aan als de kop op één regel past.
		headerText.post(new Runnable() {
			@Override
			public void run() {
				// The line count is only known after layout, hence the post. A one-line header
				// gets the larger current-item text size, while a wrapped header keeps its size.
				if (headerText.getLineCount() == 1) {
					headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerText.getContext().getResources().getDimension(R.dimen.text_size_current_item));
				}
			}
		});
	}

	/**
	 * Subclasses override this to inflate another layout, whose root must still be a
	 * DragSortListView.
	 */
	protected int getLayoutResId() {
		return R.layout.dslv_fragment_main;
	}
}
