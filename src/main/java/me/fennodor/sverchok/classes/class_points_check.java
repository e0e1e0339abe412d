/*
 * Checks the stored location against the local database for cameras, traffic-police (GAI) posts
 * and evacuation zones, and raises voice, beep, popup and broadcast alerts. check_gai_camera and
 * check_evacuation each start a new AsyncTask. Its onPreExecute copies the location from
 * class_parameters, doInBackground queries and filters rows into a point_item, and onPostExecute
 * passes that item to the notify methods on the main thread. The notify methods share
 * processedPoints, so a point is announced once per zone. They also share one answerIntent, whose
 * extras are overwritten before every broadcast.
 */
package me.fennodor.sverchok.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.service;

//Класс получения/проверки ГАИ/Камер
public class class_points_check {
    private final Context context;
    /**
     * The same object as context, cast in the constructor. The background tasks reach the
     * database, logging, sound and popup helpers through it.
     */
    private final me.fennodor.sverchok.service service;
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Integer> processedPoints = new HashMap<>();
    /**
     * Reused for every broadcast. The type and data extras are replaced each time rather than
     * building a new Intent.
     */
    private final Intent answerIntent;

    public class_points_check(Context context) {
        this.context = context;
        // The constructor must receive the service itself; any other Context throws
        // ClassCastException here.
        this.service = (me.fennodor.sverchok.service) context;
        // The broadcast action is the package name followed by "_answer".
        this.answerIntent = new Intent(context.getPackageName() + "_answer");
    }

    /**
     * Called by the tasks in onPreExecute so they keep their own reference for the background
     * step.
     */
    me.fennodor.sverchok.service getService() {
        return service;
    }

    /**
     * Проверка ГАИ/Камер
     */
    public void check_gai_camera() {
        try {
            // A task is started only if at least one of the two alert kinds is on; otherwise the
            // two flags are just logged.
            if (class_parameters.gai_mess || class_parameters.camera_mess) {
                new CameraGaiTask().execute();
            } else {
                service.get_fn().appendLog("LocationChanged no - " + class_parameters.gai_mess + "||" + class_parameters.camera_mess);
            }
        } catch (Exception ex) {
            // Only exceptions thrown while creating or starting the task land here; the background
            // step runs on another thread.
            service.get_fn().send_bug_report(ex);
        }
    }

    /**
     * Проверка зоны эвакуации
     */
    public void check_evacuation() {
        try {
            // Both the evacuation setting and evacuation_loc must be true before the zone is
            // checked.
            if (class_parameters.evacuation && class_parameters.evacuation_loc) {
                new EvacuationTask().execute();
            }
        } catch (Exception ex) {
            service.get_fn().send_bug_report(ex);
        }
    }

    /**
     * Проверка на добавление
     */
    private boolean isNewPoint(Integer id, String title, double distance, int zone) {
        boolean isNew = false;
        // Returns true when the id is unknown or was last recorded with a different zone, and
        // stores the new zone. For example, a camera announced at zone 1000 and then found in zone
        // 600 is new again, but a second fix still in zone 1000 is not.
        if (processedPoints.containsKey(id)) {
            int processed = processedPoints.get(id);
            if (processed != zone) {
                processedPoints.remove(id);
                processedPoints.put(id, zone);
                isNew = true;
            } else {
                service.get_fn().appendLog("POINT NO:" + title + " - " + distance + " - уже уведомлялось");
            }
        } else {
            processedPoints.put(id, zone);
            isNew = true;
        }
        return isNew;
    }

    /**
     * Scan beep
     */
    private void playScanBeep(double distance, double speed) {
        // A speed below 18 stops the beep whatever the distance.
        if (speed < 18) {
            service.get_sound_voice().camera_beep_scan_stop();
        } else if (distance <= 20) {
            // Within 20 m the beep stops, matching the 20 m lower edge of the type 3 band that
            // findPoint produces.
            service.get_sound_voice().camera_beep_scan_stop();
        } else if (distance < 150) {
            // The argument scales linearly with distance: at 75 m it is 1000 * 75 / 150 = 500, and
            // it nears 1000 as the distance nears 150 m.
            service.get_sound_voice().camera_beep_scan(1000 * (distance / 150));
        } else {
            service.get_sound_voice().camera_beep_scan_stop();
        }
    }

