/*
 * Produces the RTMP publish URL. It is either built from a stream profile on every getUrl call or
 * taken as a fixed string when no stream is given. A static override, when non-null, replaces
 * both.
 */
package com.pili.pldroid.streaming.av;

import com.pili.pldroid.streaming.StreamingProfile;
import com.pili.pldroid.streaming.common.DeviceUtil;

public class PublishUrlResolver {
    // Always null; when set it takes precedence over the resolved URL.
    private static final String overrideUrl = null;
    private String url;
    private StreamingProfile.Stream stream;

    private PublishUrlResolver() {
    }

    public PublishUrlResolver(StreamingProfile.Stream stream, String url) {
        super();
        // The given url is kept only when there is no stream. With a stream it is ignored and
        // later replaced by the built URL.
        if(stream == null) {
            this.url = url;
        }

        this.stream = stream;
    }

    private String buildRtmpUrl(StreamingProfile.Stream stream) {
        String result = "rtmp";
        // Only "static" selects the static builder. "dynamic", any other value and null all use
        // the dynamic one.
        if("dynamic".equals(stream.getPublishSecurity())) {
            result = DeviceUtil.buildDynamicPublishUrl(stream, result);
        }
        else if("static".equals(stream.getPublishSecurity())) {
            result = DeviceUtil.buildStaticPublishUrl(stream, result);
        }
        else {
            result = DeviceUtil.buildDynamicPublishUrl(stream, result);
        }

        return result;
    }

    public String getUrl() {
        if(this.stream != null) {
            this.url = this.buildRtmpUrl(this.stream);
        }

        if(PublishUrlResolver.overrideUrl != null) {
            this.url = PublishUrlResolver.overrideUrl;
        }

        return this.url;
    }
}
