/*
 * Listener for the delete prompt: confirming starts an InviteMemberTask with "1" and the id of the
 * member at the captured position, then dismisses the dialog; cancelling only dismisses.
 */
package cn.velnonia.webrtc;

final class WebRtcChatActivity$21$1 implements ConfirmDialog.ConfirmListener
{
	final WebRtcChatActivity$21 parent;
	final int index;
	final ConfirmDialog dialog;
	
	WebRtcChatActivity$21$1(WebRtcChatActivity$21 parent, int index, ConfirmDialog dialog)
	{
		this.parent = parent;
		this.index = index;
		this.dialog = dialog;
	}
	
	@Override
	public final void onConfirm()
	{
		this.parent.activity.new InviteMemberTask()
				.execute(new String[] { "1", this
						.parent.activity.memberAdapter.getMemberId(index)});
		this.dialog.dismiss();
	}
	
	@Override
	public final void onCancel()
	{
		this.dialog.dismiss();
	}
}
