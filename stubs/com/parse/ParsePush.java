/* Stand-in for the Parse Android SDK's ParsePush (see Parse.java). */
package com.parse;

public class ParsePush {
    /** Adds channel to this device's installation and saves it in the background. */
    public static void subscribeInBackground(String channel) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.addChannel(channel);
        installation.saveInBackground();
    }
}
