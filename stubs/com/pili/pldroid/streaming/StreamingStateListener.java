// Stand-in for the Pili streaming SDK's StreamingStateListener (the SDK can't be had here).
package com.pili.pldroid.streaming;

public interface StreamingStateListener {

	void onStateChanged(StreamingState state, Object extra);
}
