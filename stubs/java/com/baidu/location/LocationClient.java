// Stand-in for the Baidu location SDK's client (device and location server): delivers Android's last known fix
// on the main thread at start() and then every scan span until stop(); with no fix known, null once after start().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BDLocationListener listener;
    private int scanSpan;
    private boolean delivered;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Scheduled before delivery so a listener calling stop() cancels it.
            handler.postDelayed(this, scanSpan);
            BDLocation fix = lastFix();
            if (fix != null || !delivered) {
                delivered = true;
                listener.onReceiveLocation(fix);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
        scanSpan = option.scanSpan;
    }

    public void start() {
        delivered = false;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    private BDLocation lastFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null) {
                return new BDLocation(fix.getLatitude(), fix.getLongitude());
            }
        }
        return null;
    }
}
