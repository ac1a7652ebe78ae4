/*
 * Turns the endless list into a search list: the search field and button rebuild the request
 * through doRestartRefresh, and each page, first included, comes from searchMore with the field's
 * current text. The first page passes a null last Model, while later pages pass the last Model of
 * the previous page. Paging is always enabled.
 */
package com.ixraria.brirelor.ui.util;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.List;

// A Fragment for an endless list of Models that can be searched by a text field.
public abstract class SearchableRefreshingEndlessListBrireLorFragment extends RefreshingEndlessListBrireLorFragment {

	protected TextView searchText;

	@Override
	protected boolean getSupportsLoadMore() {
		return true;
	}
	
	@Override
	protected void onViewInflated(View view) {
		// Runs inside the base onCreateView before the first request is built, so searchText is
		// set by the time loadMore reads it.
		searchText = (TextView) view.findViewById(R.id.searchText);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done and Next both restart the search; returning true consumes the action, other
				// actions fall through.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					doRestartRefresh();
					return true;
				}
				return false;
			}
		});
		TextView searchButton = (TextView) view.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doRestartRefresh();
			}
		});
	}

	@Override
	protected RequestAndListen createLoadable(RequestListener<List<Model>> onSuccess) {
		// A null last Model marks the first page of a search.
		return loadMore(onSuccess, null);
	}

	/**
	 * Receives the search text, the listener for that page and the last Model of the previous
	 * page, or null for the first page.
	 */
	protected abstract RequestAndListen searchMore(String s, RequestListener<List<Model>> requestListener, Model t);

	@Override
	protected RequestAndListen loadMore(final RequestListener<List<Model>> onSuccess, final Model last) {
		return searchMore(searchText.getText().toString(), onSuccess, last);
	}

	@Override
	protected int getContentResource() {
		return R.layout.search_list_fragment;
	}
}
