// Stand-in for the Pili streaming SDK's StreamStatusCallback (the SDK can't be had here): the stand-in has no encoder statistics to report.
package com.pili.pldroid.streaming;

public interface StreamStatusCallback {
}
