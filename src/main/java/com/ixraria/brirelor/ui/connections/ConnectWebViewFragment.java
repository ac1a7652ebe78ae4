package com.ixraria.brirelor.ui.connections;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.statistics.WebViewSupportFragment;

/**
 * Shows the connect page of an external service, from the "url" argument with {culture} and
 * {user_token} filled in. The page ends by navigating to http://status_ok (connected) or
 * http://status_fail, which closes the activity with RESULT_OK or RESULT_CANCELED.
 */
public class ConnectWebViewFragment extends WebViewSupportFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView webView = getWebView();
        // The connect pages need JavaScript to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
        });

        String url = getArguments().getString("url");
        url = url.replace("{user_token}", BrireLorService.getGlobal("token"));
        url = url.replace("{culture}", BrireLorService.getGlobal("culture"));
        webView.loadUrl(url);
    }

    public static ConnectWebViewFragment newInstance() {
        return new ConnectWebViewFragment();
    }

    @Override
    protected void onPageChanged(WebView view, String url, Bitmap favicon) {
        // The sentinel URLs are matched by prefix, as on the add-challenge page.
        if (url.startsWith("http://status_ok")) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (url.startsWith("http://status_fail")) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }
}
