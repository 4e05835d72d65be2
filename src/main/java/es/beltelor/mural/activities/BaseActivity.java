/*
 * Base screen that replaces the action bar title with a centred custom text view and loads a
 * shared font for subclasses. It also gives subclasses gallery photo picking and form sending.
 * pickPhoto opens the gallery and onActivityResult stores the chosen Uri. photoPart turns that Uri
 * into an upload part, and textPart builds plain text parts. Subclasses assemble a Retrofit call
 * from these parts and pass it to sendForm, which shows a progress dialog and reports the server's
 * reply.
 */
package es.beltelor.mural.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.beltelor.mural.R;
import es.beltelor.mural.model.StatusResponse;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseActivity extends AppCompatActivity {
    ActionBar actionbar;
    ActionBar.LayoutParams layoutparams;

    public Typeface helvetica_neue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarTitleGravity();
        helvetica_neue = ResourcesCompat.getFont(this, R.font.helvetica_neue);
    }

    private void ActionBarTitleGravity() {

        actionbar = getSupportActionBar();

        TextView textview = new TextView(getApplicationContext());

        layoutparams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);

        textview.setLayoutParams(layoutparams);

        textview.setText("CIVITAS");

        textview.setTextColor(Color.BLACK);

        textview.setGravity(Gravity.CENTER);

        textview.setTextSize(20);

        Typeface typeface = ResourcesCompat.getFont(this, R.font.herculanum);

        textview.setTypeface(typeface);

        // getSupportActionBar returns null when the theme has no action bar, and then the custom
        // title is skipped.
        if (actionbar != null) {
            // Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, so the default
            // title is hidden and only the custom view shows.
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(textview);
        }
    }

    static final int PICK_PHOTO = 1;
    /**
     * Set only by onActivityResult; a cancelled pick leaves it at its previous value, so an
     * earlier photo is still sent.
     */
    Uri photoUri;

    // Opens the phone's gallery; the chosen photo is sent with the form (AddSiteActivity, AddCommentActivity).
    public void pickPhoto(View view) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker or a missing intent leave photoUri unchanged.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null) {
            photoUri = data.getData();
        }
    }

    RequestBody textPart(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }

    // The picked photo as the "image" part, or null when there is none.
    MultipartBody.Part photoPart() {
        if (photoUri == null) {
            return null;
        }
        // The resolver may report no MIME type, in which case image/jpeg is used.
        String type = getContentResolver().getType(photoUri);
        try (InputStream in = getContentResolver().openInputStream(photoUri)) {
            // The whole image is read into memory as one byte array before the request is built.
            RequestBody body = RequestBody.create(MediaType.parse(type != null ? type : "image/jpeg"),
                    Okio.buffer(Okio.source(in)).readByteArray());
            // The part name is always "image" and the filename always photo.jpg, whatever the
            // actual MIME type.
            return MultipartBody.Part.createFormData("image", "photo.jpg", body);
        } catch (IOException e) {
            Log.e("ERROR", "Photo not read: " + e);
            return null;
        }
    }

    // Sends a form to the server; on OK shows the message and closes the screen, else the server's error.
    void sendForm(Call<StatusResponse> call, final String okMessage) {
        // The dialog is indeterminate and cancelable; dismissing it does not cancel the enqueued
        // call.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
        call.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                progressDialog.cancel();
                StatusResponse statusResponse = response.body();
                // Only an exact "OK" status counts as success, and finish then closes this screen.
                // Any other status shows the server's error text and keeps the form open.
                if (statusResponse.status.equals("OK")) {
                    Toast.makeText(BaseActivity.this, okMessage, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(BaseActivity.this, statusResponse.error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<StatusResponse> call, Throwable t) {
                progressDialog.cancel();
                // Reached on network errors or unparseable replies; a non-OK status from the
                // server arrives in onResponse instead.
                call.cancel();
                Toast.makeText(BaseActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
            }
        });
    }
}
