/*
 * Checks DBHelper's local tables and ChargeStation's JSON conversion and sorting without any
 * network. Stations are built from JSON by station(), then saved, replaced, deleted and read back;
 * favourites, device rows and search history go straight through the database. Results are
 * compared as short strings made by ids(), where each station gives its id followed by its AC
 * count.
 */
package com.jalnovel.charger;

import android.database.sqlite.SQLiteDatabase;

import com.baidu.mapapi.model.LatLng;
import com.jalnovel.charger.common.ChargeDevice;
import com.jalnovel.charger.common.ChargeStation;
import com.jalnovel.charger.common.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules under J7-J11: DBHelper's station sync, favourites and search history; ChargeStation.convert and the sorts. */
public class StationRulesTest extends AppTest {

	/**
	 * The id doubles as the AC count (current0), so ids() shows both. The DC count is 1 and the
	 * longitude is fixed, so only the latitude separates stations in the distance sort.
	 */
	static ChargeStation station(int id, String city, double latitude, double price) throws Exception {
		return ChargeStation.convert(new JSONObject().put("id", id).put("city", city).put("name", "站" + id).put("current0", id)
				.put("current1", 1).put("latitude", String.valueOf(latitude)).put("longitude", "120.3").put("reference_price", price));
	}

	/**
	 * stationId and getJLCount are joined with no separator: station 1 with 5 AC piles reads "15
	 * ", and an empty list reads "".
	 */
	static String ids(List<ChargeStation> stations) {
		StringBuilder s = new StringBuilder();
		for (ChargeStation st : stations) {
			s.append(st.stationId).append(st.getJLCount()).append(' ');
		}
		return s.toString();
	}

	DBHelper db() {
		return DBHelper.getDbHelper(RuntimeEnvironment.getApplication());
	}

	@Test
	public void stationSyncReplacesRowsByIdKeepsCitiesApartAndDeletesListedIds() throws Exception {
		// A city has no sync time before one is saved for it.
		assertNull(db().getLastSyncTime("无锡"));
		db().saveChargeStationList(Arrays.asList(station(1, "无锡", 31.5, 1.5), station(2, "无锡", 31.6, 1.6), station(4, "南京", 32, 1.7)));
		ChargeStation changed = station(1, "无锡", 31.5, 1.5);
		changed.setJlcount(5);
		// Saving a station whose id is already stored replaces its row, so station 1 now shows
		// count 5 instead of 1.
		db().saveChargeStationList(Arrays.asList(changed));
		// Deleting ids 2 and 7 removes station 2. Id 7 was never stored and is passed over without
		// error.
		db().deleteChargeStations(new JSONArray("[2, 7]"));
		// Each city reads back only its own rows; 南京's station 4 is untouched by the 无锡 changes.
		assertEquals("15 ", ids(db().getChargeStationList("无锡")));
		assertEquals("44 ", ids(db().getChargeStationList("南京")));
		// A second save for the same city overwrites the first.
		db().saveSyncTime("无锡", "2025-01-01 00:00:00.000");
		db().saveSyncTime("无锡", "2025-01-02 00:00:00.000");
		assertEquals("2025-01-02 00:00:00.000", db().getLastSyncTime("无锡"));
	}

	@Test
	public void favouritesListStoredStationsOnceAndCanBeRemoved() throws Exception {
		db().saveChargeStationList(Arrays.asList(station(1, "无锡", 31.5, 1.5), station(2, "无锡", 31.6, 1.6)));
		assertEquals("", ids(db().getFavoriteList()));
		// Adding 2 twice plus 9, which has no stored station, lists station 2 only once. The
		// favourite list shows only favourites that have a stored station, yet isFavorite(9) stays
		// true, so the id is recorded without one.
		db().addFavorite(2);
		db().addFavorite(2);
		db().addFavorite(9);
		assertEquals("22 ", ids(db().getFavoriteList()));
		db().deleteFavorite(2);
		assertFalse(db().isFavorite(2));
		assertTrue(db().isFavorite(9));
	}

