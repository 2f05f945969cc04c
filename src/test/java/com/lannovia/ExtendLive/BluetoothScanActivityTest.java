/*
 * Checks the Bluetooth device list screen on its own under Robolectric. Each test builds a fresh
 * BluetoothScanActivity with two devices in range of Radio and lets Radio answer the discovery
 * that the screen starts. It then reads the list's rows, the title and the progress window. The
 * chooser tests stop at the password dialog and the intent it starts, so no socket is used here.
 */
package com.lannovia.ExtendLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Radio;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanActivityTest {
	private final Radio radio = new Radio();
	private BluetoothScanActivity activity;
	private ListView rows;

	@Before
	public void launch() {
		// Radio keeps devices in insertion order, so Lamp is row 0 and Camera is row 1.
		radio.putDevice("Lamp", "00:11:22:33:44:55");
		radio.putDevice("Camera", "AA:BB:CC:DD:EE:01");
		activity = Robolectric.buildActivity(BluetoothScanActivity.class).setup().windowFocusChanged(true).get();
		rows = (ListView) activity.findViewById(R.id.lstSearchResult);
	}

	private String row(int position) {
		// Builds a fresh row view with no convert view and joins the texts of the uid and ip
		// views, which hold the device name and address.
		View row = rows.getAdapter().getView(position, null, rows);
		return ((TextView) row.findViewById(R.id.uid)).getText() + " " + ((TextView) row.findViewById(R.id.ip)).getText();
	}

	@Test
	public void firstScanListsTheDevicesFound() throws Exception {
		// Before the discovery is answered, the screen shows its progress window and the plain
		// title.
		assertTrue(activity.mProgressWindow.isShowing());
		assertEquals(activity.getText(R.string.dialog_BluetoothCfg), activity.getTitle());
		// True only if the screen started a discovery; Radio waits up to 5 s for it.
		assertTrue(radio.answerDiscovery());
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Lamp 00:11:22:33:44:55", row(0));
		assertEquals("Camera AA:BB:CC:DD:EE:01", row(1));
		assertFalse(activity.mProgressWindow.isShowing());
		assertEquals(activity.getText(R.string.dialog_BluetoothCfg_SelectDev), activity.getTitle());
	}

	@Test
	public void firstScanWithNoDeviceSaysSo() throws Exception {
		radio.removeDevice("00:11:22:33:44:55");
		radio.removeDevice("AA:BB:CC:DD:EE:01");
		assertTrue(radio.answerDiscovery());
		// An empty discovery still sets an adapter, with zero rows, so only the title tells the
		// user.
		assertEquals(0, rows.getAdapter().getCount());
		assertFalse(activity.mProgressWindow.isShowing());
		assertEquals(activity.getText(R.string.dialog_BluetoothCfg_NoDevFound), activity.getTitle());
	}

	@Test
	public void refreshDropsTheOldRowsAndScansAgain() throws Exception {
		radio.answerDiscovery();
		// Lamp is gone after the first scan, so the new scan should list only Camera.
		radio.removeDevice("00:11:22:33:44:55");
		activity.findViewById(R.id.btnRefresh).performClick();
		// Refresh clears the rows at once, before any answer comes.
		assertEquals(0, rows.getAdapter().getCount());
		assertTrue(activity.mProgressWindow.isShowing());
		assertEquals(activity.getText(R.string.dialog_BluetoothCfg), activity.getTitle());
		// Radio's cancelDiscovery() ended the first discovery, so true here proves that refresh
		// started a new one.
		assertTrue(radio.answerDiscovery());
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Camera AA:BB:CC:DD:EE:01", row(0));
		assertFalse(activity.mProgressWindow.isShowing());
	}

	private AlertDialog choose(int position) throws Exception {
		radio.answerDiscovery();
		rows.performItemClick(null, position, position);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getText(R.string.txtAdminPassword), shadowOf(dialog).getTitle());
		// The admin password dialog uses the same ids as the Wi-Fi key dialog, with txtSSIDsel
		// showing the account label instead of an SSID.
		assertEquals(activity.getText(R.string.txtAdminAccount), ((TextView) dialog.findViewById(R.id.txtSSIDsel)).getText());
		return dialog;
	}

	@Test
	public void choosingADeviceAsksItsPasswordAndStartsTheSetting() throws Exception {
		AlertDialog dialog = choose(1);
		EditText password = (EditText) dialog.findViewById(R.id.edtSSIDPass);
		// The field comes filled with admin as the default password.
		assertEquals("admin", password.getText().toString());
		password.setText("secret");
		dialog.findViewById(R.id.btnOK).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothCfgActivity.class.getName(), started.intent.getComponent().getClassName());
		// Row 1 is Camera, so its address and the typed password go into the extras that
		// BluetoothCfgActivity reads.
		assertEquals("AA:BB:CC:DD:EE:01", started.intent.getStringExtra("dev_addr"));
		assertEquals("secret", started.intent.getStringExtra("dev_pwd"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancelStartsNothing() throws Exception {
		AlertDialog dialog = choose(0);
		dialog.findViewById(R.id.btnCancel).performClick();
		assertFalse(dialog.isShowing());
		// Null means nothing at all was started for a result.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void backKeyCancels() {
		// onKeyDown is called directly rather than through a dispatched event, and it must still
		// cancel and finish the screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
