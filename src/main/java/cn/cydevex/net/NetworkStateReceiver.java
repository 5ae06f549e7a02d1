/*
 * Keeps connectivity state for the whole process in static fields. init fills them once and
 * registers a receiver for connectivity-change broadcasts; after that, each broadcast refreshes
 * them through onReceive. The static getters return whatever the last refresh stored, and they
 * hold default values until init has run.
 */
package cn.cydevex.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.cydevex.util.Logger;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static boolean sConnected;
    private static int sNetworkType;
    private static int sNetworkSubtype;
    /**
     * Makes init run only once, so later calls neither register a second receiver nor reset the
     * state.
     */
    private static boolean sInited = false;

    public static void init(Context context) {
        if (!sInited) {
            NetworkStateReceiver receiver = new NetworkStateReceiver();
            sConnected = NetworkUtils.isNetworkAvailable(context);
            updateNetworkInfo(context);
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, filter);
            sInited = true;
        }
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static int getNetworkType() {
        return sNetworkType;
    }

    private static void updateNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // With no active network, type and subtype keep their previous values rather than
            // being reset; only sConnected reflects the loss.
            if (info != null) {
                sNetworkType = info.getType();
                sNetworkSubtype = info.getSubtype();
                Logger.info("sNetworkType: " + sNetworkType + ", sNetworkSubType: " + sNetworkSubtype);
            }
        }
    }

    public static int getNetworkSubtype() {
        return sNetworkSubtype;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Repeats the same two refresh steps as init, so the connected flag and the network type
        // are updated together.
        sConnected = NetworkUtils.isNetworkAvailable(context);
        updateNetworkInfo(context);
    }
}
