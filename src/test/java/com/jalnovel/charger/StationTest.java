/*
 * Drives the station screens under Robolectric against the backend in backend.ChargeServer: the
 * city list, search, station details with their piles, reservations, fault reports, favourites and
 * the map. app() fixes the city, current position and touch mode before a screen is built.
 * stations() opens the list and waits for its adapter; details() clicks a named row and builds the
 * screen from the intent that click started. Rows are compared as text from rows(), and pile state
 * is read directly from the server through pile(). The backend keeps its state in static fields
 * for the whole JVM, so tests that reserve a pile cancel the reservation at the end.
 */
package com.jalnovel.charger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.jalnovel.charger.activity.ChargeStationActivity;
import com.jalnovel.charger.activity.ChargeStationDetailsActivity;
import com.jalnovel.charger.activity.MapActivity;
import com.jalnovel.charger.activity.ReportErrorActivity;
import com.jalnovel.charger.activity.SearchActivity;
import com.jalnovel.charger.common.ChargeDevice;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.rest.HttpClientUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static backend.ChargeServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 stations by city, J8 search, J9 station details, J10 piles, J11 favourites, J12 map. */
public class StationTest extends AppTest {
	/**
	 * None of the station names contains a space, which names() relies on.
	 */
	static final String ST1 = "无锡太湖广场充电站", ST2 = "无锡火车站北广场充电站", ST3 = "无锡新区长江路充电站";

