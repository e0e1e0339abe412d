/*
 * Drives the options page of the main screen through three Robolectric scenarios: the settings
 * screen's switches, the FAQ pager and its index, and the exit button. Each test starts main
 * through Device and presses a button on pager page 4. It then builds the screen that press opened
 * from the Intent that Device.started returns, so the new activity gets the extras the app put
 * there. Settings are checked in three places: the shared preferences, the static fields of
 * class_parameters and the flags on main's window. The exit test calls the service's onDestroy
 * itself, then checks that neither sync replies nor location fixes reach the app any more.
 */
package me.fennodor.sverchok;

import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import me.fennodor.sverchok.activitys.faq;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.activitys.settings;
import me.fennodor.sverchok.classes.class_parameters;
import me.fennodor.sverchok.fragments.fragment_faq_camera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19, 20 and 23: settings, the FAQ and exit, from the options page. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * Each call yields a fresh settings screen with a full setup. Whatever it shows can therefore
     * come only from what an earlier screen saved.
     */
    private static settings openSettings(main activity) {
        Device.press(activity, 4, R.id.button_settings);
        return Robolectric.buildActivity(settings.class, Device.started(activity, settings.class)).setup().get();
    }

    /**
     * Clicks the views in the given order. A CheckBox flips on every click, so passing one id
     * twice leaves it as it was.
     */
    private static void toggle(settings screen, int... switches) {
        for (int id : switches) {
            screen.findViewById(id).performClick();
        }
    }

    /**
     * The first round leaves through Close and must save nothing. The second round flips eight
     * switches and leaves through Ready, and its results must show in preferences, in the statics
     * and in main's window.
     */
    @Test
    public void theSwitchesAreSavedOnReadyOnlyAndTheAppAppliesThem() throws Exception {
        main activity = Device.start().get();
        settings screen = openSettings(activity);
        // Analytics starts checked, so the later toggle of R.id.analitic turns it off.
        assertTrue(((CheckBox) screen.findViewById(R.id.analitic)).isChecked());
        toggle(screen, R.id.sound, R.id.screen_wake);
        screen.findViewById(R.id.button_close).performClick();
        assertTrue(screen.isFinishing());
        // The "sound" key is still absent after Close, which proves nothing is written before
        // Ready.
        assertFalse(activity.get_pref().contains("sound"));

        // Close saved nothing, so this screen starts from the same defaults as the first one.
        screen = openSettings(activity);
        toggle(screen, R.id.sound, R.id.voice, R.id.text_mess, R.id.gai_mess, R.id.camera_mess, R.id.gps_mess, R.id.screen_wake, R.id.analitic);
        screen.findViewById(R.id.button_ready).performClick();
        // Idling the main looper runs the work Ready posted before the statics are read.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The five message switches must now be off and gps_mess on, after one flip each. So the
        // first five started on and gps_mess started off.
        assertFalse(class_parameters.sound || class_parameters.voice || class_parameters.text_mess || class_parameters.gai_mess
                || class_parameters.camera_mess);
        assertTrue(class_parameters.gps_mess);
        // Keep-screen-on has to be applied to main's own window, not only stored.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A new settings screen reads analytics back as unchecked, so the flip was persisted.
        assertFalse(((CheckBox) openSettings(activity).findViewById(R.id.analitic)).isChecked());

        // Clearing the log first limits the check to the FAQ screen's startup: with analytics off,
        // it must log nothing under the Tracker or Mint tags.
        ShadowLog.clear();
        Robolectric.buildActivity(faq.class).setup();
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Mint").isEmpty());
    }

    /**
     * The index views each jump to one of pages 1 to 4.
     */
    @Test
    public void theFaqShowsFivePagesThatItsIndexOpens() throws Exception {
        main activity = Device.start().get();
        Device.press(activity, 4, R.id.button_about);
        faq screen = Robolectric.buildActivity(faq.class, Device.started(activity, faq.class)).setup().get();
        assertEquals(5, screen.pager.getAdapter().getCount());
        assertTrue(screen.findViewById(R.id.indicator) instanceof CirclePageIndicator);
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());

        // index[page - 1] must open item page. For example, R.id.faq_camera at index 3 must land
        // on item 4.
        int[] index = {R.id.faq_about, R.id.faq_gai, R.id.faq_evacuation, R.id.faq_camera};
        for (int page = 1; page <= 4; page++) {
            // Going back to item 0 and idling before each click makes every jump start from the
            // index page while it is laid out.
            screen.pager.setCurrentItem(0);
            shadowOf(getMainLooper()).idle();
            screen.findViewById(index[page - 1]).performClick();
            assertEquals(page, screen.pager.getCurrentItem());
        }
        // This idle lets the page-4 fragment attach. findFirst().get() would throw if no
        // fragment_faq_camera were attached.
        shadowOf(getMainLooper()).idle();
        Fragment cameras = screen.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof fragment_faq_camera).findFirst().get();
        assertTrue(((TextView) cameras.getView().findViewById(R.id.text1)).getText().toString().startsWith("Cameras"));
    }

    @Test
    public void exitStopsTheServiceAndEndsTheProcess() throws Exception {
        // The period is written before main starts, which gives the 500 ms ticks the comment below
        // refers to.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("time_task_resend", 500).commit();
        main activity = Device.start().get();
        // The account comes from another device, so the app holds no cookie and its 500 ms ticks ask
        // nothing before its sign-in. With a sign-up's cookie, a tick's is_authenticated can be
        // answered false after the sign-in's answer and sign the app out again (an app race, left).
        Device.OtherDriver.signedIn(Device.EMAIL);
        Device.signInOnScreen();
        // This reference is taken before exit, which unbinds the screen; it is the only handle
        // left for calling onDestroy.
        service app = activity.get_myService();
        Device.press(activity, 4, R.id.button_exit);
        // Exit must stop the service, unbind it and kill the process. Robolectric only records
        // these, so the test keeps running.
        assertEquals(service.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(activity.getApplication()).getUnboundServiceConnections().isEmpty());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Android's part: the stopped service, with no screen bound, is destroyed. Its sync and
        // its network fixes stop with it.
        app.onDestroy();
        Device.settle();
        // The get_parameters reply count is taken once the destroyed service's pending work has
        // settled. Any later tick would raise it.
        long ticks = Device.replies("get_parameters");
        // The accurate network fix arrives after destruction, and class_parameters.location must
        // not take its time.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setAccuracy(5);
        Device.deliver(fix, 2000);
        // The 1.5 s wait spans three 500 ms periods, so a surviving timer would have added
        // replies.
        Thread.sleep(1500);
        Device.settle();
        assertEquals(ticks, Device.replies("get_parameters"));
        assertNotEquals(fix.getTime(), class_parameters.location.getTime());
    }
}
