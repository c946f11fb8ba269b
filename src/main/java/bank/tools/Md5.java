/*
 * Computes MD5 in two separate ways. md5Hex is static and uses the platform MessageDigest,
 * returning 32 lowercase hex characters. The instance path runs from newUniqueId through
 * computeDigest into a hand-written MD5: reset clears the counters, update buffers bytes and feeds
 * each full 64-byte block to transformBlock, which mixes the block into state through the four
 * round helpers, and padding plus the bit length finish the last block. Because state, count,
 * buffer and digest are instance fields rewritten by every call, one instance must not run two
 * digests at once.
 */
package bank.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5
{
	/**
	 * Null until the first computeDigest call, then the 8-character result of the latest call.
	 */
	public String hexDigest;

	/**
	 * Supplies the padding that computeDigest feeds through update; only its first j bytes are
	 * used, and j is at most 64.
	 */
	static final byte[] PADDING = { -128, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Kept as long, but only the low 32 bits count, since the rotations cast to int and
	 * encodeLongs writes only the low 32 bits.
	 */
	private long[] state = new long[4];
	/**
	 * Message length in bits: update adds 8 per byte to count[0], and both words become the 8
	 * length bytes.
	 */
	private long[] count = new long[2];
	private byte[] buffer = new byte[64];
	private byte[] digest = new byte[16];

	/**
	 * Java bytes are signed, so -128 would widen with all high bits set and spoil the OR in
	 * transformBlock; masking turns it into 128.
	 */
	private static long toUnsigned(byte value)
	{
		if (value < 0)
			return value & 0xFF;
		return value;
	}

	/**
	 * First-round step: b & c | ~b & d takes each bit from c where b has a 1 and from d where it
	 * has a 0. The message word and constant are added to a, the low 32 bits are rotated left by
	 * s, and b is added.
	 */
	private static long roundFF(long a, long b, long c, long d, long x, long s, long ac)
	{
		a += (b & c | (b ^ 0xFFFFFFFFFFFFFFFFL) & d) + x + ac;
		b += (int) a >>> (int) (32L - s) | (int) a << (int) s;
		return b;
	}

	public Md5()
	{
		reset();
	}

	/**
	 * Runs from the constructor and again at the start of every computeDigest, so one instance can
	 * be reused.
	 */
	private void reset()
	{
		this.count[0] = 0L;
		this.count[1] = 0L;

		this.state[0] = 1732584193L;
		this.state[1] = 4023233417L;
		this.state[2] = 2562383102L;
		this.state[3] = 271733878L;
	}

	private void transformBlock(byte[] block)
	{
		long a = this.state[0];
		long b = this.state[1];
		long c = this.state[2];
		long d = this.state[3];

		long[] x = new long[16];
		int i = 0;
		int j = 0;
		// 每4字节按小端序组成一个字
		while (j < 64)
		{
			x[i] = (toUnsigned(block[j]) | toUnsigned(block[(j + 1)]) << 8 | toUnsigned(block[(j + 2)]) << 16 | toUnsigned(block[(j + 3)]) << 24);
			i++;
			j += 4;
		}

		// Each step writes back into the register passed first, and the arguments rotate a, d, c,
		// b, so every register is updated four times per round.
		a = roundFF(a, b, c, d, x[0], 7L, 3614090360L);
		d = roundFF(d, a, b, c, x[1], 12L, 3905402710L);
		c = roundFF(c, d, a, b, x[2], 17L, 606105819L);
		b = roundFF(b, c, d, a, x[3], 22L, 3250441966L);
		a = roundFF(a, b, c, d, x[4], 7L, 4118548399L);
		d = roundFF(d, a, b, c, x[5], 12L, 1200080426L);
		c = roundFF(c, d, a, b, x[6], 17L, 2821735955L);
		b = roundFF(b, c, d, a, x[7], 22L, 4249261313L);
		a = roundFF(a, b, c, d, x[8], 7L, 1770035416L);
		d = roundFF(d, a, b, c, x[9], 12L, 2336552879L);
		c = roundFF(c, d, a, b, x[10], 17L, 4294925233L);
		b = roundFF(b, c, d, a, x[11], 22L, 2304563134L);
		a = roundFF(a, b, c, d, x[12], 7L, 1804603682L);
		d = roundFF(d, a, b, c, x[13], 12L, 4254626195L);
		c = roundFF(c, d, a, b, x[14], 17L, 2792965006L);
		b = roundFF(b, c, d, a, x[15], 22L, 1236535329L);
		a = roundGG(a, b, c, d, x[1], 5L, 4129170786L);
		d = roundGG(d, a, b, c, x[6], 9L, 3225465664L);
		c = roundGG(c, d, a, b, x[11], 14L, 643717713L);
		b = roundGG(b, c, d, a, x[0], 20L, 3921069994L);
		a = roundGG(a, b, c, d, x[5], 5L, 3593408605L);
		d = roundGG(d, a, b, c, x[10], 9L, 38016083L);
		c = roundGG(c, d, a, b, x[15], 14L, 3634488961L);
		b = roundGG(b, c, d, a, x[4], 20L, 3889429448L);
		a = roundGG(a, b, c, d, x[9], 5L, 568446438L);
		d = roundGG(d, a, b, c, x[14], 9L, 3275163606L);
		c = roundGG(c, d, a, b, x[3], 14L, 4107603335L);
		b = roundGG(b, c, d, a, x[8], 20L, 1163531501L);
		a = roundGG(a, b, c, d, x[13], 5L, 2850285829L);
		d = roundGG(d, a, b, c, x[2], 9L, 4243563512L);
		c = roundGG(c, d, a, b, x[7], 14L, 1735328473L);
		b = roundGG(b, c, d, a, x[12], 20L, 2368359562L);
		a = roundHH(a, b, c, d, x[5], 4L, 4294588738L);
		d = roundHH(d, a, b, c, x[8], 11L, 2272392833L);
		c = roundHH(c, d, a, b, x[11], 16L, 1839030562L);
		b = roundHH(b, c, d, a, x[14], 23L, 4259657740L);
		a = roundHH(a, b, c, d, x[1], 4L, 2763975236L);
		d = roundHH(d, a, b, c, x[4], 11L, 1272893353L);
		c = roundHH(c, d, a, b, x[7], 16L, 4139469664L);
		b = roundHH(b, c, d, a, x[10], 23L, 3200236656L);
		a = roundHH(a, b, c, d, x[13], 4L, 681279174L);
		d = roundHH(d, a, b, c, x[0], 11L, 3936430074L);
		c = roundHH(c, d, a, b, x[3], 16L, 3572445317L);
		b = roundHH(b, c, d, a, x[6], 23L, 76029189L);
		a = roundHH(a, b, c, d, x[9], 4L, 3654602809L);
		d = roundHH(d, a, b, c, x[12], 11L, 3873151461L);
		c = roundHH(c, d, a, b, x[15], 16L, 530742520L);
		b = roundHH(b, c, d, a, x[2], 23L, 3299628645L);
		a = roundII(a, b, c, d, x[0], 6L, 4096336452L);
		d = roundII(d, a, b, c, x[7], 10L, 1126891415L);
		c = roundII(c, d, a, b, x[14], 15L, 2878612391L);
		b = roundII(b, c, d, a, x[5], 21L, 4237533241L);
		a = roundII(a, b, c, d, x[12], 6L, 1700485571L);
		d = roundII(d, a, b, c, x[3], 10L, 2399980690L);
		c = roundII(c, d, a, b, x[10], 15L, 4293915773L);
		b = roundII(b, c, d, a, x[1], 21L, 2240044497L);
		a = roundII(a, b, c, d, x[8], 6L, 1873313359L);
		d = roundII(d, a, b, c, x[15], 10L, 4264355552L);
		c = roundII(c, d, a, b, x[6], 15L, 2734768916L);
		b = roundII(b, c, d, a, x[13], 21L, 1309151649L);
		a = roundII(a, b, c, d, x[4], 6L, 4149444226L);
		d = roundII(d, a, b, c, x[11], 10L, 3174756917L);
		c = roundII(c, d, a, b, x[2], 15L, 718787259L);
		b = roundII(b, c, d, a, x[9], 21L, 3951481745L);

		// Adding rather than assigning chains this block onto all earlier ones.
		this.state[0] += a;
		this.state[1] += b;
		this.state[2] += c;
		this.state[3] += d;
	}

	private void update(byte[] input, int length)
	{
		byte[] block = new byte[64];
		// Bytes already waiting in buffer: the bit count divided by 8, modulo 64.
		int i = (int) (this.count[0] >>> 3) & 0x3F;

		this.count[0] += (length << 3);
		if (this.count[0] < length << 3)
			this.count[1] += 1L;
		this.count[1] += (length >>> 29);

		int j = 64 - i;

		int k = 0;
		int l = 0;
		// Example: with 10 bytes buffered and 100 new bytes, j = 54, so 54 bytes complete the
		// buffer, which is then transformed. The loop would need 54 + 63 < 100, so it does not
		// run, and the last 46 bytes go to the start of buffer.
		if (length >= j)
		{
			copyBytes(this.buffer, input, i, 0, j);
			transformBlock(this.buffer);

			for (k = j; k + 63 < length; k += 64)
			{
				copyBytes(block, input, 0, k, 64);
				transformBlock(block);
			}

			l = 0;
		} else
		{
			k = 0;
			l = i;
		}

		// k marks where the unprocessed input starts and l where it lands in buffer.
		copyBytes(this.buffer, input, l, k, length - k);
	}

	private static void copyBytes(byte[] dest, byte[] src, int destPos, int srcPos, int length)
	{
		for (int i = 0; i < length; i++)
			dest[(destPos + i)] = src[(srcPos + i)];
	}

	// 按小端序把每个long的低32位写成4个字节
	private static void encodeLongs(byte[] output, long[] input, int length)
	{
		int i = 0;
		// length counts output bytes, so 8 writes count[0] and count[1], and 16 writes all four
		// state words.
		for (int k = 0; k < length; k += 4)
		{
			output[k] = (byte) (int) (input[i] & 0xFF);
			output[k + 1] = (byte) (int) (input[i] >>> 8 & 0xFF);
			output[k + 2] = (byte) (int) (input[i] >>> 16 & 0xFF);
			output[k + 3] = (byte) (int) (input[i] >>> 24 & 0xFF);

			i++;
		}
	}

	/**
	 * Second-round step: b & d | c & ~d takes each bit from b where d has a 1 and from c where it
	 * has a 0.
	 */
	private static long roundGG(long a, long b, long c, long d, long x, long s, long ac)
	{
		a += (b & d | c & (d ^ 0xFFFFFFFFFFFFFFFFL)) + x + ac;
		b += (int) a >>> (int) (32L - s) | (int) a << (int) s;
		return b;
	}

	public static String md5Hex(String text)
	{
		// Null or empty text is returned unchanged without hashing, and so is the input when
		// hashing throws.
		if ((text != null) && (!text.equals("")))
			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

				byte[] bytes = md.digest(text.getBytes("UTF8"));

				StringBuffer sb = new StringBuffer();

				for (int i = 0; i < bytes.length; i++)
				{
					// Each byte becomes two hex digits: 171 gives 171 / 16 = 10, which is 'a', and
					// 171 % 16 = 11, which is 'b'.
					sb.append(hexChars[((bytes[i] & 0xFF) / 16)]);
					sb.append(hexChars[((bytes[i] & 0xFF) % 16)]);
				}

				text = sb.toString();
			} catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		return text;
	}

	private static long roundHH(long a, long b, long c, long d, long x, long s, long ac)
	{
		a += (b ^ c ^ d) + x + ac;
		b += (int) a >>> (int) (32L - s) | (int) a << (int) s;
		return b;
	}

	// 只取摘要前4个字节，得到8位大写十六进制串
	private String computeDigest(String input)
	{
		reset();
		// Encodes with the platform default charset, while md5Hex uses UTF-8.
		byte[] bytes = input.getBytes();
		update(bytes, bytes.length);

		byte[] lengthBytes = new byte[8];
		// Encoded before padding, so the length bytes record the message alone and not the padding
		// added next.
		encodeLongs(lengthBytes, this.count, 8);

		int i = (int) (this.count[0] >>> 3) & 0x3F;

		// Pads until buffer holds 56 bytes, leaving room for the 8 length bytes. With 10 bytes
		// buffered, j = 46 and one final block results; with 60 buffered, j = 60 fills one block
		// and leaves 56 bytes for a second.
		int j = i < 56 ? 56 - i : 120 - i;

		update(PADDING, j);
		update(lengthBytes, 8);

		encodeLongs(this.digest, this.state, 16);

		this.hexDigest = "";

		for (int k = 0; k < 4; k++)
		{
			// digest[k] is sign-extended to int, but shifting and then masking with 0xF still
			// gives the right nibble: byte -1 gives 0x0FFFFFFF & 0xF = 15, which is 'F'.
			this.hexDigest = (this.hexDigest + String.valueOf(new char[] { "0123456789ABCDEF".charAt(this.digest[k] >>> 4 & 0xF), "0123456789ABCDEF".charAt(this.digest[k] & 0xF) }));
		}

		return this.hexDigest;
	}

	/**
	 * Fourth-round step: (b | ~d) ^ c.
	 */
	private static long roundII(long a, long b, long c, long d, long x, long s, long ac)
	{
		a += ((b | d ^ 0xFFFFFFFFFFFFFFFFL) ^ c) + x + ac;
		b += (int) a >>> (int) (32L - s) | (int) a << (int) s;
		return b;
	}

	public final String newUniqueId(String prefix)
	{
		// Concatenation runs left to right from "ANDROID", so the time and the already multiplied
		// random value are appended as text, not added.
		return computeDigest("ANDROID" + prefix + System.currentTimeMillis() + 1000.0D * Math.random());
	}
}
