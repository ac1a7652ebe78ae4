// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API): a camera move,
// here to show given bounds with padding in pixels around them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
