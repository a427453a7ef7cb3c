/*
 * Runs one launch of the app under Robolectric and prints what it shows, so the app can be watched
 * by hand rather than asserted on. The launcher intent is resolved to its activity class by
 * start(), which also turns the intent a notification tap fires into an activity. With the push
 * property set, the payload goes through the same PushService path a real delivery takes, and each
 * posted notification is tapped in turn. Files persist between runs through Device.
 */
package com.valsaren.sharkgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.parse.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts the app as Android would, under Robolectric (README: the start command). With -Dpush='{...}' it then hands
 * that push payload to PushService as Google's push service would, and taps the notification that it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Launch.Device.class)
public class Launch {
    /** The app as the device runs it: its files stay between launches, as a device's app data does. */
    public static class Device extends MainApplication {
        @Override
        public File getFilesDir() {
            // getAbsoluteFile resolves against the working directory, so the app's files land
            // under target/device/files and stay across runs rather than in a per-run temporary
            // directory.
            return new File("target/device/files").getAbsoluteFile();
        }
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity comes from the manifest, so which class opens is decided there,
        // not in this test.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launcher);
        WebView webView = activity.findViewById(100);
        System.out.println("title: " + activity.getTitle());
        // Robolectric draws no page, so the shadow's last loaded URL is what shows which page the
        // activity asked its WebView for.
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());

        String push = System.getProperty("push");
        if (push != null) {
            // startCommand(0, 1) passes flags 0 and startId 1, and PushService posts its
            // notification under the startId, so the notification gets id 1.
            Robolectric.buildService(PushService.class, new Intent(app, PushService.class).putExtra("data", push))
                    .create().startCommand(0, 1);
            NotificationManager manager = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
                // Sending the content intent is what a tap does; Robolectric only records the
                // activity start, so it is read back with getNextStartedActivity and built by
                // start().
                notification.contentIntent.send();
                Intent tapped = shadowOf(app).getNextStartedActivity();
                Activity opened = start(tapped);
                System.out.println("tap opened: " + opened.getClass().getName()
                        + " with " + tapped.getStringExtra("com.parse.Data"));
            }
        }
        Thread.sleep(2000); // the process lives on after the screen shows: its background requests finish
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
