/*
 * Wraps a native face-beauty engine as a surface-texture callback: each camera texture drawn
 * through onDrawFrame is replaced by the engine's processed texture, and while recording with
 * preview and callback enabled, the processed frame is read back and handed to a
 * PreviewFrameListener. The engine exists only when the native library is loaded and face beauty
 * is enabled, and every other method does nothing when it is absent. Surface callbacks drive the
 * lifecycle: onSurfaceCreated initialises the engine, onSurfaceChanged passes size and camera
 * facing, and onSurfaceDestroyed releases it. The read-back buffers are guarded by one lock and
 * sized lazily from the first frame read.
 */
package com.pili.pldroid.streaming.processing;

import android.content.Context;

import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.pili.pldroid.streaming.CameraStreamingSetting.FaceBeautySetting;
import com.pili.pldroid.streaming.CameraStreamingSetting.VIDEO_FILTER_TYPE;
import com.pili.pldroid.streaming.SharedLibraryNameHelper;
import com.pili.pldroid.streaming.SurfaceTextureCallback;
import com.pili.pldroid.streaming.cam.CameraInstance;
import com.pili.pldroid.streaming.common.DeviceUtil;
import com.pili.pldroid.streaming.processing.image.mm.FaceBeautyEngine;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class BeautyFilterCallback implements SurfaceTextureCallback {
    private CameraStreamingSetting settings;
    private PreviewFrameListener frameListener;
    private boolean needPreviewFrame;
    private boolean previewEnabled;
    private boolean recording;
    private byte[] outputBytes;
    private ByteBuffer outputBuffer;
    private int outputBufferSize;
    private VIDEO_FILTER_TYPE filterType;
    private FaceBeautyEngine beautyEngine;
    private int frameWidth;
    private int frameHeight;
    /**
     * Guards outputBuffer, outputBytes and outputBufferSize so a read-back in progress is not torn
     * down by resetBuffers.
     */
    private final Object lock;
    private boolean callbackRequested;
    private Context appContext;

    public interface PreviewFrameListener {
        void onFrame(byte[] frame, long timestamp);
    }

    public BeautyFilterCallback(Context context, CameraStreamingSetting cameraStreamingSetting, boolean previewEnabled, PreviewFrameListener previewFrameListener) {
        this.filterType = VIDEO_FILTER_TYPE.VIDEO_FILTER_NONE;
        this.needPreviewFrame = true;
        this.recording = false;
        this.lock = new Object();
        this.callbackRequested = false;
        // When the engine is created, needPreviewFrame turns false, which needsPreviewFrame
        // reports to callers.
        if (SharedLibraryNameHelper.isLibraryLoaded(true) && cameraStreamingSetting.isFaceBeautyEnabled()) {
            this.beautyEngine = new FaceBeautyEngine();
            this.needPreviewFrame = false;
        }
        this.appContext = context.getApplicationContext();
        this.settings = cameraStreamingSetting;
        this.previewEnabled = previewEnabled;
        this.frameListener = previewFrameListener;
        this.filterType = cameraStreamingSetting.getVideoFilterType();
    }

    /**
     * The sizes are fixed by the first call after a reset, e.g. 1280x720 gives 1280*720*3/2 =
     * 1382400 bytes, and later calls with other sizes reuse that length until resetBuffers clears
     * it.
     */
    private void readPreviewFrame(int width, int height, long timestamp) {
        synchronized (this.lock) {
            if (this.beautyEngine != null) {
                if (this.outputBufferSize == 0) {
                    this.outputBufferSize = ((width * height) * 3) / 2;
                }
                if (this.outputBuffer == null) {
                    this.outputBuffer = ByteBuffer.allocateDirect(this.outputBufferSize);
                }
                ((Buffer) this.outputBuffer).clear();
                boolean readBackFrame = this.beautyEngine.readFrame(this.outputBuffer, this.outputBufferSize);
                if (this.frameListener != null && readBackFrame) {
                    // The same byte array is reused and passed to the listener on every frame, so
                    // its contents are overwritten by the next read.
                    if (this.outputBytes == null) {
                        this.outputBytes = new byte[this.outputBufferSize];
                    }
                    this.outputBuffer.get(this.outputBytes, 0, this.outputBufferSize);
                    this.frameListener.onFrame(this.outputBytes, timestamp);
                }
            }
        }
    }

    /**
     * Zeroing the size and dropping both buffers makes the next readPreviewFrame reallocate them
     * at the current frame size.
     */
    private void resetBuffers() {
        synchronized (this.lock) {
            this.outputBufferSize = 0;
            this.outputBytes = null;
            this.outputBuffer = null;
        }
    }

    private void initBeautyEngine() {
        boolean portrait = true;
        if (this.beautyEngine != null) {
            // The last argument is 1 when preview frames are enabled and 0 otherwise; after init
            // the orientation and current beauty settings are pushed so the engine starts in a
            // consistent state.
            this.beautyEngine.init(this.appContext.getApplicationContext(), DeviceUtil.getEngineParam(this.appContext), this.previewEnabled ? 1 : 0);
            FaceBeautyEngine faceBeautyEngine = this.beautyEngine;
            if (DeviceUtil.isLandscape(this.appContext)) {
                portrait = false;
            }
            faceBeautyEngine.setPortrait(portrait);
            applyFaceBeauty(this.settings.getFaceBeautySetting());
        }
    }

    public final void setFrameSize(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * Only the beauty filter type applies the settings; whiten is capped at 1 and then halved, so
     * 1.4 becomes 0.5 and 0.6 becomes 0.3. Any other type just sets beauty level to 0 and leaves
     * whiten and redden as they were.
     */
    public final void applyFaceBeauty(FaceBeautySetting faceBeautySetting) {
        if (this.beautyEngine != null && faceBeautySetting != null) {
            new StringBuilder("mFilterType:").append(this.filterType);
            if (this.filterType == VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY) {
                this.beautyEngine.setBeautyLevel(faceBeautySetting.beautyLevel);
                float whiten = faceBeautySetting.whiten;
                if (whiten > 1.0f) {
                    whiten = 1.0f;
                }
                this.beautyEngine.setWhiten(whiten / 2.0f);
                this.beautyEngine.setRedden(faceBeautySetting.redden);
                return;
            }
            this.beautyEngine.setBeautyLevel(0.0f);
        }
    }

    /**
     * Without an engine the new type is not stored, so a later engine never sees it.
     */
    public final void setFilterType(VIDEO_FILTER_TYPE filterType) {
        if (this.beautyEngine != null) {
            this.filterType = filterType;
            applyFaceBeauty(this.settings.getFaceBeautySetting());
        }
    }

    public final void setCallbackRequested(boolean callbackRequested) {
        this.callbackRequested = callbackRequested;
    }

    public final boolean needsPreviewFrame() {
        new StringBuilder("mIsNeedPreviewFrame:").append(this.needPreviewFrame);
        return this.needPreviewFrame;
    }

    public final void startRecording() {
        this.recording = true;
    }

    /**
     * Dropping the buffers here frees the read-back memory and makes the next recording size them
     * afresh.
     */
    public final void stopRecording() {
        this.recording = false;
        resetBuffers();
    }

    /**
     * Unlike onSurfaceDestroyed, this also drops the read-back buffers.
     */
    public final void releaseEngine() {
        if (this.beautyEngine != null) {
            this.beautyEngine.release();
            resetBuffers();
        }
    }

    public final void detachListener() {
        this.frameListener = null;
    }

    public final void updateMirror() {
        if (this.beautyEngine != null) {
            this.beautyEngine.setPortrait(!DeviceUtil.isLandscape(this.appContext));
        }
    }

    @Override
    public final int onDrawFrame(int srcTexture, int canvasWidth, int canvasHeight, float[] canvasRotation) {
        if (this.beautyEngine != null) {
            // The timestamp is taken before drawFrame, so it marks when processing of this frame
            // began.
            long nanoTime = System.nanoTime();
            int processedTexture = this.beautyEngine.drawFrame(srcTexture, canvasWidth, canvasHeight);
            // Read-back needs all three flags; if any is false the processed texture is still
            // returned but no listener call happens.
            if (this.recording && this.previewEnabled && this.callbackRequested) {
                readPreviewFrame(canvasWidth, canvasHeight, nanoTime);
            }
            srcTexture = processedTexture;
        }
        return srcTexture;
    }

    @Override
    public final void onSurfaceChanged(int width, int height) {
        if (this.beautyEngine != null) {
            this.beautyEngine.setSurfaceSize(this.appContext.getApplicationContext(), width, height);
            // Facing and sensor orientation are re-read on every surface change, so a camera
            // switch takes effect at the next onSurfaceChanged.
            this.beautyEngine.setFrontCamera(CameraInstance.getInstance().isFrontCamera());
            boolean rotated = false;
            // Front camera mounted with a 90 degree sensor orientation
            if (CameraInstance.getInstance().isFrontCamera()) {
                switch (CameraInstance.getInstance().getCameraInfo().orientation) {
                    case 90:
                        rotated = true;
                        break;
                    default:
                        break;
                }
            }
            this.beautyEngine.setRotated90(rotated);
        }
    }

    @Override
    public final void onSurfaceCreated() {
        initBeautyEngine();
    }

    @Override
    public final void onSurfaceDestroyed() {
        if (this.beautyEngine != null) {
            this.beautyEngine.release();
        }
    }
}
