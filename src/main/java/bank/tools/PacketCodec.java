/*
 * Converts protocol packets between Packet or Frame objects and length-prefixed byte buffers.
 * readPacket parses a fixed header, an extra block for type 32, and a body sized from the declared
 * length. packetToBuffer writes the same layout, and writePacket passes its bytes through
 * SessionEncoder before adding its own length prefix. readFrame and writeFrame handle a simpler
 * layout of length, one type byte and a payload. Text is GBK, fixed-width strings are NUL-padded,
 * and caught failures give null except in readFrame.
 */
package bank.tools;

import bank.net.Frame;
import bank.net.Packet;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 数据包封装
 *
 */
public final class PacketCodec {
	/**
	 * 报文转换
	 */
	public static Packet readPacket(ByteBuffer bytebuffer) {
		// Header is length(4) flag(1) code(1) num(4) index(4) oid(10) tid(10) time(4).
		// length counts everything after itself, so a plain header is 34 bytes and the body is
		// length - 34.
		Packet packet = null;
		try {
			byte abyte0[] = new byte[10];
			packet = new Packet();
			// clear resets position to 0 and limit to capacity, so parsing always starts at the
			// first byte of the whole buffer, whatever position or limit the caller left.
			bytebuffer.clear();
			packet.length = bytebuffer.getInt();
			packet.flag = bytebuffer.get();
			// decodeFlags runs before the type and flow tests below, which pick how the rest of
			// the packet is laid out.
			packet.decodeFlags();
			packet.code = bytebuffer.get();
			packet.num = bytebuffer.getInt();
			packet.index = bytebuffer.getInt();
			bytebuffer.get(abyte0);
			String oid = new String(abyte0);
			try {
				// The 10-byte id is cut at its first NUL; with no NUL, indexOf gives -1, substring
				// throws, and all 10 characters are kept.
				packet.oid = oid.substring(0, oid.indexOf(0x00));
			} catch (Exception e) {
				packet.oid = oid;
				e.printStackTrace();
			}
			bytebuffer.get(abyte0);
			String tid = new String(abyte0);
			try {
				packet.tid = tid.substring(0, tid.indexOf(0x00));
			} catch (Exception e) {
				packet.tid = tid;
				e.printStackTrace();
			}
			packet.time = bytebuffer.getInt();
			// Type 32 with flow other than 4 carries 75 more header bytes: seq 4, subtype 1, font
			// 1, size 1, typeface 32, color 4, name 32.
			if (packet.type == 32 && packet.flow != 4) {
				packet.seq = bytebuffer.getInt();
				packet.subtype = bytebuffer.get();
				packet.font = bytebuffer.get();
				packet.size = bytebuffer.get();

				byte abyte1[] = new byte[32];
				bytebuffer.get(abyte1);
				String tf = new String(abyte1, "GBK");
				try {
					packet.typeFace = tf.substring(0, tf.indexOf(0x00, -1)).trim();
				} catch (Exception e) {
					packet.typeFace = "";
				}
				packet.color = bytebuffer.getInt();

				byte abyte2[] = new byte[32];
				bytebuffer.get(abyte2);
				String name = new String(abyte2, "GBK");
				try {
					packet.name = name.substring(0, name.indexOf(0x00, -1)).trim();
				} catch (Exception e) {
					packet.name = "";
				}
				// A declared length beyond what remains throws, and null is returned.
				if (packet.length > 109) {
					// 109 is the 34-byte plain header plus those 75 bytes, so a declared length of
					// 120 leaves an 11-byte GBK subfield.
					byte abyte3[] = readBytes(bytebuffer, packet.length - 109);
					packet.setSubField(new String(abyte3, "GBK"));
				}
			} else if (packet.type == -96) {
				if (packet.length > 34) {
					// Type -96 keeps its body as raw bytes in data instead of decoding it as text.
					byte abyte4[] = readBytes(bytebuffer, packet.length - 34);
					packet.data = abyte4;
				}
			} else {
				if (packet.length > 34) {
					// A declared length of 40 gives a 6-byte GBK body here.
					byte abyte5[] = readBytes(bytebuffer, packet.length - 34);
					packet.setSubField(new String(abyte5, "GBK"));
				}
			}
		} catch (Exception e) {
			packet = null;
			e.printStackTrace();
		}
		return packet;
	}

