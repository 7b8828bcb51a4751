/*
 * Shows a pull-to-refresh list of charging stations in one of three modes picked by the intent's
 * "type" extra: 0 loads the selected city's stations and shows the current address, 1 searches
 * that city for the "keyword" extra, and 2 shows favorites. onCreate reads the extras, builds the
 * header and the sort control, wires the list listeners and then calls loadStationList, which
 * refresh calls again for modes 0 and 1. Each load builds a new StationAdapter into the shared
 * stationAdapter field, which the sort control and item clicks then read. Favorites come from the
 * local database, after a one-time server sync when the user is logged in.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.charger.ChargeApplication;
import com.jalnovel.charger.R;
import com.jalnovel.charger.adapter.StationAdapter;
import com.jalnovel.charger.common.ChargeStation;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;
import com.jalnovel.charger.widget.dialog.CustomLoadingDialog;
import com.jalnovel.charger.widget.pulltorefresh.PullToRefreshBase;
import com.jalnovel.charger.widget.pulltorefresh.PullToRefreshListView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeStationActivity extends CustomAppCompatActivity {


    ChargeApplication app;
    PullToRefreshListView pullToRefreshView;
    /**
     * Null until the first load delivers data; each load replaces it with a new adapter rather
     * than updating the old one.
     */
    StationAdapter stationAdapter;

    private ImageView btnRefresh;
    private TextView tvAddress;
    private CustomLoadingDialog loadingDialog;
    /**
     * Mode from the intent: 0 city list, 1 search, 2 favorites; it decides the title, which header
     * buttons and address bar show, and how loading and refresh behave.
     */
    private int type;
    /**
     * Search text, read only when type is 1; null when the extra is absent.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charger_station_listview);
        loadingDialog = new CustomLoadingDialog(this);
        loadingDialog.show();
        // Defaults to 0, the city list, when the extra is missing, and must be read before
        // configHeader, which picks the title and buttons from it.
        type = getIntent().getIntExtra("type", 0);
        keyword = getIntent().getStringExtra("keyword");
        configHeader();

        app = (ChargeApplication) getApplication();
        // tvAddress is only looked up in mode 0, so setAddress may only run in that mode; refresh
        // keeps to this.
        if (type == 0){
            tvAddress = (TextView) findViewById(R.id.tvAddress);
            setAddress();

            btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh(false);
                }
            });
        } else {
            findViewById(R.id.addressLayout).setVisibility(View.GONE);
        }
        initSortOptionList();

        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        // Set a listener to be invoked when the list should be refreshed.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                refresh(true);
            }
        });

        pullToRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(ChargeStationActivity.this, ChargeStationDetailsActivity.class);
                // The clicked position is one more than the adapter index: list position 1 opens
                // adapter item 0.
                i.putExtra("station", stationAdapter.getItem(position-1));
                startActivity(i);
            }
        });
        // The dialog is closed before loadStationList is called, so it covers only the view setup,
        // not the load.
        loadingDialog.dismiss();
        loadStationList();
    }

    private void initSortOptionList(){
        SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented2);
        segmentedGroup.setTintColor(getResources().getColor(R.color.colorBlue));
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                AsyncTask<Integer, Void, Integer> task = new AsyncTask<Integer, Void, Integer>() {
                    @Override
                    protected void onPreExecute() {
                        loadingDialog.show();
                    }

                    @Override
                    protected Integer doInBackground(Integer... params) {
                        // The list is sorted in onPostExecute, on the UI thread that the adapter
                        // reads it on. Code 0 sorts by distance and 1 by price. Other checked ids
                        // start no task.
                        return params[0];
                    }

                    @Override
                    protected void onPostExecute(Integer orderType) {
                        loadingDialog.dismiss();
                        // No adapter yet before the first load: nothing to sort.
                        if (stationAdapter != null) {
                            // sortList gets 0 for distance or 1 for price; notifyDataSetChanged
                            // redraws the rows in the new order.
                            stationAdapter.sortList(orderType);
                            stationAdapter.notifyDataSetChanged();
                        }
                    }
                };
                if (checkedId == R.id.sortByDistance) {
                    task.execute(0);
                } else if (checkedId == R.id.sortByPrice) {
                    task.execute(1);
                }
            }
        });
    }

    /**
     * dragList is true when the user pulled the list and false when the refresh button was tapped,
     * so only the button re-reads the address. Mode 2 and any unknown mode reload nothing and only
     * end the pull state of the list.
     */
    private void refresh(boolean dragList){
        if (type == 0) {
            if (!dragList)
                setAddress();
            loadStationList();
        } else if (type ==1) {
            loadStationList();
        } else {
            pullToRefreshView.onRefreshComplete();
        }
    }

    /**
     * Reads the address held by the application; null or empty shows an unknown placeholder plus a
     * short toast asking the user to check network or GPS, otherwise the address follows the
     * "current" prefix.
     */
    private void setAddress(){
        String address = app.getAddress();
        if (TextUtils.isEmpty(address)) {
            address = "当前: 未知";
            Toast.makeText(ChargeStationActivity.this, "无法定位您所在位置,请查看网络或GPS是否连接正常", Toast.LENGTH_SHORT).show();
        } else
            address = "当前: " + address;
        tvAddress.setText(address);
    }

    /**
     * Each mode ends the same way: the new adapter is set on the list, the list is hidden when it
     * has no rows and shown otherwise, then onRefreshComplete ends any pull in progress. A type
     * outside 0 to 2 loads nothing.
     */
    private void loadStationList(){
        if (type == 0)
            app.loadStationList(ChargeStationActivity.this, app.getSelectedCity(), new ChargeApplication.StationListResponse() {
                @Override
                public void onData(List<ChargeStation> list) {
                    stationAdapter = new StationAdapter(ChargeStationActivity.this, list);
                    pullToRefreshView.setAdapter(stationAdapter);
                    stationAdapter.notifyDataSetChanged();
                    if (stationAdapter.getCount() == 0)
                        pullToRefreshView.setVisibility(View.GONE);
                    else
                        pullToRefreshView.setVisibility(View.VISIBLE);
                    pullToRefreshView.onRefreshComplete();
                }
            });
        else if (type == 1)
            app.searchStationList(ChargeStationActivity.this, app.getSelectedCity(), keyword, new ChargeApplication.StationListResponse() {
                @Override
                public void onData(List<ChargeStation> list) {
                    stationAdapter = new StationAdapter(ChargeStationActivity.this, list);
                    pullToRefreshView.setAdapter(stationAdapter);
                    stationAdapter.notifyDataSetChanged();
                    if (stationAdapter.getCount() == 0)
                        pullToRefreshView.setVisibility(View.GONE);
                    else
                        pullToRefreshView.setVisibility(View.VISIBLE);
                    pullToRefreshView.onRefreshComplete();
                }
            });
        else if (type == 2){
            final Preferences prefs = new Preferences(this);
            // Local favorites are used directly when logged out, or once a sync has already been
            // recorded by isFavoriteChecked; otherwise the server is asked, passing the saved sync
            // time.
            if (!prefs.isLogin() || prefs.isFavoriteChecked){
                stationAdapter = new StationAdapter(ChargeStationActivity.this, DBHelper.getDbHelper(this).getFavoriteList());
                pullToRefreshView.setAdapter(stationAdapter);
                stationAdapter.notifyDataSetChanged();
                if (stationAdapter.getCount() == 0)
                    pullToRefreshView.setVisibility(View.GONE);
                else
                    pullToRefreshView.setVisibility(View.VISIBLE);
                pullToRefreshView.onRefreshComplete();
            } else {
                final DBHelper dbHelper = DBHelper.getDbHelper(this);
                // Last sync stamp stored under the FAVORITE_LIST key, sent with the request and
                // replaced below once a response arrives.
                String syncTime = dbHelper.getLastSyncTime("FAVORITE_LIST");
                HttpClientUtil.getFavoriteList(this, prefs.phone, syncTime, new HttpClientUtil.ResponseListener() {
                    @Override
                    public void onResponse(JSONArray data) throws Exception {
                        // A null response skips the sync and leaves the checked flag unset, so the
                        // next load asks the server again; the local list is still shown below.
                        if (data != null) {
                            // Expected shape: the first array element is an object with syn_time
                            // and dataList, an array of integer station ids, each added to the
                            // local favorites. Any JSON error throws out of onResponse before the
                            // list is rebuilt.
                            JSONObject json = data.getJSONObject(0);
                            String time = json.getString("syn_time");
                            JSONArray dataList = json.getJSONArray("dataList");
                            for (int i = 0 ; i < dataList.length(); i ++){
                                dbHelper.addFavorite(dataList.getInt(i));
                            }
                            // The time is saved and the flag set only after every id is added, so
                            // a parse failure midway leaves the sync to be retried on the next
                            // load.
                            dbHelper.saveSyncTime("FAVORITE_LIST", time);
                            prefs.setFavoriteChecked();
                        }
                        stationAdapter = new StationAdapter(ChargeStationActivity.this, DBHelper.getDbHelper(ChargeStationActivity.this).getFavoriteList());
                        pullToRefreshView.setAdapter(stationAdapter);
                        stationAdapter.notifyDataSetChanged();
                        if (stationAdapter.getCount() == 0)
                            pullToRefreshView.setVisibility(View.GONE);
                        else
                            pullToRefreshView.setVisibility(View.VISIBLE);
                        pullToRefreshView.onRefreshComplete();
                    }
                });
            }
        }

    }

    /**
     * Title is the station list for mode 0, search result for 1 and favorites for 2; any other
     * type keeps the station list title.
     */
    private void configHeader(){
        int titleId = R.string.charge_station_list;

        if (type == 1)
            titleId = R.string.search_result_title;
        else if (type == 2)
            titleId = R.string.my_favorite;
        setActionBarTitle(R.layout.charge_station_header_layout, titleId);

        // Both buttons are looked up in the action bar's custom view, after setActionBarTitle has
        // been given the header layout.
        ImageView btnSearch = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.btnSearch);
        ImageView btnMap = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.btnMap);
        if (type == 0){
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ChargeStationActivity.this, SearchActivity.class);
                    startActivity(i);
                }
            });
            btnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ChargeStationActivity.this, MapActivity.class);
                    startActivity(i);
                }
            });
        } else {
            // Search and map are offered only from the city list; the other modes hide both
            // buttons.
            btnSearch.setVisibility(View.GONE);
            btnMap.setVisibility(View.GONE);
        }
    }
}
