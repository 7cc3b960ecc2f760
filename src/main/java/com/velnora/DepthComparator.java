/*
 * Orders list items by ascending priority; equal priorities compare as equal.
 */
package com.velnora;

import java.util.Comparator;

public class DepthComparator implements Comparator<ListItem> {
	
	@Override
	public int compare(ListItem lhs, ListItem rhs) {
		int left = lhs.priority;
		int right = rhs.priority;
		
		return left > right ? 1 : left == right ? 0 : -1;
	}

}
