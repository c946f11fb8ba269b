// Stand-in for the Baidu location SDK's BDLocationListener (vendor jar, not on Maven Central).
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
