/*
 * Kinds of Schedule; new ones start at DEFAULT.
 */
package com.cybenex.gpcp.model;

public enum ScheduleType {
    DUSK_TO_DAWN,
    CUSTOM,
    DISABLE,
    DEFAULT
}
