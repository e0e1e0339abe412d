/*
 * Reads the active network state when constructed and broadcasts one change_internet message,
 * carrying a connected flag of 1 or 0 and a bandwidth figure, then logs it. get_network re-reads
 * the state on each call and caches it in connected.
 */
package me.fennodor.sverchok.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import me.fennodor.sverchok.classes.class_brodcast_constant;
import me.fennodor.sverchok.classes.class_functions;

public class listener_network {
    private final Context context;
    private boolean connected = false;

    public listener_network(Context _context, class_functions functions) {
        context = _context;
        Intent it = new Intent(context.getPackageName() + "_answer");
        it.putExtra("type", class_brodcast_constant.change_internet);

        HashMap<String, Object> data = new HashMap<>();
        connected = isConnected();
        // Stays 0 when not connected, so getBandwidth never runs without an active network at
        // construction time.
        int bandwidth = 0;

        if (connected) {
            bandwidth = getBandwidth();
        }

        data.put("network", (connected ? 1 : 0));
        data.put("bandwidth", bandwidth);
        it.putExtra("data", data);
        context.sendBroadcast(it);

        functions.appendLog("Network connectivity change - " + connected + " Bandwidth - " + bandwidth);
    }

    public boolean get_network() {
        connected = isConnected();
        return connected;
    }

    private boolean isConnected() {
        boolean result = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // With no active network, getActiveNetworkInfo returns null, and the resulting
            // exception leaves result false.
            result = activeNetwork.isConnectedOrConnecting();
        } catch (Exception ex) {
            // no active network: treated as disconnected
        }

        return result;
    }

    /**
     * On WiFi it returns WifiInfo's link speed, which is reported in Mbps. On mobile it returns
     * TelephonyManager's network type constant rather than a rate. Any other network type gives 0.
     */
    private int getBandwidth() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int bandwidthKbps = 0;

        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            bandwidthKbps = info.getLinkSpeed();
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            bandwidthKbps = mTelephonyManager.getNetworkType();
        }

        return bandwidthKbps;
    }
}
