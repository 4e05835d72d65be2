/*
 * Shows mural sites from the server as clustered pins on a hybrid Google Map, and lets a logged-in
 * user place a new site on the map. onCreate asks for location permission and requests the map,
 * and onMapReady wires a ClusterManager as the camera-idle, marker-click and info-window handler
 * before loading sites, after a stored-credential login when the user isn't logged in. getSites
 * rebuilds the cluster items from the server response. Menu visibility and add mode both follow
 * the app-wide MuralApp.loggedIn flag. The renderer stores each Site in its marker's tag, and
 * MyCustomAdapterForItems reads that tag to build the item info window.
 */
package es.beltelor.mural.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.squareup.picasso.Picasso;

import es.beltelor.mural.MuralApp;
import es.beltelor.mural.R;
import es.beltelor.mural.model.MyItem;
import es.beltelor.mural.model.Site;
import es.beltelor.mural.model.SitesResponse;
import es.beltelor.mural.model.StatusResponse;
import es.beltelor.mural.network.ApiClient;
import es.beltelor.mural.network.ApiInterface;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Besides being the map callback, the activity is the listener for cluster clicks, cluster
 * info-window clicks and item info-window clicks, all registered in onMapReady.
 */
public class MapsActivity extends BaseActivity implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<MyItem>, ClusterManager.OnClusterInfoWindowClickListener<MyItem>,
        ClusterManager.OnClusterItemClickListener<MyItem>, ClusterManager.OnClusterItemInfoWindowClickListener<MyItem> {

    /**
     * Zoom level used whenever the camera centres on the device, both on the first location fix
     * and when add mode starts.
     */
    private static final int DEFAULT_ZOOM = 15;
    private GoogleMap mMap;
    /**
     * Both permissions are passed together, so hasPermissions only reports true when coarse and
     * fine location are both granted.
     */
    private String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    FusedLocationProviderClient mFusedLocationClient;
    GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until getDeviceLocation gets a cached fix; getSites and enableAddMode choose
     * their camera behaviour by whether it is null.
     */
    Location mLastLocation;

    Context context;

    Menu menu;
    /**
     * These stay null until onCreateOptionsMenu runs, which is why onResume and disableAddMode
     * check them before use.
     */
    MenuItem loginMenuItem, myAccountMenuItem, addSiteMenuItem, completeSiteMenuItem;

    private Cluster<MyItem> clickedCluster;
    private MyItem clickedClusterItem;

    /**
     * The draggable marker placed in add mode; it is non-null only between enableAddMode placing
     * it and disableAddMode removing it, and goToCompleteSite reads its position.
     */
    private Marker addedMarker;

    private ClusterManager<MyItem> mClusterManager;

    ProgressDialog progressDialog;

    private List<Marker> markers = new ArrayList<Marker>();

    @Override
    @SuppressLint("MissingPermission")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        context = this;

        // If permission is missing, the system dialog is shown with request code 101; the map can
        // become ready before the user answers, in which case onMapReady skips the location layer.
        if (!EasyPermissions.hasPermissions(this, locationPermissions)) {
            EasyPermissions.requestPermissions(this,"Access for location",101,locationPermissions);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, and until then mMap and mClusterManager are null, which
        // onResume guards against.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getSites needs the cluster manager created in onMapReady; on first start onResume runs
        // before the map is ready, so the first load comes from onMapReady, while later resumes
        // reload so sites added elsewhere appear.
        if (mMap != null) { getSites(); }

        // Login state can change in LoginActivity or MyAccountActivity, so the menu is resynced on
        // every resume once it exists.
        if (((MuralApp) getApplicationContext()).loggedIn) {
            if (loginMenuItem != null) {
                loginMenuItem.setVisible(false);
                myAccountMenuItem.setVisible(true);
                addSiteMenuItem.setVisible(true);
            }
        } else {
            if (loginMenuItem != null) {
                loginMenuItem.setVisible(true);
                myAccountMenuItem.setVisible(false);
                addSiteMenuItem.setVisible(false);
            }
        }
        // Any half-finished add mode is cleared on resume, for example after returning from
        // AddSiteActivity, so the placed marker is removed and the menu is reset.
        disableAddMode();
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // The location layer and initial centring happen only if permission is already granted at
        // the moment the map is ready.
        if (EasyPermissions.hasPermissions(this, locationPermissions)) {
            mMap.setMyLocationEnabled(true);
            getDeviceLocation();
        }

        mClusterManager = new ClusterManager<MyItem>(this, mMap);
        // The cluster manager regroups items each time the camera stops moving, so zooming splits
        // or merges clusters.
        mMap.setOnCameraIdleListener(mClusterManager);

        RenderClusterInfoWindow renderer = new RenderClusterInfoWindow(this, mMap, mClusterManager);
        // The renderer has to be set before any items are added so every item marker gets the pin
        // icon and its Site tag.
        mClusterManager.setRenderer(renderer);

        mMap.setOnInfoWindowClickListener(mClusterManager);
        // The map hands info-window requests to the MarkerManager, which passes each to the
        // adapter of the collection the marker belongs to; item markers live in the marker
        // collection and so use MyCustomAdapterForItems.
        mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(
                new MyCustomAdapterForItems(getLayoutInflater())
        );
        // Marker clicks go to the cluster manager, which decides whether a cluster or a single
        // item was clicked and calls the matching listener.
        mMap.setOnMarkerClickListener(mClusterManager);

        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Records the tapped item; returning false lets the map do its default click handling,
        // centring on the marker and opening its info window.
        mClusterManager.setOnClusterItemClickListener(
                new ClusterManager.OnClusterItemClickListener<MyItem>() {
                    @Override
                    public boolean onClusterItemClick(MyItem item) {
                        clickedClusterItem = item;
                        return false;
                    }
                });

        // When not logged in, tryAutomaticLogin calls getSites on every outcome, so the sites are
        // loaded in either branch.
        if (!((MuralApp) getApplicationContext()).loggedIn) {
            tryAutomaticLogin();
        } else {
            getSites();
        }
    }

    // Gets device and/or latest known position.
    private void getDeviceLocation() {
        // The location call can throw SecurityException if permission is not held, which the catch
        // below logs.
        try {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            Task<Location> locationResult = mFusedLocationClient.getLastLocation();
            locationResult.addOnCompleteListener(this, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    // A successful task can still carry a null location when no fix is cached, so
                    // the camera only moves when a location is present.
                    if (task.isSuccessful()) {
                        // Set the map's camera position to the current location of the device.
                        mLastLocation = task.getResult();

                        if (mLastLocation != null) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(mLastLocation.getLatitude(),
                                            mLastLocation.getLongitude()), DEFAULT_ZOOM));
                        }
                    } else {
                        Log.d("ERROR", "Current location is null. Using defaults.");
                        Log.e("ERROR", "Exception: %s", task.getException());
                        // Without a location the my-location button is hidden.
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                }
            });
        } catch(SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    @Override
    public void onClusterItemInfoWindowClick(MyItem myItem) {
        // The details screen receives only the site id under "site_id".
        Intent i = new Intent(this, SiteDetailsActivity.class);
        i.putExtra("site_id", myItem.getSite().id);
        startActivity(i);
    }

    /**
     * Collects every item position in the cluster into bounds and animates the camera to fit them
     * with 100 px padding; for items at (40.0, -3.0) and (40.1, -3.2) the bounds run from (40.0,
     * -3.2) to (40.1, -3.0). Returning true consumes the click, so the map does not run its
     * default click handling.
     */
    @Override
    public boolean onClusterClick(Cluster<MyItem> cluster) {
        // Zoom in the cluster. Need to create LatLngBounds and including all the cluster items
        // inside of bounds, then animate to center of the bounds.

        // Create the builder to collect all essential cluster items for the bounds.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (MyItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        // Get the LatLngBounds
        final LatLngBounds bounds = builder.build();

        // Animate camera to the bounds
        int padding = 100;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MyItem> cluster) {
        // All sites in the cluster go to the details screen as one list under "sites"; the
        // ArrayList is passed through the Serializable overload, so each Site must be serializable
        // at runtime.
        Intent i = new Intent(this, SiteDetailsActivity.class);
        ArrayList<Site> sites = new ArrayList<Site>();
        for (MyItem item : cluster.getItems()) {
            sites.add(item.getSite());
        }
        i.putExtra("sites", sites);
        startActivity(i);
    }

    @Override
    public boolean onClusterItemClick(MyItem myItem) {
        return false;
    }

    private void clearSites() {
        mClusterManager.clearItems();
    }

    /**
     * Clears all current items before fetching, so repeated calls replace the pins instead of
     * duplicating them. It needs mClusterManager, so it must only run after onMapReady. Retrofit
     * delivers the callbacks on the main thread, where map and view calls are allowed.
     */
    public void getSites() {
        clearSites();

        // create an instance of ApiInterface to perform the network request
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        // The dialog is cancelable, so the user can dismiss it with back while the request keeps
        // running; both callbacks cancel it when the call ends.
        progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);

        Call<SitesResponse> call = apiService.getSites();
        call.enqueue(new retrofit2.Callback<SitesResponse>() {
            @Override
            public void onResponse(Call<SitesResponse>call, Response<SitesResponse> response) {
                progressDialog.cancel();
                SitesResponse sitesResponse = response.body();
                // A status of "OK" means the results list is filled; any other status shows the
                // server's error text as a toast and leaves the map empty.
                if (sitesResponse.status.equals("OK")) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (int i = 0; i < sitesResponse.results.size(); i++) {
                        final double lat = sitesResponse.results.get(i).lat.floatValue();
                        final double lng = sitesResponse.results.get(i).lng.floatValue();
                        final String name = sitesResponse.results.get(i).name;
                        final String description = sitesResponse.results.get(i).description;
                        mClusterManager.addItem(
                                new MyItem(lat, lng, name, description, sitesResponse.results.get(i))
                        );
                        // Every site position is added to the builder so the camera can later fit
                        // all sites at once.
                        builder.include(new LatLng(lat, lng));
                    }
                    // Forces clustering right away, so the new items appear without waiting for
                    // the next camera-idle event.
                    mClusterManager.cluster();

                    // The fit only runs when at least one site arrived, since building bounds from
                    // no points throws, and only when there is no device location, so it does not
                    // override the camera centred on the user.
                    if (sitesResponse.results.size() > 0 && mLastLocation == null) {
                        final LatLngBounds bounds = builder.build();
                        int padding = 100;
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        mMap.animateCamera(cu);
                    }
                } else { // error
                    Toast.makeText(MapsActivity.this, sitesResponse.error, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<SitesResponse>call, Throwable t) {
                Log.d("DEBUG", t.toString());
                progressDialog.cancel();
                call.cancel();
                // A network or parse failure leaves the map with no items and shows a toast.
                Toast.makeText(MapsActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads credentials saved under "app_data"; an empty username or password means none were
     * stored, so no login is attempted. Every branch ends in getSites.
     */
    private void tryAutomaticLogin() {
        // create an instance of ApiInterface to perform the network request
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        SharedPreferences userDetails = getSharedPreferences("app_data", MODE_PRIVATE);
        String username = userDetails.getString("username", "");
        String password = userDetails.getString("password", "");

        if (!username.isEmpty() && !password.isEmpty()) {
            Call<StatusResponse> call = apiService.login(username, password);
            call.enqueue(new retrofit2.Callback<StatusResponse>() {
                @Override
                public void onResponse(Call<StatusResponse>call, Response<StatusResponse> response) {
                    StatusResponse loginResponse = response.body();
                    if (loginResponse.status.equals("OK")) {
                        ((MuralApp) getApplicationContext()).loggedIn = true;
                        Toast.makeText(MapsActivity.this, "Has iniciado sesión correctamente", Toast.LENGTH_LONG).show();
                        loginMenuItem.setVisible(false);
                        myAccountMenuItem.setVisible(true);
                        addSiteMenuItem.setVisible(true);
                    } else { // error
                        Toast.makeText(MapsActivity.this, loginResponse.error, Toast.LENGTH_LONG).show();
                    }
                    // Sites are loaded after the login attempt whether or not the server accepted
                    // it.
                    getSites();
                }
                @Override
                public void onFailure(Call<StatusResponse>call, Throwable t) {
                    call.cancel();
                    Log.d("DEBUG", t.toString());
                    Toast.makeText(MapsActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
                    getSites();
                }
            });
        } else {
            getSites();
        }
    }

    public void goToLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }

    public void goToMyAccount() {
        Intent i = new Intent(this, MyAccountActivity.class);
        startActivity(i);
    }

    public void goToHelp() {
        Intent i = new Intent(this, HelpActivity.class);
        startActivity(i);
    }

    /**
     * Passes the marker's current position, including any drag, as "lat" and "lng" doubles; add
     * mode is then left in every case, which removes the marker.
     */
    public void goToCompleteSite() {
        if (addedMarker != null) {
            LatLng newLocation = addedMarker.getPosition();
            Intent i = new Intent(this, AddSiteActivity.class);
            i.putExtra("lat", newLocation.latitude);
            i.putExtra("lng", newLocation.longitude);
            startActivity(i);
        }
        disableAddMode();
    }

    /**
     * Without a device location it waits for one tap to place the marker; with a location it
     * places the marker at the device and animates there. It uses mMap and the menu items, so the
     * map must be ready and the menu created.
     */
    public void enableAddMode() {
        if (mLastLocation == null) {
            Toast.makeText(this, "Toque en la posición que desee del mapa para añadir un nuevo mural. Puede arrastrarlo para modificarla.", Toast.LENGTH_LONG).show();

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    addedMarker = mMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .draggable(true));

                    // The listener removes itself after the first tap, so a second tap does not
                    // add another marker.
                    mMap.setOnMapClickListener(null);
                }
            });
        } else {
            Toast.makeText(this, "Arrastre el marcador para modificar la posición del mural.", Toast.LENGTH_LONG).show();

            addedMarker = mMap.addMarker(
                    new MarkerOptions().position(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()))
                            .draggable(true)
            );
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), DEFAULT_ZOOM);
            mMap.animateCamera(cu);
        }

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }
            @Override
            public void onMarkerDragEnd(Marker marker) {
            }
            @Override
            public void onMarkerDrag(Marker marker) {
            }
        });

        // While in add mode, the add item is hidden and the complete item is shown in its place.
        addSiteMenuItem.setVisible(false);
        completeSiteMenuItem.setVisible(true);
    }

    /**
     * Each field is checked for null because this runs from onResume, possibly before the map or
     * menu exist; the add item comes back only for a logged-in user.
     */
    public void disableAddMode() {
        if (addSiteMenuItem != null) {
            if (((MuralApp) getApplicationContext()).loggedIn) {
                addSiteMenuItem.setVisible(true);
            }
        }
        if (completeSiteMenuItem != null) {
            completeSiteMenuItem.setVisible(false);
        }
        if (mMap != null) {
            // Drops a pending tap listener when add mode ends before the user has tapped.
            mMap.setOnMapClickListener(null);
        }
        if (addedMarker != null) {
            addedMarker.remove();
            addedMarker = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Keeps references to the items whose visibility changes later with login state and add
        // mode.
        loginMenuItem = menu.findItem(R.id.login);
        myAccountMenuItem = menu.findItem(R.id.my_account);
        addSiteMenuItem = menu.findItem(R.id.add_site);
        completeSiteMenuItem = menu.findItem(R.id.complete);

        // The complete item is hidden until enableAddMode shows it.
        completeSiteMenuItem.setVisible(false);

        if (((MuralApp) getApplicationContext()).loggedIn) {
            loginMenuItem.setVisible(false);
            myAccountMenuItem.setVisible(true);
            addSiteMenuItem.setVisible(true);
        } else {
            loginMenuItem.setVisible(true);
            myAccountMenuItem.setVisible(false);
            addSiteMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Each known menu id maps to one action; unknown ids go to the base class, whose result is
        // returned.
        switch (item.getItemId()) {
            case R.id.login:
                goToLogin();
                break;
            case R.id.my_account:
                goToMyAccount();
                break;
            case R.id.add_site:
                enableAddMode();
                break;
            case R.id.complete:
                goToCompleteSite();
                break;
            case R.id.help:
                goToHelp();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    class MyCustomAdapterForClusters implements GoogleMap.InfoWindowAdapter {

        private View infowindow;
        private Cluster<MyItem> lastCluster;

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            if (infowindow == null) {
                infowindow = getLayoutInflater().inflate(R.layout.custom_infowindow, null);
            }

            if (lastCluster == null || !lastCluster.equals(clickedCluster)) {
                lastCluster = clickedCluster;

                Site markerSite = clickedCluster.getItems().iterator().next().getSite();

                TextView tv = infowindow.findViewById(R.id.name);
                tv.setText(markerSite.name);

                TextView tv1 = infowindow.findViewById(R.id.description);
                if (!markerSite.description.isEmpty()) {
                    tv1.setText(markerSite.description);
                } else {
                    tv1.setVisibility(View.GONE);
                }

                tv1 = infowindow.findViewById(R.id.username);
                tv1.setText(Html.fromHtml("Catalogado por <b>" + TextUtils.htmlEncode(String.valueOf(markerSite.username)) + "</b> el " + DateFormat.format("dd/MM/yyyy HH:mm", markerSite.pub_date)));

                tv1 = infowindow.findViewById(R.id.artist);
                if (markerSite.artist != null) {
                    String artistString = "";
                    if (!markerSite.artist.isEmpty()) {
                        artistString += "Creado por " + markerSite.artist;
                    }
                    if (markerSite.creation_date != null) {
                        if (artistString.isEmpty()) {
                            artistString += "Creado el " + DateFormat.format("dd/MM/yyyy", markerSite.creation_date);
                        } else {
                            artistString += " el " + DateFormat.format("dd/MM/yyyy", markerSite.creation_date);
                        }
                    }
                    if (!artistString.isEmpty()) {
                        tv1.setText(artistString);
                    } else {
                        tv1.setVisibility(View.GONE);
                    }
                } else {
                    tv1.setVisibility(View.GONE);
                }

                TextView tv2 = infowindow.findViewById(R.id.comments);
                tv2.setText(markerSite.comments + " comentarios");

                final ImageView contentImageView = infowindow.findViewById(R.id.contentImageView);
                if (markerSite.image_path != null) {
                    Picasso.with(MuralApp.getContext())
                            .load("http://media.example/uploads/" + markerSite.image_path)
                            .noFade()
                            .into(contentImageView, new MarkerCallback(marker));

                    contentImageView.setVisibility(View.VISIBLE);
                } else {
                    contentImageView.setVisibility(View.GONE);
                }
            }

            return infowindow;
        }

        class MarkerCallback implements com.squareup.picasso.Callback {
            Marker marker = null;

            MarkerCallback(Marker marker) {
                this.marker = marker;
            }

            @Override
            public void onError() {
                Log.e(getClass().getSimpleName(), "Error loading thumbnail!");
            }

            @Override
            public void onSuccess() {
                Log.d("DEBUG", "success");
                if (marker != null && marker.isInfoWindowShown()) {
                    marker.showInfoWindow(); // Refresh the info window to show the image
                }
            }
        }
    }

    /**
     * Builds the info-window contents for single-site markers from the Site stored in the marker's
     * tag. Returning null from getInfoWindow keeps the map's default frame around these contents.
     */
    public class MyCustomAdapterForItems implements GoogleMap.InfoWindowAdapter {

        LayoutInflater inflater = null;
        View infowindow;
        private Marker lastMarker = null;

        public MyCustomAdapterForItems(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            if (infowindow == null) {
                // Inflated once and reused for every marker, so each field's visibility has to be
                // set explicitly on every rebuild.
                infowindow = inflater.inflate(R.layout.custom_infowindow, null);
            }

            // Contents are rebuilt only for a marker whose id differs from the last one; when the
            // image callback reopens the same marker's window, the filled view, including the
            // loaded image, is returned as it is.
            if (lastMarker == null || !lastMarker.getId().equals(marker.getId())) {
                lastMarker = marker;

                // The tag is set by RenderClusterInfoWindow.onClusterItemRendered.
                Site markerSite = (Site) marker.getTag();

                TextView tv = infowindow.findViewById(R.id.name);
                tv.setText(markerSite.name);

                TextView tv1 = infowindow.findViewById(R.id.description);
                if (!markerSite.description.isEmpty()) {
                    tv1.setText(markerSite.description);
                    // Visibility is reset to VISIBLE because a previous marker may have hidden
                    // this reused view.
                    tv1.setVisibility(View.VISIBLE);
                } else {
                    tv1.setVisibility(View.GONE);
                }

                TextView tv2 = infowindow.findViewById(R.id.username);
                // The username is HTML-escaped before it is placed inside the bold markup, so any
                // markup in a name shows as plain text; the publication date is formatted as
                // day/month/year hours:minutes.
                tv2.setText(Html.fromHtml("Catalogado por <b>" + TextUtils.htmlEncode(String.valueOf(markerSite.username)) + "</b> el " + DateFormat.format("dd/MM/yyyy HH:mm", markerSite.pub_date)));

                tv1 = infowindow.findViewById(R.id.artist);
                // With an artist and a creation date the line reads "Creado por <artist> el
                // dd/MM/yyyy"; with only the date it reads "Creado el dd/MM/yyyy"; with neither,
                // the view is hidden.
                String artistString = "";
                if (markerSite.artist != null) {
                    if (!markerSite.artist.isEmpty()) {
                        artistString += "Creado por " + markerSite.artist;
                    }
                }
                if (markerSite.creation_date != null) {
                    if (artistString.isEmpty()) {
                        artistString += "Creado el " + DateFormat.format("dd/MM/yyyy", markerSite.creation_date);
                    } else {
                        artistString += " el " + DateFormat.format("dd/MM/yyyy", markerSite.creation_date);
                    }
                }
                if (!artistString.isEmpty()) {
                    tv1.setText(artistString);
                    tv1.setVisibility(View.VISIBLE);
                } else {
                    tv1.setVisibility(View.GONE);
                }

                TextView tv3 = infowindow.findViewById(R.id.comments);
                // The comment count is shown with the word "comentarios" after it.
                tv3.setText(markerSite.comments + " comentarios");

                final ImageView contentImageView = infowindow.findViewById(R.id.contentImageView);
                // The image loads asynchronously into the reused view; because the map draws the
                // info window as a still image, the callback reopens the window when loading
                // succeeds.
                if (markerSite.image_path != null) {
                    Picasso.with(MuralApp.getContext())
                            .load("http://media.example/uploads/" + markerSite.image_path)
                            .noFade()
                            .into(contentImageView, new MarkerCallback(marker));

                    contentImageView.setVisibility(View.VISIBLE);
                } else {
                    contentImageView.setVisibility(View.GONE);
                }
            }
            return infowindow;
        }

        /**
         * On success it calls showInfoWindow again only if the window is still open, which makes
         * the map request the contents again and draw them with the image.
         */
        class MarkerCallback implements com.squareup.picasso.Callback {
            Marker marker = null;

            MarkerCallback(Marker marker) {
                this.marker = marker;
            }

            @Override
            public void onError() {
                Log.e(getClass().getSimpleName(), "Error loading thumbnail!");
            }

            @Override
            public void onSuccess() {
                Log.d("DEBUG", "success");
                if (marker != null && marker.isInfoWindowShown()) {
                    marker.showInfoWindow(); // Refresh the info window to show the image
                }
            }
        }
    }

    /**
     * Item markers get a pin icon and a Site tag, and a group is drawn as a cluster only when it
     * holds more than one item.
     */
    private class RenderClusterInfoWindow extends DefaultClusterRenderer<MyItem> {
        RenderClusterInfoWindow(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onClusterRendered(Cluster<MyItem> cluster, final Marker marker) {
            super.onClusterRendered(cluster, marker);
        }

        @Override
        protected void onClusterItemRendered(MyItem clusterItem, Marker marker) {
            // Stores the Site on the marker so the item info-window adapter can read it from the
            // tag.
            marker.setTag(clusterItem.getSite());
        }

        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            // Title and pin icon are set on the options before the marker is created, then the
            // base class finishes its own setup.
            markerOptions.title(item.getTitle());
            BitmapDescriptor descriptor = BitmapDescriptorFactory
                    .fromResource(R.mipmap.pin);
            markerOptions.icon(descriptor);
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MyItem> cluster) {
            // Any group of two or more nearby sites is drawn as a cluster; a lone site keeps its
            // own pin.
            return cluster.getSize() > 1;
        }
    }
}
