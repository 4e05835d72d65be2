/*
 * Tests MapsActivity, the launcher screen. It covers the menu by login state, automatic login from
 * stored credentials, centering the camera on the device's location, pins and clustering, info
 * windows, and adding a site by placing a pin and then filling AddSiteActivity. map() obtains the
 * fragment's GoogleMap asynchronously, and pins() indexes the markers by site name so tests can
 * wait until the server's sites appear. Each test starts its own server and fills it through
 * Backend before building the activity.
 */
package es.beltelor.mural.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import es.beltelor.mural.MuralApp;
import es.beltelor.mural.R;
import es.beltelor.mural.model.Site;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @After
    public void tearDown() throws Exception {
        Backend.stop();
    }

    @Test
    public void startsAsTheLauncherUnderMuralApp() throws Exception {
        // The launch intent is resolved from the package's manifest, so this checks that
        // MapsActivity is the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("es.beltelor.mural");
        assertEquals(MapsActivity.class.getName(), launch.getComponent().getClassName());

        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, launch).setup().get();
        // The menu field is only filled after the options menu is created, so the test waits for
        // it before reading items.
        Backend.waitFor(() -> activity.menu != null);

        assertTrue(activity.getApplication() instanceof MuralApp);
        assertEquals("CIVITAS", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        // With no stored credentials only the login and help items are visible.
        assertTrue(activity.menu.findItem(R.id.login).isVisible());
        assertTrue(activity.menu.findItem(R.id.help).isVisible());
        assertFalse(activity.menu.findItem(R.id.my_account).isVisible());
        assertFalse(activity.menu.findItem(R.id.add_site).isVisible());
        // On first start the screen requests coarse and then fine location, in that order.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    static GoogleMap map(MapsActivity activity) throws InterruptedException {
        // A one-element array lets the callback store the map, since getMapAsync delivers it later
        // through the main looper.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Backend.waitFor(() -> map[0] != null);
        return map[0];
    }

    static Map<String, Marker> pins(GoogleMap map) {
        Map<String, Marker> pins = new HashMap<>();
        for (Marker marker : map.getMarkers()) {
            // Markers without a tag are taken as clusters and the others carry their Site; two
            // markers with the same key keep only the later one, so the map can hold at most one
            // "cluster" entry.
            pins.put(marker.getTag() == null ? "cluster" : ((Site) marker.getTag()).name, marker);
        }
        return pins;
    }

    @Test
    public void showsTheMuralsLogsInByItselfAndGoesToTheDevice() throws Exception {
        // The sites are created while logged in; remember then stores credentials so the activity
        // logs in by itself.
        Backend.user("ana", "secreta");
        Backend.site("Madrid", "", "", "", 40.4168, -3.7038);
        Backend.site("Barcelona", "", "", "", 41.3874, 2.1686);
        Backend.site("Sevilla", "", "", "", 37.3891, -5.9845);
        Backend.remember("ana", "secreta");
        // Permissions and a simulated GPS fix are in place before the activity starts, so it can
        // center on the device at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.8782);
        here.setLongitude(-8.5448);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);

        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        GoogleMap map = map(activity);
        // The three cities are far enough apart to stay as separate pins.
        Backend.waitFor(() -> pins(map).keySet().equals(Set.of("Madrid", "Barcelona", "Sevilla")));
        assertEquals(new LatLng(42.8782, -8.5448), map.getCameraPosition().target);
        // The camera is expected on the simulated fix at zoom 15.
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertTrue(MuralApp.getInstance().loggedIn);
        // After the automatic login the account and add-site items are shown and the login item is
        // hidden.
        assertTrue(activity.myAccountMenuItem.isVisible() && activity.addSiteMenuItem.isVisible());
        assertFalse(activity.loginMenuItem.isVisible());
    }

    @Test
    public void anHttpErrorStatusAtTheStartShowsTheServerErrorForTheLoginAndTheMurals() throws Exception {
        Backend.remember("ana", "secreta");
        Backend.failWith(500);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // With stored credentials two requests run at start, the login and the site list; each
        // fails and shows a toast, so the test waits for two.
        Backend.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error accediendo a los datos del servidor"));
        assertFalse(MuralApp.getInstance().loggedIn || activity.isFinishing());
    }

    @Test
    public void aTapOnAPinShowsTheMuralAndItsWindowOpensIt() throws Exception {
        Backend.user("ana", "secreta");
        Backend.site("Madrid", "Un mural grande", "Banksy", "2020-05-01", 40.4168, -3.7038);
        Backend.site("Barcelona", "", "", "", 41.3874, 2.1686);
        // Site id 1 is the first site saved on the new server, so its info window reports one
        // comment.
        Backend.ok(Backend.api().saveComment(Backend.part("Precioso"), Backend.part(1), null));
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        GoogleMap map = map(activity);
        Backend.waitFor(() -> pins(map).containsKey("Madrid"));

        Marker pin = pins(map).get("Madrid");
        map.clickMarker(pin);
        // The info window shows the clicked marker's site; "2020-05-01" is expected as
        // "01/05/2020", and the catalog line only has a fixed prefix because its date is the save
        // time.
        View window = map.getInfoWindow();
        assertEquals("Madrid", Backend.text(window, R.id.name));
        assertEquals("Un mural grande", Backend.text(window, R.id.description));
        assertTrue(Backend.text(window, R.id.username).startsWith("Catalogado por ana el "));
        assertEquals("Creado por Banksy el 01/05/2020", Backend.text(window, R.id.artist));
        assertEquals("1 comentarios", Backend.text(window, R.id.comments));

        map.clickInfoWindow(pin);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SiteDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Clicking the window opens the details screen with the site's id as a long extra.
        assertEquals(1, details.getLongExtra("site_id", 0));
    }

    @Test
    public void aTapOnAClusterZoomsToItsMurals() throws Exception {
        Backend.user("ana", "secreta");
        // These two sites are a few hundred metres apart and merge into one cluster at the initial
        // zoom, while the third stays alone.
        Backend.site("Sol", "", "", "", 40.4168, -3.7038);
        Backend.site("Mayor", "", "", "", 40.4155, -3.7074);
        Backend.site("Barcelona", "", "", "", 41.3874, 2.1686);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        GoogleMap map = map(activity);
        Backend.waitFor(() -> pins(map).keySet().equals(Set.of("cluster", "Barcelona")));
        float zoom = map.getCameraPosition().zoom;

        map.clickMarker(pins(map).get("cluster"));
        // The cluster tap must raise the zoom; after that the two nearby sites split into their
        // own pins.
        assertTrue(map.getCameraPosition().zoom > zoom);
        Backend.waitFor(() -> pins(map).keySet().equals(Set.of("Sol", "Mayor", "Barcelona")));
    }

    @Test
    public void addsAMuralWhereTheUserPutsThePin() throws Exception {
        Backend.user("ana", "secreta");
        Backend.remember("ana", "secreta");
        // The controller is kept so the activity can be paused and resumed at the end.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        MapsActivity activity = controller.get();
        GoogleMap map = map(activity);
        // The add-site item only appears once the automatic login has finished.
        Backend.waitFor(() -> activity.addSiteMenuItem.isVisible());

        shadowOf(activity).clickMenuItem(R.id.add_site);
        map.clickMap(new LatLng(40.0, -3.0));
        // The drag moves the pin from where the map was tapped; the completed intent must carry
        // the dragged position, 40.5 and -3.5, not the tap.
        map.dragMarker(map.getMarkers().get(0), new LatLng(40.5, -3.5));
        shadowOf(activity).clickMenuItem(R.id.complete);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(40.5, intent.getDoubleExtra("lat", 0), 0);
        assertEquals(-3.5, intent.getDoubleExtra("lng", 0), 0);

        AddSiteActivity addSite = Robolectric.buildActivity(AddSiteActivity.class, intent).setup().get();
        Backend.press(addSite, "Guardar");
        assertEquals("Campo requerido", ((EditText) addSite.findViewById(R.id.nameEditText)).getError());
        // An empty name is caught locally: the field shows an error and nothing is saved on the
        // server.
        assertTrue(Backend.api().getSites().execute().body().results.isEmpty());

        Backend.fill(addSite, R.id.nameEditText, "Nuevo");
        Backend.fill(addSite, R.id.descriptionEditText, "En la plaza");
        Backend.fill(addSite, R.id.artistEditText, "Okuda");
        Backend.fill(addSite, R.id.creationDateEditText, "2019-03-02");
        Backend.pickPhoto(addSite);
        Backend.press(addSite, "Guardar");
        Backend.waitFor(addSite::isFinishing);

        Site site = Backend.api().getSites().execute().body().results.get(0);
        assertEquals("Nuevo En la plaza Okuda ana", site.name + " " + site.description + " " + site.artist + " " + site.username);
        assertEquals(40.5, site.lat, 1e-5);
        assertEquals(-3.5, site.lng, 1e-5);
        // The date typed as yyyy-MM-dd comes back from the server as creation_date and formats to
        // the same string.
        assertEquals("2019-03-02", DateFormat.format("yyyy-MM-dd", site.creation_date));
        // The uploaded photo is fetched through the returned image_path and must match the picked
        // bytes exactly.
        assertArrayEquals(Backend.PHOTO, Backend.get("http://mural-server.example/mural/" + site.image_path));

        // Pausing and resuming is expected to reload the sites, so the new pin appears.
        controller.pause().resume();
        Backend.waitFor(() -> pins(map).containsKey("Nuevo"));
    }
}
