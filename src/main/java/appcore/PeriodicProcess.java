package appcore;

/**
 * Runs init(), then process() again and again with a short pause, on a thread named after the
 * process, until stop(); the thread then runs deinit().
 */
public abstract class PeriodicProcess {
	protected static final long PAUSE_ms = 10;

	protected final String name;
	protected volatile boolean running = false;
	protected Thread thread = null;

	public PeriodicProcess(String name) {
		this.name = name;
	}

	protected abstract void init();
	protected abstract void process();
	protected abstract void deinit();

	public void start() {
		running = true;
		thread = new Thread(() -> {
			init();
			while (running) {
				process();
				try {
					Thread.sleep(PAUSE_ms);
				} catch (InterruptedException ex) {
					System.out.println(ex);
				}
			}
			deinit();
		}, name);
		thread.start();
	}

	/**
	 * Ends the loop and waits until deinit() has run.
	 */
	public void stop() {
		running = false;
		try {
			thread.join();
		} catch (InterruptedException ex) {
			System.out.println(ex);
		}
	}
}
