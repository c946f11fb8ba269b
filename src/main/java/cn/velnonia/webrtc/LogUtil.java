/*
 * Splits a long string into numbered 100-character pieces, each prefixed with its index, unless
 * chunking is disabled.
 */
package cn.velnonia.webrtc;

public final class LogUtil {
	private static boolean chunkLogDisabled = false;//是否禁用分块打印日志

	/**
	 * 将长日志按100个字符分块
	 * @param longLog 长日志
	 */
	public static void logLong(final String longLog) {
		if (!chunkLogDisabled) {
			// Ceiling division: a 250-character string gives 3 chunks, the last covering 200 to
			// 250. An empty string gives none.
			int verboseChunkSize = 100, chunksCount = (longLog.length() + verboseChunkSize - 1)
					/ verboseChunkSize;
			for (int i = 0; i < chunksCount; i++) {
				if (i == chunksCount - 1) {
					new StringBuilder().append(i).append(":")
							.append(longLog.substring(i * verboseChunkSize, longLog.length()));

				} else {
					new StringBuilder().append(i).append(":")
							.append(longLog.substring(i * verboseChunkSize, (i + 1) * verboseChunkSize));
				}
			}
		}
	}
}
