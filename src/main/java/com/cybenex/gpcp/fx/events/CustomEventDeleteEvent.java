package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * A user action event to delete a custom event.
 */
public class CustomEventDeleteEvent extends Event {
    public static final EventType<CustomEventDeleteEvent> TYPE =
            new EventType(Event.ANY, "CustomEventDeleteEvent");
    /**
     * Boxed Integer, so it may be null. There is no range check against the event list.
     */
    private final Integer index;

    /**
     * Construct the instance.
     */
    public CustomEventDeleteEvent(Integer index) {
        super(TYPE);
        this.index = index;
    }

    public Integer getIndex() {
        return index;
    }
}
