/*
 * Shows live conversations in a list, one row per LiveConversation. Recycled rows reuse a
 * ViewHolder stored in the row's tag. The list is kept by reference, so the row count and contents
 * follow whatever the caller's list holds when the list draws.
 */
package cn.velnonia.webrtc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.velnonia.videolive.LiveConversation;
import cn.velnonia.workgroup.R;

import java.util.ArrayList;

//会话列表
public final class ConversationAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<LiveConversation> list;
	private Context context;

	public ConversationAdapter(final Context context, final ArrayList<LiveConversation> list) {
		super();
		this.context = context;
		final LayoutInflater from = LayoutInflater.from(context);
		inflater = from;
		this.list = list;
	}

	@Override
	public final int getCount() {
		return list.size();
	}

	@Override
	public final Object getItem(final int position) {
		return list.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		// The id is just the position, so an item's id changes when earlier items are added or
		// removed.
		return position;
	}

	@Override
	public final View getView(final int position, View convertview, final ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a fresh row inflates the layout and looks up its four TextViews. A recycled row
		// gets them back from its tag, which avoids calling findViewById again.
		if (convertview == null) {
			final View inflate = inflater.inflate(R.layout.gp_item_lv_webrtc_conversation, null);

			convertview =inflate;
			viewHolder = new ViewHolder();
			viewHolder.publisherText = (TextView) inflate.findViewById(R.id.tv_publisher);
			viewHolder.groupNameText = (TextView) inflate.findViewById(R.id.tv_groupname);
			viewHolder.typeText = (TextView) inflate.findViewById(R.id.tv_type);
			viewHolder.numText = (TextView) inflate.findViewById(R.id.tv_num);
			convertview.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertview.getTag();
		}
		// Each branch sets every field it uses, because a recycled row may still show another
		// item's values. WEBRTC rows show the member count (memberCount 5 gives "5人"); other rows
		// hide it.
		if ((list.get(position)).type.equals(LiveConversation.Type.WEBRTC)) {
			viewHolder.publisherText.setText( "发起人 : " + list.get(position).publisher);
			viewHolder.groupNameText.setText(list.get(position).groupName + "工作圈");
			viewHolder.typeText.setText("视频会议 >");
			viewHolder.numText.setText(new StringBuilder().append(list.get(position).memberCount).append("人").toString());
			// This is needed because a row reused from a non-WEBRTC item arrives with numText
			// GONE.
			viewHolder.numText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.publisherText.setText("发起人 : " + list.get(position).publisher);
			viewHolder.groupNameText.setText(list.get(position).groupName + "工作圈");
			viewHolder.typeText.setText("视频直播 >");
			viewHolder.numText.setVisibility(View.GONE);
		}
		return convertview;
	}

	public static final class ViewHolder {
		TextView groupNameText;
		TextView numText;
		TextView publisherText;
		TextView typeText;
	}

}
