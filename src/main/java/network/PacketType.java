package network;

public enum PacketType {
	NONE(0),
	HEARTBEAT(1),
	HEARTBEAT_ACK(2);

	private final short code;

	PacketType(int code) {
		this.code = (short)code;
	}

	/**
	 * The code sent as the packet type on the wire.
	 */
	public short getShort() {
		return code;
	}
}
