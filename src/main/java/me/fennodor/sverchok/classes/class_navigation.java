/*
 * Drives the bottom navigation bar of the main activity: enable_button marks the tab at the given
 * index as selected and unclickable, resets the other four, then repaints the evacuation, like and
 * option icons from shared state. Like counts and the unread flag come from the thankyou table
 * through loadLikeCounts, and the option badge from the rows counted by loadNotificationCount.
 * Both run in the constructor and again in set_like_change and set_notification_change before the
 * bar is redrawn. Counters, the unread flag and the selected position are static, so every
 * instance shares them and each new instance overwrites them from the database.
 */
package me.fennodor.sverchok.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.androidquery.AQuery;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.fragments.fragment_like;
import me.fennodor.sverchok.fragments.fragment_option;

public class class_navigation {

    /**
     * Static, so this count and the other static fields below live for the whole process and are
     * shared by all instances; only activity, preferences and androidQuery belong to one instance.
     */
    private static int notificationCount = 0;
    /**
     * Index of the selected tab, 0 to 4; enable_button stores it before the switch, so a value
     * outside that range is kept but no tab is highlighted for it.
     */
    private static int position = 0;
    private static int likeCountGai = 0;
    private static int likeCountEvacuation = 0;
    private static int likeCountCamera = 0;
    private static int likeCountGaiNew = 0;
    private static int likeCountEvacuationNew = 0;
    /**
     * Becomes true once any thankyou row read by loadLikeCounts has status 0; updateLikeIcon
     * clears it again.
     */
    private static boolean likeRead = false;
    private AQuery androidQuery = null;
    private final main activity;
    private final SharedPreferences preferences;

    public class_navigation(Context context, SharedPreferences preferences) {
        // The context must be the main activity, otherwise this cast throws ClassCastException
        // before any counts are loaded.
        activity = (main)context;
        androidQuery = activity.get_aq();
        this.preferences = preferences;
        // Loads counts before the bar is drawn, so the first enable_button call already has values
        // for the badges.
        loadLikeCounts();
        loadNotificationCount();
    }

    public boolean get_evacuation_mess() {
        return class_parameters.evacuation;
    }

    public void set_evacuation_mess(boolean evacuation_mess) {
        try {
            // The preference write sits between set_save_settings true and false on the activity.
            // apply() stores asynchronously, and the in-memory flag is set only after the write is
            // queued, so an exception leaves class_parameters.evacuation unchanged and is sent as
            // a bug report.
            activity.set_save_settings(true);
            preferences.edit().putBoolean("evacuation_mess", evacuation_mess).apply();
            activity.set_save_settings(false);
            class_parameters.evacuation = evacuation_mess;
        } catch (Exception e) {activity.get_fn().send_bug_report(e);}
    }

    public int get_like_count_gai_new() {
        return likeCountGaiNew;
    }

    public int get_like_count_evacuation_new() {
        return likeCountEvacuationNew;
    }

    public boolean get_evacuation_loc() { return class_parameters.evacuation_loc; }

    public void set_evacuation_loc(boolean evacuation_loc) {
        if (evacuation_loc) {
            // Stores a reference to the current Location object, not a copy, so in-place changes
            // to that object also show in location_evacuation, while a later reassignment of
            // class_parameters.location does not.
            class_parameters.location_evacuation = class_parameters.location;
            class_parameters.evacuation_loc = true;
        }
        else {
            // Clearing gives a fresh Location with provider "sverchok" and zero coordinates rather
            // than null.
            class_parameters.location_evacuation = new Location("sverchok");
            class_parameters.evacuation_loc = false;
        }
    }

    public int get_position() {
        return position;
    }

    void loadNotificationCount() {
        // Counts the rows get_notifications returns for the false argument and closes the cursor
        // at once; exceptions here are not caught and reach the caller, such as the constructor.
        Cursor notifications = activity.get_query().get_notifications(activity.get_database(),false);
        notificationCount = notifications.getCount();
        notifications.close();
    }

