/*
 * Reports which start-up choice the user picked, as one of the nested enum's values, through a
 * dedicated event type.
 */
package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * User dialog selection event.
 */
public class GettingStartedEvent extends Event {
    public static final EventType<GettingStartedEvent> TYPE =
            new EventType(Event.ANY, "GettingStartedEvent");
    private final GettingStartedType gettingStartedType;

    /**
     * Construct the instance.
     */
    public GettingStartedEvent(GettingStartedType gettingStartedType) {
        super(TYPE);
        this.gettingStartedType = gettingStartedType;
    }

    public GettingStartedType getGettingStartedType() {
        return gettingStartedType;
    }

    /**
     * Only the three choice buttons fire these; closing the dialog fires none.
     */
    public static enum GettingStartedType {
        NEW, READ, OPEN;
    }

}
