/*
 * Stand-in for the Play services availability check, which no registry serves in the code's era:
 * it answers 0 (available), so the app offers Google sign-in and goes on to the account chooser.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** There is no Play services app to repair here, so there is no dialog for it. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
