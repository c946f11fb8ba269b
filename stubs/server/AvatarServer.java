// Stands in for the organisation's avatar/file channel on TCP 3773 (notes/infra.md section 5): sends a user's head picture.
package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * One connection a download, frames of int length (payload + 1), byte type, payload (GBK text, raw
 * bytes for 'H'), as bank.tools.PacketCodec writes them. The client asks with 'P'
 * "selfId\tcode\tmemberId_deptId.jpeg\t0\t0\t"; a user with a head gets 'P' "name\tsize", and
 * after the client's empty 'D' the picture: 'D', 'H' chunks, 'L'. A user without one gets 'P' "Err...".
 */
final class AvatarServer extends SocketServer {
	static final byte INFO = 'P', START = 'D', DATA = 'H', END = 'L';
	/** The client reads only frames whose length (payload + 1) is under 1024. */
	private static final int CHUNK = 1000;

	private final Data data;

	AvatarServer(Data data, int port) throws IOException {
		super(port, "avatar");
		this.data = data;
		start();
	}

	@Override
	void serve(Socket c) {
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
}
