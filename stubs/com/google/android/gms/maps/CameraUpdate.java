// Stand-in for Google Play services maps (not served here): a camera move, worked out against the map it
// is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Resolver {
        CameraPosition resolve(GoogleMap map);
    }

    final Resolver resolver;

    CameraUpdate(Resolver resolver) {
        this.resolver = resolver;
    }
}
