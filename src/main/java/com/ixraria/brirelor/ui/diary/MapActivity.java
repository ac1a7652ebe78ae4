/*
 * Shows a workout's GPS route on a Google map with start and goal markers, and a spinner that
 * switches the map type. onCreate fills the spinner and requests the map asynchronously.
 * onMapReady stores the map, then loads the route once for the workoutId intent extra through the
 * manager. The listener reads data_gps as a flat array of alternating latitude and longitude,
 * skips filtered pairs, draws the kept points as one polyline and frames the camera on them. map
 * is the only state the spinner and the route code share, and it stays null until onMapReady.
 */
package com.ixraria.brirelor.ui.diary;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRouteRequest;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

public class MapActivity extends BrireLorActivity implements OnMapReadyCallback {

    /**
     * Set only in onMapReady and read by the spinner listener.
     */
    private GoogleMap map;
    private Spinner terrainSpinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapview_fragment);
        final ActionBar ab = getSupportActionBar();
        // The order must match the switch in onItemSelected, where positions 0 to 3 map to
        // terrain, normal, satellite and hybrid.
        String[] strings = {getResources().getString(R.string.Terrain), getResources().getString(R.string.Normal), getResources().getString(R.string.Satellite), getResources().getString(R.string.Hybrid)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.action_dropdown_item, android.R.id.text1, strings);

        terrainSpinner = (Spinner) this.findViewById(R.id.terrainSpinner);

        terrainSpinner.setAdapter(adapter);

        terrainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                // Also the fallback for any other position, and the same type onMapReady sets
                // first.
                int mapType = GoogleMap.MAP_TYPE_TERRAIN;
                switch (position) {
                    case 0:
                        mapType = GoogleMap.MAP_TYPE_TERRAIN;
                        break;
                    case 1:
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                        break;
                    case 2:
                        mapType = GoogleMap.MAP_TYPE_SATELLITE;
                        break;
                    case 3:
                        mapType = GoogleMap.MAP_TYPE_HYBRID;
                        break;
                }


                // the map may not be ready yet
                if (map != null) {
                    map.setMapType(mapType);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        assert ab != null;
        ab.setDisplayHomeAsUpEnabled(true);


        // Every creation requests the map, a recreated one too. Until onMapReady runs, map is
        // null, which the spinner listener checks.
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        // Passed to the request as it is, null too when the intent lacks the extra.
        String workoutId = this.getIntent().getStringExtra("workoutId");

        ModelListener routeListener = new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {
                // Values are read in pairs at i and i + 1, with the first as latitude and the
                // second as longitude, so the array must have even length.
                double[] coordinates = (double[]) model.get("data_gps");
                PolylineOptions polyline = new PolylineOptions().color(getResources().getColor(R.color.orange));

                // Width 8 is in screen pixels; geodesic segments follow the Earth's curve instead
                // of straight screen lines.
                polyline.width(8);
                polyline.geodesic(true);

                // Each start value is past the far end of its range, so the first kept point
                // replaces it.
                double maxX = -90;
                double minX = 90;
                double minY = 180;
                double maxY = -180;
                boolean start = true;
                double lastX = 0;
                double lastY = 0;
                for (int i = 0; i < coordinates.length; i += 2) {
                    double x = coordinates[i];
                    double y = coordinates[i + 1];
                    // A pair with either value above 1000 is left out of the line, the bounds and
                    // the markers.
                    if(x > 1000 || y > 1000)
                        continue;
                    maxX = Math.max(maxX, x);
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                    polyline.add(new LatLng(x, y));
                    lastX = x;
                    lastY = y;
                    if(start)
                    {
                        start = false;
                        // The first kept point gets the start marker and the last kept point the
                        // goal marker; with a single kept point both sit on the same spot.
                        mark(true, lastX, lastY);
                    }

                }
                // Without a kept point there is no route to mark or frame.
                if (start)
                    return;
                mark(false, lastX, lastY);

                // Southwest corner from the minima, northeast corner from the maxima; kept points
                // (59.3, 18.0) and (59.4, 18.1) give bounds from (59.3, 18.0) to (59.4, 18.1).
                LatLngBounds bounds = new LatLngBounds(
                        new LatLng(minX, minY), new LatLng(maxX, maxY));
                // 100 is the padding in pixels kept between the route's bounds and the map edges.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                map.addPolyline(polyline);
            }

            private void mark(boolean first, double lastX, double lastY) {
                MarkerOptions marker = new MarkerOptions();
                BitmapDescriptor image = null;
                if(first)
                {
                    image = BitmapDescriptorFactory.fromResource(R.drawable.start);
                    marker.icon(image);
                    // Both icons are anchored at their center instead of the default bottom
                    // middle, so the image is centered on the coordinate.
                    marker.anchor(0.5f,  0.5f);
                }
                else
                {
                    image = BitmapDescriptorFactory.fromResource(R.drawable.goal);
                    marker.icon(image);
                    marker.anchor(0.5f,  0.5f);
                }
                marker.position(new LatLng(lastX, lastY));
                map.addMarker(marker);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // On failure the map stays without route or markers and no message is shown.
                return;
            }
        };
        GetWorkoutRouteRequest routeRequest = new GetWorkoutRouteRequest(workoutId);
        getBrireLorManager().loadOnce(routeRequest, routeListener);

    }

}
