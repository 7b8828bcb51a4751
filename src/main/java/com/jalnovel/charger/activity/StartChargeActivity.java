/*
 * Starts a charging session. The user enters a pile code and a 6-character pay password and picks
 * a mode: full charge, charge by minutes, or charge by money. The password's MD5 is checked
 * against the hash in Preferences, both to enable the start button and again when it is tapped.
 * The code's power, cost and the account balance are fetched from the server and cached per code.
 * From these the activity works out the most minutes the balance can buy, shows a confirm dialog
 * with the time, price and energy, and sends startCharge. On success it returns the code, unit
 * price, expected time and expected amount to the caller.
 */
package com.jalnovel.charger.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.AllCapTransformationMethod;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartChargeActivity extends CustomAppCompatActivity {
    private EditText codeView;
    private EditText passwordView;
    private EditText etChargeTime;
    private EditText etChargeMoney;
    private Button btnStart;
    private RadioGroup rgChargeOption;

    private Preferences prefs;
    /**
     * The code whose server data now fills power, cost, unitPrice, balance and maxTime; if a tap
     * uses the same code, these cached values, balance included, are reused without a new request.
     */
    private String lastCode;
    private float power;
    private float cost;
    /**
     * Price per hour: power × cost. The dialogs charge unitPrice × minutes / 60.
     */
    private float unitPrice;
    private float balance;
    /**
     * Whole minutes the balance can pay for: balance / unitPrice × 60, truncated. For example,
     * power 7, cost 1.2 and balance 10 give unitPrice 8.4 and maxTime (int)71.43 = 71.
     */
    private int maxTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_charge);

        setActionBarTitle(R.string.start_charge_title);

        initView();
    }

    private void initView() {
        prefs = new Preferences(this);
        codeView = (EditText) findViewById(R.id.etChargeDeviceCode);
        // A transformation method changes only the text shown, so the click handler upper-cases
        // the stored text itself.
        codeView.setTransformationMethod(new AllCapTransformationMethod());
        passwordView = (EditText) findViewById(R.id.etPayPassword);
        etChargeTime = (EditText) findViewById(R.id.etChargeTime);
        etChargeMoney = (EditText) findViewById(R.id.etChargeMoney);

        rgChargeOption = (RadioGroup) findViewById(R.id.rgChargeOption);
        // Only field visibility changes here; the click handler later reads the mode back from
        // which field is visible.
        rgChargeOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbFullCharge) {
                    etChargeTime.setVisibility(View.GONE);
                    etChargeMoney.setVisibility(View.GONE);
                } else if (checkedId == R.id.rbTimeCharge) {
                    etChargeTime.setVisibility(View.VISIBLE);
                    etChargeMoney.setVisibility(View.GONE);
                } else if (checkedId == R.id.rbMoneyCharge) {
                    etChargeTime.setVisibility(View.GONE);
                    etChargeMoney.setVisibility(View.VISIBLE);
                }
            }
        });

        String code = getIntent().getStringExtra("code");
        if (!TextUtils.isEmpty(code)) {
            codeView.setText(code);
            // If a code is passed in, the password field gets focus, since the code is already
            // filled.
            passwordView.requestFocus();
        }

        // Each listener attaches itself in its constructor, so creating it is enough. The code and
        // password listeners refresh the button state; the money listener reformats the amount.
        // The time field has no listener.
        new EditChangedListener(codeView);
        new EditChangedListener(passwordView);
        new EditChangedListener(etChargeMoney);

        TextView linkView = (TextView) findViewById(R.id.resetPasswordLink);
        linkView.getPaint().setUnderlineText(true);
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartChargeActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });

        btnStart = (Button) findViewById(R.id.btnStart);
        // The button stays disabled until checkButtonStatus finds a non-empty code and a password
        // whose hash matches.
        btnStart.setEnabled(false);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = codeView.getText().toString().toUpperCase();
                String password = passwordView.getText().toString();

                // These defaults stand for full charge (type 0); in that mode the time and money
                // values are never read.
                float chargeTime = -1;
                float chargeMoney = 0;
                int chargeType = 0;

                if (etChargeTime.getVisibility() == View.VISIBLE) {
                    chargeType = 1;
                    String chargeMinute = etChargeTime.getText().toString();
                    if (TextUtils.isEmpty(chargeMinute)) {
                        Toast.makeText(StartChargeActivity.this, "充电时间不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The minutes are parsed as an integer and kept in a float so they fit the
                    // same maths as the money path.
                    chargeTime = Integer.parseInt(chargeMinute);
                    if (chargeTime == 0) {
                        Toast.makeText(StartChargeActivity.this, "充电时间不能为0", Toast.LENGTH_SHORT).show();
                        return;
                    }

                } else if (etChargeMoney.getVisibility() == View.VISIBLE) {
                    chargeType = 2;
                    String money = etChargeMoney.getText().toString();
                    if (TextUtils.isEmpty(money)) {
                        Toast.makeText(StartChargeActivity.this, "充电金额不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    chargeMoney = Float.parseFloat(money);
                    if (chargeMoney == 0) {
                        Toast.makeText(StartChargeActivity.this, "充电金额不能为0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The mode inputs are checked first, then password length, then the code, then the
                // password hash; any failure shows a toast and stops.
                if (password.length() != 6) {
                    Toast.makeText(StartChargeActivity.this, R.string.password_length_wrong, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(code)) {
                    Toast.makeText(StartChargeActivity.this, "桩编号不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    password = Util.md5(password);

                    // This local Preferences instance hides the field and reads the stored
                    // pay-password hash again at tap time.
                    Preferences prefs = new Preferences(StartChargeActivity.this);
                    if (!password.equals(prefs.payPassword)) {
                        Toast.makeText(StartChargeActivity.this, "支付密码不正确", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final int finalChargeType = chargeType;
                    final float finalChargeTime = chargeTime;
                    final float finalChargeMoney = chargeMoney;

                    // A code that matches the cached one skips the network and goes straight to
                    // the balance and mode checks.
                    if (code.equals(lastCode)) {
                        checkTimeAndAmount(code, finalChargeType, finalChargeTime, finalChargeMoney);
                    } else {
                        HttpClientUtil.getPriceAndBalance(StartChargeActivity.this, StartChargeActivity.this.prefs.phone, code, new HttpClientUtil.ResponseListener() {
                            @Override
                            public void onResponse(JSONArray response) throws Exception {
                                // A null response does nothing, and lastCode stays unchanged.
                                if (response != null) {
                                    JSONObject json = response.getJSONObject(0);
                                    power = (float) json.optDouble("power");
                                    cost = (float) json.optDouble("cost");
                                    unitPrice = power * cost;
                                    balance = (float) json.optDouble("balance");
                                    // A price of zero or less stops the flow. This also keeps
                                    // maxTime from dividing by a non-positive price.
                                    if (unitPrice <= 0) {
                                        Toast.makeText(StartChargeActivity.this, "系统错误,请稍候重试", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Only a good price is kept for this code; a failed fetch is
                                        // asked again on the next tap.
                                        lastCode = code;
                                        maxTime = (int)(balance / unitPrice * 60);
                                        checkTimeAndAmount(code, finalChargeType, finalChargeTime, finalChargeMoney);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Uses the cached fields. A balance of zero or less, or one that cannot buy a whole minute,
     * stops here: for example, a balance of 0.1 at unitPrice 8.4 gives (int)0.71 = 0 minutes.
     */
    private void checkTimeAndAmount(final String code, int chargeType, final float chargeTime, final float chargeMoney) {
        if (balance <=0 || maxTime == 0) {
            Toast.makeText(StartChargeActivity.this, "您的余额不足,请充值后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        // For a full charge the dialog offers maxTime minutes. Using the 71-minute example, that
        // is 8.4 × 71 / 60 = 9.94 in money and 7 × 71 / 60 = 8.28 in energy.
        if (chargeType == 0) {
            // 充满电
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("您最多可充电" + maxTime + "分钟, 消费金额"
                            + String.format("%.2f", unitPrice * maxTime / 60) + "元"
                            +", 消耗电量" + String.format("%.2f", power * maxTime/60) + "度, 是否继续?")
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The int maxTime widens to float for expectTime, and the amount is
                            // the same figure the dialog showed.
                            startCharge(code, power, cost, maxTime, unitPrice * maxTime / 60);
                        }
                    }).show();
        } else if (chargeType == 1) {
            // 按时间
            if (chargeTime > maxTime) {
                // Asking for more than maxTime shows no dialog; the field is reset to maxTime, and
                // the user has to tap again.
                Toast.makeText(this, "您最多可充" + maxTime + "分钟电, 如需充更长时间, 请先充值", Toast.LENGTH_SHORT).show();
                etChargeTime.setText("" + maxTime);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage("您可充电" + chargeTime + "分钟, 消费金额"
                                + String.format("%.2f", unitPrice * chargeTime / 60) + "元"
                                +", 消耗电量" + String.format("%.2f", power * chargeTime/60) + "度, 是否继续?")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The requested minutes are sent as given, and the amount is
                                // worked out from them the same way the dialog does it.
                                startCharge(code, power, cost, chargeTime, unitPrice * chargeTime / 60);
                            }
                        }).show();
            }
        } else {
            // 按金额
            if (chargeMoney > balance) {
                // An amount above the balance is replaced with the full balance, and the user has
                // to tap again.
                Toast.makeText(this, "您的余额不足, 请先充值", Toast.LENGTH_SHORT).show();
                etChargeMoney.setText("" + balance);
            } else {
                // Minutes bought by the money: chargeMoney / unitPrice × 60. For example, 5 at
                // unitPrice 8.4 gives 35.71 minutes and 7 × 35.71 / 60 = 4.17 energy.
                String timeStr = String.format("%.2f", (chargeMoney / unitPrice * 60));
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage("您可充电" + timeStr + "分钟, 消费金额"
                        + String.format("%.2f", chargeMoney) + "元"
                        +", 消耗电量" + String.format("%.2f", power * (chargeMoney / unitPrice * 60)/60) + "度, 是否继续?")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Here the expected time is fractional, not truncated as in the
                                // other two modes.
                                startCharge(code, power, cost, chargeMoney / unitPrice * 60, chargeMoney);
                            }
                        }).show();
            }
        }
    }

    /**
     * Sends the unit price, expected time and expected amount as strings, plus power and cost as
     * numbers. Unlike setPayCode, a "result" of 0 here means success, and the activity then
     * finishes with these values in the result Intent.
     */
    private void startCharge(final String code, final float power, final float cost, final float expectTime, final float expectAmount) {
        HttpClientUtil.startCharge(StartChargeActivity.this, prefs.phone, code, "" + (power * cost),  "" + expectTime, "" + expectAmount, power, cost,new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray response) throws Exception {
                if (response != null) {
                    JSONObject json = response.getJSONObject(0);
                    int result = json.optInt("result");
                    if (result == 0) {
                        Intent data = new Intent();
                        data.putExtra("code", code);
                        data.putExtra("unitPrice", power * cost);
                        data.putExtra("expectTime", expectTime);
                        data.putExtra("expectAmount", expectAmount);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        // The server's "reason" is shown if it has one; otherwise a generic retry
                        // message is shown.
                        String reason = json.optString("reason");
                        if (TextUtils.isEmpty(reason)) {
                            reason = "充电失败, 请稍候重试";
                        }
                        Toast.makeText(StartChargeActivity.this, reason, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * The button is enabled only when the code is non-empty and the password is 6 characters long
     * with an MD5 equal to the stored hash. The hash comes from the Preferences that initView
     * loaded.
     */
    private void checkButtonStatus() {
        String code = codeView.getText().toString();
        String password = passwordView.getText().toString();
        if (!TextUtils.isEmpty(code) && password.length() == 6) {
            String md5 = Util.md5(password);
            if (md5.equals(prefs.payPassword)) {
                btnStart.setEnabled(true);
            } else {
                btnStart.setEnabled(false);
            }
        } else {
            btnStart.setEnabled(false);
        }
    }

    /**
     * The one watcher class serves every field; which field it holds decides between reformatting
     * and refreshing the button.
     */
    class EditChangedListener implements TextWatcher {
        private EditText editor;

        public EditChangedListener(EditText editText) {
            editor = editText;
            editText.addTextChangedListener(EditChangedListener.this);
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
            if (editor == etChargeMoney) {
                // Calling setText inside afterTextChanged would call this watcher again, so it
                // detaches itself first and reattaches at the end, even when parsing fails.
                editor.removeTextChangedListener(this);
                try {
                    String stringValue = s.toString();

                    // Empty text or a lone "." cannot be parsed; the NumberFormatException leaves
                    // the text as typed.
                    Float number = Float.parseFloat(stringValue);
                    // Any value equal to zero, such as "0" or "0.", clears the field.
                    if (number == 0) {
                        editor.setText("");
                        editor.setSelection(0);
                    } else {
                        if (stringValue.startsWith(".")) {
                            // A leading dot gets a zero in front, so ".5" becomes "0.5".
                            stringValue = "0" + stringValue;
                        }
                        int index = stringValue.indexOf(".");
                        // This allows at most two decimals. "1.234" has its dot at index 1, and 3
                        // < 4, so it becomes "1.23". "1.23" gives 3 < 3, false, so it is kept.
                        if (index >= 0 && index + 2  < stringValue.length() - 1) {
                            stringValue = String.format("%.2f", number);
                        }

                        editor.setText(stringValue);
                        // setText moves the caret, so it is put back at the end so the user can
                        // keep typing.
                        editor.setSelection(editor.getText().length());
                    }
                }catch (NumberFormatException ex) {
                }
                editor.addTextChangedListener(this);
            } else {
                // Edits to the code or password re-run the check that enables the start button.
                checkButtonStatus();
            }
        }
    };
}
