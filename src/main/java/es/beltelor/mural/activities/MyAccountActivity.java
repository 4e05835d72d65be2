/*
 * Shows a greeting with the username saved in the "app_data" preferences and offers three click
 * handlers: log out, open the password change screen, and compose a support email. Logout is an
 * asynchronous Retrofit request. On an "OK" status it clears the app-wide logged-in flag, removes
 * the stored username and password and closes the screen. The shared progress dialog field lets
 * the callbacks dismiss the spinner that logout opened.
 */
package es.beltelor.mural.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import es.beltelor.mural.MuralApp;
import es.beltelor.mural.R;
import es.beltelor.mural.model.StatusResponse;
import es.beltelor.mural.network.ApiClient;
import es.beltelor.mural.network.ApiInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyAccountActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		logoutButton = findViewById(R.id.logoutButton);
		usernameTextView = findViewById(R.id.usernameTextView);
		SharedPreferences userDetails = getSharedPreferences("app_data", MODE_PRIVATE); 
		// The default is an empty string, so with nothing stored the greeting reads "¡Bienvenido
		// !".
		String username = userDetails.getString("username", "");
		usernameTextView.setText("¡Bienvenido " + username + "!");

	}
	
	Button logoutButton;
	TextView usernameTextView;
	
	/**
	 * Kept in a field so the anonymous callback can cancel the dialog that logout opened.
	 */
	ProgressDialog progressDialog;

	public void logout(View view)
	{
		ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
		// The last argument makes the dialog cancelable, so the user can dismiss it with back
		// while the request is still running.
		progressDialog = ProgressDialog.show(MyAccountActivity.this, "", "Cargando", true, true);
		Call<StatusResponse> call = apiService.logout("JSON");
		// Retrofit on Android delivers these callbacks on the main thread, so they can touch
		// views, show toasts and call finish directly.
		call.enqueue(new Callback<StatusResponse>(){
			@Override
			public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response)
			{
				progressDialog.cancel();
				StatusResponse logoutResponse = response.body();
				// Only the exact status "OK" counts as success; any other status shows the
				// server's error text and keeps the screen open.
				if (logoutResponse.status.equals("OK"))
				{
					((MuralApp) getApplicationContext()).loggedIn = false;
					
					// These are the same file and keys that registration writes, so automatic
					// login finds nothing after this removal.
					SharedPreferences sharedPref = getSharedPreferences("app_data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.remove("username");
					editor.remove("password");
					// commit writes synchronously, so the credentials are gone before the activity
					// finishes.
					editor.commit();
					
					// Notify that the logout was successful
					Toast.makeText(MyAccountActivity.this, "La sesión se cerró correctamente", Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					Toast.makeText(MyAccountActivity.this, logoutResponse.error, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Call<StatusResponse> call, Throwable t)
			{
				progressDialog.cancel();
				call.cancel();
				Log.d("DEBUG", t.toString());
				Toast.makeText(MyAccountActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void goToChangePassword(View view)
	{
		Intent i = new Intent(MyAccountActivity.this, ChangePasswordActivity.class);
		startActivity(i);
	}
	
	public void sendEmail(View view)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle email.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@support.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, "[JuegaEnValores Android]");
		i.putExtra(Intent.EXTRA_TEXT, "");
		try
		{
			startActivity(Intent.createChooser(i, "Enviar email..."));
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(MyAccountActivity.this, "No hay ninguna aplicación para enviar emails instalada.", Toast.LENGTH_SHORT).show();
		}
	}
}
