package com.cybenex.gpcp.model;

/**
 * Months in calendar order, then DISABLED. The ordinal is both the Calendar month and the byte the
 * device stores for the override season.
 */
public enum MonthType {
    JANUARY("January", 31),
    /**
     * 29 days, so the 29th can be picked in any year; nothing in this enum checks for a leap year.
     */
    FEBRUARY("February", 29),
    MARCH("March", 31),
    APRIL("April", 30),
    MAY("May", 31),
    JUNE("June", 30),
    JULY("July", 31),
    AUGUST("August", 31),
    SEPTEMBER("September", 30),
    OCTOBER("October", 31),
    NOVEMBER("November", 30),
    DECEMBER("December", 31),
    /**
     * Must stay last so the twelve months keep their Calendar ordinals. Its one-day length forces
     * any day tied to it to 1.
     */
    DISABLED("Disabled", 1);

    private final String monthName;
    private final int daysInMonth;

    private MonthType(String monthName, int daysInMonth) {
        this.monthName = monthName;
        this.daysInMonth = daysInMonth;
    }

    /**
     * Matches the name that toString gives; unknown text gives null.
     */
    public static MonthType getByMonthName(String monthName) {
        for (MonthType m : MonthType.values()) {
            if (m.monthName.equals(monthName)) {
                return m;
            }
        }
        // Callers must handle null.
        return null;
    }

    public int getDaysInMonth() {
        return daysInMonth;
    }

    @Override
    public String toString() {
        return monthName;
    }
}
