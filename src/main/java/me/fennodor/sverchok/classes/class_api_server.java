/*
 * Front end for all API calls. Each public method first asks the network listener whether a
 * connection exists. If there is none, it broadcasts a no-internet notice; otherwise it clears any
 * lost-internet state and builds a request array (full URL first, then name=value strings) from
 * its arguments and the global state in class_parameters. Most calls also need a device id and an
 * authenticated session, and those that send a position must first pass an accuracy check in
 * class_functions. Every request runs in its own class_api_request_task, so replies reach the
 * parser asynchronously, and this class itself only sends the no-internet and no-auth broadcasts.
 */
package me.fennodor.sverchok.classes;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.listeners.listener_network;
import me.fennodor.sverchok.service;

@SuppressWarnings({ "ucd" })
public class class_api_server {

    private final class_functions functions;
    // Static, so the lost-internet state is shared by every instance. notifyNoInternet sets it and
    // notifyInternetRestored clears it, which keeps the popups from repeating on every call.
    private static boolean internet_lost = false;
    private final service service;
    private final listener_network networkListener;
    private final class_api_server_parser parser;
    private final Context context;
    private final Intent answerIntent;

    public class_api_server(Context context) {
        this.context = context;
        // The context must be the service, otherwise this cast throws ClassCastException.
        service = (service)context;
        functions = service.get_fn();
        parser = service.get_api_parser();
        //подключаем слушатель конекта
        networkListener = new listener_network(context, functions);
        // Uses the same action string as the request task, so receivers get the no-internet,
        // no-auth and internet-error notices on one channel.
        answerIntent = new Intent(this.context.getPackageName() + "_answer");
    }

