/*
 * Drives a pull-to-refresh list of Models that fetches page after page as the user nears the
 * bottom. onCreateView wires the views and adapter and builds the first-page request through
 * setupLoadAndListen, and onActivityCreated starts it. Each successful page stores a follow-up
 * request in loadNext, built by loadMore from that page's last Model, and onScrollStateChanged
 * runs it once the list is idle near its end. The cycle stops when a page comes back empty or
 * loadMore returns null. The loading footer is visible exactly while such a follow-up is pending.
 */
package com.ixraria.brirelor.ui.util;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Iterables;
import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.ui.challenges.details.BannerAdapter;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public abstract class RefreshingEndlessListBrireLorFragment extends RefreshingBrireLorFragment implements AbsListView.OnScrollListener {

    private ArrayAdapter<Model> adapter;
    private ListView list;
    private TextView emptyList;
    private RequestAndListen requestAndListen;
    private View progress;
    private RequestAndListen loadNext;
    private View footerLoading;
    private boolean supportsLoadMore;
    private View rootView;
    /**
     * Rows from the end that still count as near the bottom: with 30 rows and threshold 5, a last
     * visible position of 24 or more starts the next page.
     */
    private int threshold = 5;

    @Override
    protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard setupWizard) {
        // The empty-state view is pullable too, so a refresh can still be started when no rows are
        // shown.
        return setupWizard.theseChildrenArePullable(R.id.listView, R.id.emptyList);
    }

    protected RefreshingEndlessListBrireLorFragment() {}

    protected abstract ArrayAdapter<Model> createAdapter(LayoutInflater layoutInflater);

    /**
     * The listener passed in replaces the whole list on success; setupLoadAndListen later wraps
     * the returned object's own ModelListener so the progress view is hidden first.
     */
    protected abstract RequestAndListen createLoadable(RequestListener<List<Model>> onSuccess);

    protected abstract int getEmptyText();

    protected abstract void onItemClicked(Model item);

    /**
     * A positive value wraps the adapter in a BannerAdapter at that spacing; zero or less puts the
     * adapter on the list directly.
     */
    protected abstract int getBannerDistance();

    /**
     * Read once in onCreateView; false means no footer and no scroll listener, so only the first
     * page is ever shown.
     */
    protected abstract boolean getSupportsLoadMore();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(getContentResource(), container, false);
        // Called before setupLoadAndListen so a subclass can look up views that its createLoadable
        // reads, such as a search field.
        onViewInflated(rootView);
        list = (ListView) rootView.findViewById(R.id.listView);
        emptyList = (TextView) rootView.findViewById(R.id.emptyList);
        progress = rootView.findViewById(R.id.progress);
        adapter = createAdapter(inflater);
        int bannerDistance = getBannerDistance();
        if (bannerDistance > 0) {
            BannerAdapter bannerAdapter = new BannerAdapter(getActivity(),
                    adapter, bannerDistance);
            list.setAdapter(bannerAdapter);
        } else {
            list.setAdapter(adapter);
        }
        setupLoadAndListen();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions are checked against the list's own adapter, which includes any banner
                // or footer rows, and rows whose item is null carry no Model and are ignored.
                if (position < list.getAdapter().getCount()) {
                    Model model = (Model) list.getAdapter().getItem(position);
                    if (model != null) {
                        onItemClicked(model);
                    }
                }
            }
        });
        supportsLoadMore = getSupportsLoadMore();
        if (supportsLoadMore) {
            // The footer starts hidden and is shown by setLoading only while a next page is
            // pending.
            footerLoading = inflater.inflate(R.layout.refreshable_list_fragment_loading_footer, list, false);
            setLoading(false);
            list.addFooterView(footerLoading);
            list.setOnScrollListener(this);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the first-page request built in onCreateView.
        getBrireLorManager().loadOnceOrExecute(requestAndListen);
        super.onActivityCreated(savedInstanceState);
    }

    protected void onViewInflated(View rootView) {

    }

    /**
     * Hook for addToAdapter; models returning false are dropped from display but still count for
     * paging.
     */
    protected boolean filter(Model model) {
        return true;
    }

    private void setupLoadAndListen() {
        emptyList.setText( getEmptyText());
        requestAndListen = createLoadable(new RequestListener<List<Model>>() {
            @Override
            public void onRequestSuccess(List<Model> models) {
                // A non-empty first page replaces the old rows, scrolls to the top and queues the
                // next page.
                if (models.size() > 0) {
                    emptyList.setVisibility(View.GONE);
                    adapter.clear();
                    addToAdapter(models);
                    list.setSelection(0);
                    // The cursor for the next page is the last fetched model, even if filter
                    // dropped it.
                    storeNextLoad(Iterables.getLast(models));
                    checkIfLoadMore();
                } else {
                    // An empty result clears the rows, shows the empty text and hides the footer,
                    // so no further page is queued.
                    adapter.clear();
                    emptyList.setVisibility(View.VISIBLE);
                    setLoading(false);
                }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Keeps the listener the subclass attached so the wrapper can hide the progress view and
        // then delegate to it for both success and failure.
        final ModelListener wrappedListener = requestAndListen.getListener();
        requestAndListen.setListener(new ModelListener() {
            @Override
            public void onRequestSuccess(Model result) {
                progress.setVisibility(View.GONE);
                wrappedListener.onRequestSuccess(result);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                progress.setVisibility(View.GONE);
                wrappedListener.onRequestFailure(e);
            }
        });
        // Pull-to-refresh is enabled only when the request reports itself loadable.
        setIsRefreshable(requestAndListen.isLoadable());
    }

    /**
     * Posted so it runs after the list lays out the new rows; a page too short to fill the screen
     * then looks idle at its end and pulls the next page at once.
     */
    private void checkIfLoadMore() {
        // check if ListView is large enough to use up multiple pages
        list.post(new Runnable() {
            @Override
            public void run() {
                onScrollStateChanged(list, SCROLL_STATE_IDLE);
            }
        });
    }

    protected int getContentResource() {
        return R.layout.refreshable_list_fragment;
    }

    /**
     * Rebuilds the request so it picks up current inputs such as search text; the progress view is
     * shown only for requests that are not loadable.
     */
    protected void doRestartRefresh() {
        setupLoadAndListen();
        if (!requestAndListen.isLoadable()) {
            progress.setVisibility(View.VISIBLE);
        }
        doRefresh();
    }

    /**
     * Default gives no next page: storeNextLoad then leaves loadNext null and hides the footer.
     */
    protected RequestAndListen loadMore(RequestListener<List<Model>> listener, Model model) {
        return null;
    }

    @Override
    public com.ixraria.brirelor.logic.RequestAndListen refreshable() {
        return requestAndListen;
    }

    boolean isLoading = false;


    public void setLoading(boolean b) {
        isLoading = b;
        if (footerLoading != null) {
            footerLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Runs only when the list is idle, near its end and a next page is queued.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() >= absListView.getCount() - 1 - threshold && loadNext != null) {
            BrireLorManager brireLorManager = getBrireLorManager();
            if (brireLorManager != null) {
                brireLorManager.loadOnceOrExecute(loadNext);
            }
            // Cleared so the same page is requested once; a successful non-empty page queues a new
            // one, while a failure leaves paging stopped until doRestartRefresh rebuilds it.
            loadNext = null;
        }

    }

    /**
     * Also called with null, which leaves loadNext unchanged.
     */
    private void storeNextLoad(Model last) {
        if (last != null) {
            loadNext = loadMore(new RequestListener<List<Model>>() {
                @Override
                public void onRequestFailure(SpiceException e) {
                    setLoading(false);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onRequestSuccess(List<Model> models) {
                    // An empty page ends paging: loadNext was already cleared when the request
                    // ran, so only the footer is hidden.
                    if (models.isEmpty()) {
                        setLoading(false);
                    } else {
                        // Queues the following page before the rows are added, so checkIfLoadMore
                        // sees it.
                        storeNextLoad(Iterables.getLast(models, null));
                        addToAdapter(models);
                        checkIfLoadMore();
                    }
                }
            }, last);
        }
        // Footer is visible exactly while another page is queued.
        setLoading(loadNext != null);
    }

    /**
     * Applies filter to each model and appends the survivors to the end of the adapter in their
     * original order.
     */
    private void addToAdapter(List<Model> models) {
        List<Model> filtered = new ArrayList<Model>();

        for (Model model : models) {
            if (filter(model)) {
                filtered.add(model);
            }
        }
        // add to adapter
        adapter.addAll(filtered);
    }
}
