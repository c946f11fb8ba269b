// Stand-in for the Pili streaming SDK's StreamingSessionListener (the SDK can't be had here): the stand-in has no session events to report.
package com.pili.pldroid.streaming;

public interface StreamingSessionListener {
}
