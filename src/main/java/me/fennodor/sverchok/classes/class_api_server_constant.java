/*
 * Holds the server base URL, the endpoint names appended to it, and the letter and number codes
 * for point types. The URL is read once when the class loads. The request task strips it from a
 * full URL again to tell which endpoint was called.
 */
package me.fennodor.sverchok.classes;

@SuppressWarnings("ALL")
public class class_api_server_constant {

	//адреса  и параметры; the system property sverchok.server_url points the app at another server
	public static final String server_url = System.getProperty("sverchok.server_url", "http://server.example/api/");
    /**
     * Each endpoint name is joined to server_url to form the first element of a request array.
     */
    public static final String api_ping_server = "ping";
	public static final String api_get_new_device_id = "get_new_device_id";
    public static final String api_signup = "signup";
    public static final String api_signin = "signin";
    public static final String api_signin_oauth = "signin_oauth";
    public static final String api_signout = "signout";
    public static final String api_get_parameters = "get_parameters";
    public static final String api_get_map = "get_map";
    public static final String api_set_ambuscade = "ambuscade";
    public static final String api_set_evacuation = "evacuation";
    public static final String api_set_thankyou = "thankyou";
    public static final String api_get_thankings = "thankings";
    public static final String api_set_camera_on = "camera_on";
    public static final String api_set_camera_off = "camera_off";
    public static final String api_get_notifications = "notifications";
    public static final String api_password_restore = "password_restore";
    public static final String api_get_cookies = "cookies";
    public static final String api_get_is_authenticated = "is_authenticated";

    //типы точек
    public static final String api_type_gai = "A";
    public static final String api_type_evacuation = "E";
    public static final String api_type_camera = "C";
    public static final String api_type_camera_user = "+";

    public static final int api_type_gai_int = 1;
    public static final int api_type_evacuation_int = 2;
    public static final int api_type_camera_int = 3;
    public static final int api_type_camera_user_int = 4;

}
