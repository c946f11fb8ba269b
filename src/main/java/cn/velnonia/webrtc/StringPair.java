/*
 * A mutable pair of two strings, with fields visible only within this package.
 */
package cn.velnonia.webrtc;

public final class StringPair {
	 String first, second;

	public StringPair(String f, String s) {
		first = f;
		second = s;
	}
}
