package bank.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bank.message.CheckConnectionTask;
import bank.service.NetService;

public final class LoginManager {
    public String userName;
    public String serverAddress;
    /**
     * Static but set by the constructor, so a LoginManager must be created before tryLogin runs.
     */
    private static Context context;

    public LoginManager(Context context, String userName, String serverAddress) {
        this.context = context;
        this.userName = userName;
        this.serverAddress = serverAddress;
    }

    public static void tryLogin(String userName, String serverAddress) {
        boolean netState = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifiState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        NetworkInfo.State mobileState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        // Only Wi-Fi and mobile are checked; other network types count as unavailable.
        if (NetworkInfo.State.CONNECTED == wifiState || NetworkInfo.State.CONNECTED == mobileState) {
            netState = true; // 网络可用
        } else {
            netState = false; // 网络不可用
        }
        if (netState) {
            new StringBuilder("NetService.con.getTransportWorker().getSelf().isLogin()").append(NetService.dataManager.appState.self.isHidden());
            // No login attempt is made while self is hidden.
            if (!NetService.dataManager.appState.self.isHidden()) {
                NetService.dataManager.appState.self.source = userName;
                NetService.dataManager.appState.self.setSource(serverAddress);
                // A thread blocked in wait or sleep reports WAITING or TIMED_WAITING, not
                // RUNNABLE, so no check starts then.
                if (NetService.transportWorker.getState() == Thread.State.RUNNABLE) {
                    new CheckConnectionTask().execute(new String[0]);
                }
            }
        }
    }
}
