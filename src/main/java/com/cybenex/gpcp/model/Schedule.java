/*
 * Holds one lighting schedule: its type, whether the light turns on at dusk and off at dawn, the
 * dim level used at dusk, and an array of custom events. A new Schedule has type DEFAULT, both
 * flags false, DIM_FULL at dusk, and four events at DISABLED, minute 0, DIM_OFF. equals, hashCode
 * and toString cover the same five fields, with the event array compared and hashed element by
 * element.
 */
package com.cybenex.gpcp.model;

import java.util.Arrays;

public class Schedule {
    /**
     * Package-private, and setCustomEvents can replace it with an array of any length or with
     * null; only the constructor fixes it at four entries.
     */
    CustomEvent[] customEvents;
    private ScheduleType scheduleType;
    private boolean lightOnAtDusk;
    private boolean lightOffAtDawn;
    private DimType duskDimType;

    public Schedule(){
        customEvents = new CustomEvent[4];
        scheduleType = ScheduleType.DEFAULT;
        lightOnAtDusk = false;
        lightOffAtDawn = false;
        duskDimType = DimType.DIM_FULL;
        for(int i = 0; i< 4; i++){
            customEvents[i] = new CustomEvent();
        }
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(ScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    public boolean isLightOnAtDusk() {
        return lightOnAtDusk;
    }

    public void setLightOnAtDusk(boolean lightOnAtDusk) {
        this.lightOnAtDusk = lightOnAtDusk;
    }

    public boolean isLightOffAtDawn() {
        return lightOffAtDawn;
    }

    public void setLightOffAtDawn(boolean lightOffAtDawn) {
        this.lightOffAtDawn = lightOffAtDawn;
    }

    /**
     * Returns the live array, so changing an event's fields through it changes this schedule and
     * its equality.
     */
    public CustomEvent[] getCustomEvents() {
        return customEvents;
    }

    public void setCustomEvents(CustomEvent[] customEvents) {
        this.customEvents = customEvents;
    }

    public DimType getDuskDimType() {
        return duskDimType;
    }

    public void setDuskDimType(DimType duskDimType) {
        this.duskDimType = duskDimType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Schedule that = (Schedule) o;

        if (lightOnAtDusk != that.lightOnAtDusk) return false;
        if (lightOffAtDawn != that.lightOffAtDawn) return false;
        if (!Arrays.equals(customEvents, that.customEvents)) return false;
        if (scheduleType != that.scheduleType) return false;
        return duskDimType == that.duskDimType;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode returns 0 for a null array, so a null event array hashes the same way
        // the other null fields do.
        int result = Arrays.hashCode(customEvents);
        result = 31 * result + (scheduleType != null ? scheduleType.hashCode() : 0);
        result = 31 * result + (lightOnAtDusk ? 1 : 0);
        result = 31 * result + (lightOffAtDawn ? 1 : 0);
        result = 31 * result + (duskDimType != null ? duskDimType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Schedule{" +
                "customEvents=" + Arrays.toString(customEvents) +
                ", scheduleType=" + scheduleType +
                ", lightOnAtDusk=" + lightOnAtDusk +
                ", lightOffAtDawn=" + lightOffAtDawn +
                ", duskDimType=" + duskDimType +
                '}';
    }
}
