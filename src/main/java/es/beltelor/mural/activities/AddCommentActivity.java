/*
 * Sends a comment on the mural whose id arrives in the "site_id" extra. saveComment checks the
 * text, then builds the multipart request from text, site id and photoPart() and passes it with a
 * success message to the inherited sendForm.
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
 * Form for a new comment, with an optional photo, on the mural "site_id".
 */
public class AddCommentActivity extends BaseActivity {
    EditText textEditText;
    long siteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);

        textEditText = findViewById(R.id.textEditText);
        // A missing extra gives 0, which is then sent as the site id.
        siteId = getIntent().getLongExtra("site_id", 0);
    }

    public void saveComment(View view) {
        // Clears the error left by an earlier attempt before checking again.
        textEditText.setError(null);
        // isEmpty fails only on zero-length text, so text of spaces alone passes.
        if (TextUtils.isEmpty(textEditText.getText().toString())) {
            textEditText.setError("Campo requerido");
            textEditText.requestFocus();
            return;
        }
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        sendForm(apiService.saveComment(textPart(textEditText.getText().toString()),
                textPart(String.valueOf(siteId)), photoPart()), "Comentario guardado correctamente");
    }
}
