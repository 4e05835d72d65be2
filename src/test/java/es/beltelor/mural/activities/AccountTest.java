/*
 * Drives the account screens against a new local server for each test: login, registration,
 * password recovery, the account page with password change, the support email and logout. Each
 * test sets fields and presses buttons through Backend, then uses waitFor to run the main looper
 * until a toast appears or the activity finishes, because the network replies are posted there.
 * The MuralApp singleton's loggedIn flag and the "app_data" preferences are the shared state
 * checked after each flow. The last test makes every call answer HTTP 500 and checks that all five
 * screens stay open with that state unchanged.
 */
package es.beltelor.mural.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import es.beltelor.mural.MuralApp;
import es.beltelor.mural.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Both fields are read in assertions after a flow; appData is the same "app_data" file that
     * Backend.remember writes and that the logged-in screens are expected to fill.
     */
    MuralApp app;
    SharedPreferences appData;

    @Before
    public void setUp() throws Exception {
        // Starts a new server before anything touches the app, so each test begins with no users;
        // tearDown stops it again.
        Backend.start();
        app = MuralApp.getInstance();
        appData = app.getSharedPreferences("app_data", 0);
    }

    @After
    public void tearDown() throws Exception {
        Backend.stop();
    }

    @Test
    public void logsIn() throws Exception {
        // The account is created through the API, and Backend.register derives its email from the
        // name by appending "@example.org", which is the value typed into the login form below.
        Backend.register("ana", "secreta");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Pressing with empty fields must fail before any request: the user field gets the
        // required-field error and no dialog has been shown.
        Backend.press(login, "Iniciar sesión");
        assertEquals("Campo requerido", ((EditText) login.findViewById(R.id.loginUserEditText)).getError());
        assertNull(ShadowDialog.getLatestDialog());

        Backend.fill(login, R.id.loginUserEditText, "ana@example.org");
        Backend.fill(login, R.id.loginPasswordEditText, "otra");
        Backend.press(login, "Iniciar sesión");
        // A wrong password does send a request, so the test waits until some toast appears and
        // then checks that it reports bad credentials.
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());

        Backend.fill(login, R.id.loginPasswordEditText, "secreta");
        Backend.press(login, "Iniciar sesión");
        // With the right password the activity finishes on success; afterwards the flag is set and
        // both the email and the password are expected in the preferences.
        Backend.waitFor(login::isFinishing);
        assertEquals("Has iniciado sesión correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(app.loggedIn);
        assertEquals("ana@example.org", appData.getString("username", ""));
        assertEquals("secreta", appData.getString("password", ""));
    }

    @Test
    public void registersAndLogsInByItself() throws Exception {
        // The name is taken up front so that the second attempt fails on the server.
        Backend.register("ana", "secreta");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Backend.fill(register, R.id.registerUserEditText, "ana");
        Backend.fill(register, R.id.registerEmailEditText, "ana2@example.org");
        Backend.fill(register, R.id.registerPasswordEditText, "clave");
        Backend.fill(register, R.id.registerRepeatPasswordEditText, "clavx");
        // One press fails two local checks at once: the mismatch error is expected on the password
        // field, not on the repeat field, and a toast asks for consent.
        Backend.press(register, "Registrarse");
        assertEquals("Repetición de contraseña no válida",
                ((EditText) register.findViewById(R.id.registerPasswordEditText)).getError());
        assertEquals("Debes aceptar que el equipo de JuegaEnValores se comunique contigo", ShadowToast.getTextOfLatestToast());

        Backend.fill(register, R.id.registerRepeatPasswordEditText, "clave");
        // With consent given and matching passwords, the request reaches the server and is
        // rejected for the duplicate name; that toast is the second one shown, after the consent
        // toast.
        Backend.press(register, "Acepto");
        Backend.press(register, "Registrarse");
        Backend.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("El nombre de usuario ya existe", ShadowToast.getTextOfLatestToast());

        // Only the name changes and the other fields keep their values; success finishes the
        // screen and logs in without going through LoginActivity, leaving the new name stored.
        Backend.fill(register, R.id.registerUserEditText, "bea");
        Backend.press(register, "Registrarse");
        Backend.waitFor(register::isFinishing);
        assertEquals("Has iniciado sesión correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(app.loggedIn);
        assertEquals("bea", appData.getString("username", ""));
    }

    @Test
    public void recoversPassword() throws Exception {
        Backend.register("ana", "secreta");
        RecoverPasswordActivity recover = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        // An empty email is rejected locally with the first toast, so the unknown-email reply
        // below is the second.
        Backend.press(recover, "Recuperar contraseña");
        assertEquals("El email no puede estar vacío", ShadowToast.getTextOfLatestToast());

        Backend.fill(recover, R.id.emailEditText, "nadie@example.org");
        Backend.press(recover, "Recuperar contraseña");
        Backend.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No hay ningún usuario con ese email", ShadowToast.getTextOfLatestToast());

        Backend.fill(recover, R.id.emailEditText, "ana@example.org");
        Backend.press(recover, "Recuperar contraseña");
        // A known email finishes the screen, with a toast that says a recovery link was sent.
        Backend.waitFor(recover::isFinishing);
        assertEquals("Se ha enviado un enlace de recuperación de contraseña a su email", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myAccountChangesPasswordWritesToSupportAndLogsOut() throws Exception {
        // Logs the API client in on the server; the stored credentials and the flag match what
        // LoginActivity leaves, so MyAccountActivity opens as a logged-in account.
        Backend.user("ana", "secreta");
        appData.edit().putString("username", "ana").putString("password", "secreta").commit();
        app.loggedIn = true;
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        assertEquals("¡Bienvenido ana!", Backend.text(account.findViewById(android.R.id.content), R.id.usernameTextView));

        Backend.press(account, "Cambiar contraseña");
        // The account screen only starts ChangePasswordActivity by intent, so the test builds that
        // activity from the captured intent.
        Intent next = shadowOf(account).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        Backend.fill(change, R.id.newPasswordEditText, "nueva");
        Backend.fill(change, R.id.repeatNewPasswordEditText, "nuevo");
        Backend.press(change, "Guardar");
        // Here the mismatch error is expected on the repeat field, and no dialog may appear before
        // the input is valid.
        assertEquals("Repetición de contraseña no válida",
                ((EditText) change.findViewById(R.id.repeatNewPasswordEditText)).getError());
        assertNull(ShadowDialog.getLatestDialog());
        Backend.fill(change, R.id.repeatNewPasswordEditText, "nueva");
        Backend.press(change, "Guardar");
        Backend.waitFor(change::isFinishing);
        // After the server accepts the change, the stored password is expected to hold the new
        // value.
        assertEquals("nueva", appData.getString("password", ""));

        Backend.press(account, "Escribir a soporte");
        // The support button starts a chooser, and the send intent with the recipient list is
        // nested in its EXTRA_INTENT extra.
        Intent email = shadowOf(account).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("info@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Backend.press(account, "Cerrar sesión");
        Backend.waitFor(account::isFinishing);
        // Logout is expected to clear the flag and both preference keys.
        assertFalse(app.loggedIn);
        assertFalse(appData.contains("username") || appData.contains("password"));
        // After logout a password change through the API answers ERROR, while a login with the new
        // password still succeeds, which shows the earlier change reached the server.
        assertEquals("ERROR", Backend.api().changePassword("otra").execute().body().status);
        Backend.ok(Backend.api().login("ana", "nueva"));
    }

    @Test
    public void anHttpErrorStatusShowsTheServerErrorAndKeepsEachForm() throws Exception {
        // Stored credentials and, below, the flag are set first, so the end of the test can check
        // that failed calls leave both intact.
        appData.edit().putString("username", "ana").putString("password", "secreta").commit();
        // Set before any activity is built, so every request in this test, including any made at
        // creation, gets the error status.
        Backend.failWith(500);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        app.loggedIn = true;
        Backend.fill(login, R.id.loginUserEditText, "ana");
        Backend.fill(login, R.id.loginPasswordEditText, "secreta");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Backend.fill(register, R.id.registerUserEditText, "bea");
        Backend.fill(register, R.id.registerEmailEditText, "bea@example.org");
        Backend.fill(register, R.id.registerPasswordEditText, "clave");
        Backend.fill(register, R.id.registerRepeatPasswordEditText, "clave");
        Backend.press(register, "Acepto");
        RecoverPasswordActivity recover = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        Backend.fill(recover, R.id.emailEditText, "ana@example.org");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        Backend.fill(change, R.id.newPasswordEditText, "nueva");
        Backend.fill(change, R.id.repeatNewPasswordEditText, "nueva");
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();

        // Each of the five presses sends one request; every failure shows a toast, hence the wait
        // for five toasts.
        Backend.press(login, "Iniciar sesión");
        Backend.press(register, "Registrarse");
        Backend.press(recover, "Recuperar contraseña");
        Backend.press(change, "Guardar");
        Backend.press(account, "Cerrar sesión");
        Backend.waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error accediendo a los datos del servidor"));
        assertFalse(login.isFinishing() || register.isFinishing() || recover.isFinishing() || change.isFinishing()
                || account.isFinishing());
        // The failed logout and password change must leave the flag and the stored password
        // untouched.
        assertTrue(app.loggedIn);
        assertEquals("secreta", appData.getString("password", ""));
    }
}
