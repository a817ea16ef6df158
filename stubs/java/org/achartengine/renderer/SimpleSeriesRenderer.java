package org.achartengine.renderer;

/**
 * Stand-in for AChartEngine's SimpleSeriesRenderer: the colour of one pie slice. A pie has no
 * lines, so the stroke and the other switch change nothing.
 */
public class SimpleSeriesRenderer {

    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void aE(boolean value) {
    }

    public void setStroke(BasicStroke stroke) {
    }
}
