/*
 * Loads the store page in a WebView once the hosting activity exists, filling the URL's user and
 * culture slots from BrireLorService globals.
 */
package com.ixraria.brirelor.ui.coaches;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.statistics.WebViewSupportFragment;

/**
 * Shows the training program store page for the logged-in user. Only the page is shown; nothing
 * is bought in the app.
 */
public class WebStoreFragment extends WebViewSupportFragment {

    private static final String STORE_URL = "https://www.training-site.example/resources.php/{culture}/store?user={user_token}";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView webView = getWebView();
        // JavaScript is turned on before loadUrl, so the setting applies to the store page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
        });

        // Both globals must be non-null, because String.replace throws NullPointerException on a
        // null replacement. Each placeholder is replaced at every place it occurs.
        String url = STORE_URL.replace("{user_token}", BrireLorService.getGlobal("token"));
        url = url.replace("{culture}", BrireLorService.getGlobal("culture"));
        webView.loadUrl(url);
    }

    public static Fragment newInstance() {
        return new WebStoreFragment();
    }
}
