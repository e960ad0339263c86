import java.nio.charset.StandardCharsets;

import network.NetworkService;

/**
 * Does a caller's part: queues one echo task a text, polls each through the JsTaskMonitor
 * queries until it ends or 15 s have passed, prints what it reached, and stops the service.
 * Usage: NetworkServiceExample HOST PORT TEXT...
 */
public class NetworkServiceExample {
	protected static final short ECHO_REQUEST = 16;
	protected static final long WAIT_ms = 15000;

	public static void main(String[] args) throws InterruptedException {
		NetworkService service = new NetworkService(args[0], Integer.parseInt(args[1]));
		service.start();

		int[] taskIds = new int[args.length - 2];
		for (int i = 0; i < taskIds.length; i++) {
			String text = args[i + 2];
			taskIds[i] = service.startTask(text, ECHO_REQUEST, text.getBytes(StandardCharsets.UTF_8), ECHO_REQUEST);
		}

		long deadline_ms = System.currentTimeMillis() + WAIT_ms;
		for (int taskId : taskIds) {
			while (!isEnded(service.getTaskStatus(taskId)) && System.currentTimeMillis() < deadline_ms) {
				Thread.sleep(50);
			}

			byte[] result = service.getTaskResult(taskId);
			System.out.println("task " + taskId + " " + service.getTaskName(taskId)
					+ ": " + service.getTaskStatus(taskId) + " / " + service.getTaskError(taskId)
					+ ", progress " + service.getTaskProgress(taskId)
					+ ", result " + ((result != null) ? new String(result, StandardCharsets.UTF_8) : "none"));
		}

		service.stop();
	}

	protected static boolean isEnded(String status) {
		return status.equals(NetworkService.Status.SUCCEED.toString()) || status.equals(NetworkService.Status.FAILED.toString());
	}
}
