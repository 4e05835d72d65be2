/*
 * Sends a new mural for the map point passed in the "lat" and "lng" extras. saveSite checks that
 * the name is filled in, then posts name, description, coordinates, artist, creation date and
 * photoPart() through the inherited sendForm. The other fields are sent even when empty.
 */
package es.beltelor.mural.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import es.beltelor.mural.R;
import es.beltelor.mural.network.ApiClient;
import es.beltelor.mural.network.ApiInterface;

/**
 * Form for a new mural at the position chosen on the map ("lat" and "lng").
 */
public class AddSiteActivity extends BaseActivity {
    EditText nameEditText;
    EditText descriptionEditText;
    EditText artistEditText;
    EditText creationDateEditText;
    double lat;
    double lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_site);

        nameEditText = findViewById(R.id.nameEditText);
        descriptionEditText = findViewById(R.id.descriptionEditText);
        artistEditText = findViewById(R.id.artistEditText);
        creationDateEditText = findViewById(R.id.creationDateEditText);
        // Missing extras default to 0, so a start without them posts the point 0,0.
        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);
    }

    public void saveSite(View view) {
        nameEditText.setError(null);
        // isEmpty fails only on zero-length text, so a name of spaces alone is accepted.
        if (TextUtils.isEmpty(nameEditText.getText().toString())) {
            nameEditText.setError("Campo requerido");
            nameEditText.requestFocus();
            return;
        }
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        sendForm(apiService.saveSite(textPart(nameEditText.getText().toString()),
                textPart(descriptionEditText.getText().toString()),
                textPart(String.valueOf(lat)),
                textPart(String.valueOf(lng)),
                textPart(artistEditText.getText().toString()),
                textPart(creationDateEditText.getText().toString()),
                photoPart()), "Mural guardado correctamente");
    }
}
