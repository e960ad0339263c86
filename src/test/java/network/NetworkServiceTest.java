/*
 * Runs NetworkService on a fresh free loopback port in each test. The far end is a TcpAesServer,
 * or a bare ServerSocket when a test must read raw bytes or stall a write. Tests poll service
 * state through await and compare the status and error strings from the task queries. tearDown
 * stops the service and closes any server a test opened.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import appcore.TdService;
import tcpserverclient.TcpAesServer;

/**
 * Runs NetworkService against the stand-in server, or a plain socket, on 127.0.0.1.
 */
public class NetworkServiceTest {
	static final short ECHO = 7;

	int port;
	TcpAesServer server = null;
	NetworkService service;

	@Before
	public void setUp() throws Exception {
		// Binding port 0 picks a free port, and closing the socket leaves that port for the server
		// each test opens later.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The service is created but not started, so a test can queue tasks or open a listener
		// before start().
		service = new NetworkService("127.0.0.1", port);
	}

	@After
	public void tearDown() {
		service.stop();
		if (server != null) {
			server.close();
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and fails the test with "timed out" after 20 s.
		long deadline_ms = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline_ms);
			Thread.sleep(10);
		}
	}

	boolean isEnded(int taskId) {
		String status = service.getTaskStatus(taskId);
		return status.equals("SUCCEED") || status.equals("FAILED");
	}

	int runTask(String text, short expectedResponse) throws InterruptedException {
		int taskId = service.startTask(text, ECHO, text.getBytes(StandardCharsets.UTF_8), expectedResponse);
		await(() -> isEnded(taskId));
		return taskId;
	}

	@Test
	public void connectsRegistersHeartbeatsAndStops() throws Exception {
		server = new TcpAesServer(port);
		service.start();
		// With no task queued by the test, the first task to finish is a heartbeat.
		await(() -> service.tasker.getLastFinished() != null);

		TaskBase heartbeat = (TaskBase)service.tasker.getLastFinished();
		assertTrue(service.isConnected());
		assertTrue(heartbeat.internal);
		assertEquals("SUCCEED", service.getTaskStatus(heartbeat.id));
		assertSame(service, TdService.services.get("NETWORK_SERVICE"));

		service.stop();
		assertFalse(service.tcpClient.isConnected());
	}

	@Test
	public void runsQueuedTasksInOrderWithTheirResults() throws Exception {
		server = new TcpAesServer(port);
		service.start();
		// first is not awaited: the tasker runs tasks in order, so first has ended by the time
		// second has.
		int first = service.startTask("first", ECHO, "one".getBytes(StandardCharsets.UTF_8), ECHO);
		int second = runTask("two", ECHO);

		assertEquals("SUCCEED", service.getTaskStatus(first));
		assertEquals("SUCCEED", service.getTaskStatus(second));
		assertEquals("one", new String(service.getTaskResult(first), StandardCharsets.UTF_8));
		assertEquals("two", new String(service.getTaskResult(second), StandardCharsets.UTF_8));
		assertEquals(1, service.getTaskProgress(second), 0);
		assertEquals(1, service.getTaskProgress(), 0);
	}

	@Test
	public void failsUnsupportedAndUnansweredRequests() throws Exception {
		server = new TcpAesServer(port);
		// Without heartbeats, the last finished task can only be one that this test queued.
		service.heartbeatEnabled = false;
		service.start();
		// Type NONE (0) with no payload is expected to end with UNSUPPORTED.
		int unsupported = service.startTask("none", PacketType.NONE.getShort(), null, ECHO);
		await(() -> isEnded(unsupported));
		assertEquals(unsupported, service.tasker.getLastFinished().id);
		// The server echoes type 7, but 8 is expected, so no answer matches and the task times
		// out.
		int unanswered = runTask("mismatch", (short)(ECHO + 1));

		assertEquals("FAILED", service.getTaskStatus(unsupported));
		assertEquals("UNSUPPORTED", service.getTaskError(unsupported));
		assertEquals("FAILED", service.getTaskStatus(unanswered));
		assertEquals("TIMEOUT", service.getTaskError(unanswered));
	}

	@Test
	public void answersQueriesForAnUnknownTask() {
		// No server is started here; -1 is never a task id because ids start at 1.
		service.start();
		assertFalse(service.hasTask(-1));
		assertEquals("NONE", service.getTaskName(-1));
		assertEquals("FAILED", service.getTaskStatus(-1));
		assertEquals("NONE", service.getTaskError(-1));
		assertEquals(0, service.getTaskProgress(-1), 0);
		assertNull(service.getTaskResult(-1));
	}

	@Test
	public void connectsWhenTheServerComesAndReconnectsAfterADrop() throws Exception {
		service.start();
		// Waits past the 1000 ms connect timeout, so that attempts fail while nothing listens.
		Thread.sleep(1500);
		assertFalse(service.isConnected());

		server = new TcpAesServer(port);
		await(() -> service.tasker.getLastFinished() != null);
		// Closing drops the open connection, and the service must notice the break.
		server.close();
		await(() -> !service.isConnected());

		server = new TcpAesServer(port);
		// A task after the server returns proves the service connected again.
		assertEquals("SUCCEED", service.getTaskStatus(runTask("again", ECHO)));
	}

	@Test
	public void sendsNoPayloadInClear() throws Exception {
		try (ServerSocket listener = new ServerSocket(port)) {
			service.startTask("secret", ECHO, "plain payload".getBytes(StandardCharsets.UTF_8), ECHO);
			service.start();
			try (Socket socket = listener.accept()) {
				socket.setSoTimeout(20000);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				// ISO_8859_1 maps each byte to one char, so this searches the frame byte for byte.
				assertFalse(new String(frame, StandardCharsets.ISO_8859_1).contains("plain payload"));
			}
		}
	}

	@Test
	public void failsATaskWhosePacketCannotBeWritten() throws Exception {
		try (ServerSocket listener = new ServerSocket(port)) {
			// 32 << 20 is 32 MiB, more than the socket buffers hold, so the write stalls while
			// nothing reads.
			int taskId = service.startTask("large", ECHO, new byte[32 << 20], ECHO);
			service.start();
			// Nothing is read, so the write cannot finish; closing with unread data resets it.
			try (Socket socket = listener.accept()) {
				// Waiting for PROCESSING makes the socket close mid-write.
				await(() -> service.getTaskStatus(taskId).equals("PROCESSING"));
			}
			await(() -> isEnded(taskId));

			assertEquals("FAILED", service.getTaskStatus(taskId));
			// The failed write is expected to be reported as STARTING_ERROR.
			assertEquals("STARTING_ERROR", service.getTaskError(taskId));
		}
	}
}
