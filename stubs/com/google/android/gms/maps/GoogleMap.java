/*
 * Stand-in for Google Play services' GoogleMap (not served by any registry; no map renderer exists
 * here): it keeps the markers and circles it is given, so a run can read them, and performMapClick / performInfoWindowClick fire the listeners a tap would.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    // Marker ids ("m0", "m1", ...) stay unique across maps and clears, as callers key data by them.
    private static int nextMarkerId;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId, options);
        nextMarkerId++;
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    /** Nothing is drawn, so the camera has nowhere to move. */
    public void animateCamera(CameraUpdate update) {
    }

    /** Nothing is drawn, so there is no location dot to show. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** For runs: the markers on the map now (hidden ones included, see Marker.isVisible). */
    public List<Marker> getMarkers() {
        // A copy, so later adds or clears leave a returned list unchanged.
        return new ArrayList<>(markers);
    }

    /** For runs: the circles on the map now. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** For runs: a tap on the map at latLng. */
    public void performMapClick(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /** For runs: a tap on the info window of marker. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
