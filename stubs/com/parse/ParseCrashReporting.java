/* Stand-in for the Parse Android SDK's ParseCrashReporting (see Parse.java). */
package com.parse;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class ParseCrashReporting {
    /** On an uncaught exception, saves a CrashReport on the server, then hands the crash to the handler before. */
    public static void enable(final Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable crash) {
                try {
                    Parse.postInBackground("classes/CrashReport", Parse.json(
                            "exceptionClass", crash.getClass().getName(),
                            "message", crash.getMessage(),
                            "stackTrace", Log.getStackTraceString(crash),
                            "appIdentifier", context.getPackageName(),
                            "installationId", ParseInstallation.getCurrentInstallation().getInstallationId()))
                            .get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Log.e(Parse.TAG, "crash report not saved", e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, crash);
                }
            }
        });
    }
}
