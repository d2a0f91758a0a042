/*
 * Wraps a PageType in a JavaFX event with its own event type under Event.ANY, so handlers can
 * filter for page requests and read which page was asked for.
 */
package com.cybenex.gpcp.fx;

import javafx.event.Event;
import javafx.event.EventType;

public class PageTypeEvent extends Event {

	public static final EventType<PageTypeEvent> TYPE = new EventType<PageTypeEvent>(
			Event.ANY, "PageTypeEvent");

	private final PageType pageType;

	public PageTypeEvent(PageType pageType) {
		super(TYPE);
		this.pageType = pageType;
	}

	public PageType getPageType() {
		return pageType;
	}
}
