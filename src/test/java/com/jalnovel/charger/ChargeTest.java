/*
 * Drives the charging, recharge, transaction and invoice screens against ChargeServer, whose clock
 * the tests move with advance so that charge time and cost change without real waiting. Each test
 * logs in a fresh phone through AppTest.login, then starts activities directly or follows the
 * Intents the screens start, feeding results back with receiveResult. Toast and dialog checks wait
 * through waitFor because requests complete on background threads, and settled and waitForDialog
 * key on the latest dialog Robolectric recorded. PaidPayTask replaces the SDK's pay call in the
 * one test that needs a paid order, and the final test checks PayResult parsing on its own.
 */
package com.jalnovel.charger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalnovel.charger.activity.CreateInvoiceActivity;
import com.jalnovel.charger.activity.InvoiceActivity;
import com.jalnovel.charger.activity.InvoiceDetailActivity;
import com.jalnovel.charger.activity.MainActivity;
import com.jalnovel.charger.activity.RechargeActivity;
import com.jalnovel.charger.activity.RechargeGuideActivity;
import com.jalnovel.charger.activity.ScancodeActivity;
import com.jalnovel.charger.activity.StartChargeActivity;
import com.jalnovel.charger.activity.TransactionListActivity;
import com.jalnovel.charger.common.PayResult;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.rest.HttpClientUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.ChargeServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J13 scan to charge, J14 charge centre, J15 recharge, J16 transactions, J17 invoices; their form checks and PayResult. */
public class ChargeTest extends AppTest {

	@Implements(PayTask.class)
	public static class PaidPayTask {
		@Implementation
		protected String pay(String orderInfo, boolean showLoading) {
			return "resultStatus={9000};result={success=\"true\"};memo={}";
		}
	}

	/**
	 * Builds a JSONObject from alternating keys and values; each key must be a String, and an odd
	 * number of arguments throws.
	 */
	private static JSONObject p(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	/**
	 * Starts a charge, moves the backend clock by the given seconds and ends it, leaving a
	 * completed charge of that length on the server.
	 */
	private static void charge(String phone, String pile, int seconds) throws Exception {
		ChargeServer.call("xyn_startCharge", p("phone", phone, "pile_code", pile, "exptect_time", 60));
		ChargeServer.advance(seconds);
		ChargeServer.call("xyn_endCharge", p("phone", phone, "pile_code", pile));
	}

	/**
	 * Accepts an Activity or a View as the root; anything else fails the cast.
	 */
	private static TextView view(Object root, int id) {
		return (TextView) (root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id));
	}

