/*
 * Shared named constants: two integer codes and three string keys naming dialogs.
 */
package me.fennodor.sverchok.classes;

public class class_other_constant {

    public static final int open_wifi_settings = 1;
    public static final int open_play_market_gdm = 2;

    public final static String dialog_wait = "wait";
    public final static String dialog_auth_sucsess = "auth_sucsess";
    public final static String dialog_error = "error";
}
