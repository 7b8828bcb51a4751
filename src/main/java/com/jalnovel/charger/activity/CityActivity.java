/*
 * Offers three ways to choose a city: the located city from ChargeApplication, one clickable row
 * per name in the DBHelper search history, and a ListView filled from DBHelper's city list. Every
 * change in the search box refills that list through showCities. Each choice goes through select,
 * which returns the name with RESULT_OK and closes the screen.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.charger.ChargeApplication;
import com.jalnovel.charger.R;
import com.jalnovel.charger.common.City;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a city: the located one, a recent one or one from the (searchable) list. The name goes
 * back under "city"; HomeFragment stores it in the recent cities.
 */
public class CityActivity extends CustomAppCompatActivity {

    private DBHelper dbHelper;
    /**
     * The cities currently listed; showCities replaces it with the full list for an empty key and
     * hands it to DBHelper for a search key.
     */
    private List<City> cities = new ArrayList<City>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);
        setActionBarTitle(R.string.title_activity_city);
        dbHelper = DBHelper.getDbHelper(this);

        TextView tvLocatedCity = (TextView) findViewById(R.id.tvLocatedCity);
        String located = ((ChargeApplication) getApplication()).getCity();
        // Without a located city the row only shows a notice and gets no click handler.
        if (TextUtils.isEmpty(located)) {
            tvLocatedCity.setText(R.string.city_not_located);
        } else {
            tvLocatedCity.setText(getString(R.string.city_located, located));
            setSelectOnClick(tvLocatedCity, located);
        }

        LinearLayout recentCityLayout = (LinearLayout) findViewById(R.id.recentCityLayout);
        for (String name : dbHelper.getSearchCityHistory()) {
            TextView tv = new TextView(this);
            // Padding is given in raw pixels, not dp.
            tv.setPadding(24, 16, 24, 16);
            tv.setText(name);
            setSelectOnClick(tv, name);
            recentCityLayout.addView(tv);
        }

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView lvCity = (ListView) findViewById(R.id.lvCity);
        lvCity.setAdapter(adapter);
        lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds only names in list order, so the clicked position gives the
                // name directly.
                select(adapter.getItem(position));
            }
        });

        EditText etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a key of only spaces shows the full list again.
                showCities(s.toString().trim());
            }
        });
        // Fills the list once before any typing.
        showCities("");
    }

    /**
     * An empty key reloads the whole list from DBHelper; any other key hands the current list and
     * the key to getResultCityList and then reads that same list back. Either way the adapter is
     * cleared and refilled with the names in order.
     */
    private void showCities(String key) {
        if (TextUtils.isEmpty(key)) {
            cities = dbHelper.getCityList();
        } else {
            dbHelper.getResultCityList(cities, key);
        }
        adapter.clear();
        for (City city : cities) {
            adapter.add(city.name);
        }
    }

    /**
     * Each view's listener captures its own name, so the located row and every recent row select
     * what they display.
     */
    private void setSelectOnClick(View view, final String city) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(city);
            }
        });
    }

    private void select(String city) {
        Intent data = new Intent();
        data.putExtra("city", city);
        setResult(RESULT_OK, data);
        finish();
    }
}
