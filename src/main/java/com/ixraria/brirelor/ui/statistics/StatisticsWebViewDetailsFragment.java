/*
 * Loads a web page whose URL is a template passed in the fragment arguments. Once the activity is
 * created, it enables JavaScript, replaces the placeholders with the stored "token" and "culture"
 * preferences and loads the page.
 */
package com.ixraria.brirelor.ui.statistics;

import android.os.Bundle;
import android.webkit.WebView;

import com.ixraria.brirelor.logic.service.BrireLorService;

public class StatisticsWebViewDetailsFragment extends WebViewSupportFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView webView = getWebView();
        webView.getSettings().setJavaScriptEnabled(true);
        // This is stored by newInstance under "url"; if it is absent, nothing is loaded and the
        // web view stays blank.
        String url = getArguments().getString("url");
        if (url != null) {
            // Every occurrence of each placeholder is replaced, not just the first.
            url = url.replace("{user_token}", getUserToken());
            url = url.replace("{culture}", getCulture());
            webView.loadUrl(url);
        }
    }

    private String getUserToken() {
        return BrireLorService.getPreferences()
            .getString("token", null);
    }

    private String getCulture() {
        return BrireLorService.getPreferences()
            .getString("culture", null);
    }

    /**
     * The template travels in the arguments bundle, which survives the fragment being re-created,
     * unlike constructor parameters.
     */
    public static StatisticsWebViewDetailsFragment newInstance(String urlTemplate) {
        StatisticsWebViewDetailsFragment webViewFragment = new StatisticsWebViewDetailsFragment();
        Bundle args = new Bundle();
        args.putString("url", urlTemplate);
        webViewFragment.setArguments(args);
        return webViewFragment;
    }
}
