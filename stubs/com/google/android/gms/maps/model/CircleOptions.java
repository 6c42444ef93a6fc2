/* Stand-in for Google Play services' maps CircleOptions (not served by any registry): a circle's settings. */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    // Nothing is drawn, so the colours and stroke are not kept.
    public CircleOptions fillColor(int fillColor) {
        return this;
    }

    public CircleOptions strokeColor(int strokeColor) {
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
