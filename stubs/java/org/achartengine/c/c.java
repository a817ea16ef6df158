package org.achartengine.c;

/**
 * Stand-in for AChartEngine's SimpleSeriesRenderer (c): the colour of one pie slice. A pie has no
 * lines, so the stroke and the other switch change nothing.
 */
public class c {

    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void aE(boolean value) {
    }

    /** setStroke(stroke) */
    public void a(a_2 stroke) {
    }
}
