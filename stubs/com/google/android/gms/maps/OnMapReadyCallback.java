// Stand-in for Google Play services maps (not served here): called on the main looper once the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
