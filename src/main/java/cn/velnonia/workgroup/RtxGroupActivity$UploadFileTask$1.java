/*
 * Progress listener for a group file upload that turns the bytes sent into a whole percent and
 * hands it to the task's publishProgress.
 */
package cn.velnonia.workgroup;

import bank.tools.HttpUploader;

/**
 * 文件上传进度百分比
 * @ClassName RtxGroupActivity$UploadFileTask$1.java
 */
final class RtxGroupActivity$UploadFileTask$1 implements HttpUploader.ProgressListener {
	final RtxGroupActivity.UploadFileTask owner;//引用对象
	RtxGroupActivity$UploadFileTask$1(RtxGroupActivity.UploadFileTask task) {
	       owner = task;
	}

	@Override
	public final void onProgress(long sendCount, long totalCount) {
	      int percent =(int)(((float) sendCount / (float) totalCount) * 100);
	      // The percent is truncated: 1 of 3 bytes publishes 33, not 33.3.
	      owner.publishProgress(percent);
	}
}
