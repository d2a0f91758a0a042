package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that indicates that a custom event has been updated.
 *
 */
public class CustomEventUpdatedEvent extends Event {
    public static final EventType<CustomEventUpdatedEvent> TYPE =
            new EventType(Event.ANY, "CustomEventUpdatedEvent");
    /**
     * Boxed Integer index of the updated custom event. It may be null, and no bounds are enforced.
     */
    private final Integer index;

    /**
     * Construct the instance.
     */
    public CustomEventUpdatedEvent(Integer index) {
        super(TYPE);
        this.index = index;
    }

    public Integer getIndex() {
        return index;
    }
}
