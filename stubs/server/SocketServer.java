// Part of the stand-in servers: the TCP accept loop that ImServer (10038) and AvatarServer (3773) share.
package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on 127.0.0.1:port once started; each connection is served on a thread of its own and
 * closed when served. stop closes the listener and every open connection.
 */
abstract class SocketServer {
	private final ServerSocket socket;
	private final String name;
	private final List<Socket> open = new ArrayList<Socket>();
	Thread thread;

	SocketServer(int port, String name) throws IOException {
		this.name = name;
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", port));
	}

	/** Starts accepting; a server calls it once its own fields are set. */
	final void start() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, name + "-accept");
		thread.setDaemon(true);
		thread.start();
	}

	/** Serves one connection, on its own thread, until it ends. */
	abstract void serve(Socket c);

	private void accept() {
		while (!socket.isClosed()) {
			try {
				final Socket c = socket.accept();
				synchronized (this) {
					open.add(c);
				}
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							serve(c);
						} finally {
							close(c);
						}
					}
				}, name + "-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized void close(Socket c) {
		open.remove(c);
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
		for (Socket c : new ArrayList<Socket>(open)) {
			close(c);
		}
	}
}
