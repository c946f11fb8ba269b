/*
 * Listener for the stop-speaking prompt: confirming dismisses the dialog and sends a STOP signal
 * command with the userId of the member at the captured position, and cancelling only dismisses.
 */
package cn.velnonia.webrtc;

final class WebRtcChatActivity$20$2 implements ConfirmDialog.ConfirmListener
{
	final WebRtcChatActivity$20 parent;
	final ConfirmDialog dialog;
	final int index;
	
	WebRtcChatActivity$20$2(WebRtcChatActivity$20 parent, ConfirmDialog dialog, int index)
	{
		this.parent = parent;
		this.dialog = dialog;
		this.index = index;
	}
	
	@Override
	public final void onConfirm()
	{
		this.dialog.dismiss();
		// The member is looked up by position when the user confirms, not when the dialog opened,
		// so a list change in between targets whoever then holds that position.
		this.parent.activity.new SignalCommandTask()
				.execute(new String[] { "STOP", ((CallSession) this.parent.activity.members.get(index))
						.userId });
	}
	
	@Override
	public final void onCancel()
	{
		this.dialog.dismiss();
	}
}
