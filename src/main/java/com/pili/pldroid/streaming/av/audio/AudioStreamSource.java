/*
 * Base for audio producers that attach to a StreamMuxer and receive audio buffers through feed,
 * which does nothing unless overridden.
 */
package com.pili.pldroid.streaming.av.audio;

import com.pili.pldroid.streaming.av.muxer.StreamMuxer;

import java.nio.ByteBuffer;

public abstract class AudioStreamSource {
    public StreamMuxer muxer;

    public AudioStreamSource() {
        super();
    }

    public abstract void release();

    public abstract void attach(StreamMuxer streamMuxer);

    public void feed(ByteBuffer buffer, int size, long presentationTimeUs, boolean endOfStream) {
    }
}
