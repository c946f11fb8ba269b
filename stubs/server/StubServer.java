// Stands in for the organisation's servers on this machine: the IM server on TCP 10038, the avatar channel on TCP 3773, the meeting signaling WebSocket on 8443 and HTTP on 8081 and 8080.
package server;

import java.io.IOException;

/**
 * Starts the stand-in servers on 127.0.0.1 with the seed data of one data file. As a program:
 * {@code java server.StubServer [dataFile]}; in a test: {@code StubServer.start(10038)} and
 * {@code stop()}.
 */
public final class StubServer {
	public static final String DATA_FILE = "stubs/server/data.txt";
	public static final int IM_PORT = 10038;
	public static final int AVATAR_PORT = 3773;
	public static final int SIGNAL_PORT = 8443;
	public static final int HTTP_PORT_8081 = 8081;
	public static final int HTTP_PORT_8080 = 8080;

	private final ImServer im;
	private final SignalServer signal;
	private AvatarServer avatars;
	/** HTTP on 8081: the check-in content (CheckinContent). */
	private HttpServer http8081;
	/** HTTP on 8080: the uploads (Uploads). */
	private HttpServer http8080;

	private StubServer(ImServer im, SignalServer signal) {
		this.im = im;
		this.signal = signal;
	}

	public static StubServer start(int imPort) throws IOException {
		return start(DATA_FILE, imPort);
	}

	public static StubServer start(String dataFile, int imPort) throws IOException {
		Data data = Data.load(dataFile);
		try {
			StubServer server = new StubServer(new ImServer(data, imPort), new SignalServer(SIGNAL_PORT));
			server.avatars = new AvatarServer(data, AVATAR_PORT);
			server.http8081 = new HttpServer(HTTP_PORT_8081);
			new CheckinContent(data).register(server.http8081);
			server.http8080 = new HttpServer(HTTP_PORT_8080);
			new Uploads().register(server.http8080);
			server.im.notices.register(server.http8081, server.http8080);
			server.im.joins.register(server.http8080);
			return server;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		im.stop();
		signal.shutdown();
		avatars.stop();
		http8081.stop();
		http8080.stop();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		StubServer server = start(args.length > 0 ? args[0] : DATA_FILE, IM_PORT);
		System.out.println("IM server on 127.0.0.1:" + IM_PORT);
		System.out.println("Avatars on 127.0.0.1:" + AVATAR_PORT);
		System.out.println("Meeting signaling on ws://127.0.0.1:" + SIGNAL_PORT + "/room");
		System.out.println("HTTP on http://127.0.0.1:" + HTTP_PORT_8081 + " and :" + HTTP_PORT_8080);
		server.im.thread.join();
	}
}
