/*
 * Flows the chips into wrapped rows. onMeasure and onLayout walk the children with the same
 * row-breaking rule, so the rows laid out match the rows measured. A row breaks when the next
 * child would pass the content width, and a child wider than that width still gets a row of its
 * own. GONE children take up neither space nor a gap.
 */
package com.dorroria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children (the filter chips) left to right, starting a new row when the next child
 * does not fit in the current one.
 */
public class CommonViewGroup extends ViewGroup {

    /** Gap between chips, horizontally and vertically. */
    private final int gap;

    public CommonViewGroup(Context context) {
        this(context, null);
    }

    public CommonViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in pixels; at a density of 2.0 the gap is 16 px.
        gap = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, every child fits on one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // The x > 0 test keeps the first child of a row on that row even when it is too wide,
            // so a row is never left empty.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                // Rows stack with one gap between them; each row is as tall as its tallest child.
                y += rowHeight + gap;
                rowHeight = 0;
            }
            // x + w excludes the trailing gap. Example: chips of 100 and 60 px with a 16 px gap in
            // 200 px give 100 + 16 + 60 = 176, so both fit and the width is 176.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // resolveSize takes the exact size under EXACTLY and caps the wanted size under AT_MOST.
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows break against the final width; when it equals the width onMeasure used, the rows
        // break at the same children.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + gap;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + w, top + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
