// Stand-in for the Pili streaming SDK's StreamingEnv (the SDK can't be had here): nothing to set up.
package com.pili.pldroid.streaming;

import android.content.Context;

public final class StreamingEnv {

	public static void init(Context context) {
	}
}
