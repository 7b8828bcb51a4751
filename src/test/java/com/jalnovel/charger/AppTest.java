package com.jalnovel.charger;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.Preferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend replacement on 127.0.0.1, a fresh database, and waiting for requests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {

	/** Lets the framework's own TabHost run, as FragmentTabHost expects on a phone. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	private static int phones;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend.ChargeServer.start(java.net.URI.create(System.getProperty("charger.server")).getPort());
	}

	@Before
	public void freshDatabase() {
		ReflectionHelpers.setStaticField(DBHelper.class, "dbHelper", null);
	}

	/** Runs the main looper until the condition holds; requests run on real background threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	/** A phone number no other test has used, logged in through the backend's code check. */
	public static String login(boolean withPayPassword) throws Exception {
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L + ++phones);
		backend.ChargeServer.call("xyn_sendVerCode", new JSONObject().put("phone", phone));
		JSONObject res = backend.ChargeServer.call("xyn_checkCode", new JSONObject().put("phone", phone)
				.put("code", backend.ChargeServer.lastCode(phone)).put("type", 0)).getJSONObject("res");
		Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
		prefs.savePhone(phone);
		String password = withPayPassword ? com.jalnovel.charger.common.Util.md5("123456") : "";
		if (withPayPassword) {
			backend.ChargeServer.call("xyn_savePayCode", new JSONObject().put("phone", phone).put("pay_code", password));
		}
		prefs.saveUserInfo(password, (float) res.optDouble("balance"), null, null, null, null, null);
		return phone;
	}

	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
