/*
 * Handles broadcasts delivered to this receiver by asking NetworkUtil for the connectivity status
 * and logging a "Connectivity Changed" message at error level each time.
 */
package tr.com.jalratro.coinpush.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        NetworkUtil.getConnectivityStatusString(context);

        Log.e("BroadCastReceiver", "Connectivity Changed");

        ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction());
    }
}
