// Stands in for the IM server's packet and frame format (the client side is bank.net.Packet, bank.tools.PacketCodec and SessionEncoder).
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One packet of the chat channel. Inner layout, big-endian: int length (bytes after it), byte flag,
 * byte code, int num, int index, 10 B oid, 10 B tid, int time; then, for type 0x20 on a flow other
 * than 4, int seq, byte subtype, byte font, byte size, 32 B typeFace, int color, 32 B name; then
 * the GBK body. On the wire: int N + N ASCII bytes of Base64(AES/CBC(inner)).
 */
final class ImPacket implements Cloneable {
	static final Charset GBK = Charset.forName("GBK");
	/** The longest frame text the client reads (ChatConnection.receiveMessages). */
	static final int CLIENT_FRAME_LIMIT = 1536;
	private static final byte[] KEY = "AES_KEY_16_BYTES".getBytes(Charset.forName("UTF-8"));
	private static final byte[] IV = "1234567890123456".getBytes(Charset.forName("UTF-8"));

	int flag;
	byte code;
	int num;
	int index;
	String oid = "00001";
	String tid = "00001";
	int time;
	int seq;
	byte subtype;
	byte font;
	byte size = 9;
	String typeFace = "宋体";
	int color;
	String name = "";
	String body = "";

	ImPacket() {
	}

	ImPacket(int flag, byte code, String oid, String tid, String body) {
		this.flag = flag;
		this.code = code;
		this.oid = oid;
		this.tid = tid;
		this.body = body;
		this.time = (int) (System.currentTimeMillis() / 1000L);
	}

	int type() {
		return flag & 0xE0;
	}

	int flow() {
		return flag & 0x1C;
	}

	private boolean hasExtension() {
		return type() == 0x20 && flow() != 4;
	}

	/** A reply (flow 4) to p with its code and num; the client ends text bodies with a tab. */
	static ImPacket reply(ImPacket p, String body) {
		ImPacket r = new ImPacket(p.type() | 4, p.code, p.oid, p.tid, body + "\t");
		r.num = p.num;
		return r;
	}

	ImPacket copy() {
		try {
			return (ImPacket) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	static ImPacket decode(byte[] inner) {
		ByteBuffer b = ByteBuffer.wrap(inner);
		ImPacket p = new ImPacket();
		int length = b.getInt();
		p.flag = b.get() & 0xFF;
		p.code = b.get();
		p.num = b.getInt();
		p.index = b.getInt();
		p.oid = fixed(b, 10);
		p.tid = fixed(b, 10);
		p.time = b.getInt();
		int header = 34;
		if (p.hasExtension()) {
			p.seq = b.getInt();
			p.subtype = b.get();
			p.font = b.get();
			p.size = b.get();
			p.typeFace = fixed(b, 32);
			p.color = b.getInt();
			p.name = fixed(b, 32);
			header = 109;
		}
		int bodyLength = Math.min(length - header, b.remaining());
		byte[] body = new byte[Math.max(bodyLength, 0)];
		b.get(body);
		p.body = new String(body, GBK);
		return p;
	}

	byte[] encode() {
		byte[] text = body == null ? new byte[0] : body.getBytes(GBK);
		int length = (hasExtension() ? 109 : 34) + text.length;
		ByteBuffer b = ByteBuffer.allocate(length + 4);
		b.putInt(length);
		b.put((byte) flag);
		b.put(code);
		b.putInt(num);
		b.putInt(index);
		b.put(padded(oid, 10));
		b.put(padded(tid, 10));
		b.putInt(time);
		if (hasExtension()) {
			b.putInt(seq);
			b.put(subtype);
			b.put(font);
			b.put(size);
			b.put(padded(typeFace, 32));
			b.putInt(color);
			b.put(padded(name, 32));
		}
		b.put(text);
		return b.array();
	}

	/** Reads one frame; null at the end of the stream. */
	static ImPacket read(DataInputStream in) throws IOException {
		int n;
		try {
			n = in.readInt();
		} catch (java.io.EOFException e) {
			return null;
		}
		byte[] text = new byte[n];
		in.readFully(text);
		return decode(cipher(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(text)));
	}

	/** The whole frame: int N + N ASCII bytes. */
	byte[] frame() {
		byte[] text = Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE, encode()));
		if (text.length > CLIENT_FRAME_LIMIT) {
			System.out.println("IM: frame of " + text.length + " bytes exceeds the client's limit, code " + code);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length + 4);
		try {
			new DataOutputStream(out).writeInt(text.length);
			out.write(text);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	private static byte[] cipher(int mode, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException("AES " + (mode == Cipher.DECRYPT_MODE ? "decrypt" : "encrypt") + " failed", e);
		}
	}

	/** A NUL-padded field, cut at the first NUL. */
	private static String fixed(ByteBuffer b, int size) {
		byte[] raw = new byte[size];
		b.get(raw);
		int end = 0;
		while (end < size && raw[end] != 0) {
			end++;
		}
		return new String(raw, 0, end, GBK).trim();
	}

	/** GBK bytes cut or NUL-padded to size. */
	private static byte[] padded(String s, int size) {
		return Arrays.copyOf(s == null ? new byte[0] : s.getBytes(GBK), size);
	}

	@Override
	public String toString() {
		return "[flag " + flag + " code " + code + " num " + num + " " + oid + "->" + tid + " seq " + seq + " name " + name + "] " + body;
	}
}
