/*
 * Pairs a time with a dim level and dusk and dawn flags. Points order by time alone, so two points
 * at the same time compare as 0 whatever their dim level or flags.
 */
package com.cybenex.gpcp.model;

public class GraphPoint implements Comparable<GraphPoint> {
    final Long time;
    final int dim;

    boolean isDusk;
    boolean isDawn;

    public GraphPoint(Long time, int dim, boolean isDusk, boolean isDawn) {
        this.time = time;
        this.dim = dim;
        this.isDusk = isDusk;
        this.isDawn = isDawn;
    }

    public Long getTime(){
        return time;
    }

    public int getDim() {
        return dim;
    }

    public boolean isDusk() {
        return isDusk;
    }

    public boolean isDawn() {
        return isDawn;
    }

    @Override
    public int compareTo(GraphPoint o) {
        return time.compareTo(o.getTime());
    }
}
