/*
 * Launches LoginActivity under Robolectric after starting the server, then prints a text outline
 * of the opened screen: its class name, followed by each visible text view in tree order, labelled
 * as a field, a button or text. It asserts nothing, so it fails only if the activity cannot start.
 */
package com.dorroria.eduinfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host does: Robolectric launches LoginActivity (the manifest's
 * launcher) against the statistics stand-in, and this prints what the opened screen shows.
 * Not picked up by a plain `mvn test`; run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // Also prepares the app's HTTP client before any request is made.
        AppTestSupport.startServer();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // EditText extends TextView, so it is tested first; any other clickable text view
            // counts as a button.
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            System.out.println("  " + kind + ": " + tv.getText() + (tv.getHint() != null ? " (hint: " + tv.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
