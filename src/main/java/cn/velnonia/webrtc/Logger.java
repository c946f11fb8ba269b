package cn.velnonia.webrtc;

/**
 * The debug log the screens and services call; it writes through LogUtil.
 */
public final class Logger {

	public static void log(String msg) {
		LogUtil.logLong(msg);
	}
}
