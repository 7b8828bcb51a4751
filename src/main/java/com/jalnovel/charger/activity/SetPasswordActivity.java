/*
 * Sets the 6-character payment password. Both fields must be exactly 6 characters long and must
 * match. The MD5 hash of the input, not the plain text, is sent through HttpClientUtil.setPayCode
 * together with the phone number stored in Preferences. When the server accepts it, the hash is
 * saved locally and the activity finishes with RESULT_OK, passing the "tag" it was started with
 * back to the caller.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.fragment.MyFragmentTabHost;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class SetPasswordActivity extends CustomAppCompatActivity {
    private EditText passwordView;
    private EditText repeatPasswordView;
    private Button btnConfirm;

    /**
     * This value is only passed back to the caller in the result Intent; if the caller gives none,
     * it falls back to the first tab id.
     */
    private String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        setActionBarTitle(R.string.title_activity_set_password);

        tag = getIntent().getStringExtra("tag");
        if (TextUtils.isEmpty(tag)) {
            tag = MyFragmentTabHost.TAG_IDS[0];
        }

        initView();
    }

    private void initView() {
        passwordView = (EditText) findViewById(R.id.etNewPassword);
        repeatPasswordView = (EditText) findViewById(R.id.etRepeatPassword);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = passwordView.getText().toString();
                String repeatPass = repeatPasswordView.getText().toString();
                // The check counts characters only; a length error takes priority over a mismatch.
                if (pass.length() == 6 && repeatPass.length() == 6) {
                    if (!pass.equals(repeatPass)) {
                        Toast.makeText(SetPasswordActivity.this, R.string.password_not_match, Toast.LENGTH_SHORT).show();
                    } else {
                        final Preferences prefs = new Preferences(SetPasswordActivity.this);
                        // From here on pass holds the hash, so both the server call and the local
                        // save receive the MD5 value.
                        pass = Util.md5(pass);

                        // The anonymous listener can only capture a final variable, and pass was
                        // just reassigned, so it gets a final copy.
                        final String newMD5 = pass;
                        HttpClientUtil.setPayCode(SetPasswordActivity.this, prefs.phone, pass, new HttpClientUtil.ResponseListener() {
                            @Override
                            public void onResponse(JSONArray response) throws JSONException {
                                // A "result" of 0, or no "result" at all, counts as failure; the
                                // activity stays open so the user can try again.
                                if (response.getJSONObject(0).optInt("result", 0) == 0) {
                                    Toast.makeText(SetPasswordActivity.this, "支付密码设置失败,请稍候重试", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(SetPasswordActivity.this, "支付密码设置成功", Toast.LENGTH_SHORT).show();
                                    // The hash is stored locally before the result is set, so the
                                    // caller sees the new password once it resumes.
                                    prefs.savePassword(newMD5);

                                    Intent data = new Intent();
                                    data.putExtra("tag", tag);
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            }
                        });
                    }
                } else {
                    Toast.makeText(SetPasswordActivity.this, R.string.password_length_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
