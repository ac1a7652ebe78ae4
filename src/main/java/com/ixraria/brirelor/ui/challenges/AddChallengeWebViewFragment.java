/*
 * Loads a challenge-creation page in a WebView with JavaScript enabled. It fills the {user_token}
 * and {culture} placeholders in the "url" argument from stored preferences. It watches page
 * changes for the special status_ok and status_fail URLs and ends the hosting activity with a
 * result: RESULT_OK plus the returned id, or RESULT_CANCELED.
 */
package com.ixraria.brirelor.ui.challenges;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.statistics.WebViewSupportFragment;

public class AddChallengeWebViewFragment extends WebViewSupportFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		WebView wv = getWebView();
		wv.getSettings().setJavaScriptEnabled(true);
		
		wv.setWebChromeClient(new WebChromeClient() {
		});

		String start_url = getArguments().getString("url");
		
		// Without a "url" argument the WebView stays blank.
		if (start_url != null) {
			// The "token" and "culture" preferences must exist, because String.replace throws
			// NullPointerException when the replacement is null.
			start_url = start_url.replace("{user_token}", getUserToken());
			start_url = start_url.replace("{culture}", getCulture());
			wv.loadUrl(start_url);
		}
	}
	
	private String getUserToken() {
		SharedPreferences preferences = BrireLorService.getPreferences();
		return preferences.getString("token", null);
	}
	
	private String getCulture() {
		SharedPreferences preferences = BrireLorService.getPreferences();
		return preferences.getString("culture", null);
	}

	public static AddChallengeWebViewFragment newInstance() {
		AddChallengeWebViewFragment fragment = new AddChallengeWebViewFragment();

		return fragment;
	}
	
	@Override
	protected void onPageChanged(WebView view, String url, Bitmap favicon) {
		if (url.startsWith("http://status_ok")) {
			String id = (String) url.subSequence(url.indexOf("id=") + 3, url.length());
			Intent i = new Intent();
			i.putExtra("id", id);
        	getActivity().setResult(Activity.RESULT_OK, i);
		    getActivity().finish();
		}
		else if (url.startsWith("http://status_fail")) {
			getActivity().setResult(Activity.RESULT_CANCELED);
		    getActivity().finish();
		}
	}
}
