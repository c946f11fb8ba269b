/*
 * Progress listener for a group picture upload that turns the bytes sent into a whole percent and
 * hands it to the task's publishProgress.
 */
package cn.velnonia.workgroup;

import bank.tools.HttpUploader;

/**
 * 发送消息上传图片和视频帧数显示上传百分比
 *
 * @ClassName RtxGroupActivity$UploadPicTask$1.java
 */
final class RtxGroupActivity$UploadPicTask$1 implements HttpUploader.ProgressListener {

    final RtxGroupActivity.UploadPicTask owner; //引用对象

    RtxGroupActivity$UploadPicTask$1(RtxGroupActivity.UploadPicTask task) {
        owner = task;
    }

    @Override
    public final void onProgress(long sendCount, long totalCount) {
        int percent = (int) (((float) sendCount / (float) totalCount) * 100);
        // The percent is truncated, so 999 of 1000 bytes publishes 99, and 100 appears only once
        // every byte is sent.
        owner.publishProgress(percent);
    }
}
