/*
 * Shows a page under a title. newInstance packs the page into arguments, and onCreateView rebuilds
 * the view from them: it sets the title and loads info into the WebView, either as a URL or as
 * HTML depending on isUrl.
 */
package net.lanranor.appgrade.webview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.lanranor.R;

/**
 * A page under a title: info is loaded as a URL when isUrl is true, else shown as HTML.
 */
public class WebViewFragment extends Fragment {

    public static WebViewFragment newInstance(String info, String title, boolean isUrl, boolean option, String mode, String screenName) {
        // Arguments survive re-creation of the fragment, so the page is rebuilt from them instead
        // of from fields.
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString("info", info);
        arguments.putString("title", title);
        arguments.putBoolean("isUrl", isUrl);
        arguments.putBoolean("option", option);
        arguments.putString("mode", mode);
        arguments.putString("screenName", screenName);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        ((TextView) view.findViewById(R.id.webview_title)).setText(getArguments().getString("title"));

        WebView webView = (WebView) view.findViewById(R.id.webview);
        // Links and redirects stay in this view.
        webView.setWebViewClient(new WebViewClient());
        String info = getArguments().getString("info");
        // A URL goes through loadUrl. HTML is loaded with a null base URL, so relative links in it
        // have nothing to resolve against.
        if (getArguments().getBoolean("isUrl")) {
            webView.loadUrl(info);
        } else {
            // UTF-8 is given as the encoding, so non-ASCII text in the HTML string is shown as
            // written.
            webView.loadDataWithBaseURL(null, info, "text/html", "UTF-8", null);
        }
        return view;
    }
}
