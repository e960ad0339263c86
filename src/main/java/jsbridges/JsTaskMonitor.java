package jsbridges;

/**
 * The task queries a JavaScript bridge polls by task id.
 */
public interface JsTaskMonitor {
	boolean hasTask(int taskId);
	String getTaskName(int taskId);
	String getTaskStatus(int taskId);
	String getTaskError(int taskId);
	float getTaskProgress(int taskId);
	byte[] getTaskResult(int taskId);
}
