// Stand-in for the Pili streaming SDK's MicrophoneStreamingSetting (the SDK can't be had here): no microphone options are set.
package com.pili.pldroid.streaming;

public final class MicrophoneStreamingSetting {
}
