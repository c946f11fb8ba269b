// Stand-in for the Baidu location SDK's LocationClientOption (vendor jar, not on Maven Central).
package com.baidu.location;

public final class LocationClientOption {

	boolean openGps;
	/** Kept as asked; the device's coordinates are handed on unconverted. */
	String coorType;
	/** Least time between fixes, in milliseconds. */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
