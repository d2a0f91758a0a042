/*
 * Immutable event reporting a newly created custom event through its own TYPE under Event.ANY; the
 * payload is fixed in the constructor and exposed only through getters.
 */
package com.cybenex.gpcp.fx.events;

import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.HourType;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that indicates that a custom event has been created.
 *
 */
public class CustomEventCreatedEvent extends Event {
    public static final EventType<CustomEventCreatedEvent> TYPE =
            new EventType(Event.ANY, "CustomEventCreatedEvent");
    private final HourType hourType;
    /**
     * Minute and index are stored as given, with no range check here.
     */
    private final int min;
    private final DimType dimType;
    private final int eventIndex;

    /**
     * Construct the instance.
     */
    public CustomEventCreatedEvent(HourType hourType, int min, DimType dimType, int eventIndex) {
        super(TYPE);
        this.hourType = hourType;
        this.min = min;
        this.dimType = dimType;
        this.eventIndex = eventIndex;
    }

    public HourType getHourType() {
        return hourType;
    }

    public int getMin() {
        return min;
    }

    public DimType getDimType() {
        return dimType;
    }

    public int getEventIndex() {
        return eventIndex;
    }
}
