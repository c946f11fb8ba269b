/*
 * Runs a one-shot connection for the lost-password screen, separate from the main chat connection.
 * run opens a selector and socket channel, sends a single code -69 request built from stored
 * preferences, and then selects on the channel. Each readable key yields a 4-byte length prefix
 * and a body, which SessionEncoder decodes and PacketCodec turns into a Packet. The first -69 or
 * -68 reply ends the thread, and on flow 4 it first posts a message to BaseActivity. closeSockets
 * releases both resources on every exit.
 */
package bank.net;

import android.os.Message;

import bank.app.AppContext;
import bank.tools.ByteUtils;
import bank.tools.PacketCodec;
import bank.tools.SessionEncoder;

import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.LostPwdActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * Opens its own server connection for the lost-password screen, sends its request (code -69: the
 * phone "vName" for a code, or after a submit "LostName", code "yzhm" and password "pwd") and reads
 * frames until the reply. state is 3 once connected and 1 after a failure.
 */
public final class ConnectionThread extends Thread {

	protected boolean running = true;
	/**
	 * 1 fail state
	 * 
	 * 3 connected state
	 */
	protected byte state = 3;

	/**
	 * Both handles are created in run and released by closeSockets, which nulls them.
	 */
	protected Selector selector = null;
	protected SocketChannel socketChannel = null;
	private ChatConnection handler;

	public ConnectionThread(ChatConnection client) {
		this.handler = client;
	}

