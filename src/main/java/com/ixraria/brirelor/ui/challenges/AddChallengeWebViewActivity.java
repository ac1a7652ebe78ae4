/*
 * Shows AddChallengeWebViewFragment in a single container and passes the launching intent's extras
 * to it as arguments. The back key first walks back through the WebView's page history. Once there
 * is no history left, both back and the up button ask for confirmation before closing with
 * RESULT_OK.
 */
package com.ixraria.brirelor.ui.challenges;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.statistics.WebViewSupportFragment;
import com.brirelor.R;

public class AddChallengeWebViewActivity extends BrireLorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_framelayout_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AddChallengeWebViewFragment viewFragment = AddChallengeWebViewFragment
				.newInstance();
		// Extras such as "url" become the fragment's arguments, which the fragment reads in
		// onActivityCreated.
		viewFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, viewFragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			handleClose();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The cast assumes the container holds a WebViewSupportFragment, which onCreate guarantees
		// by adding one.
		WebViewSupportFragment tf = (WebViewSupportFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		WebView wv = tf.getWebView();

		// Only the first key-down of a press navigates, so holding back does not skip several
		// pages. With no history left, super.onKeyDown runs and leads to onBackPressed and the
		// dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (wv.canGoBack()) {
				wv.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event); 
	}
	
	@Override
	public void onBackPressed() {
		handleClose();
	}
	
	private void handleClose() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.Warning)
				.setMessage(getString(R.string.webview_back_changes_lost_dialog))
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming closes with RESULT_OK and no data. The negative button does
						// nothing, so the user stays on the current page.
						getActivity().setResult(RESULT_OK);
						finish();
					}
				})
				.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).show();
	}

}
