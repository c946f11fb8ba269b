package bank.tools;

import java.nio.ByteBuffer;

/**
 * Reads the 4-byte big-endian length that starts every frame.
 */
public final class ByteUtils {

	public static long bytesToLong(byte[] bytes) {
		return bytesToInt(bytes);
	}

	public static int bytesToInt(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getInt();
	}
}
