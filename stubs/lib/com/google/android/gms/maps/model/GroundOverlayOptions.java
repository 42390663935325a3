// Stand-in for Google Maps' GroundOverlayOptions; nothing is drawn, so only the image, place and
// width are kept.
package com.google.android.gms.maps.model;

public class GroundOverlayOptions {
    private BitmapDescriptor image;
    private LatLng location;
    private float width;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width) {
        this.location = location;
        this.width = width;
        return this;
    }

    /**
     * Transparency and, below, visibility are dropped, unlike the real options, which keep them.
     */
    public GroundOverlayOptions transparency(float transparency) {
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        return this;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLng getLocation() {
        return location;
    }

    public float getWidth() {
        return width;
    }
}
