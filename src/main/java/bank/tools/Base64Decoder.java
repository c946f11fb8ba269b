package bank.tools;

import android.util.Base64;

/** The bytes behind a Base64Encoder text. */
public final class Base64Decoder {

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
