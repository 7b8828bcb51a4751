/*
 * Shows a loading dialog while it syncs the top advertisement, then always moves on to
 * MainActivity. It sends the last stored sync time, and saves any returned advertisement and its
 * new sync time to the local database. It then reads back whatever advertisement is stored, and
 * sets the "showAd" extra only when that advertisement's due date is still in the future.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.DBHelper;
import com.jalnovel.charger.common.TopAdvertisement;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.dialog.CustomLoadingDialog;

import java.util.Date;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
    Timer timer = new Timer();
    CustomLoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        loadingDialog = new CustomLoadingDialog(this);
        loadingDialog.show();

        // The same "TOP_ADVERTISEMENT" key is written in the callback, so the next start sends the
        // newer sync time.
        String syncTime = DBHelper.getDbHelper(this).getLastSyncTime("TOP_ADVERTISEMENT");
        HttpClientUtil.getTopAdvertisement(null, syncTime, new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray data) throws Exception {
                if(data != null) {
                    // Only the first element is examined. If it has no "picture", the stored
                    // advertisement and sync time stay unchanged.
                    JSONObject jsonObject = data.getJSONObject(0);

                    if(jsonObject.has("picture")) {
                        TopAdvertisement advertisement = TopAdvertisement.convert(jsonObject);
                        DBHelper.getDbHelper(WelcomeActivity.this).saveTopAdvertisement(advertisement);
                        DBHelper.getDbHelper(WelcomeActivity.this).saveSyncTime("TOP_ADVERTISEMENT", jsonObject.optString("syn_time"));
                    }
                }

                // The advertisement is read back from the database rather than from the response,
                // so a previously saved one still applies when nothing new arrived.
                TopAdvertisement advertisement = DBHelper.getDbHelper(WelcomeActivity.this).getTopAdvertisement();

                loadingDialog.dismiss();
                // Finishing this screen means Back from MainActivity does not return here.
                finish();

                Intent intent;
                // A stored advertisement whose due date has already passed opens MainActivity
                // without "showAd".
                if(advertisement != null && advertisement.dueDate.after(new Date())) {

                    intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    intent.putExtra("showAd", true);
                } else {
                    intent = new Intent(WelcomeActivity.this, MainActivity.class);
                }
                startActivity(intent);

            }
        });



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Timer starts its own thread when it is constructed, so cancelling it here ends that
        // thread with the activity.
        timer.cancel();
    }
}
