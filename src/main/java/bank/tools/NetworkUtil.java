/*
 * Reports whether the device has a connected Wi-Fi or mobile network, looking only at those two
 * types.
 */
package bank.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil
{
	
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = 
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 没有对应网络类型的设备返回null
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
        NetworkInfo.State g = mobileInfo != null ? mobileInfo.getState() : null;
        // A missing network leaves its state null, which never equals CONNECTED, so it counts as
        // not connected.
        return NetworkInfo.State.CONNECTED == wifi || NetworkInfo.State.CONNECTED == g;
    }
	
}
