/*
 * Lists map search results by name and address and highlights the row at selectedPosition. Rows
 * are recycled through a ViewHolder kept in each view's tag. To move the highlight, the caller
 * changes selectedPosition and must refresh the list.
 */
package bank.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bank.data.model.PoiInfo2;

import cn.velnonia.workgroup.R;

import java.util.List;

/**
 * 地图内搜索
 * 负责展示地图poi
 */

public final class PoiAdapter extends BaseAdapter {

    private Context context;
    private List<PoiInfo2> poiList;
    /**
     * Holds only the holder of the view being bound; it is reassigned at the start of each
     * getView.
     */
    private ViewHolder holder;
    /**
     * -1 matches no position, so no row is highlighted until the caller sets one.
     */
    public int selectedPosition = -1;

    public PoiAdapter(Context c, List<PoiInfo2> poiList) {
        context = c;
        this.poiList = poiList;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, giving zero rows, so getView is not reached for it.
        return poiList != null ? poiList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return poiList != null ? poiList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.gp_mapview_location_poi_lv_item, null);
            holder.poiName = (TextView) convertView
                    .findViewById(R.id.tvMLIPoiName);
            holder.poiAddress = (TextView) convertView
                    .findViewById(R.id.tvMLIPoiAddress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PoiInfo2 poiInfo = null;
        poiInfo = poiList.get(position);

        holder.poiName.setText(poiInfo.name);
        holder.poiAddress.setText(poiInfo.address);

        // Both branches set the background because a recycled view may still carry the highlight
        // from the row it showed before.
        if (selectedPosition == position) {
            convertView.setBackgroundResource(R.color.gp_lightskyblue);
        } else {
            convertView.setBackgroundResource(R.color.gp_white);
        }
        return convertView;
    }

    public final class ViewHolder {
        public TextView poiName;
        public TextView poiAddress;
    }

}
