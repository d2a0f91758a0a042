/*
 * Lists sixteen zones, each pairing a display label with an offset value from 0 to 15; for values
 * 1 to 15 the label shows it as GMT-n. getByDescription matches labels exactly and getByTZValue
 * matches offsets. Both fall back to TZ_0 ("GMT") when nothing matches.
 */
package com.cybenex.gpcp.model;

public enum TimezoneType {
    TZ_0("GMT",0),
    TZ_1("CVT (GMT-1)",1),
    TZ_2("BRST (GMT-2)",2),
    TZ_3("ART (GMT-3)",3),
    TZ_4("AST (GMT-4)", 4),
    TZ_5("EST (GMT-5)",5),
    TZ_6("CST (GMT-6)",6),
    TZ_7("MST (GMT-7)",7),
    TZ_8("PST (GMT-8)",8),
    TZ_9("AKST (GMT-9)",9),
    TZ_10("HAST (GMT-10)",10),
    TZ_11("GMT-11",11),
    TZ_12("GMT-12",12),
    TZ_13("GMT-13",13),
    TZ_14("GMT-14",14),
    TZ_15("GMT-15",15);

    String description;
    int tzValue;

    private TimezoneType(String description, int tzValue){
        this.description = description;
        this.tzValue = tzValue;
    }

    /**
     * d must not be null, as d.equals is called on it.
     */
    static public TimezoneType getByDescription(String d){
        for(TimezoneType t : TimezoneType.values()){
            if(d.equals(t.getDescription()))
                return t;
        }
        return TimezoneType.values()[0];
    }

    static public TimezoneType getByTZValue(int tzValue){
        for(TimezoneType t : TimezoneType.values()){
            if(tzValue == t.getTzValue())
                return t;
        }
        return TimezoneType.values()[0];
    }

    public String getDescription() {
        return description;
    }

    public int getTzValue() {
        return tzValue;
    }

    @Override
    public String toString() {
        return description;
    }
}
