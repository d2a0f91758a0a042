package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that requests loading a schedule.
 */
public class LoadScheduleEvent extends Event {
    /**
     * Signal-only event with no payload. NewScheduleController fires it before closing its dialog.
     */
    public static final EventType<LoadScheduleEvent> TYPE =
            new EventType(Event.ANY, "LoadScheduleEvent");

    /**
     * Construct the instance.
     */
    public LoadScheduleEvent() {
        super(TYPE);
    }

}
