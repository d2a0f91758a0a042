package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event carrying the answer of a yes/no dialog.
 */
public class YesNoDialogEvent extends Event {
    public static final EventType<YesNoDialogEvent> TYPE =
            new EventType(Event.ANY, "YesNoDialogEvent");
    /**
     * Boxed Boolean, so isYes may return null; unboxing a null answer throws NullPointerException.
     */
    private final Boolean yes;

    /**
     * Construct the YesNoDialogEvent instance.
     */
    public YesNoDialogEvent(Boolean yes) {
        super(TYPE);
        this.yes = yes;
    }

    public Boolean isYes() {
        return yes;
    }

}
