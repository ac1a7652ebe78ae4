// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API): no tiles are
// drawn here; the map keeps what the app puts on it (markers, polylines with their points, map
// type, camera bounds, padding and target, UI settings) for the getters below. A click on the
// map view reports the LatLng under the touch (a flat projection of the camera bounds fitted
// into the view; the camera target when no touch position is known) to the click listener.
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private LatLngBounds cameraBounds;
    private int cameraPadding;
    private OnMapClickListener onMapClickListener;
    private float touchX = -1;
    private float touchY = -1;

    GoogleMap(View view) {
        this.view = view;
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng point = pointAt(touchX, touchY);
                touchX = -1;
                touchY = -1;
                if (onMapClickListener != null) {
                    onMapClickListener.onMapClick(point);
                }
            }
        });
    }

    private LatLng pointAt(float x, float y) {
        int width = view.getWidth() - 2 * cameraPadding;
        int height = view.getHeight() - 2 * cameraPadding;
        if (cameraBounds == null || x < 0 || width <= 0 || height <= 0) {
            return cameraTarget;
        }
        double latitudeSpan = cameraBounds.northeast.latitude - cameraBounds.southwest.latitude;
        double longitudeSpan = cameraBounds.northeast.longitude - cameraBounds.southwest.longitude;
        if (longitudeSpan < 0) {
            longitudeSpan += 360.0;
        }
        // Degrees per pixel when the bounds are fitted into the view inside the padding.
        double scale = Math.max(longitudeSpan / width, latitudeSpan / height);
        return new LatLng(cameraTarget.latitude - (y - view.getHeight() / 2f) * scale,
                cameraTarget.longitude + (x - view.getWidth() / 2f) * scale);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + polylines.size(), options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
        cameraPadding = update.padding;
        cameraTarget = update.bounds.getCenter();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** The bounds of the last camera move, or null before the first. */
    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    public int getCameraPadding() {
        return cameraPadding;
    }
}
