package com.ixraria.brirelor.ui.connections;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.statistics.WebViewSupportFragment;
import com.brirelor.R;

/**
 * Hosts ConnectWebViewFragment for the "url" extra (a template with {culture} and {user_token}).
 * RESULT_OK means the service was connected; leaving any other way reports RESULT_CANCELED.
 */
public class ConnectWebViewActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_framelayout_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on first creation. All intent extras, including "url", become the
        // fragment's arguments.
        if (savedInstanceState == null) {
            ConnectWebViewFragment fragment = ConnectWebViewFragment.newInstance();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebViewSupportFragment fragment = (WebViewSupportFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        WebView webView = fragment.getWebView();
        // A first Back press steps back through the page history; with no history Back closes
        // the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
