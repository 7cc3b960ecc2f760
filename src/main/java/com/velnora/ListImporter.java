package com.velnora;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns text into items: one item per non-blank line, and a line indented deeper than the line
 * before it becomes that line's child. This is the format ListTextFormatter writes.
 */
public class ListImporter {

	/**
	 * Imports the text under parent and returns the number of items created.
	 */
	public static int importList(String text, ListItem parent) {
		Context context = ListItemDatabase.getInstance().context;
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
		// The open lists, innermost last, each with the indentation of its line.
		List<ListItem> openItems = new ArrayList<ListItem>();
		List<Integer> openIndents = new ArrayList<Integer>();
		// The new items per list they went into, in the text's order.
		Map<ListItem, List<ListItem>> newChildren = new LinkedHashMap<ListItem, List<ListItem>>();
		// The parent is entered first, so its counts are refreshed even when every line is blank.
		newChildren.put(parent, new ArrayList<ListItem>());
		int count = 0;
		// Each line gets its own creation time, a later line a newer one, so the time sorts keep
		// the text's order.
		long createdAt = Calendar.getInstance().getTimeInMillis();
		// All inserts, moves and count updates are in one transaction, so a failure leaves none of
		// them.
		db.beginTransaction();
		try {
			// Lines are split on "\n" only. A "\r" at a line's end is removed by trim.
			for (String line : text.split("\n")) {
				if (line.trim().isEmpty()) {
					continue;
				}
				int indent = indentation(line);
				// Lines indented as far as an open list, or less, close it.
				while (!openIndents.isEmpty() && openIndents.get(openIndents.size() - 1) >= indent) {
					openIndents.remove(openIndents.size() - 1);
					openItems.remove(openItems.size() - 1);
				}
				ListItem listParent = openItems.isEmpty() ? parent : openItems.get(openItems.size() - 1);

				ListItem item = new ListItem();
				item.name = line.trim();
				item.parentId = listParent.id;
				item.loadSortPreferences(context);
				item.createdAt = createdAt + count;
				// The returned item carries the new id, which deeper lines need as their parentId.
				item = item.insert(null);
				count++;

				if (!newChildren.containsKey(listParent)) {
					newChildren.put(listParent, new ArrayList<ListItem>());
				}
				newChildren.get(listParent).add(item);
				openItems.add(item);
				openIndents.add(indent);
			}
			// Lists sorted by hand keep the text's order, with the new items first.
			for (Map.Entry<ListItem, List<ListItem>> entry : newChildren.entrySet()) {
				if (entry.getKey().isManualSort() && !entry.getValue().isEmpty()) {
					ItemOrder.moveItemsUnder(entry.getValue(), entry.getKey());
				}
			}
			for (ListItem list : newChildren.keySet()) {
				list.refreshCounts();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Blank lines are not counted.
		return count;
	}

	/**
	 * The width of the line's leading white space; a tab counts as four spaces.
	 */
	private static int indentation(String line) {
		int width = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\t') {
				// A tab is four wide wherever it stands, so "  \t" measures 6 and does not align
				// to a tab stop.
				width += 4;
			} else if (Character.isWhitespace(c)) {
				width++;
			} else {
				break;
			}
		}
		return width;
	}
}
