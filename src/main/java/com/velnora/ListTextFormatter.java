package com.velnora;

import android.content.Context;

/**
 * Writes an item and all its descendants as text, one per line in the order the screen shows them,
 * each level indented one tab deeper: the format ListImporter reads back.
 */
public class ListTextFormatter {

	public static CharSequence format(Context context, long id) {
		ListItem item = ListItem.findById(id);
		StringBuilder text = new StringBuilder(item.name);
		// The item itself is written without indentation, and its children get one tab.
		appendChildren(item, "\t", text);
		return text;
	}

	private static void appendChildren(ListItem item, String indent, StringBuilder text) {
		for (ListItem child : ListItem.queryChildren(item)) {
			text.append('\n').append(indent).append(child.name);
			// Only items with children are queried for more lines.
			if (child.childCount > 0) {
				appendChildren(child, indent + "\t", text);
			}
		}
	}
}
