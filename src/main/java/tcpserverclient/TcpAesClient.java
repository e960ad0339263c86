/*
 * Encrypts each frame on its way out and decrypts it on its way in, by overriding TcpClient's seal
 * and open hooks, so framing, ids and threads stay in TcpClient. A sealed frame is the 16-byte IV
 * followed by the ciphertext. open reads the IV back from that prefix, so each frame decrypts
 * without state carried from earlier frames.
 */
package tcpserverclient;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TcpClient whose frames go encrypted with AES/CBC/PKCS5Padding under a 128-bit key shared with
 * the server, a fresh random 16-byte IV in front of each ciphertext.
 */
public class TcpAesClient
extends TcpClient {
	protected static final SecretKeySpec KEY = new SecretKeySpec("tdNetworkAesKey1".getBytes(StandardCharsets.US_ASCII), "AES");
	protected static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	protected static final int IV_LENGTH = 16;

	/**
	 * One generator per client, drawn once for each sealed frame.
	 */
	protected final SecureRandom random = new SecureRandom();

	public TcpAesClient(String serverDomain, int serverPort) {
		super(serverDomain, serverPort);
	}

	public TcpAesClient(byte[] serverIp, int serverPort) {
		super(serverIp, serverPort);
	}

	public TcpAesClient(InetAddress serverIp, int serverPort) {
		super(serverIp, serverPort);
	}

	@Override
	protected byte[] seal(byte[] frame) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
		// The copy puts the IV in front and leaves room for the ciphertext after it. For example,
		// a 9-byte frame (4-byte id, 2-byte type, "two") pads to 16 bytes, so sealed is 32 bytes.
		byte[] sealed = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(frame.length));
		cipher.doFinal(frame, 0, frame.length, sealed, IV_LENGTH);
		return sealed;
	}

	@Override
	protected byte[] open(byte[] sealed) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Wrong padding makes doFinal throw, and readLoop then marks the connection broken.
		cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(sealed, 0, IV_LENGTH));
		return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
	}
}
