/*
 * Lists nearby Bluetooth devices, asks for a password for the one the user picks, and starts
 * BluetoothCfgActivity with the address and password. A successful result from that activity is
 * passed back to this activity's caller. Discovery runs on a worker thread once at first window
 * focus and again on each Refresh. The receiver registered in onResume appends each found device
 * to the shared list. When discovery ends, the receiver posts a message to the handler, which
 * redraws the list and dismisses the progress popup; onPause cancels discovery and unregisters the
 * receiver.
 */
package com.lannovia.ExtendLive;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanActivity extends Activity {
    private void log_info(String info){
	}
	private void log_err(String info){
		System.err.println("BluetoothScanActivity:"+info);
	}
	/**
	 * Created in onCreate, and both the receiver and the handler call it, so they depend on
	 * onCreate having run.
	 */
	public SearchResultListAdapter adapter;
	public PopupWindow mProgressWindow;
    /**
     * btaddr is set when a row is clicked and btpwd when OK is pressed; they travel as the
     * "dev_addr" and "dev_pwd" extras.
     */
    public String btaddr;
    public String btpwd;
    
    private BluetoothAdapter mBtAdapter;
    
    /**
     * Matched in onActivityResult to recognise the configuration activity's reply.
     */
    private final static int REQUEST_CODE_BLUETOOTH_CFG = 0;
    /**
     * Shares its value with BluetoothCfgActivity; it is the only message code the handler acts on.
     */
    private final int DESTROY_PROGRESS_MESSAGE = BluetoothCfgActivity.DESTROY_PROGRESS_MESSAGE;
    

	private ListView lstSearchResult = null;
	private Button btnRefresh = null;
	/**
	 * Shared by the receiver, the adapter and the row click listener; receivers registered without
	 * a handler run on the main thread, so all changes happen there.
	 */
	private List<SearchResult> list = new ArrayList<SearchResult>();
	/**
	 * Guards the first scan so that later focus changes do not restart discovery.
	 */
	private boolean mGetList = true;
	/**
	 * Reads the outer list directly, so whoever changes that list must call notifyDataSetChanged
	 * for the rows to follow.
	 */
	private class SearchResultListAdapter extends BaseAdapter{
		 	public SearchResultListAdapter(LayoutInflater inflater) {
				this.mInflater = inflater;
			}
	        private LayoutInflater mInflater;  
	        @Override
			public int getCount(){
	            return list.size();
	        }
	        @Override
			public Object getItem(int position) {
	            return list.get(position);
	        }
	        @Override
			public long getItemId(int position) {
	            // The row position serves as the id, so ids shift when the list is cleared and
	            // refilled.
	            return position;
	        }
	        @Override
			public View getView(int position, View convertView, ViewGroup parent) {
	        	ViewHolder holder = null;
	            SearchResult sr = (SearchResult)getItem(position);
	            // Only a new row inflates the layout; recycled rows reuse the ViewHolder stored in
	            // their tag and skip the findViewById lookups.
	            if (convertView == null) {
	                
	                convertView = mInflater.inflate(R.layout.search_device_result, null);
	                holder = new ViewHolder();
	                holder.name=convertView.findViewById(R.id.uid);
	                holder.addr=convertView.findViewById(R.id.ip);
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
	            holder.name.setText(sr.btName);
	            holder.addr.setText(sr.btAddr);
	            return convertView;
	        }
	        public final class ViewHolder {  
	           public TextView name;
	           public TextView addr;
	        }
	    }
	
	private class SearchResult {
		public SearchResult(String name,String addr){
			this.btName = name;
			this.btAddr = addr;
		}
		public String btName;
		public String btAddr;
	}

	private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action =  intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            // No duplicate check is made, so a device reported twice shows up as two rows.
	            list.add(new SearchResult(device.getName(),device.getAddress()));
	            adapter.notifyDataSetChanged();
	        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !mBtAdapter.isDiscovering()) {
	        	// The end of a discovery that a refresh cancelled is ignored while the new one runs.
	        	// With no devices found, the title tells the user so instead of asking for a
	        	// selection.
	        	BluetoothScanActivity.this.setTitle(list.size() == 0?getText(R.string.dialog_BluetoothCfg_NoDevFound):getText(R.string.dialog_BluetoothCfg_SelectDev));
	            // The message carries an empty bundle; only its what code matters to the handler.
	            Bundle bundle = new Bundle();
                Message msg = handler.obtainMessage();
                msg.what = DESTROY_PROGRESS_MESSAGE;
                msg.setData(bundle);
                handler.sendMessage(msg);
	        }
	    }
	};
	
	/**
	 * Constructed with the activity on the main thread, so its messages run there and may touch
	 * views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DESTROY_PROGRESS_MESSAGE:
				// Redraws the list once more before hiding the popup, so the final results are
				// visible when the progress indicator goes away.
				adapter.notifyDataSetChanged();
				if(mProgressWindow != null && mProgressWindow.isShowing())
					mProgressWindow.dismiss();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothScanActivity.this.setTitle(getText(R.string.dialog_BluetoothCfg));
        setContentView(R.layout.search_net_device);
        
        // Used to start and cancel discovery in getList and onPause.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		lstSearchResult = findViewById(R.id.lstSearchResult);
		btnRefresh = findViewById(R.id.btnRefresh);
		list.clear();
		adapter = new SearchResultListAdapter(getLayoutInflater());
		lstSearchResult.setAdapter(adapter);
		lstSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The address is captured now, so the OK handler sends the device that was
				// clicked.
				btaddr = list.get(position).btAddr;
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BluetoothScanActivity.this,R.style.HoloAlertDialog));
		    	final AlertDialog dlg = builder.create();
		    	dlg.setTitle(getText(R.string.txtAdminPassword));
		    	View dlgview = dlg.getLayoutInflater().inflate(R.layout.set_wifi_pwd, null);
		        dlg.setView(dlgview);
		        
		        final TextView txtLoginAC = dlgview.findViewById(R.id.txtSSIDsel);
		        final EditText edtLoginPassword = dlgview.findViewById(R.id.edtSSIDPass);
		        txtLoginAC.setText(getText(R.string.txtAdminAccount));
		        // The password field starts with a default value, which the user can edit.
		        edtLoginPassword.setText("admin");
		        
				Button btnOK = dlgview.findViewById(R.id.btnOK);
				Button btnCancel = dlgview.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {  
			          @Override  
			          public void onClick(View v) {  
			        	  dlg.dismiss();
			          } 
		      	});  
		        btnOK.setOnClickListener(new View.OnClickListener() {  
			          @Override  
			          public void onClick(View v) {
			        	  btpwd = edtLoginPassword.getText().toString();
			        	  //隐藏软键盘  
			        	  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        	  // The keyboard is hidden before the next activity is opened over this
			        	  // one.
			        	  imm.hideSoftInputFromWindow(edtLoginPassword.getWindowToken(),0);
			        	  Bundle extras = new Bundle();
		                  extras.putString("dev_addr", btaddr);
		                  extras.putString("dev_pwd", btpwd);
			              Intent intent = new Intent();
		                  intent.setClass(BluetoothScanActivity.this, BluetoothCfgActivity.class);
		                  intent.putExtras(extras);
		                  // The reply arrives in onActivityResult; the dialog is dismissed only
		                  // after the launch.
		                  startActivityForResult(intent, REQUEST_CODE_BLUETOOTH_CFG);
		                  dlg.dismiss();
			          }  
			    });
		        dlg.show();
			}
		});
		
		btnRefresh.setOnClickListener(new View.OnClickListener() {  
	          @Override  
	          public void onClick(View v) {
	        	  // The title is reset, the popup shown and the rows emptied before discovery
	        	  // restarts, so results from the previous scan disappear at once.
	        	  BluetoothScanActivity.this.setTitle(getText(R.string.dialog_BluetoothCfg));
	        	  showProgress();
	        	  list.clear();
	        	  adapter.notifyDataSetChanged();
	        	  getList();
	          }  
	    });
       
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Only an OK result is forwarded, carrying the same intent, and this screen closes; any
    	// other result leaves the list open for another choice.
    	if((requestCode == REQUEST_CODE_BLUETOOTH_CFG) && (resultCode == RESULT_OK)) {
            setResult(RESULT_OK, intent);
    		finish();
		}
    }
    
    private void showProgress(){
		View popupView = getLayoutInflater().inflate(R.layout.in_progress, null);
		// Each call builds a new popup, and mProgressWindow keeps only the latest one for the
		// handler and onStop to dismiss.
		mProgressWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mProgressWindow.setTouchable(true);
		mProgressWindow.setOutsideTouchable(true);
		mProgressWindow.setFocusable(true);
		mProgressWindow.showAtLocation((View) findViewById(R.id.lstSearchResult),Gravity.CENTER,0,0);
	}
    
    private void getList(){
		// A running discovery is cancelled first so that a fresh one starts. The finish broadcast
		// from the cancelled one is filtered out in the receiver by its isDiscovering check.
		Thread t=new Thread(new Runnable() {
			@Override
			public void run() {
					if(mBtAdapter.isDiscovering()){
						mBtAdapter.cancelDiscovery();
					}
					mBtAdapter.startDiscovery();
			}
		});
		t.start();
	}
    /**
     * Mirrors onResume: discovery stops and the receiver is unregistered while the activity is not
     * in the foreground.
     */
    protected void onPause(){
    	if(mBtAdapter != null && mBtAdapter.isDiscovering()){
    		mBtAdapter.cancelDiscovery();
    	}
        unregisterReceiver(mBtReceiver);
    	super.onPause();
    }

	protected void onResume(){
		// The same receiver is registered twice with separate filters; the single
		// unregisterReceiver call in onPause removes both registrations.
		registerReceiver(mBtReceiver,
	            new IntentFilter(BluetoothDevice.ACTION_FOUND));
	    registerReceiver(mBtReceiver,
	            new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	    
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// By the time the window first gains focus it is attached, which showing the popup over
		// the list requires.
		if(mGetList){
			mGetList = false;
			showProgress();
			getList();
		}
	}
    @Override  
    protected void onStop() {  
         // A popup still showing is dismissed here so it does not outlive the visible activity.
         if (mProgressWindow != null && mProgressWindow.isShowing()){
        	 mProgressWindow.dismiss();
         }
        super.onStop();  
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        switch (keyCode) {  
        // The Home key gets no special handling and falls through to the default handling.
        case KeyEvent.KEYCODE_HOME:  
            break;  

        case KeyEvent.KEYCODE_BACK:  
            {
            	// Back reports RESULT_CANCELED with an empty intent and finishes; the default key
            	// handling still runs afterwards.
            	Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            }
        }  
        return super.onKeyDown(keyCode, event);  
    }  

}
