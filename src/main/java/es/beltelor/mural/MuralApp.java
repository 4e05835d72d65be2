/*
 * Application subclass that publishes itself through a static field when created, so both static
 * getters return it, and holds a login flag that starts false.
 */
package es.beltelor.mural;

import android.app.Application;

public class MuralApp extends Application {
    private static MuralApp instance;
    public boolean loggedIn;

    public static MuralApp getInstance() {
        return instance;
    }

    public static MuralApp getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        loggedIn = false;
    }
}
