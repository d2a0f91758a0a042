/*
 * Event with one type under Event.ANY, fired by ChangeDialogController when its window closes.
 */
package com.cybenex.gpcp.fx;

import javafx.event.Event;
import javafx.event.EventType;

public class ReadWriteEvent extends Event {

    public static final EventType<ReadWriteEvent> TYPE =
            new EventType(ANY, "ReadWriteEvent");

    public ReadWriteEvent(){
        super(TYPE);
    }
}
