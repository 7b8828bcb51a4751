package com.jalnovel.charger.widget.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalnovel.charger.R;

/**
 * Puts a custom header into the action bar, with a back arrow that closes the screen.
 */
public class CustomAppCompatActivity extends AppCompatActivity {

    protected void setActionBarTitle(int titleRes) {
        setActionBarTitle(R.layout.header_layout, titleRes);
    }

    /**
     * titleRes -1 leaves the header's title as the layout has it.
     */
    protected void setActionBarTitle(int layoutRes, int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(layoutRes);
        actionBar.setDisplayShowCustomEnabled(true);
        if (titleRes != -1) {
            ((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText(titleRes);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
