/*
 * Names the default entry and the seven weekdays, each carrying a byte pair read through getMemLoc
 * and getDuskDimLoc, plus a capitalised display name from toString.
 */
package com.cybenex.gpcp.model;

public enum ScheduleDayType {

    /**
     * For the weekdays the second byte is the first plus 0x0e, such as 0x20 and 0x2e for MONDAY;
     * DEFAULT pairs 0x10 with 0x0e instead.
     */
    DEFAULT((byte)0x10,(byte)0x0e),
    MONDAY((byte)0x20,(byte)0x2e),
    TUESDAY((byte)0x30,(byte)0x3e),
    WEDNESDAY((byte)0x40,(byte)0x4e),
    THURSDAY((byte)0x50,(byte)0x5e),
    FRIDAY((byte)0x60,(byte)0x6e),
    SATURDAY((byte)0x70,(byte)0x7e),
    /**
     * 0x80 and 0x8e do not fit a signed byte, so SUNDAY's getters return negative bytes; mask with
     * 0xFF for the unsigned value.
     */
    SUNDAY((byte)0x80,(byte)0x8e);


    final byte memLoc;

    final byte duskDimLoc;

    ScheduleDayType() {
        this.memLoc = 0x10;
        this.duskDimLoc = 0x0e;
    }

    ScheduleDayType(byte memLoc, byte duskDimLoc) {
        this.memLoc = memLoc;
        this.duskDimLoc = duskDimLoc;
    }

    public byte getMemLoc() {
        return memLoc;
    }

    public byte getDuskDimLoc() {
        return duskDimLoc;
    }

    @Override
    public String toString() {
        switch (this) {
            case DEFAULT:
                return "Default";
            case MONDAY:
                return "Monday";
            case TUESDAY:
                return "Tuesday";
            case WEDNESDAY:
                return "Wednesday";
            case THURSDAY:
                return "Thursday";
            case FRIDAY:
                return "Friday";
            case SATURDAY:
                return "Saturday";
            case SUNDAY:
                return "Sunday";
        }
        return null;
    }
}
