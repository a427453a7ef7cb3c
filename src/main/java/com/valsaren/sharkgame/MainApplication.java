/*
 * Sets up Parse once, when the process starts. It turns on crash reporting, connects with the app
 * keys, routes taps on push notifications to MainActivity, joins the "Broadcast" channel and saves
 * this device's installation record.
 */
package com.valsaren.sharkgame;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseCrashReporting;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.PushService;

public class MainApplication extends Application {
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        // Crash reporting is enabled before Parse.initialize.
        ParseCrashReporting.enable(getApplicationContext());
        
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        PushService.setDefaultPushCallback(this, MainActivity.class);

        // Runs in the background, so startup does not wait on the network.
        ParsePush.subscribeInBackground("Broadcast");

        ParseInstallation.getCurrentInstallation().saveInBackground();

    }

}
