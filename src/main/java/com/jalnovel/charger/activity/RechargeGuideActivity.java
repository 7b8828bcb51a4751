/*
 * Shows the recharge guide layout under its own title; it is opened from the agreement link on the
 * recharge screen.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;

import com.jalnovel.charger.R;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

public class RechargeGuideActivity extends CustomAppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_guide);
		setActionBarTitle(R.string.title_activity_recharge_guide);
	}

	
}
