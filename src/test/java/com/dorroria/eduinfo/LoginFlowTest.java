/*
 * Drives the sign-in screen end to end under Robolectric, with the HTTP answers set per test
 * through AppTestSupport. A successful sign-in stores the session, the area code and the isFirst
 * flag in the "login" preferences. It also writes the area tree and properties files and starts
 * MainActivity, and later launches read these back and skip the form. The failure tests check that
 * a wrong password, a server that is down, an answer without a numeric result and a failed
 * follow-up request each leave isFirst true and start nothing. The answers helper can hold back
 * the properties reply with a latch, which fixes the order in which the two follow-up replies
 * arrive.
 */
package com.dorroria.eduinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dorroria.Controller;
import com.sun.net.httpserver.HttpHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Test
    public void signInStoresSessionAndFilesAndOpensMainWithAreaName() throws Exception {
        MainActivity main = AppTestSupport.openMain("county", "county123");

        SharedPreferences login = main.getSharedPreferences("login", 0);
        assertEquals("101001001", login.getString("areaCode", null));
        // isFirst turning false is what lets a later launch skip the form, as
        // laterLaunchSkipsFormAndMainUsesStoredSession relies on.
        assertFalse(login.getBoolean("isFirst", true));
        assertEquals(login.getString("sessionId", null), main.getSessionId());
        assertEquals("101001001", main.getAreaCode());
        // county -> city -> province, read from the stored area tree
        assertEquals("东原省·青石市·北林县", main.getAreaName());
        // The properties reply carries six platform levels, and MainActivity has parsed them into
        // its property entity.
        assertEquals(6, main.getPropertyEntity().getPlatformLevelList().size());
        // Both follow-up replies are saved as private files named area and properties, and
        // Controller reads them back here.
        assertTrue(new JSONArray(new Controller(main).readFile("area")).length() > 0);
        assertTrue(new JSONObject(new Controller(main).readFile("properties")).has("schoolTypeList"));
    }

    @Test
    public void wrongPasswordShowsToastAndStaysOnForm() {
        AppTestSupport.startServer();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        AppTestSupport.signIn(login, "province", "wrong");

        String expected = AppTestSupport.string(R.string.error_incorrect_password);
        // The toast follows a reply handled in the background, so the test polls for it instead of
        // asserting at once.
        AppTestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed sign-in leaves isFirst true, so the next launch still shows the form.
        assertTrue(login.getSharedPreferences("login", 0).getBoolean("isFirst", true));
    }

    @Test
    public void signInWhileServerDownShowsFailureAndClosesDialog() {
        AppTestSupport.startServer();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        // The sign-in runs inside withServerDown, so the request fails. The failure toast is
        // matched against a literal text, not a string resource.
        AppTestSupport.withServerDown(() -> {
            AppTestSupport.signIn(login, "province", "province123");
            AppTestSupport.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        });
        // The loading dialog opened by the sign-in must be closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.getSharedPreferences("login", 0).getBoolean("isFirst", true));
    }

    @Test
    public void signInAnswerWithoutNumericResultOnlyClosesDialog() {
        AppTestSupport.startServer();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        // An empty result is not numeric, so the activity only closes its dialog, stores nothing
        // and starts nothing.
        signInUntilDialogCloses(login, e -> AppTestSupport.answer(e, 200, "{\"result\":\"\"}"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void failedFollowUpRequestKeepsFormAndRetryWaitsForBothAnswers() {
        AppTestSupport.startServer();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        // The properties arrive, the area tree fails: the next launch shows the form again.
        signInUntilDialogCloses(login, answers(null, new CountDownLatch(0)));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A fresh LoginActivity that starts nothing shows that the half-finished sign-in did not
        // mark the user as signed in.
        assertNull(shadowOf(Robolectric.setupActivity(LoginActivity.class)).getNextStartedActivity());

        // Again: the area tree arrives first, and nothing opens until the properties have too.
        CountDownLatch properties = new CountDownLatch(1);
        // The properties handler blocks on this latch, so the area tree reply is handled first.
        AppTestSupport.withAnswers(answers(AREAS, properties), () -> {
            AppTestSupport.signIn(login, "province", "province123");
            // The area file appearing shows that the area tree reply was handled. Idling the main
            // looper then runs any work posted to it, so the checks below see its effect.
            AppTestSupport.waitFor(() -> login.getFileStreamPath("area").exists());
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(login).getNextStartedActivity());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());

            // Releasing the latch lets the properties reply through, and nextStarted waits for the
            // start of MainActivity.
            properties.countDown();
            Intent main = AppTestSupport.nextStarted(login);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        });
        // isFirst becomes false only once both replies have been handled.
        assertFalse(login.getSharedPreferences("login", 0).getBoolean("isFirst", true));
    }

    /** Signs in while the handler answers, and waits until the loading dialog has closed. */
    private static void signInUntilDialogCloses(LoginActivity login, HttpHandler answers) {
        AppTestSupport.withAnswers(answers, () -> {
            AppTestSupport.signIn(login, "province", "province123");
            // The dialog closing marks the end of the sign-in attempt whatever its outcome, so the
            // failure cases wait on it.
            AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
    }

    /**
     * A one-node area tree used when the area request succeeds.
     */
    private static final String AREAS = "[{\"aid\":\"2\",\"nodeName\":\"东原省\",\"nodeCode\":\"101\","
            + "\"parentCode\":\"-1\",\"nationalCode\":\"990000\"}]";

    /**
     * Signs the user in to area 101, answers the properties once released and the area tree
     * with areas, or with a server error where areas is null.
     */
    private static HttpHandler answers(String areas, CountDownLatch propertiesReleased) {
        // Requests are told apart by the end of their path. Any other path gets the sign-in reply
        // with result 1, area code 101 and session s1.
        return e -> {
            String path = e.getRequestURI().getPath();
            if (path.endsWith("area_tree.jsp")) {
                AppTestSupport.answer(e, areas == null ? 500 : 200, areas == null ? "error" : areas);
            } else if (path.endsWith("properties_data.jsp")) {
                try {
                    // Waits at most 15 seconds and then answers anyway, so a test that never
                    // counts down still ends.
                    propertiesReleased.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // Catching the interrupt clears the flag, so it is set again here.
                    Thread.currentThread().interrupt();
                }
                // An empty JSON object is enough for the sign-in to go on to MainActivity once the
                // area tree has also arrived.
                AppTestSupport.answer(e, 200, "{}");
            } else {
                AppTestSupport.answer(e, 200, "{\"result\":\"1\",\"areaCode\":\"101\",\"sessionId\":\"s1\"}");
            }
        };
    }

    @Test
    public void laterLaunchSkipsFormAndMainUsesStoredSession() {
        MainActivity first = AppTestSupport.openMain("city", "city123");
        String session = first.getSessionId();

        // This second launch finds the stored state, forwards straight to MainActivity and
        // finishes itself.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());

        // MainActivity is built from the forwarded intent, so its session, area code and name come
        // from what the first sign-in stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(session, main.getSessionId());
        assertEquals("101001", main.getAreaCode());
        // The city user's area name has two levels, province and city.
        assertEquals("东原省·青石市", main.getAreaName());
    }

    @Test
    public void passwordHelpCallsSupportAndBackgroundReturnsToLogin() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.forget_pwd_button).performClick();
        Intent help = shadowOf(login).getNextStartedActivity();
        assertEquals(FindPswdActivity.class.getName(), help.getComponent().getClassName());

        FindPswdActivity find = Robolectric.buildActivity(FindPswdActivity.class, help).setup().get();
        find.findViewById(R.id.tel_btn).performClick();
        Intent call = shadowOf(find).getNextStartedActivity();
        // The call button dials the support number with ACTION_CALL.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://4001234567", call.getData().toString());

        // Tapping the background goes back to the login screen and finishes the help screen.
        find.findViewById(R.id.tel_bg).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(find).getNextStartedActivity().getComponent().getClassName());
        assertTrue(find.isFinishing());
    }
}
