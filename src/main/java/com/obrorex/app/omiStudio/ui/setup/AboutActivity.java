/*
 * Activity that fills its layout's version text once at creation and finishes when the back
 * handler runs.
 */
package com.obrorex.app.omiStudio.ui.setup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;

/**
 * About page: shows the app version as "versionName(versionCode)".
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which finds nothing until the layout is set.
        setContentView(R.layout.activity_about);

        // The cast holds only if tvVersion is a TextView.
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(AppSystem.getVersionNo());
    }

    public void onBackClicked(View view) {
        finish();
    }
}
