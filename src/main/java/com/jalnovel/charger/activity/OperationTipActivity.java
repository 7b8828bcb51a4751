package com.jalnovel.charger.activity;

import android.os.Bundle;

import com.jalnovel.charger.R;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

/**
 * Shows a static operation-tips screen; it only sets its layout and action bar title.
 */
public class OperationTipActivity extends CustomAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_tip);
        setActionBarTitle(R.string.title_activity_operation_tip);
    }

}
