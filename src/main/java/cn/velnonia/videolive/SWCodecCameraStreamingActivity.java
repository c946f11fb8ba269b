/*
 * Sets up camera streaming with software encoding for both video and audio. After the base
 * activity's onCreate, it binds the full-screen preview layout and surface and creates the
 * CameraStreamingManager. It prepares the manager with the inherited camera, microphone and
 * profile settings, then registers this activity for state, surface texture, session and status
 * callbacks.
 */
package cn.velnonia.videolive;

import android.os.Bundle;

import cn.velnonia.workgroup.R;

import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.widget.AspectFrameLayout;

public class SWCodecCameraStreamingActivity extends VideoLiveActivity
{
    @Override
    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        AspectFrameLayout localAspectFrameLayout = (AspectFrameLayout)findViewById(R.id.cameraPreview_afl);
        localAspectFrameLayout.setShowMode(AspectFrameLayout.SHOW_MODE.FULL);
        CameraPreviewFrameView localCameraPreviewFrameView = (CameraPreviewFrameView)findViewById(R.id.cameraPreview_surfaceView);
        localCameraPreviewFrameView.setListener(this);
        this.streamingManager = new CameraStreamingManager(this, localAspectFrameLayout, localCameraPreviewFrameView, CameraStreamingManager.EncodingType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
        this.streamingManager.prepare(this.cameraSetting, this.microphoneSetting, this.streamingProfile);
        this.streamingManager.setStreamingStateListener(this);
        this.streamingManager.setSurfaceTextureCallback(this);
        this.streamingManager.setStreamingSessionListener(this);
        this.streamingManager.setStreamStatusCallback(this);
        // Called last, once streamingManager exists.
        initFocusIndicator();
    }
}
