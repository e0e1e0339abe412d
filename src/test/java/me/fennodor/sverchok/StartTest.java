/*
 * Checks what main does on its first start, how its nav bar, pager and badges respond, and how
 * three screens behave when the database cannot open. The first test reads the service binding and
 * its foreground notification, waits for the start sound in the appendLog tag, and expects the FAQ
 * to be launched with first_run cleared. The badge test writes rows straight into the thankyou and
 * notifications tables. It then sends main the two "_answer" broadcasts of types 12 and 13, after
 * which the badge images must match those rows.
 */
package me.fennodor.sverchok;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;

import me.fennodor.sverchok.activitys.faq;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.activitys.notification_item;
import me.fennodor.sverchok.activitys.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the start, and the pages with the nav bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsFivePagesBindsTheServiceAndOpensTheFaqOnce() throws Exception {
        main activity = Device.start().get();

        // The pager must hold five pages, and the screen must have bound the service. That service
        // must be running in the foreground with the custom notification layout.
        assertEquals(5, activity.get_pager().getAdapter().getCount());
        assertTrue(activity.get_bound());
        Notification foreground = shadowOf(activity.get_myService()).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(R.layout.custom_notification, foreground.contentView.getLayoutId());
        Device.waitFor("the start sound", () -> ShadowLog.getLogsForTag("appendLog").stream()
                .anyMatch(log -> log.msg.equals("SOUND: play start sounds/start_sound.mp3")));
        // On a first run the next started activity is the FAQ, and first_run is saved as false so
        // it opens only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(faq.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.get_pref().getBoolean("first_run", true));
    }

    @Test
    public void navButtonsAndSwipesChangeThePageAndBadgesShowCounts() throws Exception {
        main activity = Device.start().get();
        // Page 0 is current at start, so the GAI icon is the one shown as on.
        assertEquals(R.drawable.bt_gai_on, Device.shownImage(activity, R.id.gai));

        // The camera button selects pager item 2, turns its own icon on and turns the GAI icon
        // off.
        activity.findViewById(R.id.camera).performClick();
        assertEquals(2, activity.get_pager().getCurrentItem());
        assertEquals(R.drawable.bt_camera_on, Device.shownImage(activity, R.id.camera));
        assertEquals(R.drawable.bt_gai, Device.shownImage(activity, R.id.gai));

        // Changing the page directly, as a swipe does, must also move the highlighted icon.
        activity.get_pager().setCurrentItem(1);
        assertEquals(R.drawable.evacuation_on, Device.shownImage(activity, R.id.evacuation));

        // Thankyou row _id 1 gets count 2 with status 0, and three unread messages are inserted.
        // These counts are the 2 and 3 the badge images must show.
        ContentValues thanks = new ContentValues();
        thanks.put("count", 2);
        thanks.put("status", 0);
        activity.get_database().update("thankyou", thanks, "_id = 1", null);
        for (int id = 1; id <= 3; id++) {
            ContentValues message = new ContentValues();
            message.put("id_server", id);
            message.put("status", 0);
            activity.get_database().insert("notifications", null, message);
        }
        HashMap<String, Object> newThanks = new HashMap<>();
        newThanks.put("ambuscade_new", 2);
        newThanks.put("evacuation_new", 0);
        // The type 12 answer carries the new-thanks counts, and type 13 carries empty data. The
        // badges update asynchronously, so the test waits for option_new_3.
        activity.sendBroadcast(new Intent(activity.getPackageName() + "_answer").putExtra("type", 12).putExtra("data", newThanks));
        activity.sendBroadcast(new Intent(activity.getPackageName() + "_answer").putExtra("type", 13).putExtra("data", ""));
        Device.waitFor("the badges", () -> Device.shownImage(activity, R.id.option) == R.drawable.option_new_3);
        assertEquals(R.drawable.like_new_2, Device.shownImage(activity, R.id.like));
    }

    @Test
    public void screensWhoseDatabaseCannotOpenCloseAndAreDestroyedCleanly() {
        // a folder where the database file belongs: SQLite can't open it
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("sverchok.db").mkdirs());
        // Each screen must finish itself during create. destroy then checks that teardown without
        // an open database does not throw.
        for (Class<? extends Activity> screen : Arrays.asList(main.class, notifications.class, notification_item.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create();
            assertTrue(screen.getSimpleName(), controller.get().isFinishing());
            controller.destroy();
        }
    }
}
