/*
 * Builds a full-screen translucent dialog without a title, showing the custom_dialog_loading
 * layout with a progress wheel and, when given, a line of info text. setTextVisible needs the
 * two-argument constructor, because only that constructor looks up the info TextView.
 */
package com.jalnovel.charger.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalnovel.charger.widget.ProgressWheel;
import com.jalnovel.charger.widget.R;

public class CustomLoadingDialog extends Dialog {

	@SuppressWarnings("unused")
	private ProgressWheel mAnimation;
	private TextView tvLoadingInfo;

	public CustomLoadingDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);
		@SuppressWarnings("unused")
		Window window = getWindow();

		// The no-title request must come before setContentView, since Android rejects window
		// feature requests once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.custom_dialog_loading);

		mAnimation = (ProgressWheel) findViewById(R.id.progressBar);
	}

	public CustomLoadingDialog(Context context, String info) {
		super(context, android.R.style.Theme_Translucent);
		@SuppressWarnings("unused")
		Window window = getWindow();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.custom_dialog_loading);

		mAnimation = (ProgressWheel) findViewById(R.id.progressBar);

		tvLoadingInfo = (TextView) findViewById(R.id.tvLoadingInfo);
		tvLoadingInfo.setText(info);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void setTextVisible(boolean visible) {
		// GONE also frees the text's layout space.
		tvLoadingInfo.setVisibility(visible == true ? View.VISIBLE : View.GONE);
	}

}
