package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that requests writing to the device.
 *
 */
public class WriteDeviceEvent extends Event {
    /**
     * Signal-only event with no payload.
     */
    public static final EventType<WriteDeviceEvent> TYPE =
            new EventType(Event.ANY, "WriteDeviceEvent");

    /**
     * Construct the instance.
     */
    public WriteDeviceEvent() {
        super(TYPE);
    }

}
