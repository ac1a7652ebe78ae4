// Stand-in for uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer
// (ActionBar-PullToRefresh 0.9.x): the header is a small TextView at the top of the
// PullToRefreshLayout showing the refreshing text while a refresh runs (no progress art).
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DefaultHeaderTransformer {

    private TextView mHeaderTextView;
    private CharSequence mRefreshingText = "Loading\u2026";

    void onViewCreated(Context context, PullToRefreshLayout layout) {
        if (mHeaderTextView == null) {
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            mHeaderTextView = new TextView(context);
            mHeaderTextView.setText(mRefreshingText);
            mHeaderTextView.setGravity(Gravity.CENTER);
            mHeaderTextView.setPadding(padding, padding, padding, padding);
            mHeaderTextView.setTextColor(Color.WHITE);
            mHeaderTextView.setBackgroundColor(0xCC333333);
        }
        if (mHeaderTextView.getParent() != layout) {
            if (mHeaderTextView.getParent() != null) {
                ((ViewGroup) mHeaderTextView.getParent()).removeView(mHeaderTextView);
            }
            // The library puts its header over the Activity's action bar, not inside the layout as
            // this stub does.
            layout.addView(mHeaderTextView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        mHeaderTextView.setVisibility(layout.isRefreshing() ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike the library's header, nothing shows during the pull itself: there is no pull or
     * release text and no progress bar.
     */
    void onRefreshStarted() {
        if (mHeaderTextView != null) {
            mHeaderTextView.setVisibility(View.VISIBLE);
        }
    }

    void onReset() {
        if (mHeaderTextView != null) {
            mHeaderTextView.setVisibility(View.GONE);
        }
    }

    public void setRefreshingText(CharSequence refreshingText) {
        mRefreshingText = refreshingText;
        if (mHeaderTextView != null) {
            mHeaderTextView.setText(refreshingText);
        }
    }

    public CharSequence getRefreshingText() {
        return mRefreshingText;
    }

    /** The header TextView, or null before the layout was set up. */
    public TextView getHeaderView() {
        return mHeaderTextView;
    }
}
