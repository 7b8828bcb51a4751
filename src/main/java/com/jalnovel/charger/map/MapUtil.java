/*
 * Only the scan span is set on the option; every other LocationClientOption setting keeps its
 * default, and the caller must start the returned client.
 */
package com.jalnovel.charger.map;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class MapUtil {

    /**
     * A location client delivering to listener every scanSpanMs once started; not started here.
     */
    public static LocationClient createLocationClient(Context context, BDLocationListener listener, int scanSpanMs) {
        LocationClient client = new LocationClient(context);
        client.registerLocationListener(listener);
        LocationClientOption option = new LocationClientOption();
        option.setScanSpan(scanSpanMs);
        client.setLocOption(option);
        return client;
    }
}
