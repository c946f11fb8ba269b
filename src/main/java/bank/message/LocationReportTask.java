/*
 * Sends one location report on a background thread. The user id, latitude, longitude and address
 * are joined with tabs into the body of a Message2 from the current session user and sent through
 * NetService.dataManager. doInBackground returns whether send reported success, or false when
 * there is no data manager.
 */
package bank.message;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * Report location to server
 */
@SuppressWarnings("rawtypes")
public final class LocationReportTask extends AsyncTask {

    // 成员User
    private String userId;
    private double latitude;
    private double longitude;
    // 地址
    private String address;

    // 构造器
    public LocationReportTask(String userId, Double latitude, Double longitude, String address) {
        this.userId = userId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        boolean sent = false;
        if (NetService.dataManager != null) {
            ServerConnection conn = NetService.dataManager;
            Message2 message = new Message2((byte) 0, (byte) -96, conn.session.currentUser.getKey(), "00001");
            // For example, user "u1" at 31.2, 121.5 with address "X" gives the body
            // "u1\t31.2\t121.5\tX".
            message.setBody(userId + "\t" + latitude + "\t" + longitude + "\t" + address);
            if (conn.send(new FramedRequest(message)))
                sent = true;
        }
        return sent;
    }
}
