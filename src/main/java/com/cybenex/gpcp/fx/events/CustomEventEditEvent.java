package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that indicates that the user is editing an existing custom event.
 */
public class CustomEventEditEvent extends Event {
    public static final EventType<CustomEventEditEvent> TYPE =
            new EventType(Event.ANY, "CustomEventEditEvent");
    /**
     * Boxed Integer index of the custom event being edited. It may be null, and no range check is
     * made.
     */
    private final Integer index;

    /**
     * Construct the instance.
     */
    public CustomEventEditEvent(Integer index) {
        super(TYPE);
        this.index = index;
    }

    public Integer getIndex() {
        return index;
    }
}
