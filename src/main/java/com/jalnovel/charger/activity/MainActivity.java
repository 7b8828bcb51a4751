/*
 * Hosts the four-tab main screen, keeps the app's current location and city up to date, and routes
 * between tabs after login and pay-password setup. Location fixes arrive through
 * BDLocationListenerImpl, start a reverse geocode, and onGetReverseGeoCodeResult stores the
 * address and city on the application and pushes the selected city to the home tab. Child screens
 * for login and password are started for a result, and onActivityResult picks the tab to show
 * through showCurrentTab. The charge bundle and the message dot on the last tab are shared with
 * the fragments through public methods.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.jalnovel.charger.ChargeApplication;
import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Constants;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.SoftwareUpdater;
import com.jalnovel.charger.common.SystemMessage;
import com.jalnovel.charger.fragment.ChargeCenterFragment;
import com.jalnovel.charger.fragment.HomeFragment;
import com.jalnovel.charger.fragment.MyAccountFragment;
import com.jalnovel.charger.fragment.MyFragmentTabHost;
import com.jalnovel.charger.fragment.ScanBarCodeFragment;
import com.jalnovel.charger.map.MapUtil;
import com.jalnovel.charger.widget.dialog.CustomLoadingDialog;

import java.util.List;

/**
 * 首页
 */
public class MainActivity extends AppCompatActivity implements OnGetGeoCoderResultListener {