    /**
     * Уведомление о эвакуации
     */
    private void notifyEvacuation(Integer id, double distance) {
        // The zone is always 0 here, so each evacuation id is announced at most once for the life
        // of this object.
        if (isNewPoint(id, "", distance, 0)) {
            service.get_fn().appendLog("POINT YES: id - " + id + " - " + distance + " - уведомление о эвакуации");
            service.get_sound_voice().evacuation_voice();
            // This overwrites whatever type and data the previous alert left on the shared intent.
            answerIntent.putExtra("type", class_brodcast_constant.evacuatio_now);
            HashMap<String, String> message = new HashMap<>();
            message.put("id", "" + id);
            answerIntent.putExtra("data", message);
            context.sendBroadcast(answerIntent);
            service.get_notif().show_popup_like(context.getString(R.string.evacuation_now_small), id);
        }
    }

    /**
     * Уведомление о камере
     */
    private void notifyCamera(Integer id, String title, double distance, double speed, int zone) {
        // A repeat hit in the same zone gets no voice or broadcast and falls through to the scan
        // beep instead.
        if (isNewPoint(id, title, distance, zone)) {
            service.get_fn().appendLog("POINT YES: id - " + id + " - " + title + " - " + distance + " - уведомление");
            service.get_sound_voice().camera_voice(zone);
            answerIntent.putExtra("type", class_brodcast_constant.camera_now);
            HashMap<String, String> message = new HashMap<>();
            message.put("id", "" + id);
            message.put("name", title);
            // The distance key carries the zone, not the measured distance.
            message.put("distance", "" + zone);
            answerIntent.putExtra("data", message);
            context.sendBroadcast(answerIntent);
        } else {
            // The beep keeps running while the driver stays inside a zone that was already
            // announced.
            playScanBeep(distance, speed);
        }
    }

    /**
     * Уведомление о ГАИ
     */
    private void notifyGai(Integer id, String title, double distance, int zone) {
        // Unlike notifyCamera, a repeat hit in the same zone does nothing at all.
        if (isNewPoint(id, title, distance, zone)) {
            service.get_fn().appendLog("POINT YES: id - " + id + " - " + title + " - " + distance + " - уведомление!");
            service.get_sound_voice().dps_voice(zone);
            // findPoint only gives GAI zones 1000, 600, 300 and 100, and each has a popup. Any
            // other zone would still get the voice and the broadcast, but no popup.
            switch (zone) {
                case 100:
                    service.get_notif().show_popup_like(context.getString(R.string.dps_100), id);
                    break;
                case 300:
                    service.get_notif().show_popup_like(context.getString(R.string.dps_300), id);
                    break;
                case 600:
                    service.get_notif().show_popup_like(context.getString(R.string.dps_600), id);
                    break;
                case 1000:
                    service.get_notif().show_popup_like(context.getString(R.string.dps_1000), id);
                    break;
            }
            answerIntent.putExtra("type", class_brodcast_constant.gai_now);
            HashMap<String, String> message = new HashMap<>();
            message.put("id", "" + id);
            message.put("name", title);
            message.put("distance", "" + zone);
            answerIntent.putExtra("data", message);
            context.sendBroadcast(answerIntent);
        }
    }

    /**
     * Класс для Point_item
     */
    public class point_item {
        /**
         * 1 = camera alert, 2 = GAI alert, 3 = scan beep, 4 = stop beep. The default 0 means
         * nothing to do and is left only by EvacuationTask when no row matches.
         */
        private int type = 0;
        /**
         * 0 means no point was matched.
         */
        private Integer id = 0;
        private String name = "";
        /**
         * Measured distance to the point, in the units of get_distance_from_coorditats.
         */
        private double dis = 0;
        private double speed = 0;
        /**
         * The alert zone (1000, 600, 300, 100 or 50), not a measured value.
         */
        private int distance = 0;

        /**
         * This is an inner class, so it can only be created through an instance of the outer
         * class.
         */
        point_item() {}

        public int get_type() {
            return type;
        }

        public void set_type(int type) {
            this.type = type;
        }

        public Integer get_id() {
            return id;
        }

        public void set_id(Integer id) {
            this.id = id;
        }

        public String get_name() {
            return name;
        }

        public void set_name(String name) {
            this.name = name;
        }

        public double get_dis() {
            return dis;
        }

        public void set_dis(double dis) {
            this.dis = dis;
        }

        public int get_distance() {
            return distance;
        }

        public void set_distance(int distance) {
            this.distance = distance;
        }

        public double get_speed() {
            return speed;
        }

        public void set_speed(double speed) {
            this.speed = speed;
        }
    }

