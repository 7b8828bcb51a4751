/*
 * Resets the account password using an SMS code. Four text watchers re-run checkButtonStatus on
 * every edit, which enables the confirm button only once the phone is valid, the SMS code is
 * valid, both password fields are six characters and a code has been sent. Requesting a code
 * starts a two-minute countdown on its button. Confirming checks that the two passwords match and
 * sends an MD5 hash of the new one with the phone and code; on success it saves the hash locally
 * only if the phone is the signed-in one.
 */
package com.jalnovel.charger.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.MyCountDownTimer;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class ResetPasswordActivity extends CustomAppCompatActivity {
	private Button btnRequestSMS, btnConfirm;
	private EditText phoneView, smsView, passwordView, repeatPasswordView;
	private MyCountDownTimer countDownTimer;
	/**
	 * Set once the server replies to an SMS request, it stays true for the life of the screen and
	 * gates the confirm button.
	 */
	private boolean codeIsSent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		setActionBarTitle(R.string.title_activity_reset_password);
		initView();
	}

	private void initView() {
		phoneView = (EditText) findViewById(R.id.etPhone);
		// The watcher registers itself in its constructor, so the instance need not be kept.
		new EditChangedListener(phoneView);
		smsView = (EditText) findViewById(R.id.etSMS);
		new EditChangedListener(smsView);
		passwordView = (EditText) findViewById(R.id.etPassword);
		new EditChangedListener(passwordView);
		repeatPasswordView = (EditText) findViewById(R.id.etRepeatPassword);
		new EditChangedListener(repeatPasswordView);

		final Preferences prefs = new Preferences(this);

		btnRequestSMS = (Button) findViewById(R.id.btnRequestSMSCode);
		btnRequestSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As on the login screen, only a valid phone gets a code and starts the countdown.
				String phone = phoneView.getText().toString();
				if (!Util.isMobileNO(phone)) {
					Toast.makeText(ResetPasswordActivity.this, R.string.invalid_phone, Toast.LENGTH_SHORT).show();
					return;
				}
				// The button is disabled and the timer, built with this button and its two labels,
				// is started before the request goes out.
				btnRequestSMS.setEnabled(false);
				btnRequestSMS.setTextColor(Color.WHITE);
				countDownTimer.start();
				HttpClientUtil.requestSMS(ResetPasswordActivity.this, phone, new HttpClientUtil.ResponseListener() {
					@Override
					public void onResponse(JSONArray data) throws Exception {
						if (data != null) {
							codeIsSent = true;
							checkButtonStatus();
							Toast.makeText(ResetPasswordActivity.this, "验证码已发送,请耐心等待", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		// 120000 ms with a 1000 ms tick gives 120 one-second steps; the timer is built in
		// initView, before any click can run, so it is set when the listener uses it.
		countDownTimer = new MyCountDownTimer(120000, 1000, btnRequestSMS, getString(R.string.get_sms_code),
				getString(R.string.count_down_msg));

		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setEnabled(false);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newPassword = passwordView.getText().toString();
				String repeatPassword = repeatPasswordView.getText().toString();
				// Length is checked first: a short password gets the length message, while two
				// mismatched six-character passwords get the mismatch message.
				if (repeatPassword.length() != 6 || newPassword.length() != 6) {
					Toast.makeText(ResetPasswordActivity.this, R.string.password_length_wrong, Toast.LENGTH_SHORT)
							.show();
				} else if (!newPassword.equals(repeatPassword)) {
					Toast.makeText(ResetPasswordActivity.this, R.string.new_password_not_match, Toast.LENGTH_SHORT)
							.show();
				} else {
					// Only the MD5 hash of the password is sent and stored.
					final String newMd5Password = Util.md5(newPassword);
					final String phone = phoneView.getText().toString();
					HttpClientUtil.resetPassword(ResetPasswordActivity.this, phone, newMd5Password, smsView
							.getText().toString(), new HttpClientUtil.ResponseListener() {
						@Override
						public void onResponse(JSONArray data) throws JSONException {
							// Results 1, 0 and -1 each show a message; any other value does
							// nothing.
							int result = data.getJSONObject(0).optInt("result");
							if (result == 1) {
								// Only the signed-in account's password is kept on the device.
								if (phone.equals(prefs.phone)) {
									prefs.savePassword(newMd5Password);
								}
								Toast.makeText(ResetPasswordActivity.this, "密码重置成功", Toast.LENGTH_SHORT).show();
								finish();
							} else if (result == 0) {
								Toast.makeText(ResetPasswordActivity.this, "密码重置失败,请稍候再试",
										Toast.LENGTH_SHORT).show();
							} else if (result == -1) {
								Toast.makeText(ResetPasswordActivity.this, "短信验证码不正确或已经过期", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Cancels the countdown so it stops ticking once the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	private void checkButtonStatus() {
		String phone = phoneView.getText().toString();
		String sms = smsView.getText().toString();
		boolean pwdValid = Util.isValidSMS(sms) && passwordView.getText().length() == 6
				&& repeatPasswordView.getText().length() == 6;

		if (Util.isMobileNO(phone) && pwdValid && codeIsSent) {
			btnConfirm.setEnabled(true);
		} else {
			// An 11-character phone that fails the mobile check gets a toast only once the code
			// and passwords are already valid, so a partly typed number stays silent.
			if (pwdValid && phone.length() == 11 && !Util.isMobileNO(phone)) {
				Toast.makeText(ResetPasswordActivity.this, R.string.invalid_phone, Toast.LENGTH_SHORT).show();
			}
			btnConfirm.setEnabled(false);
		}
	}

	/**
	 * Watches one field and re-checks the confirm button after every change; unlike the recharge
	 * watcher it never edits the text.
	 */
	class EditChangedListener implements TextWatcher {
		private EditText editor;

		public EditChangedListener(EditText editor) {
			this.editor = editor;
			editor.addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			checkButtonStatus();
		}
	}
}
