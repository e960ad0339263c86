/*
 * Holds one network task's name, request type, request payload, expected response type and
 * received result, returned through the accessors that NetworkService.process() uses to send the
 * request and match the reply. Constructors chain to Task(String); those without a timeout leave
 * timeout_ms at 0, meaning no deadline.
 */
package network;

public class Task
extends TaskBase {
	
	public String name;
	
	public short request = 0;
	public byte[] requestData = null;

	public short expectedResponse = 0;
	/**
	 * Set by setResultData when a matching response arrives; stays null for failed tasks.
	 */
	public byte[] resultData = null;
	

	public Task(String name) {
		this.name = name;
	}

	/**
	 * Leaves requestData null, so the request is sent with no payload.
	 */
	public Task(String name, short request, short expectedResponse, long timeout_ms) {
		this(name);
		this.request = request;
		this.expectedResponse = expectedResponse;
		this.timeout_ms = timeout_ms;
	}

	public Task(String name, short request, byte[] requestData, short expectedResponse) {
		this(name);
		this.request = request;
		this.expectedResponse = expectedResponse;
		this.requestData = requestData;
	}

	public Task(String name, short request, byte[] requestData, short expectedResponse, long timeout_ms) {
		this(name, request, requestData, expectedResponse);
		this.timeout_ms = timeout_ms;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public short getRequest() {
		return request;
	}

	@Override
	public byte[] getRequestData() {
		return requestData;
	}

	@Override
	public short getExpectedResponse() {
		return expectedResponse;
	}

	@Override
	public byte[] getResultData() {
		return resultData;
	}

	@Override
	public void setResultData(byte[] resultData) {
		this.resultData = resultData;
	}

}
