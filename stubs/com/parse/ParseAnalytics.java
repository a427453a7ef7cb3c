/* Stand-in for the Parse Android SDK's ParseAnalytics (see Parse.java). */
package com.parse;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ParseAnalytics {
    /** Sends an AppOpened event in the background, with the push's hash when a push notification opened the app. */
    public static void trackAppOpened(Intent intent) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject event = Parse.json("at", Parse.json("__type", "Date", "iso", iso.format(new Date())));
        String push = intent == null ? null : intent.getStringExtra(PushService.DATA);
        if (push != null) {
            try {
                event.putOpt("push_hash", new JSONObject(push).optString("push_hash", null));
            } catch (JSONException e) {
                Log.w(Parse.TAG, "push payload is not JSON: " + push, e);
            }
        }
        Parse.postInBackground("events/AppOpened", event);
    }
}
