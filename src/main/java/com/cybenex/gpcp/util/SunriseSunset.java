/*
 * Works out one day's official sunrise and sunset at the location and time zone held in
 * ProgrammerSettings, using the SunriseSunsetCalculator library. getInstance chooses the day and
 * hands it to the private constructor. The day is today, or June 21 or December 21 of the current
 * year for "Summer" or "Winter"; any other text keeps today. The constructor asks the calculator
 * about that date at noon in the settings' zone. It then passes each result through toClockTime,
 * which keeps only the hour and minute.
 */
package com.cybenex.gpcp.util;

import com.cybenex.gpcp.model.ProgrammerSettings;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sunrise and sunset at the settings' location for "Today", "Summer" (June 21, the earliest
 * sunrise) or "Winter" (December 21). The times are the local clock times in the settings' time
 * zone, carried as Dates whose getHours and getMinutes give that clock time.
 */
public class SunriseSunset {

    private final Date sunrise;
    private final Date sunset;

    private SunriseSunset(ProgrammerSettings settings, Calendar day) {
        TimeZone timeZone = TimeZone.getTimeZone(settings.getTimeZoneId());
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(
                new Location(settings.getLatitude(), settings.getLongitude()), timeZone);
        // The calculator reads the date from a calendar in the settings' zone. clear drops the
        // current time and milliseconds first, and noon sits well inside the day, so the requested
        // date is the one asked about.
        Calendar date = Calendar.getInstance(timeZone);
        date.clear();
        date.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 12, 0);
        sunrise = toClockTime(day, calculator.getOfficialSunriseCalendarForDate(date));
        sunset = toClockTime(day, calculator.getOfficialSunsetCalendarForDate(date));
    }

    public static SunriseSunset getInstance(ProgrammerSettings settings, String timeOfYear) {
        // A calendar in the default zone with today's date. For Summer or Winter only the month
        // and day change, so the year stays the current one.
        Calendar day = Calendar.getInstance();
        if ("Summer".equals(timeOfYear)) {
            day.set(Calendar.MONTH, Calendar.JUNE);
            day.set(Calendar.DAY_OF_MONTH, 21);
        } else if ("Winter".equals(timeOfYear)) {
            day.set(Calendar.MONTH, Calendar.DECEMBER);
            day.set(Calendar.DAY_OF_MONTH, 21);
        }
        return new SunriseSunset(settings, day);
    }

    /**
     * Year, month and day come from the cloned day, so the caller's calendar is left untouched;
     * only the hour and minute come from event. A Chicago sunrise at 05:16 gives day's date at
     * 05:16 in the JVM's default zone, seconds and milliseconds zero.
     */
    private static Date toClockTime(Calendar day, Calendar event) {
        Calendar clock = (Calendar) day.clone();
        clock.set(Calendar.HOUR_OF_DAY, event.get(Calendar.HOUR_OF_DAY));
        clock.set(Calendar.MINUTE, event.get(Calendar.MINUTE));
        clock.set(Calendar.SECOND, 0);
        clock.set(Calendar.MILLISECOND, 0);
        return clock.getTime();
    }

    public Date getSunrise() {
        return sunrise;
    }

    public Date getSunset() {
        return sunset;
    }
}
