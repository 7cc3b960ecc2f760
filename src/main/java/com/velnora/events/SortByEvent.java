package com.velnora.events;

/**
 * Empty event posted by the sort dialog after saving a sort.
 */
public class SortByEvent {
	public SortByEvent() {}
}
