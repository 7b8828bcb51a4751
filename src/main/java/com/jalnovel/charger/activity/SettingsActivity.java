/*
 * Shows a single row whose click asks DBHelper to clear the search history and confirms with a
 * short toast. The action bar gets the shared header with its back arrow.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

/**
 * Settings: clearing the search history, which also clears the recent cities.
 */
public class SettingsActivity extends CustomAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setActionBarTitle(R.string.title_activity_settings);
        findViewById(R.id.tvClearHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DBHelper is looked up on each click rather than held in a field.
                DBHelper.getDbHelper(SettingsActivity.this).clearSearchHistory();
                Toast.makeText(SettingsActivity.this, R.string.settings_history_cleared, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
