/*
 * Configures a device over Bluetooth: it opens an RFCOMM serial-port socket to the address passed
 * in the intent and sends HTTP-style GET requests with Basic authentication to read the device's
 * UID. It then starts a Wi-Fi scan and lists the SSIDs found; tapping one asks for a password and
 * sends it to the device, polling until the device reports success or failure. Worker threads do
 * all socket I/O and report through message codes that the Handler acts on, on the UI thread. They
 * share btSocket, its streams, btDevPwd, mSSIDList and isBluetoothReady. Success returns RESULT_OK
 * with the UID and password; every other exit returns RESULT_CANCELED.
 */
package com.lannovia.ExtendLive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothCfgActivity extends Activity {
	/**
	 * Message codes that worker threads post through refresh_ui and notifyDestroyProgressDlg; the
	 * Handler switch maps each one to a UI action, and any other code shows a generic toast.
	 */
	public static final int DESTROY_PROGRESS_MESSAGE = 0x00100001;
	public static final int BT_CFG_WIFI_READY = 0x00100003;
	public static final int BT_CFG_SMARTCFG_DONE = 0x00100004;
	public static final int BT_CFG_PASSWORD_WRONG = 0x00100005;
	public static final int BT_CFG_BLUETOOTH_ERROR = 0x00100006;

	private BluetoothAdapter btAdapt;
	private BluetoothDevice btDev;
	private BluetoothSocket btSocket;
	private InputStream btInStream;
	private OutputStream btOutStream;
	
	private Button btnBack;
	private ListView lstWifiAPList;
	private ProgressDialog progressDialog;
	public PopupWindow mInProgressWindow;
	private WifiManager wifiMgr;
	
	ArrayAdapter<String> adapter;

	private boolean isBluetoothReady = false;
	private boolean isWifiReady = false;
	
	/**
	 * Filled by the scan receiver and used directly as the backing list of each adapter, so a list
	 * position is also an index into this list.
	 */
	public ArrayList<String> mSSIDList = new ArrayList<String>();
	private String btDevUid;
	private String btDevAddr;
	private String btDevPwd;
	private Toast mToast = null;
	/**
	 * Makes queryConfig run only once, on the first window focus change.
	 */
	private boolean mGetConfig = true;
	
	private static final UUID SDP_UUID =  UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");	// Serial Port Profile
	
	private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Scans that end before the device has answered the query are not listed, as the
			// device could not be set up from them.
			if (isBluetoothReady && WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
			{
				List<ScanResult> wifiScanList = wifiMgr.getScanResults();
				// Each scan's results replace the previous ones.
				mSSIDList.clear();
				for (int i = 0; i < wifiScanList.size(); i++)
				{
					mSSIDList.add(wifiScanList.get(i).SSID);
				}
				refresh_ui(BT_CFG_WIFI_READY);
				notifyDestroyProgressDlg();
			}
		}
	};

	private AdapterView.OnItemClickListener wifiApListItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BluetoothCfgActivity.this, R.style.HoloAlertDialog));
			
			AlertDialog dlg = builder.create();
			dlg.setTitle(R.string.txtWifiPassword);
			View view = dlg.getLayoutInflater().inflate(R.layout.set_wifi_pwd, null);
			dlg.setView(view);
			
			final TextView txtSSID = view.findViewById(R.id.txtSSIDsel);
			final EditText edtNewSSIDPassword = view.findViewById(R.id.edtSSIDPass);
			// The position indexes mSSIDList, the same list the adapter shows.
			txtSSID.setText(mSSIDList.get(position));
			edtNewSSIDPassword.setText("");

			final Button btnOK = view.findViewById(R.id.btnOK);
			final Button btnCancel = view.findViewById(R.id.btnCancel);

			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dlg.dismiss();
				}
			});
			btnOK.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Read on the UI thread and captured as final so the worker thread below can
					// use it.
					final String pwd = edtNewSSIDPassword.getText().toString();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtNewSSIDPassword.getWindowToken(), 0);
					showProgress();
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							byte[] buf = new byte[1024];
							int rdBytes;
							String respondstr;
							// The credential is "admin:" plus the device password from the intent;
							// for password "1234" the encoded input is "admin:1234".
							String forEncode = "admin:" + btDevPwd;
							String base64 = Base64.encodeToString(forEncode.getBytes(), Base64.DEFAULT);
							// Every request is the command followed by "\r\nBasic
							// <base64>\r\n\r\n"; the empty line ends the request.
							String auth_info = "\r\nBasic " + base64 + "\r\n\r\n";
							// Uri.encode percent-encodes the SSID and key, so "My Net" is sent as
							// "My%20Net" and an '&' in a password cannot split the query.
							String cmdstr = "GET /form/wirelessSetupStart?SSID=" + Uri.encode(txtSSID.getText().toString()) + "&KEY="+ Uri.encode(pwd) + auth_info;
							try {
								btOutStream.write(cmdstr.getBytes());
							} 
							catch (IOException e) {
								log_err("socket write failed:"+e);
								notifyDestroyProgressDlg();
								refresh_ui(BT_CFG_BLUETOOTH_ERROR);
								return;
							}
							try {
								// A single read of up to 1024 bytes is taken as the whole reply,
								// unlike queryConfig, which reads until a blank line.
								rdBytes = btInStream.read(buf);
								if (rdBytes < 0)
									throw new IOException("end of stream");
								respondstr = new String(buf, 0, rdBytes);
								log_info("socket read:["+rdBytes+"]Bytes:"+respondstr);
							} catch (IOException e) {
								log_err("socket disconnected:"+e);
								notifyDestroyProgressDlg();
								refresh_ui(BT_CFG_BLUETOOTH_ERROR);
								return;
							}
							if(!respondstr.contains("000 Success"))
							{
								log_err("#1 setup wifi failed");
								notifyDestroyProgressDlg();
								refresh_ui(BT_CFG_BLUETOOTH_ERROR);
								return;
							}

							try {
								// Waits 8 seconds before the first result poll.
								Thread.sleep(8 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							// Polls up to 50 times. "000 Success" or "100 Fail" ends the loop,
							// "101 Busy" waits 1 second, and any other reply is polled again at
							// once.
							for(int i=0; i<50; i++)
							{
								cmdstr = "GET /form/getWirelessSetupResult" + auth_info;
								try {
									btOutStream.write(cmdstr.getBytes());
								} 
								catch (IOException e) {
									log_err("socket write failed:"+e);
									notifyDestroyProgressDlg();
									refresh_ui(BT_CFG_BLUETOOTH_ERROR);
									return;
								}
								try {
									rdBytes = btInStream.read(buf);
									if (rdBytes < 0)
										throw new IOException("end of stream");
									respondstr = new String(buf, 0, rdBytes);
									log_info("socket read:["+rdBytes+"]Bytes:"+respondstr);
								} catch (IOException e) {
									log_err("socket disconnected:"+e);
									notifyDestroyProgressDlg();
									refresh_ui(BT_CFG_BLUETOOTH_ERROR);
									return;
								}

								if(respondstr.contains("100 Fail") || respondstr.contains("000 Success"))
								{
									break;
								}
								else if(respondstr.contains("101 Busy"))
								{
									log_err("#2 setup wifi  - busy");
									try {
										Thread.sleep(1 * 1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

							// respondstr holds the last reply, so "100 Fail" or 50 polls without a
							// final answer both lead to the error path.
							if(!respondstr.contains("000 Success"))
							{
								log_err("#2 setup wifi - failed");
								notifyDestroyProgressDlg();
								refresh_ui(BT_CFG_BLUETOOTH_ERROR);
								return;
							}

							// setup smart config success
							notifyDestroyProgressDlg();
							// Messages are handled in the order they are posted, so the popup
							// closes before the activity finishes.
							refresh_ui(BT_CFG_SMARTCFG_DONE);
						}
					});t.start();
					dlg.dismiss();
				}
			});
			dlg.show();
		}
	};

	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			quit();
		}
	};

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread no
	 * matter which worker posts.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DESTROY_PROGRESS_MESSAGE:
					closeProgress();
					break;
				case BT_CFG_WIFI_READY:
					reloadWifiAPList();
					break;
				case BT_CFG_SMARTCFG_DONE:
					// The session is over, so the socket is closed before the UID and password are
					// returned with RESULT_OK.
					try {
						btSocket.close();
					}catch(IOException e){
						log_err("BT socket close failed:"+e);
					}

					Bundle extras = new Bundle();
					extras.putString("dev_uid", btDevUid);
					extras.putString("dev_pwd", btDevPwd);
					Intent intent = new Intent();
					intent.putExtras(extras);
					setResult(RESULT_OK, intent);
					finish();
					break;
				// Posted only by queryConfig when the device answers "200 PassWrong".
				case BT_CFG_PASSWORD_WRONG:
					toastMsg(getText(R.string.connstus_wrong_password));
					break;
				case BT_CFG_BLUETOOTH_ERROR:
					toastMsg(getText(R.string.connstus_connection_failed));
					break;
				default:
					toastMsg("set wifi failed!");
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.txtWiFiSetting));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_wifi_setting);
		
		// The intent must carry extras holding "dev_addr" and "dev_pwd"; a missing bundle throws a
		// NullPointerException here.
		Bundle bundle = this.getIntent().getExtras();
		btDevAddr =	bundle.getString("dev_addr");
		btDevPwd = bundle.getString("dev_pwd");

		btAdapt = BluetoothAdapter.getDefaultAdapter();
		wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		btnBack = findViewById(R.id.btnBack);
		
		btnBack.setOnClickListener(btnBackOnClickListener);
		lstWifiAPList = findViewById(R.id.lstWifiAP);
		lstWifiAPList.setOnItemClickListener(wifiApListItemClickListener);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Runs when the window first gains focus; by then the layout is attached, which the popup
		// shown by showProgress needs.
		if(mGetConfig)
		{
			mGetConfig = false;
			queryConfig();
		}
	}
	
	@Override
	protected void onPause()
	{
		// The receiver is registered only while the activity is resumed, so scans that finish
		// while it is paused are not listed.
		unregisterReceiver(mWifiScanReceiver);
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		super.onResume();
	}
	@Override
	protected void onDestroy() 
	{
		quit();
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// Falls through to the default branch, and super.onKeyDown still runs after quit has
			// set RESULT_CANCELED.
			case KeyEvent.KEYCODE_BACK:
				quit();
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Shared exit for the back button, the back key and onDestroy. Closing the socket makes a
	 * worker thread blocked in connect or read fail with an IOException, which sends it down its
	 * error path.
	 */
	private void quit()
	{
		closeProgress();
		
		try {
			if (btSocket != null)
				btSocket.close();
		}catch(IOException e){
			log_err("BT socket close failed:"+e);
		}
		
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	private void reloadWifiAPList()
	{
		// A new adapter is built over the same list each time a scan completes.
		adapter = new ArrayAdapter<String>(this, R.layout.account_list_row, mSSIDList);
		lstWifiAPList.setAdapter(adapter);
	}
	/**
	 * Lets worker threads ask for UI work without touching views themselves.
	 */
	private void refresh_ui(int what)
	{
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
	}
	private void showProgress()
	{
		View popupView = getLayoutInflater().inflate(R.layout.in_progress, null);
		// Focusable popup centered on the settings layout; it stays until closeProgress dismisses
		// it.
		mInProgressWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_wifi_setting), Gravity.CENTER, 0, 0);
	}
	private void closeProgress()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
		
		// closeProgress can run from both quit and a DESTROY_PROGRESS_MESSAGE, so the isShowing
		// check makes a second call do nothing.
		if (null != mInProgressWindow && mInProgressWindow.isShowing())
		{
			mInProgressWindow.dismiss();
		}
	}
	/**
	 * Each failure path posts this before its error code, so the popup is gone before the toast
	 * appears.
	 */
	private void notifyDestroyProgressDlg()
	{
		Message msg = handler.obtainMessage();
		msg.what = DESTROY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}
	private void toastMsg(CharSequence msg)
	{
		// Reuses a single toast, so a new message replaces the current one instead of queueing
		// behind it.
		if (mToast != null) 
		{
			mToast.setText(msg);
		} 
		else 
		{
			mToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		}
		mToast.show();
	}
	
	/**
	 * Clears the list and shows the popup, then a worker thread connects to the device. It reads
	 * the UID, marks Bluetooth ready and starts a Wi-Fi scan, whose results reach
	 * mWifiScanReceiver.
	 */
	private void queryConfig()
	{
		mSSIDList.clear();
		showProgress();
	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				btDev = btAdapt.getRemoteDevice(btDevAddr);
				BluetoothSocket tmp;
				try {
					tmp= btDev.createRfcommSocketToServiceRecord(SDP_UUID);
				}catch(IOException e){
					log_err(btDev.getAddress()+" BT Socket create failed:"+e);
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}
				// Stored before connect so that quit can close the socket and abort a connect that
				// is still blocking.
				btSocket = tmp;

				try {
					// Fixed 2-second pauses separate socket creation, connection and the first
					// request.
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					btSocket.connect();
				}catch(IOException e){
					log_err("BT socket connct failed:"+e);
					try {
						btSocket.close();
					}catch(IOException ee){
							log_err("BT socket close failed:"+ee);
					}
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}
				
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				InputStream tmpIn;
				OutputStream tmpOut;
				try {
					tmpIn = btSocket.getInputStream();
					tmpOut = btSocket.getOutputStream();
				}catch(IOException e){
					log_err("BT socket stream failed"+e);
					try {
						btSocket.close();
					}catch(IOException ee) {
						log_err("BT socket close failed:"+ee);
					}
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}
				
				btInStream = tmpIn;
				btOutStream = tmpOut;
				
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				byte[] buf = new byte[1024];
				int rdBytes;
				String cmdstr;
				String respondstr = "";

				String forEncode = "admin:" + btDevPwd;
				String base64 = Base64.encodeToString(forEncode.getBytes(), Base64.DEFAULT);
				String auth_info = "\r\nBasic " + base64 + "\r\n\r\n";
				cmdstr = "GET /form/getP2p" + auth_info;
				try {
					btOutStream.write(cmdstr.getBytes());
				} 
				catch (IOException e) {
					log_err("socket write failed:"+e);
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}
				// Reads are appended until a blank line ends the reply; "000 Success\nUID=AB"
				// followed by "C\n\n" becomes one reply.
				while (!respondstr.contains("\n\n")) {
					try {
						rdBytes = btInStream.read(buf);
						if (rdBytes < 0)
							throw new IOException("end of stream");
						respondstr = respondstr + new String(buf, 0, rdBytes);
						log_info("socket read:["+rdBytes+"]Bytes:"+respondstr);
					} catch (IOException e) {
						log_err("socket disconnected:"+e);
						notifyDestroyProgressDlg();
						refresh_ui(BT_CFG_BLUETOOTH_ERROR);
						return;
					}
				}
				
				log_err("cmd readback:"+respondstr);

				// A wrong password is checked before the success status, so the user gets a
				// specific message.
				if(respondstr.contains("200 PassWrong")) {
					log_err("Login password wrong");
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_PASSWORD_WRONG);
					return;
				} else if(!respondstr.contains("000 Success")) {
					log_err("url command failed");
					notifyDestroyProgressDlg();
					refresh_ui(BT_CFG_BLUETOOTH_ERROR);
					return;
				}
				
				// Takes what follows "UID=" to the end of its line. For "...UID=ABC\n\n" the
				// result is "ABC". An empty string is stored when the key is absent.
				int pos=respondstr.indexOf("UID=");
				if(pos<0) {
					btDevUid = "";
				} else {
					btDevUid = respondstr.substring(pos+4).split("\n", 2)[0];
					log_info("got UID="+btDevUid);
				}
				
				// The flag must be set before the scan starts, or the receiver would ignore the
				// results.
				isBluetoothReady = true;
				wifiMgr.startScan();
			}
		});
		t.start();
	}

	/**
	 * Errors go to standard error with a class prefix; log_info discards its message.
	 */
	private void log_err(String message)
	{
		System.err.println("BluetoothCfgActivity: "+message);
	}
	private void log_info(String message)
	{
	}
}
