package com.velnora.events;

import com.velnora.ListItem;

/**
 * Wraps the ListItem whose sort fields the sort dialog reads and edits.
 */
public class SortSettingsEvent {
	public final ListItem settings;

	public SortSettingsEvent(ListItem settings) {
		super();
		this.settings = settings;
	}
}
