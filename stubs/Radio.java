/*
 * Stand-in for the radio around the phone, not part of the app. Robolectric's BluetoothAdapter
 * only sets a flag on startDiscovery(), so this plays the Bluetooth devices in range: once a
 * discovery has started, it announces each of them and then the end of the discovery. The Wi-Fi
 * networks in range go to Robolectric's WifiManager, whose startScan() reports them.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Radio {
	private final Map<String, String> devices = new LinkedHashMap<String, String>();

	/** Puts a Bluetooth device in range; Android wants the address in upper case. */
	public void putDevice(String name, String address) {
		devices.put(address, name);
	}

	public void removeDevice(String address) {
		devices.remove(address);
	}

	/** Puts Wi-Fi networks with these SSIDs in range. */
	public void putNetworks(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			// Only SSID is set, and the other fields keep their defaults, unlike scan results from
			// Android, which also carry BSSID, signal level and frequency.
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			results.add(result);
		}
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(results);
	}

	/**
	 * Waits up to 5 s for a discovery to start, then answers it and lets the main looper deliver
	 * the answer. Returns false when no discovery started.
	 */
	public boolean answerDiscovery() throws InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (int i = 0; i < 500 && !adapter.isDiscovering(); i++)
			Thread.sleep(10);
		if (!adapter.isDiscovering())
			return false;
		Context context = RuntimeEnvironment.getApplication();
		for (Map.Entry<String, String> device : devices.entrySet()) {
			BluetoothDevice found = adapter.getRemoteDevice(device.getKey());
			shadowOf(found).setName(device.getValue());
			// Each ACTION_FOUND carries only EXTRA_DEVICE, and no ACTION_DISCOVERY_STARTED is sent
			// first, unlike Android, which also puts EXTRA_CLASS in it and announces the start.
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		adapter.cancelDiscovery();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}
}
