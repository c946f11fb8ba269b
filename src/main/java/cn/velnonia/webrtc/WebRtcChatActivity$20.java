/*
 * Handles taps on the member grid: the add cell opens member selection, and a member cell opens a
 * prompt only when the current user is the manager. Each prompt's listener keeps the tapped
 * position and sends a signal command once the user answers.
 */
package cn.velnonia.webrtc;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class WebRtcChatActivity$20 implements AdapterView.OnItemClickListener
{
	final WebRtcChatActivity activity;
	
	WebRtcChatActivity$20(WebRtcChatActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		MemberListAdapter adapter = this.activity.memberAdapter;
		String.valueOf(adapter.members.size() + 1);
		boolean b5;
		// The add cell comes right after the last member: with 3 members and showPlus set,
		// position 3 is the add cell.
		if ((position == adapter.members.size()) && (adapter.showPlus)) {
			b5 = true;
		} else {
			b5 = false;
		}
		if (b5)
		{
			Intent intent = new Intent(this.activity, SelectWebRtcMemberActivity.class);
			intent.putExtra("memberIdsAdded", this.activity.participantIds);
			intent.putExtra("groupId", this.activity.groupId);
			intent.putExtra("roomId", this.activity.roomId);
			this.activity.startActivityForResult(intent, 0);
		}
		else if (this.activity.managerId.equals(this.activity.selfId))
		{
			new StringBuilder().append(((CallSession) this.activity.members.get(position)).userId)
					.append(" ").append(String.valueOf(((CallSession) this.activity.members.get(position))
							.videoOn));
			// An uncached member gets a re-invite menu ("再次发送邀请", send the invitation again), and
			// targetUserId is set before the menu opens.
			if (!((CallSession) this.activity.members.get(position)).cached)
			{
				this.activity.targetUserId = this.activity.memberAdapter.getMemberId(position);
				new ActionMenu(this.activity).builder().cancelable().canceledOnTouchOutside()
						.addItem("再次发送邀请", ActionMenu.ItemColor.Red, new WebRtcChatActivity$20$1(this))
						.show();
			}
			else if (((CallSession) this.activity.members.get(position)).videoOn)
			{
				// For a member with video on, only another member's cell gets the stop-speaking
				// prompt; the manager's own cell does nothing.
				if (!((CallSession) this.activity.members.get(position)).userId.equals(this.activity.selfId))
				{
					ConfirmDialog dialog = new ConfirmDialog(this.activity, "是否确定取消发言", true, false);
					dialog.show();
					dialog.listener = new WebRtcChatActivity$20$2(this, dialog, position);
				}
			}
			else if ((!"-1".equals(((CallSession) this.activity.members.get(position)).label)) && (!this.activity.memberAdapter.hasSingleOnlineMember()))
			{
				// Reached only for a label other than "-1" and more than one online member; label
				// "1" can only move down, the largest sequence only up, and anyone else chooses.
				if (((CallSession) this.activity.members.get(position)).label.equals("1"))
				{
					ConfirmDialog dialog = new ConfirmDialog(this.activity, "是否确定降序", true, false);
					dialog.show();
					dialog.listener = new WebRtcChatActivity$20$3(this, dialog, position);
				}
				else if (this.activity.memberAdapter.isLargestSeq(position))
				{
					ConfirmDialog dialog = new ConfirmDialog(this.activity, "是否确定升序", true, false);
					dialog.show();
					dialog.listener = new WebRtcChatActivity$20$4(this, dialog, position);
				}
				else
				{
					ConfirmDialog dialog = new ConfirmDialog(this.activity, "请选择升序或降序", true, true);
					dialog.show();
					dialog.listener = new WebRtcChatActivity$20$5(this, dialog, position);
				}
			}
		}
	}
}
