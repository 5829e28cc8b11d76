/*
 * A lazily made singleton that asks the system connectivity service about the active network; the
 * first caller's context creates it, but only its application context is used, so no activity is
 * held.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a working network connection. */
public class ConnectionStatus {

    private static ConnectionStatus instance;
    private final ConnectivityManager connectivityManager;

    private ConnectionStatus(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized ConnectionStatus getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionStatus(context);
        }
        return instance;
    }

    public boolean isConnected() {
        // With no active network this is null, which counts as not connected.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
