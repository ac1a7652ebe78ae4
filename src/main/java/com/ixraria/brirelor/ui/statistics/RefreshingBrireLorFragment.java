/*
 * Lets a subclass's request be rerun from a refresh menu item or a pull gesture. Subclasses supply
 * the request through refreshable(). doRefresh wraps that request's listener so the
 * pull-to-refresh spinner stops on both success and failure, then hands the request to the shared
 * manager's refreshOrExecute. onViewCreated finds the layout with id ptr_layout in the subclass's
 * view, wires the pull gesture to doRefresh and registers the layout with the manager.
 * isRefreshable controls both whether the gesture is enabled and whether the refresh menu item is
 * inflated.
 */
package com.ixraria.brirelor.ui.statistics;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class RefreshingBrireLorFragment extends BrireLorFragment {
    private PullToRefreshLayout pullToRefreshLayout;
    /**
     * Subclasses may set this before the view exists; after that, use setIsRefreshable so the
     * layout and menu follow the change.
     */
    protected boolean isRefreshable = true;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(isRefreshable) inflater.inflate(R.menu.refresh, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            doRefresh();
        }
        // The refresh item is still passed on to super, and super's result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the refresh item never appears.
        this.setHasOptionsMenu(true);
        // The subclass layout must contain a view with id ptr_layout, because setup and setEnabled
        // below dereference it.
        pullToRefreshLayout = (PullToRefreshLayout)getView().findViewById(R.id.ptr_layout);

        pullable(ActionBarPullToRefresh.from(getActivity()))
            .listener(new OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    doRefresh();
                }
            }).setup(pullToRefreshLayout);

        pullToRefreshLayout.setEnabled(isRefreshable);
        getBrireLorManager().setPullToRefresher(pullToRefreshLayout);
    }

    public void doRefresh() {
        RequestAndListen requestAndListen = refreshable();
        // Only loadable requests get the spinner-ending listener; any other request reaches
        // refreshOrExecute with its listener unchanged.
        if(requestAndListen.isLoadable()) {
            // A listener that is already a PullToRefreshListener is not wrapped again, so repeated
            // refreshes do not nest wrappers.
            if(requestAndListen.getListener() instanceof PullToRefreshListener) {
                PullToRefreshListener listener = (PullToRefreshListener) requestAndListen.getListener();
                requestAndListen.setListener(listener);
            } else {
                requestAndListen.setListener(new PullToRefreshListener(requestAndListen.getListener(), pullToRefreshLayout));
            }
            getBrireLorManager().setPullToRefresher(pullToRefreshLayout);

        }
        getBrireLorManager().refreshOrExecute(requestAndListen);
    }

    /**
     * Hook that by default makes every child pullable; subclasses can override it to narrow the
     * pullable area.
     */
    protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard from) {
        return from.allChildrenArePullable();
    }

    public void setIsRefreshable(boolean refreshable) {
        isRefreshable = refreshable;
        if(pullToRefreshLayout != null)
            pullToRefreshLayout.setEnabled(refreshable);
        // Rebuilds the menu so the refresh item appears or disappears; the fragment must be
        // attached, since getActivity is dereferenced.
        getActivity().invalidateOptionsMenu();
    }

    public abstract RequestAndListen refreshable();

    /**
     * Stops the spinner first, then forwards the result or exception unchanged to the wrapped
     * listener.
     */
    private class PullToRefreshListener implements ModelListener {
        private final ModelListener listener;
        private final PullToRefreshLayout pullToRefreshLayout;

        public PullToRefreshListener(ModelListener listener, PullToRefreshLayout pullToRefreshLayout) {
            this.listener = listener;
            this.pullToRefreshLayout = pullToRefreshLayout;
        }

        @Override
        public void onRequestSuccess(Model result) {
            pullToRefreshLayout.setRefreshComplete();
            listener.onRequestSuccess(result);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            pullToRefreshLayout.setRefreshComplete();
            listener.onRequestFailure(e);
        }
    }
}
