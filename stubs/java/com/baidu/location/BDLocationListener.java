// Stand-in for the Baidu location SDK's listener (device and location server): receives each fix, or null.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
