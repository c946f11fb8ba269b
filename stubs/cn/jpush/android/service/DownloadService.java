// Stand-in for the JPush SDK's cn.jpush.android.service.DownloadService (vendor jar, not on Maven
// Central): a service that starts and stops and does nothing else.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