    /**
     * Класс проверки зоны эвакуации
     */
    private class EvacuationTask extends AsyncTask<Object, Void, point_item> {

        /**
         * Shadows the outer field and is filled in onPreExecute.
         */
        private service service;
        private point_item result;
        /**
         * A copy of class_parameters.location_evacuation taken on the main thread before the
         * background step starts.
         */
        private Location currentLocation;

        @Override
        protected point_item doInBackground(Object... params) {
            // The params are unused, so findPoint is called with null.
            return findPoint(null);
        }

        @Override
        protected void onPostExecute(point_item result) {
            // Runs on the main thread, so notifyEvacuation and processedPoints are only touched
            // there.
            handlePoint(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // предзагрузка данных
            service = getService();
            currentLocation = class_parameters.location_evacuation;
            // A fresh item per run. Its type stays 0 unless a row lies within the radius, and
            // handlePoint ignores type 0.
            result = new point_item();
        }

        protected point_item findPoint(Void... params) {
            // These two corners, at bearings 315 and 135 and twice the radius away, bound the
            // query box. The query is limited to the evacuation type.
            Location locationWayPointLeft = service.get_fn().get_location_to_distance(currentLocation, 315f, class_parameters.evacuation_radius * 2);
            Location locationWayPointRight = service.get_fn().get_location_to_distance(currentLocation, 135f, class_parameters.evacuation_radius * 2);
            Cursor cursor = service.get_query().get_points(service.get_database(), locationWayPointLeft, locationWayPointRight, class_api_server_constant.api_type_evacuation_int, true);
            if (cursor.getCount() > 0) {
                double distance = 0;
                Integer id = 0;
                cursor.moveToFirst();
                // The first row within the radius wins; later rows are not compared, so this finds
                // any matching zone, not the nearest one.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Location l = new Location("sverchok");
                    l.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                    l.setLongitude(cursor.getDouble(cursor.getColumnIndex("long")));
                    l.setBearing(cursor.getFloat(cursor.getColumnIndex("direction")));
                    l.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
                    l.setAccuracy(5);
                    distance = service.get_fn().get_distance_from_coorditats(currentLocation, l);

                    // With a radius of 100, a row at 80 stops the loop; a row at 150 is logged and
                    // the cursor moves on.
                    if (distance <= class_parameters.evacuation_radius) {
                        // добавляем
                        id = cursor.getInt(cursor.getColumnIndex("id_server"));
                        break;
                    } else {
                        service.get_fn().appendLog("POINT NO - evacuation:" + cursor.getString(cursor.getColumnIndex("name")) + " - сильно далеко");
                        cursor.moveToNext();
                    }
                }
                //если есть
                if (id != 0) {
                    result.set_type(1);
                    result.set_id(id);
                    result.set_name("");
                    result.set_dis(distance);
                    result.set_distance(0);
                    result.set_speed(0);
                }
            } else {
                // ничего не найдено
                Log.e("NOT", "POINT in base not - evacuation");
            }
            // The cursor is closed in both branches before the item is returned.
            cursor.close();
            return result;
        }

        protected void handlePoint(point_item result) {
            if (result.get_type() == 1) {
                // The setting is checked again because it can change between starting the task and
                // this callback.
                if (class_parameters.evacuation) {
                    notifyEvacuation(result.get_id(), result.get_dis());
                }
            }
        }

    }

    /**
     * Класс проверки ГАИ и камер
     */
    private class CameraGaiTask extends AsyncTask<Object, Void, point_item> {

        private service service;
        private point_item result;
        private Location currentLocation;

        @Override
        protected point_item doInBackground(Object... params) {
            return findPoint(null);
        }

        /**
         * Обрабатываем результат
         */
        @Override
        protected void onPostExecute(point_item result) {
            handlePoint(result);
        }

