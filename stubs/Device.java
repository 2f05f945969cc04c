/*
 * Stand-in for the device being set up, not part of the app. It sits on the far end of the RFCOMM
 * serial socket that Robolectric shares between all devices, and answers the /form/ commands that
 * BluetoothCfgActivity sends, from its own admin password, its UID and the Wi-Fi networks that it
 * can join. It hangs up when the phone closes the socket.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Device extends Thread {
	public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	private final BluetoothSocket socket;
	private final String password;
	private final String uid;
	private final Map<String, String> networks = new HashMap<String, String>();
	/** Each request as received: its first line, then the credentials that it gave. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private Map<String, String> joining = new HashMap<String, String>();
	private int busyReplies;

	public Device(String address, String password, String uid) throws IOException {
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
		this.password = password;
		this.uid = uid;
		setDaemon(true);
	}

	/** A network that the device can join with this key. */
	public void putNetwork(String ssid, String key) {
		networks.put(ssid, key);
	}

	@Override
	public void run() {
		// The phone writes from short-lived threads, so this waits on available() rather than in
		// read(), which gives up once the writing thread has ended.
		PipedInputStream in = shadowOf(socket).getOutputStreamSink();
		PipedOutputStream out = shadowOf(socket).getInputStreamFeeder();
		StringBuilder received = new StringBuilder();
		boolean connected = false;
		try {
			while (!connected || socket.isConnected()) {
				connected |= socket.isConnected();
				int n = in.available();
				if (n == 0) {
					sleep(10);
					continue;
				}
				byte[] buf = new byte[n];
				received.append(new String(buf, 0, in.read(buf)));
				int end = received.indexOf("\r\n\r\n");
				if (end >= 0) {
					reply(out, answer(received.substring(0, end)));
					received.delete(0, end + 4);
				}
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("Device: " + e);
		}
	}

	/** Writes the reply in one write, retrying while the phone's next reading thread is not yet reading. */
	private void reply(PipedOutputStream out, String reply) throws IOException, InterruptedException {
		for (int tries = 1; ; tries++) {
			try {
				out.write(reply.getBytes());
				out.flush();
				return;
			} catch (IOException e) {
				if (tries == 100)
					throw e;
				sleep(10);
			}
		}
	}

	private String answer(String request) {
		String[] lines = request.split("\r\n");
		String credentials = lines.length > 1 && lines[1].startsWith("Basic ") ? new String(Base64.getMimeDecoder().decode(lines[1].substring(6))) : "";
		requests.add(lines[0] + " " + credentials);
		if (!credentials.equals("admin:" + password))
			return "200 PassWrong\n\n";
		String[] commandQuery = lines[0].replaceFirst("^GET /form/", "").split("\\?", 2);
		switch (commandQuery[0]) {
			case "getP2p":
				return "000 Success\nUID=" + uid + "\n\n";
			case "wirelessSetupStart":
				joining = new HashMap<String, String>();
				for (String pair : commandQuery.length > 1 ? commandQuery[1].split("&") : new String[0]) {
					String[] keyValue = pair.split("=", 2);
					joining.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
				}
				busyReplies = 1;
				return "000 Success\n\n";
			case "getWirelessSetupResult":
				if (busyReplies > 0) {
					busyReplies--;
					return "101 Busy\n\n";
				}
				String key = networks.get(joining.get("SSID"));
				return key != null && key.equals(joining.get("KEY")) ? "000 Success\n\n" : "100 Fail\n\n";
			default:
				return "100 Fail\n\n";
		}
	}
}
