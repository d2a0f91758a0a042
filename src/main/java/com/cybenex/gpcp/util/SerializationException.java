/*
 * Checked error raised when a profile or settings file fails to load or save.
 */
package com.cybenex.gpcp.util;

public class SerializationException extends Exception {

    public SerializationException(String msg) {
        super(msg);
    }

}
