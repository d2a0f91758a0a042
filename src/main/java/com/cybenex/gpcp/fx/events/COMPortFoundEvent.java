package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that indicates that a COM port has been found.
 *
 */
public class COMPortFoundEvent extends Event {
    /**
     * Signal-only event. It carries no data beyond its type.
     */
    public static final EventType<COMPortFoundEvent> TYPE =
            new EventType(Event.ANY, "COMPortFoundEvent");

    /**
     * Construct the instance.
     */
    public COMPortFoundEvent() {
        super(TYPE);
    }

}
