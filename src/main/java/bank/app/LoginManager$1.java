/*
 * Waits on a background thread for the network service's data manager, checking once a second
 * while the app is running, and then starts a login with the owning manager's user name and server
 * address.
 */
package bank.app;

import bank.service.NetService;

import cn.velnonia.webrtc.LogUtil;

public final class LoginManager$1 implements Runnable {
    final LoginManager manager;

    public LoginManager$1(LoginManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        while (NetService.dataManager == null && AppContext.getInstance().running){
            LogUtil.logLong("NetService Null");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The loop also ends when the app stops, so only a present data manager leads to a login
        // attempt.
        if (NetService.dataManager != null) {
            LoginManager.tryLogin(this.manager.userName, this.manager.serverAddress);
        } else {
            LogUtil.logLong("NetService Null");
        }
    }
}
