/*
 * Stand-in for the Parse Android SDK of before 1.10, which no registry serves in this version: own code, written from
 * the app's calls. It talks to a real parse-server over its REST API (stubs/parse-server.sh starts one here).
 */
package com.parse;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Parse {
    static final String TAG = "Parse";
    /** Background requests run one after another, in the order they were made. */
    private static final ExecutorService requests = Executors.newSingleThreadExecutor();

    static Context context;
    private static String applicationId;
    private static String clientKey;
    private static String serverUrl;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.context = context.getApplicationContext();
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
        try {
            serverUrl = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.parse.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // A new start of the SDK reads this device's installation afresh from the app's files.
        ParseInstallation.current = null;
    }

    /** POSTs body to path (relative to the server URL) in the background; a failure is logged, not thrown. */
    static Future<?> postInBackground(final String path, final JSONObject body) {
        return requests.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    post(path, body);
                } catch (IOException e) {
                    Log.e(TAG, "POST " + path + " failed", e);
                }
            }
        });
    }

    private static void post(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-Parse-Application-Id", applicationId);
            connection.setRequestProperty("X-Parse-Client-Key", clientKey);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status >= 300) {
                throw new IOException("HTTP " + status + ": " + read(connection.getErrorStream()));
            }
            read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            return text.toString("UTF-8");
        }
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
