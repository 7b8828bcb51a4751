/*
 * Builds a search screen from three sources: an input box with a button in the action bar, a
 * history list read from DBHelper, and a fixed keyword list from the string-array resources. Each
 * row carries its keyword as its view tag and uses this activity as its click listener. Typing a
 * keyword and pressing the button, or tapping a row, records the keyword with
 * DBHelper.addSearchKeyword and then opens ChargeStationActivity through search(). onCreate must
 * compute the pixel margins before building either list, because createItemView reads them.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import java.util.List;

public class SearchActivity extends CustomAppCompatActivity implements View.OnClickListener {
    EditText etSearchField;
    /**
     * Left text padding and splitter indent in pixels, scaled from 16 sp in onCreate; it is zero
     * until then.
     */
    int leftMargin;
    /**
     * Top and bottom row padding in pixels, scaled from 10 sp in onCreate.
     */
    int margin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        setActionBarTitle(R.layout.search_header_layout, -1);

        // The action bar's custom view exists only after setActionBarTitle has installed the
        // header layout, so these lookups must come after that call.
        etSearchField = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.etSearchField);
        Button button = (Button) getSupportActionBar().getCustomView().findViewById(R.id.btnSearch);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = etSearchField.getText().toString();
                // An empty box shows a toast and returns early, so nothing is stored and no search
                // starts.
                if (TextUtils.isEmpty(keyword)) {
                    Toast.makeText(SearchActivity.this,"搜索内容不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                DBHelper.getDbHelper(SearchActivity.this).addSearchKeyword(keyword);
                search(keyword);
            }
        });

        // With scaledDensity 2.0, margin becomes 20 px and leftMargin 32 px; the int cast drops
        // any fraction.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        margin = (int)(10 * dm.scaledDensity);
        leftMargin = (int) (16 * dm.scaledDensity);

        // History is read only once, here, so keywords saved while this screen is open do not show
        // up until the activity is created again.
        createHistoryList();
        createSearchList();
    }

    private void createSearchList() {
        String[] keywords = getResources().getStringArray(R.array.searchKeywords);
        LinearLayout searchKeywordLayout = (LinearLayout) findViewById(R.id.searchKeywordLayout);
        for (String keyword : keywords) {
            searchKeywordLayout.addView(createItemView(keyword));
        }
    }

    private void createHistoryList() {
        List<String> keywords = DBHelper.getDbHelper(this).getSearchKeywords();
        // With no saved keywords the history layout's visibility is left as the layout file sets
        // it.
        if (keywords.size() > 0) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.historyLayout);
            layout.setVisibility(View.VISIBLE);
            for (String keyword : keywords) {
                layout.addView(createItemView(keyword));
            }
        }
    }

    /**
     * Each row is a vertical LinearLayout holding a clickable TextView with the keyword and, under
     * it, a grey line indented by leftMargin.
     */
    private LinearLayout createItemView(String keyword) {
        LinearLayout itemView = new LinearLayout(this);
        itemView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(params);

        TextView textView = new TextView(this);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setText(keyword);
        textView.setLayoutParams(textParams);
        textView.setTextSize(16);
        textView.setPadding(leftMargin, margin, 0, margin);
        // The tag is the only place onClick finds the keyword, so every row view must keep it.
        textView.setTag(keyword);
        textView.setOnClickListener(this);
        itemView.addView(textView);

        LinearLayout splitter = new LinearLayout(this);
        // The splitter height of 2 is in raw pixels and does not scale with density.
        LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        splitParams.setMargins(leftMargin, 0, 0, 0);
        splitter.setLayoutParams(splitParams);
        splitter.setBackgroundColor(getResources().getColor(R.color.colorGrey));
        itemView.addView(splitter);

        return itemView;
    }

    private void search(String keyword) {
        Intent intent = new Intent(this, ChargeStationActivity.class);
        // The extra "type" of 1 marks this as a keyword search for ChargeStationActivity, and
        // "keyword" carries the text.
        intent.putExtra("type",1);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The cast works because only createItemView registers this listener, and it always sets a
        // String tag.
        String keyword = (String) v.getTag();
        DBHelper dbHelper = DBHelper.getDbHelper(this);
        dbHelper.addSearchKeyword(keyword);
        search(keyword);
    }
}
