/*
 * Maps the eleven dim levels, from 10 down to 0, to the display labels that toString returns. Both
 * static lookups scan the constants in order and fall back to DIM_OFF when nothing matches.
 */
package com.cybenex.gpcp.model;

public enum DimType {
    DIM_FULL("10.0v-On",10),
    DIM_9("9.0v",9),
    DIM_8("8.0v",8),
    DIM_7("7.0v",7),
    DIM_6("6.0v",6),
    DIM_5("5.0v",5),
    DIM_4("4.0v",4),
    DIM_3("3.0v",3),
    DIM_2("2.0v",2),
    DIM_1("1.0v",1),
    DIM_OFF("Off",0);
    private String description;
    private int dimLevel;

    private DimType(String description, int dimLevel){
        this.description = description;
        this.dimLevel = dimLevel;
    }

    /**
     * The byte widens to int before comparing, so any value outside 0–10, such as 11 or -1, yields
     * DIM_OFF.
     */
    public static DimType byValue(byte value) {
        for (DimType dt: DimType.values()) {
            if (dt.dimLevel == value) {
                return dt;
            }
        }
        return DimType.DIM_OFF;
    }

    /**
     * d must not be null, since d.equals is called on it; an unmatched label yields DIM_OFF.
     */
    public static DimType valueOfDescription(String d) {
        for (DimType dt: DimType.values()) {
            if (d.equals(dt.getDescription())) {
                return dt;
            }
        }
        return DimType.DIM_OFF;
    }

    public String getDescription() {
        return description;
    }

    public int getDimLevel() {
        return dimLevel;
    }

    @Override
    public String toString() {
        return description;
    }
}
