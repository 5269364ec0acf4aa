/*
 * Tests that phone state broadcasts make CallReceiver start the send service with the caller's
 * number and contact name. It also checks that the number from a ringing call is kept for the
 * answer and cleared on idle. Each broadcast is run on the main looper, the started intent is
 * taken from the application, and WifiSendServiceTest.send delivers it to a loopback receiver and
 * decrypts it.
 */
package com.melvomex.callnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
	/** The phone's contacts, as the com.android.contacts provider answers a phone lookup: one contact. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME});
			// Only the number 5551234 matches a contact; any other lookup gets an empty cursor,
			// which comes out as Unknown Caller.
			if (uri.getLastPathSegment().equals("5551234"))
				cursor.addRow(new Object[] {"Alice"});
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Broadcasting idle first clears the number CallReceiver keeps in a static field, so no
		// test sees one left over from an earlier test.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	/** Broadcasts a phone state change as Android does and returns the service that it started. */
	Intent phoneState(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Runs the queued broadcast delivery so the receiver has acted before the started service
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// This is null when the receiver started nothing.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void ringingCallIsSentWithContactName() throws Exception {
		try (ServerSocket server = WifiSendServiceTest.receiver("#anyID#")) {
			Intent started = phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
			assertEquals("C@LLER#\nRINGING\n5551234\nAlice\n\n", WifiSendServiceTest.send(started, server));
		}
	}

	@Test
	public void answeredCallIsSentAgainAndOutgoingCallIsNot() throws Exception {
		try (ServerSocket server = WifiSendServiceTest.receiver("#anyID#")) {
			phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000");
			// The off-hook broadcast carries no number; the message uses the one stored when the
			// phone rang, and 5550000 has no contact.
			Intent answered = phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
			assertEquals("C@LLER#\nOFFHOOK\n5550000\nUnknown Caller\n\n", WifiSendServiceTest.send(answered, server));
		}
		// Idle starts nothing and clears the stored number, so a later off-hook with no ringing
		// first, as for an outgoing call, starts nothing too.
		assertNull(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		assertNull(CallReceiver.phoneNumber);
		assertNull(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
	}
}
