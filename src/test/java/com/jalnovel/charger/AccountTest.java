/*
 * Drives the account screens under Robolectric against the backend that AppTest starts. It covers
 * SMS login from the fourth main tab through setting a pay password, changing and resetting that
 * password, refusal of bad phone numbers, codes and passwords, the static text pages, logout, and
 * how Preferences stores user info. Each test builds activities itself and hands results back with
 * returnTo, so the sequence of nextStarted, setup and receiveResult mirrors the app's own flow.
 * Server state is checked through ChargeServer: lastCode gives the code last sent to a phone, and
 * storedPayCode checks the stored pay code.
 */
package com.jalnovel.charger;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalnovel.charger.activity.ChangePasswordActivity;
import com.jalnovel.charger.activity.LoginActivity;
import com.jalnovel.charger.activity.MainActivity;
import com.jalnovel.charger.activity.OperationTipActivity;
import com.jalnovel.charger.activity.RechargeGuideActivity;
import com.jalnovel.charger.activity.RegisterLawInfoActivity;
import com.jalnovel.charger.activity.ResetPasswordActivity;
import com.jalnovel.charger.activity.SetPasswordActivity;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.fragment.MyFragmentTabHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.ChargeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 login, J18 pay password, J24 static pages, J25 logout; login and pay password form checks, Preferences' saves. */
public class AccountTest extends AppTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static Preferences prefs() {
		return new Preferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Appends eight zero-padded digits taken from nanoTime, giving an 11-character number: prefix
	 * "138" with nanoTime ending 00042317 gives "13800042317".
	 */
	private static String freshPhone(String prefix) {
		return prefix + String.format("%08d", System.nanoTime() % 100000000L);
	}

	/**
	 * Sends md5(password) as both per_code and the new pay_code and returns res.result; the tests
	 * expect 1 right after storing that password and use it to check what the server holds, and a
	 * successful call writes back the same value.
	 */
	private static int storedPayCode(String phone, String password) throws Exception {
		String md5 = Util.md5(password);
		return ChargeServer.call("xyn_resetPayCodeWithPerCode", new JSONObject().put("phone", phone)
				.put("per_code", md5).put("pay_code", md5)).getJSONObject("res").getInt("result");
	}

	/**
	 * Waits rather than reading once, because the toast follows a backend request that completes
	 * on a background thread.
	 */
	private static void toast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Index 3 is the tab the tests expect to carry the tag 我的.
	 */
	private static void clickTab(MainActivity main, int index) {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
	}

