/*
 * Checks the shared helpers against fixed inputs: Util's distance, text, digest, date and picture
 * conversions and its map navigation intent, the request envelope HttpClientUtil sends to the
 * backend in backend.ChargeServer, and the city list DBHelper reads from an asset. Network tests
 * fire requests whose callbacks add to a list, then poll until the expected number of replies has
 * arrived. Screen tests build a plain Activity with Robolectric, so toasts and started intents can
 * be read back afterwards.
 */
package com.jalnovel.charger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;
import com.jalnovel.charger.common.City;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules under J3, J6, J7, J9, J12, J19, J21 and every request: Util, the request envelope, the city list. */
public class RulesTest extends AppTest {

	/**
	 * Reference point for the distance and navigation checks; its coordinates reappear digit for
	 * digit as the origin in the navigation URI.
	 */
	private static final LatLng WUXI = new LatLng(31.4912, 120.3119);

	@Test
	public void distancesAreMeasuredAndShown() {
		// Straight-line distance of roughly 155 km. The 5 km delta leaves room for the earth model
		// used. A null origin gives Double.MAX_VALUE rather than an exception.
		assertEquals(155000, Util.getDistanceInMeter(WUXI, 32.0603, 118.7969), 5000);
		assertEquals(Double.MAX_VALUE, Util.getDistanceInMeter(null, 32.0603, 118.7969), 0);
		// In the text form, 0.001 degrees of latitude is about 111 m and is shown in whole metres.
		// Longer distances are shown in kilometres with one decimal; 156.6 lies inside the 5 km
		// band above. With no origin the text is 未知 (unknown).
		assertEquals("111m", Util.calculationDistance(WUXI, 31.4922, 120.3119));
		assertEquals("156.6km", Util.calculationDistance(WUXI, 32.0603, 118.7969));
		assertEquals("未知", Util.calculationDistance(null, 32.0603, 118.7969));
	}

