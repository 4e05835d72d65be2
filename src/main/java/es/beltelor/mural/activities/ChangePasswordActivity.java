/*
 * Lets the user set a new password by typing it twice and sending it to the server. The two fields
 * must match exactly before any request is made. A cancelable progress dialog covers the
 * asynchronous call, and both callbacks dismiss it. When the server reports OK, the new password
 * replaces the stored one in the app's private preferences and the screen closes. Otherwise the
 * server's error text, or a connection message, is shown.
 */
package es.beltelor.mural.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

public class ChangePasswordActivity extends BaseActivity {
    EditText newPasswordEditText;
    EditText repeatNewPasswordEditText;
    /**
     * Held in a field so that the asynchronous callbacks can dismiss it once the request ends.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        repeatNewPasswordEditText = findViewById(R.id.repeatNewPasswordEditText);
    }

    public void changePassword(View view) {
        // Exact, case-sensitive comparison, so two empty fields count as a match and go on to the
        // request.
        if (!newPasswordEditText.getText().toString().equals(repeatNewPasswordEditText.getText().toString())) {
            repeatNewPasswordEditText.setError("Repetición de contraseña no válida");
            return;
        }
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Indeterminate and cancelable by the user, and shown before the call is enqueued so it
        // covers the whole request.
        progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
        Call<StatusResponse> call = apiService.changePassword(newPasswordEditText.getText().toString());
        // enqueue runs the request off the main thread and delivers both callbacks back on it, so
        // they can touch views directly.
        call.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                progressDialog.cancel();
                StatusResponse statusResponse = response.body();
                // Only the exact status OK counts as success.
                if (statusResponse.status.equals("OK")) {
                    // Uses the same app_data file and password key that the login screen writes.
                    // commit saves synchronously before the screen finishes.
                    SharedPreferences preferences = getSharedPreferences("app_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("password", newPasswordEditText.getText().toString());
                    editor.commit();
                    Toast.makeText(ChangePasswordActivity.this, "Contraseña guardada correctamente", Toast.LENGTH_LONG).show();
                    finish();
                } else
                    Toast.makeText(ChangePasswordActivity.this, statusResponse.error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                progressDialog.cancel();
                call.cancel();
                Log.d("DEBUG", t.toString());
                Toast.makeText(ChangePasswordActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
            }
        });
    }
}
