/* Stand-in for Google Play services' maps Marker (not served by any registry): a marker GoogleMap keeps. */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(String id, MarkerOptions options) {
        // A marker without a position is refused with the NullPointerException the callers catch.
        if (options.getPosition() == null) {
            throw new NullPointerException("latlng cannot be null - a position is required.");
        }
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
