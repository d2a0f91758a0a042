/*
 * Holds a whole programmer configuration as a JAXB root element: time zone, daylight-saving and
 * self-test flags, eight Schedule objects, a SystemOverride date range, an identity string and a
 * seven-day flag. The constructor sets every field: EST, DST on, the first schedule DUSK_TO_DAWN,
 * and identity "GPSD", which isDimmable treats as the only dimmable identity. Getters return the
 * live array and objects, so edits made through them change the profile in place. equals and
 * hashCode both use the same seven fields and nest into Schedule and SystemOverride.
 */
package com.cybenex.gpcp.model;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ProgrammerProfile {

    private TimezoneType timeZone;
    private boolean dstEnable;

    private boolean selfTest;

    private Schedule[] schedules;

    private SystemOverride systemOverride;

    private String identity;

    private boolean enableSevenDay;

    public ProgrammerProfile(){
        timeZone = TimezoneType.TZ_5;
        dstEnable = true;
        schedules = new Schedule[8];
        selfTest = false;
        // Each slot gets its own Schedule, so no slot starts null; only slot 0 then departs from
        // the Schedule defaults.
        for(int i=0;i<8;i++){
            schedules[i] = new Schedule();
        }
        schedules[0].setScheduleType(ScheduleType.DUSK_TO_DAWN);
        systemOverride = new SystemOverride();
        identity = "GPSD";
        enableSevenDay = false;
    }

    public TimezoneType getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimezoneType timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isDstEnable() {
        return dstEnable;
    }

    public void setDstEnable(boolean dstEnable) {
        this.dstEnable = dstEnable;
    }

    public Schedule[] getSchedules() {
        return schedules;
    }

    public void setSchedules(Schedule[] schedules) {
        this.schedules = schedules;
    }

    public SystemOverride getSystemOverride() {
        return systemOverride;
    }

    public void setSystemOverride(SystemOverride systemOverride) {
        this.systemOverride = systemOverride;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * Reads the ten bytes at indexes 4 through 13 of gps and trims the decoded text. A null array,
     * or one shorter than 14 bytes, throws inside the try, and identity becomes the empty string.
     */
    public void setIdentity(byte[] gps) {
        try {
            byte[] type = new byte[10];
            for (int i = 0; i < 10; i++) {
                type[i] = gps[i + 4];
            }
            this.identity = new String(type, "UTF-8").trim();
        }catch(Exception ex){
            this.identity = "";
        }
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public boolean isEnableSevenDay() {
        return enableSevenDay;
    }

    public void setEnableSevenDay(boolean enableSevenDay) {
        this.enableSevenDay = enableSevenDay;
    }

    public boolean isDimmable(){
        return this.identity != null && "GPSD".equals(this.identity);
    }

    public boolean isSelfTest() {
        return selfTest;
    }

    public void setSelfTest(boolean selfTest) {
        this.selfTest = selfTest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProgrammerProfile that = (ProgrammerProfile) o;

        if (dstEnable != that.dstEnable) return false;
        if (enableSevenDay != that.enableSevenDay) return false;
        if (selfTest != that.selfTest) return false;
        if (identity != null ? !identity.equals(that.identity) : that.identity != null) return false;
        // Arrays.equals compares the schedules slot by slot through Schedule.equals, so order
        // matters, and two null arrays count as equal.
        if (!Arrays.equals(schedules, that.schedules)) return false;
        if (systemOverride != null ? !systemOverride.equals(that.systemOverride) : that.systemOverride != null)
            return false;
        if (timeZone != that.timeZone) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = timeZone != null ? timeZone.hashCode() : 0;
        result = 31 * result + (dstEnable ? 1 : 0);
        result = 31 * result + (schedules != null ? Arrays.hashCode(schedules) : 0);
        result = 31 * result + (systemOverride != null ? systemOverride.hashCode() : 0);
        result = 31 * result + (identity != null ? identity.hashCode() : 0);
        result = 31 * result + (enableSevenDay ? 1 : 0);
        result = 31 * result + (selfTest ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ProgrammerProfile{" +
                "timeZone=" + timeZone +
                ", dstEnable=" + dstEnable +
                ", schedules=" + Arrays.toString(schedules) +
                ", systemOverride=" + systemOverride +
                ", identity='" + identity + '\'' +
                ", enableSevenDay=" + enableSevenDay +
                '}';
    }
}
