/*
 * Long-press handler that opens a delete confirmation, but only for rows whose view type is 1.
 */
package cn.velnonia.webrtc;

import android.view.View;
import android.widget.AdapterView;

final class WebRtcChatActivity$21 implements AdapterView.OnItemLongClickListener
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$21(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		if (this.activity.memberAdapter.getItemViewType(position) == 1)
		{
			ConfirmDialog dialog = new ConfirmDialog(this.activity, "是否确定删除", true, false);
			dialog.show();
			dialog.listener = new WebRtcChatActivity$21$1(this, position, dialog);
		}
		// Returning true marks every long press as handled, including on rows of other types, so
		// the list does not also fire a click.
		return true;
	}
}