	/**
	 * The fixed position equals ST2's coordinates, so that station shows 0m and comes first in the
	 * distance order.
	 */
	ChargeApplication app() {
		ChargeApplication app = (ChargeApplication) RuntimeEnvironment.getApplication();
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		app.setSelectedCity("无锡");
		app.setCurrentLocation(new BDLocation(31.5905, 120.3052));
		return app;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static ListView listView(Activity a) {
		// The pull-to-refresh container holds the ListView as its first child.
		return (ListView) ((ViewGroup) a.findViewById(R.id.pull_to_refresh_listview)).getChildAt(0);
	}

	static List<String> rows(Activity a) {
		ListView lv = listView(a);
		List<String> rows = new ArrayList<>();
		// Starting at the header count minus the first visible position skips the header row while
		// the list is at its top. Each entry reads "name AC/DC distance status".
		for (int i = lv.getHeaderViewsCount() - lv.getFirstVisiblePosition(); i < lv.getChildCount(); i++) {
			View r = lv.getChildAt(i);
			rows.add(text(r, R.id.tvStationName) + " " + text(r, R.id.tvJLCount) + "/" + text(r, R.id.tvZLCount) + " "
					+ text(r, R.id.tvDistance) + " " + text(r, R.id.tvBusinessStatus));
		}
		return rows;
	}

	static List<String> names(Activity a) {
		List<String> names = new ArrayList<>();
		for (String row : rows(a)) {
			// The name is the text before the first space.
			names.add(row.split(" ")[0]);
		}
		return names;
	}

	/**
	 * Computes the expected business status from the device clock. Zero-padded HH:mm:ss strings
	 * compare like times, with `from` inclusive and `to` exclusive. For example, with from
	 * 07:00:00 and to 22:00:00, 21:30:00 gives 营业中 (open) and 22:00:00 gives 休息中 (closed).
	 */
	static String open(String from, String to) {
		String now = new SimpleDateFormat("HH:mm:ss").format(new Date());
		return now.compareTo(from) >= 0 && now.compareTo(to) < 0 ? "营业中" : "休息中";
	}

	ChargeStationActivity stations(int type) throws Exception {
		return stations(new Intent(app(), ChargeStationActivity.class).putExtra("type", type));
	}

	ChargeStationActivity stations(Intent i) throws Exception {
		ChargeStationActivity a = Robolectric.buildActivity(ChargeStationActivity.class, i).setup().get();
		// Idling the main looper after the adapter appears runs posted UI work, so the rows exist
		// before they are read.
		waitFor(() -> listView(a).getAdapter() != null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return a;
	}

	ChargeStationDetailsActivity details(ChargeStationActivity list, String name) throws Exception {
		ListView lv = listView(list);
		// The +1 skips the header row at child 0 when the list is at its top. The details screen
		// counts as loaded once its pile list shows a row.
		int row = names(list).indexOf(name) + 1;
		lv.performItemClick(lv.getChildAt(row), row, row);
		ChargeStationDetailsActivity d = Robolectric.buildActivity(ChargeStationDetailsActivity.class, nextStarted(list)).setup().get();
		waitFor(() -> ((ListView) d.findViewById(R.id.deviceList)).getChildCount() > 0);
		return d;
	}

	static View pileRow(Activity d, String code) {
		ListView lv = d.findViewById(R.id.deviceList);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (text(lv.getChildAt(i), R.id.deviceName).equals(code)) {
				return lv.getChildAt(i);
			}
		}
		// A pile that is not on screen fails the test, with its code as the message.
		throw new AssertionError(code);
	}

	void navigationApp() {
		// Registers an activity that answers VIEW links with the baidumap scheme, so the app finds
		// a navigation app to start.
		ComponentName maps = new ComponentName("com.example.maps", "Navigate");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("baidumap");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(maps, f);
	}

	static String pile(String code) throws Exception {
		// Reads station 2's piles as the server holds them. The loop has no bound, so an unknown
		// code ends in a JSONException past the last pile. The result is the status and the
		// reserving phone: "0 " free, "2 <phone>" reserved by that phone, "3 " reported faulty,
		// matching the backend's status calls.
		JSONArray piles = call("xyn_getPileList", new JSONObject().put("bpId", 2)).getJSONArray("res");
		for (int i = 0; ; i++) {
			JSONObject p = piles.getJSONObject(i);
			if (p.getString("code").equals(code)) {
				return p.getString("status") + " " + p.getString("reserve_phone");
			}
		}
	}

	static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// Drags from y 10 to y 600 at x 100, all events stamped with one time. This pulls the list
		// down 590 pixels to set off a refresh.
		int[] ys = {10, 40, 600, 600};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
		}
	}

	@Test
	public void cityListShowsCountsDistanceHoursSortsAndSyncsDeletions() throws Exception {
		// The address is not known yet, so the header reads 未知 and a toast reports that locating
		// failed; distances still use the fixed position. The rows come in distance order, ST2 at
		// 0m, ST1 at 3.3 km and ST3 at 7.2 km, each with its own opening hours.
		ChargeStationActivity a = stations(0);
		assertEquals("当前: 未知", text(a.getWindow().getDecorView(), R.id.tvAddress));
		assertEquals("无法定位您所在位置,请查看网络或GPS是否连接正常", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(ST2 + " 1/2 0m " + open("07:00:00", "22:00:00"), ST1 + " 2/1 3.3km " + open("00:00:00", "23:59:59"),
				ST3 + " 1/1 7.2km " + open("08:00:00", "20:00:00")), rows(a));
		// Kept so the pull below can be shown to make a fresh sync.
		String firstSync = DBHelper.getDbHelper(a).getLastSyncTime("无锡");

		// Price order is ST3, ST1, ST2; sorting by distance again brings ST2 back to the top.
		a.findViewById(R.id.sortByPrice).performClick();
		waitFor(() -> names(a).equals(Arrays.asList(ST3, ST1, ST2)));
		a.findViewById(R.id.sortByDistance).performClick();
		waitFor(() -> names(a).equals(Arrays.asList(ST2, ST1, ST3)));

		// The refresh button rereads the address into the header.
		app().setAddress("无锡市梁溪区兴源北路");
		a.findViewById(R.id.btnRefresh).performClick();
		assertEquals("当前: 无锡市梁溪区兴源北路", text(a.getWindow().getDecorView(), R.id.tvAddress));

		// Marking station 3 deleted on the server gives it a new change time. The next sync
		// returns it in the delete list, its row disappears, and the stored sync time must have
		// moved on.
		call("test_remove", new JSONObject().put("kind", "stations").put("id", 3));
		pull(a.findViewById(R.id.pull_to_refresh_listview));
		waitFor(() -> names(a).equals(Arrays.asList(ST2, ST1)));
		assertFalse(firstSync.equals(DBHelper.getDbHelper(a).getLastSyncTime("无锡")));
	}

	@Test
	public void sortChosenBeforeTheListArrivesIsApplied() throws Exception {
		ActivityController<ChargeStationActivity> controller = Robolectric.buildActivity(ChargeStationActivity.class,
				new Intent(app(), ChargeStationActivity.class)).create();
		ChargeStationActivity a = controller.get();
		// Only create() has run when the price sort is clicked, so the choice precedes any list.
		// After start and resume, the list must still arrive in price order, where ST1 comes
		// before ST2; the distance order puts ST2 first.
		a.findViewById(R.id.sortByPrice).performClick();
		controller.start().resume().visible();
		waitFor(() -> names(a).contains(ST1) && names(a).indexOf(ST1) < names(a).indexOf(ST2));
	}

	@Test
	public void searchChecksTheFieldStoresPresetKeywordsAndListsMatches() throws Exception {
		// Called only for its setup of city and position.
		app();
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// An empty search field is refused with a toast.
		s.getWindow().getDecorView().findViewById(R.id.btnSearch).performClick();
		assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
		// Preset keywords are views tagged with their text. Clicking one stores it in history and
		// opens a station list holding only ST2.
		s.findViewById(R.id.searchKeywordLayout).findViewWithTag("火车站").performClick();
		assertEquals(Arrays.asList("火车站"), DBHelper.getDbHelper(s).getSearchKeywords());
		assertEquals(Arrays.asList(ST2), names(stations(nextStarted(s))));

		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// A new search screen shows the stored keyword under history.
		assertTrue(again.findViewById(R.id.historyLayout).findViewWithTag("火车站").isShown());
		View bar = again.getWindow().getDecorView();
		((EditText) bar.findViewById(R.id.etSearchField)).setText("太湖");
		bar.findViewById(R.id.btnSearch).performClick();
		assertEquals(Arrays.asList(ST1), names(stations(nextStarted(again))));
		assertTrue(DBHelper.getDbHelper(s).getSearchKeywords().contains("太湖"));
	}

	@Test
	public void detailsShowPictureNamePilesNavigationCallAndLocalFavourite() throws Exception {
		// The navigation activity has to be registered before the navigation button is clicked.
		navigationApp();
		ChargeStationDetailsActivity d = details(stations(0), ST1);
		// The station picture is shown as a 120-pixel-wide bitmap background.
		assertEquals(120, ((BitmapDrawable) d.findViewById(R.id.singleImage).getBackground()).getBitmap().getWidth());
		View v = d.getWindow().getDecorView();
		assertEquals(ST1 + " 无锡市滨湖区太湖广场东侧停车场", text(v, R.id.tvStationName) + " " + text(v, R.id.tvStationAddress));
		View pile = pileRow(d, "WX0103");
		// Pile WX0103 shows as DC, 60 kW, 1.8 yuan per kWh, and offers no reserve button.
		assertEquals("直流 60kW 1.8元/kW·h", text(pile, R.id.powerType) + " " + text(pile, R.id.tvPower) + " " + text(pile, R.id.tvPayRate));
		assertFalse(pile.findViewById(R.id.btnReserve).isShown());
		// Opening the details screen stores station 1's three piles in the database.
		assertEquals(3, DBHelper.getDbHelper(d).getChargeDevice(1).size());

		d.findViewById(R.id.btnNavigation).performClick();
		// Navigation starts from the fixed current position.
		assertTrue(nextStarted(d).getDataString().startsWith("baidumap://map/direction?origin=latlng:31.5905,120.3052|name:"));
		v.findViewById(R.id.btnCall).performClick();
		assertEquals("tel:0510-80000001", nextStarted(d).getDataString());
		// The favourite toggle works locally without a login. The first click stores the favourite
		// and toasts 已收藏; the second removes it and toasts 已取消收藏.
		v.findViewById(R.id.btnSaveFavorite).performClick();
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		assertTrue(DBHelper.getDbHelper(d).isFavorite(1));
		v.findViewById(R.id.btnSaveFavorite).performClick();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertFalse(DBHelper.getDbHelper(d).isFavorite(1));
	}

	@Test
	public void reservesAndCancelsAPileAndReportsAFault() throws Exception {
		String phone = login(false);
		ChargeStationDetailsActivity d = details(stations(0), ST2);
		Button reserve = pileRow(d, "WX0201").findViewById(R.id.btnReserve);
		// The button switches to 取消预约 (cancel) once the server agrees; the server then holds
		// status 2 with this phone. Cancelling returns the pile to "0 " with no phone.
		reserve.performClick();
		waitFor(() -> "取消预约".contentEquals(reserve.getText()));
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		assertEquals("2 " + phone, pile("WX0201"));
		reserve.performClick();
		waitFor(() -> "预约".contentEquals(reserve.getText()));
		assertEquals("取消预约成功", ShadowToast.getTextOfLatestToast());
		assertEquals("0 ", pile("WX0201"));

		pileRow(d, "WX0203").findViewById(R.id.btnReportError).performClick();
		ReportErrorActivity r = Robolectric.buildActivity(ReportErrorActivity.class, nextStarted(d)).setup().get();
		// The "other" fault type needs a description. Empty text only toasts and sends nothing.
		// With text, the pile is marked faulty (3) and the screen finishes.
		r.findViewById(R.id.rbOtherError).performClick();
		r.findViewById(R.id.btnStart).performClick();
		assertEquals("异常描述不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.etErrorInfo)).setText("充电枪无法拔出");
		r.findViewById(R.id.btnStart).performClick();
		waitFor(r::isFinishing);
		assertEquals("感谢您的反馈，我们会尽快派人修复", ShadowToast.getTextOfLatestToast());
		assertEquals("3 ", pile("WX0203"));

		// After a refresh, the faulty pile hides its report button.
		d.findViewById(R.id.btnRefresh).performClick();
		waitFor(() -> pileRow(d, "WX0203").findViewById(R.id.btnReportError).getVisibility() == View.GONE);
		ListView lv = d.findViewById(R.id.deviceList);
		int free = 0;
		// Finds the adapter position of the free pile WX0201.
		while (!"WX0201".equals(((ChargeDevice) lv.getAdapter().getItem(free)).code)) {
			free++;
		}
		// Passing the faulty pile's row in as convertView checks two things. The adapter must make
		// the report button visible again, and the reserve button must now act on WX0201, so
		// clicking it reserves that pile.
		View recycled = lv.getAdapter().getView(free, pileRow(d, "WX0203"), lv);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.btnReportError).getVisibility());
		recycled.findViewById(R.id.btnReserve).performClick();
		waitFor(() -> ("2 " + phone).equals(pile("WX0201")));
		// Cancels on the server directly so the reservation does not outlive the test.
		call("xyn_cancelReserve", new JSONObject().put("phone", phone).put("pile_code", "WX0201"));
	}

	@Test
	public void reservingAPileTakenMeanwhileShowsTheServerReason() throws Exception {
		// Two accounts are used. The first acts only through direct server calls and takes WX0202
		// after the details screen has loaded.
		String other = login(false);
		login(false);
		ChargeStationDetailsActivity d = details(stations(0), ST2);
		call("xyn_reserve", new JSONObject().put("phone", other).put("pile_code", "WX0202"));
		Button reserve = pileRow(d, "WX0202").findViewById(R.id.btnReserve);
		reserve.performClick();
		// The server's refusal reason appears as a toast, and the button keeps its 预约 label.
		waitFor(() -> "该充电桩当前不可预约".equals(ShadowToast.getTextOfLatestToast()));
		call("xyn_cancelReserve", new JSONObject().put("phone", other).put("pile_code", "WX0202"));
		assertEquals("预约", reserve.getText().toString());
	}

	@Test
	public void favouritesComeFromTheServerOnceThenFromTheDatabase() throws Exception {
		String phone = login(false);
		// Station 1 is a server favourite before any screen opens. The type 0 list runs first to
		// store the stations; the type 2 list then shows the favourites, here only ST1.
		call("xyn_collectBp", new JSONObject().put("phone", phone).put("bp_id", 1));
		stations(0);
		ChargeStationActivity favourites = stations(2);
		assertEquals(Arrays.asList(ST1), names(favourites));

		// Favourite 2 is added on the server after the favourites were fetched.
		call("xyn_collectBp", new JSONObject().put("phone", phone).put("bp_id", 2));
		ChargeStationDetailsActivity d = details(favourites, ST1);
		// Unticking in details removes 1 on the server as well, leaving [2]. An empty syn_time
		// asks for all favourites.
		d.getWindow().getDecorView().findViewById(R.id.btnSaveFavorite).performClick();
		waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[2]", call("xyn_getCollectionList", new JSONObject().put("phone", phone).put("syn_time", ""))
				.getJSONObject("res").getJSONArray("dataList").toString());
		// The reopened favourites list is hidden: 2 is not fetched again and 1 is gone, so the
		// list now comes only from the database.
		assertEquals(View.GONE, stations(2).findViewById(R.id.pull_to_refresh_listview).getVisibility());
	}

	@Test
	public void favouriteTickedByTheServerSyncSendsNoAdd() throws Exception {
		String phone = login(false);
		call("xyn_collectBp", new JSONObject().put("phone", phone).put("bp_id", 1));
		ChargeStationDetailsActivity d = details(stations(0), ST1);
		CheckBox box = d.getWindow().getDecorView().findViewById(R.id.btnSaveFavorite);
		// The checkbox becomes ticked from the server's favourite list, not from a click.
		waitFor(box::isChecked);
		// Waits for one more round trip to the server, then checks that no 已收藏 toast, the one an
		// add shows, has appeared.
		List<Object> after = new ArrayList<>();
		HttpClientUtil.getFavoriteList(null, phone, "", after::add);
		waitFor(() -> !after.isEmpty());
		assertNotEquals("已收藏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapShowsMarkersCentresOnTheLocationPopsUpAStationAndRelocates() throws Exception {
		navigationApp();
		ChargeApplication app = app();
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		MapActivity m = controller.get();
		MapView map = m.findViewById(R.id.bmapview);
		// Waits for the locating dialog to close; the map is then centred on the fixed position.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(31.5905, map.getMap().getLocationData().latitude, 1e-9);
		// Markers appear as child views of the MapView, one per stored station of the city.
		int markers = map.getChildCount();
		assertEquals(DBHelper.getDbHelper(m).getChargeStationList("无锡").size(), markers);

		// The last marker is ST2. Clicking it adds the popup as the next child, with ST2's counts
		// and 0m.
		map.getChildAt(markers - 1).performClick();
		View popup = map.getChildAt(markers);
		assertEquals(ST2 + " 1/2 0m", text(popup, R.id.tvStationName) + " " + text(popup, R.id.tvJLCount) + "/"
				+ text(popup, R.id.tvZLCount) + " " + text(popup, R.id.tvDistance));
		// Navigating from the popup targets ST2's position and removes the popup.
		popup.findViewById(R.id.btnNavigation).performClick();
		assertTrue(nextStarted(m).getDataString().contains("destination=latlng:31.5905,120.3052"));
		assertEquals(markers, map.getChildCount());
		// Clicking another marker and then the map leaves no popup open.
		map.getChildAt(0).performClick();
		map.performClick();
		assertEquals(markers, map.getChildCount());

		// With a new position, relocating shows the dialog again, and afterwards the map centres
		// on the new point.
		app.setCurrentLocation(new BDLocation(31.5611, 120.2998));
		m.findViewById(R.id.btnRelocacate).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(31.5611, map.getMap().getLocationData().latitude, 1e-9);

		// Relocates and destroys the screen at once. Idling the looper for six seconds runs any
		// delayed work after the destroy, and that work must not throw.
		m.findViewById(R.id.btnRelocacate).performClick();
		controller.pause().stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}
}
