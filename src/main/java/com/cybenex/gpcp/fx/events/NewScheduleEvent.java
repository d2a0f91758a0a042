/*
 * Requests a new schedule, carrying whether it should be dimmable; the flag is boxed and may in
 * principle be null.
 */
package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that requests a new schedule.
 */
public class NewScheduleEvent extends Event {
    public static final EventType<NewScheduleEvent> TYPE =
            new EventType(Event.ANY, "NewScheduleEvent");
    private final Boolean dimmable;

    /**
     * Construct the instance.
     */
    public NewScheduleEvent(Boolean dimmable) {
        super(TYPE);
        this.dimmable = dimmable;
    }

    public Boolean getDimmable() {
        return dimmable;
    }

}
