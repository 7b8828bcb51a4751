/*
 * Shows the activity_register_law_info layout under its title string and adds no behavior of its
 * own.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;

import com.jalnovel.charger.R;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

public class RegisterLawInfoActivity extends CustomAppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_law_info);
		setActionBarTitle(R.string.title_activity_register_law_info);
	}

}
