package es.beltelor.mural.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import es.beltelor.mural.model.StatusResponse;
import es.beltelor.mural.network.ApiClient;
import es.beltelor.mural.network.ApiInterface;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import server.MuralServer;

/** A fresh server stand-in for each test, reached through the proxy setting, and the user's wait. */
class Backend {
    static HttpServer server;

    static void start() throws IOException {
        server = MuralServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static void stop() {
        server.stop(0);
    }

    static ApiInterface api() {
        return ApiClient.getClient().create(ApiInterface.class);
    }

    static void ok(Call<StatusResponse> call) throws IOException {
        StatusResponse response = call.execute().body();
        assertEquals(response.error, "OK", response.status);
    }

    static RequestBody text(Object value) {
        return RequestBody.create(MediaType.parse("text/plain"), String.valueOf(value));
    }

    /** Registers and logs in a user through the app's own client. */
    static void user(String name, String password) throws IOException {
        ok(api().register(name, password, name + "@example.org"));
        ok(api().login(name, password));
    }

    static void site(String name, double lat, double lng) throws IOException {
        ok(api().saveSite(text(name), text(""), text(lat), text(lng), text(""), text(""), null));
    }

    /** Runs the main looper, as the phone does, until the condition holds (network callbacks post to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