	@Test
	public void devicesCountAsLoadedOnlyWhenEveryTypeIsStored() throws Exception {
		List<ChargeDevice> ac = new ArrayList<>();
		// Three devices of station 5, all with current_type "0". Only (3, 0) counts as loaded;
		// asking for two more of another type, or for fewer than are stored, does not.
		for (int id = 1; id <= 3; id++) {
			ac.add(ChargeDevice.convert(new JSONObject().put("bp_point", 5).put("id", id).put("code", "P" + id).put("status", "0").put("current_type", "0")));
		}
		db().saveChargeDeviceList(ac);
		assertTrue(db().isDeviceLoaded(5, 3, 0));
		assertFalse(db().isDeviceLoaded(5, 3, 2));
		assertFalse(db().isDeviceLoaded(5, 2, 0));
	}

	@Test
	public void searchHistoryListsTheLatestSearchFirstWithoutDuplicates() {
		SQLiteDatabase w = db().getWritableDatabase();
		// Rows are written directly as keyword and time. The older keyword is inserted first, and
		// the read-back must list the newest first.
		w.execSQL("insert into search_history values (?, ?)", new Object[] {"火车站", "2000-01-01 00:00:00"});
		w.execSQL("insert into search_history values (?, ?)", new Object[] {"停车场", "2001-01-01 00:00:00"});
		w.close();
		assertEquals(Arrays.asList("停车场", "火车站"), db().getSearchKeywords());
		// Re-adding an existing keyword moves it to the top instead of adding a second entry.
		db().addSearchKeyword("火车站");
		assertEquals(Arrays.asList("火车站", "停车场"), db().getSearchKeywords());
	}

	@Test
	public void convertReadsCountsPositionAndBusinessTypeAndMapsNulls() throws Exception {
		// self '1' becomes businessType 1, the string latitude is parsed into the LatLng, and JSON
		// nulls become Java null rather than the text "null".
		ChargeStation s = ChargeStation.convert(new JSONObject("{id:3,latitude:'31.5',longitude:'120.3',current0:1,current1:2,self:'1',"
				+ "pic1:null,business_start_time:null,business_end_time:'20:00:00'}"));
		assertEquals("1/2 1 31.5 null null 20:00:00", s.getJLCount() + "/" + s.getZLCount() + " " + s.businessType + " "
				+ s.getLatLng().latitude + " " + s.pic1 + " " + s.businessStartTime + " " + s.businessEndTime);
		// With only an id, both counts and businessType default to 0, getLatLng returns null and
		// price is NaN.
		ChargeStation bare = ChargeStation.convert(new JSONObject("{id:4}"));
		assertEquals("0/0 0 null true", bare.getJLCount() + "/" + bare.getZLCount() + " " + bare.businessType + " " + bare.getLatLng()
				+ " " + Float.isNaN(bare.price));
	}

	@Test
	public void sortsPutTheNearestOrCheapestFirstAndKeepTiesInOrder() throws Exception {
		// Seen from (31.49, 120.3), the latitudes 31.50, 31.60 and 31.70 give the order 1, 3, 2.
		List<ChargeStation> list = new ArrayList<>(Arrays.asList(station(1, "无锡", 31.50, 1.6), station(2, "无锡", 31.70, 1.2),
				station(3, "无锡", 31.60, 1.6)));
		ChargeStation.sortByDistance(list, new LatLng(31.49, 120.3));
		assertEquals("11 33 22 ", ids(list));
		// Price puts 1.2 first. Stations 1 and 3 both cost 1.6 and keep their previous relative
		// order, so the sort is stable.
		ChargeStation.sortByPrice(list);
		assertEquals("22 11 33 ", ids(list));
		// A null position leaves the list as it is.
		ChargeStation.sortByDistance(list, null);
		assertEquals("22 11 33 ", ids(list));
	}
}
