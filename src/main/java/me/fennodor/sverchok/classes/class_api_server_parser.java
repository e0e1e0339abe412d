/*
 * Routes a decoded API server reply by its "request" field and applies it to the app. It updates
 * the static fields on class_parameters, the "thankyou", "notifications" and "points" tables, and
 * the "cookies" preferences, then broadcasts a result to the UI. The constructor casts the Context
 * to service, so the Context passed in must be that service. parse sends "success" replies to a
 * branch for each request name; any other non-empty result is read as error_code and error_text,
 * and code 100 ends in signOut. authenticate and signOut are the shared endpoints for the sign-in
 * replies and the sign-out paths. Every broadcast reuses one Intent and overwrites its "type" and
 * "data" extras.
 */
package me.fennodor.sverchok.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class class_api_server_parser {

    /**
     * Used for string resources, preferences and sending every broadcast.
     */
    private final Context context;
    /**
     * The same object as context, seen as the app's service; it gives access to the database,
     * settings, notifications and voice prompts.
     */
    private final service service;
    /**
     * Taken from the service; used for log lines and for reporting every exception that parse,
     * authenticate and signOut catch.
     */
    private final class_functions functions;
    /**
     * One Intent shared by all broadcasts from this object. Each send sets both "type" and "data",
     * so no extra from an earlier reply reaches a receiver.
     */
    private final Intent answerIntent;
    /**
     * Private preference file named "cookies"; signOut blanks its "cookies" entry.
     */
    private final SharedPreferences cookies;
    public class_api_server_parser(Context context) {
        this.context = context;
        // Throws ClassCastException here if the Context is not the service, so this parser can
        // only be built from inside the service.
        this.service = (service) context;
        // Reads the service field just assigned, so this line must stay after the cast above.
        this.functions = service.get_fn();
        // The action is the package name plus "_answer"; for a package name p.q, receivers must
        // listen for "p.q_answer".
        answerIntent = new Intent(context.getPackageName() + "_answer");
        cookies = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
    }

    /**
     * json must carry "result" and "request", or get throws JSONException, which is caught and
     * reported. request_split holds the parts of the original request, and only get_map reads it.
     * Every failure ends in functions.send_bug_report, so nothing is thrown back to the caller.
     */
    public void parse(String[] request_split, JSONObject json) {
        try {
            // An empty request_split skips the whole reply, and nothing is stored or broadcast.
            if(request_split.length > 0 && request_split != null){
                // get().toString() turns any JSON value into text, so a result given as a
                // non-string is still compared by its text form.
                String result = json.get("result").toString();
                String request = json.get("request").toString();

                // Only the exact text "success" takes the request branches; any other value goes
                // to the error branch at the end.
                if(result.equals("success")){
                    if(request.equals("ping")){
                        // The last argument is the count shown with the popup; ping passes 0.
                        service.get_notif().show_popup(context.getString(R.string.app_name),
                                context.getString(R.string.app_name),
                                context.getString(R.string.success_camera_yes), 0);
                    }
                    else if(request.equals("get_new_device_id")){
                        JSONObject jNewDevice = json.getJSONObject("data");
                        // The new id goes into the static class_parameters field, where the rest
                        // of the app reads it, and the same value is logged below.
                        class_parameters.device_id = jNewDevice.get("device_id").toString();
                        functions.appendLog("JSON PARSE: device_id - " + jNewDevice.get("device_id").toString());
                    }
                    else if(request.equals("signup")){
                        // Type 2 makes authenticate skip setting is_authenticated and saving
                        // settings. It still clears accountToken because sign_type is 1, then
                        // broadcasts auth_sucsess with type 2.
                        authenticate(2, 1);
                    }
                    else if(request.equals("signin")){
                        // Clears accountToken, sets type_auth 1 and is_authenticated, saves
                        // settings and broadcasts type 1.
                        authenticate(1, 1);
                    }
                    else if(request.equals("signin_oauth")){
                        // sign_type 2 keeps the existing accountToken and stores type_auth 2; the
                        // broadcast is still type 1.
                        authenticate(1, 2);
                    }
                    else if(request.equals("signout")){
                        signOut();
                    }
                    else if(request.equals("get_parameters")){
                        JSONObject data = json.getJSONObject("data");
                        // Becomes true only when a received value differs from the current one, so
                        // settings are saved once at the end and only when something changed.
                        boolean save_set = false;

                        // A key counts as present when its name occurs anywhere in the serialized
                        // data object. Each value is then parsed from its text, so a non-numeric
                        // value throws NumberFormatException, which the generic handler reports,
                        // and the keys after it are not applied.
                        if(data.toString().contains("time_verify_location")){
                            // The value is parsed twice, once to compare and once to store; an
                            // unchanged value leaves save_set as it was.
                            if(class_parameters.time_verify_location != Integer.parseInt(data.get("time_verify_location").toString())){
                                class_parameters.time_verify_location = Integer.parseInt(data.get("time_verify_location").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("min_time_bw_updates_gps")){
                            // The two update intervals and min_distance_bw_updates are held as
                            // long, so they are parsed with Long.parseLong.
                            if(class_parameters.min_time_bw_updates_gps != Long.parseLong(data.get("min_time_bw_updates_gps").toString())){
                                class_parameters.min_time_bw_updates_gps = Long.parseLong(data.get("min_time_bw_updates_gps").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("min_time_bw_updates_network")){
                            if(class_parameters.min_time_bw_updates_network != Long.parseLong(data.get("min_time_bw_updates_network").toString())){
                                class_parameters.min_time_bw_updates_network = Long.parseLong(data.get("min_time_bw_updates_network").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("min_distance_bw_updates")){
                            if(class_parameters.min_distance_bw_updates != Long.parseLong(data.get("min_distance_bw_updates").toString())){
                                class_parameters.min_distance_bw_updates = Long.parseLong(data.get("min_distance_bw_updates").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("point_distance_load")){
                            // Float fields are compared with exact !=, so any change in the parsed
                            // value, however small, triggers a save.
                            if(class_parameters.point_distance_load != Float.parseFloat(data.get("point_distance_load").toString())){
                                class_parameters.point_distance_load = Float.parseFloat(data.get("point_distance_load").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("point_distance_db_forward")){
                            if(class_parameters.point_distance_db_forward != Integer.parseInt(data.get("point_distance_db_forward").toString())){
                                class_parameters.point_distance_db_forward = Integer.parseInt(data.get("point_distance_db_forward").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("point_distance_db_sideways")){
                            if(class_parameters.point_distance_db_sideways != Integer.parseInt(data.get("point_distance_db_sideways").toString())){
                                class_parameters.point_distance_db_sideways = Integer.parseInt(data.get("point_distance_db_sideways").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("actual_accuracy")){
                            if(class_parameters.actual_accuracy != Integer.parseInt(data.get("actual_accuracy").toString())){
                                class_parameters.actual_accuracy = Integer.parseInt(data.get("actual_accuracy").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("actual_bearing")){
                            if(class_parameters.actual_bearing != Float.parseFloat(data.get("actual_bearing").toString())){
                                class_parameters.actual_bearing = Float.parseFloat(data.get("actual_bearing").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("actual_distance")){
                            if(class_parameters.actual_distance != Integer.parseInt(data.get("actual_distance").toString())){
                                class_parameters.actual_distance = Integer.parseInt(data.get("actual_distance").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("time_dialog_close_long")){
                            if(class_parameters.time_dialog_close_long != Integer.parseInt(data.get("time_dialog_close_long").toString())){
                                class_parameters.time_dialog_close_long = Integer.parseInt(data.get("time_dialog_close_long").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("time_dialog_close_shot")){
                            if(class_parameters.time_dialog_close_shot != Integer.parseInt(data.get("time_dialog_close_shot").toString())){
                                class_parameters.time_dialog_close_shot = Integer.parseInt(data.get("time_dialog_close_shot").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("time_task_resend")){
                            if(class_parameters.time_task_resend != Integer.parseInt(data.get("time_task_resend").toString())){
                                class_parameters.time_task_resend = Integer.parseInt(data.get("time_task_resend").toString());
                                save_set = true;
                            }
                        }
                        if(data.toString().contains("evacuation_radius")){
                            if(class_parameters.evacuation_radius != Integer.parseInt(data.get("evacuation_radius").toString())){
                                class_parameters.evacuation_radius = Integer.parseInt(data.get("evacuation_radius").toString());
                                save_set = true;
                            }
                        }

                        // One save covers all fields changed above.
                        if(save_set) service.save_settings();
                    }
                    else if(request.equals("ambuscade")){
                        // The number in "type" tells receivers of task_sucsess which action
                        // succeeded: 1 here, 2 for evacuation, 3 camera_on, 4 camera_off, 5 a
                        // camera point in get_map, 6 thankyou.
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("type", 1);

                        answerIntent.putExtra("type", class_brodcast_constant.task_sucsess);
                        // HashMap is Serializable, so the map travels as a Serializable extra
                        // under "data".
                        answerIntent.putExtra("data", param);
                        context.sendBroadcast(answerIntent);

                        service.get_sound_voice().thanks();
                    }
                    else if(request.equals("evacuation")){
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("type", 2);

                        answerIntent.putExtra("type", class_brodcast_constant.task_sucsess);
                        answerIntent.putExtra("data", param);
                        context.sendBroadcast(answerIntent);

                        service.get_sound_voice().thanks();
                    }
                    else if(request.equals("thankings")){
                        JSONObject data = json.getJSONObject("data");
                        // Both counts are required; a missing key throws JSONException before any
                        // row is touched.
                        int evacuation = Integer.parseInt(data.get("evacuation").toString());
                        int ambuscade = Integer.parseInt(data.get("ambuscade").toString());
                        boolean s_do = false;
                        Cursor c_thanks;
                        int summary_count = 0;
                        int ambuscade_new = 0;
                        int evacuation_new = 0;

                        // The loop maps cursor position 0 to ambuscade and _id 1, and position 1
                        // to evacuation and _id 2. The query must therefore return those rows in
                        // that order; rows past the second are passed over.
                        c_thanks = service.get_query().get_thankyou(service.get_database());
                        // Puts the cursor on the first row before any getInt call.
                        c_thanks.moveToFirst();

                        if(c_thanks.getCount() > 0){
                            for (int i = 0; i < c_thanks.getCount(); i++) {
                                switch (i){
                                    case 0:
                                        if(ambuscade != c_thanks.getInt(c_thanks.getColumnIndex("count"))) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("count", ambuscade);
                                            // A changed count also resets its row's status to 0.
                                            cv.put("status", 0);
                                            service.get_database().update("thankyou", cv, "_id = ?", new String[]{"1"});
                                            // Marks that at least one count changed, which enables
                                            // the broadcast and popup below.
                                            s_do = true;

                                            // summary_count adds the change: with a stored 5 and a
                                            // server 8, the popup count gets 3.
                                            summary_count += ambuscade - c_thanks.getInt(c_thanks.getColumnIndex("count"));
                                            // Signed change for ambuscade; it is made positive
                                            // before it is broadcast.
                                            ambuscade_new = ambuscade - c_thanks.getInt(c_thanks.getColumnIndex("count"));
                                        }
                                        break;
                                    case 1:
                                        if(evacuation != c_thanks.getInt(c_thanks.getColumnIndex("count"))) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("count", evacuation);
                                            cv.put("status", 0);
                                            service.get_database().update("thankyou", cv, "_id = ?", new String[]{"2"});
                                            s_do = true;

                                            // A drop adds a negative value to the popup total.
                                            // With ambuscade going 5 to 8 and evacuation going 4
                                            // to 2, summary_count is 3 + (-2) = 1, while the
                                            // broadcast carries 3 and 2.
                                            summary_count += evacuation - c_thanks.getInt(c_thanks.getColumnIndex("count"));
                                            evacuation_new = evacuation - c_thanks.getInt(c_thanks.getColumnIndex("count"));
                                        }
                                        break;
                                }
                                // Advances to the row that the next loop index expects.
                                c_thanks.moveToNext();
                            }
                        }
                        // Closed after the loop, whether or not any row was read.
                        c_thanks.close();

                        if(s_do) {
                            HashMap<String, Object> param = new HashMap<>();

                            // Receivers get the size of each change, never its direction.
                            if(ambuscade_new < 0) ambuscade_new = -ambuscade_new;
                            if(evacuation_new < 0) evacuation_new = -evacuation_new;

                            param.put("ambuscade_new", ambuscade_new);
                            param.put("evacuation_new", evacuation_new);

                            answerIntent.putExtra("type", class_brodcast_constant.change_thankyou);
                            answerIntent.putExtra("data", param);
                            context.sendBroadcast(answerIntent);

                            service.get_sound_voice().thanks();

                            // The popup count is the signed sum, so it can be smaller than the
                            // changes sent in the broadcast.
                            service.get_notif().show_popup(context.getString(R.string.app_name),
                                    context.getString(R.string.app_name),
                                    context.getString(R.string.you_like), summary_count);
                        }
                    }
                    else if(request.equals("notifications")) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray notifications_list = data.getJSONArray("notifications");
                        boolean is_notifications = false;
                        // The popup count is the number of received entries, taken before any
                        // insert.
                        int count_not = notifications_list.length();

                        // An empty list stores nothing, broadcasts nothing and stays silent.
                        if(notifications_list.length() > 0){
                            for (int i = 0; i < notifications_list.length(); i++) {
                                JSONObject post_n = notifications_list.getJSONObject(i);

                                String text = post_n.get("message").toString();
                                // "id" must be an integer in text form; otherwise
                                // NumberFormatException stops the loop, and rows inserted before
                                // it stay.
                                int id = Integer.parseInt(post_n.get("id").toString());
                                String title = post_n.get("title").toString();
                                String dt = post_n.get("dt_created").toString();

                                ContentValues cv = new ContentValues();
                                cv.put("id_server", id);
                                cv.put("title", title);
                                cv.put("text", text);
                                // New notifications always start with status "0", stored as text.
                                cv.put("status", "0");
                                cv.put("date", dt);

                                // A plain insert with no conflict mode, so each entry in the reply
                                // is added as a new row.
                                service.get_database().insert("notifications", null, cv);
                                is_notifications = true;
                            }

                            if(is_notifications) {
                                answerIntent.putExtra("type", class_brodcast_constant.change_notification);
                                // This broadcast carries an empty string instead of a map, so
                                // receivers must not expect a HashMap for change_notification.
                                answerIntent.putExtra("data", "");
                                context.sendBroadcast(answerIntent);

                                // New messages use the server voice prompt rather than the thanks
                                // prompt.
                                service.get_sound_voice().server();

                                service.get_notif().show_popup(context.getString(R.string.app_name),
                                        context.getString(R.string.app_name),
                                        context.getString(R.string.new_message), count_not);
                            }
                        }
                    }
                    else if(request.equals("get_map")){
                        // Set only when a point of type api_type_camera is stored, which triggers
                        // the type 5 broadcast at the end.
                        boolean s_do = false;

                        // Parts 2 to 5 of the request hold the two corners as name=value;
                        // split("=")[1] takes the text after the first '=', so a part such as
                        // x=55.7 gives 55.7. A short request_split throws
                        // ArrayIndexOutOfBoundsException, caught below.
                        Double lat1 = Double.parseDouble(request_split[2].split("=")[1]);
                        Double lon1 = Double.parseDouble(request_split[3].split("=")[1]);
                        Double lat2 = Double.parseDouble(request_split[4].split("=")[1]);
                        Double lon2 = Double.parseDouble(request_split[5].split("=")[1]);
                        String type = request_split[6].split("=")[1];
                        // zoom 0 or less turns off every area deletion below; points are still
                        // stored.
                        int zoom = Integer.parseInt(request_split[7].split("=")[1]);

                        Double lat_min, lat_max, lon_min, lon_max, speed_p;
                        // type_point stays 0 when the request type matches none of the four
                        // constants, and the deletions below then target type 0.
                        int type_point = 0, type_dir = 0;

                        // SET Coords
                        if(lat1 > lat2){
                            // Sorting the corners makes the SQL between clauses work whichever way
                            // they arrive: lat1 55.8 and lat2 55.7 give lat_min 55.7 and lat_max
                            // 55.8.
                            lat_min = lat2;
                            lat_max = lat1;
                        }
                        else{
                            lat_min = lat1;
                            lat_max = lat2;
                        }

                        if(lon1 > lon2){
                            lon_min = lon2;
                            lon_max = lon1;
                        }
                        else{
                            lon_min = lon1;
                            lon_max = lon2;
                        }

                        // SET Type
                        if(type.equals(class_api_server_constant.api_type_gai)) type_point = class_api_server_constant.api_type_gai_int;
                        else if(type.equals(class_api_server_constant.api_type_evacuation)) type_point = class_api_server_constant.api_type_evacuation_int;
                        else if(type.equals(class_api_server_constant.api_type_camera)) type_point = class_api_server_constant.api_type_camera_int;
                        else if(type.equals(class_api_server_constant.api_type_camera_user)) type_point = class_api_server_constant.api_type_camera_user_int;

                        // JSON Parse
                        if(json.get("data") instanceof JSONObject) {
                            if(json.get("data").toString().equals("null")){
                                // Clears the requested box for the requested type, except for
                                // api_type_camera or a non-positive zoom.
                                if(type_point != class_api_server_constant.api_type_camera_int && zoom > 0) {
                                    // The box and type are put straight into the where clause as
                                    // numbers, with no bind arguments.
                                    service.get_database().delete("points", "(lat between " + lat_min + " and " + lat_max + ") and (long between " +
                                            lon_min + " and " + lon_max + ") and points.type=" + type_point, null);

                                    functions.appendLog("POINT DELETE: (lat between " + lat_min + " and " + lat_max + ") and (long between " +
                                            lon_min + " and " + lon_max + ") and points.type=" + type_point);
                                }
                            }
                        }
                        else if(json.get("data")  instanceof JSONArray) {
                            JSONArray json_arr = json.getJSONArray("data");

                            // An empty array changes nothing: no area is cleared and nothing is
                            // stored.
                            if (json_arr.length() > 0) {
                                // For both camera types with an all-zero box, the reply is handled
                                // by id: entries at 0,0 are deleted, the rest are upserted, and no
                                // area is cleared. Any other case clears the area first and then
                                // inserts every entry.
                                if((type_point == class_api_server_constant.api_type_camera_int || type_point == class_api_server_constant.api_type_camera_user_int) && (lat_min == 0 && lat_max == 0 && lon_min == 0 && lon_max == 0)){
                                    // All ID

                                    for (int i = 0; i < json_arr.length(); i++) {
                                        JSONObject post_n = json_arr.getJSONObject(i);

                                        // JSON Fields
                                        int id = Integer.parseInt(post_n.get("id").toString());
                                        Double lat = Double.parseDouble(post_n.get("lat").toString());
                                        Double lon = Double.parseDouble(post_n.get("lon").toString());
                                        double bearing = Double.parseDouble(post_n.get("bearing").toString());
                                        String type1 = post_n.get("type").toString();
                                        String dt = post_n.get("dt_created").toString();

                                        // FIELDS
                                        if (type1.equals(class_api_server_constant.api_type_gai)) {
                                            // type_point is overwritten by each entry's own type,
                                            // so the request's type no longer applies inside this
                                            // loop.
                                            type_point = class_api_server_constant.api_type_gai_int;
                                            type_dir = 0;
                                            speed_p = 0.0;
                                        } else if (type1.equals(class_api_server_constant.api_type_evacuation)) {
                                            type_point = class_api_server_constant.api_type_evacuation_int;
                                            type_dir = 0;
                                            speed_p = 0.0;
                                        } else if (type1.equals(class_api_server_constant.api_type_camera)) {
                                            type_point = class_api_server_constant.api_type_camera_int;
                                            // Only api_type_camera sets s_do; camera_user points
                                            // are stored without the type 5 broadcast.
                                            s_do = true;
                                            // direction_type and speed are read only for the two
                                            // camera types; other types store 0 for both.
                                            type_dir = Integer.parseInt(post_n.get("direction_type").toString());
                                            speed_p = Double.parseDouble(post_n.get("speed").toString());
                                        } else if (type1.equals(class_api_server_constant.api_type_camera_user)) {
                                            type_point = class_api_server_constant.api_type_camera_user_int;
                                            type_dir = Integer.parseInt(post_n.get("direction_type").toString());
                                            speed_p = Double.parseDouble(post_n.get("speed").toString());
                                        } else {
                                            // Unknown entry types are stored with type 0.
                                            type_point = 0;
                                            type_dir = 0;
                                            speed_p = 0.0;
                                        }

                                        // A point sent at exactly lat 0 and lon 0 marks its server
                                        // id for deletion rather than storage.
                                        if (lat == 0 && lon == 0) {
                                            // Deletes by server id alone, whatever type the stored
                                            // row has.
                                            service.get_database().delete("points", "id_server=?", new String[]{id + ""});
                                            functions.appendLog("POINT DELETE: id_server=" + id);
                                        } else {
                                            // Добавляем или обновляем VALUES
                                            ContentValues cv = new ContentValues();
                                            cv.put("id_server", id);
                                            // country is always 0 and opis always empty for points
                                            // from this reply.
                                            cv.put("country", 0);
                                            cv.put("type", type_point);
                                            cv.put("long", lon);
                                            cv.put("lat", lat);
                                            cv.put("direction", bearing);
                                            cv.put("dir_type", type_dir);
                                            cv.put("speed", speed_p);
                                            cv.put("opis", "");
                                            cv.put("date", dt);

                                            // With CONFLICT_REPLACE, a row that breaks a
                                            // uniqueness constraint replaces the old row instead
                                            // of failing. A point sent again therefore overwrites
                                            // its row when the table's constraints cover
                                            // id_server.
                                            service.get_database().insertWithOnConflict("points", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                                            functions.appendLog("POINT ADD: type - " + type_point + "; id_server - " + id);
                                        }
                                    }
                                }
                                else{
                                    // Clean BD
                                    if (zoom > 0) {
                                        // An all-zero box with a positive zoom clears every point
                                        // of the requested type; otherwise only the requested box
                                        // is cleared.
                                        if (lat_min == 0 && lat_max == 0 && lon_min == 0 && lon_max == 0) {
                                            // This runs before the loop, so type_point is still
                                            // the request's type here. Moving it after the loop
                                            // would delete by the last entry's type instead.
                                            service.get_database().delete("points", "points.type=" + type_point, null);
                                            functions.appendLog("POINT DELETE: type - " + type_point);
                                        } else {
                                            service.get_database().delete("points", "(lat between " + lat_min + " and " + lat_max + ") and (long between " +
                                                    lon_min + " and " + lon_max + ") and points.type=" + type_point, null);
                                            functions.appendLog("POINT DELETE: (lat between " + lat_min + " and " + lat_max + ") and (long between " +
                                                    lon_min + " and " + lon_max + ") and points.type=" + type_point);
                                        }
                                    }

                                    // Inserting after the clear means points the server left out
                                    // of this area disappear, and the ones returned are written
                                    // again.
                                    for (int i = 0; i < json_arr.length(); i++) {
                                        JSONObject post_n = json_arr.getJSONObject(i);

                                        // JSON Fields
                                        int id = Integer.parseInt(post_n.get("id").toString());
                                        Double lat = Double.parseDouble(post_n.get("lat").toString());
                                        Double lon = Double.parseDouble(post_n.get("lon").toString());
                                        double bearing = Double.parseDouble(post_n.get("bearing").toString());
                                        String type1 = post_n.get("type").toString();
                                        String dt = post_n.get("dt_created").toString();

                                        // FIELDS
                                        if (type1.equals(class_api_server_constant.api_type_gai)) {
                                            type_point = class_api_server_constant.api_type_gai_int;
                                            type_dir = 0;
                                            speed_p = 0.0;
                                        } else if (type1.equals(class_api_server_constant.api_type_evacuation)) {
                                            type_point = class_api_server_constant.api_type_evacuation_int;
                                            type_dir = 0;
                                            speed_p = 0.0;
                                        } else if (type1.equals(class_api_server_constant.api_type_camera)) {
                                            type_point = class_api_server_constant.api_type_camera_int;
                                            // As in the by-id loop, only api_type_camera entries
                                            // set s_do.
                                            s_do = true;
                                            type_dir = Integer.parseInt(post_n.get("direction_type").toString());
                                            speed_p = Double.parseDouble(post_n.get("speed").toString());
                                        } else if (type1.equals(class_api_server_constant.api_type_camera_user)) {
                                            type_point = class_api_server_constant.api_type_camera_user_int;
                                            type_dir = Integer.parseInt(post_n.get("direction_type").toString());
                                            speed_p = Double.parseDouble(post_n.get("speed").toString());
                                        } else {
                                            type_point = 0;
                                            type_dir = 0;
                                            speed_p = 0.0;
                                        }

                                        // Добавляем или обновляем VALUES
                                        ContentValues cv = new ContentValues();
                                        cv.put("id_server", id);
                                        cv.put("country", 0);
                                        cv.put("type", type_point);
                                        cv.put("long", lon);
                                        cv.put("lat", lat);
                                        cv.put("direction", bearing);
                                        cv.put("dir_type", type_dir);
                                        cv.put("speed", speed_p);
                                        cv.put("opis", "");
                                        cv.put("date", dt);

                                        // Same upsert as in the by-id path, so an entry already
                                        // kept outside the cleared box is replaced rather than
                                        // duplicated.
                                        service.get_database().insertWithOnConflict("points", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                                        functions.appendLog("POINT ADD: type - " + type_point + "; id_server - " + id);
                                    }
                                }
                            }
                        }
                        else {
                            // JSONObject.NULL is neither a JSONObject nor a JSONArray and prints
                            // as "null", so a JSON null data value is handled here.
                            if (json.get("data").toString().equals("null")){
                                // Here both camera types skip the box deletion, as does a
                                // non-positive zoom.
                                if(type_point != class_api_server_constant.api_type_camera_int && type_point != class_api_server_constant.api_type_camera_user_int && zoom > 0) {
                                    service.get_database().delete("points", "(lat between " + lat_min + " and " + lat_max + ") and (long between " +
                                            lon_min + " and " + lon_max + ") and points.type=" + type_point, null);

                                    functions.appendLog("POINT DELETE: (lat between " + lat_min + " and " + lat_max + ") and (long between " +
                                            lon_min + " and " + lon_max + ") and points.type=" + type_point);
                                }
                            }
                        }

                        // Sent once per reply, however many camera points were stored.
                        if(s_do) {
                            HashMap<String, Object> param = new HashMap<>();
                            param.put("type", 5);

                            answerIntent.putExtra("type", class_brodcast_constant.task_sucsess);
                            answerIntent.putExtra("data", param);
                            context.sendBroadcast(answerIntent);
                        }
                    }
                    else if(request.equals("thankyou")){
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("type", 6);

                        answerIntent.putExtra("type", class_brodcast_constant.task_sucsess);
                        answerIntent.putExtra("data", param);
                        context.sendBroadcast(answerIntent);

                        service.get_sound_voice().thanks();
                    }
                    else if(request.equals("camera_on")){
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("type", 3);

                        answerIntent.putExtra("type", class_brodcast_constant.task_sucsess);
                        answerIntent.putExtra("data", param);
                        context.sendBroadcast(answerIntent);

                        service.get_sound_voice().thanks();
                    }
                    else if(request.equals("camera_off")){
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("type", 4);

                        answerIntent.putExtra("type", class_brodcast_constant.task_sucsess);
                        answerIntent.putExtra("data", param);
                        context.sendBroadcast(answerIntent);

                        service.get_sound_voice().thanks();
                    }
                    else if(request.equals("is_authenticated")){
                        // "data" must be an object holding "is_authenticated"; a JSON true prints
                        // as "true", so both a boolean and a string match.
                        JSONObject j_auth = json.getJSONObject("data");
                        String is_authenticated = j_auth.get("is_authenticated").toString();

                        // Any other value, including "false", goes through signOut and clears the
                        // stored account.
                        if(is_authenticated.equals("true")) {
                            HashMap<String, Object> param = new HashMap<>();
                            param.put("type", 0);

                            answerIntent.putExtra("type", class_brodcast_constant.auth_sucsess);
                            answerIntent.putExtra("data", param);
                            context.sendBroadcast(answerIntent);
                            // The flag is set after the broadcast, so a receiver that reads
                            // class_parameters at once may still see the old value.
                            class_parameters.is_authenticated = true;
                        }
                        else {
                            // A session the server no longer accepts clears the stored account the
                            // same way as an explicit sign-out.
                            signOut();
                        }
                    }
                }
                else {
                    // An empty result string ignores the reply; any other non-success value must
                    // carry data with error_code and error_text.
                    if(result.length() > 0) {
                        JSONObject data = json.getJSONObject("data");
                        // error_code must be an integer in text form; otherwise
                        // NumberFormatException skips both the log and the broadcast.
                        int error_code = Integer.parseInt(data.get("error_code").toString());
                        String error_text = data.get("error_text").toString();

                        functions.appendLog("JSON PARSE: erro_code - " + error_code + "; error_text - " + error_text);

                        // Code 100 signs the user out and sends only the auth broadcast, with no
                        // error_api broadcast.
                        if (error_code == 100) {
                            signOut();
                        } else {
                            HashMap<String, Object> param = new HashMap<>();
                            // Receivers must read the key "erro_code" as spelled here, and its
                            // value is a String, not an int.
                            param.put("erro_code", error_code + "");
                            param.put("error_text", error_text);

                            answerIntent.putExtra("type", class_brodcast_constant.error_api);
                            answerIntent.putExtra("data", param);
                            context.sendBroadcast(answerIntent);
                        }
                    }
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException io){
            // Each handler reports the exception the same way; the generic catch also takes
            // NumberFormatException and NullPointerException from the parsing above.
            functions.send_bug_report(io);
        }
        catch (JSONException je) {
            functions.send_bug_report(je);
        }
        catch (Exception e){
            functions.send_bug_report(e);
        }
    }

    /**
     * type goes into the broadcast as "type": 1 for sign-in replies, 2 for sign-up. sign_type 1
     * clears accountToken, and any type other than 2 stores sign_type as type_auth, marks the user
     * authenticated and saves settings. For signup the saved state is left unchanged and only the
     * broadcast is sent.
     */
    private void authenticate(int type, int sign_type){
        try {
            if (sign_type == 1) class_parameters.accountToken = "";
            if(type != 2){
                class_parameters.type_auth = sign_type;
                class_parameters.is_authenticated = true;

                // Saves only after both fields are set, so the saved state holds the new auth type
                // and the authenticated flag together.
                service.save_settings();
            }

            HashMap<String, Object> param = new HashMap<>();
            param.put("type", type);

            answerIntent.putExtra("type", class_brodcast_constant.auth_sucsess);
            answerIntent.putExtra("data", param);
            context.sendBroadcast(answerIntent);
        } catch (Exception e){
            functions.send_bug_report(e);
        }
    }

    /**
     * Clears the account name, token, PHPSESSID, authenticated flag and stored cookies, then
     * broadcasts auth_sucsess with type 0. The resets sit between set_save_settings(true) and
     * set_save_settings(false), so any new field to clear belongs between those two calls.
     */
    private void signOut(){
        try {
            service.set_save_settings(true);

            class_parameters.accountName = "";
            class_parameters.accountToken = "";
            class_parameters.account_PHPSESSID = "";
            class_parameters.is_authenticated = false;
            // apply writes the empty cookie asynchronously, so a read of the file right after may
            // still see the old value for a moment.
            cookies.edit().putString("cookies", "").apply();

            service.set_save_settings(false);

            HashMap<String, Object> param = new HashMap<>();
            // The same payload, type 0, is sent for a confirmed session in the is_authenticated
            // branch, so receivers must check class_parameters.is_authenticated to tell the two
            // apart.
            param.put("type", 0);

            answerIntent.putExtra("type", class_brodcast_constant.auth_sucsess);
            answerIntent.putExtra("data", param);
            context.sendBroadcast(answerIntent);
        } catch (Exception e){
            functions.send_bug_report(e);
        }
    }
}
