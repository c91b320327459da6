/*
 * STAND-IN, not the real library: a small replacement for SlidingMenu
 * (com.jeremyfeinstein.slidingmenu.lib), which no package registry serves. It has only the
 * members MainActivity calls, a left menu only, and no animation, fading or swipe gestures.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the activity's content and the menu behind it. Closed: the menu is GONE. Open: the menu
 * is VISIBLE along the left edge and the content is moved right by the menu's width, so that
 * behindOffset px of the content stay in view.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int SLIDING_WINDOW = 0;

    private View content;
    private View menu;
    private int behindOffset;
    private boolean open;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** Only LEFT is supported. */
    public void setMode(int mode) {
    }

    public void setBehindOffset(int behindOffset) {
        // Unlike the library, where a new offset resizes the menu already set, setMenu here copies
        // the offset into the menu's right margin once; a later call reaches only the content
        // shift.
        this.behindOffset = behindOffset;
    }

    /** Fading is not drawn. */
    public void setFadeDegree(float fadeDegree) {
    }

    /**
     * Moves the views of the activity's content frame into this container and puts the container
     * in their place, so activity.findViewById still finds them.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, and only the children of android.R.id.content are moved; in the
        // library, SLIDING_WINDOW wraps the whole window decor, action bar included.
        ViewGroup contentFrame = (ViewGroup) activity.findViewById(android.R.id.content);
        FrameLayout holder = new FrameLayout(activity);
        while (contentFrame.getChildCount() > 0) {
            View child = contentFrame.getChildAt(0);
            contentFrame.removeViewAt(0);
            holder.addView(child);
        }
        content = holder;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentFrame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the menu behind the content; it starts closed.
     */
    public void setMenu(int layoutId) {
        if (menu != null) removeView(menu);
        menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.rightMargin = behindOffset;
        addView(menu, 0, lp);
        show(open);
    }

    /** Opens the menu if it is closed, closes it if it is open. */
    public void toggle() {
        show(!open);
    }

    private void show(boolean open) {
        this.open = open;
        if (menu != null) menu.setVisibility(open ? VISIBLE : GONE);
        if (content != null) content.setTranslationX(open ? menuWidth() : 0);
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - behindOffset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The width is known only now; keeps an open menu's content at the right place.
        if (open && content != null) content.setTranslationX(menuWidth());
    }
}
