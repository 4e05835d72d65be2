/*
 * Takes an email address and submits it to the server's password recovery endpoint. An empty field
 * is rejected locally with a toast and no request is sent. An "OK" status confirms that a recovery
 * link was sent and closes the screen. Any other status shows the server's error, and a transport
 * failure shows a connection message.
 */
package es.beltelor.mural.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import es.beltelor.mural.R;
import es.beltelor.mural.model.StatusResponse;
import es.beltelor.mural.network.ApiClient;
import es.beltelor.mural.network.ApiInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecoverPasswordActivity extends BaseActivity
{
	EditText emailEditText;
	
	/**
	 * Kept in a field so the callbacks can dismiss the spinner opened for the request.
	 */
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover_password);
		
		emailEditText = findViewById(R.id.emailEditText);
	}
	
	public void recoverPassword(View view)
	{
		// Only an empty field is rejected; the address format is left for the server to judge.
		if (TextUtils.isEmpty(emailEditText.getText().toString()))
		{
			Toast.makeText(RecoverPasswordActivity.this, "El email no puede estar vacío", Toast.LENGTH_LONG).show();
		}
		else
		{
			ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
			progressDialog = ProgressDialog.show(RecoverPasswordActivity.this, "", "Cargando", true, true);
			// The text is read again here rather than reused from the check, but it is the same
			// field.
			Call<StatusResponse> call = apiService.recoverPassword(emailEditText.getText().toString());
			call.enqueue(new Callback<StatusResponse>(){
				@Override
				public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response)
				{
					progressDialog.cancel();
					StatusResponse recoverPasswordResponse = response.body();
					// Only the exact status "OK" closes the screen; any other status shows the
					// server-supplied error and lets the user retry.
					if (recoverPasswordResponse.status.equals("OK"))
					{
						Toast.makeText(RecoverPasswordActivity.this, "Se ha enviado un enlace de recuperación de contraseña a su email", Toast.LENGTH_LONG).show();
						finish();
					}
					else
					{
						Toast.makeText(RecoverPasswordActivity.this, recoverPasswordResponse.error, Toast.LENGTH_LONG).show();
					}
				}
	
				@Override
				public void onFailure(Call<StatusResponse> call, Throwable t)
				{
					Toast.makeText(RecoverPasswordActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
					// The dialog is cancelled after the toast is queued, so the spinner goes away
					// on failure as well as on a response.
					progressDialog.cancel();
				}
			});					
		}
	}	
}
