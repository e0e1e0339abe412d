/*
 * Exercises the report buttons on pages 0 to 2 and the thanks flow against the server that Device
 * and Device.OtherDriver talk to. Each test starts main, signs in, sets a fix with Device.drive
 * and presses a report button. It then waits for the "error_api" dialog to show the matching
 * success string and counts the points loaded into the local points table by type. The GAI buttons
 * give type 1, evacuation type 2, the camera update type 3 and a user camera type 4. The last test
 * has a second account report a point, which the signed-in driver thanks twice: from the GAI
 * dialog, then from a notification's saved intent.
 */
package me.fennodor.sverchok;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.activitys.signin;
import me.fennodor.sverchok.classes.class_parameters;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9, 10, 12, 13 and 15: reports and thanks against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * The GAI test covers three cases: signed out, a press only opens sign-in; signed in without a
     * fix, it stops at the bad-GPS dialog; with a fix, the ahead and behind buttons each land a
     * point.
     */
    @Test
    public void gaiReportAsksForSignInAndAFixThenLandsAheadOrBehindOnTheServer() throws Exception {
        main activity = Device.start().get();
        Device.press(activity, 0, R.id.button_200);
        assertEquals(signin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Device.signIn(activity);
        Device.press(activity, 0, R.id.button_100);
        // With no fix yet, the report stops at the location_bad dialog and does not reach the
        // server.
        Device.waitForDialog(activity, "location_bad", activity.getString(R.string.gps_bad));

        // The heading 58 given here is the bearing expected below for the point ahead.
        Device.drive(50.002926, 36.217178, 58, 10);
        Device.press(activity, 0, R.id.button_200);
        // Right after the press the car image shows car_light, and after four seconds of looper
        // time it is back to car.
        assertEquals(R.drawable.car_light, Device.shownImage(activity, R.id.car_img));
        Device.waitForDialog(activity, "error_api", activity.getString(R.string.success_gai));
        Device.waitFor("the thanks sound", () -> Device.logged("SOUND: play start sounds/thanks_sound.mp3"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(R.drawable.car, Device.shownImage(activity, R.id.car_img));

        Device.press(activity, 0, R.id.button_200_);
        // button_200_ is the second GAI button, so two type 1 points are now loaded.
        assertEquals(2, Device.loadedPoints(activity, 1));
        // Rows in server-id order are the ahead point, then the behind point. Both must lie 200 m
        // away within 2 m. Their bearings must be 58 and 58 - 180 = -122 within 1 degree; -122 is
        // the value bearingTo returns in its -180 to 180 range.
        try (Cursor point = activity.get_database().rawQuery("select lat, long from points where type=1 order by id_server", null)) {
            for (float bearing : new float[]{58, 58 - 180}) {
                point.moveToNext();
                Location ambush = new Location("test");
                ambush.setLatitude(point.getDouble(0));
                ambush.setLongitude(point.getDouble(1));
                assertEquals(200, class_parameters.location.distanceTo(ambush), 2);
                assertEquals(bearing, class_parameters.location.bearingTo(ambush), 1);
            }
        }
    }

    /**
     * An evacuation report sent from page 1 at the fix comes back as exactly one type 2 point.
     */
    @Test
    public void evacuationReportLandsAtTheFix() throws Exception {
        main activity = Device.start().get();
        Device.signIn(activity);
        Device.drive(55.75, 37.61, 90, 0);
        Device.press(activity, 1, R.id.send);
        Device.waitForDialog(activity, "error_api", activity.getString(R.string.success_evacuation));
        assertEquals(1, Device.loadedPoints(activity, 2));
    }

    @Test
    public void cameraReportsAddAndRemoveAUserCamera() throws Exception {
        main activity = Device.start().get();
        Device.signIn(activity);
        Device.drive(55.75, 37.61, 90, 0);
        Device.press(activity, 2, R.id.camera_yes);
        Device.waitForDialog(activity, "error_api", activity.getString(R.string.success_camera_yes));
        assertEquals(1, Device.loadedPoints(activity, 4));

        // Removal is checked from another account, so the answer reflects the server and not the
        // app's table. Once the camera is gone, the get_map request with zero coordinates and
        // type=+ must answer "data":null.
        Device.press(activity, 2, R.id.camera_not);
        Device.waitForDialog(activity, "error_api", activity.getString(R.string.success_camera_no));
        Device.OtherDriver other = Device.OtherDriver.signedIn("other@example.com");
        assertTrue(other.send("get_map", "coordinates1[0]=0", "coordinates1[1]=0", "coordinates2[0]=0", "coordinates2[1]=0",
                "type=+").contains("\"data\":null"));
    }

    /**
     * Pressing Update on page 2 must store three type 3 cameras. Then two checkboxes on that page
     * each flip once.
     */
    @Test
    public void cameraUpdateStoresAllCamerasAndTheBoxesReachTheService() throws Exception {
        main activity = Device.start().get();
        Device.signIn(activity);
        Device.press(activity, 2, R.id.button_update);
        Device.waitForDialog(activity, "error_api", activity.getString(R.string.success_camera_load));
        try (Cursor cameras = activity.get_database().rawQuery("select * from points where type=3", null)) {
            assertEquals(3, cameras.getCount());
        }

        // Big speed ends up on and auto load off, so they started the other way. The state is
        // saved in preferences and also copied to the class_parameters statics.
        Device.press(activity, 2, R.id.camera_big_speed);
        Device.press(activity, 2, R.id.camera_auto_load);
        assertTrue(activity.get_pref().getBoolean("camera_big_speed", false));
        assertTrue(class_parameters.camera_big_speed);
        assertFalse(class_parameters.camera_auto_load);
    }

    @Test
    public void aDriverIsThankedFromTheGaiDialogAndFromTheLikeNotification() throws Exception {
        ActivityController<main> controller = Device.start();
        main activity = controller.get();
        // The reporter posts an ambush with button 300 at the coordinates and heading used below,
        // before this driver signs in. It is therefore already on the server when the driver
        // arrives.
        Device.OtherDriver reporter = Device.OtherDriver.signedIn("reporter@example.com");
        reporter.send("ambuscade", "coordinates[0]=50.002926", "coordinates[1]=36.217178", "coordinates[2]=58", "button=300");
        Device.signIn(activity);
        Device.drive(50.002926, 36.217178, 58, 10);
        // The first drive loads the reporter's point as the only type 1 row.
        assertEquals(1, Device.loadedPoints(activity, 1));
        String dialog;
        try (Cursor point = activity.get_database().rawQuery("select id_server from points where type=1", null)) {
            point.moveToFirst();
            // The dialog tag is built from the server id, so id 7 would give "dialog_dps_7".
            dialog = "dialog_dps_" + point.getInt(0);
        }

        // A second drive over the same point raises the GAI dialog, whose text is the reporter's
        // button value.
        Device.drive(50.002926, 36.217178, 58, 10);
        Device.waitFor("the GAI dialog", () -> Device.dialogText(activity, dialog) != null);
        assertEquals("300", Device.dialogText(activity, dialog));
        activity.getSupportFragmentManager().findFragmentByTag(dialog).getView().findViewById(R.id.button_thank).performClick();
        Device.waitForDialog(activity, "error_api", activity.getString(R.string.success_thanckyou));
        // The reporter's own thankings must now count one ambush thanks.
        assertTrue(reporter.send("thankings").contains("\"ambuscade\":1"));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-delivers the content intent of the "like" notification with id 3 to the running main
        // through newIntent, as a tap would.
        controller.newIntent(shadowOf(shadowOf(notifications).getNotification("like", 3).contentIntent).getSavedIntent());
        // The second thanks arrives asynchronously, so the server is polled. The checked
        // IOException from send becomes an AssertionError because the lambda cannot throw it.
        Device.waitFor("the second thanks", () -> {
            try {
                return reporter.send("thankings").contains("\"ambuscade\":2");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
