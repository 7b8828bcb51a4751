// Stand-in for the Baidu map SDK's map view (a renderer): a FrameLayout whose marker and info window children are
// placed around the map centre by a plain projection.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/**
 * Lays out pinned marker and info-window children around the map centre, scaled by the current
 * zoom.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls do nothing here, whereas the real MapView resumes, pauses and frees
     * its map rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    static class Pin extends FrameLayout.LayoutParams {
        final LatLng position;
        final int yOffset;

        Pin(LatLng position, int yOffset) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.position = position;
            this.yOffset = yOffset;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        MapStatus s = map.status;
        if (s.target == null) {
            return;
        }
        double pxPerDegree = 256 * Math.pow(2, s.zoom) / 360;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getLayoutParams() instanceof Pin) {
                Pin p = (Pin) v.getLayoutParams();
                int x = (r - l) / 2 + (int) ((p.position.longitude - s.target.longitude) * pxPerDegree) - v.getMeasuredWidth() / 2;
                int y = (b - t) / 2 - (int) ((p.position.latitude - s.target.latitude) * pxPerDegree) - v.getMeasuredHeight() + p.yOffset;
                v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
            }
        }
    }
}
