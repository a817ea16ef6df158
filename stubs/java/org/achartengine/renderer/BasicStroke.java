package org.achartengine.renderer;

/**
 * Stand-in for AChartEngine's BasicStroke: the line style of a series.
 */
public class BasicStroke {

    /** The solid line. */
    public static final BasicStroke SOLID = new BasicStroke();
}
