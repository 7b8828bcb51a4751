/*
 * Edits the user's profile: avatar, nickname, email, gender and birthday, all pre-filled from
 * Preferences. Tapping the avatar opens SelectPicPopupWindow. The returned bitmap is shown at once
 * and kept as a Base64 string until save. Save rejects an empty nickname and closes without a
 * request when nothing differs from the stored values. Otherwise it sends every field to the
 * server. On result 1 it writes the values to Preferences, returns RESULT_OK and finishes.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.common.Util;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;
import com.jalnovel.charger.widget.picture.SelectPicPopupWindow;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonInfoActivity extends CustomAppCompatActivity {

    /**
     * Request code used to recognise the picture picker's result in onActivityResult.
     */
    private static final int PIC_PHOTO = 7777;
    Preferences prefs;
    ImageView profileImageView;
    /**
     * Stays null until a picture is picked; a non-null value both supplies the icon sent and marks
     * the avatar as changed.
     */
    String bitmapString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        setActionBarTitle(R.string.title_activity_person_info);
        prefs = new Preferences(this);
        profileImageView = (ImageView)findViewById(R.id.profile_image);
        Bitmap bitmap = prefs.bitmap;
        if(bitmap!=null) {
            profileImageView.setImageBitmap(bitmap);
        }
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PersonInfoActivity.this, SelectPicPopupWindow.class);
                startActivityForResult(i, PIC_PHOTO);
            }
        });
        final EditText etName = (EditText) findViewById(R.id.etName);
        final EditText etEmail = (EditText)findViewById(R.id.etEmail);
        final RadioGroup rgGender = (RadioGroup)findViewById(R.id.rgGender);
        final DatePicker birthdayPicker = (DatePicker)findViewById(R.id.birthdayPicker);

        etName.setText(prefs.nickname);
        etEmail.setText(prefs.email);
        // Gender is stored as the Chinese words for male or female; any other value, including
        // null, leaves neither button checked.
        if("男".equals(prefs.gender)) {
            rgGender.check(R.id.rbMale);
        } else if("女".equals(prefs.gender)){
            rgGender.check(R.id.rbFemale);
        } else {
            rgGender.clearCheck();
        }
        if(!TextUtils.isEmpty(prefs.birthday)) {
            try {
                // The stored birthday is parsed as yyyy-MM-dd, and Calendar.MONTH is zero-based
                // like DatePicker. A parse failure leaves the picker on its default date.
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(prefs.birthday);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                birthdayPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            } catch(Exception e){
                // ignore
            }
        }

        Button btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = etName.getText().toString();
                if(TextUtils.isEmpty(name)) {
                    Toast.makeText(PersonInfoActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // When no new picture was picked, the stored Base64 icon is sent again.
                    String icon;
                    if(bitmapString!=null) {
                        icon = bitmapString;
                    } else {
                        icon = prefs.base64Icon;
                    }
                    String nickname;
                    // An unchanged nickname sends prefs.originNickname rather than the displayed
                    // text.
                    if(name.equals(prefs.nickname)) {
                        nickname = prefs.originNickname;
                    } else {
                        nickname=name;
                    }
                    final String email = etEmail.getText().toString();
                    // Gender starts from the stored value and is overridden only by a checked
                    // button, so with none checked the stored value, possibly null, is sent.
                    String gender = prefs.gender;
                    if(rgGender.getCheckedRadioButtonId() == R.id.rbMale) {
                        gender="男";
                    } else if(rgGender.getCheckedRadioButtonId() == R.id.rbFemale) {
                        gender="女";
                    }
                    final String genderStr = gender;
                    // The month is shifted from zero-based: year 2020, month 0, day 5 gives
                    // "2020-01-05". This is the same form that is parsed above, so an untouched
                    // picker compares equal to the stored birthday.
                    final String birthday = String.format("%04d-%02d-%02d",
                            birthdayPicker.getYear(),
                            birthdayPicker.getMonth()+1,
                            birthdayPicker.getDayOfMonth());
                    // If every field matches the stored profile, no request is made; a null gender
                    // counts as unchanged.
                    if(bitmapString==null &&
                            name.equals(prefs.nickname) &&
                            email.equals(prefs.email) &&
                            (gender==null || gender.equals(prefs.gender)) &&
                            birthday.equals(prefs.birthday)) {
                        finish();
                    } else {
                        HttpClientUtil.saveCustomInfo(PersonInfoActivity.this,
                                prefs.phone,
                                icon,
                                nickname,
                                email,
                                gender,
                                birthday,
                                new HttpClientUtil.ResponseListener() {
                            @Override
                            public void onResponse(JSONArray datas) throws Exception {
                                if(datas != null) {
                                    JSONObject json = datas.getJSONObject(0);
                                    int result = json.optInt("result");
                                    // Result 1 is treated as success here; any other result leaves
                                    // the screen open with nothing saved.
                                    if(result == 1) {
                                        //保存base64Icon
                                        if(bitmapString != null) {
                                            prefs.saveIcon(bitmapString);
                                        }
                                        // The typed name is stored, even when originNickname was
                                        // the value sent.
                                        prefs.saveProfileInfo(name,email,genderStr,birthday);
                                        setResult(RESULT_OK);
                                        finish();
                                        Toast.makeText(PersonInfoActivity.this, "信息保存成功", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker returns a Bitmap under "bitmap". It is encoded to Base64 immediately so that
        // save can send it without converting again.
        if(requestCode==PIC_PHOTO && resultCode==RESULT_OK) {
            Bitmap bitmap = data.getParcelableExtra("bitmap");
            bitmapString = Util.bitmapToBase64(bitmap);
            profileImageView.setImageBitmap(bitmap);
        }
    }
}
