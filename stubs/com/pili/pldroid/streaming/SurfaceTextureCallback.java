// Stand-in for the Pili streaming SDK's SurfaceTextureCallback (the SDK can't be had here). The SDK calls it on its GL thread;
// the stand-in has no camera frames and no GL thread, so it never calls it.
package com.pili.pldroid.streaming;

public interface SurfaceTextureCallback {

	void onSurfaceCreated();

	void onSurfaceChanged(int width, int height);

	void onSurfaceDestroyed();

	/** Returns the texture to encode, texId itself when nothing was drawn. */
	int onDrawFrame(int texId, int texWidth, int texHeight, float[] transformMatrix);
}
