/*
 * Reassigns the stored position numbers of list items so that unchecked items and checked items
 * each reuse their group's existing positions in a consistent order, and moves selected items to
 * the head of a parent's children. renumberPositions splits items by checked state, hands each
 * group its own sorted positions, saves the items whose position changed inside one database
 * transaction and reports whether anything changed. moveItemsUnder shifts the parent's other
 * children down, puts the selected items at positions 0 to n-1 in its own transaction, then
 * renumbers the combined list.
 */
package com.velnora;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemOrder {
	/**
	 * Returns true only if at least one item got a new position and was saved; positions are only
	 * redistributed within the checked group and within the unchecked group, never across them.
	 */
	public static boolean renumberPositions(List<ListItem> items) {
		List<ListItem> unchecked = new ArrayList<>();
		List<ListItem> checked = new ArrayList<>();
		List<Integer> positionsUnchecked = new ArrayList<>();
		List<Integer> positionsChecked = new ArrayList<>();
		List<ListItem> conditionallySortedUnchecked = new ArrayList<>();
		List<ListItem> conditionallySortedChecked = new ArrayList<>();
		List<Integer> conditionallySortedPositionsUnchecked = new ArrayList<>();
		List<Integer> conditionallySortedPositionsChecked = new ArrayList<>();
		
		// Nothing to renumber; no transaction is opened.
		if (items.isEmpty()) {
			return false;
		}
		
		// Both indexes default to the last index, which also acts as the "no checked item seen
		// yet" marker for firstChecked.
		int firstChecked = items.size()-1;
		int lastUnchecked = firstChecked;
		
		for (int i = 0; i < items.size(); i++) {
			ListItem item = items.get(i);
			
			if (item.checked) {
				checked.add(items.get(i));
				if (firstChecked == items.size()-1) {
					firstChecked = i;
				}
			} else {
				unchecked.add(items.get(i));
				lastUnchecked = i;
			}
		}
		
		// The window from the first checked item to the last unchecked one is where the two groups
		// interleave; outside it the list already has all unchecked items before all checked ones.
		for (int i = firstChecked; i <= lastUnchecked; i++) {
			ListItem item = items.get(i);
			if (item.checked) {
				conditionallySortedChecked.add(item);
				conditionallySortedPositionsChecked.add(item.position);
			} else {
				conditionallySortedUnchecked.add(item);
				conditionallySortedPositionsUnchecked.add(item.position);
			}
		}
		
		Collections.sort(conditionallySortedPositionsChecked);
		Collections.sort(conditionallySortedPositionsUnchecked);
				
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase(); 
		db.beginTransaction();
		boolean change = false;
		
		// Within the window, the i-th unchecked item in list order takes the i-th smallest
		// unchecked position, so each group keeps its set of positions but the numbers rise in
		// list order.
		for (int i = 0; i < conditionallySortedUnchecked.size(); i++) {
			
			if (conditionallySortedUnchecked.get(i).position != conditionallySortedPositionsUnchecked.get(i)) {
				conditionallySortedUnchecked.get(i).position = conditionallySortedPositionsUnchecked.get(i);
				conditionallySortedUnchecked.get(i).save(null);
				change = true;
			}
		}
		
		for (int i = 0; i < conditionallySortedChecked.size(); i++) {
			
			if (conditionallySortedChecked.get(i).position != conditionallySortedPositionsChecked.get(i)) {
				conditionallySortedChecked.get(i).position = conditionallySortedPositionsChecked.get(i);
				conditionallySortedChecked.get(i).save(null);
				change = true;
			}
		}
		
		
		// Second pass over whole groups: e.g. unchecked A (priority 2, position 0) and C (priority
		// 1, position 2) sort to [C, A], and positions [0, 2] give C 0 and A 2.
		Collections.sort(checked, new DepthComparator());
		Collections.sort(unchecked, new DepthComparator());
		
		for (ListItem item : checked) {
			positionsChecked.add(item.position);
		}
		Collections.sort(positionsChecked);
		
		for (ListItem item : unchecked) {
			positionsUnchecked.add(item.position);
		}
		Collections.sort(positionsUnchecked);
		
		for (int i = 0; i < checked.size(); i++) {
			if (checked.get(i).position != positionsChecked.get(i)) {
				checked.get(i).position = positionsChecked.get(i);
				checked.get(i).save(null);
				change = true;
			}
		}
		
		for (int i = 0; i < unchecked.size(); i++) {
			if (unchecked.get(i).position != positionsUnchecked.get(i)) {
				unchecked.get(i).position = positionsUnchecked.get(i);
				unchecked.get(i).save(null);
				change = true;
			}
		}
		
		
		// Commits every save from both passes at once.
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return change;

	}
	
	
	/**
	 * Selected items end up first, in their list order, ahead of the parent's other children.
	 */
	public static void moveItemsUnder(List<ListItem> selected, ListItem newParent) {
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase(); 
		db.beginTransaction();

		// get all current children of the new parent
		List<ListItem> children = ListItem.queryChildren(newParent);
		// get rid of items that are already in the list. they must have been moved.
		for (ListItem select : selected) {
			// break right after remove leaves the for-each before its iterator is used again,
			// which avoids a ConcurrentModificationException.
			for (ListItem child : children) {
				if (child.id == select.id) {
					children.remove(child);
					break;
				}
			}
		}
		
		// first, bump up all remaining children to accommodate space
		for (ListItem child : children) {
			// Frees positions 0 to n-1: with two selected items, children at 0 and 1 move to 2 and
			// 3.
			child.position += selected.size();
			child.save(null);
		}
		
		// set position of all selected items to the index
		for (int i = selected.size() - 1; i >= 0; i--) {
			ListItem item = selected.get(i);
			item.position = i;
			item.save(null);
			// place the item in the children list for ordering later
			children.add(0, item);
		}
		// This transaction is committed before renumberPositions opens its own.
		db.setTransactionSuccessful();
		db.endTransaction();
		
		// ensure the order stays clean
		ItemOrder.renumberPositions(children);
	}
}
