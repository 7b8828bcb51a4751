/*
 * Tab host that gates tab switching on login state. The first tab always switches. For any other
 * tab, a logged-out user is sent to MainActivity's login, with the requested tab id passed along.
 * For a logged-in user, the second tab starts pay password setup or a barcode scan instead of
 * switching, while the remaining tabs switch normally. setActivity must be called before any tab
 * other than the first is chosen.
 */
package com.jalnovel.charger.fragment;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

import com.jalnovel.charger.activity.MainActivity;
import com.jalnovel.charger.common.Preferences;

public class MyFragmentTabHost extends FragmentTabHost {

    /**
     * onTabChanged checks entries by position, so index 0 and index 1 carry special handling and
     * their order matters.
     */
    public static final String[] TAG_IDS = {"首页", "扫码充电", "充电中心", "我的", "充值"};

    private MainActivity mainActivity;

    public MyFragmentTabHost(Context context) {
        super(context);
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (TAG_IDS[0].equals(tabId)) {
            super.onTabChanged(tabId);
            return ;
        }
        Preferences prefs = new Preferences(getContext());
        if (prefs.isLogin()) {
            // the scan tab opens the barcode scan instead of switching tabs
            if (TAG_IDS[1].equals(tabId)) {
                if (prefs.needSetPayPassword()) {
                    mainActivity.startSetPayPassword(TAG_IDS[1]);
                } else {
                    mainActivity.startBarcodeScan();
                }
            } else {
                super.onTabChanged(tabId);
            }
        } else {
            // open login activity
            mainActivity.startLogin(tabId);
        }
    }
}
