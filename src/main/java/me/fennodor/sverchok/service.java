/*
 * Runs as a long-lived Android service that owns the app's database, settings and helper objects,
 * and polls the server on a timer. onCreate opens the database and loads stored preferences into
 * the static class_parameters fields. It then builds the helpers with a reference to this service
 * and starts the timer, the sound helper, the preference listener and a partial wake lock. Each
 * timer tick checks authentication, then requests parameters, notifications, point sets and
 * thankings, depending on flags in class_parameters. Clients bind through MyBinder to reach this
 * instance and its getters, and onDestroy stops the timer and closes what onCreate opened.
 */
package me.fennodor.sverchok;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

import me.fennodor.sverchok.classes.class_api_server;
import me.fennodor.sverchok.classes.class_api_server_constant;
import me.fennodor.sverchok.classes.class_api_server_parser;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.classes.class_notification;
import me.fennodor.sverchok.classes.class_parameters;
import me.fennodor.sverchok.classes.class_points_check;
import me.fennodor.sverchok.classes.class_sound;
import me.fennodor.sverchok.classes.class_sqlite;
import me.fennodor.sverchok.classes.class_sqlite_query;
import me.fennodor.sverchok.listeners.listener_location;

/**
 * Listens to default shared-preference changes so that a change reloads class_parameters; the
 * getters let bound components reach the helpers built in onCreate.
 */
