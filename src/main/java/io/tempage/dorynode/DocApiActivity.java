package io.tempage.dorynode;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The Node.js API docs from the assets. Links under Dory.DOC_API_PATH stay in this WebView, web
 * addresses open in a browser, and back walks its history before it leaves.
 */
public class DocApiActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_api);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("API doc");

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setTextZoom(Integer.parseInt(Dory.DOC_API_TEXT_ZOOM));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(Dory.DOC_API_PATH)) {
                    return false;
                }
                // Only web addresses go to a browser; other links, such as the side bar's
                // file:/// "Node.js", stay on the page.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });
        webView.loadUrl(Dory.DOC_API_HOME_PATH);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
