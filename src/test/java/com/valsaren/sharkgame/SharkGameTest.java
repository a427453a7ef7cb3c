/*
 * Drives the app's start, pushes and crashes through Robolectric and checks the outcome on a
 * running parse-server from two sides: its REST query API, read with the master key, and its info
 * logs, which record each POST body. The app sends its requests on a background thread, so every
 * server-side check polls through waitFor for up to ten seconds instead of reading once. Checks
 * compare counts taken before and after, or match on random UUIDs, so log lines and objects left
 * by other tests and runs don't decide the result.
 */
package com.valsaren.sharkgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.parse.ParseInstallation;
import com.parse.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Runs against the parse-server that stubs/parse-server.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class SharkGameTest {
    /**
     * The path as it appears in the server's request log; posts() matches it exactly.
     */
    private static final String APP_OPENED = "/parse/events/AppOpened";
    /**
     * Robolectric builds a fresh application for each test and has already run its onCreate before
     * the test body starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensLaunchPageAndTracksTheOpen() throws Exception {
        // A baseline count is taken first because the log also holds the opens of earlier tests
        // and runs; the test then waits for it to grow.
        int opens = posts(APP_OPENED).size();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView webView = activity.findViewById(100);
        // The WebView must load the page from the app's assets; the next lines check that the
        // asset exists and is an HTML page.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = app.getAssets().open("www/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<title>"));
        }
        waitFor(() -> posts(APP_OPENED).size() > opens);
        List<JSONObject> all = posts(APP_OPENED);
        // A launcher intent carries no push data, so the newest AppOpened body must have no
        // push_hash.
        assertFalse(all.get(all.size() - 1).has("push_hash"));
    }

    @Test
    public void startRegistersTheInstallationOnceAcrossLaunches() throws Exception {
        // The assertions below expect exactly two saves for this id after one start, so no earlier
        // run may have used it.
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        waitFor(() -> saves(id) == 2); // ParsePush.subscribeInBackground, then saveInBackground
        // A second onCreate repeats the start; the id has to come back from the same file, so one
        // id reaches four saves rather than two ids reaching two each.
        app.onCreate();
        waitFor(() -> saves(id) == 4); // the relaunch sends the same installationId

        JSONArray found = query("installations", new JSONObject().put("installationId", id));
        // One row proves the server merged all four POSTs by installationId instead of creating
        // new objects.
        assertEquals(1, found.length());
        assertEquals("android", found.getJSONObject(0).getString("deviceType"));
        assertEquals("com.valsaren.sharkgame", found.getJSONObject(0).getString("appIdentifier"));
        // The stored channels equal the last save's list, which holds the single Broadcast
        // channel.
        assertEquals("[\"Broadcast\"]", found.getJSONObject(0).getJSONArray("channels").toString());
    }

    @Test
    public void pushWithAlertNotifiesAndItsTapOpensMainActivityWithTheHash() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // A payload without alert posts no notification, so the count stays at zero.
        deliverPush("{\"push_hash\":\"silent\"}");
        assertEquals(0, shadowOf(notifications).size());

        // A random hash keeps the final search from matching an AppOpened line from an earlier
        // run.
        String hash = UUID.randomUUID().toString();
        deliverPush("{\"alert\":\"Sharks spotted\",\"title\":\"Shark alert\",\"push_hash\":\"" + hash + "\"}");
        // Index 0 is the alert push, because the silent one before it posted nothing.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Shark alert", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sharks spotted", shown.extras.getString(Notification.EXTRA_TEXT));

        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Building the activity from the tap's intent runs its start, which must send AppOpened
        // with the hash taken from the payload the intent carries.
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        waitFor(() -> posts(APP_OPENED).stream().anyMatch(open -> hash.equals(open.optString("push_hash"))));
    }

    @Test
    public void uncaughtExceptionSavesACrashReportAndReachesThePreviousHandler() throws Exception {
        // The default handler is JVM-wide and onCreate replaces it, so it is restored in finally
        // to keep later tests unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new ArrayList<>();
        // Installed before onCreate so the crash reporting set up there captures this lambda as
        // its previous handler; the list then shows the crash was passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> previous.add(crash));
        try {
            app.onCreate();
            String message = "shark bite " + UUID.randomUUID();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException(message);
            });
            crashing.start();
            // join returns only after the dying thread has run its uncaught-exception handler,
            // which waits up to 5 s for the POST, so the report is queried at once without
            // waitFor.
            crashing.join();

            assertEquals(message, previous.get(0).getMessage());
            // The random message picks out this crash's report among earlier ones.
            JSONArray reports = query("classes/CrashReport", new JSONObject().put("message", message));
            assertEquals(1, reports.length());
            assertEquals("java.lang.IllegalStateException", reports.getJSONObject(0).getString("exceptionClass"));
            // The report must carry the same installation id that the device registered.
            assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(),
                    reports.getJSONObject(0).getString("installationId"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private void deliverPush(String payload) {
        // Each call builds a new service with startId 1, so any notification it posts takes id 1.
        Robolectric.buildService(PushService.class, new Intent(app, PushService.class).putExtra("data", payload))
                .create().startCommand(0, 1);
    }

    private static JSONArray query(String path, JSONObject where) throws Exception {
        // The where clause is URL-encoded JSON, as the REST query API takes it; the master key
        // lets the query read installations, which a client key cannot list.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path + "?where="
                + Uri.encode(where.toString())).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Master-Key", "YOUR_PARSE_MASTER_KEY");
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
        }
    }

    private static int saves(String installationId) throws Exception {
        int saves = 0;
        // Counts every logged POST to installations whose body has this id, adds and updates
        // alike.
        for (JSONObject installation : posts("/parse/installations")) {
            saves += installationId.equals(installation.getString("installationId")) ? 1 : 0;
        }
        return saves;
    }

    /** The bodies of the POSTs to url, from its request log, oldest first. */
    private static List<JSONObject> posts(String url) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        File[] logs = new File("parse-logs").listFiles((dir, name) -> name.startsWith("parse-server.info"));
        // Sorting by name fixes the order the bodies come back in, which callers rely on when they
        // take the last one.
        Arrays.sort(logs);
        for (File log : logs) {
            for (String line : Files.readAllLines(log.toPath())) {
                // Each log line is one JSON record; a POST is picked by a plain text search on its
                // method and exact url fields, then parsed for its body.
                if (line.contains("\"method\":\"POST\"") && line.contains("\"url\":\"" + url + "\"")) {
                    bodies.add(new JSONObject(line).getJSONObject("body"));
                }
            }
        }
        return bodies;
    }

    private static void waitFor(Callable<Boolean> check) throws Exception {
        // Up to 100 checks 100 ms apart, about ten seconds; the loop ends as soon as the check
        // holds.
        for (int i = 0; i < 100 && !check.call(); i++) {
            Thread.sleep(100);
        }
        // One more check after the loop decides the result, so a condition met during the last
        // sleep still passes.
        assertTrue("the server did not show it within 10 s", check.call());
    }
}
