package com.dorroria.eduinfo;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorroria.School.CampusChartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void backTogglesMenuAndGroupEntrySwitchesTitleAndTabs() {
        MainActivity main = AppTestSupport.openMain("province", "province123");
        View menu = main.findViewById(R.id.menu_frame);
        assertEquals(View.GONE, menu.getVisibility());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, menu.getVisibility());

        SubFragment sub = AppTestSupport.openTab(main, R.id.menu_school, R.array.school_title, 0);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(AppTestSupport.string(R.string.school),
                ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());
        assertEquals(2, sub.getArguments().getInt("menuIdx"));
        assertEquals(CampusChartFragment.class,
                sub.getChildFragmentManager().findFragmentByTag("Tab0").getClass());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, menu.getVisibility());
    }
}
