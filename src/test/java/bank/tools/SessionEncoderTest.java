/*
 * Checks SessionEncoder against plain JCE. Text it encodes must decode back to the same bytes and
 * equal JCE's AES/CBC/PKCS5Padding output in standard Base64. Damaged text must decode to null.
 */
package bank.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat channel's frame cipher: AES/CBC with the app's key and IV, then Base64. */
@RunWith(RobolectricTestRunner.class)
public class SessionEncoderTest {

	@Test
	public void frameTextRoundTripsAndMatchesTheFixedKey() throws Exception {
		// These 15 bytes pad to one 16-byte block, whose 24-character Base64 ends in "==", so the
		// '=' check below holds.
		byte[] inner = "S\t10001\t1\t\t\t0\t\t".getBytes("GBK");
		SessionEncoder cipher = new SessionEncoder();
		String text = cipher.encode(inner);
		assertNotEquals(-1, text.indexOf('='));
		assertEquals(-1, text.indexOf('\n'));
		assertArrayEquals(inner, cipher.decode(text));

		// The server side encrypts with plain JCE; both ends must agree byte for byte.
		javax.crypto.Cipher jce = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		jce.init(javax.crypto.Cipher.ENCRYPT_MODE,
				new javax.crypto.spec.SecretKeySpec("AES_KEY_16_BYTES".getBytes("UTF-8"), "AES"),
				new javax.crypto.spec.IvParameterSpec("1234567890123456".getBytes("UTF-8")));
		assertEquals(java.util.Base64.getEncoder().encodeToString(jce.doFinal(inner)), text);
	}

	@Test
	public void aTamperedFrameDecodesToNull() {
		SessionEncoder cipher = new SessionEncoder();
		String text = cipher.encode(new byte[] {1, 2, 3});
		String tampered = (text.charAt(0) == 'A' ? 'B' : 'A') + text.substring(1);
		// Replacing the last four characters with "AAA=" makes 20 characters decode to 15 bytes
		// plus 2, that is 17 bytes. That is not a whole number of 16-byte blocks, so decode must
		// return null.
		assertNull(cipher.decode(tampered.substring(0, tampered.length() - 4) + "AAA="));
	}
}
