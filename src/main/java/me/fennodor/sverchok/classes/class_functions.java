/*
 * Shared helpers for error reporting and logging, spherical-earth geometry on Location objects,
 * dialog dismissal, Play store launching, a map refresh request, an accuracy check and unit
 * conversions. The geometry code uses a 6371 km earth radius. get_location_to_distance builds the
 * points for get_distance_sideways_ok, get_coordinate_for_base and get_points_from_server, and
 * get_distance_from_coorditats measures between points in metres. The class keeps no fields, so
 * callers create instances freely.
 */
package me.fennodor.sverchok.classes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.UUID;

import me.fennodor.sverchok.R;

public class class_functions {

    /**
     * Logs to logcat, sends the exception to Mint and adds a log line. If any of that throws, the
     * original stack trace is printed instead.
     */
    public void send_bug_report(Exception e) {
        try {
            Log.e("EERROORR", "FN_class", e);
            Mint.logException(e);
            appendLog("ERROR: " + e.getMessage());
        } catch (Exception e2) {
            e.printStackTrace();
        }
    }

    public void appendLog(String text) {
        Log.e("appendLog", text);
    }

    public double get_distance_from_coorditats(Location loc1, Location loc2) {
        // Earth radius in km: the atan2 angle in radians times R gives km, and the final factor of
        // 1000 turns that into metres.
        final int R = 6371; // Radius of the earth

        double cosLat1 = Math.cos(Math.toRadians(loc1.getLatitude()));
        double cosLat2 = Math.cos(Math.toRadians(loc2.getLatitude()));
        double sinLat1 = Math.sin(Math.toRadians(loc1.getLatitude()));
        double sinLat2 = Math.sin(Math.toRadians(loc2.getLatitude()));
        double deltaLon = Math.toRadians(loc1.getLongitude()) - Math.toRadians(loc2.getLongitude());
        double cosDeltaLon = Math.cos(Math.toRadians(loc1.getLongitude()) - Math.toRadians(loc2.getLongitude()));
        // The central angle is atan2 of the cross-product and dot-product terms. Example: two
        // equator points 1° of longitude apart give atan2(0.017452, 0.99985) ≈ 0.017453 rad, times
        // 6371 ≈ 111.19 km, returned as about 111195 m.
        return R * Math.atan2(Math.sqrt(Math.pow(Math.sin(deltaLon) * cosLat2, 2)
                + Math.pow((cosLat1 * sinLat2) - (sinLat1 * cosLat2 * cosDeltaLon), 2)),
                (cosLat1 * cosLat2 * cosDeltaLon) + (sinLat1 * sinLat2)) * 1000;
    }

    /**
     * Returns the point reached from start after distance metres along bearing (in degrees) on a
     * sphere, or null if the computation throws.
     */
    public Location get_location_to_distance(Location start, float bearing, double distance) {

        Location start_cord = new Location("sverchok");

        try {
            // A start of exactly (0, 0) is treated as having no fix and comes back as (0, 0)
            // whatever the bearing or distance.
            if (start.getLatitude() == 0 && start.getLongitude() == 0) {
                start_cord.setLatitude(0);
                start_cord.setLongitude(0);
            } else {

                // Metres to an angle in radians: 1000 m becomes 1 km, then 1/6371 ≈ 0.000157 rad.
                distance = distance / 1000; // km
                distance = distance / 6371;

                double a = Math.toRadians(start.getLatitude());
                double A = Math.sin(a) * Math.cos(distance) + Math.cos(a) * Math.sin(distance) * Math.cos(Math.toRadians(bearing));
                double B = Math.asin(A);

                double b = Math.toRadians(start.getLongitude());
                double C = (Math.cos(distance) - Math.sin(a) * Math.sin(B));
                double D = Math.sin(Math.toRadians(bearing)) * Math.sin(distance) * Math.cos(a);
                double E = b + Math.atan2(D, C);

                // Example: an E of 190° (3.316 rad) plus 3π is 12.741; modulo 2π leaves 0.175, and
                // minus π gives −2.967 rad, that is −170°.
                double F = (E + 3 * Math.PI) % (2 * Math.PI) - Math.PI; // normalise to -180..+180°

                start_cord.setLatitude(Math.toDegrees(B));
                start_cord.setLongitude(Math.toDegrees(F));
            }
        } catch (Exception e) {
            send_bug_report(e);
            start_cord = null;
        }
        return start_cord;
    }

