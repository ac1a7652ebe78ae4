// Stand-in for uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh
// (ActionBar-PullToRefresh 0.9.x): the setup wizard that names the pullable views, their view
// delegates and the refresh listener of a PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    /**
     * Has no options() step, unlike the library's wizard, which takes an Options object for the
     * header layout and the refresh scroll distance; in this stub that distance is fixed inside
     * PullToRefreshLayout.
     */
    public static final class SetupWizard {
        private final Activity mActivity;
        private int[] refreshableViewIds;
        private View[] refreshableViews;
        private OnRefreshListener mOnRefreshListener;
        private Map<Class<?>, ViewDelegate> mViewDelegates;

        private SetupWizard(Activity activity) {
            mActivity = activity;
        }

        public SetupWizard allChildrenArePullable() {
            refreshableViewIds = null;
            refreshableViews = null;
            return this;
        }

        public SetupWizard theseChildrenArePullable(int... viewIds) {
            refreshableViewIds = viewIds;
            refreshableViews = null;
            return this;
        }

        public SetupWizard theseChildrenArePullable(View... views) {
            refreshableViews = views;
            refreshableViewIds = null;
            return this;
        }

        public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
            if (mViewDelegates == null) {
                mViewDelegates = new LinkedHashMap<Class<?>, ViewDelegate>();
            }
            mViewDelegates.put(viewClass, delegate);
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mOnRefreshListener = listener;
            return this;
        }

        /** Without a theseChildrenArePullable call every child of the layout is pullable. */
        public void setup(PullToRefreshLayout pullToRefreshLayout) {
            pullToRefreshLayout.setUp(mActivity, mOnRefreshListener);
            if (refreshableViewIds != null) {
                pullToRefreshLayout.addChildrenAsPullable(refreshableViewIds);
            } else if (refreshableViews != null) {
                pullToRefreshLayout.addChildrenAsPullable(refreshableViews);
            } else {
                pullToRefreshLayout.addAllChildrenAsPullable();
            }
            if (mViewDelegates != null) {
                for (Map.Entry<Class<?>, ViewDelegate> entry : mViewDelegates.entrySet()) {
                    pullToRefreshLayout.setViewDelegate(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
