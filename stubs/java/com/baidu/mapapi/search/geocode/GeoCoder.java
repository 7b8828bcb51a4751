// Stand-in for the Baidu search SDK's geocoder (a map server): reverse geocoding through android.location.Geocoder,
// answered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;

/**
 * Reverse geocodes through android.location.Geocoder on the calling thread, blocking it, then
 * posts the first address line and locality to the listener on the main looper.
 */
public class GeoCoder {
    private final Geocoder geocoder = new Geocoder(SDKInitializer.getContext());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        try {
            List<Address> found = geocoder.getFromLocation(option.location.latitude, option.location.longitude, 1);
            if (!found.isEmpty()) {
                result.error = SearchResult.ERRORNO.NO_ERROR;
                result.address = found.get(0).getAddressLine(0);
                result.addressDetail.city = found.get(0).getLocality();
            }
        } catch (IOException e) {
            // Left as RESULT_NOT_FOUND.
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        // Always true, even when the lookup failed.
        return true;
    }

    /** Drops the listener: results still pending are not delivered. */
    public void destroy() {
        listener = null;
    }
}
