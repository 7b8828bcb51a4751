/*
 * Shows the charging stations of the app's selected city as clustered markers on a Baidu map and
 * centres the map on the user's position. onCreate sets up the map, a location client and the
 * click handlers, then loads the stations through createMarks. Both the map-loaded callback and
 * the relocate button lead to a location request. setCurrentLocation reads the application's
 * cached position and starts the client when none is cached. The manual flag is shared by the
 * relocate button, setCurrentLocation and the listener: while it is set, the next fix stops the
 * client and closes the loading dialog. Tapping a marker opens a station popup with a navigation
 * button, and tapping the map closes it.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.clusterutil.clustering.ClusterManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.jalnovel.charger.ChargeApplication;
import com.jalnovel.charger.R;
import com.jalnovel.charger.common.ChargeStation;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.map.ChargeStationClusterItem;
import com.jalnovel.charger.map.MapUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;
import com.jalnovel.charger.widget.dialog.CustomLoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends CustomAppCompatActivity {

    private MapView mapView;
    private LocationClient mLocClient;
    /**
     * Created in createMarks at the end of onCreate; the marker click listener and
     * setCurrentLocation both use it, so they rely on onCreate having finished.
     */
    private ClusterManager<ChargeStationClusterItem> mClusterManager;
    private ImageView btnRelocacate;
    private LayoutInflater layoutInflater;
    ChargeApplication app;
    /**
     * Set each time this activity starts the location client; only while it is true does the
     * listener stop the client and dismiss the loading dialog.
     */
    private boolean manual = false;
    /**
     * Shown while stations load and again while a relocate request is pending; the station
     * callback or the location listener dismisses it.
     */
    private CustomLoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is shown before the layout is set so that it covers the whole station load;
        // createMarks dismisses it once the data arrives.
        loadingDialog = new CustomLoadingDialog(this, getString(R.string.in_locate_process));
        loadingDialog.show();
        setContentView(R.layout.activity_map);
        layoutInflater = LayoutInflater.from(this);
        app = (ChargeApplication) getApplication();
        setActionBarTitle(R.string.title_activity_map);

        // The client is only created here; it is started later, either by setCurrentLocation when
        // no position is cached or by the relocate button.
        mLocClient = MapUtil.createLocationClient(this, new BDLocationListenerImpl(), 5000);
        mapView = (MapView) findViewById(R.id.bmapview);
        mapView.getMap().setMyLocationEnabled(true);
        // Normal mode with direction enabled and no custom marker icon, so the default location
        // marker is drawn.
        mapView.getMap().setMyLocationConfigeration(
                new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
        // Zoom 18 is set before any position is known; the later newLatLng update only moves the
        // centre, so this close zoom is kept.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18);
        mapView.getMap().setMapStatus(msu);

        mapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Positioning waits until the map has loaded; passing true lets a missing cached
                // position start a location request.
                setCurrentLocation(true);
            }
        });
        btnRelocacate = (ImageView) findViewById(R.id.btnRelocacate);
        btnRelocacate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before start so that the listener stops the client after the
                // first fix rather than leaving it running.
                manual = true;
                mLocClient.start();
                loadingDialog.setTextVisible(true);
                loadingDialog.show();
            }
        });
        mapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The cluster manager maps the tapped map marker back to its station item.
                ChargeStationClusterItem item = mClusterManager.getMarker(marker);

                View popupView = initPopupView(item.getChargeStation());
                //定义用于显示该InfoWindow的坐标点
                LatLng ll = marker.getPosition();
                //创建InfoWindow
                InfoWindow mInfoWindow = new InfoWindow(popupView, ll, 0);
                mapView.getMap().showInfoWindow(mInfoWindow);
                // Returning true consumes the click after the popup is shown.
                return true;
            }
        });
        mapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Any tap on the map outside a marker closes the open popup.
                mapView.getMap().hideInfoWindow();
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        createMarks();
    }

    private void createMarks() {
        // The manager is registered as the status-change listener so that it re-clusters the
        // markers as the map is panned or zoomed.
        mClusterManager = new ClusterManager<>(this, mapView.getMap());
        mapView.getMap().setOnMapStatusChangeListener(mClusterManager);
        // The station list is loaded for the city selected in the application, and each station is
        // wrapped in a cluster item. The loading dialog shown in onCreate is closed here.
        app.loadStationList(this, app.getSelectedCity(), new ChargeApplication.StationListResponse() {
            @Override
            public void onData(List<ChargeStation> stationList) {
                List<ChargeStationClusterItem> items = new ArrayList<>();
                for (ChargeStation station : stationList) {
                    items.add(new ChargeStationClusterItem(station));
                }
                mClusterManager.addItems(items);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Inflates a fresh popup on each marker tap and fills it from the station. The distance uses
     * the map's current location data, which is null before a fix, so Util.calculationDistance can
     * receive a null start point. The picture is the station's pic1 string decoded by Util, or a
     * default icon when that string is empty.
     */
    private View initPopupView(final ChargeStation station) {
        View popupView = layoutInflater.inflate(R.layout.popup_layout, null);
        ImageView iconView = (ImageView)popupView.findViewById(R.id.station_image);
        TextView tvName = (TextView) popupView.findViewById(R.id.tvStationName);
        TextView tvAddress = (TextView) popupView.findViewById(R.id.tvStationAddress);
        TextView tvJLCount = (TextView) popupView.findViewById(R.id.tvJLCount);
        TextView tvZLCount = (TextView) popupView.findViewById(R.id.tvZLCount);
        TextView tvDistance = (TextView) popupView.findViewById(R.id.tvDistance);
        ImageView btnNavigation = (ImageView) popupView.findViewById(R.id.btnNavigation);
        btnNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start label falls back to a fixed current-location text when the application
                // holds no address.
                startNavigation(station.getLatLng(), TextUtils.isEmpty(app.getAddress()) ? "当前位置" : app.getAddress(), station.address);
                mapView.getMap().hideInfoWindow();
            }
        });
        tvName.setText(station.name);
        tvAddress.setText(station.address);
        tvJLCount.setText(String.valueOf(station.getJLCount()));
        tvZLCount.setText(String.valueOf(station.getZLCount()));
        MyLocationData locationData = mapView.getMap().getLocationData();
        LatLng currentLatlng = null;
        if (locationData != null) {
            currentLatlng = new LatLng(locationData.latitude, locationData.longitude);
        }
        tvDistance.setText(Util.calculationDistance(currentLatlng, station.latitude, station.longitude));
        if(!TextUtils.isEmpty(station.pic1)) {
            iconView.setImageBitmap(Util.stringtoBitmap(station.pic1));
        } else {
            iconView.setImageResource(R.drawable.icon_default_station);
        }
        return popupView;
    }

    /**
     * The start point comes from the map's location data, which only setCurrentLocation fills.
     * Without that data a toast asks the user to retry instead of starting navigation.
     */
    private void startNavigation(LatLng latLng, String startName, String endName) {
        if (mapView.getMap().getLocationData() != null) {
            // 构建导航参数
            LatLng p1 = new LatLng(mapView.getMap().getLocationData().latitude, mapView.getMap().getLocationData().longitude);
            Util.mapNavigation(MapActivity.this, p1, latLng, startName, endName);
        } else {
            Toast.makeText(MapActivity.this, "无法获取当前位置,请稍候重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the app's cached position, not a fresh fix. With no cache, requestIfMissing decides whether
     * to request one; the listener passes false so a missing position cannot restart the client in
     * a loop.
     */
    private void setCurrentLocation(boolean requestIfMissing) {
        LatLng location = app.getCurrentLatLng();
        if (location == null) {
            if (requestIfMissing) {
                manual = true;
                mLocClient.start();
            }
        } else {
            // 显示定位图标
            MyLocationData locData = new MyLocationData.Builder()
                    .direction(100)
                    .latitude(location.latitude)
                    .longitude(location.longitude)
                    .build();
            mapView.getMap().setMyLocationData(locData);
            LatLng ll = new LatLng(location.latitude,
                    location.longitude);
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
            mapView.getMap().animateMapStatus(u);
            // A cluster pass runs after the move so that the markers reflect the items added so
            // far.
            mClusterManager.cluster();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView lifecycle calls are forwarded as the Baidu MapView requires.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Location updates stop and the map view is destroyed before super.onDestroy and then
        // dropped.
        mLocClient.stop();
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    /**
     * Receives fixes from mLocClient. The BDLocation argument is not read here; setCurrentLocation
     * takes the position from the application cache.
     */
    private class BDLocationListenerImpl implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A fix that arrives while manual is set ends that request: the client is stopped and
            // the dialog is closed before the map is updated.
            if(manual) {
                manual=false;
                mLocClient.stop();
                loadingDialog.dismiss();
            }
            setCurrentLocation(false);
        }
    }
}