	private static String tab(MainActivity main) {
		return ((MyFragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag();
	}

	/**
	 * Hands the child's result code and Intent to MainActivity as if the child had finished back
	 * into it.
	 */
	private static void returnTo(MainActivity main, Intent started, Activity from) {
		shadowOf(main).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void myTabLogsInThenSetsPayPassword() throws Exception {
		MainActivity main = main();
		// Logged out, the tab click starts LoginActivity instead, and the test follows that
		// Intent.
		clickTab(main, 3);
		Intent toLogin = nextStarted(main);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		String phone = freshPhone("138");
		type(login, R.id.etPhone, phone);
		click(login, R.id.btnRequestSMSCode);
		toast("验证码已发送,请耐心等待");
		Button request = login.findViewById(R.id.btnRequestSMSCode);
		// After a code request the button shows a 120-second countdown and stays disabled.
		assertEquals("120秒后重新获取", request.getText().toString());
		assertFalse(request.isEnabled());
		click(login, R.id.tvAgreementLink);
		assertEquals(RegisterLawInfoActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		type(login, R.id.etSMS, ChargeServer.lastCode(phone));
		// The code is filled and the agreement box was never touched, so sign-in must already be
		// enabled.
		assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
		click(login, R.id.sign_in_button);
		waitFor(login::isFinishing);
		assertEquals(phone, prefs().phone);
		// With the login result delivered and no pay password stored, MainActivity goes on to
		// SetPasswordActivity.
		returnTo(main, toLogin, login);
		Intent toSet = nextStarted(main);
		assertEquals(SetPasswordActivity.class.getName(), toSet.getComponent().getClassName());
		SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class, toSet).setup().get();
		type(set, R.id.etNewPassword, "246810");
		type(set, R.id.etRepeatPassword, "246810");
		click(set, R.id.btnConfirm);
		waitFor(set::isFinishing);
		// Preferences keep the md5 of the pay password, never the six digits themselves.
		assertEquals(Util.md5("246810"), prefs().payPassword);
		assertEquals(1, storedPayCode(phone, "246810"));
		returnTo(main, toSet, set);
		// Runs the queued main-thread work so the tab switch triggered by the result has happened
		// before the tab is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("我的", tab(main));
		TextView account = main.findViewById(R.id.tvAccountNumber);
		// The shown account is masked: "13812345678" becomes "138****5678", with substring(7)
		// keeping the last four digits.
		assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), account.getText().toString());
	}

	@Test
	public void loginRefusesBadInput() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.etPhone, "12345");
		click(login, R.id.btnRequestSMSCode);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertNull(ChargeServer.lastCode("12345"));
		assertTrue(login.findViewById(R.id.btnRequestSMSCode).isEnabled());

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String phone = freshPhone("137");
		type(login, R.id.etPhone, phone);
		click(login, R.id.btnRequestSMSCode);
		toast("验证码已发送,请耐心等待");
		String code = ChargeServer.lastCode(phone);
		type(login, R.id.etSMS, code);
		((CheckBox) login.findViewById(R.id.checkboxAgreement)).setChecked(false);
		assertFalse(login.findViewById(R.id.sign_in_button).isEnabled());

