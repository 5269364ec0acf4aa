/*
 * Edits and stores the connection settings (WiFi name, server IP, port and a dashed key) and helps
 * find servers on the local network. onCreate wires the views, loads the saved values and builds a
 * popup list. onStart starts a UDP listener thread that turns server announcements into list
 * entries through AddToServerList, and onStop saves the fields and stops that thread. Picking a
 * popup entry copies its address and port into the fields. onConfigurationChanged re-inflates the
 * layout itself and carries the field text, the key watcher and the popup setup over to the new
 * views.
 */
package com.melvomex.callnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class MainActivity extends Activity {
	SharedPreferences sPref;
	SharedPreferences.Editor edit;
	ListPopupWindow listPopupWindow;
	protected UDPServerThread thread;
	
    EditText edName;
    EditText edIP;
    EditText edKey;
    EditText edPort;
    TextWatcher keyWatcher;
    protected ArrayAdapter<String> serversAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		edName = ((EditText)findViewById(R.id.edName));
		edIP = ((EditText)findViewById(R.id.edIP));
		edKey = ((EditText)findViewById(R.id.edKey));
		edPort = ((EditText)findViewById(R.id.edPort));
        
		// The key is accepted only in a dashed form of 27 characters with dashes at positions 4,
		// 9, 14, 19 and 24: five groups of four and a final group of two. Anything else shows the
		// error icon. The watcher is kept in a field so onConfigurationChanged can attach it to
		// the re-inflated field.
		edKey.addTextChangedListener(keyWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				int visibility;

				if ((str.length()!=27)||(str.charAt(4)!='-')||(str.charAt(9)!='-')||(str.charAt(14)!='-')||(str.charAt(19)!='-')||(str.charAt(24)!='-'))
					visibility = ImageView.VISIBLE;
				else visibility = ImageView.INVISIBLE;
					
				MainActivity.this.findViewById(R.id.imgError).setVisibility(visibility);
			}
		});
		
		loadSettings();
        
        // Created once per activity, the adapter outlives onStop/onStart and configuration
        // changes, so discovered servers accumulate for the activity's lifetime.
        serversAdapter = new ArrayAdapter<String>(this, R.layout.servers_list_item, new ArrayList<String>());
    	listPopupWindow = new ListPopupWindow(this);
    	Resources res = this.getResources();
    	try {
    		// If the popup background cannot be built, the popup keeps its default background.
    		listPopupWindow.setBackgroundDrawable(Drawable.createFromXml(res, res.getXml(R.drawable.servers_popup)));
    	} catch (Exception e) {
    	}
    	listPopupWindow.setAdapter(serversAdapter);
        
    	setUpGUI();
    	
    	try {
    		AdView adView = (AdView)findViewById(R.id.adView);
    		AdRequest adRequest = new AdRequest.Builder().build();
    		adView.loadAd(adRequest);
    	} catch (Exception e) {
    	}
	}
	
	/**
	 * Called again after each configuration change, because setContentView replaces the tab host
	 * and the anchor button and the popup must be re-anchored to the new button view.
	 */
	void setUpGUI() {
		LocalActivityManager mlam = new LocalActivityManager(this, true);
        final TabHost tabHost = (TabHost)findViewById(R.id.tabHostSettings);
        mlam.dispatchCreate(null);
        tabHost.setup(mlam);
        tabHost.addTab(tabHost.newTabSpec("tab_settings").setIndicator("Main Settings").setContent(R.id.settingsTab));
        tabHost.addTab(tabHost.newTabSpec("tab_notification").setIndicator("Notifications").setContent(R.id.notificationsTab));

        
        listPopupWindow.setVerticalOffset(5);
        listPopupWindow.setAnchorView(findViewById(R.id.btnAutoDiscovery));
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        listPopupWindow.setWidth(displayMetrics.widthPixels);
        listPopupWindow.setModal(true);
        
    	listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String strSVRIPPort=serversAdapter.getItem(position);
				// Items have the form built in AddToServerList. For example, "addr:8083 (desk)"
				// splits on the colon and the space into [addr, "8083", "(desk)"], so the first
				// two parts fill the IP and port fields.
				String[] strParts = strSVRIPPort.split("[:\\s]");
				if(strParts.length>=2) {
					((EditText)findViewById(R.id.edIP)).setText(strParts[0]);
					((EditText)findViewById(R.id.edPort)).setText(strParts[1]);
				}
				listPopupWindow.dismiss();
			}
        });
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The field contents are read before setContentView discards the old views, then written
		// into the new ones.
		String name=edName.getText().toString();
		String ip=edIP.getText().toString();
		String key=edKey.getText().toString();
		String port=edPort.getText().toString();

		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.main);
		
		edName = ((EditText)findViewById(R.id.edName));
		edIP = ((EditText)findViewById(R.id.edIP));
		edKey = ((EditText)findViewById(R.id.edKey));
		edPort = ((EditText)findViewById(R.id.edPort));
		edKey.addTextChangedListener(keyWatcher);
        
		edName.setText(name);
		edIP.setText(ip);
		edKey.setText(key);
		edPort.setText(port);
		
		// The new layout's button does not carry over the visibility set earlier, so it is shown
		// again here when servers were already found.
		if(serversAdapter.getCount()>0)
			try {
				findViewById(R.id.btnAutoDiscovery).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
    	setUpGUI();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	@Override
	protected void onStart() {
		super.onStart();

		// A new listener thread starts on every onStart and is stopped in onStop, which closes the
		// old socket, so the port can be bound by only one thread at a time.
		thread = new UDPServerThread();
		thread.start();
		
		if(serversAdapter.getCount()>0)
			try {
				findViewById(R.id.btnAutoDiscovery).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void onStop() {
		super.onStop();
		saveSettings();
		// terminate clears the flag and closes the socket, so the port is free at once and the
		// thread exits.
		thread.terminate();
		thread=null;
	}
	
	/**
	 * Writes the name, server IP, port and key to the "Settings" preferences in a single commit;
	 * runs in onStop and before each test send.
	 */
	protected void saveSettings() {
		sPref = getSharedPreferences("Settings", MODE_PRIVATE);
		edit = sPref.edit();
		
		edit.putString("WFname",edName.getText().toString());
		edit.putString("ServerIP",edIP.getText().toString());
		try {
			Integer portNum = Integer.parseInt(edPort.getText().toString());
			// Only ports from 1 to 65535 are stored. For example, "0" or "70000" keeps the
			// previously stored port and shows a toast, and non-numeric text does the same through
			// the parse exception.
			if((portNum.intValue()>0)&&(portNum.intValue()<=65535)) {
				edit.putInt("Port",portNum);
			} else {
	            Toast.makeText(this,"Invalid port value was not saved",Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
            Toast.makeText(this,"Invalid port value was not saved",Toast.LENGTH_SHORT).show();
		}
		String key=edKey.getText().toString();
		// A dashed key is stored without its separators
		if(key.length()==27) {
			// Keeps characters 0-3, 5-8, 10-13, 15-18, 20-23 and 25-26, which gives 22 characters.
			edit.putString("AESKey",key.substring(0,4)+key.substring(5,9)+key.substring(10,14)+key.substring(15,19)+key.substring(20,24)+key.substring(25,27));
		} else {
			edit.putString("AESKey",key);
		}
		
		edit.commit();
	}
	
	protected void loadSettings(){
		sPref = getSharedPreferences("Settings", MODE_PRIVATE);
		
		String WFN=sPref.getString("WFname","");
		String SVRIP=sPref.getString("ServerIP", "");
		String AESKEY=sPref.getString("AESKey", "");
		// With nothing stored, the port defaults to 8083 and the other fields to empty text.
		int portNum=sPref.getInt("Port", 8083);
		
		// Show a stored key in dashed groups
		if(AESKEY.length()==22) {
			// This is the inverse of saveSettings: a 22-character stored key is split 4-4-4-4-4-2
			// with dashes, giving the 27-character form the key watcher accepts.
			AESKEY = AESKEY.substring(0,4)+"-"+AESKEY.substring(4,8)+"-"+AESKEY.substring(8,12)+"-"+AESKEY.substring(12,16)+"-"+AESKEY.substring(16,20)+"-"+AESKEY.substring(20,22);
		}
		
		edName.setText(WFN);
		edIP.setText(SVRIP);
		edKey.setText(AESKEY);
		edPort.setText(new Integer(portNum).toString());
	}

	/**
	 * Saves the fields first, then starts WifiSendService with a fixed number and the RINGING
	 * state, in the same way CallReceiver does for a real incoming call.
	 */
	public void OnBtnTestClicked(View v) {
		Intent servIntent;
		
		saveSettings();
		servIntent = new Intent(this, WifiSendService.class);
		servIntent.putExtra("NUMBER", "---223322223322---");
		servIntent.putExtra("CALL_TYPE", TelephonyManager.EXTRA_STATE_RINGING);
		servIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(servIntent);
	}

	public void OnBtnOpenAccessSettingsClicked(View v) {
		startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
	}
	
	public void GoToBBPage(View v) {
	    Uri uriUrl = Uri.parse("http://www.vendor-site.example/index.php/products/bb-notifier");
	    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	    startActivity(launchBrowser);
	}
	
	public void OnBtnAutoDiscovery(View v) {
		listPopupWindow.show();
	}

	/**
	 * Fills the name field with the SSID of the current WiFi connection. A network id of -1 means
	 * no network is connected, which, like WiFi being off, shows a dialog instead.
	 */
	public void OnBtnUseCurrent(View v) {
		WifiManager WFm;
		WFm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (WFm.isWifiEnabled()==true) {
			WifiInfo WFi=WFm.getConnectionInfo();
			if (WFi!=null && WFi.getNetworkId()!=-1) {
				EditText edWFName=(EditText)findViewById(R.id.edName);
				edWFName.setText(WFi.getSSID());
				return;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("You are not connected to any WiFi network").setTitle(R.string.app_name);
		AlertDialog dlg = builder.create();
		
		dlg.show();
	}
	
	/**
	 * Called from the listener thread, with the adapter changed only inside runOnUiThread.
	 * Duplicates are found by comparing the full "address:port (name)" string, so the same server
	 * announcing a different name gets a second entry.
	 */
	protected synchronized void AddToServerList(InetAddress addr, int port, String hostName) {
		final String newItem = addr.getHostAddress()+":"+Integer.valueOf(port).toString()+" ("+hostName+")";
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				boolean isFound = false;
				for(int i=0; i<serversAdapter.getCount(); i++)
					if(serversAdapter.getItem(i).equals(newItem)) {
						isFound = true;
						break;
					}
				if(!isFound) {
					serversAdapter.add(newItem);
				}
				// The first discovered server makes the discovery button visible.
				if(findViewById(R.id.btnAutoDiscovery).getVisibility()!=View.VISIBLE)
					try {
						findViewById(R.id.btnAutoDiscovery).setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});
	}

	/**
	 * Listens on UDP port 48059 for server announcements until terminate is called from onStop.
	 * keepRunning is read and written only through the synchronized methods, and socket is
	 * volatile so terminate, running on the UI thread, sees the socket the listener opened.
	 */
	private class UDPServerThread extends Thread {
		private final static int UDP_SERVER_PORT = 48059;
		private final static int MAX_UDP_DATAGRAM_LEN = 65535;
		private static final String welcomeString = "BBNotifierWelcome";
		private boolean keepRunning = true;
		private volatile DatagramSocket socket;
		  
		public void run() {
			byte [] lmessage = new byte[MAX_UDP_DATAGRAM_LEN];
			DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);
			try {
				// If the port cannot be bound, the outer catch logs the error and the thread ends
				// without listening.
				socket = new DatagramSocket(UDP_SERVER_PORT);
				// The 2 s timeout makes receive return periodically, so the keepRunning flag is
				// rechecked.
				socket.setSoTimeout(2000);
				socket.getReuseAddress();
			
				// Announcements look like "BBNotifierWelcome:<port>:<host name>"
				while(isRunning()) {
					try {
						// A timeout throws SocketTimeoutException, which is an IOException rather
						// than a SocketException, so the last catch swallows it and the loop
						// rechecks isRunning.
						socket.receive(packet);
						if(packet.getLength()>0) {
							// For example, "BBNotifierWelcome:8083:desk" yields port 8083 and host
							// name "desk". A non-numeric port is dropped by the inner catch, and
							// only the third part is used as the name.
							String[] strParts = new String(lmessage,0,packet.getLength()).split(":");
							if((strParts.length>=3)&&(strParts[0].equals(welcomeString))) {
								try {
									int port = Integer.parseInt(strParts[1]); 
									AddToServerList(packet.getAddress(), port, strParts[2]);
								} catch (Exception e) {
								}
							}
						}
					} catch (SocketException e) {
						// terminate closes the socket on purpose; only other errors are reported
						if(isRunning())
							e.printStackTrace();
				    } catch (IOException e) {
					}
				}
				// Reached after terminate has already closed the socket, where closing again has
				// no effect.
				if(socket!=null)
					socket.close();
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
		}

		public synchronized void terminate() {
			this.keepRunning = false;
			if(socket!=null)
				socket.close();
		}
		
		public synchronized boolean isRunning() {
			return this.keepRunning;
		}
	}
}
