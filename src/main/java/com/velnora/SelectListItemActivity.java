/*
 * Dialog-sized activity that lets the user browse the list tree and pick a destination list,
 * either for moving one or more items or for importing. The intent action picks the mode and the
 * extras that are read. listId names the list on screen, and updateList rebuilds the adapter,
 * header and buttons whenever the user opens a child, goes up a level or jumps to the main list.
 * select returns the chosen parent id, plus the moved item ids in move modes, as RESULT_OK. In
 * move modes the source list cannot be selected and the items being moved cannot be opened.
 */
package com.velnora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.feedback.StringUtils;
import app.feedback.Toasts;

import java.util.List;

public class SelectListItemActivity extends AppCompatActivity {

	/**
	 * Any non-empty action other than the three handled ones leaves the select button disabled,
	 * because canSelectTarget returns false.
	 */
	private String action;

	private long listId;
	/**
	 * The list the items came from; select stays disabled while it is on screen.
	 */
	private long originalListId;
	private ListItemAdapter adapter;
	private ListItem currentList;
	private List<ListItem> listItems;

	// voor verplaatsen van één item
	private ListItem itemToMove;
	// ids van de te verplaatsen items
	private long[] itemIdsToMove;

	/**
	 * The list last navigated to; select returns its id. In move modes it is null until the user
	 * navigates, so select starts disabled.
	 */
	private ListItem targetList;

	private ListView listView;
	private Button mainListButton;
	private Button levelUpButton;
	private Button selectButton;
	private TextView titleView;

