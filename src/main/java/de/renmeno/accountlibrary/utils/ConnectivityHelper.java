/*
 * Answers whether the device currently has a connected Wi-Fi network, a connected mobile network,
 * or either. On each call it asks the system ConnectivityManager for the NetworkInfo of each
 * network type it checks. The class keeps no state besides the log tag and cannot be instantiated,
 * so every method is a standalone static query. Each method starts from false and only turns true
 * when a state reads CONNECTED, so any exception during the lookup is logged and reported as no
 * connection.
 */
package de.renmeno.accountlibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityHelper {

    private static final String TAG = ConnectivityHelper.class.getSimpleName();

    /**
     * Private so the helper is only used through its static methods.
     */
    private ConnectivityHelper(){}

    public static boolean hasInternetConnection(Context context) {
        boolean hasConnectivity = false;
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wi-Fi is read first, and the result is true if either type is CONNECTED; states such
            // as CONNECTING or DISCONNECTED count as no connection.
            if (wifiInfo.getState() == NetworkInfo.State.CONNECTED ||
                    mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                hasConnectivity = true;
            }

        }catch (Exception e){
            Log.e(TAG, "Error in ConnectivityHelper - trying to get internet status information", e);
        }
        return hasConnectivity;
    }

    public static boolean hasWifiConnection(Context context) {
        boolean hasConnectivity = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
                hasConnectivity = true;
            }
        }catch (Exception e){
            Log.e(TAG, "Error in ConnectivityHelper - trying to get internet status information", e);
        }
        return hasConnectivity;
    }

    public static boolean hasMobileConnection(Context context) {
        boolean hasConnectivity = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                hasConnectivity = true;
            }
        }catch (Exception e){
            Log.e(TAG, "Error in ConnectivityHelper - trying to get internet status information", e);
        }
        return hasConnectivity;
    }

}
