/*
 * The start. Android is the host and Robolectric stands for it, so this launches
 * BluetoothScanActivity in Robolectric with the devices given as -Ddevices=NAME=ADDRESS,... in
 * range of the radio stand-in, and prints the screen's title and one line per row.
 */
package stubs;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovia.ExtendLive.BluetoothScanActivity;
import com.lannovia.ExtendLive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws InterruptedException {
		Radio radio = new Radio();
		for (String device : System.getProperty("devices", "").split(",")) {
			String[] nameAddress = device.split("=", 2);
			if (nameAddress.length == 2)
				radio.putDevice(nameAddress[0], nameAddress[1].toUpperCase());
		}
		ActivityController<BluetoothScanActivity> controller = Robolectric.buildActivity(BluetoothScanActivity.class).setup();
		controller.windowFocusChanged(true);
		radio.answerDiscovery();
		BluetoothScanActivity activity = controller.get();
		ListView rows = (ListView) activity.findViewById(R.id.lstSearchResult);
		System.out.println(activity.getTitle());
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			System.out.println(((TextView) row.findViewById(R.id.uid)).getText() + " " + ((TextView) row.findViewById(R.id.ip)).getText());
		}
	}
}
