/*
 * Integer codes for the "type" extra of app broadcasts; for example, class_auth sends
 * internet_error and actual_accuracy sends location_bad. Each value from 1 to 15 is distinct, so a
 * new code needs a new number.
 */
package me.fennodor.sverchok.classes;

/**
 * Values for the "type" extra of app broadcasts.
 */
public class class_brodcast_constant {
    public final static int change_status_location = 1;
    public final static int change_location = 2;
    public final static int change_internet = 3;
    public final static int no_auth = 4;
    public final static int no_interner = 5;
    public final static int gai_now = 6;
    public final static int camera_now = 7;
    public final static int auth_sucsess = 8;
    public final static int error_api = 9;
    public final static int location_bad = 10;
    public final static int task_sucsess = 11;
    public final static int change_thankyou = 12;
    public final static int change_notification = 13;
    public final static int evacuatio_now = 14;
    public final static int internet_error = 15;

    public class_brodcast_constant(){
    }
}
