/*
 * Tests WifiSendService end to end over loopback TCP and holds helpers the other tests share.
 * receiver saves settings that aim the service at a fresh socket, send runs an intent through the
 * service, and read accepts one connection and decrypts it with DesktopReceiver.read. click
 * presses a view by its text, and connectWifi sets the connection that Robolectric reports. The
 * send tests check that the Test button's intent reaches the receiver and that sending depends on
 * the saved Wi-Fi name.
 */
package com.melvomex.callnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import desktop.DesktopReceiver;

@RunWith(RobolectricTestRunner.class)
public class WifiSendServiceTest {
	/** Saves settings that point the service at a new loopback receiver, and returns it. */
	static ServerSocket receiver(String wifiName) throws IOException {
		// Port 0 takes any free port, a backlog of 1 holds the single expected connection, and
		// loopback keeps the socket local.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept then throws SocketTimeoutException after three seconds if nothing connects, which
		// sendsOnlyOnTheSavedWifi relies on.
		server.setSoTimeout(3000);
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
				.putString("WFname", wifiName).putString("ServerIP", "127.0.0.1")
				.putInt("Port", server.getLocalPort()).putString("AESKey", MainActivityTest.KEY).commit();
		return server;
	}

	/** Runs the intent through the service as Android runs it and decrypts what the receiver got. */
	static String send(Intent intent, ServerSocket server) throws Exception {
		// handleIntent runs onHandleIntent on this thread, so the send has finished before read is
		// called.
		Robolectric.buildIntentService(WifiSendService.class, intent).create().handleIntent();
		return read(server);
	}

	static String read(ServerSocket server) throws Exception {
		try (Socket socket = server.accept()) {
			return DesktopReceiver.read(socket, MainActivityTest.KEY);
		}
	}

	static void click(MainActivity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		// findViewsWithText matches views whose text contains the string, ignoring case, and the
		// first match is clicked.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	static void connectWifi(String ssid) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// The SSID is given as raw bytes; WifiManager then reports it in quotes.
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).setNetworkId(1).build());
	}

	@Test
	public void testButtonSendsTestMessageToReceiver() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(3000);
			ActivityController<MainActivity> controller = MainActivityTest.start();
			MainActivity activity = controller.get();
			MainActivityTest.type(activity, R.id.edName, "#anyID#");
			MainActivityTest.type(activity, R.id.edIP, "127.0.0.1");
			MainActivityTest.type(activity, R.id.edPort, String.valueOf(server.getLocalPort()));
			MainActivityTest.type(activity, R.id.edKey, "ABEi-M0RV-ZneI-maq7-zN3u-/w");
			// The click only queues the service; it runs in send below, after stop has saved the
			// typed values.
			click(activity, "Test");
			MainActivityTest.stop(controller);

			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(WifiSendService.class.getName(), started.getComponent().getClassName());
			// This is the same message that the hand-built test intent in the next test produces.
			assertEquals("C@LLER#\nRINGING\n---223322223322---\nTest Message\n\n", send(started, server));
		}
	}

	@Test
	public void sendsOnlyOnTheSavedWifi() throws Exception {
		Intent test = new Intent().putExtra("NUMBER", "---223322223322---").putExtra("CALL_TYPE", "RINGING");
		connectWifi("Home");
		// The saved name has to equal the reported SSID, quotes included.
		try (ServerSocket server = receiver("\"Home\"")) {
			assertEquals("C@LLER#\nRINGING\n---223322223322---\nTest Message\n\n", send(test, server));
		}
		try (ServerSocket server = receiver("\"Office\"")) {
			// With a different saved name nothing connects, so accept times out.
			assertThrows(SocketTimeoutException.class, () -> send(test, server));
		}
	}
}
