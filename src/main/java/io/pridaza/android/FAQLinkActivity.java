/*
 * Shows the FAQ page from the configured server in a WebView created in code rather than from a
 * layout.
 */
package io.pridaza.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The server's FAQ page in a WebView.
 */
public class FAQLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Links open in this WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The address is the server_url string resource plus "/faq", the same base that
        // PridazaApplication and WebViewLogin use.
        webView.loadUrl(getString(R.string.server_url) + "/faq");
    }
}
