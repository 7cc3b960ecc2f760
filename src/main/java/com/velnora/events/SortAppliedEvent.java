/*
 * Empty event class that carries no data, only its type.
 */
package com.velnora.events;

public class SortAppliedEvent {
	public SortAppliedEvent() {}
}
