/*
 * Hosts the app's five-page swiper and connects it to a background service. onCreate opens the
 * local database, builds the fragment list and pager, wires the bottom navigation buttons and
 * registers a receiver for the service's "_answer" broadcasts. Each broadcast either updates
 * navigation badges and GPS state or becomes a dialog. A dialog is shown at once while the
 * activity is resumed; otherwise it is queued in class_parameters.dialog_array until
 * onResumeFragments replays it. The service is started in onCreate, bound in onStart and unbound
 * in onStop, and fragments reach the shared objects through the get_ accessors.
 */
package me.fennodor.sverchok.activitys;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.classes.class_brodcast_constant;
import me.fennodor.sverchok.classes.class_dialog_fragment;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.classes.class_navigation;
import me.fennodor.sverchok.classes.class_parameters;
import me.fennodor.sverchok.classes.class_sqlite;
import me.fennodor.sverchok.classes.class_sqlite_query;
import me.fennodor.sverchok.fragments.fragment_camera;
import me.fennodor.sverchok.fragments.fragment_evacuation;
import me.fennodor.sverchok.fragments.fragment_gai;
import me.fennodor.sverchok.fragments.fragment_like;
import me.fennodor.sverchok.fragments.fragment_option;
import me.fennodor.sverchok.service;