    private MyFragmentTabHost mTabHost;
    private LayoutInflater layoutInflater;
    /**
     * Parallel to mImageViewArray and indexed like MyFragmentTabHost.TAG_IDS, so the three must
     * stay in the same order.
     */
    private Class fragmentArray[] = {HomeFragment.class, ScanBarCodeFragment.class, ChargeCenterFragment.class, MyAccountFragment.class};
    private int mImageViewArray[] = {R.drawable.tab_home_btn, R.drawable.tab_scan_barcode_btn,
            R.drawable.tab_charge_history_btn, R.drawable.tab_selfinfo_btn};
    private GeoCoder geocoder;
    private LocationClient mLocClient;
    /**
     * Request codes that let onActivityResult tell the login and set-password results apart.
     */
    private static int LOGIN_REQUEST = 8888;
    private static int SET_PASSWORD = 8889;
    ChargeApplication app;
    ImageView dotView;
    CustomLoadingDialog loadingDialog;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Lets the first null location be consumed once, as described in the listener.
     */
    boolean isFirst = true;
    /**
     * Shared with the charge center tab: filled by showChargeCenter, read through getChargeBundle
     * and emptied by resetChargeBundle.
     */
    Bundle chargeBundle = new Bundle();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (ChargeApplication) getApplication();
        geocoder = GeoCoder.newInstance();
        geocoder.setOnGetGeoCodeResultListener(this);
        initView();
        // The listener is created before start is called, so the first fix already reaches it.
        mLocClient = MapUtil.createLocationClient(this, new BDLocationListenerImpl(), 10 * 1000);
        mLocClient.start();
        // If no located city has arrived after 2000 ms, a fixed default is set as the selected
        // city, not as the located one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(app.getCity())) {
                    setCity("无锡", true);
                }
            }
        }, 2000);

        // The ad screen is opened on top only when the launching intent asks for it.
        boolean showAd = getIntent().getBooleanExtra("showAd", false);
        if (showAd) {
            Intent i = new Intent(this, AdActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //每次启动时检测是否需要更新
        new SoftwareUpdater(this).checkUpdate();
    }

    /**
     * 初始化view
     */
    private void initView() {
        loadingDialog = new CustomLoadingDialog(this);
        // The dialog shown here is dismissed at the end of initView, and dismissed again on the
        // first non-null location fix.
        loadingDialog.show();
        layoutInflater = LayoutInflater.from(this);
        mTabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        int count = fragmentArray.length;
        for (int i = 0; i < count; i++) {
            View view = getTabItemView(i);
            // Each tab is keyed by the TAG_IDS entry at the same index, which is also the tag
            // later used with findFragmentByTag and setCurrentTabByTag.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(MyFragmentTabHost.TAG_IDS[i]).setIndicator(view);
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_background);
        }
        mTabHost.setActivity(this);
        // Messages are loaded only for a logged-in user, and the new-message count decides whether
        // the dot is shown.
        if (new Preferences(this).isLogin()) {
            app.loadSystemMessage(this, new ChargeApplication.SystemMessageListResponse() {
                @Override
                public void onData(List<SystemMessage> list, int newMessageCount) {
                    if (newMessageCount != 0) {
                        dotView.setVisibility(View.VISIBLE);
                    } else {
                        dotView.setVisibility(View.GONE);
                    }
                }
            });
        }
        loadingDialog.dismiss();
    }

    /**
     * 获取tab view
     */
    private View getTabItemView(int index) {
        View view = layoutInflater.inflate(R.layout.tab_item_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(mImageViewArray[index]);
        TextView textView = (TextView) view.findViewById(R.id.textview);
        textView.setText(MyFragmentTabHost.TAG_IDS[index]);
        // Only the last tab's view supplies the dot, so dotView is set once initView has run.
        if (index == fragmentArray.length - 1) {
            dotView = (ImageView) view.findViewById(R.id.dotView);
        }
        return view;
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On a null or failed result, the address and located city are stored as empty strings.
        String address="";
        String city = "";
        if (result != null) {
            if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                city = result.getAddressDetail().city;
                address = result.getAddress();
            }
        }
        app.setAddress(address);
        setCity(city, false);
    }

    /**
     * 维护选定和真实定位的城市
     */
    private void setCity(String city, boolean manual) {
        // A manual choice updates only the selected city and a located one only the real city;
        // either way the home tab is shown the selected city.
        if (manual) {
            app.setSelectedCity(city);
        } else {
            app.setCity(city);
        }
        HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(MyFragmentTabHost.TAG_IDS[0]);
        // The home fragment is absent until its tab has been created, and is then skipped.
        if (homeFragment != null) {
            homeFragment.setCity(app.getSelectedCity());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates are stopped and the geocoder released so no callbacks arrive after
        // destroy.
        mLocClient.stop();
        geocoder.destroy();
    }

    //位置监听
    private class BDLocationListenerImpl implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null location (the first one, or a failed fix later) is ignored. A location
            // dismisses the dialog, is stored and broadcast, and starts a reverse geocode.
            if (location == null && isFirst) {
                isFirst = false;
            } else if (location != null) {
                loadingDialog.dismiss();
                app.setCurrentLocation(location);
                Intent i = new Intent(Constants.getLocationBroatcast(MainActivity.this));
                sendBroadcast(i);

                LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());
                // 反Geo搜索
                geocoder.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
            }
        }
    }

    //启动扫码
    public void startBarcodeScan() {
        HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(MyFragmentTabHost.TAG_IDS[0]);
        // The scan is delegated to the home tab's fragment, found by the first tag.
        homeFragment.startBarcodeScan();
    }

    //启动登录
    public void startLogin(String tabId) {
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("tag", tabId);
        startActivityForResult(i, LOGIN_REQUEST);
    }

    //启动去设置密码
    public void startSetPayPassword(String tag){
        Intent i = new Intent(this,SetPasswordActivity.class);
        i.putExtra("tag",tag);
        startActivityForResult(i, SET_PASSWORD);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login, messages are reloaded unless the tag is TAG_IDS[3], and then
        // either the pay-password screen is opened with the same tag or that tag's tab is shown; a
        // cancelled login goes to the home tab.
        if (requestCode == LOGIN_REQUEST) {
            if (resultCode == RESULT_OK) {
                String tag = data.getStringExtra("tag");
                if (!MyFragmentTabHost.TAG_IDS[3].equals(tag)) {
                    app.loadSystemMessage(null, new ChargeApplication.SystemMessageListResponse() {
                        @Override
                        public void onData(List<SystemMessage> list, int newMessageCount) {
                            if (newMessageCount != 0) {
                                dotView.setVisibility(View.VISIBLE);
                            } else {
                                dotView.setVisibility(View.GONE);
                            }
                        }
                    });

                }

                Preferences prefs = new Preferences(this);
                if(prefs.needSetPayPassword()){
                    startSetPayPassword(tag);
                }else{
                    showCurrentTab(tag);
                }
            } else {
                showCurrentTab(MyFragmentTabHost.TAG_IDS[0]);
            }
        }else if(SET_PASSWORD == requestCode){
            if (resultCode == RESULT_OK) {
                String tag = data.getStringExtra("tag");
                showCurrentTab(tag);
            } else {
                showCurrentTab(MyFragmentTabHost.TAG_IDS[0]);
            }
        }else if (mTabHost.getCurrentTab() == 1) {
            showCurrentTab(MyFragmentTabHost.TAG_IDS[0]);
        }
    }

    //改变tab页
    private void showCurrentTab(String tag) {
        // TAG_IDS[4] has no tab, since only four fragments are added, so it opens RechargeActivity
        // instead.
        if(MyFragmentTabHost.TAG_IDS[4].equals(tag)){
            Intent i = new Intent(this, RechargeActivity.class);
            startActivity(i);
        }else  if(mTabHost.getCurrentTabTag().equals(tag) && !MyFragmentTabHost.TAG_IDS[0].equals(tag)){
            mTabHost.onTabChanged(tag);
        }else{
            mTabHost.setCurrentTabByTag(tag);
        }

    }

    //显示首页
    public void showHome() {
        showCurrentTab(MyFragmentTabHost.TAG_IDS[0]);
        // Going home also hides the message dot.
        dotView.setVisibility(View.GONE);
    }

    //显示充电中心，并将数据放到bundle里
    public void showChargeCenter(String code, float unitPrice,float expectTime, float expectAmount) {
        // Putting values replaces those from any earlier call before the charge center tab is
        // shown.
        chargeBundle.putString("code", code);
        chargeBundle.putFloat("unitPrice", unitPrice);
        chargeBundle.putFloat("expectTime", expectTime);
        chargeBundle.putFloat("expectAmount", expectAmount);
        showCurrentTab(MyFragmentTabHost.TAG_IDS[2]);
    }

    //提供给界面获取bundle的方法
    public Bundle getChargeBundle() {
        return chargeBundle;
    }

    //提供给重置chargeBundle的方法
    public void resetChargeBundle(){
        chargeBundle.clear();
    }

    //显示消息小圆点
    public void showMessageDot(final boolean isVisible){
        // The visibility is compared now but changed 200 ms later, and only when it differs from
        // the requested state.
        if(isVisible != (dotView.getVisibility() == View.VISIBLE)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible) {
                                dotView.setVisibility(View.VISIBLE);
                            } else {
                                dotView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }, 200);

        }
    }

}
