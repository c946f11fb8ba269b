/*
 * Progress listener for a video upload that turns the bytes sent into a whole percent and hands it
 * to the task's publishProgress.
 */
package cn.velnonia.workgroup;

import bank.tools.HttpUploader;

/**
 * 视频上传显示百分比
 *
 * @ClassName RtxChatActivity$PicVideoUploadTask$1.java
 */
final class RtxChatActivity$PicVideoUploadTask$1 implements HttpUploader.ProgressListener {
    final RtxChatActivity.PicVideoUploadTask owner; //引用对象


    RtxChatActivity$PicVideoUploadTask$1(RtxChatActivity.PicVideoUploadTask task) {
        owner = task;
    }

    @Override
    public final void onProgress(long sendCount, long totalCount) {
        // Example: 512 of 2048 bytes is 0.25, times 100 is 25, and the cast drops any fraction.
        int percent = (int) (((float) sendCount / (float) totalCount) * 100);
        owner.publishProgress(percent);
    }
}
