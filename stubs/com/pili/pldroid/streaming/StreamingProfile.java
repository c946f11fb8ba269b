// Stand-in for the Pili streaming SDK's StreamingProfile (the SDK can't be had here).
package com.pili.pldroid.streaming;

public final class StreamingProfile {

	String publishUrl;

	public StreamingProfile setPublishUrl(String publishUrl) {
		this.publishUrl = publishUrl;
		return this;
	}
}
