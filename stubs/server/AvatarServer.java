// Stands in for the organisation's avatar/file channel on TCP 3773 (notes/infra.md section 5): sends a user's head picture.
package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One connection a download, frames of int length (payload + 1), byte type, payload (GBK text, raw
 * bytes for 'H'), as bank.tools.PacketCodec writes them. The client asks with 'P'
 * "selfId\tcode\tmemberId_deptId.jpeg\t0\t0\t"; a user with a head gets 'P' "name\tsize", and
 * after the client's empty 'D' the picture: 'D', 'H' chunks, 'L'. A user without one gets 'P' "Err...".
 */
final class AvatarServer {
	static final byte INFO = 'P', START = 'D', DATA = 'H', END = 'L';
	/** The client reads only frames whose length (payload + 1) is under 1024. */
	private static final int CHUNK = 1000;

	private final Data data;
	private final ServerSocket socket;
	private final List<Socket> conns = new ArrayList<Socket>();

	AvatarServer(Data data, int port) throws IOException {
		this.data = data;
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", port));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "avatar-accept");
		thread.setDaemon(true);
		thread.start();
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				final Socket c = socket.accept();
				synchronized (this) {
					conns.add(c);
				}
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(c);
					}
				}, "avatar-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void serve(Socket c) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			DataOutputStream out = new DataOutputStream(c.getOutputStream());
			String[] f = new String(read(in), "GBK").split("\t", -1);
			String file = f.length > 2 ? f[2] : "";
			Data.User user = data.users.get(file.indexOf('_') < 0 ? file : file.substring(0, file.indexOf('_')));
			if (user == null || user.head == null || !user.head.isFile()) {
				write(out, INFO, "Err\t没有头像".getBytes("GBK"));
				return;
			}
			byte[] head = Files.readAllBytes(user.head.toPath());
			write(out, INFO, (file + "\t" + head.length).getBytes("GBK"));
			read(in);
			write(out, START, new byte[0]);
			for (int i = 0; i < head.length; i += CHUNK) {
				write(out, DATA, Arrays.copyOfRange(head, i, Math.min(head.length, i + CHUNK)));
			}
			write(out, END, new byte[0]);
			// the client closes when it has the file
			while (in.read() >= 0) {
			}
		} catch (EOFException e) {
			// the client went away
		} catch (IOException e) {
			if (!c.isClosed()) {
				e.printStackTrace();
			}
		} finally {
			close(c);
		}
	}

	/** A frame's payload (its type is not needed: the client sends 'P' and then an empty 'D'). */
	private static byte[] read(DataInputStream in) throws IOException {
		byte[] payload = new byte[in.readInt() - 1];
		in.readByte();
		in.readFully(payload);
		return payload;
	}

	private static void write(DataOutputStream out, byte type, byte[] payload) throws IOException {
		out.writeInt(payload.length + 1);
		out.writeByte(type);
		out.write(payload);
		out.flush();
	}

	private synchronized void close(Socket c) {
		conns.remove(c);
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	synchronized void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (Socket c : new ArrayList<Socket>(conns)) {
			close(c);
		}
	}
}