    public int get_notification_count() {return notificationCount;}

    public void set_notification_count(int notification_count) {
        class_navigation.notificationCount = notification_count;
    }

    public int get_like_count_gai() {
        return likeCountGai;
    }

    public void set_like_count_gai(int like_count_gai) {
        class_navigation.likeCountGai = like_count_gai;
    }

    public int get_like_count_evacuation() {
        return likeCountEvacuation;
    }

    public void set_like_count_evacuation(int like_count_evacuation) {
        class_navigation.likeCountEvacuation = like_count_evacuation;
    }

    public int get_like_count_camera() {
        return likeCountCamera;
    }

    public void set_like_count_camera(int like_count_camera) {
        class_navigation.likeCountCamera = like_count_camera;
    }

    public boolean get_like_read() {
        return likeRead;
    }

    public void set_like_read(boolean like_read) {
        class_navigation.likeRead = like_read;
    }


    void loadLikeCounts() {
        try {
            Cursor cur_thank = activity.get_query().get_thankyou(activity.get_database());
            // A cursor starts before its first row, so moveToFirst is needed before the getInt
            // calls; each pass then reads the current row and advances with moveToNext.
            cur_thank.moveToFirst();
            if (cur_thank.getCount() > 0) {
                for (int i = 0; i < cur_thank.getCount(); i++)
                {
                    // Once any row has status 0 the flag stays true; a row with status 1 never
                    // clears it here, and a flag already true before the reload also survives.
                    if (!likeRead) likeRead = (cur_thank.getInt(cur_thank.getColumnIndex("status")) == 0);
                    // Rows are mapped by order, not by key: first row to gai, second to
                    // evacuation, third to camera, and any further rows only affect likeRead. With
                    // fewer than three rows the missing counts keep their previous values.
                    switch (i) {
                        case 0: likeCountGai = cur_thank.getInt(cur_thank.getColumnIndex("count")); break;
                        case 1: likeCountEvacuation = cur_thank.getInt(cur_thank.getColumnIndex("count")); break;
                        case 2: likeCountCamera = cur_thank.getInt(cur_thank.getColumnIndex("count")); break;
                    }
                    cur_thank.moveToNext();
                }
            }
            cur_thank.close();
        }catch (Exception e) {
            activity.get_fn().send_bug_report(e);
        }
    }

    /**
     * Records the newly arrived counts, reloads the stored totals and unread flag, then redraws
     * the bar on the current tab. A null argument throws NullPointerException on unboxing.
     * updateLikeIcon zeroes these arrived counts when the like tab is shown.
     */
    public void set_like_change(Integer arrived_gai, Integer arrived_evacuation) {
        likeCountGaiNew = arrived_gai;
        likeCountEvacuationNew = arrived_evacuation;
        loadLikeCounts();
        enable_button(position);
    }

    /**
     * Recounts the notification rows and redraws at the current position, so the option badge
     * follows the new count.
     */
    public void set_notification_change() {
        loadNotificationCount();
        enable_button(position);
    }

