/*
 * Shows on a Baidu map where one check-in happened. onCreate reads the CheckinNotes extra and
 * posts its id to the GetContent endpoint in a ContentLoadTask. On a "success" reply the content
 * string is wrapped in a Message tagged with flag and queued. handleMessage2 parses that string,
 * places a marker with an info window showing the text and check-in day, and centres the map on
 * it.
 */
package cn.velnonia.workgroup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import bank.app.AppContext;
import bank.data.model.CheckinNotes;
import bank.tools.HttpUtils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinMapActivity extends BaseActivity
{
	private MapView mapView;
	private CheckinNotes checkinNotes;
	private final int flag = 0x0000;
	/**
	 * Built once per activity; it is shared by every marker and recycled in onDestroy.
	 */
	private BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.gp_icon_marka);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gp_activity_checkin_map);
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.showZoomControls(true);

		checkinNotes = (CheckinNotes) getIntent().getSerializableExtra("CheckinNotes");
		// Without the extra nothing is requested, and the map stays empty.
		if (checkinNotes == null)
		{
			return;
		}

		String postData = "content_id=" + checkinNotes.id + "&content_type=CHECKIN";

		new ContentLoadTask().execute(new String[] { "http://" + AppContext.serverHost("203.0.113.10") + ":8081/server/GetContent", postData });
	}

	@Override
	protected void onDestroy()
	{
		mapView.onDestroy();
		super.onDestroy();
		// The icon is recycled only after the map view is destroyed, so no live marker still draws
		// it.
		markerIcon.recycle();
	}

	@Override
	protected void onPause()
	{
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		mapView.onResume();
		super.onResume();
	}

	final class ContentLoadTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			HttpUtils client = new HttpUtils();
			return client.postForm(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			try
			{
				// A missing "result" key or a non-JSON reply throws JSONException, which is logged
				// and shown as a toast.
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.getString("result").equals("success"))
				{
					String content = jsonObject.optString("content");
					Message msg = Message.obtain();
					msg.what = flag;
					msg.obj = content;
					// flag is the message code that handleMessage2 matches.
					enqueueMessage(msg);
				}
				else
				{
					String reason = jsonObject.optString("reason");
					showLongToast("失败原因：" + reason);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				showLongToast("失败原因：" + e.getMessage());
			}
		}
	}

	@Override
	public final void handleMessage2(Message msg)
	{
		switch (msg.what)
		{
		case flag:
		{
			String szMap = msg.obj.toString();
			// The limit -1 keeps trailing empty fields, so "a\tb\t" still gives three entries with
			// the last one empty. Content with fewer than three tab-separated fields throws here.
			String[] szBuff = szMap.split("\t", -1);
			String strLat = szBuff[0];
			String strLng = szBuff[1];
			String strTemp = szBuff[2];
			BaiduMap mBaiduMap = mapView.getMap();
			// LatLng takes latitude first, so the second field is read as latitude and the first
			// as longitude.
			LatLng pt = new LatLng(Double.parseDouble(strLng), Double.parseDouble(strLat));
			OverlayOptions option = new MarkerOptions().position(pt).icon(markerIcon).zIndex(9)
					.draggable(true);
			mBaiduMap.addOverlay(option);
			TextView tv = new TextView(CheckinMapActivity.this);
			tv.setBackgroundColor(getResources().getColor(R.color.gp_white));
			tv.setPadding(10, 10, 10, 10);
			tv.setTextColor(getResources().getColor(R.color.gp_black));
			tv.setTextSize(16);
			// checkinNotes.time is in seconds and is multiplied by 1000 to get the milliseconds
			// that Date expects.
			tv.setText(strTemp + "  签到时间:" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(checkinNotes.time) * 1000)));

			// The -60 offset lifts the window above the marker.
			InfoWindow mInfoWindow = new InfoWindow(tv, pt, -60);
			mBaiduMap.showInfoWindow(mInfoWindow);
			// The bounds hold a single point, so their centre is pt itself, and the map is panned
			// onto the marker.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(pt);
			LatLngBounds bounds = builder.build();
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
			mBaiduMap.setMapStatus(u);
			break;
		}
		default:
		{
			break;
		}
		}
	}
}
