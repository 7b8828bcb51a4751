/*
 * Robolectric tests of the home screen: the launch advertisement and its five-second countdown,
 * the location fix and geocoded city, the fallback city, the city picker and its recent list, the
 * home-ad carousel and the hotline, plus direct DBHelper checks of city search, recent cities and
 * ad deletion. Each test builds activities with Robolectric, advances the main looper's virtual
 * clock through idle, and follows navigation by reading the next started intent. Results from
 * child activities are handed back by hand with receiveResult. State is shared through the
 * ChargeApplication instance and the DBHelper database, which some tests fill before any activity
 * starts.
 */
package com.jalnovel.charger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.TextUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.baidu.location.BDLocationListener;
import com.jalnovel.charger.activity.AdActivity;
import com.jalnovel.charger.activity.AdvertiseContentActivity;
import com.jalnovel.charger.activity.CityActivity;
import com.jalnovel.charger.activity.MainActivity;
import com.jalnovel.charger.activity.WelcomeActivity;
import com.jalnovel.charger.adapter.ViewPagerAdapter;
import com.jalnovel.charger.common.Advertisements;
import com.jalnovel.charger.common.City;
import com.jalnovel.charger.common.Constants;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.TopAdvertisement;
import com.jalnovel.charger.widget.CountdownDrawable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 top advertisement, J2 location, J3 city picker, J4 home advertisements, J5 hotline. */
public class HomeTest extends AppTest {

	/**
	 * The application singleton is where MainActivity leaves the location, city and address, and
	 * it is the context handed to DBHelper.
	 */
	private final ChargeApplication app = (ChargeApplication) RuntimeEnvironment.getApplication();

