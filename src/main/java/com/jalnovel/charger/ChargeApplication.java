/*
 * Holds app-wide state in this Application subclass: a per-city cache of charge stations, the
 * located and chosen city, the current position, and the sync state of system messages. It also
 * starts the Baidu map SDK when the app is created. loadStationList asks the server for station
 * changes since the last sync time stored by DBHelper. It merges them into the local database,
 * reads the full list back, sorts it by distance and caches it before handing it to the callback;
 * searchStationList filters that same result. The message sync time is kept in memory, and it is
 * written to the database only when readSystemMessage runs.
 */
package com.jalnovel.charger;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.jalnovel.charger.common.ChargeStation;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.SystemMessage;
import com.jalnovel.charger.rest.HttpClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeApplication extends Application {

    /**
     * Per-city station lists. loadStationList fills this map, and setCurrentLocation re-sorts the
     * cached lists in place whenever the position changes.
     */
    private Map<String, List<ChargeStation>> stationListMap = new HashMap<String, List<ChargeStation>>();
    private String city;
    private String selectedCity;
    private String address;
    private LatLng latLng;
    private String messageSyncTime;
    private int newMessageCount;

    @Override
    public void onCreate() {
        super.onCreate();
        SDKInitializer.initialize(this);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        // Drops a trailing 市 only when the name ends with it, so "X市" becomes "X" and a name
        // without it is stored as is. A null name stays null.
        this.city = city != null && city.endsWith("市") ? city.substring(0, city.lastIndexOf("市")) : city;
    }

    public void setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
    }

    public String getSelectedCity() {
        // Falls back to the located city until a city has been chosen explicitly.
        return selectedCity == null ? city : selectedCity;
    }

    public LatLng getCurrentLatLng() {
        return latLng;
    }

    public void setCurrentLocation(BDLocation currentLocation) {
        // A null location leaves the previous position and the existing list order untouched.
        if (currentLocation != null) {
            latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // Every cached city list is re-sorted, not only the selected city's, so each list
            // stays ordered by distance from the newest position.
            for (Map.Entry<String, List<ChargeStation>> entry : stationListMap.entrySet()) {
                List<ChargeStation> list = entry.getValue();
                ChargeStation.sortByDistance(list, latLng);
            }
        }
    }

    public interface StationListResponse {
        void onData(List<ChargeStation> chargeStationList);
    }

    public void loadStationList(final Context context, final String city, final StationListResponse response) {
        // An empty or null city is answered at once with a fresh empty list, without any request.
        if (TextUtils.isEmpty(city)) {
            response.onData(new ArrayList<ChargeStation>());
        } else {
            // The stored sync time for this city is sent so that the server returns only changes
            // made since then.
            String time = DBHelper.getDbHelper(this).getLastSyncTime(city);
            HttpClientUtil.getChargeStationList(context, city, time, new HttpClientUtil.ResponseListener() {
                @Override
                public void onResponse(JSONArray data) throws Exception {
                    try {
                        final DBHelper dbHelper = DBHelper.getDbHelper(ChargeApplication.this);
                        // A null response serves the in-memory list if one exists. Otherwise it
                        // loads the database copy, sorts it when a position is known and it has
                        // more than one entry, and caches it.
                        if (data == null) {
                            if (stationListMap.containsKey(city)) {
                                response.onData(stationListMap.get(city));
                            } else {
                                List<ChargeStation> cacheList = dbHelper.getChargeStationList(city);
                                if (latLng != null && cacheList.size() > 1) {
                                    ChargeStation.sortByDistance(cacheList, latLng);
                                }
                                stationListMap.put(city, cacheList);
                                response.onData(cacheList);
                            }
                        } else {
                            // Only the first array element is read. It must carry syn_time,
                            // dataList and deleteList, or the catch below takes over.
                            JSONObject json = data.getJSONObject(0);
                            String syncTime = json.getString("syn_time");
                            JSONArray dataList = json.getJSONArray("dataList");
                            List<ChargeStation> list = new ArrayList<ChargeStation>();
                            for (int i = 0; i < dataList.length(); i++) {
                                JSONObject obj = dataList.getJSONObject(i);
                                ChargeStation station = ChargeStation.convert(obj);
                                list.add(station);
                                // The stored devices of each received station are removed before
                                // the station list is saved.
                                dbHelper.deleteChargeDeviceByStationId(station.stationId);
                            }
                            dbHelper.saveChargeStationList(list);

                            JSONArray deleteList = json.getJSONArray("deleteList");
                            dbHelper.deleteChargeStations(deleteList);

                            // The sync time is saved only after the saves and deletions succeed.
                            // An exception before this point keeps the old time, so the next call
                            // asks for the same changes again.
                            dbHelper.saveSyncTime(city, syncTime);
                            // The list is re-read from the database, so the callback gets the
                            // merged full list rather than just the received changes.
                            List<ChargeStation> newList = dbHelper.getChargeStationList(city);
                            if (latLng != null) {
                                ChargeStation.sortByDistance(newList, latLng);
                            }
                            stationListMap.put(city, newList);
                            response.onData(stationListMap.get(city));
                        }
                    } catch (Exception e) {
                        // Any parse or database failure answers with the cached list for the city,
                        // or with an empty list if none is cached.
                        List<ChargeStation> list = stationListMap.get(city);
                        if (list == null) {
                            list = new ArrayList<ChargeStation>();
                        }
                        response.onData(list);
                    }
                }
            });
        }
    }

    public void searchStationList(final Context context, final String city, final String keyword, final StationListResponse response) {
        if (TextUtils.isEmpty(city)) {
            response.onData(new ArrayList<ChargeStation>());
        } else {
            loadStationList(context, city, new StationListResponse() {
                @Override
                public void onData(List<ChargeStation> list) {
                    // Builds a new list and leaves the cached one unchanged. The match is a
                    // case-sensitive substring test, so an empty keyword matches every station.
                    final List<ChargeStation> searchList = new ArrayList<ChargeStation>();
                    for (ChargeStation station : list) {
                        if (station.name.indexOf(keyword) != -1) {
                            searchList.add(station);
                        }
                    }
                    response.onData(searchList);
                }
            });
        }
    }

    public interface SystemMessageListResponse{
        void onData(List<SystemMessage> systemMessageList, int newMessageCount);
    }

    public void loadSystemMessage(final Context context, final SystemMessageListResponse responseListener) {
        // The in-memory time wins. The SYSTEM_MESSAGE entry in the database is read only until a
        // response has set messageSyncTime.
        String time = messageSyncTime != null ? messageSyncTime : DBHelper.getDbHelper(this).getLastSyncTime("SYSTEM_MESSAGE");
        HttpClientUtil.loadSystemMessage(context, time, new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray data) throws Exception {
                if (data == null) {
                    // A null response resets the unread count and reports an empty list.
                    newMessageCount = 0;
                    responseListener.onData(new ArrayList<SystemMessage>(), 0);
                } else {
                    JSONObject json = data.getJSONObject(0);
                    messageSyncTime = json.getString("syn_time");
                    JSONArray dataList = json.getJSONArray("dataList");
                    // Messages are saved only when the response contains some.
                    if (dataList.length() > 0) {
                        List<SystemMessage> systemMessageList = new ArrayList<>();
                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject obj = dataList.getJSONObject(i);
                            SystemMessage message = SystemMessage.convert(obj);
                            systemMessageList.add(message);
                        }
                        DBHelper.getDbHelper(context).saveSystemMessage(systemMessageList);
                    }
                    // The count covers every stored message with read == 0, not only the ones just
                    // received. For example, 2 new messages plus 1 older unread message gives 3.
                    newMessageCount = 0;
                    final List<SystemMessage> list = DBHelper.getDbHelper(context).getSystemMessage();
                    for (SystemMessage message : list) {
                        if (message.read == 0) {
                            ++newMessageCount;
                        }
                    }
                    responseListener.onData(list, newMessageCount);
                }
            }
        });
    }

    public void readSystemMessage() {
        newMessageCount = 0;
        // Marks all messages read. Saving the sync time only here means a restart before this call
        // fetches from the last persisted time again.
        DBHelper.getDbHelper(this).markMessageRead();
        if (!TextUtils.isEmpty(messageSyncTime)) {
            DBHelper.getDbHelper(this).saveSyncTime("SYSTEM_MESSAGE", messageSyncTime);
        }
    }

    public boolean isSyncedMessage() {
        // True once a non-null message response has arrived, until logout clears it.
        return !TextUtils.isEmpty(messageSyncTime);
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public void logout() {
        // Only the message state is cleared. The station cache and the database stay as they are.
        newMessageCount = 0;
        messageSyncTime = null;
    }
}
