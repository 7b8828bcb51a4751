/*
 * Drives the phone-number login screen, where a user requests an SMS code, enters it, accepts the
 * agreement and signs in. The login button is enabled only by checkButtonStatus, which runs on
 * every edit of either field, on checking the agreement box and after the server confirms a code
 * was sent. A successful check stores the phone and profile in Preferences and returns RESULT_OK
 * with the caller's tab tag.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.fragment.MyFragmentTabHost;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.MyCountDownTimer;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录或者注册
 */
public class LoginActivity extends CustomAppCompatActivity {
    private EditText phoneView;
    /**
     * Tab id handed back in the result intent so the caller can open the tab that asked for login;
     * it falls back to the first tab id when absent.
     */
    private String tag;

    private MyCountDownTimer countDownTimer;
    private EditText smsView;
    private Button btnLogin;
    private CheckBox checkbox;
    /**
     * Set only after the SMS request returns non-null data and never cleared, so login stays
     * disabled until at least one code has been sent.
     */
    private boolean codeIsSent;
    private int SMS_REQUEST_ERROR = 0;
    private int SMS_REQUEST_SUCCESS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setActionBarTitle(R.string.quick_login);
        tag = getIntent().getStringExtra("tag");
        if(TextUtils.isEmpty(tag)){
            tag = MyFragmentTabHost.TAG_IDS[0];
        }
        initView();
    }

    private void initView() {
        phoneView = (EditText) findViewById(R.id.etPhone);
        // The listener registers itself on the field in its constructor, so the instance does not
        // need to be kept.
        new EditChangedListener(phoneView);
        smsView = (EditText) findViewById(R.id.etSMS);
        new EditChangedListener(smsView);
        checkbox = (CheckBox) findViewById(R.id.checkboxAgreement);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking disables login at once, while checking re-runs the full check instead
                // of enabling, since the other conditions may still fail.
                if(!isChecked){
                    btnLogin.setEnabled(false);
                }else{
                    checkButtonStatus();
                }
            }
        });

        TextView linkView = (TextView) findViewById(R.id.tvAgreementLink);
        linkView.getPaint().setUnderlineText(true);
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, RegisterLawInfoActivity.class);
                startActivity(i);
            }
        });

        final Button btnRequestSMS = (Button) findViewById(R.id.btnRequestSMSCode);
        btnRequestSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneView.getText().toString();
                // The number is validated before any request, so an invalid number only shows a
                // toast and leaves the button and timer untouched.
                if (!Util.isMobileNO(phone)) {
                    Toast.makeText(LoginActivity.this, R.string.invalid_phone, Toast.LENGTH_SHORT).show();
                } else {
                    // The button is disabled and the countdown started before the request is sent,
                    // without waiting for the response.
                    btnRequestSMS.setEnabled(false);
                    btnRequestSMS.setTextColor(Color.WHITE);
                    countDownTimer.start();
                    HttpClientUtil.requestSMS(LoginActivity.this, phone, new HttpClientUtil.ResponseListener() {
                        @Override
                        public void onResponse(JSONArray data) throws Exception {
                            // On null data nothing changes, so codeIsSent stays false and the
                            // login button stays disabled.
                            if (data != null) {
                                codeIsSent = true;
                                checkButtonStatus();
                                Toast.makeText(LoginActivity.this, "验证码已发送,请耐心等待", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        // 120000 ms with a 1000 ms tick gives 120 ticks over two minutes; creating it after the
        // click listener is safe because the listener reads the field only when clicked.
        countDownTimer = new MyCountDownTimer(120000L, 1000L, btnRequestSMS,
                getString(R.string.get_sms_code),
                getString(R.string.count_down_msg));

        btnLogin = (Button) findViewById(R.id.sign_in_button);
        // Starts disabled until checkButtonStatus confirms every condition.
        btnLogin.setEnabled(false);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneView.getText().toString();
                String code = smsView.getText().toString();
                HttpClientUtil.checkCode(LoginActivity.this, phone, code, 0, new HttpClientUtil.ResponseListener() {
                    @Override
                    public void onResponse(JSONArray data) throws Exception {
                        if (data != null) {
                            // Only the first element of the response array is read.
                            JSONObject json = data.getJSONObject(0);
                            int result = json.optInt("result");
                            // Result codes are told apart by their messages: 0 logs in, 1 means a
                            // wrong code, 2 an expired code and 3 a wrong phone number; any other
                            // value gives no feedback.
                            if(result == 0){
                                Preferences prefs = new Preferences(LoginActivity.this);
                                prefs.savePhone(phoneView.getText().toString());

                                // Missing keys become null, and a missing balance becomes 0,
                                // before all are saved together.
                                String payCode = json.optString("pay_code",null);
                                String name = json.optString("nickname",null);
                                String email = json.optString("mail",null);
                                String gender = json.optString("gender",null);
                                String birthday = json.optString("birthday",null);
                                float balance = (float)json.optDouble("balance",0D);
                                String icon = json.optString("head_portrait",null);

                                prefs.saveUserInfo(payCode,balance,icon, name, email, gender, birthday);

                                // The result intent carries the tag read in onCreate, so the
                                // caller can route to the tab that triggered login.
                                Intent i = new Intent();
                                i.putExtra("tag", tag);
                                setResult(RESULT_OK, i);
                                finish();
                                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            }else if(result == 1){
                                Toast.makeText(LoginActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                            }else if(result == 2){
                                Toast.makeText(LoginActivity.this, "验证码已过期,请重新请求短信验证码", Toast.LENGTH_SHORT).show();
                            } else if(result == 3){
                                Toast.makeText(LoginActivity.this, "手机号错误,请确认后再试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }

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
            // Every edit of either field re-evaluates the login button.
            checkButtonStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Cancelled and nulled so the timer does not keep ticking on the button after the
            // screen is gone.
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }


    /**
     * Login is enabled only when the code passes isValidSMS, the agreement is checked, a code was
     * sent and the phone passes isMobileNO.
     */
    private void checkButtonStatus(){
        String phone = phoneView.getText().toString();
        String sms = smsView.getText().toString();
        boolean valid = Util.isValidSMS(sms)
                            && checkbox.isChecked()
                            && codeIsSent;
        if (Util.isMobileNO(phone)
                && valid) {
            btnLogin.setEnabled(true);
        } else {
            // The toast appears only when everything else is valid and the number is full length;
            // for example, an 11-digit number that fails isMobileNO shows it on every edit of
            // either field.
            if(valid
                && phone.length() == 11){
                Toast.makeText(this, R.string.invalid_phone,Toast.LENGTH_SHORT).show();
            }
            btnLogin.setEnabled(false);
        }
    }
}
