package org.achartengine;

import android.content.Context;

/**
 * Stand-in for AChartEngine's ChartFactory (a_2).
 */
public class a_2 {

    /** getPieChartView(context, dataset, renderer) */
    public static GraphicalView a(Context context, org.achartengine.b.a_2 dataset, org.achartengine.c.b renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
