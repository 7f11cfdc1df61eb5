/*
 * Reports whether the app currently has a connected network, using the connectivity service of the
 * application context.
 */
package pt.pritedor.unicorn.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pt.pritedor.unicorn.application.UnicornApplication;

public class NetworkUtils {

    public static boolean networkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) UnicornApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and counts as offline, the same as a network that exists
        // but is not connected.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }
}
