/*
 * Lets the user pick a top-up amount, either one of six preset check boxes or a typed value,
 * choose Alipay or WeChat Pay, and start payment. The chosen amount lives in money and the method
 * index in payMethod, and both are read when the recharge button asks the server for pay info.
 * Alipay runs its blocking pay call on a worker thread and reports back through mHandler, which
 * adds the amount to the stored balance on success. WeChat instead hands a PayReq to the WeChat
 * app. A registered broadcast receiver refreshes the balance text, and onDestroy undoes the
 * watcher and receiver set up at creation.
 */
package com.jalnovel.charger.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalnovel.charger.R;
import com.jalnovel.charger.common.PayResult;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;
import com.jalnovel.charger.widget.dialog.CustomLoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeActivity extends CustomAppCompatActivity implements View.OnClickListener {
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Parallel to rechargeMoney: the check box at index i stands for rechargeMoney[i], so
	 * R.id.two_hundred at index 2 maps to 200.
	 */
	private int[] radioButtonIds = new int[] { R.id.fifty, R.id.hundred,
			R.id.two_hundred, R.id.three_hundred, R.id.five_hundred,
			R.id.thousand };
	private CheckBox[] radioButtons = new CheckBox[radioButtonIds.length];
	private int[] rechargeMoney = { 50, 100, 200, 300, 500, 1000 };
	/**
	 * The index in this array is the payMethod value sent to the server: 0 Alipay, 1 WeChat, 2
	 * UnionPay, matching the branches in onClick.
	 */
	private int[] payCheckBoxIds = new int[] { R.id.alipayCheck, R.id.wechatpayCheck,R.id.unionpayCheck };
	private View[] payCheckBox = new View[payCheckBoxIds.length];
	private TextView tvBalance;
	private Button btnRecharge;
	private View alipayLayout,wechatpayLayout,unionpayLayout, rlBalanceLayout;
	private EditChangedListener editChangedListener;
	private EditText etRechargeAmount;
	private boolean stopMonitor;
	/**
	 * Defaults to 0, so Alipay is used until another payment row is tapped.
	 */
	int payMethod = 0;
	/**
	 * Starts at the first preset, 50, and is replaced by a preset click or a typed non-zero
	 * number; a float so typed decimals fit.
	 */
	float money = rechargeMoney[0];
	private CustomLoadingDialog loadingDialog;
	private BalanceChangeBroadcast balanceChangeBroadcast = new BalanceChangeBroadcast();
	private IWXAPI wechatAPI;

	/**
	 * Runs on the thread that created the activity, so the Alipay worker thread posts its result
	 * here to touch views and the loading dialog.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultInfo = payResult.getResult();
				System.out.println(resultInfo);
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(RechargeActivity.this, "支付成功", Toast.LENGTH_SHORT)
							.show();
					// Adds the amount held in money when the result arrives, then re-reads the
					// stored balance for display.
					new Preferences(RechargeActivity.this).addBalance(money);
					tvBalance.setText("￥" + new Preferences(RechargeActivity.this).balance);
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(RechargeActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();
					} else {
						// 其他值判断为支付失败
						Toast.makeText(RechargeActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();
					}
				}
				// Dismissed for every pay result, pairing with the show() done just before the pay
				// thread starts.
				loadingDialog.dismiss();
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(RechargeActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		setActionBarTitle(R.string.title_activity_recharge);
		initView();
		// Clears any stored WeChat charge amount; the WeChat branch in onClick sets it again only
		// after a request is sent.
		new Preferences(this).setChargeAmount(0);
		// Listens for the "BalanceChangeBroadcast" action so the balance text updates while this
		// screen is open; it is unregistered in onDestroy.
		registerReceiver(balanceChangeBroadcast, new IntentFilter(
				"BalanceChangeBroadcast"));
	}

	private void initView() {
		loadingDialog = new CustomLoadingDialog(this);
		for (int i = 0; i < radioButtonIds.length; i++) {
			final int index = i;
			int id = radioButtonIds[i];
			radioButtons[i] = (CheckBox) findViewById(id);
			// Checking one preset unchecks the rest, clears a typed amount and moves focus off the
			// edit box; those unchecks re-enter this listener with isChecked false and do nothing.
			radioButtons[i]
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								updateRadioButton(index);
								if (etRechargeAmount.length() != 0) {
									stopMonitor = true;
									// Clearing the text makes the watcher parse an empty string,
									// which throws NumberFormatException and is ignored, so money
									// is left for the preset to set below.
									etRechargeAmount.setText("");
									stopMonitor = false;
								}
								tvBalance.requestFocus();
								money = rechargeMoney[index];
							}
						}

					});
		}
		for(int i=0;i<payCheckBox.length;i++) {
			payCheckBox[i] = findViewById(payCheckBoxIds[i]);
		}
		etRechargeAmount = (EditText) findViewById(R.id.etRechargeAmount);
		etRechargeAmount.clearFocus();
		editChangedListener = new EditChangedListener(etRechargeAmount);

		tvBalance = (TextView) findViewById(R.id.tvBalance);
		tvBalance.setText("￥" + new Preferences(this).balance);
		
		alipayLayout = findViewById(R.id.alipayLayout);
		alipayLayout.setOnClickListener(this);
		unionpayLayout = findViewById(R.id.unionpayLayout);
		unionpayLayout.setOnClickListener(this);
		// UnionPay starts hidden, so only the Alipay and WeChat rows can be tapped.
		unionpayLayout.setVisibility(View.GONE);
		wechatpayLayout = findViewById(R.id.wechatpayLayout);
		wechatpayLayout.setOnClickListener(this);
		rlBalanceLayout = findViewById(R.id.rlBalance);
		rlBalanceLayout.setOnClickListener(this);

		btnRecharge = (Button) findViewById(R.id.btnRecharge);
		btnRecharge.setOnClickListener(this);
		
		TextView linkView = (TextView) findViewById(R.id.tvAgreementLink);
		linkView.getPaint().setUnderlineText(true);
		linkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(RechargeActivity.this, RechargeGuideActivity.class);
				startActivity(i);
			}
			
		});

	}

	/**
	 * Unchecks every preset except selectIndex; passing -1, as the amount watcher does, unchecks
	 * them all.
	 */
	private void updateRadioButton(int selectIndex) {
		for (int i = 0; i < radioButtons.length; i++) {
			if (i != selectIndex) {
				radioButtons[i].setChecked(false);
			}
		}
	}
	
	/**
	 * Stores the method and shows the check mark only on the chosen row, so exactly one mark is
	 * visible.
	 */
	private void updatePayMethod(int index) {
		payMethod = index;
		for (int i = 0; i < payCheckBox.length; i++) {
			if (i != index) {
				payCheckBox[i].setVisibility(View.GONE);
			}else {
				payCheckBox[i].setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Ignores the intent's contents and re-reads the balance from Preferences.
	 */
	class BalanceChangeBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			tvBalance
					.setText("￥" + new Preferences(RechargeActivity.this).balance);

		}

	}

	/**
	 * Normalises what the user types into the amount box and copies the parsed value into money.
	 */
	class EditChangedListener implements TextWatcher {
		private EditText editor;

		public EditChangedListener(EditText editor) {
			this.editor = editor;
			editor.addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The watcher is detached while it rewrites the text, since setText would otherwise
			// call afterTextChanged again; it is re-attached at the end even when parsing fails.
			editor.removeTextChangedListener(this);
			try {
				String stringValue = s.toString();
				Float number = Float.parseFloat(stringValue);
				// A value of zero, such as "0" or "0.00", is wiped rather than accepted.
				if (number == 0) {
					editor.setText("");
					editor.setSelection(0);
				} else {
					// ".5" becomes "0.5".
					if(stringValue.startsWith(".")) {
						stringValue = "0" + stringValue;
					}
					int dotIndex = stringValue.indexOf(".");
					// True only with more than two digits after the dot: "12.345" has the dot at 2
					// and length 6, 4 < 5, so it is formatted to two places; "12.34" gives 4 < 4
					// and is kept.
					if (dotIndex >= 0 && dotIndex + 2 < stringValue.length() - 1) {
						stringValue = String.format("%.2f", number);
					}
					editor.setText(stringValue);
					// Moves the cursor to the end of the rewritten text.
					editor.setSelection(editor.getText().length());
					money = number;
					// A typed amount replaces any preset, so all presets are unchecked.
					updateRadioButton(-1);
				}
			} catch (NumberFormatException numberFormatException) {
			}
			editor.addTextChangedListener(this);

		}
	}

	@Override
	protected void onDestroy() {
		// Releases the watcher and receiver attached in initView and onCreate.
		etRechargeAmount.removeTextChangedListener(editChangedListener);
		unregisterReceiver(balanceChangeBroadcast);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == alipayLayout) {
			updatePayMethod(0);
		} else if (v == unionpayLayout) {
			updatePayMethod(2);
		} else if (v == wechatpayLayout) {
			updatePayMethod(1);
		}
		else if (v == btnRecharge) {
			// Sends the stored phone, the method index and the amount; the first JSON object of
			// the reply carries a result field read differently per method.
			HttpClientUtil.getPayInfo(this, new Preferences(this).phone, payMethod,
					money, new HttpClientUtil.ResponseListener() {
						@Override
						public void onResponse(JSONArray data) throws Exception {
							if (data != null) {
								JSONObject json = data.getJSONObject(0);
								if(payMethod == 0) {
									final String payInfo = json
											.getString("result");
									// PayTask.pay blocks until the Alipay flow ends, so it runs on
									// a new thread and posts the raw result string to mHandler as
									// SDK_PAY_FLAG.
									Runnable payRunnable = new Runnable() {

										@Override
										public void run() {
											PayTask alipay = new PayTask(
													RechargeActivity.this);
											String result = alipay.pay(payInfo,
													true);

											Message msg = new Message();
											msg.what = SDK_PAY_FLAG;
											msg.obj = result;
											mHandler.sendMessage(msg);
										}
									};
									loadingDialog.show();
									Thread payThread = new Thread(payRunnable);
									payThread.start();
								}else if(payMethod == 1) {
									// For WeChat, result is an object whose fields fill the PayReq
									// one to one.
									JSONObject result = json.getJSONObject("result");
									PayReq req = new PayReq();
									req.appId = result.getString("appid");
									req.partnerId = result.getString("partnerid");
									req.prepayId = result.getString("prepayid");
									req.nonceStr = result.getString("noncestr");
									req.timeStamp = result.getString("timestamp");
									req.packageValue = result.getString("package");
									req.sign = result.getString("sign");
									
									// The API is created without an app id, then registered with
									// the one the server sent before the request goes out.
									wechatAPI = WXAPIFactory.createWXAPI(RechargeActivity.this, null);
									wechatAPI.registerApp(req.appId);
									boolean isSuccess = wechatAPI.sendReq(req);
									// The amount is recorded only when sendReq reports the request
									// was handed over; the balance itself is not changed here.
									if(isSuccess) {
										new Preferences(RechargeActivity.this).setChargeAmount(money);
									}
								}
							}
						}
					});
		} else if (v == rlBalanceLayout) {
			Intent i = new Intent(this, TransactionListActivity.class);
			startActivity(i);
		} 
	}

}
