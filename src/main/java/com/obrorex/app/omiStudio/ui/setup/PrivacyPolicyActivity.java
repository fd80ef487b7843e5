/*
 * Shows the privacy policy page bundled in the app's assets in a WebView, and the back handler
 * closes the screen.
 */
package com.obrorex.app.omiStudio.ui.setup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.obrorex.app.omiStudio.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activiry_privacy_policy);


        WebView webView = (WebView) findViewById(R.id.webView);

        webView.loadUrl("file:///android_asset/PrivicyPolicy.html");

    }

    public void onBackClicked(View view) {
        finish();
    }
}
