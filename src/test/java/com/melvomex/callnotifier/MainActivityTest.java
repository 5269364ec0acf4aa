/*
 * Tests the settings screen. It covers loading and saving the Wi-Fi name, server IP, port and key
 * in the Settings preferences, the key format check, the buttons, rotation and the UDP discovery
 * list. Each test opens the activity with start and ends with stop, which joins the activity's
 * listener thread. Discovery is driven by announce, which sends datagrams to loopback port 48059,
 * and by awaitServer, which repeats an announcement until serversAdapter lists the entry.
 */
package com.melvomex.callnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * This is the key as saved, 22 Base64 characters; the screen shows it split by dashes into
	 * groups of four.
	 */
	static final String KEY = "ABEiM0RVZneImaq7zN3u/w";

	/** Stops the screen and waits for its UDP listener to end, so the next start can bind. */
	static void stop(ActivityController<MainActivity> controller) throws InterruptedException {
		Thread listener = controller.get().thread;
		controller.pause().stop();
		// The join is bounded, so a listener that does not end cannot hang the run.
		listener.join(3000);
	}

	static String text(MainActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void screenOpensWithSavedSettings() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
				.putString("WFname", "\"Home\"").putString("ServerIP", "192.0.2.7").putString("AESKey", KEY).commit();
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();

		assertEquals("\"Home\"", text(activity, R.id.edName));
		assertEquals("192.0.2.7", text(activity, R.id.edIP));
		// No Port was saved, so the field shows 8083.
		assertEquals("8083", text(activity, R.id.edPort));
		// The saved key is shown with a dash after every four characters.
		assertEquals("ABEi-M0RV-ZneI-maq7-zN3u-/w", text(activity, R.id.edKey));
		TabHost tabHost = (TabHost) activity.findViewById(R.id.tabHostSettings);
		assertEquals("Main Settings", shadowOf(shadowOf(tabHost).getSpecByTag("tab_settings")).getIndicatorLabel());
		assertEquals(R.id.notificationsTab, shadowOf(shadowOf(tabHost).getSpecByTag("tab_notification")).getContentViewId());
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		stop(controller);
	}

	static ActivityController<MainActivity> start() {
		// setup takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static void type(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void settingsAreSavedOnStop() throws Exception {
		ActivityController<MainActivity> controller = start();
		type(controller.get(), R.id.edName, "Home");
		type(controller.get(), R.id.edIP, "192.0.2.9");
		type(controller.get(), R.id.edPort, "9000");
		type(controller.get(), R.id.edKey, "ABEi-M0RV-ZneI-maq7-zN3u-/w");
		// Stopping saves the fields, and the key is stored without its dashes.
		stop(controller);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		assertEquals(KEY, prefs.getString("AESKey", null));

		// A new instance reads the saved values back.
		controller = start();
		assertEquals("Home", text(controller.get(), R.id.edName));
		assertEquals("192.0.2.9", text(controller.get(), R.id.edIP));
		assertEquals("9000", text(controller.get(), R.id.edPort));
		assertEquals("ABEi-M0RV-ZneI-maq7-zN3u-/w", text(controller.get(), R.id.edKey));
		stop(controller);

		// 0 and 65536 lie outside the port range 1 to 65535, and abc is not a number; each is
		// refused on stop with a toast and the stored 9000 stays.
		for (String port : new String[] {"0", "65536", "abc"}) {
			controller = start();
			type(controller.get(), R.id.edPort, port);
			stop(controller);
			assertEquals("Invalid port value was not saved", ShadowToast.getTextOfLatestToast());
			// The port is stored as an int, not as text.
			assertEquals(9000, prefs.getInt("Port", 0));
		}
	}

	@Test
	public void errorImageShowsUnlessKeyIsDashedInGroups() throws Exception {
		ActivityController<MainActivity> controller = start();
		View error = controller.get().findViewById(R.id.imgError);
		// Only the dashed form, in groups of four, hides the error image.
		type(controller.get(), R.id.edKey, "ABEi-M0RV-ZneI-maq7-zN3u-/w");
		assertEquals(View.INVISIBLE, error.getVisibility());
		// These are refused: the undashed key, one extra character, a five-character group, and
		// the last dash moved one place right.
		for (String key : new String[] {KEY, "ABEi-M0RV-ZneI-maq7-zN3u-/wA", "ABEi-M0RVZ-neI-maq7-zN3u-/w", "ABEi-M0RV-ZneI-maq7-zN3u/-w"}) {
			type(controller.get(), R.id.edKey, key);
			// The key is the assertion message, so a failure names the form that was refused.
			assertEquals(key, View.VISIBLE, error.getVisibility());
		}
		stop(controller);
	}

	@Test
	public void useCurrentCopiesSsidOrSaysNotConnected() throws Exception {
		ActivityController<MainActivity> controller = start();
		// Wi-Fi must be connected before the click, because the button reads the current
		// connection.
		WifiSendServiceTest.connectWifi("Home");
		WifiSendServiceTest.click(controller.get(), "Use current");
		// The SSID comes back in quotes, as Android reports UTF-8 network names.
		assertEquals("\"Home\"", text(controller.get(), R.id.edName));

		((WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		WifiSendServiceTest.click(controller.get(), "Use current");
		assertEquals("You are not connected to any WiFi network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		stop(controller);
	}

	@Test
	public void buttonsOpenAccessibilitySettingsAndProductPage() throws Exception {
		ActivityController<MainActivity> controller = start();
		WifiSendServiceTest.click(controller.get(), "Accessibility settings");
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
		WifiSendServiceTest.click(controller.get(), "Product page");
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.vendor-site.example/index.php/products/bb-notifier", browser.getDataString());
		stop(controller);
	}

	@Test
	public void rotationKeepsTheFields() throws Exception {
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		type(activity, R.id.edName, "Cafe");
		type(activity, R.id.edIP, "192.0.2.4");
		type(activity, R.id.edPort, "7000");
		type(activity, R.id.edKey, "half-typed");
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);

		// The same instance means the activity is not recreated on rotation, so even a key that
		// fails the format check keeps its text.
		assertSame(activity, controller.get());
		assertEquals("Cafe", text(activity, R.id.edName));
		assertEquals("192.0.2.4", text(activity, R.id.edIP));
		assertEquals("7000", text(activity, R.id.edPort));
		assertEquals("half-typed", text(activity, R.id.edKey));
		stop(controller);
	}

	static void announce(String... messages) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			for (String message : messages)
				socket.send(new DatagramPacket(message.getBytes(), message.length(), InetAddress.getLoopbackAddress(), 48059));
		}
	}

	/** Announces a server, as a receiver does, until the listener has listed it. */
	static void awaitServer(MainActivity activity, String server, String announcement) throws Exception {
		// This allows up to 100 rounds of 50 ms, about five seconds; the loop ends quietly, and
		// the caller's asserts report a miss.
		for (int i = 0; i < 100 && activity.serversAdapter.getPosition(server) < 0; i++) {
			// Announcing again each round covers datagrams that were sent before the listener had
			// bound the port.
			announce(announcement);
			Thread.sleep(50);
			// Runs main-thread work so the adapter shows what the listener has received.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void announcedServerIsPickedIntoTheFields() throws Exception {
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		// An announcement of prefix, port and name is listed as IP:port (name), with the sender's
		// address as the IP.
		awaitServer(activity, "127.0.0.1:8090 (desk)", "BBNotifierWelcome:8090:desk");
		// The discovery button shows once a server is listed; it starts out GONE.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAutoDiscovery).getVisibility());

		WifiSendServiceTest.click(activity, "Found servers");
		assertTrue(activity.listPopupWindow.isShowing());
		// Picking the entry splits it back into the IP and port fields.
		activity.listPopupWindow.performItemClick(0);
		assertEquals("127.0.0.1", text(activity, R.id.edIP));
		assertEquals("8090", text(activity, R.id.edPort));
		stop(controller);
	}

	@Test
	public void discoveryListsEachServerOnceAndAgainAfterRestart() throws Exception {
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.btnAutoDiscovery).getVisibility());
		awaitServer(activity, "127.0.0.1:8090 (desk)", "BBNotifierWelcome:8090:desk");
		// These are ignored: a missing prefix, a port that is not a number, and a repeat of a
		// listed server; only 8091 is new.
		announce("Welcome:8090:desk", "BBNotifierWelcome:80x:desk", "BBNotifierWelcome:8090:desk", "BBNotifierWelcome:8091:desk");
		awaitServer(activity, "127.0.0.1:8091 (desk)", "BBNotifierWelcome:8091:desk");
		assertEquals(2, activity.serversAdapter.getCount());
		assertEquals("127.0.0.1:8090 (desk)", activity.serversAdapter.getItem(0));

		// Back on the screen at once: it listens again after the old listener has ended.
		Thread listener = activity.thread;
		controller.pause().stop().restart().resume();
		listener.join(3000);
		awaitServer(activity, "127.0.0.1:8092 (desk)", "BBNotifierWelcome:8092:desk");
		// The restart keeps the earlier two entries and adds a third.
		assertEquals(3, activity.serversAdapter.getCount());
		stop(controller);
	}
}
