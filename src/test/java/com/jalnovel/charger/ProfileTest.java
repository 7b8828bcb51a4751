/*
 * Robolectric tests of the "我的" tab flows: profile picture and details, adding, editing and
 * deleting cars, system messages and their read state, feedback validation, clearing search
 * history and the update download. Tests go through real activities, start each next screen from
 * the intent its predecessor launched, and pass results back up the chain by hand. The outcome is
 * checked in three places: the UI, the local DBHelper tables and Preferences, and
 * backend.ChargeServer, queried directly through account and carsOf. The main field is set by
 * myAccount (or directly) before the lambdas and helpers that read it run.
 */
package com.jalnovel.charger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalnovel.charger.activity.CarInfoActivity;
import com.jalnovel.charger.activity.FeedbackActivity;
import com.jalnovel.charger.activity.MainActivity;
import com.jalnovel.charger.activity.MyCarActivity;
import com.jalnovel.charger.activity.PersonInfoActivity;
import com.jalnovel.charger.activity.SettingsActivity;
import com.jalnovel.charger.activity.SystemMessageActivity;
import com.jalnovel.charger.activity.SystemMessageDetailActivity;
import com.jalnovel.charger.activity.VehicleTypeActivity;
import com.jalnovel.charger.common.CarInfo;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.SystemMessage;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.widget.picture.SelectPicPopupWindow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 profile, J20 my cars, J21 system messages, J22 feedback, J23 settings, J26 update check; message expiry rules. */
public class ProfileTest extends AppTest {

	private MainActivity main;

