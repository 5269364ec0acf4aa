// Stand-in for the desktop receiver, another program that is not to be had here. It listens on
// the given TCP port, announces itself once a second by UDP to this machine's loopback port
// 48059, and decrypts and prints each message that the app sends.
// Run: java stubs/receiver/desktop/DesktopReceiver.java <key as typed in the app> [port, 8083]

package desktop;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesktopReceiver {
	public static void main(String[] args) throws Exception {
		String key = args[0];
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8083;
		ServerSocket server = new ServerSocket(port);
		byte[] welcome = ("BBNotifierWelcome:" + port + ":" + InetAddress.getLocalHost().getHostName())
				.getBytes(StandardCharsets.UTF_8);
		Thread announcer = new Thread(() -> {
			try (DatagramSocket udp = new DatagramSocket()) {
				while (true) {
					udp.send(new DatagramPacket(welcome, welcome.length, InetAddress.getLoopbackAddress(), 48059));
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		announcer.setDaemon(true);
		announcer.start();
		System.out.println("Listening on port " + port);
		while (true) {
			try (Socket socket = server.accept()) {
				String[] fields = read(socket, key).split("\n", -1);
				System.out.println("type: " + fields[1]);
				System.out.println("number: " + fields[2]);
				System.out.println("name: " + fields[3]);
				System.out.println("text: " + fields[4]);
				if (!fields[5].isEmpty())
					System.out.println("icon: " + Base64.getDecoder().decode(fields[5]).length + " bytes");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Reads one message: a 4-byte little-endian length, then the IV and the ciphertext. */
	public static String read(Socket socket, String key) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[4];
		in.readFully(header);
		int length = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16 | (header[3] & 0xff) << 24;
		byte[] data = new byte[length];
		in.readFully(data);
		// The app keeps the key without its dashes and Base64-decodes it; 22 characters give 16 bytes.
		byte[] aesKey = Base64.getDecoder().decode(key.replace("-", ""));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, length - 16), StandardCharsets.UTF_8);
	}
}