    /**
     * Index 0 to 4 selects gai, evacuation, camera, like or option. The selected button gets the
     * highlighted background and image and is made unclickable; the other four get the plain look
     * and become clickable.
     */
    public void enable_button(int index){
        try {

            // Stored first because updateLikeIcon and updateOptionIcon read position to decide
            // whether their own tab is open.
            position = index;

            switch (index) {
                case 0:
                    (androidQuery.id(R.id.gai).clickable(false).background(R.drawable.bt_nav_on)).image(R.drawable.bt_gai_on);
                    (androidQuery.id(R.id.evacuation).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_evacuation);
                    (androidQuery.id(R.id.camera).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_camera);
                    (androidQuery.id(R.id.like).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_like);
                    (androidQuery.id(R.id.option).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_option);
                    break;
                case 1:
                    (androidQuery.id(R.id.gai).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_gai);
                    (androidQuery.id(R.id.evacuation).clickable(false).background(R.drawable.bt_nav_on)).image(R.drawable.bt_evacuation_on);
                    (androidQuery.id(R.id.camera).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_camera);
                    (androidQuery.id(R.id.like).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_like);
                    (androidQuery.id(R.id.option).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_option);
                    break;
                case 2:
                    (androidQuery.id(R.id.gai).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_gai);
                    (androidQuery.id(R.id.evacuation).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_evacuation);
                    (androidQuery.id(R.id.camera).clickable(false).background(R.drawable.bt_nav_on)).image(R.drawable.bt_camera_on);
                    (androidQuery.id(R.id.like).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_like);
                    (androidQuery.id(R.id.option).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_option);
                    break;
                case 3:
                    (androidQuery.id(R.id.gai).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_gai);
                    (androidQuery.id(R.id.evacuation).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_evacuation);
                    (androidQuery.id(R.id.camera).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_camera);
                    (androidQuery.id(R.id.like).clickable(false).background(R.drawable.bt_nav_on)).image(R.drawable.bt_like_on);
                    (androidQuery.id(R.id.option).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_option);
                    break;
                case 4:
                    (androidQuery.id(R.id.gai).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_gai);
                    (androidQuery.id(R.id.evacuation).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_evacuation);
                    (androidQuery.id(R.id.camera).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_camera);
                    (androidQuery.id(R.id.like).clickable(true).background(R.drawable.bt_nav)).image(R.drawable.bt_like);
                    (androidQuery.id(R.id.option).clickable(false).background(R.drawable.bt_nav_on)).image(R.drawable.bt_option_on);
                    break;
            }

            // Overrides the evacuation image set in the switch: the enable variant when the
            // evacuation flag is on, the on variant when this tab is selected, giving four
            // combinations.
            if (position==1) {
                if (get_evacuation_mess())(androidQuery.id(R.id.evacuation)).image(R.drawable.evacuation_on_enable);
                else (androidQuery.id(R.id.evacuation)).image(R.drawable.evacuation_on);
            }
            else {
                if (get_evacuation_mess())(androidQuery.id(R.id.evacuation)).image(R.drawable.evacuation_enable);
                else (androidQuery.id(R.id.evacuation)).image(R.drawable.evacuation);
            }

            // These run last because they replace the like and option images just set by the
            // switch with badge or selected variants.
            updateLikeIcon();
            updateOptionIcon();

        } catch (Exception e) {activity.get_fn().send_bug_report(e);}
    }

    private void updateOptionIcon() {
        try {
            // Off the option tab, a notificationCount of 3 shows option_new_3, 14 falls to default
            // and shows option_new_10_, and zero or a negative count shows the plain icon. On the
            // option tab the selected image is shown and the pager fragment at index 4 is
            // refreshed; if no fragment has that tag, the call on null throws and is reported.
            if (position != 4) {
                if (notificationCount > 0)
                {switch (notificationCount) {
                    case 1: (androidQuery.id(R.id.option)).image(R.drawable.option_new_1); break;
                    case 2: (androidQuery.id(R.id.option)).image(R.drawable.option_new_2); break;
                    case 3: (androidQuery.id(R.id.option)).image(R.drawable.option_new_3); break;
                    case 4: (androidQuery.id(R.id.option)).image(R.drawable.option_new_4); break;
                    case 5: (androidQuery.id(R.id.option)).image(R.drawable.option_new_5); break;
                    case 6: (androidQuery.id(R.id.option)).image(R.drawable.option_new_6); break;
                    case 7: (androidQuery.id(R.id.option)).image(R.drawable.option_new_7); break;
                    case 8: (androidQuery.id(R.id.option)).image(R.drawable.option_new_8); break;
                    case 9: (androidQuery.id(R.id.option)).image(R.drawable.option_new_9); break;
                    case 10: (androidQuery.id(R.id.option)).image(R.drawable.option_new_10); break;
                    default:
                        if (notificationCount > 10) (androidQuery.id(R.id.option)).image(R.drawable.option_new_10_);
                        else (androidQuery.id(R.id.option)).image(R.drawable.option); break;
                }
                } else (androidQuery.id(R.id.option)).image(R.drawable.option);
            } else {
                (androidQuery.id(R.id.option)).image(R.drawable.option_on);
                ((fragment_option)findPagerFragment(activity.getSupportFragmentManager(), activity.get_pager(), 4)).refrash();
            }
        } catch (Exception e) {activity.get_fn().send_bug_report(e);}
    }

