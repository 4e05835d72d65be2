/*
 * Shows the fixed help layout; onCreate only inflates it.
 */
package es.beltelor.mural.activities;

import android.os.Bundle;

import es.beltelor.mural.R;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
