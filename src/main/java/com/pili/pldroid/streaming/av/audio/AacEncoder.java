/*
 * Sets up an AAC MediaCodec audio encoder from the muxer's audio settings. It registers itself as
 * the muxer's audio encoder, starts the codec and takes track 0.
 */
package com.pili.pldroid.streaming.av.audio;

import android.annotation.TargetApi;
import android.media.MediaFormat;

import com.pili.pldroid.streaming.av.BaseStreamEncoder;
import com.pili.pldroid.streaming.av.encoder.MediaCodecEncoder;
import com.pili.pldroid.streaming.av.muxer.StreamMuxer;

@TargetApi(value=16) public class AacEncoder extends BaseStreamEncoder {
    public AacEncoder(StreamMuxer streamMuxer) {
        super(streamMuxer);
        streamMuxer.setAudioEncoder(this);
        AudioSettings settings = streamMuxer.getConfig().getAudioSettings();
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", settings.getSampleRate(), settings.getChannels());
        format.setInteger("aac-profile", 2);
        // These keys repeat ones that createAudioFormat already set. The later values win, so
        // channel-count comes from getChannelCount.
        format.setInteger("sample-rate", settings.getSampleRate());
        format.setInteger("channel-count", settings.getChannelCount());
        format.setInteger("bitrate", settings.getBitrate());
        // Caps each input buffer at 16384 bytes.
        format.setInteger("max-input-size", 16384);
        super.encoder = new MediaCodecEncoder(format, "audio/mp4a-latm", false);
        this.getMediaCodec().start();
        super.trackIndex = 0;
    }
}
