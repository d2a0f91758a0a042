package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that indicates that a COM port has not been detected.
 *
 */
public class COMPortNotFoundEvent extends Event {
    public static final EventType<COMPortNotFoundEvent> TYPE =
            new EventType(Event.ANY, "COMPortNotFoundEvent");
    /**
     * Flag passed at construction for handlers to read through isRedirectToNew.
     */
    final boolean redirectToNew;

    /**
     * Construct the instance.
     */
    public COMPortNotFoundEvent(final boolean redirectToNew) {
        super(TYPE);
        this.redirectToNew = redirectToNew;
    }

    public boolean isRedirectToNew() {
        return redirectToNew;
    }
}
