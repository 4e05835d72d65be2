// Stand-in for Google Play services' maps API for this app.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private final String mId;
    private final MarkerOptions mOptions;
    private LatLng mPosition;
    private Object mTag;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mOptions = options;
        mPosition = options.mPosition;
    }

    public String getId() { return mId; }
    public LatLng getPosition() { return mPosition; }
    public void setPosition(LatLng position) { mPosition = position; }
    /**
     * This comes only from the MarkerOptions the marker was built with, while a real Marker can
     * change it through setDraggable.
     */
    public boolean isDraggable() { return mOptions.mDraggable; }
    public Object getTag() { return mTag; }
    public void setTag(Object tag) { mTag = tag; }

    public void showInfoWindow() { mMap.showInfoWindow(this); }
    public boolean isInfoWindowShown() { return mMap.isInfoWindowShown(this); }
    public void remove() { mMap.removeMarker(this); }
}
