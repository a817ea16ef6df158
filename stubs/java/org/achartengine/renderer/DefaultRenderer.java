package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AChartEngine's DefaultRenderer: the slice renderers and the background. The
 * stand-in chart draws no labels or legend and takes no touches, so the seven display and
 * interaction switches change nothing.
 */
public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();

    private int backgroundColor;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void ax(boolean value) {
    }

    public void ay(boolean value) {
    }

    public void az(boolean value) {
    }

    public void aA(boolean value) {
    }

    public void aB(boolean value) {
    }

    public void aC(boolean value) {
    }

    public void aD(boolean value) {
    }
}
