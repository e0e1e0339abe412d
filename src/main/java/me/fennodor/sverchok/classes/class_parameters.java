/*
 * Holds process-wide mutable state as public static fields that other classes read and write
 * directly: location timing and distance thresholds, provider states, satellite text, device and
 * account data, the current and evacuation locations, a map of dialogs by name, and feature
 * switches. The values here are only starting values, nothing guards concurrent access, and
 * everything returns to these defaults when the process restarts.
 */
package me.fennodor.sverchok.classes;

import android.location.Location;

import java.util.HashMap;

public class class_parameters {
    //Для GPS геолокации
    public static int time_verify_location = 10000;

    public static long min_time_bw_updates_gps = 0; //0 seconds
    public static long min_time_bw_updates_network = 20000; //20 seconds
    public static long min_distance_bw_updates = 0; // 0 meters

    public static double point_distance_load = 20000;
    public static int point_distance_db_forward = 1500;//metres
    public static int point_distance_db_sideways = 50;//metres
    public static int actual_accuracy = 100;
    public static float actual_bearing = 25;
    public static int actual_distance = 35;
    public static int time_dialog_close_long = 20;
    public static int time_dialog_close_shot = 5;
    public static int time_task_resend = 120000;
    public static int evacuation_radius = 700;

    /**
     * Both start at -1; the status notification treats only GPS equal to 2 as on.
     */
    public static int GPS = -1;
    public static int NETWORK = -1;
    /**
     * Kept as display text and set straight into the status notification.
     */
    public static String gpsSatsAvailable = "0/0";

    public static int gpsSatsConnect = 0;

    public static String device_id = null;

    public static Boolean is_authenticated = false;
    public static String accountName = "";
    public static int type_auth = 0;
    public static String accountToken = "";
    public static String account_PHPSESSID = "";

    /**
     * Starts as a Location with provider "sverchok" and zero coordinates, not null, so readers can
     * call getSpeed and getBearing before any other value is assigned.
     */
    public static Location location = new Location("sverchok");

    //location для Evacuation объектов
    public static Location location_evacuation = new Location("sverchok");

    /**
     * evacuation mirrors the evacuation_mess preference once set through class_navigation;
     * evacuation_loc tells whether location_evacuation holds a captured location.
     */
    public static boolean evacuation = false;
    public static boolean evacuation_loc = false;

    public static HashMap<String, class_dialog_fragment> dialog_array = new HashMap<>();

    public static boolean sound = true;
    public static boolean voice = true;
    public static boolean text_mess = true;
    public static boolean gai_mess = true;
    public static boolean camera_mess = true;
    public static boolean gps_mess = false;
    public static boolean camera_big_speed = false;
    public static boolean camera_auto_load = true;

}
