/*
 * Checks Google Play services for the signin activity, opens the Google account picker and fetches
 * an OAuth2 access token on a background thread. checkStatus either launches the picker with
 * request code 2 or replaces the "wait" dialog with an error dialog whose yes button leads to the
 * Play services store page. get_token starts a TokenTask. On the UI thread, its result is stored
 * in class_parameters.accountToken and passed to the bound service's signin_oauth call, or, when
 * it is null, broadcast as internet_error.
 */
package me.fennodor.sverchok.classes;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Locale;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.signin;

public class class_auth {
    private final signin activity;

    public class_auth(signin activity) {
        this.activity = activity;
    }

    public void checkStatus() {
        try {
            // Statuses 0 to 3 are handled below. Any other value matches no case, so neither the
            // picker nor an error dialog appears.
            final int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

            switch (googlePlayServicesAvailable) {
                case 0:
                    // Sucsess
                    startAccountPicker();
                    break;

                case 1://SERVICE_MISSING:
                    // Google Play services is missing on this device.
                    activity.get_fn().dismiss_dialog(activity.get_dialog(), activity.get_fm(), "wait");
                    // Type 1 is the yes/no dialog, and type_task 2 makes its yes button call
                    // update_play_service. time_dialog_close_long is the auto-close delay in
                    // seconds.
                    class_dialog_fragment.newInstance(1, activity.getString(R.string.error), activity.getString(R.string.error_google_account), class_parameters.time_dialog_close_long, 2).show(activity.get_fm(), "play_service");
                    break;

                case 2://SERVICE_VERSION_UPDATE_REQUIRED:
                    // The installed version of Google Play services is out of date.
                    activity.get_fn().dismiss_dialog(activity.get_dialog(), activity.get_fm(), "wait");
                    class_dialog_fragment.newInstance(1, activity.getString(R.string.error), activity.getString(R.string.error_google_version), class_parameters.time_dialog_close_long, 2).show(activity.get_fm(), "play_service");
                    break;

                case 3://SERVICE_DISABLED:
                    // The installed version of Google Play services has been disabled on this device.
                    activity.get_fn().dismiss_dialog(activity.get_dialog(), activity.get_fm(), "wait");
                    class_dialog_fragment.newInstance(1, activity.getString(R.string.error), activity.getString(R.string.error_google_service_disabled), class_parameters.time_dialog_close_long, 2).show(activity.get_fm(), "play_service");
                    break;
            }

        } catch (Exception e) {
            // Any exception here, including one from showing the dialog, is reported and not
            // rethrown.
            activity.get_fn().send_bug_report(e);
        }
    }

    void startAccountPicker() {
        // Only accounts of type "com.google" are offered. With alwaysPromptForAccount false, the
        // picker may return a single matching account without asking.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
        // Request code 2 keeps this result apart from code 5, which TokenTask uses for auth
        // recovery and Play services error dialogs.
        activity.startActivityForResult(intent, 2);
    }

    public void get_token(String accountName) {
        // A new task is built for each call because an AsyncTask instance can be executed only
        // once.
        new TokenTask(activity, accountName).execute();
    }

    class TokenTask extends AsyncTask<Void, Void, String> {
        final signin activity;
        final String accountName;


        public TokenTask(signin activity, String name) {
            this.activity = activity;
            this.accountName = name;
        }

        /**
         * Runs on the background thread. Every caught exception ends with a null token, and the
         * two recoverable cases also start UI for the user to resolve them.
         */
        protected String fetchToken(Void[] params) {
            String token = null;
            try {
                // The "oauth2:" prefix followed by space-separated scope URLs asks for an access
                // token. The call blocks, which is why it runs inside doInBackground.
                token = GoogleAuthUtil.getToken(activity, accountName, "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");
            } catch (IOException transientEx) {
                // Network or server error, try later
            } catch (final GooglePlayServicesAvailabilityException availabilityEx) {
                // A dialog is built and shown on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Request code 5 is also used for the recovery intent below, so both
                        // results reach the activity under the same code.
                        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(availabilityEx.getConnectionStatusCode(), activity, 5);
                        if (errorDialog != null) errorDialog.show();
                    }
                });
            } catch (UserRecoverableAuthException e) {
                // Recover (with e.getIntent())
                activity.startActivityForResult(e.getIntent(), 5);
            } catch (Exception authEx) {
                activity.get_fn().send_bug_report(authEx);
            }
            return token;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchToken(params);
        }

        protected void handleToken(String token) {
            super.onPostExecute(token);
            if (token != null) {
                activity.get_fn().appendLog("AUTH token received");
                // When the activity is not bound to its service, a received token is neither
                // stored nor sent, and no broadcast is made.
                if (activity.get_bound()) {
                    class_parameters.accountToken = token;
                    // The device language goes out as a code such as "en".
                    activity.get_myService().get_api_server().signin_oauth(token, Locale.getDefault().getLanguage());
                }
            } else {
                // A null token is reported as internet_error on the package name + "_answer"
                // action, with empty data.
                Intent answerIntent = new Intent(activity.getPackageName() + "_answer");
                answerIntent.putExtra("type", class_brodcast_constant.internet_error);
                answerIntent.putExtra("data", "");
                activity.sendBroadcast(answerIntent);
            }

        }

        @Override
        protected void onPostExecute(String token) {
            handleToken(token);
        }
    }
}
