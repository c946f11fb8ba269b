/*
 * Feeds audio buffers into an AAC MediaCodec owned by an AacEncoder that attach creates, so attach
 * must run before feed or release. Each feed copies data into a codec input buffer, queues it and
 * then notifies the muxer. Release flushes, sets the key-frame request and stops the encoder,
 * which removes its track.
 */
package com.pili.pldroid.streaming.av.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;

import com.pili.pldroid.streaming.av.muxer.StreamMuxer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(value=16) public class MediaCodecAudioStream extends AudioStreamSource {
    private AacEncoder aacEncoder;
    private MediaCodec codec;

    public MediaCodecAudioStream() {
        super();
        this.codec = null;
    }

    private void queueInput(ByteBuffer buffer, int size, byte[] data, long presentationTimeUs, boolean endOfStream) {

        try {
            // Every ordinary input clears the key-frame request; release sets it back to true.
            if(!endOfStream) {
                this.aacEncoder.setKeyFrameRequested(false);
            }

            ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
            // A negative timeout blocks until an input buffer is free.
            int inputIndex = this.codec.dequeueInputBuffer(-1);
            if(inputIndex < 0) {
                return;
            }

            ByteBuffer inputBuffer = inputBuffers[inputIndex];
            ((Buffer) inputBuffer).clear();
            // A ByteBuffer takes priority over the array and is queued with the caller's size. For
            // an array, its length replaces size. With neither, the exception is caught below and
            // the input is dropped.
            if(buffer != null) {
                inputBuffer.put(buffer);
            }
            else if(data != null) {
                inputBuffer.put(data);
                size = data.length;
            }
            else {
                throw new IllegalStateException("Illegal buffer state.");
            }

            // Flag 4 marks the end of the stream.
            if(endOfStream) {
                this.codec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 4);
            }
            else {
                this.codec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
            }

            super.muxer.notifyInputQueued(false);
        }
        catch(Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void release() {
        this.aacEncoder.flush();
        this.aacEncoder.setKeyFrameRequested(true);
        this.aacEncoder.stop();
    }

    @Override
    public void attach(StreamMuxer streamMuxer) {
        super.muxer = streamMuxer;
        this.aacEncoder = new AacEncoder(streamMuxer);
        this.codec = this.aacEncoder.getMediaCodec();
    }

    @Override
    public void feed(ByteBuffer buffer, int size, long presentationTimeUs, boolean endOfStream) {
        this.queueInput(buffer, size, null, presentationTimeUs, endOfStream);
    }
}
