// Stand-in for the Pili streaming SDK's StreamingState (the SDK can't be had here): the states the stand-in manager reports.
package com.pili.pldroid.streaming;

public enum StreamingState {
	PREPARING, READY, CONNECTING, STREAMING, SHUTDOWN, IOERROR
}
