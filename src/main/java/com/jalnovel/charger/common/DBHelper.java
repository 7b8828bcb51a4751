/*
 * Keeps a local SQLite store for the app: charging stations and their devices, favourite stations,
 * per-city sync times, keyword and city search history, cars, system messages, a city list loaded
 * from a bundled CSV asset, and advertisements. Callers get one shared helper from getDbHelper.
 * Each data method opens the database with getReadableDatabase or getWritableDatabase, runs one
 * query or a run of writes, and closes the database in a finally block before it returns. Most
 * writes use replace, so a row with the same primary key as an earlier one overwrites it. A
 * version change drops every table and recreates the schema.
 */
package com.jalnovel.charger.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Table names are held in constants or written inline per method. Station rows are read in one
 * shared column order by getChargeStationList and getFavoriteList, and written in that same order
 * by saveChargeStationList and saveChargeStation, so a schema change must touch all four.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Filled in the constructor with the absolute path Android assigns to the database file.
     */
    private static String DB_PATH = "";

    public static final String DB_NAME = "jalnovel_charger.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade
     * discards every table and all the rows in it.
     */
    public static final int VERSION = 9;
    /**
     * Created lazily by getDbHelper and reused afterwards, so it keeps the Context from the first
     * call.
     */
    private static DBHelper dbHelper = null;
    private static String CHARGE_STATION_TABLE = "charge_station";
    private static String CHARGE_DEVICE_TABLE = "charge_device";
    private static String FAVORITE_LIST = "favorite_list";
    /**
     * Rows are keyed by stationId, so saving the same station twice replaces it. The jlcount and
     * zlcount values are the per-station device counts that callers can pass to isDeviceLoaded.
     */
    private static final String SQL_CREATE_CHARGE_STATION = "create table if not exists charge_station(stationId int PRIMARY KEY, city text, name text, address text, phone text, latitude double, longitude double, operate_time text, jlcount integer, zlcount integer, businessType integer, pic1 text, pic2 text, price float, business_start_time text, business_end_time text)";
    /**
     * The primary key is the pair (stationId, deviceId), so replace overwrites a device only when
     * both ids match. The same deviceId under two stations makes two rows.
     */
    private static final String SQL_CREATE_CHARGE_DEVICE = "create table if not exists charge_device(stationId int, deviceId int, code text, power text, powerType integer, status integer, operate_time text, payRate text, reservePhone text, constraint pk_t2 PRIMARY KEY (stationId,deviceId) )";
    /**
     * Only ids are stored here. getFavoriteList looks the station details up in charge_station, so
     * a favourite whose station row is missing does not appear in its result.
     */
    private static final String SQL_CREATE_FAVORITE_LIST = "create table if not exists favorite_list(stationId int PRIMARY KEY)";
    /**
     * One row per city, holding the last sync time string that saveSyncTime wrote for it.
     */
    private static final String SQL_CREATE_SYNC_TIME = "create table if not exists sync_time(city text PRIMARY KEY, sync_time text)";
    /**
     * Because the keyword is the key, searching the same word again only updates its search_time.
     */
    private static final String SQL_CREATE_SEARCH_HISTORY = "create table if not exists search_history(keyword text PRIMARY KEY,search_time text)";
    /**
     * The date column holds System.currentTimeMillis() values written by saveSearchCity, and
     * getSearchCityHistory sorts on them.
     */
    private static final String SQL_CREATE_RECENT_CITY = "CREATE TABLE IF NOT EXISTS recentcity (name varchar(40) primary key, date INTEGER)";
    /**
     * The id is assigned by SQLite when saveMyCar leaves it out. The type column is neither
     * written nor read by the methods here.
     */
    private static final String SQL_CREATE_CAR_INFO = "CREATE TABLE IF NOT EXISTS car_info (id INTEGER PRIMARY KEY AUTOINCREMENT, brand text, type integer, style text, plate text)";
    /**
     * The read column is an integer flag that markMessageRead sets to 1 on every row.
     */
    private static final String SQL_CREATE_SYSTEM_MESSAGE = "create table if not exists system_message(id integer PRIMARY KEY, title text, content text, time text, expire_time text, read integer)";
    /**
     * Rebuilt from the city.csv asset by createCityTable whenever onCreate runs.
     */
    private static final String SQL_CREATE_CITY = "create table if not exists city(id INTEGER PRIMARY KEY AUTOINCREMENT, name text, pinyin text)";
    private static final String SQL_CREATE_ADVERTISEMENTS = "create table if not exists advertisements(id integer PRIMARY KEY, picture text, url text)";
    private static final String SQL_CREATE_TRANSACTION = "create table if not exists transactions(id integer PRIMARY KEY, time text, content text, detail text, money double, transactionType integer);";
    /**
     * This table has no primary key. saveTopAdvertisement empties it before each insert, which
     * keeps it to one row.
     */
    private static final String SQL_CREATE_TOP_ADVERTISEMENT = "create table if not exists top_advertisement(picture text, due_date text, url text)";

    /**
     * Used only to open the city.csv asset while the city table is being built.
     */
    private Context mContext;

    /**
     * Private so that the rest of the app goes through getDbHelper and shares one helper.
     */
    private DBHelper(Context cxt) {
        super(cxt, DB_NAME, null, VERSION);
        DB_PATH = cxt.getDatabasePath(DB_NAME).getPath();
        mContext = cxt;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static DBHelper getDbHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    /**
     * SQLiteOpenHelper runs this when the database file is first created, and onUpgrade runs it
     * again after dropping the tables. "if not exists" in each statement keeps a rerun from
     * failing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CHARGE_STATION);
        db.execSQL(SQL_CREATE_CHARGE_DEVICE);
        db.execSQL(SQL_CREATE_FAVORITE_LIST);
        db.execSQL(SQL_CREATE_SYNC_TIME);
        db.execSQL(SQL_CREATE_SEARCH_HISTORY);
        db.execSQL(SQL_CREATE_RECENT_CITY);
        db.execSQL(SQL_CREATE_CAR_INFO);
        db.execSQL(SQL_CREATE_SYSTEM_MESSAGE);
        // The city table also needs its rows loaded from the asset, so it goes through a helper
        // instead of a bare execSQL.
        createCityTable(db);
        db.execSQL(SQL_CREATE_ADVERTISEMENTS);
        db.execSQL(SQL_CREATE_TRANSACTION);
        db.execSQL(SQL_CREATE_TOP_ADVERTISEMENT);
    }

    /**
     * Clears the city table first so that a rerun does not duplicate cities. It then inserts one
     * row for each CSV line that splits into exactly two fields. "A,b" is inserted; "A,b,c" and a
     * line without a comma are skipped. String.split drops trailing empty fields, so "A," gives
     * one field and is skipped too. An IOException is printed and swallowed, which leaves the city
     * table empty or partly filled while onCreate goes on with the other tables.
     */
    private void createCityTable(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CITY);

        try {
            db.delete("city", null, null);
            InputStream myInput;
            myInput = mContext.getAssets().open("city.csv");
            BufferedReader reader = new BufferedReader(new InputStreamReader(myInput));
            String line;
            // One ContentValues object is reused for every line. Both keys are overwritten before
            // each insert, so every row carries only the current line's values.
            ContentValues values = new ContentValues();
            while ((line = reader.readLine()) != null) {
                String[] data = line.split(",");
                if (data != null && data.length == 2) {
                    values.put("name", data[0]);
                    values.put("pinyin", data[1]);
                    db.insert("city", null, values);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The version numbers are not consulted. Every table, including favourites, cars and search
     * history, is dropped and then recreated by onCreate, so all existing rows are lost on any
     * upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int newVersion) {
        db.execSQL("drop table if exists charge_station");
        db.execSQL("drop table if exists charge_device");
        db.execSQL("drop table if exists favorite_list");
        db.execSQL("drop table if exists sync_time");
        db.execSQL("drop table if exists search_history");
        db.execSQL("drop table if exists recentcity");
        db.execSQL("drop table if exists car_info");
        db.execSQL("drop table if exists system_message");
        db.execSQL("drop table if exists city");
        db.execSQL("drop table if exists advertisements");
        db.execSQL("drop table if exists transactions");
        db.execSQL("drop table if exists top_advertisement");

        onCreate(db);
    }

    /**
     * Delegates to SQLiteOpenHelper, whose default onDowngrade throws an SQLiteException, so
     * opening this database with an older VERSION fails.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Returns every cached station for the given city, or an empty list if there are none. Any
     * exception while querying or reading returns null instead, so callers must treat null
     * differently from an empty list.
     */
    public List<ChargeStation> getChargeStationList(String city) {
        List<ChargeStation> chargeStationList = new ArrayList<ChargeStation>();
        Cursor cursor = null;
        ChargeStation chargeStation;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Cursor indexes below follow this projection, not the table definition. For example,
            // businessType is at index 8 here although jlcount and zlcount come before it in the
            // CREATE statement.
            cursor = db.query(CHARGE_STATION_TABLE, new String[]{"stationId", "city", "name", "address", "phone", "latitude", "longitude", "operate_time", "businessType", "jlcount", "zlcount", "pic1", "pic2", "price", "business_start_time", "business_end_time"}, "city=?", new String[]{city}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    chargeStation = new ChargeStation();
                    chargeStation.stationId = cursor.getInt(0);
                    chargeStation.city = cursor.getString(1);
                    chargeStation.name = cursor.getString(2);
                    chargeStation.address = cursor.getString(3);
                    chargeStation.phoneNumber = cursor.getString(4);
                    chargeStation.latitude = cursor.getDouble(5);
                    chargeStation.longitude = cursor.getDouble(6);
                    chargeStation.operateTime = cursor.getString(7);
                    chargeStation.businessType = cursor.getInt(8);
                    chargeStation.setJlcount(cursor.getInt(9));
                    chargeStation.setZlcount(cursor.getInt(10));
                    chargeStation.pic1 = cursor.getString(11);
                    chargeStation.pic2 = cursor.getString(12);
                    chargeStation.price = cursor.getFloat(13);
                    chargeStation.businessStartTime = cursor.getString(14);
                    chargeStation.businessEndTime = cursor.getString(15);
                    chargeStationList.add(chargeStation);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            chargeStationList = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return chargeStationList;
    }

    /**
     * Returns the stored sync time string for the city, or null when no sync has been saved for
     * it.
     */
    public String getLastSyncTime(String city) {
        Cursor cursor = null;
        String syncTime = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.query("sync_time", new String[]{"sync_time"}, "city=?", new String[]{city}, null, null, null);
            if (cursor.moveToFirst()) {
                syncTime = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return syncTime;
    }

    /**
     * replace on the city key overwrites any earlier time, so the table keeps only the latest sync
     * per city.
     */
    public void saveSyncTime(String city, String syncTime) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("city", city);
            values.put("sync_time", syncTime);
            db.replace("sync_time", null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Writes each station with replace keyed on stationId, so existing stations are overwritten
     * and new ones added. Stations missing from the list are left in the table. The database is
     * opened even for an empty list. There is no enclosing transaction, so each replace is
     * committed on its own and the rows written before an exception stay.
     */
    public void saveChargeStationList(List<ChargeStation> chargeStationList) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values;
            for (ChargeStation chargeStation : chargeStationList) {
                values = new ContentValues();
                values.put("stationId", chargeStation.stationId);
                values.put("city", chargeStation.city);
                values.put("name", chargeStation.name);
                values.put("address", chargeStation.address);
                values.put("phone", chargeStation.phoneNumber);
                values.put("latitude", chargeStation.latitude);
                values.put("longitude", chargeStation.longitude);
                values.put("operate_time", chargeStation.operateTime);
                values.put("businessType", chargeStation.businessType);
                values.put("jlcount", chargeStation.getJLCount());
                values.put("zlcount", chargeStation.getZLCount());
                values.put("pic1", chargeStation.pic1);
                values.put("pic2", chargeStation.pic2);
                values.put("price", chargeStation.price);
                values.put("business_start_time", chargeStation.businessStartTime);
                values.put("business_end_time", chargeStation.businessEndTime);
                db.replace(CHARGE_STATION_TABLE, null, values);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Same column mapping as saveChargeStationList, for a single station. Keep the two mappings in
     * step.
     */
    public void saveChargeStation(ChargeStation chargeStation) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("stationId", chargeStation.stationId);
            values.put("city", chargeStation.city);
            values.put("name", chargeStation.name);
            values.put("address", chargeStation.address);
            values.put("phone", chargeStation.phoneNumber);
            values.put("latitude", chargeStation.latitude);
            values.put("longitude", chargeStation.longitude);
            values.put("operate_time", chargeStation.operateTime);
            values.put("businessType", chargeStation.businessType);
            values.put("jlcount", chargeStation.getJLCount());
            values.put("zlcount", chargeStation.getZLCount());
            values.put("pic1", chargeStation.pic1);
            values.put("pic2", chargeStation.pic2);
            values.put("price", chargeStation.price);
            values.put("business_start_time", chargeStation.businessStartTime);
            values.put("business_end_time", chargeStation.businessEndTime);
            db.replace(CHARGE_STATION_TABLE, null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Removes only the station row. Its charge_device rows and any favorite_list entry stay
     * behind; deleteChargeDeviceByStationId and deleteFavorite handle those separately.
     */
    public void deleteChargeStation(long id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(CHARGE_STATION_TABLE, "stationId = ?", new String[]{String.valueOf(id)});
        } finally {
            db.close();
        }
    }

    /**
     * Does nothing for an empty array, without opening the database. Deletions made before an
     * unreadable element are kept, because each delete runs on its own. For example, [3, "x", 5]
     * deletes station 3 and then stops, so 5 remains.
     */
    public void deleteChargeStations(JSONArray ids) {
        if (ids.length() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                for (int i = 0; i < ids.length(); ++i) {
                    db.delete(CHARGE_STATION_TABLE, "stationId = ?", new String[]{
                            String.valueOf(ids.getInt(i))});
                }
            } catch (Exception e) {
                // stop at the first id that cannot be read
            } finally {
                db.close();
            }
        }
    }

    /**
     * Returns the station's devices in an empty or filled list; it never returns null. The long id
     * is passed to the selection as its decimal string.
     */
    public List<ChargeDevice> getChargeDevice(long stationId) {
        Cursor cursor = null;
        List<ChargeDevice> chargeDevices = new ArrayList<ChargeDevice>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.query(CHARGE_DEVICE_TABLE, new String[]{"stationId", "deviceId", "code", "power", "powerType", "status", "operate_time", "payRate", "reservePhone"}, "stationId=?", new String[]{String.valueOf(stationId)}, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    ChargeDevice chargeDevice = new ChargeDevice();
                    chargeDevice.stationId = cursor.getInt(0);
                    chargeDevice.deviceId = cursor.getInt(1);
                    chargeDevice.code = cursor.getString(2);
                    chargeDevice.power = cursor.getString(3);
                    chargeDevice.powerType = cursor.getInt(4);
                    chargeDevice.status = cursor.getInt(5);
                    chargeDevice.operateTime = cursor.getString(6);
                    chargeDevice.payRate = cursor.getString(7);
                    chargeDevice.reservePhone = cursor.getString(8);
                    chargeDevices.add(chargeDevice);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return chargeDevices;
    }

    /**
     * Counts this station's stored devices per powerType and compares them with the expected
     * counts: powerType 0 against jlCount, powerType 1 against zlCount; a type with no rows counts
     * as 0, and any other powerType value is ignored. For example, stored rows {0: 3} with jlCount 3
     * and zlCount 2 give false, because the type 1 devices are missing.
     */
    public boolean isDeviceLoaded(int stationId, int jlCount, int zlCount) {
        Cursor cursor = null;
        boolean result = false;
        long loaded = 0;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Grouping by powerType makes each cursor row a pair (device count, powerType) for
            // this station.
            cursor = db.query(CHARGE_DEVICE_TABLE, new String[]{"count(powerType), powerType"}, "stationId=?", new String[]{String.valueOf(stationId)}, "powerType", null, null);
            if (cursor.moveToFirst()) {
                // Having any group starts the result as true; the first type whose count differs
                // from the expected value clears it and ends the loop.
                result = true;
                do {
                    long count = cursor.getLong(0);
                    int powerType = cursor.getInt(1);
                    if (powerType == 0 && count != jlCount) {
                        result = false;
                        break;
                    }
                    if (powerType == 1 && count != zlCount) {
                        result = false;
                        break;
                    }
                    if (powerType == 0 || powerType == 1) {
                        loaded += count;
                    }
                } while (cursor.moveToNext());
                // The per-type checks never see a type that has no rows, so the summed count of
                // types 0 and 1 must also equal jlCount + zlCount. Example: rows {1: 2} with
                // jlCount 0 and zlCount 2 give loaded 2 == 0 + 2, so the result is true.
                result = result && loaded == jlCount + zlCount;
            } else {
                // With no device rows at all, the station counts as loaded only when it expects no
                // devices of either type.
                if (jlCount == 0 && zlCount == 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return result;
    }

    /**
     * An empty list returns at once without opening the database. Each device is replaced on
     * (stationId, deviceId), and devices not in the list are kept, so a caller that wants only the
     * new set must call deleteChargeDeviceByStationId first.
     */
    public void saveChargeDeviceList(List<ChargeDevice> chargeDevices) {
        if (chargeDevices.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values;
                for (ChargeDevice chargeDevice : chargeDevices) {
                    values = new ContentValues();
                    values.put("stationId", chargeDevice.stationId);
                    values.put("deviceId", chargeDevice.deviceId);
                    values.put("code", chargeDevice.code);
                    values.put("power", chargeDevice.power);
                    values.put("powerType", chargeDevice.powerType);
                    values.put("status", chargeDevice.status);
                    values.put("operate_time", chargeDevice.operateTime);
                    values.put("payRate", chargeDevice.payRate);
                    values.put("reservePhone", chargeDevice.reservePhone);
                    db.replace(CHARGE_DEVICE_TABLE, null, values);
                }
            } finally {
                db.close();
            }
        }
    }

    /**
     * Same column mapping as saveChargeDeviceList, for one device.
     */
    public void saveChargeDevice(ChargeDevice chargeDevice) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("stationId", chargeDevice.stationId);
            values.put("deviceId", chargeDevice.deviceId);
            values.put("code", chargeDevice.code);
            values.put("power", chargeDevice.power);
            values.put("powerType", chargeDevice.powerType);
            values.put("status", chargeDevice.status);
            values.put("operate_time", chargeDevice.operateTime);
            values.put("payRate", chargeDevice.payRate);
            values.put("reservePhone", chargeDevice.reservePhone);
            db.replace(CHARGE_DEVICE_TABLE, null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Removes every device row of the station, for example before saveChargeDeviceList writes a
     * fresh set.
     */
    public void deleteChargeDeviceByStationId(int stationId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(CHARGE_DEVICE_TABLE, "stationId = ?", new String[]{String.valueOf(stationId)});
        } finally {
            db.close();
        }
    }

    /**
     * replace on the stationId key makes adding the same favourite twice keep a single row.
     */
    public void addFavorite(int stationId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("stationId", stationId);
            db.replace(FAVORITE_LIST, null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Works in two steps. It reads all favourite ids, builds an IN list from them such as "(4,9)",
     * and then queries charge_station with that list. Favourites with no cached station are left
     * out. Row order comes from the second query, not from the order in which favourites were
     * added.
     */
    public List<ChargeStation> getFavoriteList() {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        List<ChargeStation> chargeStations = new ArrayList<ChargeStation>();
        ChargeStation chargeStation;
        try {
            cursor = db.query(FAVORITE_LIST, new String[]{"stationId"}, null, null, null, null, null);
            StringBuilder idsString = new StringBuilder("(");
            // With no favourites, the second query is skipped and the empty list is returned,
            // which avoids running "in (" as SQL.
            if (cursor.moveToFirst()) {
                do {
                    // A length above 1 means at least one id follows the opening parenthesis, so a
                    // comma goes only between ids.
                    if (idsString.length() > 1) {
                        idsString.append(',');
                    }
                    idsString.append(cursor.getLong(0));
                } while (cursor.moveToNext());
                idsString.append(")");
                // The first cursor is closed here because the variable is reassigned on the next
                // line; the finally block closes only the second cursor.
                cursor.close();

                // The IN list is built by concatenation instead of bound arguments; its contents
                // are numeric values read with getLong from favorite_list.
                cursor = db.rawQuery("select stationId, city, name, address, phone, latitude, longitude, operate_time, businessType, jlcount, zlcount, pic1, pic2, price, business_start_time, business_end_time from charge_station where stationId in " + idsString.toString(), null);
                if (cursor.moveToFirst()) {
                    do {
                        chargeStation = new ChargeStation();
                        chargeStation.stationId = cursor.getInt(0);
                        chargeStation.city = cursor.getString(1);
                        chargeStation.name = cursor.getString(2);
                        chargeStation.address = cursor.getString(3);
                        chargeStation.phoneNumber = cursor.getString(4);
                        chargeStation.latitude = cursor.getDouble(5);
                        chargeStation.longitude = cursor.getDouble(6);
                        chargeStation.operateTime = cursor.getString(7);
                        chargeStation.businessType = cursor.getInt(8);
                        chargeStation.setJlcount(cursor.getInt(9));
                        chargeStation.setZlcount(cursor.getInt(10));
                        chargeStation.pic1 = cursor.getString(11);
                        chargeStation.pic2 = cursor.getString(12);
                        chargeStation.price = cursor.getFloat(13);
                        chargeStation.businessStartTime = cursor.getString(14);
                        chargeStation.businessEndTime = cursor.getString(15);
                        chargeStations.add(chargeStation);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return chargeStations;
    }

    public void deleteFavorite(int stationId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(FAVORITE_LIST, "stationId = ?", new String[]{String.valueOf(stationId)});
        } finally {
            db.close();
        }
    }

    /**
     * Returns true when a favourite row exists. The early return still passes through the finally
     * block, which closes the cursor and the database.
     */
    public boolean isFavorite(int stationId) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.query(FAVORITE_LIST, new String[]{"stationId"}, "stationId=?", new String[]{String.valueOf(stationId)}, null, null, null);
            if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return false;
    }

    /**
     * replace on the keyword key refreshes the time of a repeated search, which moves it to the
     * front of getSearchKeywords. The time is stored as the string from Util.formatDate.
     */
    public void addSearchKeyword(String keyword) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("keyword", keyword);
            String date = Util.formatDate(new Date());
            values.put("search_time", date);
            db.replace("search_history", null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Newest first, with no limit. The DESC order compares search_time as text, so it follows the
     * string format written by addSearchKeyword.
     */
    public List<String> getSearchKeywords() {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        List<String> searchKeywords = new ArrayList<String>();
        try {
            cursor = db.query("search_history", new String[]{"keyword"}, null, null,
                    null, null, "search_time DESC");
            if (cursor.moveToFirst()) {
                do {
                    searchKeywords.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return searchKeywords;
    }

    /**
     * Also empties recentcity, so the city history that getSearchCityHistory returns is cleared at
     * the same time as the keywords.
     */
    public void clearSearchHistory() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete("search_history", null, null);
            db.delete("recentcity", null, null);
        } finally {
            db.close();
        }

    }

    /**
     * Reads id, brand, style and plate only. The type column is not loaded into CarInfo.
     */
    public List<CarInfo> getMyCars() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        List<CarInfo> list = new ArrayList<CarInfo>();
        CarInfo carInfo;
        try {
            cursor = db.query("car_info", new String[]{"id", "brand", "style", "plate"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    carInfo = new CarInfo();
                    carInfo.id = cursor.getInt(0);
                    carInfo.brand = cursor.getString(1);
                    carInfo.style = cursor.getString(2);
                    carInfo.plate = cursor.getString(3);
                    list.add(carInfo);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return list;
    }

    /**
     * An id of 0 marks a new car. Leaving id out lets AUTOINCREMENT assign the next one. A
     * non-zero id makes replace overwrite the car with that id, or insert it with that id if none
     * exists.
     */
    public void saveMyCar(CarInfo carInfo) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            if (carInfo.id != 0) {
                values.put("id", carInfo.id);
            }
            values.put("brand", carInfo.brand);
            values.put("style", carInfo.style);
            values.put("plate", carInfo.plate);
            db.replace("car_info", null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes by the AUTOINCREMENT id that getMyCars returns in CarInfo.id.
     */
    public void deleteMyCar(int id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete("car_info", "id = ?", new String[]{String.valueOf(id)});
        } finally {
            db.close();
        }
    }

    /**
     * Empty lists are skipped without opening the database. replace on id overwrites the whole
     * row, including the read flag, with the caller's values.
     */
    public void saveSystemMessage(List<SystemMessage> systemMessages) {
        if (systemMessages.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values;
                for (SystemMessage systemMessage : systemMessages) {
                    values = new ContentValues();
                    values.put("id", systemMessage.id);
                    values.put("title", systemMessage.title);
                    values.put("time", systemMessage.time);
                    values.put("content", systemMessage.content);
                    values.put("expire_time", systemMessage.expireTime);
                    values.put("read", systemMessage.read);
                    db.replace("system_message", null, values);
                }
            } finally {
                db.close();
            }
        }
    }

    /**
     * expire_time and the current time are compared as strings, so this depends on both being in
     * the Util.formatDate format. A row with a NULL expire_time fails the comparison and is kept.
     */
    public void deleteExpireSystemMessage() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete("system_message", "expire_time < ?", new String[]{Util.formatDate(new Date())});
        } finally {
            db.close();
        }
    }

    /**
     * Expired messages are purged first, on their own open and close, before this method opens the
     * database again to read what remains.
     */
    public List<SystemMessage> getSystemMessage() {
        deleteExpireSystemMessage();
        List<SystemMessage> systemMessages = new ArrayList<SystemMessage>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        SystemMessage systemMessage;
        try {
            // The projection puts time before title, and the indexes below follow this order.
            cursor = db.query("system_message", new String[]{"id", "time", "title", "content", "expire_time", "read"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    systemMessage = new SystemMessage();
                    systemMessage.id = cursor.getInt(0);
                    systemMessage.time = cursor.getString(1);
                    systemMessage.title = cursor.getString(2);
                    systemMessage.content = cursor.getString(3);
                    systemMessage.expireTime = cursor.getString(4);
                    systemMessage.read = cursor.getInt(5);
                    systemMessages.add(systemMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return systemMessages;
    }

    /**
     * The update has no where clause, so every stored message is marked read.
     */
    public void markMessageRead() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            db.update("system_message", values, null, null);
        } finally {
            db.close();
        }

    }

    /**
     * Orders cities only by the first character of their pinyin. The flags == 0 branch repeats the
     * same comparison and returns 0, so cities with the same initial keep their relative order,
     * because Collections.sort is stable. A city with an empty pinyin would make substring throw.
     */
    Comparator comparator = new Comparator<City>() {
        public int compare(City s1, City s2) {
            String str1 = s1.getPinyi().substring(0, 1);
            String str2 = s2.getPinyi().substring(0, 1);
            int flags = str1.compareTo(str2);
            if (flags == 0) {
                return str1.compareTo(str2);
            } else {
                return flags;
            }
        }
    };

    /**
     * Reads every city and sorts it with the comparator. moveToNext from the starting position
     * before the first row visits every row, and an empty table yields an empty list.
     */
    public ArrayList<City> getCityList() {
        ArrayList<City> city_list = new ArrayList<City>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("city", new String[]{"name", "pinyin"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                City city = new City(cursor.getString(0), cursor.getString(1));
                city_list.add(city);
            }

            Collections.sort(city_list, comparator);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return city_list;

    }

    /**
     * "limit 0, 3" means offset 0 and at most three rows, so only the three most recently saved
     * cities are returned, newest first.
     */
    public List<String> getSearchCityHistory() {
        List<String> city_history = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("select name from recentcity order by date desc limit 0, 3", null);
            while (cursor.moveToNext()) {
                city_history.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return city_history;
    }

    /**
     * replace on the name key updates the timestamp of a city saved before, moving it back to the
     * top of getSearchCityHistory.
     */
    public void saveSearchCity(String name) {

        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("date", System.currentTimeMillis());
            db.replace("recentcity", null, values);

        } finally {
            db.close();
        }

    }

    /**
     * Fills the caller's list in place instead of returning one. The list is cleared only after
     * the query has succeeded. The key is wrapped in % for a substring match on name or pinyin, so
     * % or _ inside the key act as LIKE wildcards.
     */
    public void getResultCityList(List<City> city_result, String key) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("city", new String[]{"name", "pinyin"}, "name like ? or pinyin like ?", new String[]{"%" + key + "%", "%" + key + "%"}, null, null, null);
            city_result.clear();
            City city;

            while (cursor.moveToNext()) {

                city = new City(cursor.getString(0), cursor.getString(1));
                city_result.add(city);
            }
            cursor.close();
            db.close();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        // Sorting happens after the database is closed and works only on the in-memory list.
        Collections.sort(city_result, comparator);

    }

    /**
     * Returns the stored advertisements ordered by id, highest first, as a list that is empty when
     * the table has no rows.
     */
    public List<Advertisements> getAdsList() {
        ArrayList<Advertisements> ads_list = new ArrayList<Advertisements>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        Advertisements ads = null;
        try {
            cursor = db.query("advertisements", new String[]{"id", "picture", "url"}, null, null, null, null, "id DESC");
            while (cursor.moveToNext()) {
                ads = new Advertisements(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                ads_list.add(ads);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return ads_list;
    }

    /**
     * Empty lists are skipped without opening the database. Each advertisement replaces any stored
     * row with the same id.
     */
    public void saveAdsList(List<Advertisements> adses) {
        if (adses.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                ContentValues values;
                for (Advertisements ad : adses) {
                    values = new ContentValues();
                    values.put("id", ad.id);
                    values.put("picture", ad.pictureString);
                    values.put("url", ad.url);
                    db.replace("advertisements", null, values);
                }
            } finally {
                db.close();
            }
        }
    }

    /**
     * optInt yields 0 for an element that cannot be read as an int, so this loop keeps going and
     * issues a delete for id 0. deleteChargeStations, by contrast, stops at the first bad element.
     */
    public void deleteAds(JSONArray ids) {
        if (ids.length() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                for (int i = 0; i < ids.length(); ++i) {
                    db.delete("advertisements", "id = ?", new String[]{String.valueOf(ids.optInt(i))});
                }
            } finally {
                db.close();
            }
        }
    }

    /**
     * The delete comes first so that the single insert leaves exactly one row. Without a primary
     * key, replace here acts as a plain insert.
     */
    public void saveTopAdvertisement(TopAdvertisement ad) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete("top_advertisement", null, null);
            ContentValues values = new ContentValues();
            values.put("picture", ad.pictureString);
            values.put("url", ad.url);
            values.put("due_date", ad.dueDateString);
            db.replace("top_advertisement", null, values);
        } finally {
            db.close();
        }

    }

    /**
     * Returns the first stored row, or null when none has been saved. The due date is returned as
     * stored and is not checked against the current date here.
     */
    public TopAdvertisement getTopAdvertisement() {
        TopAdvertisement ads = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("top_advertisement", new String[]{"picture", "url", "due_date"}, null, null, null, null, null);
            if (cursor.moveToNext()) {
                ads = new TopAdvertisement(cursor.getString(0), cursor.getString(1), cursor.getString(2));

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return ads;
    }

}
