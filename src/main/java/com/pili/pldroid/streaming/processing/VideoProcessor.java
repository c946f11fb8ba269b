/*
 * Runs camera textures through an optional image filter into an offscreen framebuffer and draws an
 * optional watermark quad, all with OpenGL ES 2.0 calls. processFrame renders the filter into a
 * lazily created offscreen texture and returns that texture, or the input texture when no filter
 * is set. Watermark changes only set flags and move texture ids aside; drawWatermark, on the
 * thread calling it, deletes any stale texture, uploads the bitmap and recomputes the quad for the
 * current surface size. The watermark filter itself is created only in updateFilterType, so a
 * watermark is drawn only after that call has run with a watermark set.
 */
package com.pili.pldroid.streaming.processing;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.pili.pldroid.streaming.SharedLibraryNameHelper;
import com.pili.pldroid.streaming.WatermarkSetting;
import com.pili.pldroid.streaming.av.gles.GlUtil;
import com.pili.pldroid.streaming.processing.image.BeautyImageFilter;
import com.pili.pldroid.streaming.processing.image.ImageFilter;
import com.pili.pldroid.streaming.processing.image.ImageFilter.FilterListener;
import com.pili.pldroid.streaming.processing.image.WatermarkFilter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class VideoProcessor {
    /**
     * Four clip-space corners of a full-screen quad, paired in order with the texture corners
     * below.
     */
    private static final float[] VERTEX_COORDS = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] TEXTURE_COORDS = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    private static final FloatBuffer VERTEX_BUFFER = GlUtil.createFloatBuffer(VERTEX_COORDS);
    private static final FloatBuffer TEXTURE_BUFFER = GlUtil.createFloatBuffer(TEXTURE_COORDS);
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * Bytes between vertices: 2 floats of 4 bytes each, so 8.
     */
    private int vertexStride;
    private int coordsPerVertex;
    /**
     * VERTEX_COORDS has 8 floats, so with 2 per vertex this is 4.
     */
    private int vertexCount;
    private int vertexDataLength;
    /**
     * Zero means no offscreen target exists yet; processFrame creates one on the next frame.
     */
    private int offscreenTexture;
    private int framebuffer;
    private boolean requireNativeLibrary;
    private ImageFilter filter;
    private ImageFilter watermarkFilter;
    private FloatBuffer watermarkVertices;
    private FloatBuffer watermarkTexCoords;
    /**
     * 0 means a texture must be uploaded, -1 means there was no watermark or bitmap to upload, and
     * a positive value is a live texture id.
     */
    private int watermarkTexture;
    /**
     * Holds at most one retired texture id until drawWatermark deletes it.
     */
    private int staleWatermarkTexture;
    private boolean needsWatermarkUpdate;
    private WatermarkSetting watermark;
    private int surfaceWidth;
    private int surfaceHeight;

    public VideoProcessor(boolean requireNativeLibrary) {
        this.requireNativeLibrary = requireNativeLibrary;
        this.vertexBuffer = VERTEX_BUFFER;
        this.texCoordBuffer = TEXTURE_BUFFER;
        this.coordsPerVertex = 2;
        this.vertexStride = this.coordsPerVertex * 4;
        this.vertexCount = VERTEX_COORDS.length / this.coordsPerVertex;
        this.vertexDataLength = 8;
    }

    /**
     * Returns true when the library is not required, or when it is required and loaded.
     */
    private static boolean checkNativeLibrary(boolean requireNativeLibrary) {
        if (!requireNativeLibrary || SharedLibraryNameHelper.isLibraryLoaded(true)) {
            return true;
        }
        return false;
    }

    /**
     * Creates a texture of the given size with no initial pixel data, attaches it to a new
     * framebuffer, throws if the framebuffer is not complete, then unbinds both so later drawing
     * goes to the default target.
     */
    private void prepareFramebuffer(int width, int height) {
        GlUtil.checkGlError("start");
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        this.offscreenTexture = textures[0];
        new StringBuilder("prepareFramebuffer mOffscreenTexture:").append(this.offscreenTexture);
        GLES20.glBindTexture(3553, this.offscreenTexture);
        GlUtil.checkGlError("glBindTexture");
        GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
        GLES20.glTexParameterf(3553, 10240, 9729.0f);
        GLES20.glTexParameterf(3553, 10241, 9729.0f);
        GLES20.glTexParameterf(3553, 10242, 33071.0f);
        GLES20.glTexParameterf(3553, 10243, 33071.0f);
        GlUtil.checkGlError("glTexParameter");
        GLES20.glGenFramebuffers(1, textures, 0);
        GlUtil.checkGlError("glGenFramebuffers");
        this.framebuffer = textures[0];
        GLES20.glBindFramebuffer(36160, this.framebuffer);
        GlUtil.checkGlError("glBindFramebuffer " + this.framebuffer);
        GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.offscreenTexture, 0);
        int status = GLES20.glCheckFramebufferStatus(36160);
        if (status != 36053) {
            throw new RuntimeException("Framebuffer not complete, status=" + status);
        }
        GLES20.glBindTexture(3553, 0);
        GLES20.glBindFramebuffer(36160, 0);
        GlUtil.checkGlError("glBindFramebuffer");
    }

    private static boolean isFilterSupported() {
        return false;
    }

    /**
     * The offscreen texture is sized by the first frame after a reset; later frames with other
     * sizes render into that same texture.
     */
    public final int processFrame(int textureId, int width, int height) {
        if (this.filter != null) {
            GLES20.glViewport(0, 0, width, height);
            if (this.offscreenTexture == 0) {
                prepareFramebuffer(width, height);
            }
            GLES20.glBindFramebuffer(36160, this.framebuffer);
            if (this.filter != null) {
                this.filter.setOutputSize(width, height);
                this.filter.draw(GlUtil.IDENTITY_MATRIX, this.vertexBuffer, 0, this.vertexCount, this.coordsPerVertex, this.vertexStride, this.texCoordBuffer, textureId, this.vertexDataLength);
            }
            GLES20.glBindFramebuffer(36160, 0);
            // Restores the viewport to the surface size so drawing after this call is not confined
            // to the frame size.
            GLES20.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
            return this.offscreenTexture;
        }
        return textureId;
    }

    /**
     * Clearing the texture ids here does not delete any GL texture; the next drawWatermark call
     * then sees no filter and draws nothing.
     */
    public final void release() {
        if (this.watermarkFilter != null) {
            this.watermarkFilter.release();
        }
        this.watermarkFilter = null;
        this.watermarkVertices = null;
        this.watermarkTexCoords = null;
        this.watermarkTexture = 0;
        this.staleWatermarkTexture = 0;
    }

    public final void updateSurfaceSize(int width, int height) {
        new StringBuilder("updateSurfaceSize w:").append(width).append(",h:").append(height).append(",sw:").append(this.surfaceWidth).append(",sh:").append(this.surfaceHeight);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // The flag makes the next drawWatermark rebuild the watermark quad for the new surface
        // size.
        this.needsWatermarkUpdate = true;
        WatermarkFilter.onSurfaceSizeChanged(this.watermark, width, height);
    }

    public final void setFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE filterType) {
        if (isFilterSupported()) {
            new StringBuilder("setFilterType filterType:").append(filterType);
            if (this.filter != null) {
                this.filter.release();
            }
            if (filterType == CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY) {
                this.filter = new BeautyImageFilter();
            } else {
                this.filter = null;
            }
            this.offscreenTexture = 0;
        }
    }

    /**
     * A null watermark is ignored, so an existing watermark cannot be removed through this method.
     */
    public final void setWatermark(WatermarkSetting watermark) {
        if (watermark != null) {
            retireWatermarkTexture();
            this.needsWatermarkUpdate = true;
            this.watermark = watermark;
        }
    }

    public final void setFilterListener(FilterListener listener) {
        if (this.filter != null) {
            this.filter.setListener(listener);
        }
        if (this.watermarkFilter != null) {
            this.watermarkFilter.setListener(listener);
        }
    }

    /**
     * Resetting offscreenTexture to 0 means a later filter gets a new framebuffer on its first
     * frame.
     */
    public final void releaseFilter() {
        if (this.filter != null) {
            this.filter.release();
        }
        this.filter = null;
        this.offscreenTexture = 0;
    }

    public final void updateFilterSize(int width, int height) {
        if (this.filter != null) {
            this.filter.setOutputSize(width, height);
        }
    }

    public final void updateFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE filterType) {
        if (isFilterSupported()) {
            if (this.filter != null) {
                this.filter.release();
            }
            if (filterType == CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY) {
                this.filter = new BeautyImageFilter();
            } else {
                this.filter = null;
            }
            this.offscreenTexture = 0;
        }
        // The watermark filter is rebuilt on every call that passes the library check, and is left
        // null when no watermark has been set.
        if (checkNativeLibrary(this.requireNativeLibrary)) {
            if (this.watermarkFilter != null) {
                this.watermarkFilter.release();
                this.watermarkFilter = null;
            }
            if (this.watermark != null) {
                this.watermarkFilter = new WatermarkFilter();
            }
            this.needsWatermarkUpdate = true;
            retireWatermarkTexture();
        }
    }

    public final void drawWatermark() {
        if (this.watermarkFilter != null) {
            // Texture deletion and upload happen here, on the drawing thread, rather than in the
            // setters that only flag the change.
            if (this.needsWatermarkUpdate) {
                this.needsWatermarkUpdate = false;
                if (this.staleWatermarkTexture > 0) {
                    GLES20.glDeleteTextures(1, new int[]{this.staleWatermarkTexture}, 0);
                    this.staleWatermarkTexture = 0;
                }
                initWatermark();
            }
            // Nothing is drawn until a quad and a positive texture id exist, so a failed or
            // skipped upload (id -1) silently suppresses the watermark.
            if (!(this.watermarkVertices == null || this.watermarkTexCoords == null || this.watermarkTexture <= 0)) {
                this.watermarkFilter.draw(GlUtil.IDENTITY_MATRIX, this.watermarkVertices, 0, this.vertexCount, this.coordsPerVertex, this.vertexStride, this.watermarkTexCoords, this.watermarkTexture, this.vertexDataLength);
            }
        }
    }

    /**
     * Example: with watermarkTexture 5 and no stale id, stale becomes 5 and watermarkTexture
     * becomes 0, so the next drawWatermark deletes 5 and uploads anew. If a stale id is already
     * held, it stays and the current id is not moved.
     */
    private void retireWatermarkTexture() {
        if (this.watermarkTexture > 0 && this.staleWatermarkTexture == 0) {
            this.staleWatermarkTexture = this.watermarkTexture;
        }
        this.watermarkTexture = 0;
    }

    /**
     * Setting -1 on missing input keeps initWatermark from retrying the upload each frame, since
     * it only uploads when the id is 0.
     */
    private void prepareWatermarkTexture() {
        if (this.watermark == null) {
            this.watermarkTexture = -1;
            return;
        }
        Bitmap bitmap = this.watermark.getWatermarkBitmap();
        if (bitmap == null) {
            this.watermarkTexture = -1;
            return;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        this.watermarkTexture = textures[0];
        new StringBuilder("prepare watermark Texture:").append(this.watermarkTexture);
        GLES20.glBindTexture(3553, this.watermarkTexture);
        GlUtil.checkGlError("glBindTexture");
        // The pixel data comes from WatermarkFilter.createBitmapBuffer with the watermark's alpha
        // applied, uploaded at the bitmap's own width and height.
        GLES20.glTexImage2D(3553, 0, 6408, bitmap.getWidth(), bitmap.getHeight(), 0, 6408, 5121, ByteBuffer.wrap(WatermarkFilter.createBitmapBuffer(bitmap, this.watermark.getAlpha()).array()));
        GlUtil.checkGlError("glTexImage2D");
        GLES20.glTexParameterf(3553, 10240, 9729.0f);
        GLES20.glTexParameterf(3553, 10241, 9729.0f);
        GLES20.glTexParameterf(3553, 10242, 33071.0f);
        GLES20.glTexParameterf(3553, 10243, 33071.0f);
        GLES20.glBindTexture(3553, 0);
        // The bitmap returned by getWatermarkBitmap is recycled once uploaded.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void initWatermark() {
        if (this.watermark != null) {
            if (this.watermarkTexture == 0) {
                prepareWatermarkTexture();
                new StringBuilder("Initialize watermark texture:").append(this.watermarkTexture);
            }
            // The quad is rebuilt on every update even when the texture is kept, so surface size
            // changes move the watermark without a new upload.
            this.watermarkVertices = WatermarkFilter.createVertexBuffer(this.watermark, this.surfaceWidth, this.surfaceHeight);
            this.watermarkTexCoords = WatermarkFilter.createTexCoordBuffer();
        }
    }
}
