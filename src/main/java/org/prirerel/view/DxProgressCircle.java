/*
 * A circular progress view configured from styled attributes that measures to its diameter plus
 * padding. Centred in the padded area, it draws a double-bordered ring and a pie sector that runs
 * clockwise from the top in proportion to progress over max. When the view is enabled, it also
 * draws a glowing knob at the sector's tip. Inside the ring it shows the primary text, or, when
 * enabled and that text is empty, a whole percentage with a smaller percent sign, and it shows the
 * secondary text below. The disabled colors replace the normal ones when the view is disabled.
 */
package org.prirerel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import org.prirerel.smartmapsoffline.R;

/**
 * Draw a circular pie showing progress percentage view.
 */
public class DxProgressCircle extends DxBaseProgressView {
    private float borderWidth;
    private int disabledPrimaryTextColor;
    private int disabledProgressColor;
    private int disabledRingColor;
    private int disabledSecondaryTextColor;
    private float diameter;
    private Paint auxPaint;
    private Paint gradientPaint;
    private Paint labelPaint;
    private Paint strokePaint;
    private Paint valuePaint;
    private float ringWidth;
    private int primaryTextColor;
    private int progressColor;
    private int ringColor;
    private int secondaryTextColor;
    private float secondaryTextSize;

    public DxProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // get metrics for sizing
        float density = getResources().getDisplayMetrics().density;
        TypedArray config = context.obtainStyledAttributes(attrs, R.styleable.Progress);
        // attribute read
        max = config.getInteger(R.styleable.Progress_maxProgress, 100);
        progress = config.getInteger(R.styleable.Progress_progress, 0);
        // Defaults scale with density: at density 2 the diameter is 400 px, the ring 8% of it (32
        // px), the border 4 px and the secondary text 35% of it (140 px).
        diameter = config.getDimension(R.styleable.Progress_diameter, density * 200);
        ringWidth = config.getDimension(R.styleable.Progress_ringWidth, diameter * 0.08f);
        borderWidth = config.getDimension(R.styleable.Progress_borderWidth, density * 2);
        secondaryTextSize = config.getDimension(R.styleable.Progress_secondaryTextSize, diameter * 0.7f / 2);
        ringColor = config.getColor(R.styleable.Progress_ringColor, Color.GRAY);
        progressColor = config.getColor(R.styleable.Progress_progressColor, Color.WHITE);
        disabledRingColor = config.getColor(R.styleable.Progress_disabledRingColor, Color.DKGRAY);
        disabledProgressColor = config.getColor(R.styleable.Progress_disabledProgressColor, Color.GRAY);
        primaryTextColor = config.getColor(R.styleable.Progress_primaryTextColor, Color.GRAY);
        secondaryTextColor = config.getColor(R.styleable.Progress_secondaryTextColor, Color.GRAY);
        disabledPrimaryTextColor = config.getColor(R.styleable.Progress_disabledPrimaryTextColor, Color.GRAY);
        disabledSecondaryTextColor = config.getColor(R.styleable.Progress_disabledSecondaryTextColor, Color.GRAY);
        config.recycle();
        initPaints();
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int specHeight = MeasureSpec.getSize(measureSpec);
        // With a 400 px diameter and 10 px top and bottom padding: EXACTLY 300 gives 300, AT_MOST
        // 300 gives 300, AT_MOST 500 gives 420 and UNSPECIFIED gives 420.
        if (mode == MeasureSpec.EXACTLY) {
            // This was what the user requested.
            return specHeight;
        } else if (mode == MeasureSpec.AT_MOST) {
            // This is an upper bound.
            return Math.min((int) diameter + getPaddingTop() + getPaddingBottom(), specHeight);
        } else {
            return (int) diameter + getPaddingTop() + getPaddingBottom();
        }
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int specWidth = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // we were told how big to be
            return specWidth;
        } else if (mode == MeasureSpec.AT_MOST) {
            return Math.min((int) diameter + getPaddingLeft() + getPaddingRight(), specWidth);
        } else {
            // assume
            return (int) diameter + getPaddingLeft() + getPaddingRight();
        }
    }

    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(borderWidth);

        gradientPaint = new Paint();
        gradientPaint.setAntiAlias(true);
        gradientPaint.setDither(true);

        auxPaint = new Paint();
        auxPaint.setAntiAlias(true);
        auxPaint.setDither(true);

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(Typeface.DEFAULT);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(secondaryTextSize);
        labelPaint.setTypeface(Typeface.DEFAULT);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Top-left corner of the diameter square centred in the padded area: width 500, left
        // padding 20, right padding 0 and diameter 400 give x = 60, so the square spans 60 to 460
        // around centre 260.
        float x = (getWidth() + getPaddingLeft() - getPaddingRight() - diameter) / 2;
        float y = (getHeight() + getPaddingTop() - getPaddingBottom() - diameter) / 2;
        // ---
        boolean enabled = isEnabled();
        float cx = x + diameter / 2;
        float cy = y + diameter / 2;
        // draw the double border
        strokePaint.setColor(enabled ? ringColor : disabledRingColor);
        // Radii are inset by half the border so the outer stroke ends at the diameter and the
        // inner stroke begins at the ring's inner edge; with diameter 400, border 4 and ring 32
        // the radii are 198 and 170.
        canvas.drawCircle(cx, cy, diameter / 2 - borderWidth / 2, strokePaint);
        canvas.drawCircle(cx, cy, diameter / 2 - ringWidth + borderWidth / 2, strokePaint);
        // calculate where the circular stops will be
        float dr = 1 - ringWidth * 2 / diameter;
        // gradient for the progress arc
        int colorStart = enabled ? ringColor : disabledRingColor;
        int colorCenter = enabled ? progressColor : disabledProgressColor;
        int colorEnd = colorCenter;
        // The first color is transparent, so with stops dr, dr, 1 nothing shows inside the ring's
        // inner edge, and the ring band blends from ring color to progress color at the rim; dr is
        // 1 - 64 / 400 = 0.84 in the example above.
        int[] colors = new int[]{
                0, colorStart, colorEnd
        };
        float[] stops = new float[]{
                dr, dr, 1f
        };
        gradientPaint.setShader(new RadialGradient(cx, cy, diameter / 2, colors, stops, Shader.TileMode.CLAMP));
        // Starts at the top and sweeps clockwise progress * 360 / max degrees; for example, 25 of
        // 100 gives 90 degrees, ending at three o'clock.
        canvas.drawArc(new RectF(x, y, x + diameter, y + diameter), 270f, progress * 360f / max, true, gradientPaint);
        // we need to draw the knob just if we are enabled
        if (enabled) {
            // The knob sits mid-ring at the end angle, with sin giving x and minus cos giving y
            // from the top, clockwise: 25 of 100 places it at (cx + tipRadius, cy).
            float tipRadius = diameter / 2 - ringWidth / 2;
            float tipX = cx + (float) Math.sin(progress * 2 * Math.PI / max) * tipRadius;
            float tipY = cy - (float) Math.cos(progress * 2 * Math.PI / max) * tipRadius;
            gradientPaint.setShader(new RadialGradient(tipX, tipY, ringWidth, new int[]{
                    0xFFFFFFFF, progressColor, 0x00FFFFFF & progressColor
            }, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(tipX, tipY, ringWidth, gradientPaint);
        }
        // draw the percentage text
        String sprogress;
        if (primaryText != null) {
            sprogress = primaryText.toString();
        } else {
            sprogress = "";
        }
        String widest;
        // The text size is fitted to widest: "1000" for the percentage, otherwise the primary
        // text, or a fixed non-empty placeholder so the measured width is never zero.
        if (enabled && TextUtils.isEmpty(primaryText)) {
            widest = "1000";
        } else {
            widest = sprogress.length() == 0 ? "non-zero length" : sprogress;
        }
        // The size is reset to 50 before measuring because an earlier frame may have changed it.
        // Measuring at 50 and scaling lets widest fill 80% of the inner diameter: with 336 px
        // inside and a 110 px width at size 50, the size becomes about 122.
        valuePaint.setTextSize(50);
        float textSize = (diameter - 2 * ringWidth) * 0.8f / valuePaint.measureText(widest) * 50;
        valuePaint.setTextSize(textSize);
        float h = textSize / 1.4f;
        float span = h * 0.2f;
        if (enabled && TextUtils.isEmpty(primaryText)) {
            // separating percentage sign
            int p = (int) (progress * 100 / max);
            // rounding handling if activated
            if (progressRounding) p = (p / 5) * 5;
            // Truncated whole percentage, e.g. 47 of 100, floored to a multiple of 5 (45) when
            // progressRounding is set.
            String sp = Integer.toString(p);
            // The number ends and the sign begins at cx + out, half of the difference between the
            // width of "100" and half the width of "%".
            float out = (valuePaint.measureText("100") - valuePaint.measureText("%") / 2) / 2;
            float dy = h / 2 - span;
            valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
            valuePaint.setTextAlign(Paint.Align.RIGHT);
            valuePaint.setColor(primaryTextColor);
            canvas.drawText(sp, cx + out, cy + dy, valuePaint);
            // draw the % symbol
            valuePaint.setTypeface(Typeface.DEFAULT);
            valuePaint.setTextAlign(Paint.Align.LEFT);
            // The sign is drawn at half size with its baseline at cy - span, above the number's
            // baseline at cy + h / 2 - span.
            valuePaint.setTextSize(textSize / 2);
            valuePaint.setColor(primaryTextColor);
            canvas.drawText("%", cx + out, cy - span, valuePaint);
        } else {
            float dy = h / 2 - span;
            valuePaint.setTypeface(Typeface.DEFAULT);
            valuePaint.setTextAlign(Paint.Align.CENTER);
            valuePaint.setColor(enabled ? primaryTextColor : disabledPrimaryTextColor);
            canvas.drawText(sprogress, cx, cy + dy, valuePaint);
        }
        // draw the label
        h = secondaryTextSize / 1.4f;
        // The label baseline is diameter / 5 plus half its own h below cy, minus half of the span
        // computed from the primary text size.
        float dy = diameter / 5 + h / 2 - span / 2;
        labelPaint.setColor(enabled ? secondaryTextColor : disabledSecondaryTextColor);
        String sResult = secondaryText != null ? secondaryText.toString() : "";
        canvas.drawText(sResult, cx, cy + dy, labelPaint);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
}
