/*
 * Runs one API call off the UI thread. The first element of the string array is the full URL and
 * the rest are name=value pairs sent as a POST form. The JSON reply is handed to the shared parser
 * together with the original array. When no JSON comes back, only user-triggered endpoints report
 * an internet error by broadcast to the app's answer receivers; a missing reply to a background
 * call is dropped without notice.
 */
package me.fennodor.sverchok.classes;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation", "ucd" })
class class_api_request_task extends AsyncTask<String, Integer, JSONObject> {
    private final Context context;
    private final class_functions functions;
    private final class_api_server_parser parser;
    private final Intent answerIntent;
    // Written in the background step and read in onPostExecute, which AsyncTask runs after it, so
    // the parser and the error branch see the same array that was sent.
    private String[] last_request;

    public class_api_request_task(Context context, class_functions functions, class_api_server_parser parser) {
        this.context = context;
        this.functions = functions;
        this.parser = parser;
        // The action is the package name plus _answer, the same action the server front end
        // broadcasts on.
        answerIntent = new Intent(this.context.getPackageName() + "_answer");
    }

    @Override
    protected JSONObject doInBackground(String... args) {
        return runRequest(args);
    }

    protected JSONObject runRequest(String... args) {
        return sendRequest(args);
    }

    JSONObject sendRequest(String[] args) {
        try {
            last_request = args;
            String get = "";
            for (String arg : args) {
                //пароль и токен в лог не пишем
                String logged = (arg.startsWith("password=") || arg.startsWith("token="))
                        ? arg.substring(0, arg.indexOf('=') + 1) + "***" : arg;
                // For [url, device_id=5] this builds url?&device_id=5, and the replace below turns
                // it into url?device_id=5.
                get += (get.length() == 0)?(logged + "?"):("&" + logged);
            }
            functions.appendLog("Send data to api - " + get.replace("?&", "?"));
            class_http_client httpclient = new class_http_client(functions, context);
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            //если нет параметров - добавленяем один пустой чтобы прошел запрос
            if (args.length > 1) {
                for (int i=1; i<args.length; i++) {
                    // The limit of 2 splits only at the first '=', so values that contain '=' stay
                    // whole. An element with no '=' is dropped.
                    String[] para = args[i].split("=", 2);
                    if (para.length>1) {
                        params.add(new BasicNameValuePair(para[0], para[1]));
                    }
                }
            } else {
                // A URL sent without parameters still gets one placeholder pair, so the form body
                // is never empty.
                params.add(new BasicNameValuePair("null", "null"));
            }

            return httpclient.performRequest(args[0], "POST", params);
        } catch (Exception e) {
            functions.send_bug_report(e);
            // Returning null sends the task into the error branch of onPostExecute.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try {
            if (result != null) {
                super.onPostExecute(result);
                functions.appendLog("Get data from api - " + result.toString());
                parser.parse(last_request, result);
            } else {
                // Stripping the server prefix leaves the endpoint name, such as ambuscade, which
                // is then compared against the constants.
                String url = last_request[0].replace(class_api_server_constant.server_url, "");
                // Only these user-started actions broadcast internet_error. A null reply to any
                // other endpoint is ignored.
                if (url.equals(class_api_server_constant.api_set_ambuscade) ||
                        url.equals(class_api_server_constant.api_set_camera_off) ||
                        url.equals(class_api_server_constant.api_set_camera_on) ||
                        url.equals(class_api_server_constant.api_set_evacuation) ||
                        url.equals(class_api_server_constant.api_set_thankyou) ||
                        url.equals(class_api_server_constant.api_signin) ||
                        url.equals(class_api_server_constant.api_signin_oauth)) {
                    functions.appendLog("Get data from api - null");
                    answerIntent.putExtra("type", class_brodcast_constant.internet_error);
                    answerIntent.putExtra("data", "");
                    context.sendBroadcast(answerIntent);
                }
            }
        } catch (Exception e) {
            functions.send_bug_report(e);
        }
    }

}
