/* Stand-in for the Parse Android SDK's ParseInstallation (see Parse.java): this device's _Installation object. */
package com.parse;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ParseInstallation {
    static ParseInstallation current;

    private final String installationId;
    private final List<String> channels = new ArrayList<>();

    private ParseInstallation(String installationId) {
        this.installationId = installationId;
    }

    /** This device's installation; its id is made once and kept in the app's files, so later starts reuse it. */
    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            File file = new File(Parse.context.getFilesDir(), "installationId");
            try {
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                }
                current = new ParseInstallation(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot keep the installation id in " + file, e);
            }
        }
        return current;
    }

    public String getInstallationId() {
        return installationId;
    }

    synchronized void addChannel(String channel) {
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
    }

    /** Sends this installation to the server, which adds it or updates the one with the same installationId. */
    public synchronized void saveInBackground() {
        // This stub sends only these four fields, while the SDK's installation also fills in
        // others before a save, such as timeZone and the app's version.
        Parse.postInBackground("installations", Parse.json(
                "installationId", installationId,
                "deviceType", "android",
                "appIdentifier", Parse.context.getPackageName(),
                "channels", new JSONArray(channels)));
    }
}