    /**
     * Estimates how far along start's bearing dest lies, projects a point that far from start and
     * returns whether that point is within distance_max metres of dest. Any exception returns
     * false.
     */
    public boolean get_distance_sideways_ok(Location start, Location dest, int distance_max) {
        try {
            double dist = 0.0;
            float angel = 0;

            float bearing = start.getBearing();
            // Differences are start minus dest, in radians. Longitude is scaled by cos(latitude)
            // so both axes measure comparable arc on a flat approximation.
            double lat_d_r = Math.toRadians(start.getLatitude()) - Math.toRadians(dest.getLatitude());
            double long_d_r = Math.toRadians(start.getLongitude()) - Math.toRadians(dest.getLongitude());
            long_d_r *= Math.cos(Math.toRadians(start.getLatitude()));

            // Bearings 0 to 90 and 180 to 270 use 90, and 90 to 360 otherwise use 0. A bearing
            // outside 0 to 360 keeps 0.
            if (bearing >= 0 && bearing <= 45) {
                angel = 90;
            } else if (bearing > 45 && bearing <= 90) {
                angel = 90;
            } else if (bearing > 90 && bearing <= 135) {
                angel = 0;
            } else if (bearing > 135 && bearing <= 180) {
                angel = 0;
            } else if (bearing > 180 && bearing <= 225) {
                angel = 90;
            } else if (bearing > 225 && bearing <= 270) {
                angel = 90;
            } else if (bearing > 270 && bearing <= 315) {
                angel = 0;
            } else if (bearing > 315 && bearing <= 360) {
                angel = 0;
            }

            // to quater degrees
            float angel_q = toQuadrantAngle(bearing);

            // North-south bearings divide the latitude gap and the rest divide the longitude gap;
            // for bearings 0 to 360 the divisor's magnitude stays between about 0.707 and 1.
            // Example: at bearing 0 with dest 0.0001 rad north, dist is −0.0001 and becomes 637.1
            // m below, and the projection lands on dest.
            if (bearing <= 45 || (bearing >= 135 && bearing <= 225) || bearing >= 315) {
                dist = lat_d_r / Math.sin(Math.toRadians(angel - angel_q));
            } else {
                dist = long_d_r / Math.cos(Math.toRadians(angel - angel_q));
            }
            // Radians to metres. The sign is dropped because the projection always goes forward
            // along bearing.
            dist = dist * 1000 * 6371;
            if (dist < 0) dist = dist * -1;

            Location dest_test = get_location_to_distance(start, bearing, dist);
            dist = get_distance_from_coorditats(dest_test, dest);

            return dist <= distance_max;
        } catch (Exception e) {
            send_bug_report(e);
            return false;
        }
    }

    /**
     * Folds a bearing into 0 to 90 within its quadrant; for example, 200 becomes 90 − (270 − 200)
     * = 20. Values up to 90, negatives included, pass unchanged.
     */
    private float toQuadrantAngle(float angel) {
        // to quater degrees
        if (angel <= 90) {
            return angel;
        } else if (angel <= 180) {
            return 90 - (180 - angel);
        } else if (angel <= 270) {
            return 90 - (270 - angel);
        } else {
            return 90 - (360 - angel);
        }
    }

    /**
     * Returns [dest, dest2]: dest is way metres ahead along start's bearing and dest2 is
     * wich_distance_side metres behind. Each point is then shifted sideways by the same offset in
     * opposite directions.
     */
    public ArrayList<Location> get_coordinate_for_base(Location start, int way, int wich_distance_side) {

        ArrayList<Location> locations = new ArrayList<Location>();

        float angel = start.getBearing();
        double distance = way; // meters

        Location dest = get_location_to_distance(start, angel, distance);

        // opposite direction
        float angel2 = (angel >= 180) ? (angel - 180) : (angel + 180);
        Location dest2 = get_location_to_distance(start, angel2, wich_distance_side);

        // When the opposite bearing is roughly north or south, the sideways shift is in longitude;
        // otherwise it is in latitude, with the sign set by the bearing's half. Example: 50 m
        // gives 50 / 6371000 ≈ 7.85e-6 rad, about 0.00045°.
        if (angel2 <= 45 || (angel2 >= 135 && angel2 <= 225) || angel2 >= 315) {
            double delta2 = (double) wich_distance_side / 6371000;
            if (angel2 >= 180) delta2 *= -1;

            dest.setLongitude(dest.getLongitude() - delta2 * 180.0 / Math.PI);
            double l = dest2.getLongitude();
            dest2.setLongitude(delta2 * 180.0 / Math.PI + l);
        } else {
            double delta = (wich_distance_side / (6371000 * Math.cos(Math.PI * start.getLatitude() / 180.)));
            if (angel2 > 90 && angel2 < 270) delta *= -1;

            dest.setLatitude(dest.getLatitude() - delta * 180.0 / Math.PI);
            double l2 = dest2.getLatitude();
            dest2.setLatitude(delta * 180.0 / Math.PI + l2);
        }

        locations.add(dest);
        locations.add(dest2);

        return locations;
    }

