/*
 * Models one timed lighting step: an hour, a minute and a dim level to switch to, defaulting to
 * DISABLED at minute 0 with DIM_OFF. compareTo and isBefore share one clock that starts at noon,
 * adding 24 to hours 0–11 so evening events sort before the early-morning ones of the same night.
 * getReportString formats the event through HourType.toString(int) and DimType's description.
 */
package com.cybenex.gpcp.model;

public class CustomEvent implements Comparable<CustomEvent>{

	HourType hour = HourType.DISABLED;
	Integer min = 0;
	DimType mode = DimType.DIM_OFF;
	
	public CustomEvent(){
		this.hour = HourType.DISABLED;
		this.min = 0;
		this.mode = DimType.DIM_OFF;
	}
	
	public HourType getHour() {
		return hour;
	}
	public void setHour(HourType hour) {
		this.hour = hour;
	}
	public int getMin() {
		return min;
	}
	public void setMin(int min) {
		this.min = min;
	}
	public DimType getMode() {
		return mode;
	}
	public void setMode(DimType mode) {
		this.mode = mode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CustomEvent that = (CustomEvent) o;

		if (hour != that.hour) return false;
		if (min != null ? !min.equals(that.min) : that.min != null) return false;
		if (mode != that.mode) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = hour != null ? hour.hashCode() : 0;
		result = 31 * result + (min != null ? min.hashCode() : 0);
		result = 31 * result + (mode != null ? mode.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "CustomEvent{" +
				"hour=" + hour +
				", min=" + min +
				", mode=" + mode +
				'}';
	}

	/**
	 * Example: 11 PM (23) against 1 AM (1+24=25) gives a negative result, so 11 PM comes first.
	 * DISABLED's value is far above 35, so it sorts after every real hour. Minutes decide only
	 * when the hours match.
	 */
	@Override
	public int compareTo(CustomEvent o) {
		//Hours before noon belong to the next day, so the order starts at noon
		if(hour != o.hour){
			Integer adjThis = hour.getHourValue();
			Integer adjThat = o.hour.getHourValue();
			if(adjThis < 12)
				adjThis += 24;
			if(adjThat < 12)
				adjThat += 24;
			return adjThis.compareTo(adjThat);
		}else{
			return min.compareTo(o.min);
		}
	}

	/**
	 * Uses the same noon-based clock as compareTo, with thatHour taken as 0–23. An event at 1 AM,
	 * minute 30, checked against 23:00 compares 25 to 23 and returns false.
	 */
	public boolean isBefore(int thatHour, int thatMin){
		Integer thisHour = hour.getHourValue();
		if(thisHour < 12)
			thisHour += 24;
		if(thatHour < 12)
			thatHour += 24;
		return thisHour < thatHour ||
				(thatHour == thisHour && min < thatMin);
	}

	public String getReportString(){
		//Will dim to 4.0v at 12:00 AM (Midnight)
		//Will turn off at 12:11 AM (Midnight)
		if(mode == DimType.DIM_OFF)
			return "Will turn off at " + hour.toString(min);
		else
			return "Will dim to " + mode + " at " + hour.toString(min);
	}
}
