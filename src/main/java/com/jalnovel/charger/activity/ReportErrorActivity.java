/*
 * Lets the user report a fault for the item named by the phone and code passed in the intent. Both
 * must be valid, a mobile number and a non-empty code, or the screen shows a toast and closes at
 * once. The user picks a preset reason from rgError, whose button text becomes the message, or the
 * other option, which reveals a free-text box that must not be blank. The message goes to the
 * server, and the screen closes only when the reply's result is 1.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportErrorActivity extends CustomAppCompatActivity {
	String phone, code;
	RadioGroup rgError;
	EditText etErrorInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_error);
		setActionBarTitle(R.string.title_activity_report_error);

		phone = getIntent().getStringExtra("phone");
		code = getIntent().getStringExtra("code");

		if (Util.isMobileNO(phone) && !TextUtils.isEmpty(code)) {
			rgError = (RadioGroup) findViewById(R.id.rgError);
			etErrorInfo = (EditText) findViewById(R.id.etErrorInfo);
			rgError.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The text box is shown only for the other option, because only that option
					// reads it.
					if (checkedId == R.id.rbOtherError) {
						etErrorInfo.setVisibility(View.VISIBLE);
					} else {
						etErrorInfo.setVisibility(View.GONE);
					}
				}
			});

			Button btnStart = (Button) findViewById(R.id.btnStart);
			btnStart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String message;
					if (rgError.getCheckedRadioButtonId() == R.id.rbOtherError) {
						message = etErrorInfo.getText().toString().trim();
						if (TextUtils.isEmpty(message)) {
							Toast.makeText(ReportErrorActivity.this, "异常描述不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
					} else {
						// Any preset choice sends its button's visible label as the message.
						RadioButton rb = (RadioButton) findViewById(rgError.getCheckedRadioButtonId());
						message = rb.getText().toString();
					}
					HttpClientUtil.reportError(ReportErrorActivity.this, phone, code, message, new HttpClientUtil.ResponseListener() {
						@Override
						public void onResponse(JSONArray data) throws Exception {
							if (data != null) {
								JSONObject json = data.getJSONObject(0);
								// A reply whose result is not 1 keeps the screen open so the user
								// can submit again; a null reply does nothing.
								if (json.optInt("result") == 1) {
									Toast.makeText(ReportErrorActivity.this, "感谢您的反馈，我们会尽快派人修复", Toast.LENGTH_SHORT)
											.show();
									finish();
								} else {
									Toast.makeText(ReportErrorActivity.this, "问题提交失败，请稍候重试", Toast.LENGTH_SHORT)
											.show();
								}
							}
						}
					});
				}
			});
		} else {
			Toast.makeText(ReportErrorActivity.this, "无效编码,无法报修", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
