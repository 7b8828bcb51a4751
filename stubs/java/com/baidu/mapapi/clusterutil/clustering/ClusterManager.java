// Stand-in for the Baidu cluster utility's manager (plain stand-in): no grouping, one marker per item at its
// position with its image; getMarker gives back a marker's item.
package com.baidu.mapapi.clusterutil.clustering;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMapStatusChangeListener {
    private final BaiduMap map;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, T> markers = new HashMap<>();

    public ClusterManager(Context context, BaiduMap map) {
        this.map = map;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
        cluster();
    }

    public void cluster() {
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
        for (T item : items) {
            // Items without a position (stations with no coordinates) get no marker.
            if (item.getPosition() != null) {
                markers.put(map.addMarker(item.getPosition(), item.getBitmapDescriptor()), item);
            }
        }
    }

    public T getMarker(Marker marker) {
        return markers.get(marker);
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        // Markers are never grouped, so moving the map changes nothing.
    }
}
