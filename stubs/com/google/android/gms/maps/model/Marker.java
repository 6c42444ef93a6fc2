/* Stand-in for Google Play services' maps Marker (not served by any registry): a marker GoogleMap keeps. */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final MarkerOptions options;
    private boolean visible = true;

    public Marker(String id, MarkerOptions options) {
        // A marker without a position is refused with the NullPointerException the callers catch.
        if (options.getPosition() == null) {
            throw new NullPointerException("latlng cannot be null - a position is required.");
        }
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
