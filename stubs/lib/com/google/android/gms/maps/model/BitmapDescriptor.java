// Stand-in for Google Maps' BitmapDescriptor: the drawable resource or the default marker's hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
