/*
 * Wraps a FrameEncoder as one track of a StreamMuxer. Subclasses assign encoder and trackIndex.
 * Frame, flush, parameter and key-frame calls are forwarded to that encoder only when one is set.
 * Construction also sets the shared FrameRateLimiter's interval from the muxer's frame rate, and
 * stop detaches the track from the muxer before releasing the encoder.
 */
package com.pili.pldroid.streaming.av;

import android.media.MediaCodec;

import com.pili.pldroid.streaming.av.common.PLAVFrame;
import com.pili.pldroid.streaming.av.FrameEncoder;
import com.pili.pldroid.streaming.av.encoder.PLAACEncoder;
import com.pili.pldroid.streaming.av.muxer.StreamMuxer;
import com.pili.pldroid.streaming.av.video.FrameRateLimiter;

public abstract class BaseStreamEncoder implements StreamMuxer.FrameSink {
    protected volatile boolean stopped;
    public int trackIndex;
    public FrameEncoder encoder;
    public StreamMuxer muxer;

    public BaseStreamEncoder(StreamMuxer streamMuxer) {
        this.stopped = false;
        this.muxer = streamMuxer;
        int frameRate = streamMuxer.getConfig().getFrameRate();
        // A zero frame rate is skipped, which avoids dividing by zero. Otherwise the interval is
        // in whole milliseconds, e.g. 30 fps gives 1000 / 30 = 33.
        if (frameRate != 0) {
            FrameRateLimiter.getInstance().setFrameInterval(1000 / frameRate);
        }
    }

    public void flush() {
        if (this.encoder != null) {
            this.encoder.flush();
        }
    }

    public void setParameter(int value) {
        if (this.encoder != null) {
            this.encoder.setParameter(value);
        }
    }

    public void encodeFrame(PLAVFrame frame) {
        if (this.encoder != null) {
            this.encoder.encodeFrame(frame);
        }
    }

    @Override
    public void encodeFrame(PLAVFrame frame, int flags) {
        if (this.encoder != null) {
            this.encoder.encodeFrame(frame, flags);
        }
    }

    public void setKeyFrameRequested(boolean requested) {
        if (this.encoder != null) {
            // Unlike the other forwarding methods, this one also hands the muxer to the encoder.
            this.encoder.setKeyFrameRequested(this.muxer, requested);
        }
    }

    public void stop() {
        if (this.muxer != null) {
            // The track is removed from the muxer first, then the encoder is released. Each step
            // is skipped when its field is null.
            this.muxer.removeTrack(this.trackIndex);
        }

        if (this.encoder != null) {
            this.encoder.release();
        }
    }

    public MediaCodec getMediaCodec() {
        MediaCodec mediaCodec;
        // Returns the underlying codec only when it is a MediaCodec, else null. The encoder must
        // already be set here, unlike in the forwarding methods.
        if(this.encoder.getCodec() instanceof MediaCodec) {
            mediaCodec = (MediaCodec)this.encoder.getCodec();
        }
        else {
            mediaCodec = null;
        }

        return mediaCodec;
    }

    public PLAACEncoder getAacEncoder() {
        PLAACEncoder aacEncoder;
        // Same check as getMediaCodec, but for a PLAACEncoder codec.
        if(this.encoder.getCodec() instanceof PLAACEncoder) {
            aacEncoder = (PLAACEncoder)this.encoder.getCodec();
        }
        else {
            aacEncoder = null;
        }

        return aacEncoder;
    }

    public PLAVFrame getOutputFrame() {
        PLAVFrame frame;
        if(this.encoder == null) {
            frame = null;
        }
        else {
            frame = this.encoder.getOutputFrame();
        }

        return frame;
    }
}
