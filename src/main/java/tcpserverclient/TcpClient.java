package tcpserverclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * A TCP connection to one server. Each packet goes as a 4-byte length N, then the N bytes of
 * seal([int id][short type][payload]); one thread reads incoming packets into a
 * queue and one writes the queued outgoing ones.
 */
public class TcpClient {
	public static enum PacketStatus {
		PENDING,
		COMPLETED,
		ERROR
	}

	public static class Header {
		public int id;
		public short type;
	}

	public static class Packet {
		public final Header header = new Header();
		public final byte[] data;

		public Packet(int id, short type, byte[] data) {
			header.id = id;
			header.type = type;
			this.data = data;
		}
	}

	protected static final int CONNECT_TIMEOUT_ms = 1000;

	protected final String serverDomain;
	protected final InetAddress serverIp;
	protected final int serverPort;

	protected Socket socket = null;
	protected Thread reader = null;
	protected Thread writer = null;
	protected boolean connected = false;
	protected boolean broken = false;
	/**
	 * Kept across connections, so a late response never matches a newer request.
	 */
	protected int lastPacketId = 0;

	protected final Queue<Packet> txQueue = new ArrayDeque<>();
	protected final Map<Integer, PacketStatus> txStatus = new HashMap<>();
	protected final Queue<Packet> rxQueue = new ArrayDeque<>();

	/**
	 * The domain is resolved again at each connect().
	 */
	public TcpClient(String serverDomain, int serverPort) {
		this.serverDomain = serverDomain;
		this.serverIp = null;
		this.serverPort = serverPort;
	}

	public TcpClient(byte[] serverIp, int serverPort) {
		this(toInetAddress(serverIp), serverPort);
	}

	public TcpClient(InetAddress serverIp, int serverPort) {
		this.serverDomain = null;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
	}

	private static InetAddress toInetAddress(byte[] serverIp) {
		try {
			return InetAddress.getByAddress(serverIp);
		} catch (UnknownHostException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Returns false when the server can't be reached.
	 */
	public boolean connect() {
		Socket newSocket = new Socket();
		DataInputStream in;
		DataOutputStream out;
		try {
			InetAddress address = (serverDomain != null) ? InetAddress.getByName(serverDomain) : serverIp;
			newSocket.connect(new InetSocketAddress(address, serverPort), CONNECT_TIMEOUT_ms);
			in = new DataInputStream(new BufferedInputStream(newSocket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(newSocket.getOutputStream()));
		} catch (IOException ex) {
			return false;
		}

		synchronized (this) {
			socket = newSocket;
			connected = true;
			broken = false;
		}
		reader = new Thread(() -> readLoop(in), "TcpClient reader");
		writer = new Thread(() -> writeLoop(out), "TcpClient writer");
		reader.start();
		writer.start();
		return true;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	/**
	 * True once reading or writing met the end of the stream or an error.
	 */
	public synchronized boolean isBroken() {
		return broken;
	}

	/**
	 * Closes the socket, waits for both threads to end, and forgets all queued packets and
	 * statuses.
	 */
	public void disconnect() {
		synchronized (this) {
			connected = false;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex) {
					System.out.println(ex);
				}
				socket = null;
			}
			notifyAll();
		}

		for (Thread thread : new Thread[] { reader, writer }) {
			if (thread != null) {
				try {
					thread.join();
				} catch (InterruptedException ex) {
					System.out.println(ex);
				}
			}
		}

		synchronized (this) {
			txQueue.clear();
			txStatus.clear();
			rxQueue.clear();
		}
	}

	/**
	 * Queues the packet and returns its id, never 0; returns 0 when not connected or broken.
	 * data may be null for no payload.
	 */
	public synchronized int send(short type, byte[] data) {
		if (!connected || broken) {
			return 0;
		}
		if (++lastPacketId == 0) {
			lastPacketId = 1;
		}
		txQueue.add(new Packet(lastPacketId, type, data));
		txStatus.put(lastPacketId, PacketStatus.PENDING);
		notifyAll();
		return lastPacketId;
	}

	/**
	 * An id that is not known, or no longer, answers ERROR.
	 */
	public synchronized PacketStatus getTxPacketStatus(int id) {
		return txStatus.getOrDefault(id, PacketStatus.ERROR);
	}

	/**
	 * Drops the packet if it is not written yet, and forgets its status.
	 */
	public synchronized void forceTxPacketFinish(int id) {
		txQueue.removeIf(packet -> packet.header.id == id);
		txStatus.remove(id);
	}

	public synchronized boolean isReceived() {
		return !rxQueue.isEmpty();
	}

	/**
	 * The oldest received packet, or null.
	 */
	public synchronized Packet popReceived() {
		return rxQueue.poll();
	}

	protected void readLoop(DataInputStream in) {
		try {
			while (true) {
				Packet packet = readPacket(in);
				synchronized (this) {
					rxQueue.add(packet);
				}
			}
		} catch (Exception ex) {
			synchronized (this) {
				broken = true;
			}
		}
	}

	protected void writeLoop(DataOutputStream out) {
		while (true) {
			Packet packet;
			synchronized (this) {
				while (connected && txQueue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException ex) {
						return;
					}
				}
				if (!connected) {
					return;
				}
				packet = txQueue.poll();
			}

			PacketStatus status = PacketStatus.COMPLETED;
			try {
				writePacket(out, packet);
			} catch (Exception ex) {
				status = PacketStatus.ERROR;
			}

			synchronized (this) {
				// A packet forced to finish meanwhile stays forgotten.
				txStatus.replace(packet.header.id, status);
				if (status == PacketStatus.ERROR) {
					broken = true;
					return;
				}
			}
		}
	}

	protected Packet readPacket(DataInputStream in) throws IOException, GeneralSecurityException {
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);

		ByteBuffer buffer = ByteBuffer.wrap(open(frame));
		int id = buffer.getInt();
		short type = buffer.getShort();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		return new Packet(id, type, data);
	}

	protected void writePacket(DataOutputStream out, Packet packet) throws IOException, GeneralSecurityException {
		byte[] data = (packet.data != null) ? packet.data : new byte[0];
		byte[] frame = seal(ByteBuffer.allocate(6 + data.length)
				.putInt(packet.header.id)
				.putShort(packet.header.type)
				.put(data)
				.array());

		out.writeInt(frame.length);
		out.write(frame);
		out.flush();
	}

	/**
	 * Turns a plain frame into the bytes sent; plain here.
	 */
	protected byte[] seal(byte[] frame) throws GeneralSecurityException {
		return frame;
	}

	/**
	 * Turns the bytes received back into a plain frame; plain here.
	 */
	protected byte[] open(byte[] frame) throws GeneralSecurityException {
		return frame;
	}
}