		((CheckBox) login.findViewById(R.id.checkboxAgreement)).setChecked(true);
		// Picks a code that cannot match the real one: "111111" when the sent code happens to be
		// "000000", otherwise "000000".
		type(login, R.id.etSMS, code.equals("000000") ? "111111" : "000000");
		click(login, R.id.sign_in_button);
		toast("验证码错误");
		assertFalse(login.isFinishing());
		assertFalse(prefs().isLogin());
	}

	@Test
	public void changesThenResetsPayPassword() throws Exception {
		// login(true) stores md5("123456") both on the server and in Preferences, which is the old
		// password typed next.
		String phone = login(true);
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(change, R.id.etOldPassword, "123456");
		type(change, R.id.etNewPassword, "654321");
		type(change, R.id.etRepeatPassword, "654321");
		click(change, R.id.btnConfirm);
		waitFor(change::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Util.md5("654321"), prefs().payPassword);
		assertEquals(1, storedPayCode(phone, "654321"));

		// The finished change screen is still reachable under Robolectric, so its reset link can
		// start the reset screen.
		click(change, R.id.resetPasswordLink);
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, nextStarted(change)).setup().get();
		type(reset, R.id.etPhone, phone);
		click(reset, R.id.btnRequestSMSCode);
		toast("验证码已发送,请耐心等待");
		type(reset, R.id.etSMS, ChargeServer.lastCode(phone));
		type(reset, R.id.etPassword, "112233");
		type(reset, R.id.etRepeatPassword, "112233");
		click(reset, R.id.btnConfirm);
		waitFor(reset::isFinishing);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Util.md5("112233"), prefs().payPassword);
		assertEquals(1, storedPayCode(phone, "112233"));
	}

	@Test
	public void resetGoesToTheTypedPhone() throws Exception {
		// Logs in a phone without a pay password, then a second phone with one, so Preferences now
		// belong to the second phone.
		String other = login(false);
		login(true);
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		click(reset, R.id.btnRequestSMSCode);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertTrue(reset.findViewById(R.id.btnRequestSMSCode).isEnabled());
		type(reset, R.id.etPhone, other);
		click(reset, R.id.btnRequestSMSCode);
		toast("验证码已发送,请耐心等待");
		assertNotNull(ChargeServer.lastCode(other));
		type(reset, R.id.etSMS, ChargeServer.lastCode(other));
		type(reset, R.id.etPassword, "112233");
		type(reset, R.id.etRepeatPassword, "112233");
		click(reset, R.id.btnConfirm);
		waitFor(reset::isFinishing);
		assertEquals(1, storedPayCode(other, "112233"));
		// The reset changed only the typed phone's code on the server; the logged-in phone's local
		// pay password is untouched.
		assertEquals(Util.md5("123456"), prefs().payPassword);
	}

	@Test
	public void payPasswordScreensRefuseBadInput() throws Exception {
		// Three refusals in turn: mismatched repeat, a five-digit password, and a wrong old
		// password; neither screen finishes and the server still holds 123456.
		String phone = login(true);
		SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		type(set, R.id.etNewPassword, "111111");
		type(set, R.id.etRepeatPassword, "222222");
		click(set, R.id.btnConfirm);
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(change, R.id.etOldPassword, "123456");
		type(change, R.id.etNewPassword, "65432");
		type(change, R.id.etRepeatPassword, "65432");
		click(change, R.id.btnConfirm);
		assertEquals("支付密码必须为6位数字", ShadowToast.getTextOfLatestToast());
		type(change, R.id.etOldPassword, "999999");
		type(change, R.id.etNewPassword, "654321");
		type(change, R.id.etRepeatPassword, "654321");
		click(change, R.id.btnConfirm);
		assertEquals("原支付密码不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing() || change.isFinishing());
		assertEquals(1, storedPayCode(phone, "123456"));
	}

	@Test
	public void staticPagesShowTheirContent() {
		// The three arrays line up by index: page i must show title i, and its first text must
		// start with starts[i].
		Class<?>[] pages = {OperationTipActivity.class, RechargeGuideActivity.class, RegisterLawInfoActivity.class};
		String[] titles = {"操作指南", "充值说明", "用户注册协议"};
		String[] starts = {"1. 在首页", "1. 充值金额", "欢迎使用"};
		for (int i = 0; i < pages.length; i++) {
			Activity page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class)).setup().get();
			assertEquals(titles[i], ((TextView) page.findViewById(R.id.actionBarTitle)).getText().toString());
			// The first child of the content frame is the scrolling container whose first child
			// holds the page text.
			View scroll = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
			assertTrue(((TextView) ((ViewGroup) scroll).getChildAt(0)).getText().toString().startsWith(starts[i]));
		}
	}

	@Test
	public void exitLogsOutAndShowsHome() throws Exception {
		login(true);
		MainActivity main = main();
		ChargeApplication app = (ChargeApplication) main.getApplication();
		clickTab(main, 3);
		assertEquals("我的", tab(main));
		// Waits for the message sync to complete first, so the test can see logout clear that
		// flag.
		waitFor(app::isSyncedMessage);
		click(main, R.id.btnExit);
		assertEquals("首页", tab(main));
		assertFalse(app.isSyncedMessage());
		Preferences prefs = prefs();
		assertFalse(prefs.isLogin());
		assertTrue(prefs.needSetPayPassword());
		// Logout leaves Preferences logged out, needing a pay password, with balance reset to 0.
		assertEquals(0f, prefs.balance, 0f);
	}

	@Test
	public void userInfoSavesNullTextAsNothingAndMasksThePhone() {
		Preferences prefs = prefs();
		prefs.savePhone("13912345678");
		prefs.saveUserInfo("null", 8.5f, "null", "null", "null", "null", "null");
		assertTrue(prefs.needSetPayPassword());
		assertNull(prefs.originNickname);
		assertEquals("139****5678", prefs.nickname);
		assertNull(prefs.email);
		assertEquals("", prefs.gender);
		prefs.saveUserInfo("abc", 8.5f, null, "小明", null, null, null);
		assertEquals("小明", prefs().nickname);
		assertEquals("abc", prefs().payPassword);
	}
}
