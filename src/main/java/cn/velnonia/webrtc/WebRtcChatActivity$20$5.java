/*
 * Listener for the two-way order prompt, where both buttons act: confirming sends UP and
 * cancelling sends DOWN, each for the member at the captured position and each after the dialog is
 * dismissed.
 */
package cn.velnonia.webrtc;

final class WebRtcChatActivity$20$5 implements ConfirmDialog.ConfirmListener
{
	final WebRtcChatActivity$20 parent;
	final ConfirmDialog dialog;
	final int index;
	
	WebRtcChatActivity$20$5(WebRtcChatActivity$20 parent, ConfirmDialog dialog, int index)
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
				.execute(new String[] { "UP", ((CallSession) this.parent.activity.members.get(index))
						.userId });
	}
	
	@Override
	public final void onCancel()
	{
		this.dialog.dismiss();
		// Unlike the single-choice prompts, cancel here means the lower-order choice rather than
		// doing nothing.
		this.parent.activity.new SignalCommandTask()
				.execute(new String[] { "DOWN", ((CallSession) this.parent.activity.members.get(
						index)).userId });
	}
}
