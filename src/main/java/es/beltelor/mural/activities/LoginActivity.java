package es.beltelor.mural.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import es.beltelor.mural.MuralApp;
import es.beltelor.mural.R;
import es.beltelor.mural.model.StatusResponse;
import es.beltelor.mural.network.ApiClient;
import es.beltelor.mural.network.ApiInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends BaseActivity {
    // UI references.
    private EditText loginUserView;
    private EditText loginPasswordView;
    // Values for username and password at the time of the login attempt.
    String username;
    String password;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
	    // Set up the login form.
	    loginUserView = findViewById(R.id.loginUserEditText);
	    loginPasswordView = findViewById(R.id.loginPasswordEditText);
    }

	@Override
	public void onResume() {
		super.onResume();
		// If the shared application flag is already set when this screen returns to the
		// foreground, it closes without showing the form.
		if (((MuralApp)getApplicationContext()).loggedIn)
			finish();
	}

    /**
     * This is set by loginValidation to the field that should take focus. When both checks fail,
     * the username field wins because it is checked last. It is read only after validation
     * returned true, so it is set at that point.
     */
    View focusView = null;

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid password, missing username), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin(View view) {

	    // A value of true means at least one field failed and no request is sent.
	    boolean cancel = loginValidation();
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // call login process with retrofit
            loginProcessWithRetrofit();
        }
    }

    /**
     * Returns true when the form must not be submitted. Errors from an earlier attempt are cleared
     * first, so only current problems are shown.
     */
    private boolean loginValidation(){
	    // Reset errors.
	    loginUserView.setError(null);
	    loginPasswordView.setError(null);

	    // Store values at the time of the login attempt.
	    username = loginUserView.getText().toString();
	    password = loginPasswordView.getText().toString();

	    boolean cancel = false;

	    // Check for a valid password, if the user entered one.
	    if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
		    loginPasswordView.setError("Contraseña no válida");
		    focusView = loginPasswordView;
		    cancel = true;
	    }

	    // Check that a username was entered.
	    if (TextUtils.isEmpty(username)) {
		    loginUserView.setError("Campo requerido");
		    focusView = loginUserView;
		    cancel = true;
	    }
	    return cancel;
    }

    private boolean isEmailValid(String email) {
	    return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
	    return password.length() > 0;
    }

    private void loginProcessWithRetrofit() {
	    ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
	    progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
	    Call<StatusResponse> call = apiService.login(
	    		loginUserView.getText().toString(),
				loginPasswordView.getText().toString()
		);
	    call.enqueue(new Callback<StatusResponse>() {
		    @Override
		    public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
			    progressDialog.cancel();
			    StatusResponse loginResponse = response.body();
			    // On "OK" the application-wide flag is set first. This is the same flag onResume
			    // checks. The credentials are then saved and the screen closes.
			    if (loginResponse.status.equals("OK")) {
			    	((MuralApp)getApplicationContext()).loggedIn = true;
				    SharedPreferences preferences = getSharedPreferences("app_data", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = preferences.edit();
				    editor.putString("username", loginUserView.getText().toString());
				    editor.putString("password", loginPasswordView.getText().toString());
				    // commit writes synchronously, so both values are stored before finish is
				    // called.
				    editor.commit();
				    Toast.makeText(LoginActivity.this, "Has iniciado sesión correctamente", Toast.LENGTH_LONG).show();
				    finish();
			    } else {
				    Toast.makeText(LoginActivity.this, loginResponse.error, Toast.LENGTH_LONG).show();
			    }
		    }

		    @Override
		    public void onFailure(Call<StatusResponse> call, Throwable t) {
			    // On a network failure the dialog is closed and the form stays filled in, so the
			    // user can retry.
			    progressDialog.cancel();
			    call.cancel();
			    Toast.makeText(LoginActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
		    }
	    });
    }

    public void goToRecoverPassword(View view) {
    	Intent i = new Intent(this, RecoverPasswordActivity.class);
    	startActivity(i);
    }

    public void goToRegister(View view) {
    	Intent i = new Intent(this, RegisterActivity.class);
    	startActivity(i);
    }
}
