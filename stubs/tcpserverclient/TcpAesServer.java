package tcpserverclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import network.PacketType;

/**
 * Stand-in for the real server, which is not part of this project. It reads packets with
 * TcpAesClient's own framing and cipher, answers HEARTBEAT with HEARTBEAT_ACK and every other
 * request with the same type and payload, each under the request's id.
 * Usage: TcpAesServer PORT
 */
public class TcpAesServer
implements Closeable {
	protected final ServerSocket serverSocket;
	protected final List<Socket> connections = new ArrayList<>();
	protected final TcpClient codec = new TcpAesClient(InetAddress.getLoopbackAddress(), 0);

	public TcpAesServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		new Thread(this::acceptLoop, "TcpAesServer").start();
	}

	protected void acceptLoop() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				synchronized (connections) {
					connections.add(socket);
				}
				new Thread(() -> serve(socket), "TcpAesServer connection").start();
			}
		} catch (IOException ex) {
			// The server socket was closed.
		}
	}

	protected void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				TcpClient.Packet request = codec.readPacket(in);
				System.out.println("packet id " + request.header.id + " type " + request.header.type + " payload " + request.data.length);

				short type = request.header.type;
				if (type == PacketType.HEARTBEAT.getShort()) {
					type = PacketType.HEARTBEAT_ACK.getShort();
				}
				codec.writePacket(out, new TcpClient.Packet(request.header.id, type, request.data));
			}
		} catch (Exception ex) {
			close(socket);
		}
	}

	/**
	 * Stops listening and closes every connection, so clients see the drop.
	 */
	@Override
	public void close() {
		close(serverSocket);
		synchronized (connections) {
			connections.forEach(TcpAesServer::close);
			connections.clear();
		}
	}

	protected static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}

	public static void main(String[] args) throws IOException {
		new TcpAesServer(Integer.parseInt(args[0]));
	}
}