        /**
         * Основная работа до запуска фоновой задачи
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            service = getService();
            // The location is copied on the main thread so the background step works on one fixed
            // fix.
            currentLocation = class_parameters.location;
            result = new point_item();
        }

        /**
         * Поиск точки по координатам в локальной базе
         */
        protected point_item findPoint(Void... params) {
            // A bearing of 0 turns off the direction check in isBearingMatch for every row.
            float direction = currentLocation.getBearing();
            // The speed thresholds below (90, 70, 80, 50 and the point speed) are all compared
            // with this converted value.
            double speed = service.get_fn().get_speed(currentLocation.getSpeed());
            Cursor cursor;

            // Если погрешность приема больше установленной или если мы используем для расчета Network-метод, то используем широкий квадрат для выборки позиций - 500 метров
            if (!(currentLocation.getAccuracy() < class_parameters.actual_accuracy && currentLocation.getProvider().equals("gps"))) {
                // For an imprecise fix, the box spans 500 to the north-west and south-east.
                Location wayPointLeftCheck = service.get_fn().get_location_to_distance(currentLocation, 315f, 500);
                Location wayPointRightCheck = service.get_fn().get_location_to_distance(currentLocation, 135f, 500);
                // Passing -1 queries all point types; camera versus GAI is decided after the
                // nearest row is picked.
                cursor = service.get_query().get_points(service.get_database(), wayPointLeftCheck, wayPointRightCheck, -1, true);
            } else {
                // For a precise fix, the first two returned locations are used as the box corners.
                ArrayList<Location> locations = service.get_fn().get_coordinate_for_base(currentLocation, class_parameters.point_distance_db_forward, class_parameters.point_distance_db_sideways);// Область выборки с учетом расстояния вперед и в стороны
                cursor = service.get_query().get_points(service.get_database(), locations.get(0), locations.get(1), -1, true);
            }

            if (cursor.getCount() > 0) {
                String pName = "";//хранение имени
                float pSpeed = 0;//хранение скорости

                float pDistance = 0;

                double distance = 0;
                Integer id = 0;
                Integer type = 0;

                cursor.moveToFirst();
                // Each row must pass the bearing check and then the side-street check before it
                // competes on distance.
                for (int i = 0; i < cursor.getCount(); i++) {
                    service.get_fn().appendLog("POINT:" + cursor.getString(cursor.getColumnIndex("name")));

                    Location l = new Location("sverchok");
                    l.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                    l.setLongitude(cursor.getDouble(cursor.getColumnIndex("long")));
                    l.setBearing(cursor.getFloat(cursor.getColumnIndex("direction")));
                    l.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
                    l.setAccuracy(5);
                    distance = service.get_fn().get_distance_from_coorditats(currentLocation, l);

                    //проверка угла
                    if (!isBearingMatch(direction, cursor.getFloat(cursor.getColumnIndex("direction")), cursor.getInt(cursor.getColumnIndex("dir_type")), distance)) {
                        service.get_fn().appendLog("POINT NO:" + cursor.getString(cursor.getColumnIndex("name")) + " - угол не соответствует " + direction + "/" + cursor.getFloat(cursor.getColumnIndex("direction")));
                        cursor.moveToNext();
                        continue;
                    }

                    /*
                    * Проверка на соседнюю улицу
                    * */
                    if (!service.get_fn().get_distance_sideways_ok(currentLocation, l, class_parameters.actual_distance)) {
                        service.get_fn().appendLog("POINT NO:" + cursor.getString(cursor.getColumnIndex("name")) + " - это соседняя улица ");
                        cursor.moveToNext();
                        continue;
                    }

                    // pDistance keeps the distance of the nearest row so far that passed the bearing
                    // and side-street checks; after the loop, distance is set back to it.
                    if (distance == 0 || ((distance <= pDistance) || pDistance == 0)) {
                        // For rows at 400, 250 and 300 that pass both checks, 400 is kept first,
                        // 250 replaces it and 300 is rejected. A later row at an equal distance
                        // replaces the earlier one.
                        pDistance = (float) distance;
                        id = cursor.getInt(cursor.getColumnIndex("id_server"));
                        pName = cursor.getString(cursor.getColumnIndex("name"));
                        pSpeed = cursor.getFloat(cursor.getColumnIndex("speed"));
                        type = cursor.getInt(cursor.getColumnIndex("type"));

                    } else {
                        service.get_fn().appendLog("POINT NO:" + cursor.getString(cursor.getColumnIndex("name")) + " - расстояние больше ближайшей " + distance);
                        cursor.moveToNext();
                        continue;
                    }
                    cursor.moveToNext();
                }
                // If no row passed the checks, pDistance and id are still 0, so the result becomes
                // type 4.
                distance = pDistance;

                //если есть
                if (id != 0) {
                    // Both the type match and the camera setting are needed; a GAI row is only
                    // considered if this test fails.
                    if (type == class_api_server_constant.api_type_camera_int && class_parameters.camera_mess) {
                        // With camera_big_speed on, an alert needs the current speed to be at
                        // least the point's stored speed. With a point speed of 60 and a speed of
                        // 55, the result is type 4.
                        if ((class_parameters.camera_big_speed && speed >= pSpeed) || !class_parameters.camera_big_speed) {
                            // Zones are tried from the farthest down. Zone 1000 needs a speed of
                            // 90 or more, or 0; zone 600 needs 70 or more, or 0; zones 300 and 50
                            // accept any speed.
                            if (isInZone(distance, 1000, speed) && (speed >= 90 || speed == 0)) {
                                result.set_type(1);
                                result.set_id(id);
                                result.set_name(pName);
                                result.set_dis(distance);
                                result.set_distance(1000);
                                result.set_speed(speed);
                            } else if (isInZone(distance, 600, speed) && (speed >= 70 || speed == 0)) {
                                result.set_type(1);
                                result.set_id(id);
                                result.set_name(pName);
                                result.set_dis(distance);
                                result.set_distance(600);
                                result.set_speed(speed);
                            } else if (isInZone(distance, 300, speed)) {
                                result.set_type(1);
                                result.set_id(id);
                                result.set_name(pName);
                                result.set_dis(distance);
                                result.set_distance(300);
                                result.set_speed(speed);
                            } else if (isInZone(distance, 50, speed)) {
                                result.set_type(1);
                                result.set_id(id);
                                result.set_name(pName);
                                result.set_dis(distance);
                                result.set_distance(50);
                                result.set_speed(speed);
                            } else if (distance > 20 && distance < 150) {
                                result.set_type(3);
                                result.set_id(0);
                                result.set_name("");
                                result.set_dis(distance);
                                result.set_distance(0);
                                result.set_speed(speed);
                            } else {
                                result.set_type(4);
                                result.set_id(0);
                                result.set_name("");
                                result.set_dis(0);
                                result.set_distance(0);
                                result.set_speed(0);
                            }
                        } else {
                            result.set_type(4);
                            result.set_id(0);
                            result.set_name("");
                            result.set_dis(0);
                            result.set_distance(0);
                            result.set_speed(0);
                        }
                    } else if (type == class_api_server_constant.api_type_gai_int && class_parameters.gai_mess) {
                        if (isInZone(distance, 1000, speed)) {
                            result.set_type(2);
                            result.set_id(id);
                            result.set_name(pName);
                            result.set_dis(distance);
                            result.set_distance(1000);
                            result.set_speed(speed);
                        } else if (isInZone(distance, 600, speed)) {
                            result.set_type(2);
                            result.set_id(id);
                            result.set_name(pName);
                            result.set_dis(distance);
                            result.set_distance(600);
                            result.set_speed(speed);
                        } else if (isInZone(distance, 300, speed)) {
                            result.set_type(2);
                            result.set_id(id);
                            result.set_name(pName);
                            result.set_dis(distance);
                            result.set_distance(300);
                            result.set_speed(speed);
                        } else if (isInZone(distance, 100, speed)) {
                            result.set_type(2);
                            result.set_id(id);
                            result.set_name(pName);
                            result.set_dis(distance);
                            result.set_distance(100);
                            result.set_speed(speed);
                        } else if (distance > 20 && distance < 150) {
                            result.set_type(3);
                            result.set_id(0);
                            result.set_name("");
                            result.set_dis(distance);
                            result.set_distance(0);
                            result.set_speed(speed);
                        } else {
                            result.set_type(4);
                            result.set_id(0);
                            result.set_name("");
                            result.set_dis(0);
                            result.set_distance(0);
                            result.set_speed(0);
                        }
                    } else {
                        // Reached when the nearest row is of another type or its alert kind is
                        // turned off.
                        result.set_type(4);
                        result.set_id(0);
                        result.set_name("");
                        result.set_dis(0);
                        result.set_distance(0);
                        result.set_speed(0);
                        service.get_fn().appendLog("Камера и гаи выключены");
                    }
                } else {
                    result.set_type(4);
                    result.set_id(0);
                    result.set_name("");
                    result.set_dis(0);
                    result.set_distance(0);
                    result.set_speed(0);
                }
            } else {
                // ничего не найдено
                result.set_type(4);
                result.set_id(0);
                result.set_name("");
                result.set_dis(0);
                result.set_distance(0);
                result.set_speed(0);
                service.get_fn().appendLog("NOT POINT in base");
            }
            cursor.close();
            return result;
        }

