/* Stand-in for Google Play services' maps Circle (not served by any registry): a circle GoogleMap keeps. */
package com.google.android.gms.maps.model;

public final class Circle {

    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
