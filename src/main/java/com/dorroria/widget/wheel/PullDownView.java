/*
 * Sits above a list child and turns a downward drag at the list's top into a growing header.
 * Touches pass first through onInterceptTouchEvent, which records where the finger went down. It
 * takes over the gesture once the finger has moved down past the touch slop while the list is at
 * its top. onTouchEvent then resizes the header on each move and decides on release whether to
 * start a refresh. While updating is set, all touch handling stops, so the caller must call
 * endUpdate when its refresh finishes.
 */
package com.dorroria.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pull-to-refresh container around a list. Dragging down while the list shows its first row
 * grows a header above it; releasing with the header at least {@code threshold} high calls
 * {@link UpdateHandle#onUpdate()} once and keeps the header until {@link #endUpdate()}. Any other
 * touch goes to the list as usual.
 */
public class PullDownView extends LinearLayout {

    public interface UpdateHandle {
        void onUpdate();
    }

    private static final String PULL_TEXT = "下拉刷新";
    private static final String RELEASE_TEXT = "松开刷新";
    private static final String UPDATING_TEXT = "正在刷新...";

    private final TextView header;
    /**
     * 40 dp in px: the header height that arms a refresh, and the height the header keeps while
     * refreshing.
     */
    private final int threshold;
    /**
     * Travel in px below which a move is still left to the list as a tap or a scroll.
     */
    private final int touchSlop;
    private UpdateHandle updateHandle;
    private boolean updating;
    private boolean pulling;
    private float downY;

    public PullDownView(Context context) {
        this(context, null);
    }

    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = (int) (40 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        // The header comes first; the children declared in the layout are added after it.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setUpdateHandle(UpdateHandle updateHandle) {
        this.updateHandle = updateHandle;
    }

    /**
     * Ends a refresh: the header is hidden again.
     */
    public void endUpdate() {
        updating = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a refresh runs, the list receives every touch and the header cannot be pulled
        // again.
        if (updating) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Each gesture starts unarmed; only a qualifying move sets pulling.
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward travel counts, so an upward move, or a list scrolled away from its
                // top, lets the list scroll as usual.
                if (ev.getY() - downY > touchSlop && listAtTop()) {
                    pulling = true;
                    pull(ev.getY());
                }
                break;
        }
        // Returning true takes the rest of the gesture from the list, which then receives
        // ACTION_CANCEL, and sends the later events to onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (updating) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Reached on a down event only when no child took it, for example a touch on the
                // header itself; true keeps the gesture here.
                return true;
            case MotionEvent.ACTION_MOVE:
                pull(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
                // The final position is applied before release reads the height, so a finger
                // lifted past the threshold still counts.
                pull(ev.getY());
                release();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture collapses the header and starts no refresh.
                pulling = false;
                setHeaderHeight(0);
                return true;
        }
        return true;
    }

    /**
     * Only the first AbsListView child is checked; with none, the view counts as at the top.
     */
    private boolean listAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsListView) {
                // canScrollList(-1) is false once the list cannot scroll up any further, that is,
                // when its first row is fully shown.
                return !((AbsListView) child).canScrollList(-1);
            }
        }
        return true;
    }

    /** The header follows half the finger's way down. */
    private void pull(float y) {
        // Halved and floored at 0: a 120 px drag gives a 60 px header, and an upward drag gives
        // none.
        int height = (int) Math.max(0, (y - downY) / 2);
        setHeaderHeight(height);
        header.setText(height >= threshold ? RELEASE_TEXT : PULL_TEXT);
    }

    private void release() {
        pulling = false;
        // Without an UpdateHandle no refresh starts, and the header collapses even past the
        // threshold.
        if (header.getLayoutParams().height >= threshold && updateHandle != null) {
            updating = true;
            // The header snaps back to exactly threshold for as long as the refresh runs.
            setHeaderHeight(threshold);
            header.setText(UPDATING_TEXT);
            // Called after updating is set, so touches are already ignored while the callback
            // runs.
            updateHandle.onUpdate();
        } else {
            setHeaderHeight(0);
        }
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = height;
        // GONE at height 0, so a collapsed header takes no layout space.
        header.setVisibility(height > 0 ? VISIBLE : GONE);
        // Needed for the changed layout-params height to take effect.
        header.requestLayout();
    }
}
