/*
 * Reuses the barcode CaptureActivity's scanning and only replaces its action bar with the shared
 * header layout, a back icon as the up button and the scan title.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jalnovel.barcode.CaptureActivity;
import com.jalnovel.charger.R;

public class ScancodeActivity extends CaptureActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.header_layout);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);

		((TextView) (getSupportActionBar().getCustomView().findViewById(R.id.actionBarTitle)))
				.setText(R.string.title_activity_scan);
	}

}
