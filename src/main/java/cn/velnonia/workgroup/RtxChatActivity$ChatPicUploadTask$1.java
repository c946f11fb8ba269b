/*
 * Progress listener for a chat picture upload that turns the bytes sent into a whole percent and
 * hands it to the task's publishProgress.
 */
package cn.velnonia.workgroup;

import bank.tools.HttpUploader;

/**
 * 发送图片显示图片上传百分比
 * @ClassName RtxChatActivity$ChatPicUploadTask$1.java
 */
final class RtxChatActivity$ChatPicUploadTask$1 implements HttpUploader.ProgressListener {
	 	final RtxChatActivity.ChatPicUploadTask owner; //引用对象
	 	//构造函数
	    RtxChatActivity$ChatPicUploadTask$1(RtxChatActivity.ChatPicUploadTask task) { owner = task; }

	    @Override
	    public final void onProgress(long sendCount, long totalCount) {
	    	//计算百分比
	        int percent = (int) (((float) sendCount / (float) totalCount) * 100);
	        // The percent is truncated, so 999 of 1000 bytes publishes 99, and 100 appears only
	        // once every byte is sent.
	        owner.publishProgress(percent);
	    }
}
