/*
 * Wraps every layout given to setContentView in a FrameLayout that stacks a shared action bar
 * above the screen's content. The content is pushed down by a top margin equal to the action bar
 * height, and the bar is placed in the strip this leaves free.
 */
package com.dorroria.base;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dorroria.eduinfo.R;

/**
 * Activity + ActionBar
 *
 *
 */
public class ActionBarFragmentActivity extends FragmentActivity {
    /**
     * Generate Layout Activity Content Set To Actionbar
     * @param layoutResID
     */
	@Override
    public void setContentView(int layoutResID) {
        // Any layout id set on a subclass goes through createActionBar, so each screen gets the
        // bar without naming it in its own XML.
        super.setContentView(createActionBar(this,layoutResID));
    }

	public View createActionBar(Activity activity, int layoutResID) {
        FrameLayout layout = new FrameLayout(activity);
        View content = activity.getLayoutInflater().inflate(layoutResID, null);
        assert content != null;
		FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT,
        		FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.gravity = Gravity.TOP;
        // Same dimension as the bar's height below, so the content starts exactly where the bar
        // ends and neither covers the other.
        contentLayoutParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
		layout.addView(content, contentLayoutParams);
        View actionBar = activity.getLayoutInflater().inflate(R.layout.actionbar, null);
        assert actionBar != null;
        FrameLayout.LayoutParams actionBarLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,  
                activity.getResources().getDimensionPixelSize(R.dimen.actionbar_height));  
        // Added after the content, so the bar draws on top if the two ever overlap.
        layout.addView(actionBar, actionBarLayoutParams);  
        return layout;  
    } 
}
