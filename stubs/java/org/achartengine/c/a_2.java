package org.achartengine.c;

/**
 * Stand-in for AChartEngine's BasicStroke (a_2): the line style of a series.
 */
public class a_2 {

    /** The solid line. */
    public static final a_2 agz = new a_2();
}
