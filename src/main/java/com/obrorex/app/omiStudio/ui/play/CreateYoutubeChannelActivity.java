package com.obrorex.app.omiStudio.ui.play;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrorex.app.omiStudio.R;
import com.obrorex.util.GeneralOnDone;

/**
 * Web page where the signed-in Google account creates its YouTube channel. YouTube opens the new
 * channel's page ("/channel/<id>") once it is created: onDone gets 0 with that URL. Leaving the
 * page before that gives -1.
 */
public class CreateYoutubeChannelActivity extends AppCompatActivity {
    private static final String CREATE_CHANNEL_URL = System.getProperty("omi.youtubeCreateChannelUrl", "https://m.youtube.com/create_channel");

    /**
     * Set by the starter right after startActivity; called once when this screen is done.
     */
    public static GeneralOnDone onDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_youtube_channel);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url.contains("/channel/")) {
                    done(0, url);
                }
            }
        });
        webView.loadUrl(CREATE_CHANNEL_URL);
    }

    void done(int resultCode, String url) {
        GeneralOnDone callback = onDone;
        onDone = null;
        if (callback != null) {
            callback.onDone(this, resultCode, url);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        done(-1, null);
    }

    public void onBackClicked(View view) {
        done(-1, null);
    }
}