	private View headerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_main);

		titleView = (TextView) findViewById(R.id.select_dialog_title);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The window is sized to 90 percent of the display in both directions.
		params.height = (int) (display.getHeight() * 0.90);
		params.width = (int) (display.getWidth() * 0.9);
		getWindow().setAttributes(params);

		selectButton = (Button) findViewById(R.id.select_button);
		mainListButton = (Button) findViewById(R.id.button_main_list);
		levelUpButton = (Button) findViewById(R.id.button_level_up);

		Intent intent = getIntent();
		action = intent.getAction();

		// With no action there is nothing to select for, so setup stops here before the list is
		// built.
		if (StringUtils.isEmpty(action)) {
			Log.e("listingit", "geen actie opgegeven bij het starten van de select-listitem-activiteit.");
			Toasts.showLongToast(this, getString(R.string.error_starting_select_activity));
			finish();
			return;
		}

		if ("select_for_move".equals(action)) {
			// Move modes require extras. listid is both the first list shown and the source list.
			listId = getIntent().getExtras().getLong("listid");
			originalListId = listId;
			itemToMove = ListItem.findById(getIntent().getExtras().getLong("itemIdToMoveId"));
			// The single item is wrapped in an array so isBeingMoved and the adapter's graying
			// treat both move modes alike.
			itemIdsToMove = new long[] { itemToMove.id };
			setTitleText(StringUtils.format(this, R.string.move_item, itemToMove));
		} else if ("select_for_move_checked".equals(action)) {
			listId = getIntent().getExtras().getLong("listid");
			originalListId = listId;
			itemIdsToMove = getIntent().getLongArrayExtra("itemIdsToMove");
			// One id shows the item's name in the title; more ids show a plural count.
			if (itemIdsToMove.length == 1) {
				itemToMove = ListItem.findById(itemIdsToMove[0]);
				setTitleText(StringUtils.format(this, R.string.move_item, itemToMove.name));
			} else {
				setTitleText(StringUtils.formatPlural(this, R.string.move_items, itemIdsToMove.length));
			}
		} else if ("select_for_import".equals(action)) {
			// Import starts at the main list (-1), and targetList is set at once so select is
			// usable immediately.
			listId = -1L;
			targetList = ListItem.findById(listId);
			setTitleText(getString(R.string.import__import_list));
		}

		listView = (ListView) findViewById(R.id.move_to_list);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			listView.setVerticalFadingEdgeEnabled(false);
		}
		setupItemClickListener();
		updateList();

		AnalyticsTracker.getInstance().trackEvent("Scherm: Selecteer bestemming");
	}

	private void setTitleText(CharSequence text) {
		titleView.setText(text);
	}

	/**
	 * Rebuilds everything for listId: a fresh adapter over the children of the current list, the
	 * button states and texts, and the header.
	 */
	private void updateList() {
		currentList = ListItem.findById(listId);
		listItems = ListItem.queryChildren(currentList);

		adapter = new ListItemAdapter(this, R.layout.list_row, R.id.list_item_text, listItems);
		adapter.activity = this;
		if ("select_for_move".equals(action) || "select_for_move_checked".equals(action)) {
			// The items being moved are shown grayed in the list.
			adapter.checkedIds = itemIdsToMove;
			adapter.grayCheckedItems = true;
		}
		adapter.checkboxesHidden = true;
		listView.removeAllViewsInLayout();

		// Id -1 is the main list, which has no parent, so the level-up and main-list buttons are
		// disabled there.
		boolean atTopLevel = listId == -1L;
		mainListButton.setEnabled(!atTopLevel);
		levelUpButton.setEnabled(!atTopLevel);
		selectButton.setEnabled(canSelectTarget());

		// Werk de knopteksten bij:
		if ("select_for_import".equals(action)) {
			selectButton.setText(atTopLevel ? R.string.import_to_main_list : R.string.import_to_this_list);
		} else {
			selectButton.setText(atTopLevel ? R.string.move_to_main_list : R.string.move_to_this_list);
		}

		// Any old header is removed first, so at most one header is ever attached.
		if (headerView != null) {
			listView.removeHeaderView(headerView);
			headerView = null;
		}

		if (currentList.id != -1L) {
			headerView = this.getLayoutInflater().inflate(R.layout.list_header, listView, false);
			headerView.setBackgroundResource(R.color.secondary_background_color);
			TextView headerText = (TextView) headerView.findViewById(R.id.list_header_text);
			ListItemFragment.bindHeaderText(headerText, currentList);
			// Before KitKat, ListView accepts header views only while no adapter is set, so the
			// adapter is cleared before the header is added.
			listView.setAdapter(null);
			listView.addHeaderView(headerView, null, false);
		}
		listView.setAdapter(adapter);
	}

	public void goLevelUp(View widget) {
		// Moves to the parent of the list on screen. The button is disabled at the main list.
		targetList = ListItem.findById(currentList.parentId);
		switchToTargetList();
	}

	public void goToMainList(View widget) {
		targetList = ListItem.findById(-1L);
		switchToTargetList();
	}

	/**
	 * Shows the target and warns when it is the source list, which canSelectTarget rejects.
	 */
	private void switchToTargetList() {
		listId = targetList.id;
		updateList();
		if (!canSelectTarget()) {
			Toasts.showShortToastById(this, R.string.item_already_in_that_list);
		}
	}

	private void setupItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row opens that item as the list on screen. An item being moved is
				// refused, so it cannot become its own parent.
				targetList = (ListItem) parent.getItemAtPosition(position);
				if (("select_for_move".equals(action) || "select_for_move_checked".equals(action)) && isBeingMoved(targetList.id)) {
					Toasts.showShortToastById(SelectListItemActivity.this, R.string.cant_move_item_to_itself);
					return;
				}
				switchToTargetList();
			}
		});
	}

	/**
	 * newParentId is always set. Move modes add the moved item id or ids under the same keys they
	 * were received with, and import adds nothing else.
	 */
	public void select(View view) {
		Intent i = new Intent();
		if ("select_for_move".equals(action)) {
			i.putExtra("itemIdToMoveId", itemToMove.id);
		} else if ("select_for_move_checked".equals(action)) {
			i.putExtra("itemIdsToMove", itemIdsToMove);
		}
		i.putExtra("newParentId", targetList.id);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * True when id appears anywhere in itemIdsToMove. Callers reach it only in move modes, where
	 * the array is set.
	 */
	private boolean isBeingMoved(long id) {
		boolean beingMoved = false;
		for (long itemIdToMove : itemIdsToMove) {
			if (id == itemIdToMove) {
				beingMoved = true;
			}
		}
		return beingMoved;
	}

	/**
	 * Import may always select. When moving out of list 7, showing list 7 again disables select,
	 * and any other list enables it.
	 */
	private boolean canSelectTarget() {
		if ("select_for_import".equals(action)) {
			// importeren mag altijd
			return true;
		} else if ("select_for_move".equals(action) || "select_for_move_checked".equals(action)) {
			// Je mag niet verplaatsen naar hetzelfde niveau als waar je al bent.
			return targetList != null && targetList.id != originalListId;
		}
		return false;
	}
}
