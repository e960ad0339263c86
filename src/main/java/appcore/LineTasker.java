package appcore;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * A first-in first-out line of tasks, one ongoing at a time; finished tasks stay readable by id.
 */
public class LineTasker {
	protected final Queue<Task> pending = new ArrayDeque<>();
	protected final Map<Integer, Task> tasks = new HashMap<>();
	protected Task ongoing = null;
	protected Task lastFinished = null;

	public synchronized void add(Task task) {
		pending.add(task);
		tasks.put(task.id, task);
	}

	public synchronized boolean hasPending() {
		return !pending.isEmpty();
	}

	/**
	 * The oldest pending task becomes the ongoing one.
	 */
	public synchronized void startNext() {
		ongoing = pending.poll();
	}

	public synchronized Task getOngoing() {
		return ongoing;
	}

	/**
	 * The ongoing task becomes the last finished one.
	 */
	public synchronized void finishOngoing() {
		lastFinished = ongoing;
		ongoing = null;
	}

	public synchronized Task getLastFinished() {
		return lastFinished;
	}

	public synchronized boolean has(int id) {
		return tasks.containsKey(id);
	}

	public synchronized Task get(int id) {
		return tasks.get(id);
	}
}
