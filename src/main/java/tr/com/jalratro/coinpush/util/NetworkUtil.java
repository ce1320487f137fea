/*
 * Sorts the active network reported by ConnectivityManager into four int codes, and turns those
 * codes into short status text. getConnectivityStatusString calls getConnectivityStatus, so both
 * share one classification.
 */
package tr.com.jalratro.coinpush.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_OTHER = 3;

    /**
     * TYPE_NOT_CONNECTED means offline, and MainActivity and Tabs only compare the result with it.
     * Any other connected network (ethernet, VPN, ...) counts as online.
     */
    public static int getConnectivityStatus(Context context) {
        // getActiveNetworkInfo returns null when there is no default network; that case falls
        // through to TYPE_NOT_CONNECTED.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that exists but is not yet connected, for example one still connecting, also
        // counts as offline.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
            return TYPE_OTHER;
        }
        return TYPE_NOT_CONNECTED;
    }

    public static String getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        String status;
        if (conn == TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == TYPE_OTHER) {
            status = "Connected to Internet";
        } else {
            // Reached for TYPE_NOT_CONNECTED, the only other code getConnectivityStatus returns.
            status = "Not connected to Internet";
        }
        return status;
    }
}
