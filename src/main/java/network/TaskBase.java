/*
 * Adds to appcore.Task the progress, timeout duration, status and error that NetworkService keeps
 * per task, and declares the accessors its state machine calls.
 */
package network;

public 
abstract class TaskBase
extends appcore.Task {

	/**
	 * Stays 0 until finishTask sets it to 1.
	 */
	public float progress = 0;
	/**
	 * Duration in milliseconds; 0 means no deadline is armed.
	 */
	public long timeout_ms = 0;
	
	public NetworkService.Status status = NetworkService.Status.IDLE;
	public NetworkService.Error error = NetworkService.Error.NONE;

	public abstract String getName();

	public abstract short getRequest();
	public abstract byte[] getRequestData();
	public abstract short getExpectedResponse();
	public abstract byte[] getResultData();
	public abstract void setResultData(byte[] resultData);

	public String getStatus() {
		return status.toString();
	}
	
	public String getError() {
		return error.toString();
	}
	
}
