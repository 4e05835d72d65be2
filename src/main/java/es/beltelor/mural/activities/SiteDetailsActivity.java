/*
 * Shows one catalogued site. onCreate reads the site id from the launching intent, and each
 * onResume fetches that site's details through the shared Retrofit client while a cancellable
 * progress dialog is on screen. A successful reply is stored in markerSite and fills in the name,
 * description, cataloguer, artist line, comment button and image. An error status or a failed call
 * ends in a toast instead. The share menu item and the comments button both read markerSite, so
 * they do nothing until a fetch has succeeded.
 */
package es.beltelor.mural.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import es.beltelor.mural.MuralApp;
import es.beltelor.mural.R;
import es.beltelor.mural.model.Site;
import es.beltelor.mural.model.SiteDetailsResponse;
import es.beltelor.mural.network.ApiClient;
import es.beltelor.mural.network.ApiInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SiteDetailsActivity extends BaseActivity {

    /**
     * Replaced on every fetch; each callback cancels whichever dialog is current.
     */
    ProgressDialog progressDialog;
    /**
     * Defaults to 0 when the intent carries no "site_id" extra, and the request is still sent with
     * that value.
     */
    long siteId;
    /**
     * Null until the first successful reply; later successful fetches overwrite it, and error
     * replies leave it unchanged.
     */
    Site markerSite;

    private ShareActionProvider mShareActionProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_details);

        siteId = getIntent().getLongExtra("site_id", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the details each time the activity comes
        // back to the foreground, such as after returning from the comment screens, so the comment
        // count on the button can change.
        getSiteDetails();
    }

    public void getSiteDetails() {

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The last two arguments make the dialog indeterminate and cancelable by the user;
        // dismissing it does not cancel the request.
        progressDialog = ProgressDialog.show(SiteDetailsActivity.this, "", "Cargando", true, true);

        Call<SiteDetailsResponse> call = apiService.getSiteDetails(siteId);

        // On Android, Retrofit delivers enqueue callbacks on the main thread, which is why they
        // can touch the views directly.
        call.enqueue(new Callback<SiteDetailsResponse>() {

            // Because ApiClient's interceptor turns unsuccessful HTTP statuses into IOExceptions,
            // only successful HTTP replies arrive here; the outcome is then read from the body's
            // status field, where "OK" means result is filled.
            @Override
            public void onResponse(Call<SiteDetailsResponse> call, Response<SiteDetailsResponse> response) {
                progressDialog.cancel();
                SiteDetailsResponse siteDetailsResponse = response.body();
                if (siteDetailsResponse.status.equals("OK")) {
                    markerSite = siteDetailsResponse.result;

                    TextView tv = findViewById(R.id.name);
                    tv.setText(markerSite.name);

                    tv = findViewById(R.id.description);

                    // An empty description hides the view instead of leaving a blank area.
                    if (!markerSite.description.isEmpty()) {
                        tv.setText(markerSite.description);
                    }
                    else {
                        tv.setVisibility(View.GONE);
                    }

                    tv = findViewById(R.id.username);
                    // Html.fromHtml renders the bold tags around the user name, and pub_date is
                    // shown as day/month/year with a 24-hour time.
                    tv.setText(Html.fromHtml("Catalogado por <b>" + markerSite.username + "</b> el " + DateFormat.format("dd/MM/yyyy HH:mm", markerSite.pub_date)));

                    // The line is built from the parts that exist. Artist "X" with a date gives
                    // "Creado por X el 01/02/2015", and a date alone gives "Creado el 01/02/2015".
                    // No artist text and no date hides the line, and a null artist hides it even
                    // when a creation date exists.
                    if (markerSite.artist != null) {
                        String text = "";
                        tv = findViewById(R.id.artist);
                        if (!markerSite.artist.isEmpty()) {
                            text += "Creado por " + markerSite.artist;
                        }

                        if (markerSite.creation_date != null) {
                            if (text.isEmpty()) {
                                text += "Creado el " + DateFormat.format("dd/MM/yyyy", markerSite.creation_date);
                            } else {
                                text += " el " + DateFormat.format("dd/MM/yyyy", markerSite.creation_date);
                            }
                        }

                        if (!text.isEmpty()) {
                            tv.setText(text);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        tv = findViewById(R.id.artist);
                        tv.setVisibility(View.GONE);
                    }

                    Button button = findViewById(R.id.comments);
                    // With no comments the button offers to write the first one; goToSiteComments
                    // makes the same choice when it is pressed.
                    if (markerSite.comments > 0) {
                        button.setText(markerSite.comments + " comentarios");

                    } else {
                        button.setText("Nuevo comentario");

                    }

                    ImageView imageView = findViewById(R.id.contentImageView);
                    // The image path is appended to the server root. Tapping the image opens
                    // FullScreenImageActivity with the same URL, and noFade shows it without
                    // Picasso's fade-in.
                    if (markerSite.image_path != null) {
                        Picasso.with(MuralApp.getContext()).load("http://mural-server.example/mural/" + markerSite.image_path).noFade().into(imageView);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(MuralApp.getContext(), FullScreenImageActivity.class);
                                i.putExtra("imageURL", "http://mural-server.example/mural/" + markerSite.image_path);
                                startActivity(i);
                            }
                        });
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }

                } else {
                    // The server's error text is shown as a toast, and markerSite keeps any
                    // earlier value.
                    progressDialog.cancel();
                    Toast.makeText(SiteDetailsActivity.this, siteDetailsResponse.error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SiteDetailsResponse> call, Throwable t) {
                // Reached on network errors, on HTTP error statuses that ApiClient turns into
                // IOExceptions, and when the body cannot be converted.
                Log.d("DEBUG", t.toString());
                progressDialog.cancel();

                call.cancel();
                Toast.makeText(SiteDetailsActivity.this, "Error accediendo a los datos del servidor. Compruebe su conexión a Internet y los permisos de red y vuelva a intentarlo", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.share:
                shareSite();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Shares plain text made of a hashtag and a map link built from the site's coordinates; for
     * example, lat 40.4 and lng -3.7 end the link with "?lat=40.4&lng=-3.7".
     */
    private void shareSite() {
        if (markerSite == null) { // not loaded
            return;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "#streetartmap" + " " + "http://mural-server.example/mural/?lat=" + markerSite.lat + "&lng=" + markerSite.lng);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Opens the comment list when the site has comments and the add-comment screen otherwise,
     * passing the id from the reply rather than siteId.
     */
    public void goToSiteComments(View view) {
        if (markerSite == null) { // not loaded
            return;
        }
        if (markerSite.comments > 0) {
            Intent i = new Intent(SiteDetailsActivity.this, SiteCommentsActivity.class);
            i.putExtra("site_id", markerSite.id);
            startActivity(i);
        } else {
            Intent i = new Intent(SiteDetailsActivity.this, AddCommentActivity.class);
            i.putExtra("site_id", markerSite.id);
            startActivity(i);
        }
    }
}
