/*
 * Feeds a list view one text row per StreamConfig, showing its name. Rows use the platform's
 * single-line item layout, whose root is itself a TextView, so getView casts the row directly.
 */
package cn.velnonia.webrtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.velnonia.videolive.StreamConfig;

/**
 * The streams open in a group (meetings and lives), one name a row.
 */
public final class WebrtcAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Kept as given, not copied; the count and every row are read from it on each call.
	 */
	private final List<StreamConfig> configs;

	public WebrtcAdapter(Context context, List<StreamConfig> configs) {
		this.context = context;
		this.configs = configs;
	}

	@Override
	public int getCount() {
		return configs.size();
	}

	@Override
	public Object getItem(int position) {
		return configs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(configs.get(position).name);
		return convertView;
	}
}
