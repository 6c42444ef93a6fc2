/* Stand-in for Google Play services' maps CameraUpdate (not served by any registry): where the camera goes. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getTarget() {
        return target;
    }

    /** The zoom level, or -1 when the update keeps the current zoom. */
    public float getZoom() {
        return zoom;
    }
}
