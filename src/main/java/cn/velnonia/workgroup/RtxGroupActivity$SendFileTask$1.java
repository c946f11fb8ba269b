/*
 * Turns byte counts from a file transfer into a whole-number percentage and publishes it through
 * the owning send-file task.
 */
package cn.velnonia.workgroup;

import bank.tools.FileTransferUtil;

final class RtxGroupActivity$SendFileTask$1
  implements FileTransferUtil.ProgressListener
{
  final RtxGroupActivity.SendFileTask task;

  RtxGroupActivity$SendFileTask$1(RtxGroupActivity.SendFileTask task)
  {
    this.task = task;
  }

  public final void onProgress(long transferred, long total)
  {
    // Float division keeps the fraction, so 512 of 2048 bytes gives 0.25, times 100, cast to 25.
    int i = (int)(100.0F * ((float)transferred / (float)total));
    task.publishProgress(new Integer[] { Integer.valueOf(i) });
  }
}
