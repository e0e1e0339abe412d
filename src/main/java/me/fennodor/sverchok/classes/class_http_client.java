/*
 * Performs one blocking HTTP exchange with the API and returns the body as JSON, carrying the
 * session between calls in cookies. Cookies come from the in-memory session string in
 * class_parameters or, if that is empty, from the persisted cookies preference. They are loaded
 * into the client before the request, and the cookies held after the response are written back to
 * both places. Every failure comes back as null, with a bug report for everything except
 * lost-connection errors.
 */
package me.fennodor.sverchok.classes;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.fennodor.sverchok.service;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation", "ucd", "JavadocReference" })
class class_http_client {

    private final class_functions functions;
    // Static, so the response stream is shared by all instances. readStream closes it after
    // reading.
    private static InputStream last_is = null;
    private final service service;
    private final SharedPreferences prefs;

    public class_http_client(class_functions functions, Context context) {
        this.functions = functions;
        // Casts the context to the service, so only the service can construct this client.
        service = (me.fennodor.sverchok.service)context;
        prefs = service.get_pref_cookies();
    }

    // Parses a semicolon-separated name=value list into a cookie store for the given host. For
    // example, "a=1;b" gives cookie a with value 1 and cookie b with a null value. Each cookie is
    // bound to the host and path /, with an expiry 100 days from now.
    private BasicCookieStore GetCookies(String cookies, String domain) {
        try {

            String[] cook = cookies.split(";");
            if (cook.length==0 && cookies.length()>0) {
                cook = new String[]{cookies};
            }
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, 100);
            Date nextYear = calendar.getTime();
            BasicCookieStore cookieStore=new BasicCookieStore();
            for (String cc : cook) {
                if (cc.length()>0) {
                    String[] parse_cook = cc.split("=", 2);
                    // Entries with an empty name, such as "=x", are skipped.
                    if (parse_cook[0].length()>0) {
                        BasicClientCookie cookie;
                        if (parse_cook.length == 2) {
                            cookie = new BasicClientCookie(parse_cook[0], parse_cook[1]);
                        } else {
                            cookie = new BasicClientCookie(parse_cook[0], null);
                        }
                        cookie.setDomain(domain);
                        cookie.setExpiryDate(nextYear);
                        cookie.setPath("/");
                        cookieStore.addCookie(cookie);
                    }
                }
            }
            return cookieStore;
        } catch (Exception e) {
            functions.send_bug_report(e);
            return null;
        }
    }

    // Only "POST" and "GET" are handled as methods.
    public JSONObject performRequest(String url, String method, List<NameValuePair> params) {
        try {
            // Connecting times out after 5 s and reading after 6 s. The resulting timeout
            // exceptions are caught below and end in null without a bug report.
            int TIMEOUT_MILLISEC = 5000;
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC+1000);

            DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
            httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

            HttpPost httppost;
            HttpResponse response;

            String cookies = "";
            // The in-memory session string wins; the preference is read only when that string is
            // empty.
            if (class_parameters.account_PHPSESSID.length()>0) {
                cookies = class_parameters.account_PHPSESSID;
            } else {
                cookies = prefs.getString("cookies", "");
            }

            // The host of server_url is used as the cookie domain, so the cookies match requests
            // to that server.
            BasicCookieStore cookieStore = GetCookies(cookies, java.net.URI.create(class_api_server_constant.server_url).getHost());
            List<Cookie> cookies_list = cookieStore.getCookies();
            // The client gets an empty store of its own and the parsed cookies are copied into it,
            // so cookies set by the server during the exchange collect in this store.
            httpclient.setCookieStore(new BasicCookieStore());
            for (int i = 0; i < cookies_list.size(); i++) {
                httpclient.getCookieStore().addCookie(cookies_list.get(i));
            }

            if (method.equals("POST")) {
                httppost = new HttpPost(url);
                // Parameters go out as a form-encoded body, whereas GET appends them to the URL as
                // UTF-8 query text.
                httppost.setEntity(new UrlEncodedFormEntity(params));
                response = httpclient.execute(httppost);
                last_is = response.getEntity().getContent();
            } else if (method.equals("GET")) {
                url = url + "?" + URLEncodedUtils.format(params, "utf-8");
                HttpGet httpget = new HttpGet(url);
                response = httpclient.execute(httpget);
                last_is = response.getEntity().getContent();

            } else {
                response = null;
            }

            // The body is read before the status is checked, so a non-200 reply with a JSON body
            // is still parsed and returned.
            String jsonStr = readStream(last_is);

            //Лог для проверки работы
            functions.appendLog("InputStreamReader - " + url + " - / - " + jsonStr);
            //значения куки в лог не пишем
            functions.appendLog("Send Cookies - " + (cookies.length() > 0 ? "***" : ""));

            // The store now holds the sent cookies plus any set by the response. They are joined
            // back into the name=value;name=value form that GetCookies reads.
            cookies_list = httpclient.getCookieStore().getCookies();
            String new_cookies = "";
            for (int i = 0; i < cookies_list.size(); i++) {
                if (new_cookies.length() > 0) {
                    new_cookies += ";";
                }
                new_cookies += cookies_list.get(i).getName() + "=" + cookies_list.get(i).getValue();
            }
            functions.appendLog("Get Cookies - " + (new_cookies.length() > 0 ? "***" : ""));
            // Saved only when something changed, such as a new session cookie. The preference
            // write is bracketed by set_save_settings(true) and set_save_settings(false) on the
            // service.
            if ((new_cookies.length() > 0) && (!class_parameters.account_PHPSESSID.equals(new_cookies))) {
                service.set_save_settings(true);
                //соохраняем настройки
                prefs.edit().putString("cookies", new_cookies).apply();
                class_parameters.account_PHPSESSID = new_cookies;
                service.set_save_settings(false);
            }

            assert response != null;
            // A non-200 status is only logged and does not change the return value.
            if (response.getStatusLine().getStatusCode() != 200) {
                functions.appendLog("Connection response - " + response.getStatusLine().toString());
            }

            // An empty body returns null, which the request task treats like a failed call.
            if (jsonStr.length() != 0) {
                return new JSONObject(jsonStr);
            } else {
                return null;
            }
        } catch (java.lang.NullPointerException e) {
            functions.send_bug_report(e);
            return null;
        } catch (JSONException e) {
            functions.send_bug_report(e);
            return null;
        } catch (UnknownHostException | SocketTimeoutException | ConnectTimeoutException ignored) {
            // Возникают, если нет интернета
        } catch (UnsupportedEncodingException e) {
            functions.send_bug_report(e);
            return null;
        } catch (ClientProtocolException e) {
            functions.send_bug_report(e);
            return null;
        } catch (IOException e) {
            functions.send_bug_report(e);
            return null;
        } catch (Exception e) {
            functions.send_bug_report(e);
            return null;
        }
        // Reached only from the lost-connection catch, which ends in null without a bug report.
        return null;
    }

    // Reads the whole stream as UTF-8 and joins the lines without separators, which is harmless
    // for JSON. A null stream or a read error yields an empty string, which performRequest turns
    // into null.
    String readStream(InputStream is) {
        try {
            if (is != null) {
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    // Both the reader and the raw stream are closed in finally, even when reading
                    // fails partway.
                    if (reader!=null) {
                        reader.close();
                    }
                    if (is!=null) {
                        is.close();
                    }
                }
                return sb.toString();
            } else {
                return "";
            }
        } catch (IOException e) {
            functions.send_bug_report(e);
            return "";
        } catch (Exception e) {
            functions.send_bug_report(e);
            return "";
        }
    }

}
