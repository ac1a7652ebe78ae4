// Stand-in for uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate
// (ActionBar-PullToRefresh 0.9.x): decides whether a pullable view is scrolled to its top.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {

    /** x and y are the touch position inside view. */
    boolean isReadyForPull(View view, float x, float y);
}
