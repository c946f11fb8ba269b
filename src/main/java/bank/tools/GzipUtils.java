/*
 * Compresses a string's UTF-8 bytes with GZIP into an in-memory byte array, copying through a
 * 1024-byte buffer.
 */
package bank.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * 此类用于把字符串进行压缩
 * 
 * */
public final class GzipUtils {
	private static final String charset = "UTF-8";

	public static byte[] gzipCompress(String primStr) throws IOException {

		// Null or empty input returns null rather than an empty gzip stream, so callers must check
		// for null.
		if (primStr == null || primStr.length() == 0) {
			return null;
		}

		ByteArrayInputStream input = new ByteArrayInputStream(
				primStr.getBytes(charset));
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		GZIPOutputStream gzip = new GZIPOutputStream(os);

		byte[] buffer = new byte[1024];
		int len;
		while ((len = input.read(buffer, 0, buffer.length)) != -1) {
			gzip.write(buffer, 0, len);
		}

		gzip.finish();
		gzip.close();

		return os.toByteArray();
	}
}