    public void update_play_service(Context c) {
        try {
            // Opens the Play services page in the store app. When no app handles the market
            // scheme, the same page opens at its web address.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
        } catch (ActivityNotFoundException anfe) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
        }
    }

    /**
     * The tag only gates the call; it is the passed dialog that gets dismissed. Failures, such as
     * a null dialog, are reported.
     */
    public void dismiss_dialog(class_dialog_fragment dialog, FragmentManager FM, String tag) {
        try {
            if (FM.findFragmentByTag(tag) != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            send_bug_report(e);
        }
    }

    public void get_points_from_server(class_api_server api_server, SQLiteDatabase db, class_sqlite_query sqlite_query, Location location, int point_type) {
        // Bearings 315 and 135 give north-west and south-east corners, each point_distance_load
        // metres from location. The cursor's first row supplies the stored date and count for that
        // box.
        Location dest = get_location_to_distance(location, 315.0F, class_parameters.point_distance_load);
        Location dest2 = get_location_to_distance(location, 135, class_parameters.point_distance_load);
        Cursor c = sqlite_query.get_points(db, dest, dest2, point_type, false);

        String lastUpdate = "";
        int count_all_points = 0;

        boolean data_with_zero_coordinats = false;
        // Both corners are (0, 0) when location itself is (0, 0), because get_location_to_distance
        // returns that for a start without a fix. The server request is told so.
        if (dest.getLatitude() == 0 && dest.getLongitude() == 0 &&
                dest2.getLatitude() == 0 && dest2.getLongitude() == 0) {
            data_with_zero_coordinats = true;
        }

        // An empty cursor leaves lastUpdate at its initial value and the count at 0. An unknown
        // point_type likewise leaves camera_type unchanged.
        if (c.getCount() > 0) {
            c.moveToFirst();
            lastUpdate = c.getString(c.getColumnIndex("date"));
            count_all_points = c.getInt(c.getColumnIndex("count"));
        }
        c.close();

        String camera_type = "";
        switch (point_type) {
            case class_api_server_constant.api_type_gai_int:
                camera_type = class_api_server_constant.api_type_gai;
                break;
            case class_api_server_constant.api_type_evacuation_int:
                camera_type = class_api_server_constant.api_type_evacuation;
                break;
            case class_api_server_constant.api_type_camera_int:
                camera_type = class_api_server_constant.api_type_camera;
                break;
            case class_api_server_constant.api_type_camera_user_int:
                camera_type = class_api_server_constant.api_type_camera_user;
                break;
        }

        api_server.get_map(camera_type, count_all_points, lastUpdate, data_with_zero_coordinats);
    }

    public boolean actual_accuracy(Intent answerIntent, Context c, Boolean test) {
        appendLog("actual_accuracy: GPS - "+class_parameters.GPS+";  NETWORK - "+class_parameters.NETWORK+"; gpsSatsAvailable - "+class_parameters.gpsSatsAvailable+"; Accuracy - "+class_parameters.location.getAccuracy());

        boolean yes = false;
        // An accuracy of 0 means the fix has none, so it fails just like an accuracy above
        // class_parameters.actual_accuracy.
        if (class_parameters.location.getAccuracy() > 0 &&
                class_parameters.location.getAccuracy() <= class_parameters.actual_accuracy) {
            yes = true;
        } else {
            // The caller supplies answerIntent with its action. Only the type and data extras are
            // set here, and only when test is true.
            if (test) {
                answerIntent.putExtra("type", class_brodcast_constant.location_bad);
                answerIntent.putExtra("data", "");
                c.sendBroadcast(answerIntent);
            }
        }
        return yes;
    }

    public String get_bearing_to_string(Context context, double bearing) {
        String bear = "-";
        // 0 means no bearing and gives "-". Other values fall into eight sectors; for example, 45
        // gives NE and 100 gives E. Anything at most 30 (negatives included) or above 330 reads as
        // north.
        if (bearing == 0) {
            bear = "-";
        } else if ((bearing > 330) || (bearing <= 30)) {
            bear = context.getString(R.string.bearing_n);
        } else if ((bearing > 30) && (bearing <= 60)) {
            bear = context.getString(R.string.bearing_ne);
        } else if ((bearing > 60) && (bearing <= 120)) {
            bear = context.getString(R.string.bearing_e);
        } else if ((bearing > 120) && (bearing <= 150)) {
            bear = context.getString(R.string.bearing_se);
        } else if ((bearing > 150) && (bearing <= 210)) {
            bear = context.getString(R.string.bearing_s);
        } else if ((bearing > 210) && (bearing <= 240)) {
            bear = context.getString(R.string.bearing_sw);
        } else if ((bearing > 240) && (bearing <= 300)) {
            bear = context.getString(R.string.bearing_w);
        } else if ((bearing > 300) && (bearing <= 330)) {
            bear = context.getString(R.string.bearing_nw);
        }
        return bear;
    }

    public String get_uuid(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // String concatenation turns a null id into the text "null", so hashCode is never called
        // on null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The high 64 bits come from the Android ID hash. The low 64 bits combine the device ID
        // hash, shifted up 32 bits, with the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    public double get_speed(double meters_per_second) {
        // Dividing by 1/3.6 multiplies by 3.6, turning m/s into km/h; for example, 10 m/s gives 36
        // km/h.
        return meters_per_second / 0.277777777777778;
    }
}
