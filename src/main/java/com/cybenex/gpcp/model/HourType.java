/*
 * Lists the 24 clock hours from noon through 11 AM, plus DISABLED, each with a display label and
 * an hour value. The declared order follows the noon-based clock that CustomEvent uses. Both
 * lookups scan in declared order and fall back to the first constant, HR12PM, when nothing
 * matches.
 */
package com.cybenex.gpcp.model;

public enum HourType {
    HR12PM("12 PM(Noon)",12),
    HR1PM("1 PM",13),
    HR2PM("2 PM", 14),
    HR3PM("3 PM",15),
    HR4PM("4 PM",16),
    HR5PM("5 PM",17),
    HR6PM("6 PM",18),
    HR7PM("7 PM",19),
    HR8PM("8 PM",20),
    HR9PM("9 PM",21),
    HR10PM("10 PM",22),
    HR11PM("11 PM",23),
    HR12AM("12 AM(Midnight)",0),
    HR1AM("1 AM",1),
    HR2AM("2 AM",2),
    HR3AM("3 AM",3),
    HR4AM("4 AM",4),
    HR5AM("5 AM",5),
    HR6AM("6 AM",6),
    HR7AM("7 AM",7),
    HR8AM("8 AM",8),
    HR9AM("9 AM",9),
    HR10AM("10 AM",10),
    HR11AM("11 AM",11),
    DISABLED("Disabled", 0xfa);

    String description;
    int hourValue;

    private HourType(String description, int hourValue){
        this.description = description;
        this.hourValue = hourValue;
    }

    static public HourType getByDescription(String d){
        for(HourType t : HourType.values()){
            if(d.equals(t.getDescription()))
                return t;
        }
        return HourType.values()[0];
    }

    static public HourType byValue(int value){
        for(HourType t : HourType.values()){
            if(value == t.getHourValue())
                return t;
        }
        return HourType.values()[0];
    }

    public String getDescription() {
        return description;
    }

    public int getHourValue() {
        return hourValue;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Puts the zero-padded minute at the label's space, then adds a space before the parenthesis:
     * HR12PM with 5 gives "12:05 PM (Noon)". DISABLED's label has no space, so it comes back
     * unchanged.
     */
    public String toString(int minute) {
        String min = minute + "";
        if(min.length() < 2)
            min = "0" + min;
        return description.replace(" ", ":" + min + " ").replace("(", " (");
    }
}
