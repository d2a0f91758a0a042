package com.cybenex.gpcp.model;

import java.util.TimeZone;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The programmer's own settings, saved by SerializationUtil as ProgrammerSettings.xml in the
 * working folder: the last serial port that answered, and the location used for sunrise and
 * sunset.
 */
@XmlRootElement
public class ProgrammerSettings {

    private String lastComPort;

    /**
     * This is the machine's zone when no settings file exists. A loaded file replaces it only if
     * the file holds the element.
     */
    private String timeZoneId = TimeZone.getDefault().getID();

    /**
     * Degrees, with west negative (-87.63 in the schedule test). Both start at 0, a real place, so
     * there is no "not set" value.
     */
    private double latitude;

    private double longitude;

    /**
     * True so the getting-started dialog shows until the user ticks its box to hide it.
     */
    private boolean showGettingStarted = true;

    public String getLastComPort() {
        return lastComPort;
    }

    public void setLastComPort(String lastComPort) {
        this.lastComPort = lastComPort;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isShowGettingStarted() {
        return showGettingStarted;
    }

    public void setShowGettingStarted(boolean showGettingStarted) {
        this.showGettingStarted = showGettingStarted;
    }
}
