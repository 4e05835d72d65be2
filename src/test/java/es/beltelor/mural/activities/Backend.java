/*
 * Shared helpers for the Robolectric activity tests. start runs a new local server for each test
 * and points the JVM's HTTP and HTTPS proxy properties and trust store at it, so the app's
 * ApiClient and plain OkHttp requests reach it. Other helpers create server-side users, sites and
 * comments through the same ApiInterface the app uses, enter input by view id or label, and
 * waitFor runs the main looper until a condition holds. Tests call start in @Before and stop in
 * @After; failWith swaps the HTTPS handler for the rest of one test.
 */
package es.beltelor.mural.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import es.beltelor.mural.MuralApp;
import es.beltelor.mural.model.StatusResponse;
import es.beltelor.mural.network.ApiClient;
import es.beltelor.mural.network.ApiInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import server.MuralServer;

/** A fresh server stand-in for each test, reached through the proxy setting, and the user's wait. */
class Backend {
    /**
     * Set by start and replaced on every call; stop and failWith assume start has run.
     */
    static MuralServer.Servers server;

    static void start() throws Exception {
        // Port 0 for both servers lets the system choose free ports, which are read back below for
        // the proxy properties.
        server = MuralServer.start(0, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.http().getAddress().getPort()));
        // HTTPS traffic goes to a separate tunnel socket, and the trust store lets the TLS
        // handshake accept the server's certificate.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnel().getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", MuralServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", MuralServer.PASSWORD);
    }

    static void stop() throws IOException {
        server.stop();
    }

    /** From now on the server answers every API call with this HTTP error status and no body. */
    static void failWith(int status) {
        // The old "/" context has to be removed first, because HttpServer refuses to create a
        // context whose path is already registered; a length of -1 sends the status with no body.
        server.https().removeContext("/");
        server.https().createContext("/", ex -> {
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
    }

    static ApiInterface api() {
        // Each call builds a fresh proxy from ApiClient's shared client, so test setup uses the
        // same base URL and session as the app.
        return ApiClient.getClient().create(ApiInterface.class);
    }

    static void ok(Call<StatusResponse> call) throws IOException {
        StatusResponse response = call.execute().body();
        // The server's error text is the assertion message, so a failed setup call reports why; a
        // response without a body makes this line throw instead.
        assertEquals(response.error, "OK", response.status);
    }

    static RequestBody part(Object value) {
        // Every multipart field is sent as plain text; numbers go through String.valueOf, so
        // 40.4168 becomes "40.4168".
        return RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value));
    }

    static void register(String name, String password) throws IOException {
        ok(api().register(name, password, name + "@example.org"));
    }

    /** A user logged in on the server through the app's own client. */
    static void user(String name, String password) throws IOException {
        register(name, password);
        ok(api().login(name, password));
    }

    static void site(String name, String description, String artist, String date, double lat, double lng)
            throws IOException {
        // Latitude and longitude come before artist and date here to follow saveSite's parameter
        // order; the null image part means the site has no photo.
        ok(api().saveSite(part(name), part(description), part(lat), part(lng), part(artist), part(date), null));
    }

    /** The user's stored credentials, as LoginActivity leaves them. */
    static void remember(String name, String password) {
        MuralApp.getInstance().getSharedPreferences("app_data", 0).edit()
                .putString("username", name).putString("password", password).commit();
    }

    static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger on the view that shows this label. */
    static void press(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<>();
        // Matching is by contained text, so the first view in traversal order whose text includes
        // the label gets the click; with no match get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    /**
     * These bytes are not a valid image; tests only compare them byte for byte after an upload.
     */
    static final byte[] PHOTO = "una foto".getBytes();

    static MultipartBody.Part photo() {
        return MultipartBody.Part.createFormData("image", "foto.jpg", RequestBody.create(MediaType.parse("image/jpeg"), PHOTO));
    }

    /** The user picks PHOTO in the gallery that the activity opens. */
    static void pickPhoto(Activity activity) {
        Uri photo = Uri.parse("content://gallery/photos/7");
        // Registering the stream lets the activity read PHOTO from the content URI; the press then
        // starts a picker for a result, which is answered at once with RESULT_OK and that URI.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(PHOTO));
        press(activity, "Elegir foto");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(photo));
    }

    static byte[] get(String url) throws IOException {
        // A plain OkHttp client, used to fetch uploaded files by URL; the URLs the tests pass here
        // reach the local server through the proxy properties set in start.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    /** Runs the main looper, as the phone does, until the condition holds (network callbacks post to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each advancing 50 ms of looper time and sleeping 10 ms of real time
        // so network threads can deliver; that is about 5 real seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
