/*
 * Robolectric tests of startup: a normal launch goes from WelcomeActivity to MainActivity and
 * shows four labelled tabs. A second test checks that MainActivity still opens when the backend is
 * stopped and when its port accepts connections but never answers, then restarts the backend.
 */
package com.jalnovel.charger;

import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalnovel.charger.activity.MainActivity;
import com.jalnovel.charger.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import static org.junit.Assert.assertEquals;

/** J1: the app starts as a phone starts it and reaches MainActivity's four tabs; also the README's start command. */
public class LaunchTest extends AppTest {

	@Test
	public void startsAndReachesTheFourTabs() throws Exception {
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(() -> welcome.isFinishing());
		Intent next = nextStarted(welcome);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		TabWidget tabs = main.get().findViewById(android.R.id.tabs);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Each tab's label sits in its R.id.textview, and a space is appended after every
			// label, which is why the expected string ends with a space.
			shown.append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.textview)).getText()).append(' ');
		}
		System.out.println("Tabs shown: " + shown);
		assertEquals("首页 扫码充电 充电中心 我的 ", shown.toString());
	}

	@Test
	public void withoutTheServerStillOpensMainActivity() throws Exception {
		// First case: nothing is listening on the backend port at all.
		backend.ChargeServer.stop();
		try {
			final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			waitFor(() -> welcome.isFinishing());
			assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

			// The port comes from the charger.server system property, the address the app is
			// expected to call.
			int port = URI.create(System.getProperty("charger.server")).getPort();
			// This socket accepts connections on the backend's port (backlog 50) but never reads
			// or replies, so the welcome screen has to give up waiting on its own.
			try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
				final WelcomeActivity waiting = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
				waitFor(() -> waiting.isFinishing());
				assertEquals(MainActivity.class.getName(), nextStarted(waiting).getComponent().getClassName());
			}
		} finally {
			// Restarting in finally keeps the backend up for later tests even if an assertion
			// fails.
			startBackend();
		}
	}
}