        /**
         * Обработка найденной точки
         */
        protected void handlePoint(point_item result) {
            // The settings are checked again, since they may have changed while the task ran.
            if (result.get_type() == 1) {
                if (class_parameters.camera_mess) {
                    // проверяем, не оповещались ли мы
                    notifyCamera(result.get_id(), result.get_name(), result.get_dis(), result.get_speed(), result.get_distance());
                }
            } else if (result.get_type() == 2) {
                if (class_parameters.gai_mess) {
                    // проверяем, не оповещались ли мы
                    notifyGai(result.get_id(), result.get_name(), result.get_dis(), result.get_distance());
                }
            } else if (result.get_type() == 3) {
                playScanBeep(result.get_dis(), result.get_speed());
            } else if (result.get_type() == 4) {
                // Type 4 silences any scan beep that an earlier run started.
                service.get_sound_voice().camera_beep_scan_stop();
            }
        }

        // Проверяем на попадание в пределы уведомляемой зоны
        private boolean isInZone(double dis, double bdis, double speed) {
            // The window above the zone edge depends on speed: 150 above 80, 60 above 50, and 20
            // otherwise.
            double stDistance;
            if (speed > 80) {
                stDistance = 150;
            } else if (speed > 50) {
                stDistance = 60;
            } else {
                stDistance = 20;
            }

            // The window is scaled by the measured distance, not by the zone: doubled from 100 up
            // to 200, and quadrupled below 100.
            if (dis < 200 && dis >= 100) {
                stDistance = stDistance * 2;
            } else if (dis < 100) {
                stDistance = stDistance * 4;
            }

            // In zone means from bdis - actual_distance up to bdis + actual_distance + stDistance.
            // At speed 100 and distance 150, stDistance is 300. If actual_distance is under 150,
            // the 1000, 600 and 300 windows all start above 150, but the 50 window reaches 350 +
            // actual_distance, so a camera lands in zone 50.
            return dis >= bdis - class_parameters.actual_distance && dis <= stDistance + (class_parameters.actual_distance + bdis);
        }

