/*
 * Publishes avatar-upload progress through the owning upload task as an integer percentage of
 * bytes sent.
 */
package cn.velnonia.workgroup;

import bank.tools.FileTransferUtil;

final class RtxGroupCardActivity$UploadAvatarTask$1
  implements FileTransferUtil.ProgressListener
{
  final RtxGroupCardActivity.UploadAvatarTask task;

  RtxGroupCardActivity$UploadAvatarTask$1(RtxGroupCardActivity.UploadAvatarTask task)
  {
    this.task = task;
  }

  public final void onProgress(long transferred, long total)
  {
    // For example, 300 of 1200 bytes gives 0.25, times 100, which is published as 25.
    int i = (int)(100.0F * ((float)transferred / (float)total));
    task.publishProgress(new Integer[] { Integer.valueOf(i) });
  }
}
