/*
 * Reports a place, latitude, longitude and remark to the server in the background through the
 * shared NetService connection as one code 0xA0 packet. doInBackground returns Boolean true only
 * when sendPacket accepted the bytes, and false when no connection manager exists.
 */
package bank.net;

import android.os.AsyncTask;

import bank.service.NetService;

/**
 * 上报位置信息
 */
public final class LocationReportTask extends AsyncTask {

	private String place;
	private double latitude;
	private double longitude;
	private String remark;

	/**
	 * Unboxing the Double arguments throws NullPointerException when either is null.
	 */
	public LocationReportTask(String place, Double latitude,
			Double longitude, String remark) {

		this.place = place;
		this.latitude = latitude;
		this.longitude = longitude;
		this.remark = remark;

	}

	@Override
	protected final Object doInBackground(Object[] params) {

		boolean connect = false;
		if (NetService.connectionManager != null) {
			ServerRequests connectionManager = NetService.connectionManager;

			String gid = place;
			Double sender = latitude;
			Double msgid = longitude;
			String proposer = remark;
			Packet dp = new Packet((byte) 0,
					(byte) 0xA0, connectionManager.manager
							.currentUser.getId(), "00001");
			// Doubles print through Double.toString, so 39.9 gives "39.9"; setSubField adds one
			// more tab because code 0xA0 is not 100.
			dp.setSubField(gid + '\t' + sender + '\t' + msgid + '\t' + proposer);
			PacketWrapper sdp = new PacketWrapper(dp);
			if (connectionManager.sendPacket(sdp)) {
				connect = true;
			}

		}
		return connect;
	}

}
