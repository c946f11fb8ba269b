/*
 * Listener for the lower-order prompt: confirming dismisses the dialog and sends a DOWN signal
 * command with the userId of the member at the captured position, and cancelling only dismisses
 * it.
 */
package cn.velnonia.webrtc;

final class WebRtcChatActivity$20$3 implements ConfirmDialog.ConfirmListener
{
	final WebRtcChatActivity$20 parent;
	final ConfirmDialog dialog;
	final int index;
	
	WebRtcChatActivity$20$3(WebRtcChatActivity$20 parent, ConfirmDialog dialog, int index)
	{
		this.parent = parent;
		this.dialog = dialog;
		this.index = index;
	}
	
	@Override
	public final void onConfirm()
	{
		this.dialog.dismiss();
		this.parent.activity.new SignalCommandTask()
				.execute(new String[] { "DOWN", ((CallSession) this.parent.activity.members.get(index))
						.userId });
	}
	
	@Override
	public final void onCancel()
	{
		this.dialog.dismiss();
	}
}
