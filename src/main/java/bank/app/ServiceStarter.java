package bank.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bank.data.model.GroupMember;
import bank.net.ConnectCheckTask;
import bank.service.NetService;

public final class ServiceStarter {
    public String userId;
    public String sessionKey;
    /**
     * The app state that RtxActivity fills with userId and sessionKey right after construction.
     */
    AppContext data;
    /**
     * Static but set by the constructor, so a ServiceStarter must be created before start runs.
     */
    static Context context;

    public ServiceStarter(Context context, String userId, String sessionKey) {
        this.context = context;
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.data = AppContext.getInstance();
    }

    public static void start(Context context, AppContext data) {
        start(data.userId, data.sessionKey);
    }

    public static void login(String userName, String password) {
        start(userName, password);
    }

    /**
     * Logs in with the login name and password once NetService's connection manager exists.
     */
    public static void start(String userId, String sessionKey) {
        boolean netState = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without the radio has no info for it (null), which counts as not connected.
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State wifiState = wifi == null ? null : wifi.getState();
        NetworkInfo.State mobileState = mobile == null ? null : mobile.getState();
        // Only Wi-Fi and mobile are checked; other network types count as unavailable.
        if (NetworkInfo.State.CONNECTED == wifiState || NetworkInfo.State.CONNECTED == mobileState) {
            netState = true; // 网络可用
        } else {
            netState = false; // 网络不可用
        }
        if (netState) {
            GroupMember self = NetService.connectionManager.manager.currentUser;
            // No login attempt is made while self is already logged in as this user.
            if (!self.isLogin() || !self.account.equals(userId)) {
                self.account = userId;
                self.code = sessionKey;
                // A thread blocked in wait or sleep reports WAITING or TIMED_WAITING, not
                // RUNNABLE, so no check starts then.
                if (NetService.transportWorker.getState() == Thread.State.RUNNABLE) {
                    new ConnectCheckTask().execute();
                }
            }
        }
    }
}