	/**
	 * Nulling the fields makes a second call do nothing, so the IOException path and the finally
	 * block can both call this.
	 */
	private void closeSockets() {
		try {
			if (socketChannel != null) {
				socketChannel.socket().close();
				socketChannel.close();
				socketChannel = null;
			}
			if (selector != null) {

				selector.close();
				selector = null;
			}
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Appends exactly length bytes to buffer, which must have that much room. Non-blocking reads
	 * may return 0, so it keeps polling. After 50 seconds from the first call, or once the peer
	 * has closed, it throws IOException.
	 */
	private static void readFully(SocketChannel sc, int length, ByteBuffer buffer)
			throws IOException {
		int got = 0;
		long eclapsedTime = System.currentTimeMillis();
		while (got < length) {
			// Each pass asks only for the bytes still missing, so a read never takes bytes of the
			// next frame; for length 4 after 1 byte arrives, the next buffer holds 3.
			ByteBuffer buf = ByteBuffer.allocate(length - got);
			int k = 0;
			// A read returns 0 when no data is ready yet and -1 at end of stream; flip makes the
			// bytes just read available to put.
			while ((k = sc.read(buf)) > 0) {
				got += k;
				buf.flip();
				buffer.put(buf);
			}
			if (k < 0) {
				throw new IOException("Connection closed after " + got + " of " + length + " bytes");
			}
			long now = System.currentTimeMillis();
			// The 50000 ms limit is measured from entry to this call.
			if (now - eclapsedTime > 50000) {
				sc.read(buf);
				throw new IOException();
			}
		}
	}

	/**
	 * run is synchronized because wait(1000) needs the thread's own monitor.
	 */
	@Override
	public final synchronized void run() {
		try {
			selector = Selector.open();
			InetSocketAddress addr = new InetSocketAddress(AppContext.serverHost("203.0.113.10"), 10038);
			socketChannel = SocketChannel.open();
			// The connect runs while the channel is still blocking; Java refuses a socket-level
			// connect on a non-blocking channel.
			socketChannel.socket().connect(addr, 30000);
			socketChannel.socket().setSoTimeout(30000);
			socketChannel.socket().setKeepAlive(true);

			// Registering with a selector needs non-blocking mode, so this must come before
			// register.
			socketChannel.configureBlocking(false);
			socketChannel.register(selector, SelectionKey.OP_READ);

			if (socketChannel.isConnected()) {
				state = 3;
				// The code -69 request goes from "00000" to "00001"; setSubField adds one more tab
				// because the code is not 100, so the phone branch sends "vName\t\t".
				Packet request = new Packet((byte) 0, (byte) -69, "00000", "00001");
				request.setSubField(LostPwdActivity.flag_submit ? AppContext.preferences.get("LostName", "") + "\t"
						+ AppContext.preferences.get("yzhm", "") + "\t" + AppContext.preferences.get("pwd", "") + "\t"
						: AppContext.preferences.get("vName", "") + "\t");
				// The flag is cleared right after use, so the next thread asks for a code again
				// unless the screen sets it once more.
				LostPwdActivity.flag_submit = false;
				ByteBuffer frame = ByteBuffer.wrap(PacketCodec.writePacket(new PacketWrapper(request).packet).array());
				// A non-blocking write may send only part of the frame, so it loops until nothing
				// remains.
				while (frame.hasRemaining())
					socketChannel.write(frame);
			} else {
				// Not connected: state becomes 1, the thread pauses one second and returns, and
				// finally closes the sockets.
				state = 1;
				wait(1000);
				return;
			}

			SocketChannel sc = null;

			// select returns a count of at least 0, so this loop ends only by return or exception.
			while (selector.select() >= 0) {
				Set<SelectionKey> keys = selector.selectedKeys();
				for (SelectionKey selectedKey : keys) {
					try {
						selector.selectedKeys().remove(selectedKey);
						Packet p = null;
						if (selectedKey.isReadable()) {
							sc = (SocketChannel) selectedKey
									.channel();
							sc.configureBlocking(false);
							ByteBuffer lenBuf = ByteBuffer.allocate(4);
							readFully(sc, 4, lenBuf);
							lenBuf.clear();
							byte[] lb = lenBuf.array();

							// The first 4 bytes give the length of the encrypted text. Only 1 to
							// 1024 bytes are read and decoded.
							int length = (int) ByteUtils.bytesToInt(lb);

							// A prefix over 1024 or of 0 or less gives no packet for this key.
							if (length > 1024) {
								p = null;
							} else if (length <= 0) {
								p = null;
							} else {
								// The buffer holds the 4 prefix bytes and the body, but only the
								// body is decoded: with length 16 the buffer has 20 bytes and
								// bytes 4 to 19 become the string, using the platform charset.
								ByteBuffer buf = ByteBuffer.allocate(length + 4);
								buf.clear();
								buf.put(lb);
								readFully(sc, length, buf);
								byte[] data = new SessionEncoder().decode(new String(buf.array(), 4, length));
								p = data == null ? null : PacketCodec.readPacket(ByteBuffer.wrap(data));
							}

						}
						if (p != null) {
							// Codes other than -69 and -68 are ignored, and the loop waits for the
							// next frame.
							switch (p.code) {
							case -69: {
								String subField = p.subField;
								Message msg = Message.obtain();
								// Only flow 4 posts a message, but the thread returns after the
								// first -69 reply either way.
								if (p.flow == 4) {
									if (subField.startsWith("S")) {
										msg.what = 561;
										BaseActivity.enqueueMessage(msg);
									} else {
										// The limit -1 keeps trailing empty fields; for
										// "F\tnote\t" the array is ["F", "note", ""] and "note"
										// becomes the message object.
										String[] subFields = subField.split("\t",
												-1);
										msg.obj = subFields[1];
										msg.what = 562;
										BaseActivity.enqueueMessage(msg);
									}
								}
								return;
							}
							case -68: {
								String subField = p.subField;
								// Here the split runs before the flow check, on every -68 reply.
								String[] subFields = subField.split("\t", -1);

								Message msg = Message.obtain();
								if (p.flow == 4) {
									if (subField.startsWith("S")) {
										msg.what = 563;
										BaseActivity.enqueueMessage(msg);
									} else {
										msg.obj = subFields[1];
										msg.what = 564;
										BaseActivity.enqueueMessage(msg);
									}
								}
								return;
							}
							}

						}

					} catch (IOException e) {
						e.printStackTrace();
						selector.selectedKeys().remove(selectedKey);
						if (selectedKey != null) {
							selectedKey.cancel();
							selectedKey.channel().close();
						}
						closeSockets();
						return;
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
						BaseActivity.sendTextMessage(901,
								"服务器返回信息错误");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, including a refused connect, sets state to 1 and pauses one
			// second before finally closes up.
			state = 1;
			try {
				wait(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} finally {
			closeSockets();
		}
	}
}
