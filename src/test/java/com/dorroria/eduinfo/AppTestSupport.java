/*
 * Drives the app from tests the way a user would, and controls where its HTTP requests go. The
 * server helpers set a proxy parameter on HttpRestClient's single AsyncHttpClient for the length
 * of a body, so every request the app makes inside it reaches the chosen address, and remove the
 * parameter afterwards. waitFor pumps the main looper, because the client posts its callbacks
 * there from worker threads. signIn, nextStarted and openMain build on it to reach MainActivity,
 * and openTab and innerTab walk its two levels of tabs.
 */
package com.dorroria.eduinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;

import com.dorroria.http.HttpRestClient;
import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpHost;
import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import statsserver.StatsServer;

/**
 * Shared steps of the app tests: the statistics stand-in, waiting for the app's HTTP callbacks
 * on the main looper, and signing in through the login form as a user does.
 */
public final class AppTestSupport {

    private AppTestSupport() {}

    /**
     * Starts the statistics stand-in and readies the app's HTTP client for this host. On a device
     * the client runs on the platform's org.apache.http; here on httpclient 4.5, whose
     * proxy-authentication step reads the connection from the context, and android-async-http
     * shares one context between its concurrent requests: a request could read another's closed
     * connection and fail ("Connection has been shut down"). No proxy is used, so that step goes.
     */
    public static void startServer() {
        // A later call finds no interceptor left to remove, so repeated calls leave the client as
        // it is.
        StatsServer.startOnce();
        ((DefaultHttpClient) client().getHttpClient()).removeRequestInterceptorByClass(RequestProxyAuthentication.class);
    }

    /**
     * Sends the app's requests to a closed local port while the body runs, as when the server
     * does not answer; the shared stand-in keeps running for the other tests.
     */
    public static void withServerDown(Runnable body) {
        // This address becomes the proxy for every request, so each request fails on connect, as
        // it would with a server that does not answer.
        withProxy(new HttpHost("127.0.0.1", 9), body);
    }

    /**
     * Sends the app's requests to a local server of the test's own while the body runs; it
     * answers each one as the handler says (the request's path is that of the app's URL).
     */
    public static void withAnswers(HttpHandler answers, Runnable body) {
        HttpServer server;
        try {
            // Port 0 lets the system pick a free port, which is read back from getAddress below; a
            // backlog of 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Daemon threads, so a handler still blocked when the test ends does not keep the JVM
        // running.
        ExecutorService threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        // A cached pool answers the app's concurrent requests side by side rather than one after
        // another.
        server.setExecutor(threads);
        // Registered at "/" so that one handler receives every request, whatever its path.
        server.createContext("/", answers);
        server.start();
        try {
            // Routing through this proxy lets the app's URLs reach this server without change.
            withProxy(new HttpHost("127.0.0.1", server.getAddress().getPort()), body);
        } finally {
            // Stops at once and ends the handler threads even when the body has failed.
            server.stop(0);
            threads.shutdownNow();
        }
    }

    /** Answers an exchange of withAnswers with the status and body. */
    public static void answer(HttpExchange exchange, int status, String body) throws IOException {
        // The length counts UTF-8 bytes, not characters, because a character outside ASCII takes
        // more than one byte.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A positive length sends a fixed Content-Length; an empty body gives 0, which HttpServer
        // treats as a chunked response.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing ends the exchange; otherwise the app's request would keep waiting for more data.
        exchange.close();
    }

    private static void withProxy(HttpHost proxy, Runnable body) {
        AsyncHttpClient client = client();
        client.getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        try {
            body.run();
        } finally {
            // Removed in finally, so a failing body does not leave later tests sending requests to
            // the wrong server.
            client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    /** The app's one HTTP client (HttpRestClient's). */
    private static AsyncHttpClient client() {
        // Read by reflection from HttpRestClient's static field named client, so renaming that
        // field breaks every helper here.
        return ReflectionHelpers.getStaticField(HttpRestClient.class, "client");
    }

    /** Runs the main looper until the condition holds (the HTTP client answers on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // 15 seconds in all, checked after each pass.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task already posted to the main looper, which is where the HTTP callbacks
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once the deadline has passed and the condition still does not hold.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // Gives the client's worker threads time to answer before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Fills the login form and taps sign in. */
    public static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The fields are filled before the click, so the click handler reads the filled values.
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Waits for the activity to start another screen and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent is returned only once.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Signs in with the given account and opens the MainActivity that the login starts. */
    public static MainActivity openMain(String user, String password) {
        startServer();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        signIn(login, user, password);
        Intent intent = nextStarted(login);
        // Fails when the login starts any screen other than MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Builds MainActivity from the login's intent, so it receives whatever extras the login
        // passed.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Taps a group entry of the sliding menu, then the outer tab with the group's title at
     * index, and returns that tab's SubFragment. Robolectric's TabHost keeps no tab widget, so
     * the tab is chosen by its tag, which is its title.
     */
    public static SubFragment openTab(MainActivity main, int menuEntryId, int titleArray, int index) {
        main.findViewById(menuEntryId).performClick();
        String title = main.getResources().getStringArray(titleArray)[index];
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag(title);
        // Commits the tab switch's fragment transaction now, so the fragment can be found by tag
        // below.
        main.getSupportFragmentManager().executePendingTransactions();
        // Returns null if no fragment carries that title.
        return (SubFragment) main.getSupportFragmentManager().findFragmentByTag(title);
    }

    /** The inner tab's fragment ("Tab0", "Tab1", ...) of a SubFragment, after switching to it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T innerTab(SubFragment sub, String tag) {
        sub.getmTabHost().setCurrentTabByTag(tag);
        // Commits the inner switch at once, as openTab does for the outer tab.
        sub.getChildFragmentManager().executePendingTransactions();
        // Unchecked cast: the caller's T must match the fragment in that tab, or a
        // ClassCastException is thrown at the caller's assignment.
        return (T) sub.getChildFragmentManager().findFragmentByTag(tag);
    }

    public static String string(int id) {
        // Resolved against the test application's resources, so tests compare against the same
        // text the app shows.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
