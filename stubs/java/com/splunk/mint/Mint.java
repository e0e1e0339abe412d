/*
 * Stand-in for the Splunk MINT crash-report SDK, which no registry serves: it sends nothing and
 * writes what it is given to the log.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void logException(Exception exception) {
        Log.w(TAG, "exception reported", exception);
    }
}
