/*
 * Answers connectivity and charging questions. The network checks share getActiveNetworkInfo,
 * which returns null when there is no context, no connectivity service or no active network.
 */
package com.lanvovex.privatebackup.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

public class NetworkUtil {

    public static boolean isWifiConnected(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        return active != null && active.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        if (active == null) {
            // With no active network, roaming is read from the telephony service instead.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isNetworkRoaming();
        } else {
            return active.isRoaming();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        // The active network must be both connected and available.
        return active != null && active.isConnected() && active.isAvailable();
    }

    public static boolean isBatteryCharging(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns its last Intent
        // without subscribing to future updates.
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo result = null;
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            result = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        }
        return result;
    }
}
