/*
 * Holds a range from a start month and day to an end month and day, starting at DISABLED 1 to
 * DISABLED 1. The day getters clamp the stored day to the month's getDaysInMonth and write the
 * clamped value back, so a read can change the object. A start and end that match in both month
 * and day make isEnabled false.
 */
package com.cybenex.gpcp.model;

public class SystemOverride {
    private MonthType startMonth;
    private int startDay;
    private MonthType endMonth;
    private int endDay;

    public SystemOverride() {
        this.startMonth = MonthType.DISABLED;
        this.startDay = 1;
        this.endMonth = MonthType.DISABLED;
        this.endDay = 1;
    }

    public MonthType getStartMonth() {
        return this.startMonth;
    }

    public void setStartMonth(MonthType startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartDay() {
        // Example: a stored startDay of 31 in a month reporting 30 days returns 30 and keeps 30.
        // The month must be set, since a null month throws here.
        if(startDay > startMonth.getDaysInMonth()){
            startDay = startMonth.getDaysInMonth();
        }
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public MonthType getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(MonthType endMonth) {
        this.endMonth = endMonth;
    }

    public int getEndDay() {
        if(endDay > endMonth.getDaysInMonth()){
            endDay = endMonth.getDaysInMonth();
        }
        return endDay;
    }

    public void setEndDay(int endDay) {
        this.endDay = endDay;
    }

    /**
     * Equal start and end, as the constructor leaves them, count as off.
     */
    private boolean isEnabled(){
        return startDay != endDay || startMonth != endMonth;
    }

    private void disable(){
        this.startMonth = MonthType.JANUARY;
        this.startDay = 1;
        this.endMonth = MonthType.JANUARY;
        this.endDay = 1;
    }

    private void enable(){
        this.startMonth = MonthType.JANUARY;
        this.startDay = 1;
        this.endMonth = MonthType.JANUARY;
        this.endDay = 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SystemOverride that = (SystemOverride) o;
        // Compares the raw stored days, so two overrides that clamp to the same day compare
        // unequal until a getter has clamped both.
        if (endDay != that.endDay) return false;
        if (startDay != that.startDay) return false;
        if (endMonth != that.endMonth) return false;
        return startMonth == that.startMonth;
    }

    @Override
    public int hashCode() {
        int result = startMonth != null ? startMonth.hashCode() : 0;
        result = 31 * result + startDay;
        result = 31 * result + (endMonth != null ? endMonth.hashCode() : 0);
        result = 31 * result + endDay;
        return result;
    }

    @Override
    public String toString() {
        return "SystemOverride{" +
                ", startMonth=" + startMonth +
                ", startDay=" + startDay +
                ", endMonth=" + endMonth +
                ", endDay=" + endDay +
                '}';
    }
}
