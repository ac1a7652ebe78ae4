// Stand-in for uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ScrollYDelegate
// (ActionBar-PullToRefresh 0.9.x): a view is ready for a pull while it is not scrolled down.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public class ScrollYDelegate implements ViewDelegate {

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        return view.getScrollY() <= 0;
    }
}
