/*
 * Runs the Wi-Fi setup screen end to end under Robolectric. launch() picks a device on the scan
 * screen, types its admin password and starts BluetoothCfgActivity with the intent that the scan
 * screen asked to start. A Device thread answers the phone's requests over the shared RFCOMM
 * socket. Tests then idle the main looper through waitFor() until the list, a toast or the finish
 * appears, and they check the requests that Device recorded. The Device is started before the
 * activity is built, and socket faults are set before launch(), so both are in place when the
 * activity first connects.
 */
package com.lannovia.ExtendLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.Device;
import stubs.Radio;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCfgActivityTest {
	/**
	 * One remote device for everything: Radio announces it to the scan screen, Device opens its
	 * socket, and socket() reaches the same one.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final Radio radio = new Radio();
	private BluetoothScanActivity scan;
	private Intent started;
	private Device device;
	private BluetoothCfgActivity activity;
	private ListView networks;

	/** Chooses the device on the scan screen with this password, then starts the intent that it started. */
	private void launch(String password) throws Exception {
		// The networks put here go into the shadow WifiManager's scan results, and the setup
		// screen is expected to list them in this order.
		radio.putDevice("Lamp", ADDRESS);
		radio.putNetworks("Home", "Office");
		scan = Robolectric.buildActivity(BluetoothScanActivity.class).setup().windowFocusChanged(true).get();
		// answerDiscovery() waits for the scan screen to start a discovery and then reports this
		// one device, so row 0 exists for the click below.
		radio.answerDiscovery();
		((ListView) scan.findViewById(R.id.lstSearchResult)).performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtSSIDPass)).setText(password);
		dialog.findViewById(R.id.btnOK).performClick();
		// The scan screen starts the setup screen for a result, and this intent is kept so that
		// the result can be fed back later.
		started = shadowOf(scan).getNextStartedActivityForResult().intent;
		// Device accepts only the credentials admin:secret and answers getP2p with UID=UID-7; the
		// key holds a space, an ampersand and a hash, so the setup request has to escape them.
		device = new Device(ADDRESS, "secret", "UID-7");
		device.putNetwork("Office", "office key&#1");
		device.start();
		activity = Robolectric.buildActivity(BluetoothCfgActivity.class, started).setup().windowFocusChanged(true).get();
		networks = (ListView) activity.findViewById(R.id.lstWifiAP);
	}

	/** Idles the main looper until the condition holds, for at most 30 s. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 300 rounds of 100 ms give the 30 s limit; idle() runs whatever the activity's background
		// threads posted to the main thread, and without it the UI would never change.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Fails the test once the time is up instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	private void waitForToast(int text) throws InterruptedException {
		// Any toast ends the wait, and only the latest toast's text is compared with the string
		// resource.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getText(text).toString(), ShadowToast.getTextOfLatestToast());
	}

	private static BluetoothSocket socket() throws IOException {
		// Each call is expected to reach the same shadowed socket that the activity and Device
		// use, so settings made through it affect the activity's connection.
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(Device.SERIAL_PORT);
	}

	@Test
	public void queryListsTheNetworksInRange() throws Exception {
		launch("secret");
		// Checked straight after setup, before any reply has been handled.
		assertTrue(activity.mInProgressWindow.isShowing());
		waitFor(() -> networks.getAdapter() != null);
		// Device records the request line plus the decoded Basic credentials, so this shows that
		// the password typed on the scan screen came through.
		assertEquals("GET /form/getP2p admin:secret", device.requests.get(0));
		assertEquals(2, networks.getAdapter().getCount());
		assertEquals("Home", networks.getAdapter().getItem(0));
		assertEquals("Office", networks.getAdapter().getItem(1));
		assertFalse(activity.mInProgressWindow.isShowing());
	}

	@Test
	public void wrongPasswordIsToldAndListsNothing() throws Exception {
		// admin gives the credentials admin:admin, which Device rejects with 200 PassWrong, and
		// the activity must turn that reply into this toast.
		launch("admin");
		waitForToast(R.string.connstus_wrong_password);
		assertNull(networks.getAdapter());
		assertFalse(activity.mInProgressWindow.isShowing());
	}

	@Test
	public void failedConnectionIsToldAndLaterScansAreNotListed() throws Exception {
		// The connect exception makes the activity's connect fail before any request is sent.
		socket().close();
		shadowOf(socket()).setConnectException(new IOException("no answer"));
		launch("secret");
		waitForToast(R.string.connstus_connection_failed);
		// A scan broadcast that arrives after the failure must still leave the list empty; idle()
		// delivers it before the check.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(networks.getAdapter());
	}

	@Test
	public void deviceHangingUpIsTold() throws Exception {
		// With the feeder closed, the phone's reads hit end of stream and Device's writes throw;
		// reply() gives up after 100 tries of 10 ms, so no reply ever arrives.
		shadowOf(socket()).getInputStreamFeeder().close();
		launch("secret");
		waitForToast(R.string.connstus_connection_failed);
		assertFalse(activity.mInProgressWindow.isShowing());
	}

	private void join(String key) throws Exception {
		launch("secret");
		waitFor(() -> networks.getAdapter() != null);
		// Position 1 is Office, the only network that Device holds a key for.
		networks.performItemClick(null, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getText(R.string.txtWifiPassword), shadowOf(dialog).getTitle());
		assertEquals("Office", ((TextView) dialog.findViewById(R.id.txtSSIDsel)).getText().toString());
		((EditText) dialog.findViewById(R.id.edtSSIDPass)).setText(key);
		dialog.findViewById(R.id.btnOK).performClick();
		assertTrue(activity.mInProgressWindow.isShowing());
	}

	@Test
	public void networkWithItsKeyIsSetUpAndTheUidReturned() throws Exception {
		join("office key&#1");
		waitFor(activity::isFinishing);
		// The key arrives escaped as office%20key%26%231, with the space as %20, & as %26 and # as
		// %23, and Device's URLDecoder turns it back into the key it holds.
		assertEquals("GET /form/wirelessSetupStart?SSID=Office&KEY=office%20key%26%231 admin:secret", device.requests.get(1));
		// Index 3, not 2: Device answers the first getWirelessSetupResult with 101 Busy, so this
		// second poll shows that the activity asked again after Busy.
		assertEquals("GET /form/getWirelessSetupResult admin:secret", device.requests.get(3));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// dev_uid comes from the UID= line of the getP2p reply, and dev_pwd from the admin
		// password that the scan screen passed on.
		assertEquals("UID-7", result.getStringExtra("dev_uid"));
		assertEquals("secret", result.getStringExtra("dev_pwd"));
		// Feeds the setup result back into the scan screen, which must finish with the same
		// extras.
		shadowOf(scan).receiveResult(started, Activity.RESULT_OK, result);
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		assertEquals("UID-7", shadowOf(scan).getResultIntent().getStringExtra("dev_uid"));
		assertEquals("secret", shadowOf(scan).getResultIntent().getStringExtra("dev_pwd"));
	}

	@Test
	public void wrongKeyIsToldAndTheScreenStays() throws Exception {
		// guess differs from the Office key, so after its one Busy reply Device answers 100 Fail.
		join("guess");
		waitForToast(R.string.connstus_connection_failed);
		assertFalse(activity.isFinishing());
		assertFalse(activity.mInProgressWindow.isShowing());
	}

	@Test
	public void backCancelsAndClosesTheSocket() throws Exception {
		launch("secret");
		BluetoothSocket socket = socket();
		// Waits until the activity has really connected, so that back has an open socket to close;
		// closing it also ends Device's loop, which runs only while the socket stays connected.
		waitFor(socket::isConnected);
		activity.findViewById(R.id.btnBack).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertFalse(socket.isConnected());
	}
}
