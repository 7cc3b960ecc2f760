/*
 * Binds ListItem rows to list_row views for a ListView in one of three modes: normal, with
 * checkboxes; hidden checkboxes, where checked state comes from checkedIds; and tree mode, with
 * indentation. Tapping a row's checkbox or priority area changes the item, saves it to the
 * database, and updates the row, the parent list or the whole screen. Drag support comes from two
 * methods: adjustAfterMove fits a dropped item's checked flag and priority to its neighbours, and
 * reorderRange writes new positions on a worker thread. The owner sets the public fields and
 * parentItem directly before rows are shown; normal mode needs parentItem and listingActivity.
 */
package com.velnora;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.feedback.DpConverter;
import app.feedback.StringUtils;
import app.feedback.Toasts;

import java.util.ArrayList;
import java.util.List;

class ListItemAdapter extends ArrayAdapter<ListItem> {

	/**
	 * When null, the priority area gets no click listener; checkbox taps call it without a check.
	 */
	ListingItActivity listingActivity;
	/**
	 * The list whose children are shown. Its sort type decides whether drag handles appear, and
	 * its checked flag follows the children on checkbox taps.
	 */
	ListItem parentItem;
	/**
	 * Supplies the resources for the progress ring and is the context for toasts.
	 */
	public Activity activity;
	public long[] checkedIds; // only used when checkboxes are hidden
	public boolean checkboxesHidden;
	public String searchText; // only used in tree mode
	public boolean treeMode;
	public boolean grayCheckedItems;
	public boolean showPriorityBar;
	private LinearLayout.LayoutParams indentedParams;
	/**
	 * The list passed to the constructor; positions from getView and the click listeners index
	 * into it directly.
	 */
	List<ListItem> items;

	public ListItemAdapter(Context context, int resource, int textViewResourceId, List<ListItem> objects) {
		super(context, resource, textViewResourceId, objects);
		this.items = objects;
	}
	
	
	private boolean isLastPosition(int position) {
		return position == items.size()-1;
	}

	private ListItem getNextItem(int position) {
		return items.get(position+1);
	}
	private ListItem getPreviousItem(int position) {
		return items.get(position-1);
	}
	
	 
	
	/**
	 * Every part of the row is set again on each call, because a recycled view still shows the
	 * state of its previous item.
	 */
	@Override
	public View getView(final int position, View oldView, ViewGroup parent) {
			 // On ICE_CREAM_SANDWICH_MR1, rows are never recycled and a fresh one is inflated on
			 // each call.
			 boolean buggyDevice = Build.VERSION.SDK_INT==Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
			
	    	FrameLayout frameLayout;
	    	
	        if (oldView==null || buggyDevice) {
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            frameLayout = (FrameLayout)inflater.inflate(R.layout.list_row, parent, false);
	        } else {
	        	frameLayout = (FrameLayout)oldView;
	        }

	        LinearLayout linearLayout = (LinearLayout) frameLayout.getChildAt(0);
			ImageView dragHandle = ((ImageView)linearLayout.findViewById(R.id.drag_handle));
	        TextView listItemTextView = ((TextView)linearLayout.findViewById(R.id.list_item_text));
	        ImageView priorityBar = (ImageView)linearLayout.findViewById(R.id.priority_bar);
	        View priorityButtonLayout = frameLayout.findViewById(R.id.priority_button_view);

	        final ListItem item = items.get(position);

	        TextView childrenCountView = (TextView) linearLayout.findViewById(R.id.circle_children_count);
	        
	        // Layout transitions are switched off while the row is rebound
	        LayoutTransition transition = linearLayout.getLayoutTransition();
	        // With the transition removed, the visibility and size changes below apply at once
	        // instead of animating.
	        linearLayout.setLayoutTransition(null);
	        
	        
	        if (treeMode) {
		        View list_item_text_indentation = linearLayout.findViewById(R.id.indentationView);
		        View treeViewBullet = linearLayout.findViewById(R.id.tree_view_bullet);
		        View treeViewArrow = linearLayout.findViewById(R.id.tree_view_parent_symbol);
		        // Each depth level adds 12 dp, so depth 3 gives 36 dp, which is converted to
		        // pixels for the indentation view's width.
		        int marginLeft = item.depth*12;
				list_item_text_indentation.getLayoutParams().width = DpConverter.dpToPx(marginLeft, getContext().getResources());
				// Parent rows show an arrow and visible leaf rows a bullet; a leaf that is not
				// visible shows neither.
				treeViewBullet.setVisibility(item.treeParent || !item.treeVisible? View.GONE : View.VISIBLE);
				treeViewArrow.setVisibility(!item.treeParent? View.GONE : View.VISIBLE);
				((LinearLayout.LayoutParams)listItemTextView.getLayoutParams()).setMargins(4, 0, 0, 0);
	        }
	        
	        
	        
	        // The ring is kept as the count view's background, so a recycled row reuses it and a
	        // new one is built only when there is none.
	        ProgressRingDrawable pieDrawable = (ProgressRingDrawable)childrenCountView.getBackground();
	        if (pieDrawable==null) {
	        	pieDrawable= new ProgressRingDrawable(activity);
				pieDrawable.setStrokeDp(2.f, activity.getResources().getDisplayMetrics());
				pieDrawable.setArcColor(activity.getResources().getColor(R.color.pie_progress_color));
				pieDrawable.setOutlineColor(activity.getResources().getColor(R.color.background_children_count));
			}
			// Percent of children checked: 3 of 4 gives 3*1/4*100 = 75. With no children the float
			// division gives NaN, which the int cast turns into level 0.
			float childProgress = (float)item.checkedChildCount*1/item.childCount*100;
			int level = (int) childProgress;
			pieDrawable.setLevel(level);

			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
				childrenCountView.setBackground(pieDrawable);
			} else {
	        	childrenCountView.setBackgroundDrawable(pieDrawable);
	        }
	        // The count is never shown in tree mode, even for items that have children.
	        if (item.childCount==0 || treeMode) {
	        	childrenCountView.setVisibility(View.GONE);
	        } else if (item.childCount>0) {
        		childrenCountView.setVisibility(View.VISIBLE);
        		childrenCountView.setText(item.childCount+"");
	        }
	        
