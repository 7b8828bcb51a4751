/*
 * Changes the six-character pay password. Checks run in order: length, then whether the two new
 * entries match, then a local check of the MD5 hash of the old password against the hash stored in
 * Preferences. Only after all three pass are the phone number and both hashes sent to the server.
 * The server's numeric result decides the outcome, and on success the new hash replaces the stored
 * one. A link opens ResetPasswordActivity for users who do not know the old password.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import org.json.JSONArray;

public class ChangePasswordActivity extends CustomAppCompatActivity {
    private EditText oldPasswordView;
    private EditText passwordView;
    private EditText repeatPasswordView;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);
        setActionBarTitle(R.string.reset_password_title);
        initView();
    }

    private void initView() {
        oldPasswordView = (EditText) findViewById(R.id.etOldPassword);
        passwordView = (EditText) findViewById(R.id.etNewPassword);
        repeatPasswordView = (EditText) findViewById(R.id.etRepeatPassword);

        TextView linkView = (TextView) findViewById(R.id.resetPasswordLink);
        // The underline makes the plain TextView look like a link.
        linkView.getPaint().setUnderlineText(true);
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ChangePasswordActivity.this, ResetPasswordActivity.class);
                startActivity(i);
            }
        });

        btnConfirm = (Button)findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = oldPasswordView.getText().toString();
                String newPassword = passwordView.getText().toString();
                String repeatPassword = repeatPasswordView.getText().toString();
                // All three entries must be exactly 6 characters long. Because length is tested
                // first, a short entry reports a length error even when the new entries also
                // differ.
                if(oldPassword.length() != 6 || repeatPassword.length() != 6 || newPassword.length() != 6){
                    Toast.makeText(ChangePasswordActivity.this, R.string.password_length_wrong, Toast.LENGTH_SHORT).show();
                }
                else if(!newPassword.equals(repeatPassword)){
                    Toast.makeText(ChangePasswordActivity.this, R.string.new_password_not_match, Toast.LENGTH_SHORT).show();
                }
                else{
                    // The stored password is a hash, so the entered one is hashed before
                    // comparing. A wrong old password is rejected locally without any request.
                    oldPassword = Util.md5(oldPassword);
                    final Preferences prefs = new Preferences(ChangePasswordActivity.this);
                    if(!oldPassword.equals(prefs.payPassword)){
                        Toast.makeText(ChangePasswordActivity.this, R.string.old_password_not_match, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        final String newMd5Password = Util.md5(newPassword);
                        // Only hashes are sent, and the old hash is the one that just matched the
                        // stored value.
                        HttpClientUtil.changePassword(ChangePasswordActivity.this, prefs.phone, oldPassword, newMd5Password, new HttpClientUtil.ResponseListener() {
                            @Override
                            public void onResponse(JSONArray data) throws Exception {
                                // A null response gets no feedback from this listener.
                                if(data != null){
                                    // optInt returns 0 when the result key is missing, so such a
                                    // response takes the failure branch.
                                    int result = data.getJSONObject(0).optInt("result");
                                    if(result == 1){
                                        // The local hash is updated only after the server
                                        // confirms, so the next local check of the old password
                                        // uses the new one.
                                        prefs.savePassword(newMd5Password);
                                        Toast.makeText(ChangePasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }else if(result == 0){
                                        Toast.makeText(ChangePasswordActivity.this, "密码修改失败,请稍候再试", Toast.LENGTH_SHORT).show();
                                    }else if(result == -1){
                                        Toast.makeText(ChangePasswordActivity.this, R.string.old_password_not_match, Toast.LENGTH_SHORT).show();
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
