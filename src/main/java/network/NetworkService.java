/*
 * Keeps one TCP client (built as a TcpAesClient) connected to a server and runs queued
 * request/response tasks over it one at a time, driven by repeated calls to process(). Callers
 * queue work with the public startTask and get back a task id, then poll progress, status, error
 * and result by that id. Each process() call moves a state machine: reconnect when down, queue a
 * heartbeat when idle too long, send the next task's request, wait for the packet to finish
 * sending, wait for a response with matching id and type, then finish the task. init() must run
 * first, because no case handles State.NONE.
 */
package network;

import appcore.DateTime;
import appcore.LineTasker;
import appcore.PeriodicProcess;
import appcore.TdService;

import java.net.InetAddress;

import jsbridges.JsTaskMonitor;

import tcpserverclient.TcpAesClient;
import tcpserverclient.TcpClient;

public class NetworkService 
extends PeriodicProcess
implements TdService, JsTaskMonitor {
	public static enum State {
		NONE,
        DISCONNECTED,
        CONNECTED,
        CHECKING_TASKS_QUEUE,
		STARTING_PROCESS,
        ONGOING_PROCESS_REQUESTING,
		ONGOING_PROCESS_WAITING_FOR_RESPONSE,
        FINISHING_PROCESS,
		EXECUTING_SAFE_TIME
	}

	/**
	 * FINISHING_SUCCEED and FINISHING_FAILED mark a task that is still the ongoing one in tasker;
	 * the FINISHING_PROCESS state turns them into SUCCEED or FAILED once the task is removed.
	 */
	public static enum Status {
		IDLE,
		PROCESSING,
		FINISHING_SUCCEED,
		FINISHING_FAILED,
		SUCCEED,
		FAILED,
	}

	public static enum Error {
		NONE,
		TIMEOUT,
		UNSUPPORTED,
		STARTING_ERROR,
	}

	protected static final String SERVICE_NAME = "NETWORK_SERVICE";
	
	/**
	 * When false, the DISCONNECTED state does nothing, so the service stays disconnected.
	 */
	protected boolean autoconnectEnabled = true;
	/**
	 * Blocking sleep inside process() after a failed connect, so each call makes at most one
	 * attempt per second.
	 */
	protected static final long RECONNECTION_PERIOD_ms = 1000;

	protected TcpClient tcpClient = null;

	protected NetworkService.State state = NetworkService.State.NONE;

	protected boolean connected = false;
	/**
	 * True from the moment a task is picked until it finishes; every path that returns to
	 * CONNECTED clears it.
	 */
	protected boolean busy = false;

  /**
   * Given to every task built by both startTask and startHeartbeating while
   * defaultProcessingTimeoutEnabled is true; otherwise they get 0, which means no deadline.
   */
  protected static final long DEFAULT_PROCESSING_TIMEOUT_ms = 10000;
	protected boolean defaultProcessingTimeoutEnabled = true;

	protected boolean timeoutEnabled = false;
	protected boolean timeouted = false;
	/**
	 * Absolute deadline, unlike the task's timeout_ms, which is a duration: a 10000 ms task
	 * started at timestamp 5000 gets a deadline of 15000.
	 */
	protected long timeout_ms = 0;

	protected static final long HEARTBEAT_PERIOD_ms = 10000;
	/**
	 * Starts at 0, so once the timestamp passes 10000 ms the first idle pass after connecting
	 * queues a heartbeat at once.
	 */
	protected long heartbeatTimestamp_ms = 0;
	protected boolean heartbeatEnabled = true;

	/**
	 * Shared between the thread calling process() and callers adding or querying tasks; process()
	 * locks it around each access.
	 */
	protected final LineTasker tasker = new LineTasker();

	/**
	 * Id returned by send for the ongoing request; 0 means the send failed, and a response must
	 * carry this id to be accepted.
	 */
	protected int requestPacketId = 0;


	public NetworkService(String serverDomain, int serverPort) {
		super(SERVICE_NAME);
		TdService.registerService(SERVICE_NAME, this);
		
		tcpClient = new TcpAesClient(serverDomain, serverPort);
	}

	public NetworkService(byte[] serverIp, int serverPort) {
		super(SERVICE_NAME);
		TdService.registerService(SERVICE_NAME, this);
		
		tcpClient = new TcpAesClient(serverIp, serverPort);
	}

	public NetworkService(InetAddress serverIp, int serverPort) {
		super(SERVICE_NAME);
		TdService.registerService(SERVICE_NAME, this);

		tcpClient = new TcpAesClient(serverIp, serverPort);
	}

	/**
	 * Called only after the request was sent, so the deadline counts from the send and not from
	 * queueing.
	 */
	protected void startTask(TaskBase _task) {
		_task.status = Status.PROCESSING;
		_task.error = Error.NONE;

		timeouted = false;

		if (_task.timeout_ms > 0) {
			timeout_ms = DateTime.getTimestamp_ms() + _task.timeout_ms;
			timeoutEnabled = true;
		} else {
			timeoutEnabled = false;
		}
	}

	protected void finishTask(TaskBase _task, Status _status, Error _error) {
		finishTask(_task, _status, _error, null);
	}

	protected void finishTask(TaskBase _task, Status _status, Error _error, byte[] resultData) {
		_task.status = _status;
		_task.error = _error;

		finishTask(_task);
	}

	/**
	 * Progress becomes 1 for success and failure alike; internal tasks such as heartbeats go on to
	 * finishInternalTask, which is empty here and can be overridden.
	 */
	protected void finishTask(TaskBase _task) {
		_task.progress = 1;
		if (_task.internal) {
			finishInternalTask(_task);
		}
	}

	protected void finishInternalTask(TaskBase _task) {
	}

	@Override
	protected void init() {
		state = State.DISCONNECTED;
	}

	// State machine; several states deliberately fall through to the next one
	@Override
	protected void process() {
		switch (state) {
		case DISCONNECTED:
			if (autoconnectEnabled) {
				connected = tcpClient.connect();
				// A failed connect leaves state DISCONNECTED, so the next call tries again after
				// this sleep.
				if (connected) {
					state = State.CONNECTED;
				} else {
					try {
						Thread.sleep(RECONNECTION_PERIOD_ms);
					} catch (InterruptedException ex) {
						System.out.println(ex);
					}
				}
			}
			break;
		case CONNECTED: {
			connected = tcpClient.isConnected();
			// A dropped or broken client is disconnected before the next DISCONNECTED pass
			// reconnects it.
			if (!connected || tcpClient.isBroken()) {
				tcpClient.disconnect();
				state = State.DISCONNECTED;
				break;
			}
			state = State.CHECKING_TASKS_QUEUE;
		}
		case CHECKING_TASKS_QUEUE: {
			boolean queueIsEmpty;

			synchronized (tasker) {
				queueIsEmpty = !tasker.hasPending();
			}

			if (queueIsEmpty) {
				if (heartbeatEnabled) {
					// Example: last heartbeat at 20000, now 30001 > 30000, so a heartbeat task is
					// queued and the code falls through to STARTING_PROCESS, sending it in this
					// same call.
					if (DateTime.getTimestamp_ms() > (heartbeatTimestamp_ms + HEARTBEAT_PERIOD_ms)) {
						startHeartbeating();
						heartbeatTimestamp_ms = DateTime.getTimestamp_ms();
					} else {
						// Nothing to send: returning to CONNECTED makes the next call check the
						// link again before the queue.
						state = State.CONNECTED;
						busy = false;
						break;
					}
				} else {
					state = State.CONNECTED;
					busy = false;
					break;
				}
			}

			state = State.STARTING_PROCESS;
			busy = true;
		}
		case STARTING_PROCESS: {
			TaskBase task;
			short request;

			synchronized (tasker) {
				// The queue is non-empty here, either as checked above or because a heartbeat was
				// just added.
				tasker.startNext();
				task = (TaskBase)tasker.getOngoing();
			}

			request = task.getRequest();

			// A task with no request type fails with UNSUPPORTED without anything being sent.
			if (request != PacketType.NONE.getShort()) {
				requestPacketId = tcpClient.send(request, task.getRequestData());

				if (requestPacketId != 0) {
					startTask(task);
					state = State.ONGOING_PROCESS_REQUESTING;
				} else {
					// The task leaves tasker before finishTask, so it is already counted as
					// finished when its status is set.
					synchronized (tasker) {
						tasker.finishOngoing();
					}
					finishTask(task, Status.FAILED, Error.STARTING_ERROR, null);
					busy = false;
					state = State.CONNECTED;
				}
			} else {
				synchronized (tasker) {
					tasker.finishOngoing();
				}
				finishTask(task, Status.FAILED, Error.UNSUPPORTED, null);
				busy = false;
				state = State.CONNECTED;
			}
			break;
		}
		case ONGOING_PROCESS_REQUESTING: {
			TaskBase task;
			
			synchronized (tasker) {
				task = (TaskBase)tasker.getOngoing();
			}

			TcpClient.PacketStatus txStatus = tcpClient.getTxPacketStatus(requestPacketId);
			
			// The deadline is tested before the send status. There is no break after the timeout,
			// so control runs through the waiting block, whose deadline test sets the same timeout
			// marks, and then into FINISHING_PROCESS in this call.
			if (txStatus != TcpClient.PacketStatus.COMPLETED && timeoutEnabled && (timeout_ms < DateTime.getTimestamp_ms())) {
				timeouted = true;
				
				task.status = Status.FINISHING_FAILED;
				task.error = Error.TIMEOUT;
				state = State.FINISHING_PROCESS;

				tcpClient.forceTxPacketFinish(requestPacketId);
			} else if (txStatus == TcpClient.PacketStatus.ERROR) {
				task.status = Status.FINISHING_FAILED;
				task.error = Error.STARTING_ERROR;
				state = State.FINISHING_PROCESS;
				// A send error is finished on the next call.
				break;
			} else if (txStatus == TcpClient.PacketStatus.COMPLETED) {
				// Sent completely: falls through to look for the response in the same call.
				state = State.ONGOING_PROCESS_WAITING_FOR_RESPONSE;
			} else {
				// Still sending: checked again on the next call.
				break;
			}
		}
		case ONGOING_PROCESS_WAITING_FOR_RESPONSE: {
			TaskBase task;
			
			synchronized (tasker) {
				task = (TaskBase)tasker.getOngoing();
			}

			if (timeoutEnabled && timeout_ms < DateTime.getTimestamp_ms()) {
				timeouted = true;

				task.status = Status.FINISHING_FAILED;
				task.error = Error.TIMEOUT;
				state = State.FINISHING_PROCESS;
			} else if (tcpClient.isReceived()) {
				// If the id or type differs from the request, the popped packet is not used and
				// the task keeps waiting until a match or the deadline.
				TcpClient.Packet packet = tcpClient.popReceived();

				if (packet.header.id == requestPacketId &&
						packet.header.type == task.getExpectedResponse()) {
					task.setResultData(packet.data);
					task.status = Status.FINISHING_SUCCEED;
					task.error = Error.NONE;
				} else {
					break;
				}

				state = State.FINISHING_PROCESS;
			} else {
				break;
			}
		}
		case FINISHING_PROCESS: {
			TaskBase task;
			synchronized (tasker) {
				task = (TaskBase)tasker.getOngoing();
				tasker.finishOngoing();
			}

			// A status other than the two FINISHING values is left as it is.
			if (task.status == Status.FINISHING_FAILED) {
				task.status = Status.FAILED;
			} else if (task.status == Status.FINISHING_SUCCEED) {
				task.status = Status.SUCCEED;
			}

			finishTask(task);

			busy = false;
			state = State.CONNECTED;

			break;
		}
		}
	}

	@Override
	protected void deinit() {
		if (tcpClient != null) {
			tcpClient.disconnect();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isBusy() {
		return busy;
	}

	@Override
	public synchronized boolean hasTask(int taskId) {
		return tasker.has(taskId);
	}

	@Override
	public synchronized float getTaskProgress(int taskId) {
		TaskBase task = (TaskBase)tasker.get(taskId);
			
		if (task != null) {
			return task.progress;
		}

		return 0;
	}

	/**
	 * Reports the ongoing task only when a caller queued it; while a heartbeat runs or nothing
	 * runs, the last finished task's progress is reported.
	 */
	public synchronized float getTaskProgress() {
		TaskBase activeTask = (TaskBase)tasker.getOngoing();

		if (activeTask != null && !activeTask.internal) {
			return activeTask.progress;
		} else {
			TaskBase lastFinishedTask = (TaskBase)tasker.getLastFinished();

			if (lastFinishedTask != null) {
				return lastFinishedTask.progress;
			}
		}

		return 0;
	}

	@Override
	public synchronized String getTaskName(int taskId) {
		TaskBase task = (TaskBase)tasker.get(taskId);
			
		if (task != null) {
			return task.getName();
		}

		return "NONE";
	}

	@Override
	public synchronized String getTaskStatus(int taskId) {
		synchronized (tasker) {
			TaskBase task = (TaskBase)tasker.get(taskId);
		
			if (task != null) {
				return task.getStatus();
			}
		}
		
		// An unknown id reads as FAILED.
		return Status.FAILED.toString();
	}

	@Override
	public synchronized String getTaskError(int taskId) {
		TaskBase task = (TaskBase)tasker.get(taskId);

		if (task != null) {
			return task.getError();
		}

		// An unknown id reads as no error.
		return Error.NONE.toString();
	}

	@Override
	public synchronized byte[] getTaskResult(int taskId) {
		TaskBase task = (TaskBase)tasker.get(taskId);

		if (task != null) {
			return task.getResultData();
		}

		return null;
	}

	/**
	 * Marked internal so finishTask hands it to finishInternalTask and getTaskProgress() skips it
	 * while ongoing; its response must be HEARTBEAT_ACK.
	 */
	protected synchronized int startHeartbeating() {
    long taskTimeout_ms = 0;
		if (defaultProcessingTimeoutEnabled) {
			taskTimeout_ms = DEFAULT_PROCESSING_TIMEOUT_ms;
		}

		Task task = new Task("HEARTBEATING",
        PacketType.HEARTBEAT.getShort(),
        null,
        PacketType.HEARTBEAT_ACK.getShort(),
        taskTimeout_ms);
		
		task.internal = true;
		tasker.add(task);
		return task.id;
	}

	/**
	 * Queues a caller task, not internal, and returns its id for the query methods; it runs when
	 * process() reaches it in the queue.
	 */
	public int startTask(String name, short request, byte[] requestData, short expectedResponse) {
    long taskTimeout_ms = 0;
		if (defaultProcessingTimeoutEnabled) {
			taskTimeout_ms = DEFAULT_PROCESSING_TIMEOUT_ms;
		}

		Task task = new Task(name, request, requestData, expectedResponse, taskTimeout_ms);
		tasker.add(task);
		return task.id;
	}

}
