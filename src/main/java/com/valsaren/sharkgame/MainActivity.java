/*
 * Sets up the Cordova web view, reports the launch to Parse analytics, then loads the configured
 * start page.
 */
package com.valsaren.sharkgame;

import android.os.Bundle;

import com.parse.ParseAnalytics;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      super.init();
      // The launch intent lets Parse count opens that come from a push notification.
      ParseAnalytics.trackAppOpened(getIntent());
      loadUrl(launchUrl);
    }
}
