/*
 * Checks that SystemOverride keeps each day within its month's length. The day starts at 1. A
 * start day of 31 becomes 30 when the month changes to April. An end day of 31 in February becomes
 * 29, FEBRUARY's length in MonthType. DISABLED, one day long, forces the day back to 1.
 */
package com.cybenex.gpcp.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SystemOverrideTest {

    @Test
    void dayIsClampedToTheMonthsLength() {
        SystemOverride override = new SystemOverride();
        assertEquals(1, override.getStartDay());

        override.setStartMonth(MonthType.JANUARY);
        override.setStartDay(31);
        override.setStartMonth(MonthType.APRIL);
        assertEquals(30, override.getStartDay());

        override.setEndMonth(MonthType.FEBRUARY);
        override.setEndDay(31);
        assertEquals(29, override.getEndDay());
        override.setEndMonth(MonthType.DISABLED);
        assertEquals(1, override.getEndDay());
    }
}
