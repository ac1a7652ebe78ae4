/*
 * Web view fragment that turns on JavaScript, installs a plain chrome client and loads the URL
 * passed in the hosting activity's "url" intent extra once that activity exists. Page changes are
 * ignored.
 */
package com.ixraria.brirelor.ui.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixraria.brirelor.ui.statistics.WebViewSupportFragment;

public class GoldmemberWebViewFragment extends WebViewSupportFragment {

	public GoldmemberWebViewFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps its own reference to the web view that the base fragment provides.
		webView = getWebView();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
		});

		String url = getActivity().getIntent().getStringExtra("url");
		webView.loadUrl(url);
	}

	public static GoldmemberWebViewFragment newInstance() {
		GoldmemberWebViewFragment fragment = new GoldmemberWebViewFragment();
		return fragment;
	}

	@Override
	protected void onPageChanged(WebView view, String url, Bitmap favicon) {
	}

	private WebView webView;
}
