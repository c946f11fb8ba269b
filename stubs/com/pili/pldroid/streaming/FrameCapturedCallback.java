// Stand-in for the Pili streaming SDK's FrameCapturedCallback (the SDK can't be had here).
package com.pili.pldroid.streaming;

import android.graphics.Bitmap;

public interface FrameCapturedCallback {

	/** bitmap is null when no frame could be taken. */
	void onFrameCaptured(Bitmap bitmap);
}