	/**
	 * 报文转换
	 */
	public static ByteBuffer writePacket(Packet packet) {
		ByteBuffer buffer = null;
		try {
			SessionEncoder encoder = new SessionEncoder();
			// The whole backing array from packetToBuffer is encoded to a String; if
			// packetToBuffer returned null, array() throws and null is returned.
			String body = encoder.encode(packetToBuffer(packet).array());
			buffer = ByteBuffer.allocate(body.length() + 4);
			buffer.clear();
			// The prefix is the encoded string's character count, and the buffer holds that count
			// plus 4.
			buffer.putInt(body.length());
			ByteBuffer byteBuffer = ByteBuffer.allocate(body.length());
			byteBuffer.put(body.getBytes());
			// clear rewinds the filled temporary buffer so the put below copies all of it.
			byteBuffer.clear();
			buffer.put(byteBuffer);
		} catch (Exception e) {
			buffer = null;
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * 报文转换
	 */
	public static ByteBuffer writeFrame(Frame packet) {
		ByteBuffer buffer = null;
		try {
			// length counts the type byte and the payload, so the buffer is that plus the 4-byte
			// length field; a payload that does not fit throws and null is returned.
			buffer = ByteBuffer.allocate(packet.length + 4);
			buffer.clear();
			buffer.putInt(packet.length);
			buffer.put(packet.type);
			// Command 0x60 writes the raw data bytes; any other command writes the text as GBK.
			if (packet.command == 0x60) {
				if (packet.data != null) {
					buffer.put(packet.data);
				}
			} else if (packet.text != null) {
				buffer.put(packet.text.getBytes("GBK"));
			}
		} catch (Exception e) {
			buffer = null;
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * 报文转换
	 */
	public static Frame readFrame(ByteBuffer bytebuffer) {
		Frame packet = null;
		try {
			packet = new Frame();
			bytebuffer.clear();
			packet.length = bytebuffer.getInt();
			packet.type = bytebuffer.get();
			packet.parseType();
			// The payload is length - 1 bytes because length includes the type byte; length 6
			// gives a 5-byte payload.
			byte abyte0[] = readBytes(bytebuffer, packet.length - 1);
			if (packet.command == 0x60) {
				packet.data = abyte0;
			} else {
				// Text frames are decoded as GBK with a tab appended.
				packet.text = new String(abyte0, "GBK") + "\t";
			}
		} catch (Exception e) {
			// Unlike readPacket, a failure here still returns the partly filled Frame rather than
			// null.
			e.printStackTrace();
		}
		return packet;
	}

	private static byte[] readBytes(ByteBuffer bytebuffer, int count) {
		// A negative count or one beyond what remains throws instead of reading, so a bad declared
		// length becomes a failed parse in the caller's catch block.
		if (count < 0 || count > bytebuffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bytes = new byte[count];
		bytebuffer.get(bytes);
		return bytes;
	}

	private static ByteBuffer packetToBuffer(Packet packet) {
		ByteBuffer bytebuffer = null;
		try {
			// Sized from packet.length plus the 4-byte length field; fields that do not fit throw
			// and the result is null.
			bytebuffer = ByteBuffer.allocate(packet.length + 4);
			bytebuffer.clear();
			bytebuffer.putInt(packet.length);
			bytebuffer.put(packet.flag);
			bytebuffer.put(packet.code);
			bytebuffer.putInt(packet.num);
			bytebuffer.putInt(packet.index);
			// Each id goes into a zeroed 10-byte buffer that clear rewinds, so all 10 bytes are
			// written with NUL padding; an id longer than 10 bytes overflows and the result is
			// null.
			ByteBuffer buffer = ByteBuffer.allocate(10);
			buffer.put(packet.oid.getBytes());
			buffer.clear();
			bytebuffer.put(buffer);
			ByteBuffer buffer2 = ByteBuffer.allocate(10);
			buffer2.put(packet.tid.getBytes());
			buffer2.clear();
			bytebuffer.put(buffer2);
			bytebuffer.putInt(packet.time);
			if (packet.type == 32 && packet.flow != 4) {
				bytebuffer.putInt(packet.seq);
				bytebuffer.put(packet.subtype);
				bytebuffer.put(packet.font);
				bytebuffer.put(packet.size);
				// Typeface and name are padded the same way to 32 GBK bytes each, matching the
				// layout readPacket reads for type 32.
				ByteBuffer acronym = ByteBuffer.allocate(32);
				acronym.put(packet.typeFace.getBytes("GBK"));
				acronym.clear();
				bytebuffer.put(acronym);
				bytebuffer.putInt(packet.color);
				ByteBuffer name = ByteBuffer.allocate(32);
				name.put(packet.name.getBytes("GBK"));
				name.clear();
				bytebuffer.put(name);
			}
			if (packet.subField != null) {
				bytebuffer.put(packet.subField.getBytes("GBK"));
			}
		} catch (Exception e) {
			bytebuffer = null;
			e.printStackTrace();
		}
		return bytebuffer;
	}
}
