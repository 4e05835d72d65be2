/*
 * Provides the registration form. attemptRegistration first validates the fields locally and, if
 * any check fails, moves focus to the last failing field. Otherwise it sends the registration
 * request. On an "OK" status the username and password are saved to the "app_data" preferences.
 * tryAutomaticLogin then reads them back and logs in, setting the app-wide logged-in flag and
 * closing the screen. Validation and login share the snapshot fields and focusView.
 */
package es.beltelor.mural.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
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

public class RegisterActivity extends BaseActivity 
{
	/**
	 * Snapshot of the form values, taken in registerValidation at the moment of the attempt.
	 */
	String username;
	String email;
	String password;

	private EditText registerUserView;
	private EditText registerEmailView;
	private EditText registerPasswordView;
	private EditText registerRepeatPasswordView;
	private CheckBox acceptsCommunicationsCheckBox;

	/**
	 * Set by every failing check in registerValidation, so it is never null when
	 * attemptRegistration requests focus on it.
	 */
	View focusView = null;

	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{



		// Set up the registration form.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		registerUserView = findViewById(R.id.registerUserEditText);
		registerEmailView = findViewById(R.id.registerEmailEditText);
		registerPasswordView = findViewById(R.id.registerPasswordEditText);
		registerRepeatPasswordView = findViewById(R.id.registerRepeatPasswordEditText);
		// The checkbox must be checked for validation to pass.
		acceptsCommunicationsCheckBox = findViewById(R.id.acceptsacceptsCommunicationsCheckBox);
	}
	
	public void attemptRegistration(View view)
	{
		boolean cancel = registerValidation();

		// A true result means at least one check failed.
		if (cancel) 
		{
			focusView.requestFocus();
		} 
		else 
		{
			// The automatic login is done in the callback of the register process
			registrationProcessWithRetrofit();
		}
	}

	private boolean isPasswordValid(String password) 
	{
		// Any non-empty string is accepted; for example "a" passes and "" fails.
		return password.length() > 0;
	}

	private boolean registerValidation() 
	{

		// Reset errors.

		registerUserView.setError(null);
		registerPasswordView.setError(null);
		
		// Store values at the time of the registration attempt.
		username = registerUserView.getText().toString();
		email = registerEmailView.getText().toString();
		password = registerPasswordView.getText().toString();

		boolean cancel = false;

		// Check for a valid password.
		if (!isPasswordValid(password)) 
		{
			registerPasswordView.setError("Contraseña no válida");
			focusView = registerPasswordView;
			cancel = true;
		}

		// Check if the password repetition is equal.
		if (!TextUtils.equals(password, registerRepeatPasswordView.getText()
				.toString())) 
		{
			// The mismatch message is set on the password field, not on the repeat field.
			registerPasswordView.setError("Repetición de contraseña no válida");
			focusView = registerPasswordView;
			cancel = true;
		}

		// Check if the username is empty
		if (TextUtils.isEmpty(username)) 
		{
			registerUserView.setError("Campo requerido");
			focusView = registerUserView;
			cancel = true;
		}
		
		// This check has no field error, only a toast, because a CheckBox is not given an error
		// text here.
		if (!acceptsCommunicationsCheckBox.isChecked())
		{
			focusView = acceptsCommunicationsCheckBox;
			Toast.makeText(RegisterActivity.this, "Debes aceptar que el equipo de JuegaEnValores se comunique contigo", Toast.LENGTH_LONG).show();
			cancel = true;
		}

		return cancel;
	}

	// Register process against server
	private void registrationProcessWithRetrofit() 
	{
		ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
		
		progressDialog = ProgressDialog.show(RegisterActivity.this, "", "Cargando", true, true);
		
		
		// The arguments go in the order username, password, email.
		Call<StatusResponse> call = apiService.register(registerUserView.getText().toString(), registerPasswordView.getText().toString(), registerEmailView.getText().toString());
		call.enqueue(new Callback<StatusResponse>(){
			@Override
			public void onResponse(Call<StatusResponse> call,Response<StatusResponse> response)
			{
				
				progressDialog.cancel();
				StatusResponse registerResponse = response.body();
				
				// Only the exact status "OK" stores the credentials and attempts login. Any other
				// status shows the server's error and leaves the form as it is.
				if (registerResponse.status.equals("OK"))
				{
					

					SharedPreferences sharedPref = getSharedPreferences("app_data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("username", registerUserView.getText().toString());
					editor.putString("password", registerPasswordView.getText().toString());
					// commit writes synchronously, so tryAutomaticLogin reads these values back
					// from the same file right after.
					editor.commit();
					Toast.makeText(RegisterActivity.this, "Registro realizado correctamente", Toast.LENGTH_LONG).show();
					tryAutomaticLogin();
				}
				else
				{
					Toast.makeText(RegisterActivity.this, registerResponse.error, Toast.LENGTH_LONG).show();
				}
				
			}

			@Override
			public void onFailure(Call<StatusResponse> call, Throwable t)
			{
				progressDialog.cancel();
				// Cancels the failed call before reporting the connection error.
				call.cancel();
				
				Toast.makeText(RegisterActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
				
			}
		});
		
	}
	
	/**
	 * Logs in with the credentials just stored. Unlike registration, it shows no progress dialog.
	 */
	private void tryAutomaticLogin()
	{
		ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
		
		SharedPreferences userDetails = getSharedPreferences("app_data", MODE_PRIVATE); 
		// These locals shadow the snapshot fields and come from preferences, not from the form.
		String username = userDetails.getString("username", "");
		String password = userDetails.getString("password", "");
		
		// If either value is missing, no request is made and the screen stays open without a
		// message.
		if (!username.isEmpty() && !password.isEmpty())
		{
			Call<StatusResponse> call = apiService.login(username, password);
			call.enqueue(new Callback<StatusResponse>(){
				@Override
				public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response)
				{
					StatusResponse loginResponse = response.body();
					// On success the app-wide flag is set and the screen closes. Otherwise the
					// account exists but the user stays on this screen and sees the server's
					// error.
					if (loginResponse.status.equals("OK"))
					{
						((MuralApp) getApplicationContext()).loggedIn = true;
						Toast.makeText(RegisterActivity.this, "Has iniciado sesión correctamente", Toast.LENGTH_LONG).show();
						finish();
					}
					else
					{
						Toast.makeText(RegisterActivity.this, loginResponse.error, Toast.LENGTH_LONG).show();
					}
				}
	
				@Override
				public void onFailure(Call<StatusResponse> call, Throwable t)
				{
					call.cancel();
					Toast.makeText(RegisterActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
