package es.beltelor.mural.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import es.beltelor.mural.MuralApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void startsAsTheLauncherUnderMuralApp() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("es.beltelor.mural");
        assertEquals(MapsActivity.class.getName(), launch.getComponent().getClassName());

        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, launch).setup().get();
        Backend.waitFor(() -> activity.menu != null);

        assertTrue(activity.getApplication() instanceof MuralApp);
        assertEquals("CIVITAS", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        assertTrue(activity.menu.findItem(es.beltelor.mural.R.id.login).isVisible());
        assertTrue(activity.menu.findItem(es.beltelor.mural.R.id.help).isVisible());
        assertFalse(activity.menu.findItem(es.beltelor.mural.R.id.my_account).isVisible());
        assertFalse(activity.menu.findItem(es.beltelor.mural.R.id.add_site).isVisible());
    }
}
