/*
 * Reports incoming calls to WifiSendService from phone-state broadcasts. The service is started
 * when the phone starts ringing, and again when a ringing call is answered (RINGING followed by
 * OFFHOOK). An outgoing call goes from IDLE to OFFHOOK and is not reported. The number seen while
 * ringing is kept in a static field, so the answer event, delivered to a fresh receiver instance,
 * can send it too.
 */
package com.melvomex.callnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {

	//The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations

	protected static String phoneNumber = null;
	
	protected static String phoneState = TelephonyManager.EXTRA_STATE_IDLE;
	
	protected String newPhoneState = TelephonyManager.EXTRA_STATE_IDLE;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent servIntent;
		
		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			newPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			
			if ((newPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) || 
					((phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))&&(newPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)))) {

				if (newPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				}
				
				servIntent = new Intent(context, WifiSendService.class);
				servIntent.putExtra("NUMBER", phoneNumber);
				servIntent.putExtra("CALL_TYPE", newPhoneState);
				servIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(servIntent);
				
			} else if (newPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				// Phone went idle: forget the last number
				phoneNumber = null;
			}

			// Saved last so the next broadcast can tell a ringing-to-offhook transition from any
			// other.
			phoneState = newPhoneState;
		}
	}
}
