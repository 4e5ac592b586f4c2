// Stand-in for the SmartAdServer SDK's com.smartadserver.android.library.ui.SASAdView (only what MDMAd calls).
package com.smartadserver.android.library.ui;

public class SASAdView {

    private static String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }
}
