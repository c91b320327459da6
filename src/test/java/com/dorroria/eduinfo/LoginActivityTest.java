/*
 * Checks the sign-in form's input check under Robolectric. With an empty user name and a filled
 * password, only the user field gets the required-field error, no dialog opens and no activity
 * starts, so nothing is sent.
 */
package com.dorroria.eduinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emptyUserNameShowsRequiredErrorAndSendsNothing() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText user = (EditText) login.findViewById(R.id.username);
        EditText password = (EditText) login.findViewById(R.id.password);

        // The password is not empty, so the user-name check is the only one that can fail.
        AppTestSupport.signIn(login, "", "secret");

        assertEquals(AppTestSupport.string(R.string.error_field_required), String.valueOf(user.getError()));
        assertNull(password.getError());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