    private void updateLikeIcon() {
        try {
            if (position != 3) {
                if (get_like_read()) {
                    // Badges show only while likeRead is true. The three loaded counts are summed:
                    // 4 + 5 + 3 = 12 falls to default and shows like_new_10_, 7 shows like_new_7,
                    // and a total of 0 shows the plain icon.
                    switch (get_like_count_gai()+get_like_count_evacuation()+get_like_count_camera()) {
                        case 1: (androidQuery.id(R.id.like)).image(R.drawable.like_new_1); break;
                        case 2: (androidQuery.id(R.id.like)).image(R.drawable.like_new_2); break;
                        case 3: (androidQuery.id(R.id.like)).image(R.drawable.like_new_3); break;
                        case 4: (androidQuery.id(R.id.like)).image(R.drawable.like_new_4); break;
                        case 5: (androidQuery.id(R.id.like)).image(R.drawable.like_new_5); break;
                        case 6: (androidQuery.id(R.id.like)).image(R.drawable.like_new_6); break;
                        case 7: (androidQuery.id(R.id.like)).image(R.drawable.like_new_7); break;
                        case 8: (androidQuery.id(R.id.like)).image(R.drawable.like_new_8); break;
                        case 9: (androidQuery.id(R.id.like)).image(R.drawable.like_new_9); break;
                        case 10: (androidQuery.id(R.id.like)).image(R.drawable.like_new_10); break;
                        default:
                            if (get_like_count_gai()+get_like_count_evacuation()+get_like_count_camera() > 10) (androidQuery.id(R.id.like)).image(R.drawable.like_new_10_);
                            else (androidQuery.id(R.id.like)).image(R.drawable.like);
                            break;
                    }
                } else {
                    (androidQuery.id(R.id.like)).image(R.drawable.like);
                    likeRead = false;
                }
            } else {
                (androidQuery.id(R.id.like)).image(R.drawable.like_on);
                // On the like tab, thankyou rows with _id 1, 2 and 3 get status 1, so a later
                // loadLikeCounts finds no status 0 among them, and the like fragment at pager
                // index 3 is refreshed.
                if (get_like_read()) {
                    ContentValues values = new ContentValues();
                    values.put("status", 1);
                    activity.get_database().update("thankyou", values, "_id = ?", new String[]{"1"});
                    activity.get_database().update("thankyou", values, "_id = ?", new String[]{"2"});
                    activity.get_database().update("thankyou", values, "_id = ?", new String[]{"3"});
                    ((fragment_like)findPagerFragment(activity.getSupportFragmentManager(), activity.get_pager(), 3)).refrash();
                }
                // Opening the like tab clears the arrived counts and the unread flag whether or
                // not rows were updated.
                likeCountGaiNew = 0; likeCountEvacuationNew = 0;
                likeRead = false;
            }
        } catch (Exception e) {activity.get_fn().send_bug_report(e);}
    }

    /**
     * Finds a fragment attached to this pager through the tag format used by FragmentPagerAdapter:
     * "android:switcher:", the pager view id, a colon and the index, so id 7 and index 3 give
     * android:switcher:7:3. Returns null when no fragment has that tag.
     */
    Fragment findPagerFragment(FragmentManager fm, ViewPager viewPager, int index) {
        return fm.findFragmentByTag(buildSwitcherTag(viewPager.getId(), index));
    }

    private String buildSwitcherTag(int viewId, int index) {
        return "android:switcher:" +viewId + ":" + index;
    }
}
