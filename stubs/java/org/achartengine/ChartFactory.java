package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Stand-in for AChartEngine's ChartFactory.
 */
public class ChartFactory {

    public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        // No checks here, unlike AChartEngine, which throws IllegalArgumentException for a null
        // argument or unequal slice and renderer counts.
        return new GraphicalView(context, dataset, renderer);
    }
}
