/*
 * Opens the page named in the intent built by createIntent, puts the title extra into the
 * toolbar's own text view, and forwards the activity's resume, pause and destroy to the WebView. A
 * WebViewClient shows the loading bar from the start of each page load to its end, while a
 * WebChromeClient feeds the bar the load progress in between.
 */
package net.minebex.soccer.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.minebex.soccer.R;
import net.minebex.soccer.ui.helper.ManagedActivity;
import net.minebex.soccer.util.Log;

/**
 * Shows one web page inside the app under a toolbar with the given title. Links open in the same
 * view, and back walks the page history before closing the screen.
 */
public class WebviewActivity extends ManagedActivity {
    private static final String TAG = WebviewActivity.class.getSimpleName();

    /**
     * Extra keys filled by createIntent and read back in onCreate.
     */
    public static final String TITLE_EXTRA = "webview.title";
    public static final String URL_EXTRA = "webview.url";

    private Toolbar toolbar;
    private WebView webView;
    private ProgressBar loadingBar;

    public WebviewActivity() {
    }

    public static Intent createIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(TITLE_EXTRA, title);
        intent.putExtra(URL_EXTRA, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        // The arrow behaves like the back key, so it too steps back through page history first.
        toolbar.setNavigationIcon(R.mipmap.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) toolbar.findViewById(R.id.text_bar)).setText(getIntent().getStringExtra(TITLE_EXTRA));
        // The platform title is hidden above; the custom text_bar shows the title and the logo is
        // hidden instead.
        toolbar.findViewById(R.id.text_bar).setVisibility(View.VISIBLE);
        toolbar.findViewById(R.id.logo_bar).setVisibility(View.GONE);

        loadingBar = (ProgressBar) findViewById(R.id.webview_loading_bar);
        webView = (WebView) findViewById(R.id.webview_content);

        // JavaScript is on so pages that need scripts render and work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links stay in this view, so back can return to the page before.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "load " + url);
                // Shown again for every page opened by a link, not only the first.
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100 as the page loads.
                loadingBar.setProgress(newProgress);
            }
        });

        String url = getIntent().getStringExtra(URL_EXTRA);
        // Shown before loadUrl so the bar is visible even before onPageStarted arrives.
        loadingBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause resume and pause the page's extra processing, such as
        // scripts and animations, along with the screen.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the WebView's resources; it must not be used after this.
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no page left to go back to, the default back closes the screen.
            super.onBackPressed();
        }
    }
}
