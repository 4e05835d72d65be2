/*
 * Lazily builds one Retrofit instance shared by all callers. It is backed by an OkHttp client that
 * keeps cookies in shared preferences and whose interceptor turns every unsuccessful HTTP status
 * into an IOException.
 */
package es.beltelor.mural.network;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import es.beltelor.mural.MuralApp;

import java.io.IOException;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /** Base URL of the backend server. */
    public static final String BASE_URL = "https://mural-server.example/mural/";
    private static Retrofit retrofit = null;


    public static Retrofit getClient() {
        // The first call builds and caches the client, so server cookies are sent on later
        // requests and survive app restarts through SharedPrefsCookiePersistor.
        if (retrofit==null) {
            CookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
                    new SharedPrefsCookiePersistor(MuralApp.getContext()));
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .addInterceptor(chain -> { // an HTTP error status fails the call, as a lost connection does
                        Response response = chain.proceed(chain.request());
                        if (!response.isSuccessful()) {
                            // Closing the response before throwing releases the connection.
                            // Retrofit then passes the IOException to onFailure, so a 404, for
                            // example, reaches callers as a failed call with the message "HTTP
                            // 404".
                            response.close();
                            throw new IOException("HTTP " + response.code());
                        }
                        return response;
                    })
                    .build();
            // GsonConverterFactory maps JSON bodies to the model classes, and relative endpoint
            // paths resolve against BASE_URL.
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
        }
        return retrofit;
    }

}
