/*
 * Menu-item listener whose click runs a KickMemberTask with no arguments and ignores the item
 * index; the caller sets targetUserId before it shows the menu.
 */
package cn.velnonia.webrtc;

final class WebRtcChatActivity$20$1 implements ActionMenu.OnItemClickListener
{
	final WebRtcChatActivity$20 parent;
	
	WebRtcChatActivity$20$1(WebRtcChatActivity$20 parent)
	{
		this.parent = parent;
	}
	
	@Override
	public final void onClick(int index)
	{
		this.parent.activity.new KickMemberTask()
				.execute(new String[0]);
	}
}
