// Stand-in for Google Play services' maps API for this app: keeps state, draws nothing.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final SupportMapFragment mFragment;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private int mNextId;
    private int mMapType = 1;
    private boolean mMyLocationEnabled;
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private OnCameraIdleListener mCameraIdleListener;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMarkerDragListener mMarkerDragListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private Marker mInfoWindowMarker;
    private View mInfoWindow;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public void setMapType(int type) { mMapType = type; }
    /**
     * This stub only stores the flag, unlike the real map, which throws a SecurityException when
     * location permission has not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) { mMyLocationEnabled = enabled; }
    public UiSettings getUiSettings() { return mUiSettings; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { mCameraIdleListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mMapClickListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { mMarkerClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { mInfoWindowClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { mMarkerDragListener = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { mInfoWindowAdapter = adapter; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mNextId++, options);
        mMarkers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() { return new CameraPosition(mTarget, mZoom); }
    /**
     * This stub jumps straight to the final position, unlike the real map, which animates the
     * camera over time before it goes idle.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    // Jumps to the end of the move, then reports the camera idle.
    public void moveCamera(CameraUpdate update) {
        LatLngBounds b = update.mBounds;
        double zoom = update.mZoom;
        mTarget = b == null ? update.mTarget : b.getCenter();
        if (b != null) {
            // The largest zoom showing the bounds round their center in the view less the padding.
            int[] size = viewSize();
            double ty = y(mTarget.latitude), dy = Math.max(ty - y(b.northeast.latitude), y(b.southwest.latitude) - ty);
            zoom = Math.log(Math.min((size[0] - 2 * update.mPadding) / (x(b.northeast.longitude) - x(b.southwest.longitude)),
                    (size[1] - 2 * update.mPadding) / (2 * dy)) / 256) / Math.log(2);
        }
        zoom = zoom > 0 ? Math.min(21, zoom) : 0;
        mZoom = (float) zoom > zoom ? Math.nextDown((float) zoom) : (float) zoom; // rounded down, so the bounds fit
        if (mCameraIdleListener != null) mCameraIdleListener.onCameraIdle();
    }

    public Projection getProjection() {
        int[] size = viewSize();
        double world = 256 * Math.pow(2, mZoom);
        double tx = x(mTarget.longitude), ty = y(mTarget.latitude);
        double hw = size[0] / world / 2, hh = size[1] / world / 2;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(lat(ty + hh), (tx - hw) * 360 - 180),
                new LatLng(lat(ty - hh), (tx + hw) * 360 - 180))));
    }

    // Web Mercator, as fractions of the world: x from the west, y from the north.
    private static double x(double lng) { return (lng + 180) / 360; }

    private static double y(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lat(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))); }

    // The map view's size in pixels, or the screen's while it is not laid out.
    private int[] viewSize() {
        View view = mFragment.getView();
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        return view != null && view.getWidth() > 0 && view.getHeight() > 0 ? new int[] {view.getWidth(), view.getHeight()}
                : new int[] {screen.widthPixels, screen.heightPixels};
    }

    // Called by Marker.
    public void showInfoWindow(Marker marker) {
        View view = null;
        if (marker != null && mInfoWindowAdapter != null) {
            view = mInfoWindowAdapter.getInfoWindow(marker);
            // When both adapter methods give null, this stub keeps a null window, unlike the real
            // map, which falls back to its default info window.
            if (view == null) view = mInfoWindowAdapter.getInfoContents(marker);
        }
        mInfoWindowMarker = marker;
        mInfoWindow = view;
    }

    public boolean isInfoWindowShown(Marker marker) { return marker == mInfoWindowMarker; }

    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
        if (marker == mInfoWindowMarker) showInfoWindow(null);
    }

    // A user's finger, and what the user sees.
    public void clickMarker(Marker marker) {
        if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
    }

    public void clickInfoWindow(Marker marker) {
        if (mInfoWindowClickListener != null) mInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public void clickMap(LatLng latLng) {
        showInfoWindow(null);
        if (mMapClickListener != null) mMapClickListener.onMapClick(latLng);
    }

    public void dragMarker(Marker marker, LatLng latLng) {
        if (!marker.isDraggable()) return;
        OnMarkerDragListener listener = mMarkerDragListener;
        if (listener != null) listener.onMarkerDragStart(marker);
        marker.setPosition(latLng);
        if (listener != null) {
            listener.onMarkerDrag(marker);
            listener.onMarkerDragEnd(marker);
        }
    }

    public List<Marker> getMarkers() { return new ArrayList<>(mMarkers); }

    public View getInfoWindow() { return mInfoWindow; }
}
