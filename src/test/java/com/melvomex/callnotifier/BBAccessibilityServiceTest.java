/*
 * Tests that the accessibility service turns notification events into a started send service, and
 * that the send service then delivers label, text and a scaled icon to a loopback receiver. Each
 * test posts an event through post and takes the intent the service started from the application's
 * queue. It then runs that intent in WifiSendService, or hands it to WifiSendServiceTest.send,
 * which decrypts what arrives. Settings come from WifiSendServiceTest.receiver and must be saved
 * before the send service runs.
 */
package com.melvomex.callnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.accessibility.AccessibilityEvent;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode gives bitmaps real pixels, so the fill colour and the scaled icon bytes can
 * be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BBAccessibilityServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	BBAccessibilityService service;

	@Before
	public void setUp() {
		// Registers CallReceiverTest's contacts provider under the contacts authority, so any
		// phone lookup made while these tests run is answered by it.
		Robolectric.setupContentProvider(CallReceiverTest.Contacts.class, ContactsContract.AUTHORITY);
		service = Robolectric.setupService(BBAccessibilityService.class);
	}

	/** Hands the service a notification event as Android does and returns the service it started. */
	Intent post(int type, String packageName, Notification notification, String... texts) {
		AccessibilityEvent event = AccessibilityEvent.obtain(type);
		event.setPackageName(packageName);
		event.setParcelableData(notification);
		for (String text : texts)
			event.getText().add(text);
		service.onAccessibilityEvent(event);
		// Robolectric returns null here when the event started no service, which the filtering
		// test relies on.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void notificationIsSentWithLabelTextAndIcon() throws Exception {
		Notification notification = new Notification();
		notification.largeIcon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		// eraseColor takes ARGB, so every pixel is alpha FF, red 40, green C0, blue 40.
		notification.largeIcon.eraseColor(0xFF40C040);
		try (ServerSocket server = WifiSendServiceTest.receiver("#anyID#")) {
			Intent started = post(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, app.getPackageName(), notification, "Hi\nthere");
			// The built service is kept so the same instance can handle a second intent below.
			WifiSendService sender = Robolectric.buildIntentService(WifiSendService.class, started).create().handleIntent().get();
			// After the header, field 1 is the type, 2 the label or number, 3 the name, 4 the text
			// and 5 the Base64 icon.
			String[] fields = WifiSendServiceTest.read(server).split("\n");
			assertEquals("NOTIF", fields[1]);
			assertEquals("Call Notifier", fields[2]);
			// The newline in the text arrives as a backslash and an n, so it cannot split the
			// message into extra fields.
			assertEquals("Hi\\nthere", fields[4]);
			byte[] icon = Base64.decode(fields[5], Base64.DEFAULT);
			// The 48 by 48 icon comes out as 24 by 24 pixels of four bytes each, which is 2304
			// bytes.
			assertEquals(24 * 24 * 4, icon.length);
			for (int i = 0; i < icon.length; i += 4)
				assertEquals(0x40C040FF, (icon[i] & 0xff) << 24 | (icon[i + 1] & 0xff) << 16 | (icon[i + 2] & 0xff) << 8 | icon[i + 3] & 0xff);

			// A call that the same service handles next carries nothing of the notification.
			sender.onHandleIntent(new Intent().putExtra("NUMBER", "---223322223322---").putExtra("CALL_TYPE", "RINGING"));
			// Both the text and the icon fields come back empty.
			assertEquals("C@LLER#\nRINGING\n---223322223322---\nTest Message\n\n", WifiSendServiceTest.read(server));
		}
	}

	@Test
	public void onlyNotificationEventsWithTextAreForwarded() throws Exception {
		service.onServiceConnected();
		// The service info sits in a private framework field; reading it shows that the event mask
		// set on connecting is exactly notification state changes.
		AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
		assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);

		Notification notification = new Notification();
		// A click event starts nothing, even with text.
		assertNull(post(AccessibilityEvent.TYPE_VIEW_CLICKED, "org.example.mail", notification, "Hi"));
		// A notification event with no text starts nothing.
		assertNull(post(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "org.example.mail", notification));

		// Without a large icon, the small icon comes from the package's resources and is padded.
		notification.icon = android.R.drawable.star_on;
		Intent started = post(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, app.getPackageName(), notification, "Hi");
		// The intent marks its icon as a resource id rather than a bitmap.
		assertTrue(started.getBooleanExtra("IS_RES_ICON", false));
		try (ServerSocket server = WifiSendServiceTest.receiver("#anyID#")) {
			String[] fields = WifiSendServiceTest.send(started, server).split("\n");
			// The resource icon is padded to the same 24 by 24 size as a scaled large icon.
			assertEquals(24 * 24 * 4, Base64.decode(fields[5], Base64.DEFAULT).length);
		}

		// A package that is not installed keeps its name.
		started = post(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "org.example.mail", notification, "Hi");
		try (ServerSocket server = WifiSendServiceTest.receiver("#anyID#")) {
			// The label field keeps the package name, the name field says Unknown Caller, and the
			// icon field comes out empty.
			assertEquals("C@LLER#\nNOTIF\norg.example.mail\nUnknown Caller\nHi\n", WifiSendServiceTest.send(started, server));
		}
	}
}
