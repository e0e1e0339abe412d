/*
 * Shows the signed-in account name with a sign-out button and a close button, and closes itself
 * when the background service broadcasts a successful-authorisation answer. onCreate builds the
 * service intent, the broadcast receiver and the service connection, and starts the service.
 * onStart binds to the service and onStop unbinds, so the bound service is reachable only while
 * the screen is visible. Sign-out goes through the bound service's API object and then shows a
 * wait dialog. The receiver is registered in onCreate and released in onDestroy.
 */
package me.fennodor.sverchok.activitys;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.classes.class_brodcast_constant;
import me.fennodor.sverchok.classes.class_dialog_fragment;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.classes.class_parameters;
import me.fennodor.sverchok.service;

public class account extends ActionBarActivity {
    private Intent serviceIntent;
    private BroadcastReceiver answerReceiver;
    private service boundService;
    private ServiceConnection serviceConnection;
    private FragmentManager fragmentManager;
    private final class_functions functions = new class_functions();
    /**
     * Set true only once onServiceConnected has stored boundService, and cleared on disconnect and
     * in onStop; bt_click checks it before touching boundService.
     */
    private boolean bound = false;
    boolean isBound() {
        return bound;
    }

    class_functions getFunctions() {
        return functions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            //=========== Analytics ========
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("analytics", true)) {
                Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
                // The cast requires the application object to be an AnalyticsSampleApp; if it is
                // not, the ClassCastException reaches the catch below and is reported.
                Tracker tracker = ((AnalyticsSampleApp) getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
                tracker.setScreenName("account");
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
            //=========== end Analytics ========
            setContentView(R.layout.account);
            getFunctions().appendLog("account onCreate");
            final AQuery aq = new AQuery(this);
            fragmentManager = getSupportFragmentManager();
            answerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    String action = intent.getAction();
                    // Matches the same package-specific action string that the IntentFilter below
                    // registers.
                    if (action != null && action.equals(getApplicationContext().getPackageName() + "_answer")) {
                        // A broadcast without a "type" extra is read as type 1.
                        switch (intent.getIntExtra("type", 1)) {
                            // answer type 8: close the screen
                            case class_brodcast_constant.auth_sucsess:
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            serviceIntent = new Intent(this, service.class);
            IntentFilter filter = new IntentFilter(getApplicationContext().getPackageName() + "_answer");
            // Only senders holding the package's ANSWER permission can reach this receiver; with a
            // null handler, onReceive runs on the main thread.
            registerReceiver(answerReceiver, filter, getPackageName() + ".permission.ANSWER", null);
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    getFunctions().appendLog("account onServiceConnected");
                /* get Service class instance from IBinder */
                    boundService = ((service.MyBinder) service).getService();
                    bound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    getFunctions().appendLog("account onServiceDisconnected");
                    bound = false;
                }
            };
            // Starting the service keeps it running on its own, which matters because onStart
            // binds with flags 0 and so never creates the service itself.
            startService(new Intent(this, service.class));
            aq.id(R.id.signout).clicked(this, "bt_click");
            aq.id(R.id.button_close).clicked(this, "bt_click");
            aq.id(R.id.account).text(class_parameters.accountName);
            // The Google sign-in view is visible only when type_auth is 2.
            if(class_parameters.type_auth != 2) {
                aq.id(R.id.signin_google).invisible();
            }
        } catch (Exception err){
            getFunctions().send_bug_report(err);
        }
    }

    void showWaitDialog() {
        class_dialog_fragment dialog = class_dialog_fragment.newInstance(
                6,
                "",
                "",
                class_parameters.time_dialog_close_long,
                0);
        // executePendingTransactions commits the dialog fragment right away instead of at the next
        // frame.
        dialog.show(fragmentManager, "wait");
        fragmentManager.executePendingTransactions();
    }

    public void bt_click(View v) {
        switch (v.getId()) {
            case R.id.signout:
                // If the service is not yet connected, the click is ignored with no feedback.
                if (isBound()) {
                    boundService.get_api_server().signout();
                    showWaitDialog();
                }
                break;
            case R.id.button_close:
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flags 0 means the connection is made only while the service already runs, which the
        // startService call in onCreate ensures.
        bindService(serviceIntent, serviceConnection, 0);
        getFunctions().appendLog("account onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart's bind stays until it is unbound, whether or not it has connected yet.
        unbindService(serviceConnection);
        // An explicit unbind does not call onServiceDisconnected, so the flag is cleared here.
        bound = false;
        getFunctions().appendLog("account onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(answerReceiver);
        getFunctions().appendLog("account onDestroy");
    }
}
