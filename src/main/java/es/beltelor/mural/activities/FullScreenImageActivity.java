/*
 * onCreate sets the layout and passes the URL from the extra to Picasso, which fills the image
 * view.
 */
package es.beltelor.mural.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import es.beltelor.mural.R;

/**
 * Shows the photo at the "imageURL" extra over the whole screen.
 */
public class FullScreenImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        ImageView imageView = findViewById(R.id.fullScreenImageView);
        // Picasso loads the image asynchronously, and it appears in the view once it has loaded.
        Picasso.with(this).load(getIntent().getStringExtra("imageURL")).into(imageView);
    }
}