public class main extends ActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static, so every instance of this activity shares it. It is true from onResumeFragments
     * until onStop (or until onPause below Honeycomb), and it decides whether a dialog is shown
     * directly or queued or dropped.
     */
    private static boolean resumed = false;
    /**
     * Holds only the most recently created dialog; every receiver branch and handleGpsState
     * overwrite it.
     */
    private class_dialog_fragment dialog;
    private FragmentManager fragmentManager;
    private SharedPreferences prefs;
    private class_navigation navigation;
    private Intent serviceIntent;
    /**
     * Filled by initFragments in page order: 0 gai, 1 evacuation, 2 camera, 3 like, 4 option. The
     * pager adapter keeps this same list, and nav_click's page numbers rely on this order.
     */
    final private List<Fragment> fragments = new Vector<>();
    private service boundService;
    final private class_functions functions = new class_functions();
    final private class_sqlite_query query = new class_sqlite_query();
    private BroadcastReceiver receiver;
    /**
     * Keeps the highlighted navigation button in step with swipes, since nav_click only handles
     * taps.
     */
    final private ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            navigation.enable_button(position);
        }
    };
    private ViewPager pager = null;
    private AQuery aquery = null;
    /**
     * Last GPS status recorded by handleGpsState for type 2, where -1 means GPS is off. It is
     * saved and restored across recreation.
     */
    private int gpsState = 0;
    private ServiceConnection serviceConnection;
    /**
     * bound is true from onServiceConnected until onServiceDisconnected or onStop. gpsDialogShown
     * limits the GPS-off dialog to one showing per instance. saveSettings makes preference
     * callbacks skip window updates.
     */
    private boolean bound=false, gpsDialogShown = false, saveSettings = false;
    private class_sqlite sqlite = null;
    private SQLiteDatabase database = null;

    public boolean get_bound() {
        return bound;
    }

    /**
     * Null until the first onServiceConnected, so callers that need it check get_bound first.
     */
    public service get_myService() {
        return boundService;
    }

    public class_functions get_fn() {
        return functions;
    }

    /**
     * While the flag is true, both onSharedPreferenceChanged and applyWindowSettings do nothing,
     * so preference writes made in that window do not touch the window flags.
     */
    public void set_save_settings(Boolean flag) {
        saveSettings = flag;
    }

    public class_navigation get_nav() {
        return navigation;
    }

    public SharedPreferences get_pref() {
        return prefs;
    }

    public AQuery get_aq() {
        return aquery;
    }

    public SQLiteDatabase get_database() {
        return database;
    }

    public class_sqlite_query get_query() {
        return query;
    }

    public ViewPager get_pager() {
        return pager;
    }

    public FragmentManager get_fm() {
        return fragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything runs inside one try. Any failure sends a bug report and finishes the
        // activity, which leaves later fields null; onDestroy checks for this.
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Crash reporting and screen-view tracking start only when the "analytics" preference
            // is on, and it counts as on when it was never set.
            if(prefs.getBoolean("analytics",true)) {
                Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
                // The cast assumes the application object is AnalyticsSampleApp. If it is not, the
                // cast throws and the catch finishes the activity.
                Tracker t = ((AnalyticsSampleApp) getApplication()).getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
                t.setScreenName("main");
                t.send(new HitBuilders.AppViewBuilder().build());
            }
            setContentView(R.layout.main);
            get_fn().appendLog("MAIN onCreate");
            // The database and navigation are set up before the fragments are created, so
            // get_database and get_nav already return them when the pages start.
            sqlite = new class_sqlite(this);
            database = sqlite.openDataBase();
            pager = (ViewPager) findViewById(R.id.pager);
            aquery = new AQuery(this);
            navigation = new class_navigation(this, prefs);
            initFragments();
            // The adapter keeps the fragments list itself, so the five instances from
            // initFragments become the pages.
            FragmentPageAdapter fragmentPagerAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments);
            pager.setAdapter(fragmentPagerAdapter);
            pager.setOnPageChangeListener(pageListener);
            // AQuery calls the method named "nav_click" on this activity for each of the five
            // buttons, so that method must stay public and take a View.
            aquery.id(R.id.gai).clicked(this, "nav_click");
            aquery.id(R.id.evacuation).clicked(this, "nav_click");
            aquery.id(R.id.camera).clicked(this, "nav_click");
            aquery.id(R.id.like).clicked(this, "nav_click");
            aquery.id(R.id.option).clicked(this, "nav_click");
            // Applies the stored screen_wake and evacuation_mess values and highlights the first
            // button, which matches the pager's starting page 0.
            applyWindowSettings();
            navigation.enable_button(0);
            // From here on, any preference change reaches onSharedPreferenceChanged.
            prefs.registerOnSharedPreferenceChangeListener(this);
            // Assigned before the receiver exists, because every dialog branch of onReceive shows
            // its dialog through this manager.
            fragmentManager = getSupportFragmentManager();
            receiver = new BroadcastReceiver() {
                @SuppressWarnings("unchecked")
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Only the package's "_answer" action is handled. The "type" extra selects the
                    // case and defaults to 1 when it is missing.
                    if (action != null && action.equals(getApplicationContext().getPackageName() + "_answer")) {
                        int type = intent.getIntExtra("type", 1);
                        HashMap<String, Object> post_map;
                        String message = "";
                        switch (type) {
                            // Opens the sign-in screen whether or not this activity is resumed.
                            case class_brodcast_constant.no_auth:
                                Intent intent_signin = new Intent(main.this, signin.class);
                                startActivity(intent_signin);
                                break;
                            case class_brodcast_constant.gai_now:
                                // Runs only when the "gai_mess" preference (default true) and the
                                // global text_mess flag are both on. The tag ends with the item
                                // id, so a second event for id 7 targets "dialog_dps_7" again
                                // instead of adding a new dialog.
                                if (prefs.getBoolean("gai_mess", true) && class_parameters.text_mess) {
                                    post_map = (HashMap<String, Object>) intent.getSerializableExtra("data");
                                    final String dialog_tag = "dialog_dps_" + post_map.get("id");
                                    if (resumed) {
                                        // While resumed, any dialog already showing under the same
                                        // tag is dismissed before the new one is shown.
                                        Fragment fragment = fragmentManager.findFragmentByTag(dialog_tag);
                                        if (fragment != null) {
                                            ((class_dialog_fragment) fragment).dismiss();
                                        }
                                        dialog = class_dialog_fragment.newInstance(3, "",
                                                (String) post_map.get("distance"), 0, Integer.parseInt((String) post_map.get("id")));
                                        dialog.show(fragmentManager, dialog_tag);
                                    } else {
                                        Log.e("dialog", "add to array");
                                        // When not resumed, the dialog is stored under its tag, so
                                        // only the newest one per tag waits for onResumeFragments.
                                        if (class_parameters.dialog_array.containsKey(dialog_tag)) {
                                            class_parameters.dialog_array.remove(dialog_tag);
                                        }
                                        class_parameters.dialog_array.put(dialog_tag, class_dialog_fragment.newInstance(3, "",
                                                (String) post_map.get("distance"), 0, Integer.parseInt((String) post_map.get("id"))));
                                    }
                                }
                                break;
                            case class_brodcast_constant.evacuatio_now:
                                // Runs only when "evacuation_mess" is on, and that preference
                                // defaults to false. This case follows the same show-or-queue
                                // pattern with dialog kind 4 and its own tag prefix.
                                if (prefs.getBoolean("evacuation_mess", false) && class_parameters.text_mess) {
                                    post_map = (HashMap<String, Object>) intent.getSerializableExtra("data");
                                    final String dialog_tag = "dialog_evacuation_" + post_map.get("id");
                                    if (resumed) {
                                        dialog = class_dialog_fragment.newInstance(4, "",
                                                (String) post_map.get("distance"), 0, Integer.parseInt((String) post_map.get("id")));
                                        dialog.show(fragmentManager, dialog_tag);
                                    } else {
                                        Log.e("dialog", "add to array");
                                        if (class_parameters.dialog_array.containsKey(dialog_tag)) {
                                            class_parameters.dialog_array.remove(dialog_tag);
                                        }
                                        class_parameters.dialog_array.put(dialog_tag, class_dialog_fragment.newInstance(4, "",
                                                (String) post_map.get("distance"), 0, Integer.parseInt((String) post_map.get("id"))));
                                    }
                                }
                                break;
                            case class_brodcast_constant.task_sucsess:
                                // A success message is shown only while resumed and is never
                                // queued, so one arriving in the background is lost.
                                if (resumed && class_parameters.text_mess) {
                                    post_map = (HashMap<String, Object>) intent.getSerializableExtra("data");
                                    // "type" must be an Integer in the map. Form 0 shows nothing;
                                    // forms 1 to 6 pick a message; any other value shows the
                                    // dialog with an empty message.
                                    int form = (Integer) post_map.get("type");
                                    final String title = getString(R.string.thank_title);
                                    String text_message = "";
                                    if (form != 0) {
                                        switch (form) {
                                            case 1:
                                                text_message = getString(R.string.success_gai);
                                                break;
                                            case 2:
                                                text_message = getString(R.string.success_evacuation);
                                                break;
                                            case 3:
                                                text_message = getString(R.string.success_camera_yes);
                                                break;
                                            case 4:
                                                text_message = getString(R.string.success_camera_no);
                                                break;
                                            case 5:
                                                text_message = getString(R.string.success_camera_load);
                                                break;
                                            case 6:
                                                text_message = getString(R.string.success_thanckyou);
                                                break;
                                        }
                                        // The thank-you dialog uses the short auto-close time.
                                        dialog = class_dialog_fragment.newInstance(0, title, text_message, class_parameters.time_dialog_close_shot, 0);
                                        dialog.show(fragmentManager, "error_api");
                                    }
                                }
                                break;
                            case class_brodcast_constant.error_api:
                                // Shows the server-supplied "error_text" with the long close time,
                                // only while resumed and only when text_mess is on.
                                if (resumed && class_parameters.text_mess) {
                                    post_map = (HashMap<String, Object>) intent.getSerializableExtra("data");
                                    message = (String) post_map.get("error_text");
                                    dialog = class_dialog_fragment.newInstance(0, getString(R.string.attention), message, class_parameters.time_dialog_close_long, 0);
                                    dialog.show(fragmentManager, "error");
                                }
                                break;
                            case class_brodcast_constant.auth_sucsess:
                                // Type 1 is sign-in and type 2 is sign-up. Sign-up passes 0
                                // instead of the short close time, and any other type leaves the
                                // message empty and skips the dialog.
                                int signin_success_type = (Integer) ((HashMap<String, Object>) intent.getSerializableExtra("data")).get("type");
                                int auth_dialog_time = class_parameters.time_dialog_close_shot;
                                switch (signin_success_type) {
                                    case 1:
                                        message = getString(R.string.success_signin);
                                        break;
                                    case 2:
                                        message = getString(R.string.success_signup);
                                        auth_dialog_time = 0;
                                        break;
                                }
                                if ((signin_success_type == 1 || signin_success_type == 2) && class_parameters.text_mess) {
                                    final String auth_title = getString(R.string.thank_title);
                                    // Unlike the error cases, auth messages are queued when the
                                    // activity is not resumed. The fixed tag "auth_sucsess" keeps
                                    // only the latest one.
                                    if (resumed) {
                                        dialog = class_dialog_fragment.newInstance(0, auth_title, message, auth_dialog_time, 0);
                                        dialog.show(fragmentManager, "auth_sucsess");
                                    } else {
                                        Log.e("dialog", "add to array");
                                        if (class_parameters.dialog_array.containsKey("auth_sucsess")) {
                                            class_parameters.dialog_array.remove("auth_sucsess");
                                        }
                                        class_parameters.dialog_array.put("auth_sucsess",
                                                class_dialog_fragment.newInstance(0, auth_title, message, auth_dialog_time, 0));
                                    }
                                }
                                break;
                            case class_brodcast_constant.location_bad:
                                // A poor location fix is reported only while resumed and only when
                                // text_mess is on.
                                if (resumed && class_parameters.text_mess) {
                                    dialog = class_dialog_fragment.newInstance(0, getString(R.string.error), getString(R.string.gps_bad),
                                            class_parameters.time_dialog_close_shot, 0);
                                    dialog.show(fragmentManager, "location_bad");
                                }
                                break;
                            case class_brodcast_constant.no_interner:
                                // The internet messages ignore text_mess; they are shown only
                                // while resumed and are otherwise dropped.
                                if (resumed) {
                                    dialog = class_dialog_fragment.newInstance(0, getString(R.string.error),
                                            getString(R.string.internet_no), class_parameters.time_dialog_close_shot, 0);
                                    dialog.show(fragmentManager, "internet_no");
                                }
                                break;
                            case class_brodcast_constant.internet_error:
                                if (resumed) {
                                    dialog = class_dialog_fragment.newInstance(0, getString(R.string.error),
                                            getString(R.string.internet_error), class_parameters.time_dialog_close_shot, 0);
                                    dialog.show(fragmentManager, "error_internet");
                                }
                                break;
                            case class_brodcast_constant.change_thankyou:
                                // Badge updates go to navigation whatever the resumed state. Both
                                // counts must be Integers in the map.
                                post_map = (HashMap<String, Object>) intent.getSerializableExtra("data");
                                int ambuscade_new = (Integer) post_map.get("ambuscade_new");
                                int evacuation_new = (Integer) post_map.get("evacuation_new");
                                get_nav().set_like_change(ambuscade_new, evacuation_new);
                                break;
                            case class_brodcast_constant.change_notification:
                                get_nav().set_notification_change();
                                break;
                            case class_brodcast_constant.change_status_location:
                                post_map = (HashMap<String, Object>) intent.getSerializableExtra("data");
                                // Passes the location type and status to handleGpsState, where
                                // only type 2 changes gpsState.
                                handleGpsState((Integer) post_map.get("type"), (Integer) post_map.get("status"));
                                break;
                        }
                    }
                }
            };
            // onStart binds to the service through this intent.
            serviceIntent = new Intent(this, service.class);
            IntentFilter intFilt = new IntentFilter(getApplicationContext().getPackageName() + "_answer");
            // Broadcasts reach this receiver only from senders that hold the package's
            // ".permission.ANSWER" permission. notification_item sends this same action.
            registerReceiver(receiver, intFilt, getPackageName() + ".permission.ANSWER", null);
            serviceConnection = new ServiceConnection() {
                // Once connected, the GPS check runs again with the global NETWORK and GPS values.
                // A GPS-off state recorded before binding can then mute the service's voice and
                // show the dialog.
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    get_fn().appendLog("MainActivity onServiceConnected");
                    boundService = ((service.MyBinder) binder).getService();
                    bound = true;
                    handleGpsState(1, class_parameters.NETWORK);
                    handleGpsState(2, class_parameters.GPS);
                }

                public void onServiceDisconnected(ComponentName arg0) {
                    get_fn().appendLog("MainActivity onServiceDisconnected");
                    bound = false;
                }
            };
            // Started explicitly because onStart binds with flags 0. That bind does not create the
            // service, so the service runs on its own and the bind only attaches to it.
            startService(new Intent(this, service.class));
            // On first launch the flag is cleared while saveSettings is raised, so the resulting
            // preference callback skips window updates. The faq screen then opens on top of this
            // one.
            boolean first_run = prefs.getBoolean("first_run", true);
            if (first_run) {
                set_save_settings(true);
                prefs.edit().putBoolean("first_run", false).apply();
                set_save_settings(false);
                Intent registerIntent = new Intent(this, faq.class);
                startActivity(registerIntent);
            }
        } catch (Exception e) {
            get_fn().send_bug_report(e);
            finish();
        }
    }
    @Override
    public void onNewIntent(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if(bundle != null && bundle.containsKey("id_thank")) {
                int value = bundle.getInt("id_thank");
                get_myService().get_api_server().set_thankyou(value);
            }
        } catch (Exception e) {
            get_fn().send_bug_report(e);
        }
    }

    private void handleGpsState(int type, int state) {
        // Only type 2 updates gpsState, but a type 1 call still runs the check below. When
        // gpsState is -1 and the dialog has not been shown, the voice output is switched off if
        // the service is bound. The dialog is shown only while resumed. If the activity is not
        // resumed, gpsDialogShown stays false, so a later call can still show the dialog.
        try {
            switch (type) {
                case 2:
                    gpsState = state;
                    break;
            }
            // state -1 means GPS is switched off
            if (gpsState == -1 && !gpsDialogShown) {
                if (get_bound()) {
                    boundService.get_sound_voice().system_off();
                }
                if (resumed) {
                    gpsDialogShown = true;
                    dialog = class_dialog_fragment.newInstance(1, getString(R.string.attention),
                            getString(R.string.gps_off), class_parameters.time_dialog_close_long, 1);
                    dialog.show(fragmentManager, "power_gps");
                }
            }
        } catch (Exception e) {
            get_fn().send_bug_report(e);
        }
    }
    void applyWindowSettings() {
        // Skipped entirely while saveSettings is set. Otherwise it passes evacuation_mess (default
        // false) to navigation and keeps the screen on only when screen_wake (default false) is
        // true.
        if(!saveSettings) {
            get_nav().set_evacuation_mess(prefs.getBoolean("evacuation_mess", false));
            if (prefs.getBoolean("screen_wake", false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }
    /**
     * Each button maps to its page index in initFragments' order. Ids not listed here are ignored.
     */
    public void nav_click(View view) {
        switch (view.getId()) {
            case R.id.gai:
                showPage(0);
                break;
            case R.id.evacuation:
                showPage(1);
                break;
            case R.id.camera:
                showPage(2);
                break;
            case R.id.like:
                showPage(3);
                break;
            case R.id.option:
                showPage(4);
                break;
        }
    }
    private void initFragments(){
        try {
            // Clearing first means a repeated call replaces the five pages instead of adding a
            // second set.
            fragments.clear();
            fragments.add(new fragment_gai());
            fragments.add(new fragment_evacuation());
            fragments.add(new fragment_camera());
            fragments.add(new fragment_like());
            fragments.add(new fragment_option());
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }
    private void showPage(int page) {
        pager.setCurrentItem(page);
    }
    /**
     * Unbinds if bound, stops the service and then kills the whole process, so no lifecycle
     * callbacks of this activity run after it.
     */
    public void close_app() {
        if(get_bound()){
            unbindService(serviceConnection);
        }
        stopService(new Intent(this, service.class));
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    /**
     * Reacts to any key the same way; the changed key is ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if(!saveSettings) {
            applyWindowSettings();
        }
    }
    @Override
    public void onResumeFragments() {
        // resumed is set first so that broadcasts arriving from now on show their dialogs
        // directly. Each queued dialog is shown under the key it was stored with, and the shared
        // queue is then emptied so none is shown twice.
        super.onResumeFragments();
        resumed = true;
        if(class_parameters.dialog_array.size()>0) {
            for (String str : class_parameters.dialog_array.keySet()) {
                dialog = class_parameters.dialog_array.get(str);
                dialog.show(fragmentManager, str);
            }
            class_parameters.dialog_array.clear();
        }
    }
    @Override
    protected void onStart() {
        // Binds only when not already bound. Flags 0 attach to the service started in onCreate
        // without creating it.
        try {
            super.onStart();
            if(!get_bound()) {
                bindService(serviceIntent, serviceConnection, 0);
            }
            get_fn().appendLog("MAIN onStart");
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }
    @Override
    protected void onPause() {
        // Below Honeycomb the instance state can be saved before onPause returns, so dialogs stop
        // being shown directly from this point. On newer versions resumed stays true until onStop.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            resumed = false;
        }
        super.onPause();
    }
    @Override
    protected void onStop() {
        try {
            // Cleared before anything else, so broadcasts that arrive from now on queue or drop
            // their dialogs.
            resumed = false;
            super.onStop();
            if(get_bound()) {
                // The service's popup dialogs are closed while the connection is still usable.
                get_myService().get_notif().close_popup_dialog();
                get_myService().get_notif().close_popup_like_dialog();
            }
            // onStart's bind stays until it is unbound, connected or not
            unbindService(serviceConnection);
            // Reset by hand because onServiceDisconnected is not called for an explicit unbind.
            bound = false;
            get_fn().appendLog("MAIN onStop");
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the keep-screen-on flag that applyWindowSettings may have added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onCreate finishes at its first failure, which can come before any of these is set
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (database != null) {
            database.close();
        }
        if (sqlite != null) {
            sqlite.close();
        }
        get_fn().appendLog("MAIN onDestroy");
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        handleGpsState(1, savedInstanceState.getInt("NETWORK"));
        handleGpsState(2, savedInstanceState.getInt("GPS"));
        get_nav().set_notification_count(savedInstanceState.getInt("notification_count"));
        get_nav().set_like_count_gai(savedInstanceState.getInt("like_count_gai"));
        get_nav().set_like_count_evacuation(savedInstanceState.getInt("like_count_evacuation"));
        get_nav().set_like_count_camera(savedInstanceState.getInt("like_count_camera"));
        get_nav().set_like_read(savedInstanceState.getBoolean("like_read"));
        get_nav().enable_button(savedInstanceState.getInt("position"));
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // NETWORK is saved from the global class_parameters value, while GPS is saved from this
        // instance's gpsState.
        savedInstanceState.putInt("NETWORK", class_parameters.NETWORK);
        savedInstanceState.putInt("GPS", gpsState);
        savedInstanceState.putInt("notification_count", get_nav().get_notification_count());
        savedInstanceState.putInt("position", get_nav().get_position());
        savedInstanceState.putInt("like_count_gai", get_nav().get_like_count_gai());
        savedInstanceState.putInt("like_count_evacuation", get_nav().get_like_count_evacuation());
        savedInstanceState.putInt("like_count_camera", get_nav().get_like_count_camera());
        savedInstanceState.putBoolean("like_read", get_nav().get_like_read());

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Serves pages straight from the shared list. FragmentPagerAdapter looks up fragments it has
     * already added to the manager, so getItem is called only for positions that have none.
     */
    private class FragmentPageAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments;

        public FragmentPageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to 4, the same indexes nav_click uses.
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }
}
