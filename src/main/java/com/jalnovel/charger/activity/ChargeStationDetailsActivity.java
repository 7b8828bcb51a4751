/*
 * Shows one charging station passed in through the launching intent: its pictures in a pager, its
 * name and address, navigation and call actions, a favourite toggle and the station's charging
 * devices. onCreate installs the layout and action bar, then initView reads the station and wires
 * every control. The device list comes from a server request whose reply is written to the local
 * database and then read back from it for display. When the user is logged in, favourites and
 * reservations go through HttpClientUtil and successful replies are mirrored into DBHelper. A
 * logged-out user's favourites are changed only in the local database.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.charger.ChargeApplication;
import com.jalnovel.charger.R;
import com.jalnovel.charger.adapter.ViewPageItem;
import com.jalnovel.charger.adapter.ViewPagerAdapter;
import com.jalnovel.charger.common.ChargeDevice;
import com.jalnovel.charger.common.ChargeStation;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeStationDetailsActivity extends CustomAppCompatActivity {

    /**
     * Read from the "station" intent extra in initView. Every later step uses its stationId,
     * pictures, phone number, address or coordinates, so the extra has to be present.
     */
    private ChargeStation chargeStation;
    private ViewPager viewPager;
    /**
     * Created in initViewPager during onCreate, before onResume, onPause or onStop forward calls
     * to it.
     */
    ViewPagerAdapter viewPagerAdapter;

    /**
     * Null until the first device response arrives. updateList creates it once and afterwards only
     * swaps its list.
     */
    DeviceAdapter deviceAdapter;
    ChargeApplication app;
    /**
     * Supplies the login state, the phone number sent with each server request and the
     * isFavoriteChecked flag that decides whether favourites are fetched.
     */
    Preferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_station_details);

        // The action bar custom view set up here holds the call and favourite buttons, so this has
        // to run before initView looks them up through getCustomView.
        setActionBarTitle(R.layout.device_detail_header_layout,R.string.title_activity_charge_station_details);
        app = (ChargeApplication) getApplication();
        prefs = new Preferences(this);
        initView();
    }

    private void initView() {
        // The station has to be read before initViewPager, which decodes its picture strings.
        chargeStation = (ChargeStation) getIntent().getSerializableExtra("station");
        TextView tvStationName = (TextView) findViewById(R.id.tvStationName);
        TextView tvStationAddress = (TextView) findViewById(R.id.tvStationAddress);
        initViewPager();

        tvStationName.setText(chargeStation.name);
        tvStationAddress.setText(chargeStation.address);


        ImageView btnNavigation = (ImageView) findViewById(R.id.btnNavigation);
        btnNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes from the application's current coordinates to the station. When the
                // application has no address text, a fixed label is passed as the start name
                // instead.
                Util.mapNavigation(ChargeStationDetailsActivity.this, app.getCurrentLatLng(), chargeStation.getLatLng(),
                        TextUtils.isEmpty(app.getAddress())?"当前位置":app.getAddress(), chargeStation.address);
            }
        });

        final ImageView call = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.btnCall);
        // With no phone number the call button is removed from the layout and gets no listener.
        if(!TextUtils.isEmpty(chargeStation.phoneNumber)) {
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.call(ChargeStationDetailsActivity.this, chargeStation.phoneNumber);
                }
            });
        } else {
            call.setVisibility(View.GONE);
        }

        final CheckBox saveFavorite = (CheckBox) getSupportActionBar().getCustomView().findViewById(R.id.btnSaveFavorite);
        // The server fetch runs only for a logged-in user whose isFavoriteChecked flag is still
        // false; the stored FAVORITE_LIST sync time and the phone number go with the request. In
        // every other case the box is ticked from the local database alone.
        if(prefs.isLogin() && !prefs.isFavoriteChecked) {
            final DBHelper dbHelper = DBHelper.getDbHelper(ChargeStationDetailsActivity.this);
            final String syncTime = dbHelper.getLastSyncTime("FAVORITE_LIST");
            HttpClientUtil.getFavoriteList(ChargeStationDetailsActivity.this, prefs.phone, syncTime, new HttpClientUtil.ResponseListener() {
                @Override
                public void onResponse(JSONArray data) throws Exception {
                    if(data!=null) {
                        // The reply's first element carries the new sync time in syn_time and the
                        // station ids in dataList. Each id is added locally before the time is
                        // saved, so if adding an id throws, the stored sync time is not advanced.
                        JSONObject json = data.getJSONObject(0);
                        String time = json.getString("syn_time");
                        JSONArray dataList = json.getJSONArray("dataList");
                        for(int index=0;index<dataList.length();index++) {
                            int chargeStationId = dataList.getInt(index);
                            dbHelper.addFavorite(chargeStationId);
                        }
                        dbHelper.saveSyncTime("FAVORITE_LIST", time);
                        prefs.setFavoriteChecked();
                        if(DBHelper.getDbHelper(ChargeStationDetailsActivity.this).isFavorite(chargeStation.stationId)) {saveFavorite.setChecked(true);}
                    }
                }
            });
        } else if(DBHelper.getDbHelper(ChargeStationDetailsActivity.this).isFavorite(chargeStation.stationId)) {
            // This runs before the listener below is attached, so setting the box here sends no
            // server request.
            saveFavorite.setChecked(true);
        }
        // When logged in, each toggle asks the server first, and only a reply whose result is 1
        // changes the local database and shows a toast. A missing result reads as 0 through
        // optInt, so it changes nothing. When logged out, the local database is changed directly.
        saveFavorite.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A station already stored as a favourite (ticked by the server sync above)
                    // needs no add request.
                    if (DBHelper.getDbHelper(ChargeStationDetailsActivity.this).isFavorite(chargeStation.stationId)) {
                        return;
                    }
                    if(prefs.isLogin()) {
                        HttpClientUtil.addFavorite(ChargeStationDetailsActivity.this, prefs.phone, chargeStation.stationId, new HttpClientUtil.ResponseListener() {
                            @Override
                            public void onResponse(JSONArray data) throws Exception {
                                if(data != null) {
                                    int result = data.getJSONObject(0).optInt("result");
                                    if(result == 1) {
                                        DBHelper.getDbHelper(ChargeStationDetailsActivity.this).addFavorite(chargeStation.stationId);
                                        Toast.makeText(ChargeStationDetailsActivity.this, "已收藏", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    } else {
                        DBHelper.getDbHelper(ChargeStationDetailsActivity.this).addFavorite(chargeStation.stationId);
                        Toast.makeText(ChargeStationDetailsActivity.this, "已收藏", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if(prefs.isLogin()) {
                        HttpClientUtil.deleteFavorite(ChargeStationDetailsActivity.this, prefs.phone, chargeStation.stationId, new HttpClientUtil.ResponseListener() {
                            @Override
                            public void onResponse(JSONArray data) throws Exception {
                                if(data != null) {
                                    int result = data.getJSONObject(0).optInt("result");
                                    if(result == 1) {
                                        DBHelper.getDbHelper(ChargeStationDetailsActivity.this).deleteFavorite(chargeStation.stationId);
                                        Toast.makeText(ChargeStationDetailsActivity.this, "已取消收藏", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    } else {
                        DBHelper.getDbHelper(ChargeStationDetailsActivity.this).deleteFavorite(chargeStation.stationId);
                        Toast.makeText(ChargeStationDetailsActivity.this, "已取消收藏", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Refresh reruns the same request as the initial load, and each reply replaces the
        // adapter's list rather than adding to it.
        ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDeviceList();
            }
        });
        loadDeviceList();

    }

    /**
     * Fetches this station's devices and stores them through saveChargeDeviceList. In either case
     * it then reads the station's devices back from the database for display. When data is null
     * nothing is saved, and the rows already cached for the station are shown.
     */
    private void loadDeviceList() {
        HttpClientUtil.getChargeDeviceList(this, chargeStation.stationId, new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray data) throws Exception {
                if(data != null) {
                    List<ChargeDevice> list = new ArrayList<ChargeDevice>();
                    for(int index=0;index<data.length();index++) {
                        JSONObject obj = data.getJSONObject(index);
                        // ChargeDevice.convert maps one JSON object to one device; the whole list
                        // is saved after the loop.
                        list.add(ChargeDevice.convert(obj));
                    }
                    DBHelper.getDbHelper(ChargeStationDetailsActivity.this).saveChargeDeviceList(list);
                }
                updateList(DBHelper.getDbHelper(ChargeStationDetailsActivity.this).getChargeDevice(chargeStation.stationId));
            }
        });
    }

    /**
     * Builds pager items from the station's two picture strings. A string that is empty, or that
     * Util.stringtoBitmap turns into null, is skipped. If neither yields a bitmap, the bundled
     * ad_page3 drawable is added, so the adapter gets at least one item. Example: pic1 empty and
     * pic2 decodable gives a single item.
     */
    private void initViewPager() {
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        List<ViewPageItem> list = new ArrayList<>();
        Bitmap pic1 = TextUtils.isEmpty(chargeStation.pic1) ? null : Util.stringtoBitmap(chargeStation.pic1);
        if(pic1 != null) {
            list.add(new ViewPageItem(pic1, null));
        }
        Bitmap pic2 = TextUtils.isEmpty(chargeStation.pic2) ? null : Util.stringtoBitmap(chargeStation.pic2);
        if(pic2 != null) {
            list.add(new ViewPageItem(pic2, null));
        }
        if(list.size()==0) {
            list.add(new ViewPageItem(BitmapFactory.decodeResource(getResources(), R.drawable.ad_page3), null));
        }
        viewPagerAdapter = new ViewPagerAdapter(this, viewPager, (LinearLayout) findViewById(R.id.dotLayout),
                (ImageView) findViewById(R.id.singleImage), list);
    }

    /**
     * Called from every device response. The first call creates and attaches the adapter, and
     * later calls hand it the new list. The height is recomputed each time because the row count
     * may have changed.
     */
    private void updateList(List<ChargeDevice> list) {

        ListView listView = (ListView) findViewById(R.id.deviceList);
        if(deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(list);
            listView.setAdapter(deviceAdapter);
        } else {
            deviceAdapter.setDeviceList(list);
        }
        setListViewHeightBasedOnChildren(listView);
    }

    public void setListViewHeightBasedOnChildren(ListView listView) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The height is a fixed 60 scaled pixels per row times the row count; the rows are not
        // measured. Example: scaledDensity 2.0 with 3 devices gives 60 × 2.0 × 3 = 360 px, and
        // zero devices give 0. deviceAdapter must already be set, which updateList ensures before
        // calling this.
        params.height = (int) (60 * getResources().getDisplayMetrics().scaledDensity * deviceAdapter.getCount());
        listView.setLayoutParams(params);
    }

    /**
     * The three lifecycle overrides call super first and then pass the same event on to the pager
     * adapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        viewPagerAdapter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewPagerAdapter.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        viewPagerAdapter.onStop();
    }

    /**
     * Binds ChargeDevice rows to charge_device_list_item views. It keeps the list object it is
     * given, so a device changed by a reservation reply is the same object that a later bind
     * reads.
     */
    class DeviceAdapter extends BaseAdapter {

        List<ChargeDevice> deviceList;
        private LayoutInflater inflater;

        public DeviceAdapter(List<ChargeDevice> list) {
            this.deviceList = list;
            inflater = LayoutInflater.from(ChargeStationDetailsActivity.this);
        }

        public void setDeviceList(List<ChargeDevice> deviceList) {
            this.deviceList = deviceList;
            // Makes the ListView rebind every row against the new list; updateList resizes the
            // list afterwards.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public ChargeDevice getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids do not follow a device when the list is
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewItem viewItem;
            final ChargeDevice device = deviceList.get(position);
            // A fresh row is inflated and its child views cached in a ViewItem stored as the tag.
            // A recycled row reuses that holder without further lookups.
            if(convertView==null) {
                convertView = inflater.inflate(R.layout.charge_device_list_item, null);
                viewItem = new ViewItem();
                viewItem.statusView = (ImageView) convertView.findViewById(R.id.deviceStatus);
                viewItem.tvName = (TextView) convertView.findViewById(R.id.deviceName);
                viewItem.tvPowerType = (TextView) convertView.findViewById(R.id.powerType);
                viewItem.tvPower = (TextView) convertView.findViewById(R.id.tvPower);
                viewItem.tvPayRate = (TextView) convertView.findViewById(R.id.tvPayRate);
                viewItem.btnReportError = (Button) convertView.findViewById(R.id.btnReportError);
                viewItem.btnReserve = (Button) convertView.findViewById(R.id.btnReserve);
                convertView.setTag(viewItem);
            } else {
                viewItem = (ViewItem) convertView.getTag();
            }
            // Button visibility and click listeners, text fields and the status icon are set on
            // every bind, so a recycled row acts on and shows its current device.
            if(prefs.isLogin()) {
                viewItem.btnReportError.setVisibility(View.VISIBLE);
                // For a logged-in user: status 0 offers a reservation, and status 2 offers
                // cancellation only when reservePhone equals the user's phone. Any other case
                // hides the button. Example: status 2 reserved by another phone hides it.
                if(device.status == 0) {
                    viewItem.btnReserve.setVisibility(View.VISIBLE);
                    viewItem.btnReserve.setText("预约");
                } else if(device.status==2 && prefs.phone.equals(device.reservePhone)){
                    viewItem.btnReserve.setVisibility(View.VISIBLE);
                    viewItem.btnReserve.setText("取消预约");
                } else {
                    viewItem.btnReserve.setVisibility(View.GONE);
                }
                viewItem.btnReserve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The branch is chosen from device.status at click time, not at bind time.
                        // After a successful reply changes the status, the same button therefore
                        // switches between reserving and cancelling.
                        if(device.status == 0) {
                            HttpClientUtil.reserveChargeDevice(ChargeStationDetailsActivity.this, prefs.phone, device.code, new HttpClientUtil.ResponseListener() {
                                @Override
                                public void onResponse(JSONArray data) throws Exception {
                                    if(data != null) {
                                        JSONObject json = data.getJSONObject(0);
                                        int result = json.optInt("result");
                                        // Reservation replies count result 0 as success, unlike
                                        // the favourite replies, which expect 1. On success the
                                        // device becomes status 2 with this user's phone, the
                                        // row's icon and label change in place, and the device is
                                        // saved so that a later reload from the database keeps the
                                        // state. Otherwise the server's reason is shown, or a
                                        // fixed message when the reason is empty.
                                        if(result==0) {
                                            Toast.makeText(ChargeStationDetailsActivity.this, "预约成功", Toast.LENGTH_SHORT).show();
                                            device.status = 2;
                                            device.reservePhone = prefs.phone;
                                            viewItem.statusView.setImageResource(R.drawable.device_status_2);
                                            DBHelper.getDbHelper(ChargeStationDetailsActivity.this).saveChargeDevice(device);
                                            viewItem.btnReserve.setText("取消预约");
                                        } else {
                                            String reason = json.optString("reason");
                                            if(TextUtils.isEmpty(reason)) {
                                                reason = "预约失败,请稍候重试";
                                            }
                                            Toast.makeText(ChargeStationDetailsActivity.this, reason, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        } else if(device.status == 2){
                            HttpClientUtil.cancelReserve(ChargeStationDetailsActivity.this, prefs.phone, device.code, new HttpClientUtil.ResponseListener() {
                                @Override
                                public void onResponse(JSONArray data) throws Exception {
                                    if(data != null) {
                                        JSONObject json = data.getJSONObject(0);
                                        int result = json.optInt("result");
                                        // Mirrors the reservation path. Success returns the device
                                        // to status 0 with an empty reservePhone, resets the icon
                                        // and label, and saves the device.
                                        if(result==0) {
                                            Toast.makeText(ChargeStationDetailsActivity.this, "取消预约成功", Toast.LENGTH_SHORT).show();
                                            device.status = 0;
                                            device.reservePhone = "";
                                            viewItem.statusView.setImageResource(R.drawable.device_status_0);
                                            DBHelper.getDbHelper(ChargeStationDetailsActivity.this).saveChargeDevice(device);
                                            viewItem.btnReserve.setText("预约");
                                        } else {
                                            String reason = json.optString("reason");
                                            if(TextUtils.isEmpty(reason)) {
                                                reason = "取消预约失败,请稍候重试";
                                            }
                                            Toast.makeText(ChargeStationDetailsActivity.this, reason, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                viewItem.btnReportError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The report screen receives the user's phone and the device code as
                        // extras.
                        Intent i = new Intent(ChargeStationDetailsActivity.this, ReportErrorActivity.class);
                        i.putExtra("phone", prefs.phone);
                        i.putExtra("code", device.code);
                        startActivity(i);
                    }
                });
            } else {
                // Logged-out users see neither action, and this branch attaches no listeners.
                viewItem.btnReserve.setVisibility(View.GONE);
                viewItem.btnReportError.setVisibility(View.GONE);
            }
            viewItem.tvName.setText(device.code);
            viewItem.tvPayRate.setText(device.payRate);
            // powerType 0 selects one label; every other value selects the other.
            viewItem.tvPowerType.setText(device.powerType == 0 ? "交流" : "直流");
            viewItem.tvPower.setText(device.power);
            int resId;
            // Statuses 0, 1 and 2 map to their own icons. Any other status uses the
            // device_status_3 icon and also hides the report button, overriding the visibility set
            // above even for logged-in users.
            if(device.status == 0) {resId = R.drawable.device_status_0;}
            else if(device.status == 1) {resId = R.drawable.device_status_1;}
            else if(device.status == 2) {resId = R.drawable.device_status_2;}
            else {resId = R.drawable.device_status_3;viewItem.btnReportError.setVisibility(View.GONE);}
            viewItem.statusView.setImageResource(resId);

            return convertView;
        }

        /**
         * Holds one row's child views so that rebinding a recycled row needs no findViewById
         * calls.
         */
        class ViewItem {
            ImageView statusView;
            TextView tvName;
            TextView tvPowerType;
            TextView tvPower;
            TextView tvPayRate;
            Button btnReportError;
            Button btnReserve;
        }
    }

}
