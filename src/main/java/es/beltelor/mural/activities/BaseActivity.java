package es.beltelor.mural.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import es.beltelor.mural.R;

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

        if (actionbar != null) {
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(textview);
        }
    }
}
