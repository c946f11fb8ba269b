// Stand-in for the Baidu map SDK's MapPoi (vendor jar, not on Maven Central): the plain map shows no
// places of its own, so none is ever handed to OnMapClickListener.onMapPoiClick.
package com.baidu.mapapi.map;

public final class MapPoi {
}