	/**
	 * Runs every main-looper task that falls due within the next ms milliseconds of virtual time,
	 * so the delays asserted below are measured on this clock, not on wall time.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Fails the test unless the intent opens AdvertiseContentActivity, then returns its "url"
	 * extra; an intent with no component throws a NullPointerException here.
	 */
	private static String url(Intent i) {
		assertEquals(AdvertiseContentActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("url");
	}

	@Test
	public void launchShowsTopAdUnderFiveSecondRing() throws Exception {
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(welcome::isFinishing);
		// A finishing WelcomeActivity hands MainActivity a showAd flag of true, and MainActivity
		// then starts AdActivity.
		Intent toMain = nextStarted(welcome);
		assertTrue(toMain.getBooleanExtra("showAd", false));
		Intent toAd = nextStarted(Robolectric.buildActivity(MainActivity.class, toMain).setup().get());
		assertEquals(AdActivity.class.getName(), toAd.getComponent().getClassName());

		// Pausing the shadow choreographer leaves frame callbacks to run only as the tests advance
		// the clock, so the ring's timing depends on the idle calls below.
		ShadowChoreographer.setPaused(true);
		AdActivity ad = Robolectric.buildActivity(AdActivity.class, toAd).setup().get();
		ImageView picture = ad.findViewById(R.id.ivAd);
		assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
		assertTrue(((ImageView) ad.findViewById(R.id.countdown)).getDrawable() instanceof CountdownDrawable);
		assertFalse(ad.isFinishing());
		// Tapping the picture finishes the ad and opens the top ad's link.
		picture.performClick();
		assertTrue(ad.isFinishing());
		assertEquals("https://example.com/ad/top", url(nextStarted(ad)));

		// A fresh instance: after one second, tapping the ring skips the ad, finishing it without
		// starting anything.
		ad = Robolectric.buildActivity(AdActivity.class, toAd).setup().get();
		idle(1000);
		ad.findViewById(R.id.countdown).performClick();
		assertTrue(ad.isFinishing());
		assertNull(nextStarted(ad));

		ad = Robolectric.buildActivity(AdActivity.class, toAd).setup().get();
		// 100 ms plus 4800 ms makes 4.9 s and the ad is still showing; 300 ms more makes 5.2 s,
		// and by then it has closed on its own.
		idle(100);
		idle(4800);
		assertFalse(ad.isFinishing());
		idle(300);
		assertTrue(ad.isFinishing());
	}

	@Test
	public void expiredStoredTopAdIsNotShown() throws Exception {
		DBHelper db = DBHelper.getDbHelper(app);
		// The stored ad's third field is a past date and its sync time lies far in the future;
		// with these values the welcome screen must not add a showAd extra at all.
		db.saveTopAdvertisement(new TopAdvertisement("", "https://example.com/old", "2000-01-01"));
		db.saveSyncTime("TOP_ADVERTISEMENT", "2999-01-01 00:00:00.000");
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(welcome::isFinishing);
		assertFalse(nextStarted(welcome).hasExtra("showAd"));
	}

	@Test
	public void locationGivesCityAndAddress() throws Exception {
		Address found = new Address(Locale.CHINA);
		found.setLocality("南京市");
		found.setAddressLine(0, "江苏省南京市玄武区中山路1号");
		// A GPS last-known fix at 32.04, 118.78 is what the activity's location request is
		// expected to report.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.04);
		fix.setLongitude(118.78);
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		// Only onCreate has run here, so the activity's geocoder field exists while no lookup has
		// started yet; the canned Address must be installed on the inner Geocoder before start and
		// resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		Object geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "geocoder"), "geocoder");
		shadowOf((Geocoder) geocoder).setFromLocation(Collections.singletonList(found));
		MainActivity main = controller.start().postCreate(null).resume().visible().get();
		// 2100 ms of virtual time lets the location work and its posted callbacks finish.
		idle(2100);
		assertEquals(32.04, app.getCurrentLatLng().latitude, 1e-9);
		assertEquals(118.78, app.getCurrentLatLng().longitude, 1e-9);
		// The first broadcast the application sends carries the location action.
		assertEquals(Constants.getLocationBroatcast(app), shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The geocoded locality is "南京市", while the stored and shown city is expected without its
		// final 市.
		assertEquals("南京", app.getCity());
		assertEquals("江苏省南京市玄武区中山路1号", app.getAddress());
		assertEquals("南京", ((TextView) main.findViewById(R.id.tvCity)).getText().toString());
	}

	@Test
	public void withoutLocationWuxiIsSelectedAfterTwoSeconds() {
		MainActivity main = main();
		// Reaches the listener held inside the location client by reflection and reports a null
		// location, standing for a failed fix.
		Object client = ReflectionHelpers.getField(main, "mLocClient");
		((BDLocationListener) ReflectionHelpers.getField(client, "listener")).onReceiveLocation(null);
		TextView city = main.findViewById(R.id.tvCity);
		// At 1.9 s the label is still blank and at 2.1 s it reads 无锡, so the default is applied
		// between those two points; the located city stays empty, because only the selected city
		// is set.
		idle(1900);
		assertEquals("", city.getText().toString());
		idle(200);
		assertEquals("无锡", city.getText().toString());
		assertEquals("无锡", app.getSelectedCity());
		assertTrue(TextUtils.isEmpty(app.getCity()));
	}

	@Test
	public void chosenCityIsSavedShownAndRecent() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.cityLayout).performClick();
		Intent toCity = nextStarted(main);
		CityActivity picker = Robolectric.buildActivity(CityActivity.class, toCity).setup().get();
		ListView list = picker.findViewById(R.id.lvCity);
		// The unfiltered picker lists 48 cities.
		assertEquals(48, list.getAdapter().getCount());
		((EditText) picker.findViewById(R.id.etSearch)).setText("nan");
		assertEquals(Arrays.asList("济南", "南京", "南通", "南昌", "南宁"), shown(list));
		list.performItemClick(null, 1, 1);
		assertTrue(picker.isFinishing());
		// Robolectric does not pass results between separately built activities, so the picker's
		// result is delivered to main by hand.
		shadowOf(main).receiveResult(toCity, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		assertEquals("南京", ((TextView) main.findViewById(R.id.tvCity)).getText().toString());
		assertEquals("南京", app.getSelectedCity());
		assertEquals(Collections.singletonList("南京"), DBHelper.getDbHelper(app).getSearchCityHistory());
		// A newly opened picker shows the chosen city first in its recent row.
		picker = Robolectric.buildActivity(CityActivity.class, toCity).setup().get();
		LinearLayout recent = picker.findViewById(R.id.recentCityLayout);
		assertEquals("南京", ((TextView) recent.getChildAt(0)).getText().toString());
	}

	/**
	 * Copies the adapter's items in order; the cast throws if an item is not a String.
	 */
	private static List<String> shown(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add((String) list.getAdapter().getItem(i));
		}
		return names;
	}

