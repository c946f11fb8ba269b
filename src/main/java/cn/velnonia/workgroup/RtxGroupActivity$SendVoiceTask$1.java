/*
 * Converts voice-transfer byte counts into an integer percentage and passes it to the owning
 * send-voice task's publishProgress.
 */
package cn.velnonia.workgroup;

import bank.tools.FileTransferUtil;

final class RtxGroupActivity$SendVoiceTask$1
  implements FileTransferUtil.ProgressListener
{
  final RtxGroupActivity.SendVoiceTask task;

  RtxGroupActivity$SendVoiceTask$1(RtxGroupActivity.SendVoiceTask task)
  {
    this.task = task;
  }

  public final void onProgress(long transferred, long total)
  {
    // A zero total makes the float division NaN or infinity, which the int cast turns into 0 or
    // Integer.MAX_VALUE.
    int i = (int)(100.0F * ((float)transferred / (float)total));
    task.publishProgress(new Integer[] { Integer.valueOf(i) });
  }
}