	private static String text(Object root, int id) {
		return view(root, id).getText().toString();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The centre fragment is found by its tab tag, so this is null until that tab has been opened
	 * and its view created.
	 */
	private static View centre(MainActivity main) {
		android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag("充电中心");
		return f == null ? null : f.getView();
	}

	private static boolean stopShown(MainActivity main, int visibility) {
		return centre(main) != null && centre(main).findViewById(R.id.btnStop).getVisibility() == visibility;
	}

	/**
	 * Needs a dialog to have been shown already; it waits until the latest one is closed.
	 */
	private static void settled() throws Exception {
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Compares by identity with the dialog seen before the click, so a newly created dialog is
	 * detected even if an older one is still open.
	 */
	private static void waitForDialog(Object before) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
	}

	@Test
	public void scanningAPileCodeStartsAChargeShownInTheCentre() throws Exception {
		login(true);
		MainActivity main = start(MainActivity.class, null);
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		Intent scanIntent = nextStarted(main);
		ScancodeActivity scan = start(ScancodeActivity.class, scanIntent);
		// Reads the activity's private camera to get the preview size the fake frame must match.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode("WX0101", BarcodeFormat.QR_CODE, size.width, size.height);
		// A YUV 4:2:0 frame, as camera previews deliver by default: a luma plane of width × height
		// bytes and a chroma half as large, so 640×480 needs 460800 bytes. Chroma 128 is neutral;
		// luma is 0 on dark QR modules and 255 on light ones, with column i % width and row i /
		// width.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int i = 0; i < size.width * size.height; i++) {
			frame[i] = (byte) (qr.get(i % size.width, i / size.width) ? 0 : 255);
		}
		shadowOf(camera).invokePreviewCallback(frame);
		waitFor(scan::isFinishing);
		// The scan result makes MainActivity start StartChargeActivity with the decoded pile code.
		shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		Intent chargeIntent = nextStarted(main);
		StartChargeActivity charge = start(StartChargeActivity.class, chargeIntent);
		assertEquals("WX0101", text(charge, R.id.etChargeDeviceCode));
		view(charge, R.id.etPayPassword).setText("123456");
		charge.findViewById(R.id.rbTimeCharge).performClick();
		view(charge, R.id.etChargeTime).setText("30");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		charge.findViewById(R.id.btnStart).performClick();
		waitForDialog(before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Time mode with 30 minutes must produce exactly this confirmation text.
		assertEquals("您可充电30.0分钟, 消费金额5.25元, 消耗电量3.50度, 是否继续?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(charge::isFinishing);
		shadowOf(main).receiveResult(chargeIntent, Activity.RESULT_OK, shadowOf(charge).getResultIntent());
		waitFor(() -> stopShown(main, View.VISIBLE));
		assertEquals("充电中心", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void chargeCentrePollsTheServerAndStopsWithTheFinalFigures() throws Exception {
		String phone = login(true);
		// The charge is started on the server before MainActivity opens, so the centre can only
		// learn of it by asking the backend.
		ChargeServer.call("xyn_startCharge", p("phone", phone, "pile_code", "WX0102", "exptect_time", 60));
		MainActivity main = start(MainActivity.class, null);
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		waitFor(() -> stopShown(main, View.VISIBLE));
		// 3000 seconds is 50 minutes; each loop advances the looper by one second so timed
		// refreshes run, until the clock reads 00:50.
		ChargeServer.advance(3000);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return text(centre(main), R.id.tvChargeTime).startsWith("00:50:");
		});
		centre(main).findViewById(R.id.btnStop).performClick();
		waitFor(() -> stopShown(main, View.GONE));
		assertEquals("充电已停止", ShadowToast.getTextOfLatestToast());
		JSONObject row = ChargeServer.call("xyn_getTransactionRecord", p("phone", phone)).getJSONArray("res").getJSONObject(0);
		// The server records the charge as a negative amount; the centre shows it positive with
		// two decimals, as it does the kWh.
		assertEquals(String.format("%.2f", -row.getDouble("amount")), text(centre(main), R.id.tvChargeCost));
		assertEquals(String.format("%.2f", row.getDouble("kwh")), text(centre(main), R.id.tvQuantity));
	}

	@Test
	public void chargeEndedInTheBackgroundHidesStopOnReturn() throws Exception {
		String phone = login(true);
		ChargeServer.call("xyn_startCharge", p("phone", phone, "pile_code", "WX0302", "exptect_time", 60));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		waitFor(() -> stopShown(main, View.VISIBLE));
		// The charge ends while the activity is stopped, so the stop button can disappear only if
		// the screen refreshes on return.
		controller.pause().stop();
		ChargeServer.call("xyn_endCharge", p("phone", phone, "pile_code", "WX0302"));
		controller.restart().resume();
		waitFor(() -> stopShown(main, View.GONE));
	}

	@Test
	public void unpaidRechargeLeavesTheBalanceAndLinksOn() throws Exception {
		login(true);
		RechargeActivity recharge = start(RechargeActivity.class, null);
		assertEquals("￥100.0", text(recharge, R.id.tvBalance));
		view(recharge, R.id.etRechargeAmount).setText("88");
		// Without PaidPayTask the pay call gives no success, and the test expects the failure
		// toast.
		recharge.findViewById(R.id.alipayLayout).performClick();
		recharge.findViewById(R.id.btnRecharge).performClick();
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// A second attempt with the hundred preset and WeChat; once its dialog closes,
		// chargeAmount and the shown balance must be unchanged.
		recharge.findViewById(R.id.hundred).performClick();
		recharge.findViewById(R.id.wechatpayLayout).performClick();
		recharge.findViewById(R.id.btnRecharge).performClick();
		settled();
		assertEquals(0f, new Preferences(recharge).chargeAmount, 0f);
		assertEquals("￥100.0", text(recharge, R.id.tvBalance));
		recharge.findViewById(R.id.tvAgreementLink).performClick();
		assertEquals(RechargeGuideActivity.class.getName(), nextStarted(recharge).getComponent().getClassName());
		recharge.findViewById(R.id.rlBalance).performClick();
		assertEquals(TransactionListActivity.class.getName(), nextStarted(recharge).getComponent().getClassName());
	}

	@Test
	@Config(shadows = PaidPayTask.class)
	public void paidAlipayRechargeGrowsTheBalance() throws Exception {
		login(true);
		RechargeActivity recharge = start(RechargeActivity.class, null);
		// No amount is typed, so the screen's starting amount is paid; the balance then reads
		// ￥150.0 against the ￥100.0 seen in the unpaid test.
		recharge.findViewById(R.id.btnRecharge).performClick();
		waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("￥150.0", text(recharge, R.id.tvBalance));
	}

	@Test
	public void transactionsShowTheChargeAndTheRecharge() throws Exception {
		String phone = login(true);
		charge(phone, "WX0103", 600);
		List<JSONArray> answers = new ArrayList<>();
		// Asks the backend directly first, so a wrong count is pinned on the server's list rather
		// than on the screen.
		HttpClientUtil.loadTransactionList(null, phone, answers::add);
		waitFor(() -> !answers.isEmpty());
		assertEquals(2, answers.get(0).length());
		TransactionListActivity list = start(TransactionListActivity.class, null);
		ListView rows = list.findViewById(R.id.listView);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		View row = rows.getAdapter().getView(0, null, rows);
		// The charge row reads 10.00 kWh at 1.80 each, and 10 × 1.80 gives the 18.0 shown as
		// spent.
		assertEquals("无锡太湖广场充电站 10.00 1.80 -18.0", text(row, R.id.tvName) + " " + text(row, R.id.tvKwh) + " "
				+ text(row, R.id.tvUnitPrice) + " " + text(row, R.id.tvTransactionAmount));
		row = rows.getAdapter().getView(1, null, rows);
		assertEquals("充值 100.0", text(row, R.id.tvType) + " " + text(row, R.id.tvTransactionAmount));
		// Recharge rows hide the charge details.
		assertEquals(View.GONE, row.findViewById(R.id.chargeLayout).getVisibility());
	}

	@Test
	public void invoiceUnder200WithCourierFeeGoesOnTop() throws Exception {
		// After a 600-second charge at WX0302 the invoice quota reads ￥7.0, and the invoice list
		// starts empty.
		charge(login(true), "WX0302", 600);
		InvoiceActivity invoices = start(InvoiceActivity.class, null);
		waitFor(() -> invoices.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		invoices.findViewById(R.id.btnCreateInvoice).performClick();
		Intent createIntent = nextStarted(invoices);
		CreateInvoiceActivity create = start(CreateInvoiceActivity.class, createIntent);
		settled();
		assertEquals("￥7.0", text(create, R.id.tvBalance));
		view(create, R.id.etInvoiceNumber).setText("7");
		view(create, R.id.etInvoiceTitle).setText("无锡某科技有限公司");
		view(create, R.id.etContactName).setText("张三");
		view(create, R.id.etContactPhone).setText("13912345678");
		view(create, R.id.etContactAddress).setText("无锡市滨湖区太湖大道1号");
		create.findViewById(R.id.checkboxSaveAddress).performClick();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		create.findViewById(R.id.btnSubmit).performClick();
		waitForDialog(before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An amount of 7, under 200, brings the confirmation that a 20 yuan courier fee comes off
		// the balance.
		assertEquals("开票金额低于200元,快递费20元将从您的余额中扣除,是否继续?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(create::isFinishing);
		shadowOf(invoices).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		assertEquals(View.GONE, invoices.findViewById(R.id.empty).getVisibility());
		ListView rows = invoices.findViewById(R.id.invoiceList);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		// The new invoice is the only row, listed with its amount and pending status.
		assertEquals("￥7.0元 待审核", text(row, R.id.invoiceAmount) + " " + text(row, R.id.tvDeliverStatus));
		rows.performItemClick(row, 0, 0);
		InvoiceDetailActivity detail = start(InvoiceDetailActivity.class, nextStarted(invoices));
		assertEquals("无锡某科技有限公司 ￥20.0元", text(detail, R.id.tvInvoiceTitle) + " " + text(detail, R.id.tvDeliverFee));
		// Save-address was ticked, so a new create screen fills the saved title again.
		CreateInvoiceActivity again = start(CreateInvoiceActivity.class, createIntent);
		waitFor(() -> "无锡某科技有限公司".equals(text(again, R.id.etInvoiceTitle)));
	}

	@Test
	public void startChargeAsksAgainAfterAFailedPriceAndCutsATimeOverTheBalance() throws Exception {
		login(true);
		StartChargeActivity charge = start(StartChargeActivity.class, new Intent().putExtra("code", "WX0309"));
		view(charge, R.id.etPayPassword).setText("123456");
		charge.findViewById(R.id.btnStart).performClick();
		waitFor(() -> "充电桩WX0309不存在".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		// After the toast is cleared the same click must show it again, so the pile is looked up
		// again instead of the failed answer being reused.
		charge.findViewById(R.id.btnStart).performClick();
		waitFor(() -> "充电桩WX0309不存在".equals(ShadowToast.getTextOfLatestToast()));
		view(charge, R.id.etChargeDeviceCode).setText("WX0301");
		charge.findViewById(R.id.rbTimeCharge).performClick();
		view(charge, R.id.etChargeTime).setText("999");
		charge.findViewById(R.id.btnStart).performClick();
		// 999 minutes exceed what the balance allows, and the field is rewritten to the 714-minute
		// limit the toast names.
		waitFor(() -> "714".equals(text(charge, R.id.etChargeTime)));
		assertEquals("您最多可充714分钟电, 如需充更长时间, 请先充值", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void typedAmountsClearZeroKeepWholeNumbersAndCutAThirdDecimal() throws Exception {
		login(true);
		RechargeActivity recharge = start(RechargeActivity.class, null);
		// Setting "0" empties the field.
		view(recharge, R.id.etRechargeAmount).setText("0");
		assertEquals("", text(recharge, R.id.etRechargeAmount));
		type(view(recharge, R.id.etRechargeAmount), "1000");
		assertEquals("1000", text(recharge, R.id.etRechargeAmount));
		view(recharge, R.id.etRechargeAmount).setText("88.888");
		// A third decimal is dropped and the value becomes 88.89.
		assertEquals("88.89", text(recharge, R.id.etRechargeAmount));
		StartChargeActivity charge = start(StartChargeActivity.class, new Intent().putExtra("code", "WX0301"));
		type(view(charge, R.id.etChargeMoney), "1000");
		assertEquals("1000", text(charge, R.id.etChargeMoney));
	}

	/** Types the text key by key, as a user does. */
	private static void type(TextView field, String keys) {
		// Appending one character at a time makes each keystroke pass through the field's text
		// watchers on its own, unlike one setText.
		for (char key : keys.toCharArray()) {
			field.append(String.valueOf(key));
		}
	}

	@Test
	public void invoiceRefusesAnAmountOverTheLimit() throws Exception {
		login(true);
		CreateInvoiceActivity create = start(CreateInvoiceActivity.class, null);
		settled();
		// 50 is over the quota of a freshly logged-in phone, so the field is cleared and a toast
		// shown.
		view(create, R.id.etInvoiceNumber).setText("50");
		assertEquals("没有足够开票额度", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(create, R.id.etInvoiceNumber));
	}

	@Test
	public void payResultReadsStatusAndAResultHoldingSemicolons() {
		// Values sit inside braces, so a result holding semicolons stays whole, and status is
		// found wherever it appears in the string.
		PayResult result = new PayResult("resultStatus={9000};result={partner=\"2088\";success=\"true\"};memo={处理成功}");
		assertEquals("9000", result.getResultStatus());
		assertEquals("partner=\"2088\";success=\"true\"", result.getResult());
		assertEquals("4000", new PayResult("memo={订单支付失败};resultStatus={4000}").getResultStatus());
	}
}
