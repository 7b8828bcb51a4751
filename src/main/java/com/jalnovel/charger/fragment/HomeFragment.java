/*
 * Builds the home screen: city label, date line, shortcut tiles and an advertisement pager. Each
 * tile either opens an activity directly or, for scanning and recharging, first requires login and
 * a pay password through MainActivity. Scanning leads into a chain of results handled in
 * onActivityResult: the scan result starts StartChargeActivity, whose result is passed to
 * MainActivity.showChargeCenter. The ad pager starts empty and is filled from the local database
 * after an incremental sync with the server; the fragment's pause, resume and stop calls are
 * relayed to the pager adapter.
 */
package com.jalnovel.charger.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovel.charger.ChargeApplication;
import com.jalnovel.charger.R;
import com.jalnovel.charger.activity.ChargeStationActivity;
import com.jalnovel.charger.activity.CityActivity;
import com.jalnovel.charger.activity.MainActivity;
import com.jalnovel.charger.activity.MapActivity;
import com.jalnovel.charger.activity.RechargeActivity;
import com.jalnovel.charger.activity.ScancodeActivity;
import com.jalnovel.charger.activity.StartChargeActivity;
import com.jalnovel.charger.adapter.ViewPageItem;
import com.jalnovel.charger.adapter.ViewPagerAdapter;
import com.jalnovel.charger.common.Advertisements;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.dialog.CustomLoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * Request codes that onActivityResult uses to tell the city picker, scanner and charge-start
     * results apart.
     */
    private static final int CITY_REQUEST = 10000;
    private static final int BARCODE_REQUEST = 9999;
    private static final int CHARGE_REQUEST = 10001;
    private TextView tvCity;
    private LinearLayout cityLayout;
    private TextView tvWeather;
    private LinearLayout barcodeLayout;
    private LinearLayout powerStationLayout;
    private LinearLayout rechargeLayout;
    private LinearLayout callLayout;
    private ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    private LinearLayout mapLayout;
    private LinearLayout feedbackLayout;

    CustomLoadingDialog loadingDialog;
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    public HomeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        tvCity = (TextView) view.findViewById(R.id.tvCity);
        // The label starts with the city held by the application object, which onActivityResult
        // updates when a new city is picked.
        tvCity.setText(((ChargeApplication)getActivity().getApplication()).getSelectedCity());
        cityLayout = (LinearLayout) view.findViewById(R.id.cityLayout);
        cityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CityActivity.class);
                startActivityForResult(i, CITY_REQUEST);
            }
        });
        tvWeather = (TextView) view.findViewById(R.id.tvWeather);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFm = new SimpleDateFormat("EEEE");
        // Two lines, the date as yyyy-MM-dd and then the full weekday name, both in the device's
        // default locale.
        String dateString = sdf.format(date) + "\n" + dateFm.format(date);
        tvWeather.setText(dateString);
        addCallFunction(view);
        mapLayout = (LinearLayout) view.findViewById(R.id.mapLayout);
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadingDialog is only created further down in onCreateView, which is fine
                // because a click can only come after that method returns.
                loadingDialog.show();
                Intent i = new Intent(getActivity(), MapActivity.class);
                startActivity(i);
                loadingDialog.dismiss();
            }
        });

        barcodeLayout = (LinearLayout) view.findViewById(R.id.barcodeLayout);
        barcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences prefs = new Preferences(getActivity());
                // Login comes first, then a pay password, and only then the scanner. The tab id at
                // index 1 is passed along to the login or password flow.
                if( !prefs.isLogin() ) {
                    ((MainActivity)getActivity()).startLogin(MyFragmentTabHost.TAG_IDS[1]);
                } else {
                    if (prefs.needSetPayPassword()) {
                        ((MainActivity) getActivity()).startSetPayPassword(MyFragmentTabHost.TAG_IDS[1]);
                    } else {
                        startBarcodeScan();
                    }
                }
            }
        });
        setIconColor(view, getResources().getColor(R.color.colorAccent));

        powerStationLayout = (LinearLayout) view.findViewById(R.id.powerStationLayout);
        powerStationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ChargeStationActivity.class);
                // Type 0 is passed as an extra to the station list.
                i.putExtra("type", 0);
                startActivity(i);
            }
        });
        rechargeLayout = (LinearLayout) view.findViewById(R.id.rechargeLayout);
        rechargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences prefs = new Preferences(getActivity());
                // The same login and pay-password gate as scanning, but passing the tab id at
                // index 4.
                if( !prefs.isLogin() ) {
                    ((MainActivity)getActivity()).startLogin(MyFragmentTabHost.TAG_IDS[4]);
                } else {
                    if (prefs.needSetPayPassword()) {
                        ((MainActivity) getActivity()).startSetPayPassword(MyFragmentTabHost.TAG_IDS[4]);
                    } else {
                        Intent i = new Intent(getActivity(), RechargeActivity.class);
                        getActivity().startActivity(i);
                    }
                }
            }
        });
        loadingDialog = new CustomLoadingDialog(getActivity());

        initViewPager(view);
        return view;
    }

    private void initViewPager(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        List<ViewPageItem> tempItems = new ArrayList<>();

        // The adapter is given an empty list first, so the pager exists before the network answer
        // arrives.
        viewPagerAdapter = new ViewPagerAdapter(getActivity(), viewPager, (LinearLayout) view.findViewById(R.id.dotLayout),
                (ImageView) view.findViewById(R.id.singleImage), tempItems);
        final DBHelper dbHelper = DBHelper.getDbHelper(getActivity());
        // The last stored sync time is sent with the request, so the server can reply with only
        // what changed since then.
        String syncTime = dbHelper.getLastSyncTime("ADVERTISEMENTS");
        HttpClientUtil.getAdvertisements(getActivity(), syncTime, new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray data) throws Exception {
                if (data != null) {
                    JSONObject json = data.getJSONObject(0);
                    // The reply holds new or changed ads in dataList and ids to remove in
                    // deleteList. The new sync time is stored only after both are applied to the
                    // database.
                    String syncTime = json.getString("syn_time");
                    JSONArray dataList = json.getJSONArray("dataList");
                    List<Advertisements> list = new ArrayList<Advertisements>();
                    for( int i = 0; i < dataList.length(); i++ ) {
                        JSONObject obj = dataList.getJSONObject(i);
                        Advertisements ads = Advertisements.convert(obj);
                        list.add(ads);
                    }
                    dbHelper.saveAdsList(list);
                    JSONArray deleteList = json.getJSONArray("deleteList");
                    dbHelper.deleteAds(deleteList);
                    dbHelper.saveSyncTime("ADVERTISEMENTS", syncTime);
                }
                // This runs even when the request returned no data, so cached ads from earlier
                // syncs are still shown.
                List<Advertisements> list = dbHelper.getAdsList();
                List<ViewPageItem> items = new ArrayList<>();
                for( Advertisements ads : list ) {
                    items.add(new ViewPageItem(ads.picture, ads.url));
                }
                // An empty result leaves the adapter's current items in place.
                if( items.size() != 0 ) {
                    viewPagerAdapter.setItems(items);
                }
            }
        });
    }

    private void setIconColor(View view, int color) {
    }

    private void addCallFunction(View view) {
        callLayout = (LinearLayout) view.findViewById(R.id.callLayout);
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the number stored in the call_number string resource.
                Util.call(getActivity(), getString(R.string.call_number));
            }
        });
        return;
    }

    public void setCity(String city) {
        // tvCity is null until onCreateView has run, so the call is ignored before then.
        if (tvCity != null) {
            tvCity.setText(city);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == BARCODE_REQUEST && resultCode == Activity.RESULT_OK) {
            // A manual entry opens StartChargeActivity with no code, for the user to type one;
            // otherwise the scanned barcode is passed as "code".
            boolean manual = data.getBooleanExtra("manual", false);
            if( !manual ) {
                Intent i = new Intent(getActivity(), StartChargeActivity.class);
                i.putExtra("code", data.getStringExtra("barcode"));
                startActivityForResult(i, CHARGE_REQUEST);
            } else {
                Intent i = new Intent(getActivity(), StartChargeActivity.class);
                startActivityForResult(i, CHARGE_REQUEST);
            }
        } else if( requestCode == CITY_REQUEST && resultCode == Activity.RESULT_OK ) {
            // A null result is ignored. A non-empty city is saved to search history, to the
            // application's selected city and to the label, in that order.
            if (data == null) {
                return;
            }

            String city = data.getStringExtra("city");
            if (!TextUtils.isEmpty(city)) {
                DBHelper.getDbHelper(getActivity()).saveSearchCity(city);
                ((ChargeApplication) getActivity().getApplication()).setSelectedCity(city);
                setCity(city);
            }
        } else if( requestCode == CHARGE_REQUEST && resultCode == Activity.RESULT_OK ) {
            ((MainActivity)getActivity()).showChargeCenter(data.getStringExtra("code"),
                    data.getFloatExtra("unitPrice", 0), data.getFloatExtra("expectTime", 0), data.getFloatExtra("expectAmount", 0));
        }
    }

    public void startBarcodeScan() {
        Intent i = new Intent(getActivity(), ScancodeActivity.class);
        startActivityForResult(i, BARCODE_REQUEST);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lifecycle calls are relayed to the pager adapter; the null check covers the time before
        // onCreateView has built it.
        if (viewPagerAdapter != null) {
            viewPagerAdapter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewPagerAdapter != null) {
            viewPagerAdapter.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (viewPagerAdapter != null) {
            viewPagerAdapter.onStop();
        }
    }
}
