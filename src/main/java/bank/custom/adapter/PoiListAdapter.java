/*
 * Shows Baidu map POIs as name-and-address rows and highlights one selected row, whose index the
 * hosting screen sets through setSelectedIndex. Highlighting is applied in getView from
 * selectedIndex, so a change of selection only takes effect through the redraw that
 * setSelectedIndex requests.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velnonia.workgroup.R;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public final class PoiListAdapter extends BaseAdapter {

	private Context context;

	public List<PoiInfo> pois;

	/**
	 * Starts at 0, so the first row is highlighted before any choice is made.
	 */
	public int selectedIndex = 0;

	/**
	 * Stays true until setSelectedIndex first receives an index different from the current one.
	 */
	public boolean initial = true;

	public PoiListAdapter(Context context, List<PoiInfo> pois) {
		super();
		this.context = context;
		this.pois = pois;
	}

	/**
	 * Passing the index already selected does nothing, so there is no redraw and initial keeps its
	 * value; a new index clears initial and redraws the visible rows.
	 */
	public void setSelectedIndex(int selectedIndex){
		if(selectedIndex != this.selectedIndex){
			this.selectedIndex = selectedIndex;
            initial = false;
			this.notifyDataSetChanged();
        }
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public Object getItem(int position) {
		return pois != null ? pois.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PoiViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new PoiViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.gp_mapview_location_poi_lv_item, null);
			viewHolder.poiName = (TextView) convertView.findViewById(R.id.tvMLIPoiName);
			viewHolder.poiAddress = (TextView) convertView.findViewById(R.id.tvMLIPoiAddress);
			viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rlMLPIItem);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PoiViewHolder) convertView.getTag();
		}
		viewHolder.poiName.setText(pois.get(position).name);
		viewHolder.poiAddress.setText(pois.get(position).address);
        // Both branches set a background because a recycled row still carries the colour of the
        // row it showed before.
        if (selectedIndex == position) {
            convertView.setBackgroundResource(R.color.gp_lightskyblue);
        } else {
            convertView.setBackgroundResource(R.color.gp_white);
        }
		return convertView;
	}

	public final class PoiViewHolder {
		public TextView poiName;
		public TextView poiAddress;
		public RelativeLayout itemLayout;
	}
}
