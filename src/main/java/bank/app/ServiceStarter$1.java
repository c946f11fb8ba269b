/*
 * Waits for NetService's connection manager to appear, polling once a second while AppContext
 * reports running, then starts the service through ServiceStarter.start with the starter's context
 * and data; if polling ended because running became false, it only logs.
 */
package bank.app;

import bank.service.NetService;

import cn.velnonia.webrtc.Logger;

public final class ServiceStarter$1 implements Runnable {
    final ServiceStarter starter;

    public ServiceStarter$1(ServiceStarter ss) {
        starter = ss;
    }

    @Override
    public final void run() {
        while (NetService.connectionManager == null && AppContext.getInstance().running) {
          Logger.log(("NetService Null"));
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (NetService.connectionManager == null) {
            Logger.log(("NetService Null"));
        } else {
            ServiceStarter.start(starter.context, starter.data);
        }
    }
}