        // проверка направления движения относительно точки
        private boolean isBearingMatch(float myBearing, float pointBearing, int type, double distance) {
            boolean result = true;
            // A point with dir_type 0, or a fix with bearing 0, always matches.
            if (type != 0 && myBearing != 0) { // если у точки задано направление - определяем находимся ли мы в углу
                if (!isWithinBearing(myBearing, pointBearing, distance)) { //определяем находимся ли мы в нужном углу
                    // For dir_type 2, the reversed heading is tried as well, so travel in either
                    // direction matches.
                    if (type == 2) { // если точка двунаправленная - проверяем противоположное направление
                        result = isWithinBearing(oppositeBearing(myBearing), pointBearing, distance);
                    } else {
                        // Any other non-zero dir_type matches only one direction.
                        result = false;
                    }
                }
            }
            return result;
        }

        private float oppositeBearing(float bearing) {
            // 90 gives 270, 270 gives 90 and 0 gives 180.
            float oppositeBearing;
            if (bearing > 180) {
                oppositeBearing = bearing - 180.0f;
            } else if (bearing < 180) {
                oppositeBearing = bearing + 180.0f;
            } else {
                // Exactly 180 maps to 0.
                oppositeBearing = 0;
            }
            return oppositeBearing;
        }

        // определяем находимся ли мы в углу
        private boolean isWithinBearing(float referenceBearing, float dirAngle, double distance) {
            // The tolerance widens as the point gets closer: base actual_bearing at 600 and
            // beyond, +15 from 300 to 600, +25 from 100 to 300, and +45 below 100.
            float angle = class_parameters.actual_bearing;
            if (distance < 600 && distance >= 300) {
                angle = angle + 15;
            } else if (distance < 300 && distance >= 100) {
                angle = angle + 25;
            } else if (distance < 100 && distance >= 0) {
                angle = angle + 45;
            }
            if ((referenceBearing - angle) < 0) {
                // The range wraps below 0. With a heading of 10 and an angle of 30, a point
                // direction matches if it is 340 or more, or 40 or less.
                return dirAngle >= 360 + referenceBearing - angle || dirAngle <= angle + referenceBearing;
            } else if ((referenceBearing + angle) > 360) {
                // The range wraps past 360. With a heading of 350 and an angle of 30, a point
                // direction matches if it is 320 or more, or 20 or less.
                return dirAngle >= referenceBearing - angle || dirAngle <= angle + referenceBearing - 360;
            } else {
                // No wrap is needed, so the point direction must lie within the angle on either
                // side of the heading.
                return dirAngle >= referenceBearing - angle && dirAngle <= angle + referenceBearing;
            }
        }
    }
}
