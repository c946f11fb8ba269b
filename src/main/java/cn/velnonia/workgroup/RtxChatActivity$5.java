/*
 * Handles taps on the four items of the chat screen's expanded bottom panel: positions 0 to 3 open
 * the gallery, camera, video recording and location on the owner, each behind its own permission
 * request.
 */
package cn.velnonia.workgroup;

import android.view.View;
import android.widget.AdapterView;

import bank.tools.PermissionUtil;

/**
 * 底部面板展开四个+号对应响应的事件
 *
 * @ClassName RtxChatActivity$5.java
 */
final class RtxChatActivity$5 implements AdapterView.OnItemClickListener {
    final RtxChatActivity owner; // 引用对象

    RtxChatActivity$5(RtxChatActivity activity) {
        owner = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        switch (i) {
            // 图片
            case 0:
                // Each action runs only when the permission request call returns false; a true
                // result leaves that tap without effect, and the user must tap again.
                if (!PermissionUtil.requestStoragePermission(owner, true)) {
                    owner.openGallery();
                }
                break;
            // 相机
            case 1:
	        	if (!PermissionUtil.requestStorageCameraPermission(owner, true)) {
                    owner.openCamera();
                }
                break;
            // 短视频
            case 2:
	        	if (!PermissionUtil.requestStorageAudioCameraPermission(owner, true)) {
                    owner.openVideoRecord();
                }
                break;
            // 位置
            case 3:
                if (!PermissionUtil.requestLocationPhonePermission(owner, true)) {
                    owner.openLocation();
                }
                break;
            // Any position other than 0 to 3 does nothing.
            default:
                break;
        }
    }
}
