// Stand-in for Google Play services' maps API for this app.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;
    boolean mDraggable;

    public MarkerOptions position(LatLng position) { mPosition = position; return this; }
    /**
     * title, snippet and icon ignore their arguments in this stub, unlike the real class, which
     * keeps them.
     */
    public MarkerOptions title(String title) { return this; }
    public MarkerOptions snippet(String snippet) { return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { return this; }
    public MarkerOptions draggable(boolean draggable) { mDraggable = draggable; return this; }
}
