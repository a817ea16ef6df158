package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AChartEngine's CategorySeries (a_2): the values of a pie, one slice each. The
 * stand-in chart draws no labels, so the title and category names are not kept.
 */
public class a_2 {

    private final List<Double> values = new ArrayList<>();

    public a_2(String title) {
    }

    /** add(category, value) */
    public void a(String category, double value) {
        values.add(value);
    }

    public int getItemCount() {
        return values.size();
    }

    public double getValue(int index) {
        return values.get(index);
    }
}
