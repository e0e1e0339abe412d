/*
 * Tests the service's timed sync and the screens that show what it brings. tick forces one run
 * through scheduleTasks, waits until the server has answered one more request of the named kind,
 * and idles the looper so the results reach main. reported signs in, reports at a fixed point and
 * returns the point's server id as a "point_id=" parameter, so another account can thank it. The
 * tests then check preferences, class_parameters, the local tables, badge images, the popup
 * notification's text, and the notifications and notification_item screens.
 */
package me.fennodor.sverchok;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.activitys.notification_item;
import me.fennodor.sverchok.activitys.notifications;
import me.fennodor.sverchok.classes.class_parameters;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16, 17 and 18: the service's periodic sync, the likes page and the messages. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** One tick of the service's timer, as its period brings one. */
    private static void tick(main activity, String request) throws InterruptedException {
        // The count is taken before the run, so the wait needs this tick's own answer and not an
        // earlier one.
        long answered = Device.replies(request);
        activity.get_myService().scheduleTasks();
        Device.waitFor("the tick's " + request, () -> Device.replies(request) > answered);
        shadowOf(getMainLooper()).idle();
    }

    private static String popupText(main activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text of the notification with tag "text" and id 2, the popup that the tests
        // below compare with string resources.
        return String.valueOf(shadowOf(manager).getNotification("text", 2).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Signs in, takes a fix, reports from a page and gives the other driver the point's id. */
    private static String reported(main activity, int page, int button, int type) throws InterruptedException {
        Device.signIn(activity);
        Device.drive(55.75, 37.61, 90, 0);
        Device.press(activity, page, button);
        // The wait ends on any error_api dialog text. loadedPoints is called only so the report's
        // point lands in the table before the query.
        Device.waitFor("the report", () -> Device.dialogText(activity, "error_api") != null);
        Device.loadedPoints(activity, type);
        try (Cursor point = activity.get_database().rawQuery("select id_server from points where type=?", new String[]{String.valueOf(type)})) {
            point.moveToFirst();
            // A server id of 4 would give "point_id=4", the form passed to OtherDriver.send.
            return "point_id=" + point.getInt(0);
        }
    }

    @Test
    public void syncSavesChangedParametersAndBringsThanksAndMessages() throws Exception {
        // The tick must then bring evacuation_radius 900 into both class_parameters and
        // preferences.
        main activity = Device.start("evacuation_radius=900").get();
        String point = reported(activity, 0, R.id.button_200, 1);

        tick(activity, "notifications");
        Device.waitFor("the parameters", () -> class_parameters.evacuation_radius == 900);
        assertEquals(900, activity.get_pref().getInt("evacuation_radius", 0));
        // Two unread messages give the option_new_2 badge and the new_message popup.
        assertEquals(2, activity.get_query().get_notifications(activity.get_database(), false).getCount());
        assertEquals(R.drawable.option_new_2, Device.shownImage(activity, R.id.option));
        assertEquals(activity.getString(R.string.new_message), popupText(activity));

        // After another account thanks the point, one more round of ticks must store count 1,
        // still unread (status 0), and raise like_new_1 with the you_like popup.
        Device.OtherDriver.signedIn("other@example.com").send("thankyou", point);
        tick(activity, "notifications");
        tick(activity, "thankings");
        try (Cursor thanks = activity.get_query().get_thankyou(activity.get_database())) {
            thanks.moveToFirst();
            assertEquals(1, thanks.getInt(thanks.getColumnIndex("count")));
            assertEquals(0, thanks.getInt(thanks.getColumnIndex("status")));
        }
        assertEquals(R.drawable.like_new_1, Device.shownImage(activity, R.id.like));
        assertEquals(activity.getString(R.string.you_like), popupText(activity));
    }

    @Test
    public void likesPageShowsTheCountsWithTheNewOnes() throws Exception {
        main activity = Device.start().get();
        // Only an evacuation point is reported and thanked. On the likes page, textView3 must
        // therefore stay "0" and textView4 must show the total with the new ones in brackets.
        String point = reported(activity, 1, R.id.send, 2);
        Device.OtherDriver.signedIn("other@example.com").send("thankyou", point);
        tick(activity, "thankings");

        activity.get_pager().setCurrentItem(3);
        shadowOf(getMainLooper()).idle();
        assertEquals("0", ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        assertEquals("1 (+1)", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
        // Leaving page 3 and coming back drops the "(+1)", so viewing the page marks those thanks
        // as seen.
        activity.get_pager().setCurrentItem(0);
        shadowOf(getMainLooper()).idle();
        activity.get_pager().setCurrentItem(3);
        shadowOf(getMainLooper()).idle();
        assertEquals("1", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
    }

    @Test
    public void aMessageOpensAsHtmlAndIsMarkedRead() throws Exception {
        main activity = Device.start().get();
        Device.signIn(activity);
        tick(activity, "notifications");
        Device.press(activity, 4, R.id.button_message);
        notifications list = Robolectric.buildActivity(notifications.class, Device.started(activity, notifications.class)).setup().get();
        ListView items = (ListView) list.findViewById(R.id.list);
        // Two messages are listed, and the unread one's title is blue.
        assertEquals(2, items.getCount());
        TextView title = (TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.text1);
        assertEquals(list.getResources().getColor(R.color.blue), title.getCurrentTextColor());

        // The item click starts notification_item, which is built here from that started intent.
        shadowOf(items).performItemClick(0);
        notification_item message = Robolectric.buildActivity(notification_item.class, shadowOf(list).getNextStartedActivity()).setup().get();
        String text = ((TextView) message.findViewById(R.id.text1)).getText().toString().trim();
        assertEquals("The camera base around Kharkiv is updated: press Update cameras on the Cameras page.", text);
        // The idle lets the read mark take effect before row 0 is rebuilt. The title must then be
        // white, and main's message button must read "(1)".
        shadowOf(getMainLooper()).idle();
        title = (TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.text1);
        assertEquals(list.getResources().getColor(R.color.white), title.getCurrentTextColor());
        assertEquals(activity.getString(R.string.message) + " (1)", ((TextView) activity.findViewById(R.id.button_message)).getText().toString());
    }
}
