/*
 * Runs raw SQL against the app's local SQLite tables and returns each query's Cursor to the
 * caller. get_points is the only method with real logic. It orders the corners of a map rectangle,
 * adds a point-type filter, and then returns either a listing of the points or a single summary
 * row.
 */
package me.fennodor.sverchok.classes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

public class class_sqlite_query {

    public Cursor get_thankyou(SQLiteDatabase db) {
        return db.rawQuery("select * from thankyou", null);
    }

    public Cursor get_notification_item(SQLiteDatabase db, long id) {
        return db.rawQuery("select * from notifications where _id=" + id, null);
    }

    /**
     * When all is false, only rows with status 0 are returned; either way the newest dates come
     * first.
     */
    public Cursor get_notifications(SQLiteDatabase db, Boolean all) {
        String where = "";

        if (!all) {
            where = " where status=0";
        }

        return db.rawQuery("select * from notifications" + where + " order by date desc", null);
    }

    /**
     * The corners are ordered so that each BETWEEN runs from low to high whichever corner is
     * larger. For example, latitudes 55.8 and 55.6 give "lat between 55.6 and 55.8".
     */
    public Cursor get_points(SQLiteDatabase db, Location location_top_left, Location location_bottom_right, int type, boolean full) {
        double latitude_top_left = 0;
        double latitude_bottom_right = 0;

        if (location_top_left.getLatitude() > location_bottom_right.getLatitude()) {
            latitude_top_left = location_bottom_right.getLatitude();
            latitude_bottom_right = location_top_left.getLatitude();
        } else {
            latitude_top_left = location_top_left.getLatitude();
            latitude_bottom_right = location_bottom_right.getLatitude();
        }

        double longitude_top_left = 0;
        double longitude_bottom_right = 0;

        if (location_top_left.getLongitude() > location_bottom_right.getLongitude()) {
            longitude_top_left = location_bottom_right.getLongitude();
            longitude_bottom_right = location_top_left.getLongitude();
        } else {
            longitude_top_left = location_top_left.getLongitude();
            longitude_bottom_right = location_bottom_right.getLongitude();
        }

        String latitude = "";
        // When all four bounds are zero, no area filter is added and only the type condition
        // remains.
        if (latitude_top_left == 0 && latitude_bottom_right == 0 && longitude_top_left == 0 && longitude_bottom_right == 0) {
        } else {
            latitude = "(lat between " + latitude_top_left + " and " + latitude_bottom_right + ") and (long between " + longitude_top_left + " and " + longitude_bottom_right + ")";
        }

        // A type of -1 selects types 1, 3 and 4 together; any other value selects that one type.
        if (type != -1) {
            if (latitude.length() > 0) {
                latitude += " and points.type=" + type;
            } else {
                latitude = "points.type=" + type;
            }
        } else {
            if (latitude.length() > 0) {
                latitude += " and (points.type=1 or points.type=3 or points.type=4)";
            } else {
                latitude = "(points.type=1 or points.type=3 or points.type=4)";
            }
        }

        if (latitude.length() > 0) {
            latitude = "where " + latitude;
        }

        // In full mode, the left join keeps points that have no type row, but their concatenated
        // name is then null because SQLite's || yields null when any part is null.
        if (full) {
            return db.rawQuery("select points._id as _id, points.id_server, (type.name || \" \" || points._id || \"/\" || points.id_server || \" \" || points.lat || \" \" || points.long) as name, lat, long, direction, dir_type, speed, points.type, points.date from points left join type on points.type=type._id " + latitude + " order by date desc", null);
        } else {
            // Returns one row with the matching count and the newest date; when no point matches,
            // the outer LIMIT 1 query returns no rows at all.
            return db.rawQuery("select (select count(_id) as count from points  " + latitude + ") as count, date from points " + latitude + " order by date desc limit 1", null);
        }
    }
}
