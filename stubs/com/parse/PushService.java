/*
 * Stand-in for the Parse Android SDK's PushService (see Parse.java). Google's push service (GCM), a host service
 * that can't be had here, hands a push on as an intent to this service with the payload's JSON in the extra "data".
 */
package com.parse;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
    /** The extra that carries a push's payload to the activity that it opens. */
    static final String DATA = "com.parse.Data";
    private static final String CHANNEL = "push";

    private static Class<? extends Activity> defaultPushCallback;

    /** Pushes open this activity when their notification is tapped. */
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        defaultPushCallback = cls;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            JSONObject push = new JSONObject(intent.getStringExtra("data"));
            if (push.has("alert")) {
                showNotification(push, startId);
            }
        } catch (JSONException e) {
            Log.e(Parse.TAG, "push payload is not JSON", e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showNotification(JSONObject push, int id) throws JSONException {
        Intent open = new Intent(this, defaultPushCallback).putExtra(DATA, push.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder notification = new Notification.Builder(this)
                .setContentTitle(push.optString("title", getApplicationInfo().loadLabel(getPackageManager()).toString()))
                .setContentText(push.getString("alert"))
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
            notification.setChannelId(CHANNEL);
        }
        manager.notify(id, notification.build());
    }
}
