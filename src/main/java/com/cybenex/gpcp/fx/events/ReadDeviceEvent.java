package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event that requests reading the device.
 *
 */
public class ReadDeviceEvent extends Event {
    /**
     * Signal-only event with no payload.
     */
    public static final EventType<ReadDeviceEvent> TYPE =
            new EventType(Event.ANY, "ReadDeviceEvent");

    /**
     * Construct the instance.
     */
    public ReadDeviceEvent() {
        super(TYPE);
    }

}
