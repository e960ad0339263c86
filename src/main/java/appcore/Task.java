package appcore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work held by a LineTasker.
 */
public abstract class Task {
	private static final AtomicInteger lastId = new AtomicInteger();

	/**
	 * Unique per task, in the order the tasks are created.
	 */
	public final int id = lastId.incrementAndGet();
	/**
	 * Set for tasks the service queues itself, such as heartbeats.
	 */
	public boolean internal = false;
}
