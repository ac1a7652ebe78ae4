// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android API): gets
// the map once the map fragment's view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