	@Test
	public void phoneCodeAndPasswordChecks() {
		// An 11-digit number passes and a 10-digit one fails. An SMS code must be all digits, and
		// a leading zero is allowed. md5 must give the 32-character lowercase hex digest.
		assertTrue(Util.isMobileNO("13912345678"));
		assertFalse(Util.isMobileNO("1391234567"));
		assertTrue(Util.isValidSMS("012345"));
		assertFalse(Util.isValidSMS("12a456"));
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Util.md5("123456"));
	}

	@Test
	public void formattedDatesSortInTimeOrder() {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.SEPTEMBER, 30, 9, 30, 0);
		String morning = Util.formatDate(c.getTime());
		// Only the hour changes; the minutes and seconds set above stay.
		c.set(Calendar.HOUR_OF_DAY, 13);
		String afternoon = Util.formatDate(c.getTime());
		c.set(2024, Calendar.OCTOBER, 1, 0, 0, 0);
		String nextMonth = Util.formatDate(c.getTime());
		// The expected string fixes the format: zero-padded fields down to seconds, with hours on
		// a 24-hour clock. So 13:00 sorts after 09:30 and a new month after the old one, which
		// lets the strings be compared as plain text.
		assertEquals("2024-09-30 09:30:00", morning);
		assertTrue(morning.compareTo(afternoon) < 0 && afternoon.compareTo(nextMonth) < 0);
	}

	@Test
	public void picturesSurviveBase64AndBadTextGivesNull() {
		// A 4x3 picture with one red pixel must come back with the same size and exactly that
		// colour, so the Base64 round trip must not alter pixels.
		Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		picture.setPixel(1, 2, Color.RED);
		Bitmap back = Util.stringtoBitmap(Util.bitmapToBase64(picture));
		assertEquals(4, back.getWidth());
		assertEquals(3, back.getHeight());
		assertEquals(Color.RED, back.getPixel(1, 2));
		// Text that is not an encoded picture yields null instead of throwing.
		assertNull(Util.stringtoBitmap("abcde"));
	}

	@Test
	public void navigationNeedsBothPlacesAndAMapApp() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		LatLng nanjing = new LatLng(32.0417, 118.7843);
		// Without an origin the helper only toasts that the position is unknown (位置未知).
		Util.mapNavigation(screen, null, nanjing, "我的位置", "南京新街口充电站");
		assertEquals("位置未知，无法导航", ShadowToast.getTextOfLatestToast());
		// With both places set but no app handling baidumap: links, the helper toasts instead of
		// starting anything.
		Util.mapNavigation(screen, WUXI, nanjing, "我的位置", "南京新街口充电站");
		assertEquals("未找到可用的导航应用", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(screen));
		// Registering an activity with a VIEW, DEFAULT and baidumap filter in Robolectric's
		// package manager lets the same call resolve and start it.
		ComponentName map = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Navigation");
		ShadowPackageManager packages = shadowOf(screen.getPackageManager());
		packages.addActivityIfNotPresent(map);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("baidumap");
		packages.addIntentFilterForActivity(map, filter);
		Util.mapNavigation(screen, WUXI, nanjing, "我的位置", "南京新街口充电站");
		// Each end is written as latlng:lat,lng followed by its name passed through Uri.encode.
		// startsWith allows further parameters after the destination.
		String uri = nextStarted(screen).getData().toString();
		assertTrue(uri, uri.startsWith("baidumap://map/direction?origin=latlng:31.4912,120.3119|name:" + Uri.encode("我的位置")
				+ "&destination=latlng:32.0417,118.7843|name:" + Uri.encode("南京新街口充电站")));
	}

	@Test
	public void eachEncodingReachesTheBackendAndAnswers() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		String phone = login(false);
		final List<JSONArray> replies = new ArrayList<>();
		// The three requests go out without waiting. The assert expects the replies in send order,
		// each a one-element JSONArray: result 1 for the two profile saves and 0 for the SMS
		// request.
		HttpClientUtil.savePortraitIcon(screen, phone, "头像一", replies::add);
		HttpClientUtil.saveCustomInfo(screen, phone, null, "小明", "ming@example.cn", "男", "2000-01-01", replies::add);
		HttpClientUtil.requestSMS(screen, phone, replies::add);
		waitFor(() -> replies.size() == 3);
		assertEquals("[[{\"result\":1}], [{\"result\":1}], [{\"result\":0}]]", replies.toString());
		// Signing in with the last code sent to this phone gives result 0 and returns the profile,
		// showing that both saves reached the account.
		JSONObject user = backend.ChargeServer.call("xyn_checkCode", new JSONObject().put("phone", phone)
				.put("code", backend.ChargeServer.lastCode(phone)).put("type", 0)).getJSONObject("res");
		assertEquals(0, user.getInt("result"));
		assertEquals("头像一", user.getString("head_portrait"));
		assertEquals("小明", user.getString("nickname"));
	}

	@Test
	public void anErrorReplyIsToastedAndGivesNull() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final List<JSONArray> replies = new ArrayList<>();
		// NJ9999 matches no pile, so the backend's pile lookup fails and its handler answers with
		// an err message. HttpClientUtil then passes null to the callback and toasts that message.
		HttpClientUtil.getPriceAndBalance(screen, login(false), "NJ9999", replies::add);
		waitFor(() -> replies.size() == 1);
		assertNull(replies.get(0));
		assertEquals("充电桩NJ9999不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void citiesComeFromTheAssetInPinyinOrder() {
		// There must be 48 cities, including 无锡 with pinyin wuxi, ordered by the first pinyin
		// letter. Only that letter is compared, so order within a letter is not checked.
		List<City> cities = DBHelper.getDbHelper(RuntimeEnvironment.getApplication()).getCityList();
		assertEquals(48, cities.size());
		boolean wuxi = false;
		for (int i = 0; i < cities.size(); i++) {
			wuxi |= cities.get(i).name.equals("无锡") && cities.get(i).pinyin.equals("wuxi");
			assertTrue(i == 0 || cities.get(i - 1).pinyin.charAt(0) <= cities.get(i).pinyin.charAt(0));
		}
		assertTrue(wuxi);
	}
}
