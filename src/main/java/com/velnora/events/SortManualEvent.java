package com.velnora.events;

/**
 * Empty event posted when manual sorting is chosen in the dialog.
 */
public class SortManualEvent {
	public SortManualEvent() {}
}