	/**
	 * Builds a new MainActivity, clicks tab 3 and waits for the fragment tagged "我的", returning
	 * its root view.
	 */
	private View myAccount() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("我的") != null);
		return main.getSupportFragmentManager().findFragmentByTag("我的").getView();
	}

	/**
	 * Requests a code, reads it back from backend.ChargeServer and checks it with type 0,
	 * returning the account record under "res"; carAddedAfterAFailedFirstLoadIsListed depends on
	 * this call creating an account for a phone that had none.
	 */
	private static JSONObject account(String phone) throws Exception {
		backend.ChargeServer.call("xyn_sendVerCode", new JSONObject().put("phone", phone));
		return backend.ChargeServer.call("xyn_checkCode", new JSONObject().put("phone", phone)
				.put("code", backend.ChargeServer.lastCode(phone)).put("type", 0)).getJSONObject("res");
	}

	/**
	 * Asserts that the intent targets the expected activity class before building that activity
	 * from it.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Hands a finished activity's result code and data to the activity that launched it, in answer
	 * to the original request intent.
	 */
	private static void returnResult(Activity from, Activity to, Intent request) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void pictureAndProfileAreSavedOnTheServerAndShown() throws Exception {
		String phone = login(false);
		View view = myAccount();
		ImageView picture = view.findViewById(R.id.profile_image);
		picture.performClick();
		Intent pick = nextStarted(main);
		SelectPicPopupWindow popup = start(SelectPicPopupWindow.class, pick);
		// The take-photo button starts a camera intent; a 4×4 bitmap returned under "data" stands
		// for the captured image.
		popup.findViewById(R.id.btnTakePhoto).performClick();
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		shadowOf(popup).receiveResult(nextStarted(popup), Activity.RESULT_OK, new Intent().putExtra("data", photo));
		returnResult(popup, main, pick);
		waitFor(() -> "头像保存成功".equals(toast()));
		// The very bitmap object returned by the camera is shown, and the server's head_portrait
		// equals the Base64 kept in Preferences.
		assertSame(photo, ((BitmapDrawable) picture.getDrawable()).getBitmap());
		assertEquals(new Preferences(main).base64Icon, account(phone).getString("head_portrait"));
		assertEquals(Util.bitmapToBase64(photo), new Preferences(main).base64Icon);

		view.findViewById(R.id.profileLayout).performClick();
		Intent edit = nextStarted(main);
		PersonInfoActivity info = start(PersonInfoActivity.class, edit);
		((EditText) info.findViewById(R.id.etName)).setText("小明");
		((EditText) info.findViewById(R.id.etEmail)).setText("xm@example.com");
		info.findViewById(R.id.rbFemale).performClick();
		((DatePicker) info.findViewById(R.id.birthdayPicker)).updateDate(1990, 4, 7);
		info.findViewById(R.id.btnSave).performClick();
		waitFor(info::isFinishing);
		assertEquals("信息保存成功", toast());
		JSONObject saved = account(phone);
		assertEquals("小明 xm@example.com 女 1990-05-07", saved.getString("nickname") + " " + saved.getString("mail")
				+ " " + saved.getString("gender") + " " + saved.getString("birthday"));
		// Saving the profile leaves the previously uploaded picture untouched.
		assertEquals(Util.bitmapToBase64(photo), saved.getString("head_portrait"));
		returnResult(info, main, edit);
		// Once the editor's result is returned, the account row shows the new nickname.
		assertEquals("小明", ((TextView) view.findViewById(R.id.tvAccountNumber)).getText().toString());
		assertEquals("1990-05-07", new Preferences(main).birthday);
	}

	/**
	 * Adds one car for every brand, model and plate triple, then returns the server's full car
	 * list; with no arguments it only reads, and a count that is not a multiple of three throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static JSONArray carsOf(String phone, String... brandModelPlate) throws Exception {
		for (int i = 0; i < brandModelPlate.length; i += 3) {
			backend.ChargeServer.call("xyn_addCar", new JSONObject().put("phone", phone).put("brand", brandModelPlate[i])
					.put("models", brandModelPlate[i + 1]).put("licence_plate", brandModelPlate[i + 2]));
		}
		return backend.ChargeServer.call("xyn_getCarInfo", new JSONObject().put("phone", phone)).getJSONObject("res").getJSONArray("result");
	}

	/**
	 * Reads the name from a laid-out child row, so only rows currently on screen can be read.
	 */
	private static String row(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.tvMyCarName)).getText().toString();
	}

	@Test
	public void carIsAddedThroughBrandListAndPlateDialog() throws Exception {
		String phone = login(false);
		carsOf(phone, "比亚迪", "秦", "苏B11111");
		myAccount().findViewById(R.id.ll_mycar).performClick();
		MyCarActivity cars = start(MyCarActivity.class, nextStarted(main));
		ListView list = cars.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("比亚迪 秦", row(list, 0));
		cars.findViewById(R.id.btnAddCar).performClick();
		Intent add = nextStarted(cars);
		VehicleTypeActivity types = start(VehicleTypeActivity.class, add);
		View letters = types.findViewById(R.id.MyLetterListView01);
		ListView brands = types.findViewById(R.id.list_view);
		// A touch at 70% of the letter bar's height is expected to jump the brand list to 特斯拉, and
		// position 14 to be its Model S entry.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letters.getHeight() * 0.7f, 0));
		assertEquals("特斯拉", brands.getSelectedItem().toString());
		brands.performItemClick(null, 14, 14);
		Intent plate = nextStarted(types);
		CarInfoActivity info = start(CarInfoActivity.class, plate);
		assertEquals("特斯拉 Model S", ((TextView) info.findViewById(R.id.tvCarInfo)).getText().toString());
		info.findViewById(R.id.etPlate).performClick();
		// The plate field opens an AlertDialog around an EditText; confirming "苏b12345" turns it
		// into "苏B12345" in the form.
		AlertDialog keyboard = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(keyboard).getView()).setText("苏b12345");
		keyboard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditText plateField = info.findViewById(R.id.etPlate);
		waitFor(() -> "苏B12345".equals(plateField.getText().toString()));
		info.findViewById(R.id.btnSave).performClick();
		// The CarInfo goes back two levels: first to the brand list, then to the car list.
		returnResult(info, types, plate);
		returnResult(types, cars, add);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("特斯拉 Model S", row(list, 1));
		CarInfo added = DBHelper.getDbHelper(cars).getMyCars().get(1);
		JSONObject stored = carsOf(phone).getJSONObject(1);
		// The local record's id must equal the id the server assigned to the same car.
		assertEquals("苏B12345 " + added.id, stored.getString("licence_plate") + " " + stored.getInt("id"));
		assertEquals("苏B12345", added.plate);
	}

	@Test
	public void carAddedAfterAFailedFirstLoadIsListed() throws Exception {
		// "136" plus the last eight digits of nanoTime, zero-padded, makes an 11-digit number with
		// no account; nanoTime 12345 gives 13600012345.
		String phone = "136" + String.format("%08d", System.nanoTime() % 100000000L);
		new Preferences(RuntimeEnvironment.getApplication()).savePhone(phone);
		MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
		waitFor(() -> "用户不存在,请重新登录".equals(toast()));
		account(phone);
		cars.findViewById(R.id.btnAddCar).performClick();
		CarInfo car = new CarInfo();
		car.brand = "比亚迪";
		car.style = "秦";
		car.plate = "苏B11111";
		// Feeds a CarInfo result as if the add flow had returned one, after the first load has
		// already failed.
		shadowOf(cars).receiveResult(nextStarted(cars), Activity.RESULT_OK, new Intent().putExtra("carinfo", car));
		ListView list = cars.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("比亚迪 秦", row(list, 0));
	}

	@Test
	public void editedCarIsStoredAndSwipeMenuDeletesIt() throws Exception {
		String phone = login(false);
		carsOf(phone, "比亚迪", "秦", "苏B11111", "江淮", "iEV5", "苏B22222");
		MyCarActivity cars = Robolectric.buildActivity(MyCarActivity.class).setup().get();
		ListView list = cars.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent edit = nextStarted(cars);
		CarInfoActivity info = start(CarInfoActivity.class, edit);
		info.findViewById(R.id.rlMyCarLayout).performClick();
		Intent change = nextStarted(info);
		VehicleTypeActivity types = start(VehicleTypeActivity.class, change);
		((ListView) types.findViewById(R.id.list_view)).performItemClick(null, 3, 3);
		returnResult(types, info, change);
		((EditText) info.findViewById(R.id.etPlate)).setText("苏B33333");
		info.findViewById(R.id.btnSave).performClick();
		returnResult(info, cars, edit);
		// Waits until the server holds the new model, then idles 100 ms so the list can redraw.
		waitFor(() -> "唐".equals(carsOf(phone).getJSONObject(0).getString("models")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("比亚迪 唐", row(list, 0));

		// A new MyCarActivity instance shows the edited car, which proves the edit was stored and
		// not only displayed.
		MyCarActivity again = Robolectric.buildActivity(MyCarActivity.class).setup().get();
		ListView stored = again.findViewById(R.id.listView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("比亚迪 唐", row(stored, 0));
		assertEquals("苏B33333", DBHelper.getDbHelper(again).getMyCars().get(0).plate);
		ViewGroup second = (ViewGroup) stored.getChildAt(1);
		// Drags across the middle of the second row from x 300 to 150, 150 px to the left; after
		// one second its menu child sits at translation 0, fully revealed, and its first button
		// deletes.
		float y = second.getTop() + second.getHeight() / 2f;
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 150}}) {
			stored.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], step[1], y, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0f, second.getChildAt(1).getTranslationX(), 0f);
		((ViewGroup) second.getChildAt(1)).getChildAt(0).performClick();
		waitFor(() -> "删除成功".equals(toast()));
		// One car is left, and it is the edited 苏B33333, so the second row's car was deleted
		// locally and on the server.
		assertEquals(1, stored.getAdapter().getCount());
		assertEquals(1, DBHelper.getDbHelper(again).getMyCars().size());
		assertEquals("苏B33333", carsOf(phone).getJSONObject(0).getString("licence_plate"));
		assertEquals(1, carsOf(phone).length());
	}

	@Test
	public void systemMessagesShowCountListDetailAndAreMarkedRead() throws Exception {
		login(false);
		View view = myAccount();
		TextView count = view.findViewById(R.id.newSystemMessageCount);
		View dot = ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).findViewById(R.id.dotView);
		// Two unread messages show as the count "2" and as the dot on tab 3.
		waitFor(() -> "2".equals(count.getText().toString()) && dot.getVisibility() == View.VISIBLE);
		view.findViewById(R.id.rlSystemMessage).performClick();
		Intent open = nextStarted(main);
		SystemMessageActivity messages = start(SystemMessageActivity.class, open);
		ListView list = (ListView) ((ViewGroup) messages.findViewById(R.id.pull_to_refresh_listview)).getChildAt(0);
		waitFor(() -> list.getAdapter() != null);
		// Three adapter items: position 0 is the pull-to-refresh header, and the two messages sit
		// at 1 and 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("欢迎使用充电服务", ((SystemMessage) list.getAdapter().getItem(1)).title);
		assertEquals("无锡火车站北广场充电站开放", ((SystemMessage) list.getAdapter().getItem(2)).title);
		StationTest.pull(messages.findViewById(R.id.pull_to_refresh_listview));
		TextView header = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("正在刷新...", header.getText().toString());
		// The header reads 正在刷新... during the refresh and goes back to 下拉刷新 when it ends.
		waitFor(() -> "下拉刷新".equals(header.getText().toString()));
		list.performItemClick(null, 2, 2);
		SystemMessageDetailActivity detail = start(SystemMessageDetailActivity.class, nextStarted(messages));
		assertEquals("新增直流快充桩两台，营业时间07:00-22:00。", ((TextView) detail.findViewById(R.id.tvContent)).getText().toString());
		// Returning from the message list with RESULT_CANCELED still clears the count and hides
		// the dot within 300 ms, and both stored messages are marked read ("11").
		shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("", count.getText().toString());
		assertEquals(View.GONE, dot.getVisibility());
		StringBuilder read = new StringBuilder();
		for (SystemMessage m : DBHelper.getDbHelper(main).getSystemMessage()) {
			read.append(m.read);
		}
		assertEquals("11", read.toString());
	}

	@Test
	public void expiredMessagesArePurgedAndAllAreMarkedRead() {
		DBHelper db = DBHelper.getDbHelper(RuntimeEnvironment.getApplication());
		// Expiry yesterday, tomorrow and none: after saving and marking, m1 is purged, m2 and m3
		// remain read, and a null expiry never expires.
		String[] due = {Util.formatDate(new Date(System.currentTimeMillis() - 86400000L)),
				Util.formatDate(new Date(System.currentTimeMillis() + 86400000L)), null};
		List<SystemMessage> list = new ArrayList<>();
		for (int i = 0; i < due.length; i++) {
			SystemMessage m = new SystemMessage();
			m.id = i + 1;
			m.title = "m" + (i + 1);
			m.expireTime = due[i];
			list.add(m);
		}
		db.saveSystemMessage(list);
		db.markMessageRead();
		StringBuilder kept = new StringBuilder();
		for (SystemMessage m : db.getSystemMessage()) {
			kept.append(m.title).append(m.read).append(' ');
		}
		assertEquals("m21 m31 ", kept.toString());
	}

	@Test
	public void feedbackChecksPhoneAndTextThenSubmits() throws Exception {
		login(false);
		myAccount().findViewById(R.id.rlFeedbackLayout).performClick();
		FeedbackActivity feedback = start(FeedbackActivity.class, nextStarted(main));
		EditText phone = feedback.findViewById(R.id.etPhone);
		EditText text = feedback.findViewById(R.id.etFeedback);
		phone.setText("1234");
		text.setText("扫码后没有反应");
		// "1234" is rejected as a phone number, and an empty text is rejected even with a valid
		// phone; only a valid pair submits and closes the screen.
		feedback.findViewById(R.id.btnStart).performClick();
		assertEquals(feedback.getString(R.string.invalid_phone), toast());
		phone.setText("13912345670");
		text.setText("");
		feedback.findViewById(R.id.btnStart).performClick();
		assertEquals(feedback.getString(R.string.empty_feedback), toast());
		text.setText("扫码后没有反应");
		feedback.findViewById(R.id.btnStart).performClick();
		waitFor(feedback::isFinishing);
		assertEquals("谢谢您的反馈", toast());
	}

	@Test
	public void settingsClearSearchHistory() throws Exception {
		login(false);
		DBHelper db = DBHelper.getDbHelper(RuntimeEnvironment.getApplication());
		db.addSearchKeyword("万达广场");
		db.saveSearchCity("南京");
		myAccount().findViewById(R.id.my_settings).performClick();
		SettingsActivity settings = start(SettingsActivity.class, nextStarted(main));
		// One clear action empties both the keyword history and the city history.
		settings.findViewById(R.id.tvClearHistory).performClick();
		assertEquals("搜索历史已清除", toast());
		assertTrue(db.getSearchKeywords().isEmpty());
		assertTrue(db.getSearchCityHistory().isEmpty());
	}

	@Test
	public void updateIsOfferedDownloadedAndRefusedForItsSignature() throws Exception {
		// Mounted external storage lets the download be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否立即更新？", shadowOf(notice).getMessage().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits past the progress dialog for the next plain dialog, which reports failure.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("新版本下载失败，请稍后重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The package file exists and is not empty, yet nothing is started, so the download is
		// refused after it was written.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "download/charger-2.apk").length() > 0);
		assertNull(nextStarted(main));
	}
}