    // Asks the server for a device id. It needs neither a device id nor a session, so it sends the
    // URL alone and the request task adds its placeholder pair.
    public void get_new_device_id() {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                String[] query = new String[1];
                query[0] = class_api_server_constant.server_url +
                        class_api_server_constant.api_get_new_device_id;
                startRequest(query);
            } else {
                // false marks a background call: it notifies only if the loss has not been
                // reported yet.
                notifyNoInternet(false);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Sign-up needs a device id but no session. Without a device id nothing is sent and nothing is
    // broadcast.
    public void signup(String email, String password, String language) {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if (class_parameters.device_id != null) {
                    String[] query = new String[5];
                    query[0] = class_api_server_constant.server_url +
                            class_api_server_constant.api_signup;
                    query[1] = "device_id=" + class_parameters.device_id;
                    query[2] = "email=" + email;
                    query[3] = "password=" + password;
                    query[4] = "language=" + language;
                    startRequest(query);
                }
            } else {
                // true marks a user action: the no-internet broadcast and popup are repeated even
                // when the loss was already reported.
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Signs in with an external token. The request task masks the token=value element in its log.
    public void signin_oauth(String token, String language) {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if (class_parameters.device_id != null) {
                    String[] query = new String[4];
                    query[0] = class_api_server_constant.server_url +
                            class_api_server_constant.api_signin_oauth;
                    query[1] = "device_id=" + class_parameters.device_id;
                    query[2] = "token=" + token;
                    query[3] = "language=" + language;
                    startRequest(query);
                }
            } else {
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Password sign-in. The request task logs the password element as password=***.
    public void signin(String email, String password, String language) {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if (class_parameters.device_id != null) {
                    String[] query = new String[5];
                    query[0] = class_api_server_constant.server_url +
                            class_api_server_constant.api_signin;
                    query[1] = "device_id=" + class_parameters.device_id;
                    query[2] = "email=" + email;
                    query[3] = "password=" + password;
                    query[4] = "language=" + language;
                    startRequest(query);
                }
            } else {
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Sends only the device id. A missing device id skips the call without any broadcast.
    public void signout() {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if (class_parameters.device_id != null) {
                    String[] query = new String[2];
                    query[0] = class_api_server_constant.server_url +
                            class_api_server_constant.api_signout;
                    query[1] = "device_id=" + class_parameters.device_id;
                    startRequest(query);
                }
            } else {
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Unlike the sign-in calls, this also needs an authenticated session. If either check fails,
    // broadcastUnauthenticated runs, and it only broadcasts when the session flag is false.
    public void get_parameters() {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (class_parameters.is_authenticated)) {
                    String[] query = new String[2];
                    query[0] = class_api_server_constant.server_url +
                            class_api_server_constant.api_get_parameters;
                    query[1] = "device_id=" + class_parameters.device_id;
                    startRequest(query);
                } else {
                    broadcastUnauthenticated();
                }
            } else {
                notifyNoInternet(false);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Reports a point at the current position with the chosen button code.
    public void set_ambuscade(int button, Location point) {
        try {
            if (networkListener.get_network()) {
                if (point != null) {
                    // A non-null point replaces the global location before anything else, so it is
                    // also the position later calls read.
                    class_parameters.location = point;
                }
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (class_parameters.is_authenticated)) {
                    // Every position-sending call passes true here. When the check returns false,
                    // nothing is sent from this method.
                    if (functions.actual_accuracy(answerIntent, context, true)) {
                        String[] query = new String[6];
                        query[0] = class_api_server_constant.server_url +
                                class_api_server_constant.api_set_ambuscade;
                        query[1] = "device_id=" + class_parameters.device_id;
                        query[2] = "coordinates[0]=" + class_parameters.location.getLatitude();
                        query[3] = "coordinates[1]=" + class_parameters.location.getLongitude();
                        // coordinates[2] carries the bearing alongside latitude and longitude.
                        query[4] = "coordinates[2]=" + class_parameters.location.getBearing();
                        query[5] = "button=" + button;
                        startRequest(query);
                    }
                } else {
                    broadcastUnauthenticated();
                }
            } else {
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Sends only latitude and longitude. Unlike set_ambuscade, a given point is used for this
    // request only and the global location stays unchanged.
    public void set_evacuation(Location point) {
        try {
            if (networkListener.get_network()) {
                Location point_fin = null;
                // A null point falls back to the global location.
                if (point == null) point_fin = class_parameters.location;
                else {
                    point_fin = point;
                }
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (class_parameters.is_authenticated)) {
                    if (functions.actual_accuracy(answerIntent, context, true)) {
                        String[] query = new String[4];
                        query[0] = class_api_server_constant.server_url +
                                class_api_server_constant.api_set_evacuation;
                        query[1] = "device_id=" + class_parameters.device_id;
                        query[2] = "coordinates[0]=" + point_fin.getLatitude();
                        query[3] = "coordinates[1]=" + point_fin.getLongitude();
                        startRequest(query);
                    }
                } else {
                    broadcastUnauthenticated();
                }
            } else {
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Takes latitude, longitude and bearing from the global location, so it depends on a fix
    // stored earlier.
    public void set_camera_on() {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (class_parameters.is_authenticated)) {
                    if (functions.actual_accuracy(answerIntent, context, true)) {
                        String[] query = new String[5];
                        query[0] = class_api_server_constant.server_url +
                                class_api_server_constant.api_set_camera_on;
                        query[1] = "device_id=" + class_parameters.device_id;
                        query[2] = "coordinates[0]=" + class_parameters.location.getLatitude();
                        query[3] = "coordinates[1]=" + class_parameters.location.getLongitude();
                        query[4] = "coordinates[2]=" + class_parameters.location.getBearing();
                        startRequest(query);
                    }
                } else {
                    broadcastUnauthenticated();
                }
            } else {
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Same query shape as set_camera_on, addressed to the camera_off endpoint.
    public void set_canmera_off() {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (class_parameters.is_authenticated)) {
                    if (functions.actual_accuracy(answerIntent, context, true)) {
                        String[] query = new String[5];
                        query[0] = class_api_server_constant.server_url +
                                class_api_server_constant.api_set_camera_off;
                        query[1] = "device_id=" + class_parameters.device_id;
                        query[2] = "coordinates[0]=" + class_parameters.location.getLatitude();
                        query[3] = "coordinates[1]=" + class_parameters.location.getLongitude();
                        query[4] = "coordinates[2]=" + class_parameters.location.getBearing();
                        startRequest(query);
                    }
                } else {
                    broadcastUnauthenticated();
                }
            } else {
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Fetches thankings for this device. It needs a device id and a session but no position.
    public void get_thankings() {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (class_parameters.is_authenticated)) {
                    String[] query = new String[2];
                    query[0] = class_api_server_constant.server_url +
                            class_api_server_constant.api_get_thankings;
                    query[1] = "device_id=" + class_parameters.device_id;
                    startRequest(query);
                } else {
                    broadcastUnauthenticated();
                }
            } else {
                notifyNoInternet(false);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Sends the caller's last_notification_id with the device id. As a background call, it reports
    // no-internet only once per loss.
    public void get_notifications(int last_notification_id) {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (class_parameters.is_authenticated)) {
                    String[] query = new String[3];
                    query[0] = class_api_server_constant.server_url +
                            class_api_server_constant.api_get_notifications;
                    query[1] = "device_id=" + class_parameters.device_id;
                    query[2] = "last_notification_id=" + last_notification_id;
                    startRequest(query);
                } else {
                    broadcastUnauthenticated();
                }
            } else {
                notifyNoInternet(false);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Loads map points for a filter. The area is a box around the current location, unless
    // no_load_positioning is true, in which case both corners are sent as 0.0.
    public void get_map(String filter, int old_quantity, String dt_lastupdate, boolean no_load_positioning) {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (class_parameters.is_authenticated)) {
                    // The accuracy check is always evaluated first, with false as its third
                    // argument when no_load_positioning is true. In that case the || lets the
                    // request go ahead whatever the check returns.
                    if (functions.actual_accuracy(answerIntent, context, !no_load_positioning) || (no_load_positioning)) {
                        String[] query = new String[9];
                        query[0] = class_api_server_constant.server_url +
                                class_api_server_constant.api_get_map;
                        query[1] = "device_id=" + class_parameters.device_id;
                        if (no_load_positioning) {
                            query[2] = "coordinates1[0]=0.0";
                            query[3] = "coordinates1[1]=0.0";
                            query[4] = "coordinates2[0]=0.0";
                            query[5] = "coordinates2[1]=0.0";
                        } else {
                            //получаем северо-запад и юго-восток для загрузки точек
                            Location coordinates1 = service.get_fn().get_location_to_distance(class_parameters.location,
                                    315.0F, class_parameters.point_distance_load);
                            Location coordinates2 = service.get_fn().get_location_to_distance(class_parameters.location,
                                    135.0F, class_parameters.point_distance_load);
                            // coordinates1 lies at bearing 315 and coordinates2 at bearing 135,
                            // each point_distance_load away from the current location, so the two
                            // are opposite corners of the box.
                            query[2] = "coordinates1[0]" + "=" + coordinates1.getLatitude();
                            query[3] = "coordinates1[1]" + "=" + coordinates1.getLongitude();
                            query[4] = "coordinates2[0]" + "=" + coordinates2.getLatitude();
                            query[5] = "coordinates2[1]" + "=" + coordinates2.getLongitude();
                        }
                        query[6] = "type=" + filter;
                        query[7] = "old_quantity=" + old_quantity;

                        // A null or all-zero timestamp (0000-00-00 00:00:00) is sent as an empty
                        // dt_lastupdate= value. Any other string is passed through unchanged.
                        String date = "";
                        if (dt_lastupdate != null) {
                            if (!dt_lastupdate.equals("0000-00-00 00:00:00")) {
                                date = dt_lastupdate;
                            }
                        }

                        query[8] = "dt_lastupdate=" + date;

                        startRequest(query);
                    }
                } else {
                    broadcastUnauthenticated();
                }
            } else {
                notifyNoInternet(false);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Sends a thanks for the given point id. Like the other user actions, it needs a session and
    // must pass the accuracy check before sending.
    public void set_thankyou(int point_id) {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (class_parameters.is_authenticated)) {
                    if (functions.actual_accuracy(answerIntent, context, true)) {
                        String[] query = new String[3];
                        query[0] = class_api_server_constant.server_url +
                                class_api_server_constant.api_set_thankyou;
                        query[1] = "device_id=" + class_parameters.device_id;
                        query[2] = "point_id=" + point_id;
                        startRequest(query);
                    }
                } else {
                    broadcastUnauthenticated();
                }
            } else {
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Only allowed while signed out: with an active session, or without a device id, nothing is
    // sent and nothing is broadcast.
    public void password_restore(String email) {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                if ((class_parameters.device_id != null) && (!class_parameters.is_authenticated)) {
                    String[] query = new String[3];
                    query[0] = class_api_server_constant.server_url +
                            class_api_server_constant.api_password_restore;
                    query[1] = "device_id=" + class_parameters.device_id;
                    query[2] = "email=" + email;
                    startRequest(query);
                }
            } else {
                notifyNoInternet(true);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    public void get_is_authenticated() {
        try {
            if (networkListener.get_network()) {
                notifyInternetRestored();
                // The server is asked only when some cookie is known, either the in-memory session
                // string or the persisted cookies preference. With neither, no request is made and
                // nothing is broadcast.
                if (class_parameters.account_PHPSESSID.length() > 0
                        || service.get_pref_cookies().getString("cookies", "").length() > 0) {
                    String[] query = new String[2];
                    query[0] = class_api_server_constant.server_url +
                            class_api_server_constant.api_get_is_authenticated;
                    query[1] = "device_id=" + class_parameters.device_id;
                    startRequest(query);
                }
            } else {
                notifyNoInternet(false);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    //Если нет интернета, сообщаем активити
    private void notifyNoInternet(Boolean status) {
        try {
            // status true forces the notice. With false, the notice goes out only on the first
            // loss, because internet_lost stays true until notifyInternetRestored runs.
            if (!internet_lost || status) {
                answerIntent.putExtra("type", class_brodcast_constant.no_interner);
                answerIntent.putExtra("data", "");
                // Receivers get type no_interner with empty data before the popup is shown.
                context.sendBroadcast(answerIntent);
                //показываем пользователю уведомление об отсутствии интернета
                service.get_notif().show_popup(context.getString(R.string.app_name),
                        context.getString(R.string.app_name),
                        context.getString(R.string.internet_no), 0);
                // The flag is set after the broadcast and popup, so if either throws, the flag
                // stays clear and the next call tries again.
                internet_lost = true;
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Runs on every call that finds a network but acts only on the first one after a loss: it
    // shows the restored popup, clears the flag and calls system_off on the voice output.
    private void notifyInternetRestored() {
        try {
            if (internet_lost) {
                service.get_notif().show_popup(context.getString(R.string.app_name),
                        context.getString(R.string.app_name),
                        context.getString(R.string.internet_yes), 0);
                //говорим, что интернет снова появился
                internet_lost = false;
                service.get_sound_voice().system_off();
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    // Broadcasts no_auth only when the session flag is false. If the check failed because of a
    // missing device id while a session is active, nothing is sent.
    private void broadcastUnauthenticated() {
        try {
            if (!class_parameters.is_authenticated) {
                answerIntent.putExtra("type", class_brodcast_constant.no_auth);
                answerIntent.putExtra("data", "");
                context.sendBroadcast(answerIntent);
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

    //для обработки запросов, передаем обработчику пользователскому
    private void startRequest(String[] data) {
        try {
            // A new task is created for every call, because an AsyncTask instance can be executed
            // only once.
            class_api_request_task request = new class_api_request_task(context, functions, parser);
            // execute returns at once. The reply is handled later in the task's onPostExecute, not
            // here.
            request.execute(data);
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }
}
