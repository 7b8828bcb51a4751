/*
 * Sets up the shared action-bar header, then loads the page named by the "url" extra into the
 * layout's WebView.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnovel.charger.R;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

/**
 * Shows the advertisement page under the "url" extra.
 */
public class AdvertiseContentActivity extends CustomAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertise_content);
        setActionBarTitle(R.string.title_activity_advertise_content);
        WebView webView = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
