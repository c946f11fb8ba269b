// Stand-in for the Baidu map SDK's OverlayOptions (vendor jar, not on Maven Central): what BaiduMap.addOverlay draws.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
