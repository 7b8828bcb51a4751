/*
 * Adapts a ChargeStation to the Baidu map clustering ClusterItem interface. Its position is the
 * station's LatLng, and every item uses the same drawable marker icon. getChargeStation lets code
 * holding a cluster item get back the station it wraps.
 */
package com.jalnovel.charger.map;

import com.baidu.mapapi.clusterutil.clustering.ClusterItem;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.model.LatLng;
import com.jalnovel.charger.R;
import com.jalnovel.charger.common.ChargeStation;

public class ChargeStationClusterItem implements ClusterItem {

    private ChargeStation chargeStation;

    public ChargeStationClusterItem(ChargeStation chargeStation) {
        this.chargeStation = chargeStation;
    }

    @Override
    public LatLng getPosition() {
        return this.chargeStation.getLatLng();
    }

    @Override
    public BitmapDescriptor getBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
    }

    public ChargeStation getChargeStation() {
        return this.chargeStation;
    }
}
