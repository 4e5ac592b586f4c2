/*
 * Shows a web page named in a notification's extras. Each time the activity is created or resumed,
 * setupView parses the "mdm" extra as JSON, takes "wc" as the link and "t" as the title, and
 * closes the activity if the data or link cannot be read. The link is resolved on MDMCore's
 * executor, which follows one redirect step and appends an advertiser ID, and the result is then
 * loaded on the UI thread. Links to the same host stay in the WebView; any other link goes to an
 * external viewer and the activity closes.
 */
package br.com.quadevo.mdm.libs.android.notification.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.notification.R;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {

    private WebView mWebview;
    private TextView title;
    private ProgressBar progressBar;
    private Boolean setupData = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that the setupView call from onPostResume reads the new
        // notification's extras rather than the first one's.
        setIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // setupView runs from both onPostCreate and onPostResume, so the page is set up again
        // whenever the activity resumes.
        setupView();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Method to close the activity when home is pressed.
     *
     * @param keyCode key code pressed
     * @param event   key event
     * @return result of the default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();

        }
        // The activity is finished first, yet the key still goes to the default handling and its
        // result is returned.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Method to close activity.
     *
     * @param view clicked view
     */
    public void close(View view) {
        finish();
    }

    /**
     * Method to configure view
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupView() {
        // setup data when onResume or onPostCreate
        if (!setupData) {
            setupData = true;

            JSONObject data;
            try {
                // No extras, no "mdm" key, or text that is not a JSON object all end in the catch
                // below, so the activity closes before any layout is set.
                data = new JSONObject(getIntent().getExtras().getString("mdm"));
            } catch (Exception e) {
                Log.e("HANDS/MbhManager", "WebViewActivity has not data to process. Ending activity.");
                finish();
                return;
            }

            //get url
            String wc;
            try {
                // When "wc" is absent, getString throws JSONException, which is logged and closes
                // the activity.
                wc = data.getString("wc");
                if (wc == null) {
                    throw new NullPointerException("WC does not exists in notification data.");
                }
            } catch (NullPointerException e) {
                Log.e("HANDS/MbhManager", "Notification data null.", e);
                finish();
                return;
            } catch (JSONException e) {
                Log.e("HANDS/WebViewActivity", "Error getting URL from WC.", e);
                finish();
                return;
            }

            // we have data, ok
            setContentView(R.layout.activity_web_view);
            //get title
            try {
                title = findViewById(R.id.mbhWebViewTitle);
                // A missing "t" entry only logs the error, and the page still loads.
                title.setText(data.getString("t"));
            } catch (JSONException e) {
                Log.e("HANDS/WebViewActivity", "Error getting message title from data.", e);
            }
            //get webview
            if(getSupportActionBar() != null){
                getSupportActionBar().hide();
            }
            mWebview = findViewById(R.id.mbhWebView);
            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            MDMCore.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread because expandUrl opens a network connection. The
                    // adid parameter is appended after expansion, so it goes on the redirect
                    // target, not on the original link.
                    final String finalUrl = appendAdIDtoUrl(expandUrl(wc));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The client is installed before loadUrl so that onPageFinished is in
                            // place for the first page.
                            mWebview.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    if (url != null && isSameSite(url, finalUrl)) {
                                        // This is my website, so do not override; let my WebView load the page
                                        return false;
                                    }
                                    // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.setData(Uri.parse(url));
                                    startActivity(i);
                                    finish();
                                    return true;
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    progressBar = findViewById(R.id.loader);
                                    // Hides the loader each time a page finishes. The field is
                                    // first assigned in this callback.
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                            mWebview.loadUrl(finalUrl);
                        }
                    });
                }
            });
            // allow the setup to run again
            setupData = false;
        }
    }

    /**
     * Resolves one redirect step. It asks the link's server for the Location header, bypassing any
     * proxy and without following redirects, and getHeaderField sends the request implicitly. With
     * no Location header, or on any exception such as a malformed URL, the input is returned
     * unchanged.
     */
    public String expandUrl(String oldUrl) {

        String newUrl = oldUrl;

        URL url;

        try {
            url = new URL(newUrl);

            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);

            httpURLConnection.setInstanceFollowRedirects(false);

            String expandedURL = httpURLConnection.getHeaderField("Location");

            httpURLConnection.disconnect();

            if (expandedURL != null) {
                newUrl = expandedURL;
            }
        } catch (Exception ignored) {
        }

        return newUrl;
    }

    /**
     * True only when url uses http or https and its host equals base's host, ignoring case. A null
     * base host gives false.
     */
    private static boolean isSameSite(String url, String base) {
        Uri target = Uri.parse(url);
        String baseHost = Uri.parse(base).getHost();
        String scheme = target.getScheme();
        return baseHost != null && baseHost.equalsIgnoreCase(target.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    public String appendAdIDtoUrl(String oldUrl){
        Uri uri = Uri.parse(oldUrl).buildUpon().appendQueryParameter("adid", MDMCore.getAndroidAdvertiserId(getApplicationContext())).build();
        return uri.toString();
    }


}
