/*
 * Checks the app's warnings while driving. Cameras and GAI points are served, and GPS fixes are
 * fed along chosen bearings. What the app announced is then read back: the distance extra of type
 * 7, 6 and 14 broadcasts, logged sound starts, notifications and dialogs. Places are built with
 * the app's own class_functions projection, so a fix 600 m before a point is 600 m by the app's
 * measure too. Each camera line is a comma-separated row of the camera base that the server
 * serves.
 */
package me.fennodor.sverchok;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.classes.class_parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 14 and 21, and the rules they rest on: warnings while driving, the evacuation watch, GPS and network. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {
    /**
     * Matches the first two values of the camera line "50.0,36.2,...", so tests can approach the
     * served camera by this place.
     */
    private static final Location CAMERA = place(50.0, 36.2);

    private static Location place(double lat, double lon) {
        Location place = new Location("test");
        place.setLatitude(lat);
        place.setLongitude(lon);
        return place;
    }

    private static Location along(Location from, float bearing, double metres) {
        return new class_functions().get_location_to_distance(from, bearing, metres);
    }

    /** The app with these cameras on the server, signed in, the camera base loaded. */
    private static main withCameras(String... cameras) throws Exception {
        Device.serve(Device.file(cameras));
        main activity = Device.relaunch().get();
        Device.signIn(activity);
        // The update button on page 2 loads the camera base, and its success message comes back
        // under the error_api tag.
        Device.press(activity, 2, R.id.button_update);
        Device.waitForDialog(activity, "error_api", activity.getString(R.string.success_camera_load));
        return activity;
    }

    /** Another driver reports a GAI post this far past CAMERA; the app loads it from 2 km before the camera. */
    private static Location gaiReported(main activity, double metresPastTheCamera) throws Exception {
        // The post lies on the camera's 58-degree line past it, and it is reported with heading
        // 58.
        Location gai = along(CAMERA, 58, metresPastTheCamera);
        Device.OtherDriver.signedIn("other@example.com").send("ambuscade", "coordinates[0]=" + gai.getLatitude(),
                "coordinates[1]=" + gai.getLongitude(), "coordinates[2]=58", "button=0");
        // A load from 2000 m before the camera must find exactly one type 1 point: the post just
        // reported.
        Device.approach(CAMERA, 58, 2000, 20);
        assertEquals(1, Device.loadedPoints(activity, 1));
        return gai;
    }

    /** The zones announced so far: the "distance" of each camera (7) and GAI (6) broadcast. */
    @SuppressWarnings("unchecked")
    private static List<String> announced(int type) throws InterruptedException {
        // settle runs first so that broadcasts from queued work are counted.
        Device.settle();
        List<String> zones = new ArrayList<>();
        // The shadow keeps every broadcast sent during the test. Lists therefore grow, and each
        // assertion includes the earlier zones.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getIntExtra("type", 0) == type) {
                // data is a serialized HashMap of strings; only its distance value is kept, in
                // sending order.
                zones.add(((HashMap<String, String>) sent.getSerializableExtra("data")).get("distance"));
            }
        }
        return zones;
    }

    private static void played(String file) throws InterruptedException {
        // A sound counts as played once the app logs the start of playback for that file.
        Device.waitFor(file, () -> Device.logged("SOUND: play start " + file));
    }

    /** The text of the like notification (its own view) or of the text one. */
    private static String popup(String tag, int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(tag, id);
        // The like notification uses a custom content view, so its text is read by applying that
        // view. Other notifications carry their text in EXTRA_TEXT.
        if (tag.equals("like")) {
            FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
            return ((TextView) shown.contentView.apply(RuntimeEnvironment.getApplication(), parent).findViewById(R.id.text1)).getText().toString();
        }
        return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The scan beeps that the sound pool has played. */
    private static int beeps(main activity) throws Exception {
        Object sound = activity.get_myService().get_sound_voice();
        // Neither the voice object's soundPool nor the shadow's playedSounds list is exposed, so
        // both are read by reflection. Renaming either field breaks this helper.
        Field pool = sound.getClass().getDeclaredField("soundPool");
        pool.setAccessible(true);
        Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
        played.setAccessible(true);
        return ((List<?>) played.get(shadowOf((SoundPool) pool.get(sound)))).size();
    }

    /** One tick of the service's sync, and the work that it queued. */
    private static void tick(main activity) throws InterruptedException {
        // A tick is done once one more get_parameters reply has been logged than before; settle
        // then waits for the work that reply started.
        long answered = Device.replies("get_parameters");
        activity.get_myService().scheduleTasks();
        Device.waitFor("the tick", () -> Device.replies("get_parameters") > answered);
        Device.settle();
    }

    private static boolean farLogged() {
        return ShadowLog.getLogsForTag("appendLog").stream().anyMatch(log -> log.msg.endsWith(" - сильно далеко"));
    }

    @Test
    public void theWatchAnnouncesATowTruckNearTheCarOnceAndNotAFarOne() throws Exception {
        main activity = Device.start().get();
        Device.signIn(activity);
        Location car = place(55.75, 37.61);
        // The car is fixed first; this point is 850 m east of it.
        Location far = along(car, 90, 850);
        Device.OtherDriver other = Device.OtherDriver.signedIn("other@example.com");
        other.send("evacuation", "coordinates[0]=" + far.getLatitude(), "coordinates[1]=" + far.getLongitude());
        Device.drive(car.getLatitude(), car.getLongitude(), 0, 0);
        // The set_location button on page 1 stores the car's place from the current fix, and the
        // next line checks that both evacuation flags are now set.
        Device.press(activity, 1, R.id.set_location);
        assertTrue(class_parameters.evacuation && class_parameters.evacuation_loc);
        Device.settle();
        // A tick's check may read the points while that tick's own get_map answer rewrites them.
        for (int tick = 0; tick < 3 && !farLogged(); tick++) {
            tick(activity);
        }
        // The far tow truck is only logged, and no type 14 broadcast is sent.
        assertTrue(farLogged());
        assertEquals(List.of(), announced(14));

        // 300 m east of the car, near enough to warn.
        Location near = along(car, 90, 300);
        other.send("evacuation", "coordinates[0]=" + near.getLatitude(), "coordinates[1]=" + near.getLongitude());
        // Three ticks let the new point arrive and be checked more than once, yet exactly one
        // announcement may result.
        for (int tick = 0; tick < 3; tick++) {
            tick(activity);
        }
        played("voices-en/evac_voice.mp3");
        // The evacuation dialog shows its thank button.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog_evacuation_5").getView().findViewById(R.id.button_thank).isShown());
        assertEquals(activity.getString(R.string.evacuation_now_small), popup("like", 3));
        assertEquals(1, announced(14).size());
    }

    @Test
    public void aCameraAndAGaiPostAheadAreAnnouncedByZoneAndAPointBehindIsNot() throws Exception {
        main activity = withCameras("50.0,36.2,58,1,60");
        // The GAI post sits 3 km past the camera, so it plays no part in the camera zones.
        Location gai = gaiReported(activity, 3000);

        // At 20 m/s, a fix 600 m before the camera announces zone 600.
        Device.approach(CAMERA, 58, 600, 20);
        assertEquals(List.of("600"), announced(7));
        played("voices-en/camera_voice_600.mp3");
        // At 120 m the next announced zone is 50, so the list becomes 600, 50 with nothing in
        // between.
        Device.approach(CAMERA, 58, 120, 20);
        assertEquals(List.of("600", "50"), announced(7));
        played("voices-en/camera_voice_50.mp3");
        Device.approach(CAMERA, 58, 80, 20);
        // At 80 m no new zone is asserted; the sound pool must have played at least one scan beep.
        Device.waitFor("the scan beep", () -> {
            try {
                return beeps(activity) > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A fix 100 m past the camera adds no zone, because a camera behind the car stays silent.
        Device.approach(CAMERA, 58, -100, 20);
        assertEquals(List.of("600", "50"), announced(7));

        int gaiPoint;
        // The GAI point's server id is read here because the dialog tag below is built from it.
        try (android.database.Cursor point = activity.get_database().rawQuery("select id_server from points where type=1", null)) {
            point.moveToFirst();
            gaiPoint = point.getInt(0);
        }
        // The type 6 list holds only 300, so passing the camera 3 km earlier announced nothing for
        // this post.
        Device.approach(gai, 58, 300, 10);
        assertEquals(List.of("300"), announced(6));
        played("voices-en/dps_voice_300.mp3");
        assertEquals(activity.getString(R.string.dps_300), popup("like", 3));
        // The GAI dialog's tag is dialog_dps_ plus the point's id_server, and its text argument is
        // the zone.
        Device.waitFor("the GAI dialog", () -> "300".equals(Device.dialogText(activity, "dialog_dps_" + gaiPoint)));
    }

    @Test
    public void cameraZonesDependOnTheSpeed() throws Exception {
        withCameras("50.0,36.2,58,1,60");
        // Each distance is reached twice at different speeds, yet the list below grows by one zone
        // per distance: 1000, 600 and 300.
        Device.approach(CAMERA, 58, 1000, 20);
        Device.approach(CAMERA, 58, 1000, 0);
        Device.approach(CAMERA, 58, 600, 15);
        Device.approach(CAMERA, 58, 600, 20);
        Device.approach(CAMERA, 58, 300, 10);
        assertEquals(List.of("1000", "600", "300"), announced(7));
        // A new 1000 m fix after the 300 m zone announces 1000 a second time.
        Device.approach(CAMERA, 58, 1000, 27);
        assertEquals(List.of("1000", "600", "300", "1000"), announced(7));
    }

    @Test
    public void theBearingWindowWrapsAcrossNorthAndATwoWayCameraWarnsBothWays() throws Exception {
        // 10 km east of CAMERA, on a separate road.
        Location twoWay = along(CAMERA, 90, 10000);
        // Both cameras face 350; only the fourth value, 2, sets the second one apart.
        withCameras("50.0,36.2,350,1,60", twoWay.getLatitude() + "," + twoWay.getLongitude() + ",350,2,60");
        // Heading 40 is 50 degrees from 350 across north, which is outside the window, and the log
        // line names 40.0/350.0.
        Device.approach(CAMERA, 40, 400, 10);
        assertEquals(List.of(), announced(7));
        assertTrue(Device.logged("POINT NO:Camera 1/1 50.0 36.2 - угол не соответствует 40.0/350.0"));
        // 30 degrees off: outside the base window, inside the one that widens below 600 m.
        Device.approach(CAMERA, 20, 300, 10);
        assertEquals(List.of("300"), announced(7));

        // The list stays at a single 300 because it is cumulative: heading 100, 110 degrees from
        // 350, is silent for the two-way camera.
        Device.approach(twoWay, 100, 300, 10);
        assertEquals(List.of("300"), announced(7));
        // Heading 170 is exactly 350 reversed, so the second 300 shows that this camera warns
        // traffic coming the other way.
        Device.approach(twoWay, 170, 300, 10);
        assertEquals(List.of("300", "300"), announced(7));
    }

    @Test
    public void theNearestOfTwoPointsAheadIsTheOneAnnounced() throws Exception {
        main activity = withCameras("50.0,36.2,58,1,60");
        // A second later than the camera base, so the local query lists the GAI point first.
        Thread.sleep(1000);
        // The post is 450 m past the camera, so from 300 m before the camera it is 750 m ahead,
        // and only the camera's zone is announced.
        gaiReported(activity, 450);
        Device.approach(CAMERA, 58, 300, 10);
        assertEquals(List.of("300"), announced(7));
    }

    @Test
    public void anEastboundCameraInTheNorthIsAnnounced() throws Exception {
        withCameras("60.0,30.3,90,1,60");
        // A camera at 60 degrees north facing 90, approached eastward from 300 m, must announce
        // 300.
        Device.approach(place(60.0, 30.3), 90, 300, 10);
        assertEquals(List.of("300"), announced(7));
    }

    @Test
    public void aCameraOnASideStreetStaysSilent() throws Exception {
        withCameras("50.0,36.2,58,0,60");
        // Going 300 m back along 238 and then 100 m along 148, at right angles to the 58-degree
        // road, puts the car on a parallel road 100 m off the camera's line.
        Location sideStreet = along(along(CAMERA, 238, 300), 148, 100);
        Device.drive(sideStreet.getLatitude(), sideStreet.getLongitude(), 58, 10);
        assertEquals(List.of(), announced(7));
        assertTrue(Device.logged("POINT NO:Camera 1/1 50.0 36.2 - это соседняя улица "));
        // Only 10 m sideways counts as the same street, so zone 300 is announced.
        Location sameStreet = along(along(CAMERA, 238, 300), 148, 10);
        Device.drive(sameStreet.getLatitude(), sameStreet.getLongitude(), 58, 10);
        assertEquals(List.of("300"), announced(7));
    }

    @Test
    public void onlyABetterFixReplacesTheBestOne() throws Exception {
        Device.start();
        // The first GPS fix, at 5 m accuracy, becomes the best fix, and its time T is kept.
        long best = Device.drive(50.0, 36.2, 58, 10).getTime();
        // A network fix 2 s later is refused even at 1 m accuracy.
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setAccuracy(1);
        Device.deliver(network, 2000);
        Location older = new Location(LocationManager.GPS_PROVIDER);
        older.setAccuracy(5);
        // The clock goes from T + 2000 to T - 12000 ms, so this fix is older than the best one and
        // is refused.
        Device.deliver(older, -14000);
        Location muchWorse = new Location(LocationManager.GPS_PROVIDER);
        muchWorse.setAccuracy(150);
        // +16000 puts this fix at T + 4000 ms, newer than the best one, but at 150 m accuracy it
        // is still refused.
        Device.deliver(muchWorse, 16000);
        assertEquals(best, class_parameters.location.getTime());

        Location littleWorse = new Location(LocationManager.GPS_PROVIDER);
        littleWorse.setAccuracy(50);
        // At T + 6000 ms a fix at 50 m accuracy is accepted where 150 m was not.
        assertEquals(Device.deliver(littleWorse, 2000).getTime(), class_parameters.location.getTime());
        Location muchLater = new Location(LocationManager.GPS_PROVIDER);
        muchLater.setAccuracy(500);
        // 11 s after the last accepted fix, at T + 17000 ms, even 500 m accuracy replaces it.
        assertEquals(Device.deliver(muchLater, 11000).getTime(), class_parameters.location.getTime());
    }

    @Test
    public void gpsOffAsksForTheSettingsAndTheNetworkStateShows() throws Exception {
        main activity = Device.start().get();
        activity.get_pref().edit().putBoolean("gps_mess", true).commit();
        // A fix arrives first, so the GPS provider is in use before it is switched off.
        Device.drive(50.0, 36.2, 58, 10);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Device.waitForDialog(activity, "power_gps", activity.getString(R.string.gps_off));
        played("voices-en/gps_no_voice.mp3");
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("power_gps");
        dialog.getView().findViewById(R.id.button_yes).performClick();
        // Pressing yes opens the system's location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service's location listener is told directly that GPS is available again, which
        // triggers the GPS-on voice.
        activity.get_myService().get_loc_list().onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        played("voices-en/gps_yes_voice.mp3");

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network is how the shadow reports no connection, and the next sync tick
        // picks it up.
        shadowOf(network).setActiveNetworkInfo(null);
        activity.get_myService().scheduleTasks();
        Device.waitForDialog(activity, "internet_no", activity.getString(R.string.internet_no));
        // The same text appears both in the dialog and in the text notification with id 2.
        assertEquals(activity.getString(R.string.internet_no), popup("text", 2));
        // Restoring the saved NetworkInfo and ticking again replaces that notification's text with
        // internet_yes.
        shadowOf(network).setActiveNetworkInfo(connected);
        activity.get_myService().scheduleTasks();
        Device.waitFor("internet_yes", () -> activity.getString(R.string.internet_yes).equals(popup("text", 2)));
    }
}
