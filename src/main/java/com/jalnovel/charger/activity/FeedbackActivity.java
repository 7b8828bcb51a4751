/*
 * Collects a phone number and free-text feedback and submits them to the server. The phone field
 * starts with the number stored in Preferences. The send button checks the number format with
 * Util.isMobileNO, then checks that the feedback is not empty, before calling
 * HttpClientUtil.sendFeedback.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends CustomAppCompatActivity {

    private EditText phoneView;
    private EditText feedbackView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setActionBarTitle(R.string.title_activity_feedback);
        initView();
    }

    private void initView() {
        phoneView = (EditText)findViewById(R.id.etPhone);
        phoneView.setText(new Preferences(this).phone);
        feedbackView = (EditText)findViewById(R.id.etFeedback);
        Button btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone =  phoneView.getText().toString();
                String feedback = feedbackView.getText().toString();
                // The phone format is checked before the feedback text, so a bad number is
                // reported even when the feedback is also empty.
                if (!Util.isMobileNO(phone)) {
                    Toast.makeText(FeedbackActivity.this, R.string.invalid_phone, Toast.LENGTH_SHORT).show();
                }else {
                    if(TextUtils.isEmpty(feedback)){
                        Toast.makeText(FeedbackActivity.this, R.string.empty_feedback, Toast.LENGTH_SHORT).show();
                    }else {
                        HttpClientUtil.sendFeedback(FeedbackActivity.this, phone, feedback, new HttpClientUtil.ResponseListener() {
                            @Override
                            public void onResponse(JSONArray data) throws Exception {
                                if(data != null){
                                    JSONObject json = data.getJSONObject(0);
                                    int result = json.optInt("result");
                                    // Only result 1 thanks the user and closes the screen; any
                                    // other result, or a null response, leaves the screen open
                                    // with no message.
                                    if(result == 1){
                                        Toast.makeText(FeedbackActivity.this, "谢谢您的反馈", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

}
