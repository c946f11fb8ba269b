/*
 * Progress listener for a screenshot picture upload that turns the bytes sent into a whole percent
 * and hands it to the task's publishProgress.
 */
package cn.velnonia.workgroup;

import bank.tools.HttpUploader;

/**
 * 截图发送上传图片来显示进度
 *
 * @ClassName RtxChatActivity$PicLiveUploadTask$1.java
 */
final class RtxChatActivity$PicLiveUploadTask$1 implements HttpUploader.ProgressListener {
    final RtxChatActivity.PicLiveUploadTask owner; //引用对象

    RtxChatActivity$PicLiveUploadTask$1(RtxChatActivity.PicLiveUploadTask task) {
        owner = task;
    }

    @Override
    public final void onProgress(long sendCount, long totalCount) {
        // If totalCount is 0, the float division gives NaN or infinity, which the cast turns into
        // 0 or Integer.MAX_VALUE.
        int percent = (int) (((float) sendCount / (float) totalCount) * 100);
        owner.publishProgress(percent);
    }
}
