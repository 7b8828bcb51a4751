/*
 * Shows a running charging session: elapsed time, energy used and cost, with an animated status
 * image and a stop button. onResume asks the server for the current state and, if a charge is
 * running, loads the pile code, counters and unit price. It then starts two main-thread loops: a
 * one-second tick that advances the local timer and redraws the labels, and a ten-second poll
 * through checkChargingStatus that corrects the counters from the server. Both loops run only
 * while isCharging and isVisible are true, so clearing either flag (stop button, poll result,
 * onPause, onStop) ends them at their next message.
 */
package com.jalnovel.charger.fragment;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.rest.HttpClientUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeCenterFragment extends Fragment {
    private TextView tvChargeTime;
    private TextView tvChargeCost;
    private TextView tvQuantity;
    private Button btnStop;
    ImageView ivChargeStatus;
    AnimationDrawable animation;
    /**
     * Written inside network response callbacks and read by the handler loops, hence volatile.
     */
    volatile boolean isCharging;
    private String code;
    /**
     * Advanced locally once a second and overwritten with the server value on each poll.
     */
    private volatile int seconds;
    private float unitPrice;
    private float usedKwh;
    boolean isVisible = false;

    Thread checkThread;

    /**
     * Poll trigger: each delayed message starts one status check, which schedules the next, so the
     * chain ends once a check is skipped here.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isCharging && isVisible) {
                checkChargingStatus();
            }
        }
    };

    /**
     * One-second display tick that reschedules itself. For example, unitPrice 1.5 and usedKwh 2.0
     * show cost "3.00" and quantity "2.00", while seconds grows by one each time.
     */
    Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isCharging && isVisible) {
                seconds++;
                String chargeTimeStr = getFormatChargeTime(seconds);
                String chargeCostStr = String.format("%.2f", unitPrice * usedKwh);
                tvChargeTime.setText(chargeTimeStr);
                tvChargeCost.setText(chargeCostStr);
                tvQuantity.setText(String.format("%.2f", usedKwh));
                if (isCharging) {
                    updateHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };

    public static ChargeCenterFragment newInstance() {
        ChargeCenterFragment fragment = new ChargeCenterFragment();
        return fragment;
    }

    public ChargeCenterFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_charge_center, container, false);
        tvChargeTime = (TextView) view.findViewById(R.id.tvChargeTime);
        tvChargeCost = (TextView) view.findViewById(R.id.tvChargeCost);
        tvQuantity = (TextView) view.findViewById(R.id.tvQuantity);
        btnStop = (Button) view.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the stop request for the pile code that onResume stored for this phone
                // number.
                HttpClientUtil.stopCharge(getActivity(), new Preferences(getActivity()).phone, code, new HttpClientUtil.ResponseListener() {
                    @Override
                    public void onResponse(JSONArray data) throws Exception {
                        if (data != null) {
                            final JSONObject json = data.getJSONObject(0);
                            int result = json.optInt("result");
                            if (result == 0) {
                                // Clearing the flag stops both the tick and the poll loops at
                                // their next message.
                                isCharging = false;
                                Toast.makeText(getActivity(), "充电已停止", Toast.LENGTH_SHORT).show();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Figures from the server's info object replace the local
                                        // counters when present. actual_time is in minutes, so 95
                                        // becomes 5700 seconds, shown as "01:35:00".
                                        JSONObject info = json.optJSONObject("info");
                                        String chargeTimeStr = getFormatChargeTime(seconds);
                                        String chargeCostStr = String.format("%.2f", unitPrice * usedKwh);
                                        float kwh = usedKwh;
                                        if( info != null ) {
                                            kwh = (float)info.optDouble("kwh");
                                            chargeTimeStr = getFormatChargeTime(info.optInt("actual_time") * 60);
                                            chargeCostStr = String.format("%.2f", info.optDouble("amount"));
                                        }
                                        tvChargeTime.setText(chargeTimeStr);
                                        tvChargeCost.setText(chargeCostStr);
                                        tvQuantity.setText(String.format("%.2f", kwh));
                                        animation.stop();
                                        btnStop.setVisibility(View.GONE);
                                    }
                                });

                            } else {
                                // A non-zero result leaves the session running and shows the
                                // server's reason, or a default message when there is none.
                                String reason = json.optString("reason");
                                if (TextUtils.isEmpty(reason)) {
                                    reason = "停止充电失败, 请稍候重试";
                                }
                                Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
        ivChargeStatus = (ImageView) view.findViewById(R.id.ivChargeStatus);
        animation = (AnimationDrawable) ivChargeStatus.getBackground();
        animation.setOneShot(false);
        // isCharging keeps its value while the view is rebuilt, so a new view picks up the
        // animation and polling right away.
        if (isCharging) {
            animation.start();
            btnStop.setVisibility(View.VISIBLE);
            checkChargingStatus();
        } else {
            btnStop.setVisibility(View.GONE);
        }
        return view;
    }

    private void checkChargingStatus() {
        // The state before this check, so the "stopped" toast appears only when this poll sees
        // charging turn into not charging.
        final boolean prev = isCharging;
        HttpClientUtil.checkChargeStatus(null, new Preferences(getActivity()).phone, new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray data) throws Exception {
                if (data != null) {
                    JSONObject result = data.getJSONObject(0).getJSONObject("result");
                    // Status "0" means still charging. seconds and usedKwh are taken from the
                    // server, which corrects drift in the local one-second tick.
                    isCharging = "0".equals(result.optString("status"));
                    seconds = result.optInt("seconds");
                    usedKwh = (float) result.optDouble("used_kwh");
                    if( !isCharging ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animation.stop();
                                btnStop.setVisibility(View.GONE);
                                if( prev ) {
                                    Toast.makeText(getActivity(), "充电已停止", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        handler.sendEmptyMessageDelayed(0, 10000);
                    }
                } else {
                    // With no data, polling keeps going every 10 s only if a charge was running
                    // before this check.
                    if( prev ) {
                        handler.sendEmptyMessageDelayed(0, 10000);
                    }
                }
            }
        });
    }

    /**
     * Splits a second count into hours, minutes and seconds. For example, 3725 gives minutes 62
     * and s 5, then hour 1 and minutes 2, so "01:02:05". Hours are not wrapped at 24.
     */
    private String getFormatChargeTime(long seconds) {
        int minutes = (int) (seconds / 60);
        long s = seconds % 60;
        int hour = minutes / 60;
        minutes = minutes % 60;
        return String.format("%02d:%02d:%02d", hour, minutes, s);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the session from the server on each resume, because onStop clears isCharging and
        // onPause clears isVisible.
        HttpClientUtil.checkChargeStatus(getActivity(), new Preferences(getActivity()).phone, new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray data) throws Exception {
                if (data != null) {
                    JSONObject result = data.getJSONObject(0).getJSONObject("result");
                    isCharging = "0".equals(result.optString("status"));
                    if( isCharging ) {
                        code = result.optString("pile_code");
                        seconds = result.optInt("seconds");
                        usedKwh = (float) result.optDouble("used_kwh");
                        unitPrice = (float) result.optDouble("unit_price");
                        if( isCharging ) {
                            btnStop.setVisibility(View.VISIBLE);
                            animation.start();
                            // Restarts the one-second display tick, which onPause halted by
                            // clearing isVisible.
                            updateHandler.sendEmptyMessageDelayed(0, 1000);
                            // isVisible is false before the first resume and after onPause, so
                            // the 10 s poll starts here on each resume.
                            if (!isVisible) {
                                isVisible = true;
                                checkChargingStatus();
                            }
                        }
                    } else {
                        // A charge that ended meanwhile, e.g. while the app was in the background.
                        animation.stop();
                        btnStop.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Halts both handler loops at their next message; onResume starts them again.
        isVisible = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
        // Also forgets the charging state; the next onResume restores it from the server.
        isCharging = false;
        animation.stop();
    }
}
