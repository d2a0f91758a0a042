/*
 * Identifies each page: the main page, the default schedule and the seven weekday schedules.
 */
package com.cybenex.gpcp.fx;

public enum PageType {
	MAIN_PAGE,
	DEFAULT_SCHEDULE,
	MONDAY_SCHEDULE,
	TUESDAY_SCHEDULE,
	WEDNESDAY_SCHEDULE,
	THURSDAY_SCHEDULE,
	FRIDAY_SCHEDULE,
	SATURDAY_SCHEDULE,
	SUNDAY_SCHEDULE
}
