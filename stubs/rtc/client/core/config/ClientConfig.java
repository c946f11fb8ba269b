// Stand-in for the signaling SDK's client set-up (rtc.client.core.config.ClientConfig; the SDK can't be had here).
package rtc.client.core.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The thread the signaling channel hands its events over on, in the order they came. */
public class ClientConfig {
	private ExecutorService executor;

	public void initialize() {
		executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "signaling-events");
			t.setDaemon(true);
			return t;
		});
	}

	/** Runs r on the event thread, or at once before initialize. */
	public void execute(Runnable r) {
		if (executor == null) {
			r.run();
		} else {
			executor.execute(r);
		}
	}
}
