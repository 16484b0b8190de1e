/*
 * Displays a web page passed through the intent, with a toolbar title taken from the same intent
 * and a menu item that closes the screen. The SwipeRefreshLayout serves only as a loading
 * indicator: pulling is disabled, and the spinner runs from creation until the WebView reports the
 * page finished.
 */
package com.ralrefen.android.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrefen.android.R;

public class AppWebActivity extends AppCompatActivity
{

    private WebView webViewExt;

    private  String title = "Other Services";

    /**
     * Extra keys shared by start, which writes them, and onCreate, which reads them back.
     */
    private static final String PARAM_1 = "url";
    private static final String PARAM_2 = "title";

    /**
     * Only builds the intent, so the caller still has to pass the result to startActivity.
     */
    public static Intent start(Context context, String url, String title)
    {
        Intent webActivityIntent = new Intent(context, AppWebActivity.class);
        webActivityIntent.putExtra(PARAM_1, url);
        webActivityIntent.putExtra(PARAM_2, title);
        return webActivityIntent;
    }

    TextView mr_web_tt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_web);

        Toolbar toolbar = findViewById(R.id.mr_web_tool);
        setSupportActionBar(toolbar);

        webViewExt  = findViewById(R.id.mr_web_view);
        mr_web_tt = findViewById(R.id.mr_web_tt);
        final SwipeRefreshLayout swiperefresh = findViewById(R.id.swiperefresh);

        String targetUrl = getIntent().getStringExtra(PARAM_1);
        // Disabling the swipe gesture keeps the user from triggering a refresh, while
        // setRefreshing(true) still shows the spinner until onPageFinished clears it.
        swiperefresh.setEnabled(false);
        swiperefresh.setRefreshing(true);

        mr_web_tt.setText(getIntent().getStringExtra(PARAM_2));

        if (webViewExt != null)
        {
            // JavaScript is enabled for the loaded page.
            webViewExt.getSettings().setJavaScriptEnabled(true);
            webViewExt.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, WebResourceRequest req,
                                                WebResourceError rerr) {
                    // Redirect to deprecated method, so you can use it in all SDK versions

                        onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(),
                                req.getUrl().toString());

                }

                // Error details are ignored here, so no error screen is shown. The spinner only
                // stops through onPageFinished.
                @Override
                public void onReceivedError(WebView view,
                                                int errorCode, String description, String failingUrl) {

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // This can fire more than once, for example on redirects, but switching the
                    // spinner off again has no further effect.
                    swiperefresh.setRefreshing(false);
                }
             });

            // Implement cache strategy
            webViewExt.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Launch target URL
            if (webViewExt != null)
            {
                webViewExt.loadUrl(targetUrl);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_men, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The close item finishes the activity, and the event is still passed on to the
        // superclass.
        if ( item.getItemId() == R.id.web_cls ) { finish(); }
        return super.onOptionsItemSelected(item);
    }
}
