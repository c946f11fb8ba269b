/*
 * Counts recorded seconds, one per timer tick. Once recordedSeconds equals recordSeconds, the next
 * tick stops the recording and sends the stop message.
 */
package cn.velnonia.workgroup;

import java.util.TimerTask;

/**
 * 录制计时：每秒一次，录满 recordSeconds 秒后自动停止录制并交给界面处理视频
 */
final class RecordVideoActivity$2 extends TimerTask {
	final RecordVideoActivity activity;

	RecordVideoActivity$2(RecordVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.recordedSeconds < activity.recordSeconds) {
			activity.recordedSeconds++;
		} else {
			RecordVideoActivity.access$4600(activity);
			activity.stopRecording();
			RecordVideoActivity.sendStopMessage();
		}
	}
}
