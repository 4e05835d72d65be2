// Stand-in for Google Play services' maps API for this app.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final Object mSource;

    BitmapDescriptor(Object source) {
        mSource = source;
    }
}
