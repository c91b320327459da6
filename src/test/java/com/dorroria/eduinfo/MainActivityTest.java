/*
 * Checks MainActivity's side menu and its delayed finish after a stop. The back key toggles the
 * menu frame between gone and visible. Choosing a menu entry hides the menu, sets the action bar
 * title and opens a SubFragment whose first inner tab is the campus chart. The stop test finds the
 * thread that MainActivity starts on stop by the frames on its stack. It then checks that resuming
 * before that thread acts lets it end without finishing the activity.
 */
package com.dorroria.eduinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorroria.School.CampusChartFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void backTogglesMenuAndGroupEntrySwitchesTitleAndTabs() {
        MainActivity main = AppTestSupport.openMain("province", "province123");
        View menu = main.findViewById(R.id.menu_frame);
        assertEquals(View.GONE, menu.getVisibility());

        // Here back does not leave the activity but opens the menu.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, menu.getVisibility());

        SubFragment sub = AppTestSupport.openTab(main, R.id.menu_school, R.array.school_title, 0);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(AppTestSupport.string(R.string.school),
                ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());
        // The school entry reaches SubFragment as menuIdx 2.
        assertEquals(2, sub.getArguments().getInt("menuIdx"));
        assertEquals(CampusChartFragment.class,
                sub.getChildFragmentManager().findFragmentByTag("Tab0").getClass());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void comingBackSoonAfterStopCancelsThePendingFinish() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Threads already running MainActivity code before the stop are set aside, so only a new
        // one is counted.
        Set<Thread> before = finishWaiters();

        controller.pause().stop();
        Set<Thread> waiting = new HashSet<>();
        // Collects across polls and waits for exactly one thread that is new since the stop.
        AppTestSupport.waitFor(() -> {
            waiting.addAll(finishWaiters());
            waiting.removeAll(before);
            return waiting.size() == 1;
        });

        controller.restart().resume();
        // After the resume the waiting thread must end on its own, and the activity must not be
        // finishing.
        AppTestSupport.waitFor(() -> !waiting.iterator().next().isAlive());
        assertFalse(controller.get().isFinishing());
    }

    /** Live threads that run MainActivity's code: those waiting to finish a stopped one. */
    private static Set<Thread> finishWaiters() {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matching by prefix also takes in MainActivity's nested and anonymous classes, whose
            // names start with the outer class name.
            if (Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(MainActivity.class.getName()))) {
                threads.add(t);
            }
        }
        return threads;
    }
}
