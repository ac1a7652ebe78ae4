/*
 * Shows a web page in a single fragment under an up arrow. The back key first steps back through
 * the page history, and the activity only closes once there is no earlier page; both the up arrow
 * and the back press close it with RESULT_OK.
 */
package com.ixraria.brirelor.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.statistics.WebViewSupportFragment;
import com.brirelor.R;

public class GoldmemberWebViewActivity extends BrireLorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_framelayout_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, GoldmemberWebViewFragment.newInstance()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().setResult(Activity.RESULT_OK);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment added in onCreate is looked up again on each key press, so the back key
		// always acts on the web view that is currently shown.
		WebViewSupportFragment fragment = (WebViewSupportFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		WebView webView = fragment.getWebView();
		// Only the first event of a held back key navigates, and only when there is history. Every
		// other key, or a back press with no history, goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && webView.canGoBack()) {
			webView.goBack();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		getActivity().setResult(Activity.RESULT_OK);
		finish();
	}
}
