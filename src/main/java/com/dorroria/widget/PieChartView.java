/*
 * Draws a pie chart of data shares over a light disc centred in the view. setData stores the
 * values and their total. onDraw turns each value into a sweep angle and draws the slices one
 * after another, each coloured by the matching entry in colors.
 */
package com.dorroria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieChartView extends View {

    private String[] colors = {"#DA5581", "#F1CD63", "#74C8D0"};
    private int[] data;
    private int total = 0;
    private Paint[] paints;

    public PieChartView(Context context) {
        super(context);
    }

    public PieChartView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The pie's bounding square has side r, so its radius is r/2. The background disc, with
        // radius 0.53r, shows as a thin ring around it.
        float r = Math.min(w, h) * 0.8f;
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#F3F1EB"));
        canvas.drawCircle(w * 0.5f, h * 0.5f, r * 0.53f, paint);
        // With the default blending, transparent leaves the canvas unchanged.
        canvas.drawColor(Color.TRANSPARENT);
        if (data != null && colors != null) {
            // colors needs at least data.length entries; the default holds three.
            paints = new Paint[data.length];
            for (int i = 0; i < paints.length; i++) {
                paints[i] = new Paint();
                paints[i].setAntiAlias(true);
                paints[i].setStyle(Paint.Style.FILL);
                paints[i].setColor(Color.parseColor(colors[i]));
            }
            float[] angle = new float[data.length];
            for (int i = 0; i < data.length; i++) {
                // Example: data {1, 1, 2} with total 4 gives 90, 90 and 180 degrees.
                angle[i] = (float) data[i] / total * 360;
            }
            RectF rect = new RectF(0.5f * (w - r), 0.5f * (h - r), 0.5f * (w - r) + r, 0.5f * (h - r) + r);
            float start = 0.0f;
            for (int i = 0; i < paints.length; i++) {
                // Slices start at 0 degrees, the three o'clock position, and each begins where the
                // previous one ended.
                canvas.drawArc(rect, start, angle[i], true, paints[i]);
                start = start + angle[i];
            }
            // Schedules another onDraw, so redrawing repeats for as long as data is set.
            invalidate();
        }

    }

    /**
     * Entries are parsed with Color.parseColor only at draw time, so a malformed string throws
     * during onDraw.
     */
    public void setColors(String[] colors) {
        this.colors = colors;
    }

    /**
     * total is recomputed on each call, keeping it in step with the stored values.
     */
    public void setData(int[] data) {
        this.data = data;
        total = 0;
        for (int d : data) total += d;
    }

    /**
     * Each string must parse as an int, or NumberFormatException is thrown before any data is
     * replaced.
     */
    public void setData(String[] data) {
        int[] data1 = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            data1[i] = Integer.parseInt(data[i]);
        }
        setData(data1);
    }
}
