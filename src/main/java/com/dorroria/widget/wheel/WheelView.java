/*
 * Draws a vertical picker and turns finger motion into changes of currentItem. A drag accumulates
 * dragOffset, and each full item height of travel becomes one step through setCurrentItem; the
 * remainder shifts the drawn text so it follows the finger. On release, the remainder rounds to
 * the nearest item and a fast enough fling adds further steps, clamped to the adapter's range.
 * setCurrentItem is the only place the item changes, so listeners hear of drags, flings and calls
 * from code alike.
 */
package com.dorroria.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker wheel: shows the adapter's items around the current one, which sits in a marked band in
 * the middle. Dragging moves the current item one step per item height (finger up: next item), a
 * fling moves it further. Every change of the current item is reported to the changing listeners
 * before the call that made it returns.
 */
public class WheelView extends View {

    /** Items shown: the current one and two on each side. */
    private static final int VISIBLE_ITEMS = 5;

    /**
     * Copied before each notification, so a listener may add listeners while it is being called.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    /**
     * 36 dp in px: the height of one row, the step size of a drag and the height of the middle
     * band.
     */
    private final int itemHeight;
    /**
     * The speed in px/s that a release must exceed to count as a fling.
     */
    private final int minFlingVelocity;

    private WheelAdapter adapter;
    /**
     * An index into the adapter, starting at 0; only setCurrentItem changes it, and only to an
     * index the adapter has.
     */
    private int currentItem;

    private float lastY;
    /** Finger travel not yet turned into steps, in px; positive is downwards. */
    private float dragOffset;
    /**
     * Obtained on the first touch of a gesture and recycled in endDrag, so it is null between
     * gestures.
     */
    private VelocityTracker velocityTracker;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        float scaled = context.getResources().getDisplayMetrics().scaledDensity;
        itemHeight = (int) (36 * density);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        textPaint.setTextSize(16 * scaled);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.GRAY);
        currentPaint.setTextSize(18 * scaled);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setColor(Color.BLACK);
        currentPaint.setTypeface(Typeface.DEFAULT_BOLD);
        bandPaint.setColor(0x3300A0E0);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // currentItem stays as it is, even if the new adapter has fewer items.
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves to index if the adapter has it; a change is reported to every changing listener.
     */
    public void setCurrentItem(int index) {
        // A call with no adapter, an out-of-range index or an unchanged index does nothing and
        // notifies no one.
        if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // By default three rows wide and five rows tall; at density 2 that is 216 by 360 px unless
        // the parent imposes another size.
        setMeasuredDimension(
                resolveSize(itemHeight * 3, widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The band marks the middle row even when there is no adapter.
        canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, bandPaint);
        if (adapter == null) return;
        // One extra row on each side (i from -3 to 3), so rows sliding in at the edges during a
        // drag are already drawn.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= adapter.getItemsCount()) continue;
            String text = adapter.getItem(index);
            if (text == null) continue;
            Paint paint = i == 0 ? currentPaint : textPaint;
            // Row i is centred i item heights from the middle, moved by the drag; subtracting half
            // of ascent plus descent centres the text on that point vertically.
            float y = centerY + i * itemHeight + dragOffset - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(text, centerX, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tracker left over from an unfinished earlier gesture is reused.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The wheel keeps the gesture even inside a scrolling parent.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                lastY = event.getY();
                dragOffset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                drag(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                drag(event.getY());
                // A unit of 1000 gives px per second, the same unit as minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                // The rest of the way rounds to the nearest item; a fling goes on for a tenth of
                // a second at its speed.
                int steps = Math.round(-dragOffset / itemHeight);
                // The rounding step is -1, 0 or 1 because drag keeps the offset under one item
                // height; for example, -40 px with 72 px items gives round(0.56) = 1, the next
                // item.
                if (Math.abs(velocity) > minFlingVelocity) {
                    // Example: with 72 px items, an upward fling of -2160 px/s adds 2160 / 10 / 72
                    // = 3 steps forward; the cast truncates towards zero.
                    steps += (int) (-velocity / 10 / itemHeight);
                }
                endDrag(steps);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the item reached so far and drops the partial offset.
                endDrag(0);
                break;
        }
        return true;
    }

    private void drag(float y) {
        // A finger moving up makes the offset negative, which steps towards the next item.
        dragOffset += y - lastY;
        lastY = y;
        // Loops so that a fast move across several item heights takes several steps, each of them
        // reported.
        while (Math.abs(dragOffset) >= itemHeight) {
            int step = dragOffset > 0 ? -1 : 1;
            int old = currentItem;
            setCurrentItem(currentItem + step);
            if (currentItem == old) {
                // At the first or last item: the wheel stops there.
                dragOffset = 0;
                break;
            }
            // Removes the travel just used: an offset of -80 px with 72 px items steps once and
            // leaves -8 px.
            dragOffset += step * itemHeight;
        }
        invalidate();
    }

    private void endDrag(int steps) {
        // Steps of 0 change nothing; otherwise the target is clamped to the first and last items,
        // so a long fling stops at the end.
        if (adapter != null && steps != 0) {
            int count = adapter.getItemsCount();
            setCurrentItem(Math.max(0, Math.min(count - 1, currentItem + steps)));
        }
        dragOffset = 0;
        // Reached only from ACTION_UP or ACTION_CANCEL, after onTouchEvent has ensured a tracker
        // exists, so it is not null here.
        velocityTracker.recycle();
        velocityTracker = null;
        invalidate();
    }
}
