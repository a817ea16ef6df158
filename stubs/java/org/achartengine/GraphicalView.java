package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Stand-in for AChartEngine's GraphicalView, drawing a pie chart: one slice per value, in its
 * renderer's colour, over the background colour. Without a size from its layout it takes 64 dp
 * square.
 */
public class GraphicalView extends View {

    private final CategorySeries dataset;

    private final DefaultRenderer renderer;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF oval = new RectF();

    GraphicalView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.getBackgroundColor());
        double total = 0;
        for (int n = 0; n < dataset.getItemCount(); n++) {
            total += dataset.getValue(n);
        }
        if (total <= 0) {
            return;
        }
        float diameter = Math.min(getWidth(), getHeight());
        oval.set((getWidth() - diameter) / 2, (getHeight() - diameter) / 2, (getWidth() + diameter) / 2, (getHeight() + diameter) / 2);
        float start = -90;
        for (int n = 0; n < dataset.getItemCount(); n++) {
            float sweep = (float) (360 * dataset.getValue(n) / total);
            // Renderers repeat in turn here when there are fewer than slices, whereas
            // AChartEngine's pie takes the renderer at the slice's own index.
            paint.setColor(renderer.getSeriesRendererAt(n % renderer.getSeriesRendererCount()).getColor());
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
