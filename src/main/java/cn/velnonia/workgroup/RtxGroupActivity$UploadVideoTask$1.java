/*
 * Progress listener for a group video upload that turns the bytes sent into a whole percent and
 * hands it to the task's publishProgress.
 */
package cn.velnonia.workgroup;

import bank.tools.HttpUploader;

/**
 * 发送消息框中，视频上传显示百分比
 *
 * @ClassName RtxGroupActivity$UploadVideoTask$1.java
 */
final class RtxGroupActivity$UploadVideoTask$1 implements HttpUploader.ProgressListener {
    final RtxGroupActivity.UploadVideoTask owner; //引用对象

    RtxGroupActivity$UploadVideoTask$1(RtxGroupActivity.UploadVideoTask task) {
        owner = task;
    }

    @Override
    public final void onProgress(long sendCount, long totalCount) {
    	//进行了除法百分比计算
        int percent = (int) (((float) sendCount / (float) totalCount) * 100);
        // If totalCount is 0, the float division gives NaN or infinity, which the cast turns into
        // 0 or Integer.MAX_VALUE.
        owner.publishProgress(percent);
    }
}