	        if (listingActivity!=null) {
		        // A new listener is set on every bind, replacing the one left by the row's
		        // previous item.
		        priorityButtonLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						item.cyclePriority();
						// save(null) skips the parent recount, since priority affects no count;
						// the activity then refreshes the whole list so the row can move to its
						// new sort place.
						item.save(null);
						listingActivity.refreshList(false);
						AnalyticsTracker.getInstance().track("Actie: Kleur wijzigen", "Hoe", "Lijst-scherm aantikken");
					}
				});
	        }

			listItemTextView.setText(item.name);
			if (checkboxesHidden || treeMode) {
				listItemTextView.setLayoutParams(getIndentedParams(listItemTextView));
			}
			listItemTextView.setMaxLines(2);
			listItemTextView.setEllipsize(TextUtils.TruncateAt.END);
			
			// Set layout transition back!
			linearLayout.setLayoutTransition(transition);
			
			// The bar stays as it was for any value other than the three known priorities, since
			// setPriorityColor only handles those three.
			if (showPriorityBar) {
				priorityBar.setVisibility(View.VISIBLE);
				setPriorityColor(priorityBar, item.priority);
			} else {
				priorityBar.setVisibility(View.GONE);
			}
			
			final ImageView checkBox = ((ImageView)linearLayout.findViewById(R.id.checkbox_listitem));
			// Hidden-checkbox mode and tree mode both remove the checkbox, drag handle and
			// priority area; only normal mode wires the checkbox.
			if (checkboxesHidden) {
				checkBox.setVisibility(View.GONE);
				dragHandle.setVisibility(View.GONE);
				priorityButtonLayout.setVisibility(View.GONE);
			} else if (treeMode) {
				checkBox.setVisibility(View.GONE);
				dragHandle.setVisibility(View.GONE);
				priorityButtonLayout.setVisibility(View.GONE);
			} else {
				priorityButtonLayout.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.VISIBLE);
				// The listener is bound to this call's position, so a recycled row acts on its
				// current item.
				checkBox.setOnClickListener(new CheckClickListener(position));
				updateCheckIcon(item, checkBox);
				// Handles appear only under manual sort, because only that sort orders by the
				// stored position that dragging rewrites.
				if (parentItem.isManualSort()) {
					dragHandle.setVisibility(View.VISIBLE);
				} else {
					dragHandle.setVisibility(View.GONE);
				}
			}
			styleText(item, listItemTextView);
	        return frameLayout;
	}


	private ViewGroup.LayoutParams getIndentedParams(TextView listItemTextView) {
		// Created once and then shared by all rows, so every indented row gets the same params
		// object with an 8 dp left margin. The margin is set again on each call, because a recycled
		// tree row sets 4 px on the params it holds, which may be these.
		if (indentedParams==null) indentedParams = (LinearLayout.LayoutParams) listItemTextView.getLayoutParams();
		int marginLeft = 8;
		indentedParams.setMargins(DpConverter.dpToPx(marginLeft, getContext().getResources()), 0, 0, 0);
		return indentedParams;
	}

	/**
	 * Sets the text colour by mode. Hidden-checkbox mode grays items listed in checkedIds when
	 * grayCheckedItems is on. Tree mode restyles visible items' names with listRowTextBold and
	 * searchText and grays the rest. Normal mode grays checked items.
	 */
	private void styleText(ListItem item, TextView textView) {
		if (checkboxesHidden) {
			if (grayCheckedItems && isChecked(item.id)) {
				textView.setTextColor(textView.getContext().getResources().getColor(R.color.checked_off_text));
			} else {
				textView.setTextColor(textView.getContext().getResources().getColor(R.color.default_text_color));
			}
		} else {
			
			if (treeMode) {
				if (item.treeVisible) {
					textView.setText(StringUtils.applyStyle(getContext(), R.style.listRowTextBold, item.name, searchText), TextView.BufferType.SPANNABLE);
				}
				textView.setTextColor(item.treeVisible ? textView.getContext().getResources().getColor(R.color.default_text_color) : textView.getContext().getResources().getColor(R.color.checked_off_text));
			} else if (item.checked) {
				textView.setTextColor(getContext().getResources().getColor(R.color.checked_off_text));
			} else {
				textView.setTextColor(getContext().getResources().getColor(R.color.default_text_color));
			}
		}
	}


	/**
	 * Linear scan. checkedIds must be set whenever checkboxes are hidden and grayCheckedItems is
	 * on.
	 */
	private boolean isChecked(long itemId) {
		for (int i = 0; i < checkedIds.length; i++) {
			long l = checkedIds[i];
			if (itemId==l) return true;
 		}
		return false;
	}

	/**
	 * Gives each item in the range its index as its position and saves it, inside one transaction
	 * on a worker thread; each save also recounts parentItem.
	 */
	public void reorderRange(int from, int to) {
		if (items.isEmpty()) return;
		int tempFrom = from;
		int tempTo = to;
		// When the first and last items both have position 0, the whole list is renumbered instead
		// of the requested range; e.g. a 5-item list gets positions 0 to 4.
		if (items.size()>1 && items.get(0).position==0 && items.get(items.size()-1).position==0) {
			from = 0;
			to = items.size()-1;
		}
		
		// A range given backwards is swapped; the whole-list range chosen just above is kept.
		if (to<from) {
			from = tempTo;
			to = tempFrom;
		}
		
		final int start = from;
		final int end = to;
		// The thread works on a copy of the range, so the list may change on screen meanwhile.
		final List<ListItem> rangeItems = new ArrayList<ListItem>(items.subList(from, to+1));
		Thread reorderRangeThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
				db.beginTransaction();
				// E.g. from 2 to 4 writes positions 2, 3 and 4 to copied items 0, 1 and 2.
				for(int i = start; i <= end; i++) {
					ListItem listItem = rangeItems.get(i-start);
					listItem.position = i;
					listItem.save(parentItem);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		});
		reorderRangeThread.start();
	}
	
	
	public void reorderAll() {
		// On an empty list this asks for 0 to -1, and reorderRange returns at once.
		reorderRange(0,items.size()-1);
	}
	
	
	
	/**
	 * Called after a drag drops an item at position. It changes the item's checked flag and
	 * priority, in memory only, to fit its neighbours; nothing is saved here. The four rules run
	 * in order, and a later rule can override an earlier one.
	 */
	public void adjustAfterMove(int position) {
		ListItem listItem = items.get(position);
		
		// A checked item dropped just above an unchecked one, with the list start or an unchecked
		// item above it, becomes unchecked.
		if (!isLastPosition(position) && !getNextItem(position).checked && listItem.checked && (isFirstPosition(position) || !items.get(position-1).checked)){
			listItem.checked = false;
			AnalyticsTracker.getInstance().track("Actie: Vinkje verwijderen", "Hoe", "Lijst-scherm slepen");
		}
		
		// An unchecked item dropped just below a checked one, with the list end or a checked item
		// below it, becomes checked.
		if (!isFirstPosition(position) && getPreviousItem(position).checked && !listItem.checked && (items.size()-1==position || items.get(position+1).checked)){
			listItem.checked = true;
			AnalyticsTracker.getInstance().track("Actie: Item aanvinken", "Hoe", "Lijst-scherm slepen");
		}
		
		// A lower value ranks higher. If the next item ranks higher, and so does the previous one
		// (when there is one), the item takes the next item's value; e.g. a 150 item between two
		// 50 items becomes 50.
		if (!isLastPosition(position) && getNextItem(position).priority < listItem.priority && (isFirstPosition(position) || getPreviousItem(position).priority < listItem.priority)){
			listItem.priority = items.get(position+1).priority;
			AnalyticsTracker.getInstance().track("Actie: Kleur wijzigen", "Hoe", "Lijst-scherm slepen");
		}
		
		// If the item above has a larger value, the moved item takes that value, unless the moved
		// item is checked and the one above is not; e.g. a 100 item under a 150 item becomes 150.
		if (!isFirstPosition(position) && items.get(position-1).priority > listItem.priority && (!listItem.checked || items.get(position-1).checked)) {
			listItem.priority = items.get(position-1).priority;
			AnalyticsTracker.getInstance().track("Actie: Kleur wijzigen", "Hoe", "Lijst-scherm slepen");
		}
	}
	
	private void updateCheckIcon(ListItem item, ImageView checkBox) {
		if (item.checked) {
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_check_on);
			if( getContext().getString(R.string.current_theme).equals(getContext().getString(R.string.theme_dark)) ) {
				// mutate gives this drawable its own state, so the accent tint does not spread to
				// other users of the same icon resource.
				drawable.mutate();
				drawable.setColorFilter(getContext().getResources().getColor(R.color.accent_color), PorterDuff.Mode.SRC_ATOP);
			}
			checkBox.setImageDrawable(drawable);
		} else {
			checkBox.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_check_off));
		}
	}
	
	
	// priorities: 100 normal, 150 low, 50 high
	public void setPriorityColor(ImageView priorityBar, int priority) {
		if (priority==100) priorityBar.setImageDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.priority_normal)));
		else if (priority==150) priorityBar.setImageDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.priority_low)));
		else if (priority==50) priorityBar.setImageDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.priority_high)));
	}



	private boolean isFirstPosition(int position) {
		return position == 0;
	}
	
	/**
	 * Toggles one item and saves it with a recount of parentItem, then redraws its icon and text
	 * colour in place. It keeps parentItem's flag in step: checking the last unchecked child
	 * checks the parent, and unchecking a child unchecks a checked parent.
	 */
	class CheckClickListener implements View.OnClickListener {
		
		private int position;

		public CheckClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			ImageView checkBox = (ImageView)v;
			// The text view is found through the checkbox's parent, which must be the row layout
			// that holds list_item_text.
			View parent = (View)v.getParent();
			TextView textView = (TextView) parent.findViewById(R.id.list_item_text);
			ListItem singleListItem = items.get(position);
			singleListItem.checked = !singleListItem.checked;
			
			AnalyticsTracker.getInstance().track(singleListItem.checked ? "Actie: Item aanvinken" : "Actie: Vinkje verwijderen", "Hoe", "Lijst-scherm aantikken");
			
			singleListItem.save(parentItem);
			
			listingActivity.onItemChecked();

			updateCheckIcon(singleListItem, checkBox);
			styleText(singleListItem, textView);
			
			// Looks at the adapter's in-memory items; e.g. if 2 of 3 are checked, checking the
			// third also checks the parent.
			boolean allChecked = true;
			for (ListItem item : items) {
				if (!item.checked) allChecked = false;
			}
			
			if (allChecked && !parentItem.isRoot()) {
				parentItem.checked = true;
				// The parent is saved with its own parent so that the grandparent's counts are
				// recounted; findById needs parentItem.parentId to exist as a row.
				parentItem.save(ListItem.findById(parentItem.parentId));
				Toasts.showShortFormatted(activity, R.string.all_items_checked, parentItem.toString());
			}
			
			// Can be true only after an uncheck, because a check leaves singleListItem checked.
			if (!singleListItem.checked && parentItem.checked && !parentItem.isRoot()) {
				parentItem.checked = false;
				parentItem.save(ListItem.findById(parentItem.parentId));
				Toasts.showShortFormatted(activity, R.string.parent_item_also_unchecked, parentItem.toString());
			}
		}
		
		
	}
}
