// Stand-in for uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener
// (ActionBar-PullToRefresh 0.9.x): told when a pull on a pullable view starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /** Called when the user pulled view far enough to refresh. */
    void onRefreshStarted(View view);
}
