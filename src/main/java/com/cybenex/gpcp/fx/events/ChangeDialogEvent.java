package com.cybenex.gpcp.fx.events;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * An event from the change dialog, carrying whether saving was confirmed.
 */
public class ChangeDialogEvent extends Event {
    /**
     * Child of Event.ANY, so handlers registered for ANY also receive this event.
     */
    public static final EventType<ChangeDialogEvent> TYPE =
            new EventType(Event.ANY, "ChangeDialogEvent");
    /**
     * Boxed Boolean, so it may be null.
     */
    private final Boolean confirmSave;

    /**
     * Construct the ChangeDialogEvent instance.
     */
    public ChangeDialogEvent(Boolean confirmSave) {
        super(TYPE);
        this.confirmSave = confirmSave;
    }

    public Boolean getConfirmSave() {
        return confirmSave;
    }


}
