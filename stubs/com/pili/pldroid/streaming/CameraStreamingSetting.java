// Stand-in for the Pili streaming SDK's CameraStreamingSetting (the SDK can't be had here).
package com.pili.pldroid.streaming;

public final class CameraStreamingSetting {

	int cameraId;

	public CameraStreamingSetting setCameraId(int cameraId) {
		this.cameraId = cameraId;
		return this;
	}
}
