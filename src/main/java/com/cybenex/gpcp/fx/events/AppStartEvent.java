/*
 * Event of its own TYPE, a child of Event.ANY, carrying a boxed skip flag that may be null and is
 * only read back.
 */
package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An application start event.
 */
public class AppStartEvent extends Event {
    public static final EventType<AppStartEvent> TYPE =
            new EventType(Event.ANY, "AppStartEvent");
    final Boolean skip;

    /**
     * Construct the instance.
     */
    public AppStartEvent(Boolean skip) {
        super(TYPE);
        this.skip = skip;
    }

    public Boolean getSkip() {
        return skip;
    }

}
