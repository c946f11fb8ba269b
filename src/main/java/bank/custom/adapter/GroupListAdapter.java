/*
 * Turns a list of GroupInfo into list rows. Each row shows the group's avatar, loaded through the
 * shared ImageLoader with the group image options, the group's name, and its description.
 * setGroups only replaces the list reference and does not notify the view, so callers must refresh
 * the list themselves after swapping data.
 */
package bank.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bank.data.model.GroupInfo;
import bank.tools.ImageOptions;

import cn.velnonia.workgroup.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 群列表适配器
 */
public final class GroupListAdapter extends BaseAdapter {
	
	protected List<GroupInfo> groups;
	protected LayoutInflater inflater;
	protected Activity activity;

	public GroupListAdapter(Activity activity,Context context, List<GroupInfo> groups) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.groups = groups;
		this.activity = activity;
	}

	public final void setGroups(List<GroupInfo> groups){
		this.groups = groups;
	}

	public final int getCount() {
		return groups.size();
	}

	public final Object getItem(int position) {
		return groups.get(position);
	}

	public final long getItemId(int position) {
		return 0L;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		
		// Only new rows are inflated. Recycled rows skip inflation but still look up their child
		// views on every bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gp_contact_list_item_for_troop, null);
		}
		
		TextView text1 = (TextView) convertView.findViewById(R.id.text1);
		TextView text2 = (TextView) convertView.findViewById(R.id.text2);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		
		GroupInfo group = (GroupInfo) getItem(position);
		String url = group.getAvatarUrl();
		ImageLoader.getInstance().displayImage(url, icon, ImageOptions.groupOptions);
		text1.setText(group.getName());
        // Both an empty and a null description show the fallback text. "".equals(null) is false,
        // so a null reaches the second check without throwing.
        if("".equals(group.description) || group.description == null){
        	text2.setText("没有群介绍");
        }else{
        	text2.setText(group.description);
        }
		return convertView;
	}
			
}
