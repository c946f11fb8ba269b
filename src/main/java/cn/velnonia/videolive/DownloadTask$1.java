/*
 * Turns byte counts from a file transfer into a whole percentage and publishes it to the owning
 * download task as a one-element Integer array.
 */
package cn.velnonia.videolive;

import bank.tools.FileTransferUtil;

final class DownloadTask$1 implements FileTransferUtil.ProgressListener
{
	final VideoLiveActivity.DownloadTask task;

	DownloadTask$1(VideoLiveActivity.DownloadTask downloadTask)
	{
		task = downloadTask;
	}

	@Override
	public final void onProgress(long current, long total)
	{
		// Float division keeps the fraction before scaling, so 512 of 2048 gives 25, and the cast
		// truncates, so 2047 of 2048 gives 99.
		int percent = (int)((float)current / (float)total * 100F);
		task.publishProgress((new Integer[] {Integer.valueOf(percent)}));
	}
}