public class service extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Acquired at the end of onCreate and released in onDestroy; as a partial wake lock it keeps
     * the CPU running for the timer while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    private final class_sqlite_query sqliteQuery = new class_sqlite_query();
    private final class_functions functions = new class_functions();
    private listener_location locationListener;

    public listener_location get_loc_list() {
        return this.locationListener;
    }

    private class_sound sound;

    public class_sound get_sound_voice() {
        return this.sound;
    }

    /**
     * Set once in the instance initializer and returned by each onBind.
     */
    private final IBinder binder;
    private SQLiteDatabase database = null;

    public SQLiteDatabase get_database() {
        return this.database;
    }

    private class_api_server apiServer;

    public class_api_server get_api_server() {
        return this.apiServer;
    }

    private SharedPreferences cookie_preferences;

    public SharedPreferences get_pref_cookies() {
        return this.cookie_preferences;
    }

    private class_api_server_parser apiParser;

    public class_api_server_parser get_api_parser() {
        return this.apiParser;
    }

    public class_functions get_fn() {
        return this.functions;
    }

    public class_sqlite_query get_query() {
        return this.sqliteQuery;
    }

    private class_points_check pointsCheck;

    public class_points_check get_points() {
        return this.pointsCheck;
    }

    private class_sqlite sql_manager = null;

    private class_notification notification;

    public class_notification get_notif() {
        return this.notification;
    }

    private SharedPreferences preferences;

    /**
     * True only inside save_settings; while it is set, loadSettings does nothing, so change
     * callbacks that arrive during a save do not reload settings in the middle of the writes.
     */
    private boolean save_settings = false;

    boolean isSavingSettings() {
        return this.save_settings;
    }

    public void set_save_settings(Boolean state) {
        this.save_settings = state;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The database is opened and settings are loaded before any helper is built; loadSettings
        // must come before scheduleTasks because the timer period is read from
        // class_parameters.time_task_resend when the task is scheduled.
        this.sql_manager = new class_sqlite(this);
        this.database = this.sql_manager.openDataBase();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.cookie_preferences = getSharedPreferences("cookies", MODE_PRIVATE);
        loadSettings();

        get_fn().appendLog("SERVICE start");

        this.sound = new class_sound(this);
        this.notification = new class_notification(this);
        this.apiParser = new class_api_server_parser(this);
        this.apiServer = new class_api_server(this);
        this.pointsCheck = new class_points_check(this);
        this.locationListener = new listener_location(this);

        scheduleTasks();
        this.sound.start();

        // Registered after the explicit first load, so only later edits to the default preferences
        // trigger reloads.
        this.preferences.registerOnSharedPreferenceChangeListener(this);

        // acquire is called without a timeout, so the lock stays held until onDestroy releases it.
        this.wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "power");
        this.wakeLock.acquire();

        get_notif().show_default();
    }

    private Timer timer;

    /**
     * Runs the polling tick at once and then repeatedly, with time_task_resend milliseconds
     * between runs. The period is read only here, so a later change to that setting takes effect
     * only when the service is created again. The TimerTask runs on the timer's own thread and
     * posts its work to a Handler bound to the calling thread, so when called from onCreate every
     * server and database call of a tick runs on the service's main thread.
     */
    void scheduleTasks() {
        final Handler handler = new Handler();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Until the app is authenticated, a tick only asks the server for the
                            // authentication state and returns, so none of the requests below run
                            // and thankingsTurn does not flip.
                            if (!class_parameters.is_authenticated) {
                                get_api_server().get_is_authenticated();
                                return;
                            }
                            // With no device id, an authenticated tick does nothing.
                            if (class_parameters.device_id != null) {
                                // Evacuation points are loaded around location_evacuation, not the
                                // current location, and only when both evacuation flags are set.
                                if (class_parameters.evacuation && class_parameters.evacuation_loc)
                                    get_fn().get_points_from_server(get_api_server(), get_database(), get_query(), class_parameters.location_evacuation, class_api_server_constant.api_type_evacuation_int);
                                get_api_server().get_parameters();
                                // thankings are requested on every other tick
                                if (thankingsTurn)
                                    get_api_server().get_thankings();
                                // Notifications are requested after the id_server value of the
                                // first row that the local query returns; when the query returns
                                // no rows, 0 is sent.
                                int lastIdNotification = 0;
                                Cursor cursor = get_query().get_notifications(get_database(), true);
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    lastIdNotification = cursor.getInt(cursor.getColumnIndex("id_server"));
                                }
                                cursor.close();
                                get_api_server().get_notifications(lastIdNotification);
                                // Points of type gai are fetched around the current location only
                                // when gai_mess is on and actual_accuracy, given a reply intent
                                // named after the package and false, returns true.
                                if (class_parameters.gai_mess && get_fn().actual_accuracy(new Intent(getPackageName() + "_answer"), service.this, false))
                                    get_fn().get_points_from_server(get_api_server(), get_database(), get_query(), class_parameters.location, class_api_server_constant.api_type_gai_int);
                                // Cameras load only with auto-load on; then both camera point
                                // types are fetched in the same tick, one after the other.
                                if (class_parameters.camera_auto_load)
                                    if (class_parameters.camera_mess && get_fn().actual_accuracy(new Intent(getPackageName() + "_answer"), service.this, false)) {
                                        get_fn().get_points_from_server(get_api_server(), get_database(), get_query(), class_parameters.location, class_api_server_constant.api_type_camera_int);
                                        get_fn().get_points_from_server(get_api_server(), get_database(), get_query(), class_parameters.location, class_api_server_constant.api_type_camera_user_int);
                                    }
                                // The evacuation check runs after this tick's requests have been
                                // issued, under the same two flags as the evacuation point load.
                                if (class_parameters.evacuation && class_parameters.evacuation_loc)
                                    get_points().check_evacuation();
                                // Flipped only when the authenticated tick gets this far; an
                                // exception earlier leaves it unchanged, so the next tick repeats
                                // the same thankings choice.
                                thankingsTurn = !thankingsTurn;
                            }
                        } catch (Exception ex) {
                            // An exception in a tick is reported and swallowed here, so it does
                            // not escape the posted Runnable and later ticks still run.
                            get_fn().send_bug_report(ex);
                        }
                    }
                });
            }
        }, 0L, class_parameters.time_task_resend);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        get_fn().appendLog("SERVICE onStartCommand");
        // START_REDELIVER_INTENT asks the system to recreate the service if it kills the process,
        // and to deliver the last intent again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Copies stored preferences into the static class_parameters fields. The boolean toggles fall
     * back to fixed defaults, while each numeric setting falls back to its current
     * class_parameters value. For example, if time_task_resend was never stored, the period keeps
     * whatever class_parameters already held.
     */
    void loadSettings() {
        if (!isSavingSettings()) {
            // The device id is recomputed on each load rather than read from preferences.
            class_parameters.device_id = get_fn().get_uuid(this);
            functions.appendLog("device_id = " + class_parameters.device_id);
            class_parameters.sound = this.preferences.getBoolean("sound", true);
            class_parameters.voice = this.preferences.getBoolean("voice", true);
            class_parameters.text_mess = this.preferences.getBoolean("text_mess", true);
            class_parameters.gai_mess = this.preferences.getBoolean("gai_mess", true);
            class_parameters.camera_mess = this.preferences.getBoolean("camera_mess", true);
            class_parameters.gps_mess = this.preferences.getBoolean("gps_mess", false);
            class_parameters.camera_big_speed = this.preferences.getBoolean("camera_big_speed", false);
            class_parameters.camera_auto_load = this.preferences.getBoolean("camera_auto_load", true);
            class_parameters.evacuation = this.preferences.getBoolean("evacuation_mess", false);
            class_parameters.type_auth = this.preferences.getInt("type_auth", 0);
            // accountName is read from storage only while the in-memory value is empty, so a name
            // already set is not overwritten by the stored one.
            if (class_parameters.accountName.equals("")) {
                class_parameters.accountName = this.preferences.getString("accountName", "");
            }
            class_parameters.time_verify_location = this.preferences.getInt("time_verify_location", class_parameters.time_verify_location);
            class_parameters.min_time_bw_updates_gps = this.preferences.getLong("min_time_bw_updates_gps", class_parameters.min_time_bw_updates_gps);
            class_parameters.min_time_bw_updates_network = this.preferences.getLong("min_time_bw_updates_network", class_parameters.min_time_bw_updates_network);
            class_parameters.min_distance_bw_updates = this.preferences.getLong("min_distance_bw_updates", class_parameters.min_distance_bw_updates);
            // The preference is kept as a float, so the current value is narrowed to float to
            // serve as the default.
            class_parameters.point_distance_load = this.preferences.getFloat("point_distance_load", (float) class_parameters.point_distance_load);
            class_parameters.point_distance_db_forward = this.preferences.getInt("point_distance_db_forward", class_parameters.point_distance_db_forward);
            class_parameters.point_distance_db_sideways = this.preferences.getInt("point_distance_db_sideways", class_parameters.point_distance_db_sideways);
            class_parameters.actual_accuracy = this.preferences.getInt("actual_accuracy", class_parameters.actual_accuracy);
            class_parameters.actual_bearing = this.preferences.getFloat("actual_bearing", class_parameters.actual_bearing);
            class_parameters.actual_distance = this.preferences.getInt("actual_distance", class_parameters.actual_distance);
            class_parameters.time_dialog_close_long = this.preferences.getInt("time_dialog_close_long", class_parameters.time_dialog_close_long);
            class_parameters.time_dialog_close_shot = this.preferences.getInt("time_dialog_close_shot", class_parameters.time_dialog_close_shot);
            class_parameters.time_task_resend = this.preferences.getInt("time_task_resend", class_parameters.time_task_resend);
            class_parameters.evacuation_radius = this.preferences.getInt("evacuation_radius", class_parameters.evacuation_radius);
        }
    }

    /**
     * Persists the authentication type, the account name and the numeric tuning values; the
     * boolean toggles are not written here. Setting the flag first stops loadSettings from
     * reloading while the puts are in progress.
     */
    public void save_settings() {
        save_settings = true;
        SharedPreferences.Editor editor = this.preferences.edit();
        preferences.edit().putInt("type_auth", class_parameters.type_auth).apply();
        preferences.edit().putString("accountName", class_parameters.accountName).apply();
        editor.putInt("time_verify_location", class_parameters.time_verify_location).apply();
        editor.putLong("min_time_bw_updates_gps", class_parameters.min_time_bw_updates_gps).apply();
        editor.putLong("min_time_bw_updates_network", class_parameters.min_time_bw_updates_network).apply();
        editor.putLong("min_distance_bw_updates", class_parameters.min_distance_bw_updates).apply();
        editor.putFloat("point_distance_load", (float) class_parameters.point_distance_load).apply();
        editor.putInt("point_distance_db_forward", class_parameters.point_distance_db_forward).apply();
        editor.putInt("point_distance_db_sideways", class_parameters.point_distance_db_sideways).apply();
        editor.putInt("actual_accuracy", class_parameters.actual_accuracy).apply();
        editor.putFloat("actual_bearing", class_parameters.actual_bearing).apply();
        editor.putInt("actual_distance", class_parameters.actual_distance).apply();
        editor.putInt("time_dialog_close_long", class_parameters.time_dialog_close_long).apply();
        editor.putInt("time_dialog_close_shot", class_parameters.time_dialog_close_shot).apply();
        editor.putInt("time_task_resend", class_parameters.time_task_resend).apply();
        editor.putInt("evacuation_radius", class_parameters.evacuation_radius).apply();
        save_settings = false;
    }

    /**
     * The changed key is ignored: any change reloads every setting, unless a save is in progress.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        loadSettings();
    }

    /**
     * Reverses onCreate: it releases the wake lock and stops further timer ticks, then shuts down
     * the helpers before the database is closed, and closes the database before its class_sqlite
     * manager.
     */
    public void onDestroy() {
        this.wakeLock.release();
        this.timer.cancel();
        // Pairs with the registration in onCreate.
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
        get_notif().onDestroy();
        this.locationListener.onDestroy();
        get_sound_voice().onDestroy();
        this.database.close();
        this.sql_manager.close();
        get_fn().appendLog("SERVICE stop");
        super.onDestroy();
    }

    /**
     * Starts true in the instance initializer, so the first authenticated tick with a device id
     * fetches thankings.
     */
    private boolean thankingsTurn;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same MyBinder, which hands out this service instance.
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        get_fn().appendLog("SERVICE onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        get_fn().appendLog("SERVICE onUnbind");
        return super.onUnbind(intent);
    }

    {
        // Runs at construction, before onCreate, so the final binder field is set before any bind
        // request arrives.
        this.binder = new MyBinder();
        this.save_settings = false;
        this.thankingsTurn = true;
    }

    /**
     * Local binder: a client in the same process casts the IBinder from onBind to MyBinder and
     * calls getService to use this service's getters directly.
     */
    public class MyBinder extends Binder
    {
        public service getService()
        {
            return service.this;
        }
    }
}