	@Test
	public void homeAdsSyncIntoCarouselWithDots() throws Exception {
		final MainActivity main = main();
		final LinearLayout dots = main.findViewById(R.id.dotLayout);
		// Two dots mean two synced ads, one per page.
		waitFor(() -> dots.getChildCount() == 2);
		assertEquals(2, DBHelper.getDbHelper(app).getAdsList().size());
		ViewPager pager = main.findViewById(R.id.viewPager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.singleImage).getVisibility());
		assertEquals(R.drawable.dot_selected, dot(dots, 0));
		// The page whose left edge equals the pager's scroll offset is the page on screen;
		// clicking it is expected to open ad 2's link.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				pager.getChildAt(i).performClick();
			}
		}
		assertEquals("https://example.com/ad/2", url(nextStarted(main)));
		int page = pager.getCurrentItem();
		// After 3 s the carousel advances one page and the selected dot moves from index 0 to
		// index 1.
		idle(3000);
		assertEquals(page + 1, pager.getCurrentItem());
		assertEquals(R.drawable.dot_normal, dot(dots, 0));
		assertEquals(R.drawable.dot_selected, dot(dots, 1));

		// Setting the adapter's own items again must rebuild the dots, leaving two rather than
		// adding another two.
		Object adapter = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("首页"), "viewPagerAdapter");
		((ViewPagerAdapter) adapter).setItems(ReflectionHelpers.getField(adapter, "items"));
		assertEquals(2, dots.getChildCount());
	}

	private static int dot(LinearLayout dots, int i) {
		// Returns the resource id the dot's drawable was inflated from, read through Robolectric's
		// shadow.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void hotlineRowsDialTheCallNumber() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.callLayout).performClick();
		Intent dial = nextStarted(main);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + main.getString(R.string.call_number), dial.getDataString());

		// A second MainActivity after login: clicking tab 3 and then idling for 0 ms runs the
		// pending fragment work, after which the rlCall row is expected to dial the same number.
		login(false);
		main = main();
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		idle(0);
		main.findViewById(R.id.rlCall).performClick();
		assertEquals(dial.getDataString(), nextStarted(main).getDataString());
	}

	@Test
	public void citySearchMatchesNameOrPinyinByInitial() {
		List<City> result = new ArrayList<>(Collections.singletonList(new City("北京", "beijing")));
		// The list starts out holding 北京, yet the expected result lacks it, so the search replaces
		// the list's contents; the twelve names containing 州 come back in pinyin order.
		DBHelper.getDbHelper(app).getResultCityList(result, "州");
		List<String> names = new ArrayList<>();
		for (City c : result) {
			names.add(c.name);
		}
		assertEquals(Arrays.asList("常州", "福州", "广州", "杭州", "湖州", "兰州", "苏州", "泰州", "温州", "徐州", "扬州", "郑州"), names);
	}

	@Test
	public void recentCitiesNewestFirstAtMostThree() throws Exception {
		DBHelper db = DBHelper.getDbHelper(app);
		// 南京 is saved twice and the 5 ms pauses keep the saves at distinct times; the expected
		// history puts the latest 南京 first, keeps it once, and drops 苏州 as the fourth newest.
		for (String city : new String[] {"南京", "苏州", "无锡", "常州", "南京"}) {
			db.saveSearchCity(city);
			Thread.sleep(5);
		}
		assertEquals(Arrays.asList("南京", "常州", "无锡"), db.getSearchCityHistory());
	}

	@Test
	public void adDeleteListRemovesOnlyListedIds() throws Exception {
		DBHelper db = DBHelper.getDbHelper(app);
		db.saveAdsList(Arrays.asList(new Advertisements(1, "", "a"), new Advertisements(2, "", "b"), new Advertisements(3, "", "c")));
		// The non-numeric "x" does not stop the deletion: ids 3 and 1 go, and only id 2 is left.
		db.deleteAds(new JSONArray("[\"x\", 3, 1]"));
		List<Advertisements> left = db.getAdsList();
		assertEquals(1, left.size());
		assertEquals(2, left.get(0).id);
	}
}
