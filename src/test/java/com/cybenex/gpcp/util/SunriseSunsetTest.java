/*
 * Checks SunriseSunset's seasonal results for Chicago: summer must rise earlier and set later than
 * winter, and two times must fall near known clock times.
 */
package com.cybenex.gpcp.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybenex.gpcp.model.ProgrammerSettings;

import java.util.Date;

import org.junit.jupiter.api.Test;

class SunriseSunsetTest {

    /**
     * Minutes after midnight from the Date's clock fields, e.g. 5:15 AM gives 5 × 60 + 15 = 315.
     */
    static int minutes(Date d) {
        return d.getHours() * 60 + d.getMinutes();
    }

    @Test
    void summerHasEarlierSunriseAndLaterSunsetThanWinter() {
        ProgrammerSettings settings = new ProgrammerSettings();
        settings.setTimeZoneId("America/Chicago");
        settings.setLatitude(41.88);
        settings.setLongitude(-87.63);

        SunriseSunset summer = SunriseSunset.getInstance(settings, "Summer");
        SunriseSunset winter = SunriseSunset.getInstance(settings, "Winter");
        assertTrue(minutes(summer.getSunrise()) < minutes(winter.getSunrise()));
        assertTrue(minutes(summer.getSunset()) > minutes(winter.getSunset()));
        // Chicago clock times, whatever zone the JVM runs in: summer sunrise about 5:15 AM (CDT),
        // winter sunset about 4:20 PM (CST).
        assertTrue(Math.abs(minutes(summer.getSunrise()) - (5 * 60 + 15)) < 15);
        // 16 × 60 + 22 = 982 minutes, 4:22 PM; since the difference must stay under 15, up to 14
        // minutes either way passes.
        assertTrue(Math.abs(minutes(winter.getSunset()) - (16 * 60 + 22)) < 15);
    }
}
