// Stand-in for the Baidu map SDK's marker (a renderer): a position shown as a small view in the MapView.
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public class Marker {
    private final LatLng position;
    private final View view;

    Marker(LatLng position, View view) {
        this.position = position;
        this.view = view;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
