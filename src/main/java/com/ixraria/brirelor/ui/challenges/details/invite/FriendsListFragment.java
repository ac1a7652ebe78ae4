/*
 * Shows the user's friends, fetched by GetFriendListRequest, as a tickable list and returns the
 * ticked ones to the screen that started it. Tapping a row flips the model's "checked" flag and
 * redraws. Save gathers the flagged models into one Model keyed by their "id", stores it in
 * BackgroundData under "background_challenge_friends_list" and finishes with RESULT_OK.
 * PickFriendsFragment reads that key when the result arrives. The same request-and-listener pair
 * serves the first load and pull-to-refresh.
 */
package com.ixraria.brirelor.ui.challenges.details.invite;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.friends.GetFriendListRequest;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.brirelor.R;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

/**
 * Lets the user tick BrireLor friends. Save hands the ticked ones back through BackgroundData
 * rather than through the result intent.
 */
public class FriendsListFragment extends RefreshingBrireLorFragment {
	private FriendsAdapter friendsAdapter;
	/**
	 * This is the same list instance the adapter wraps, so adapter.clear() and direct edits here
	 * change the same rows.
	 */
	private ArrayList<Model> friendsList;
	private RequestAndListen listener;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		final Model returnModel = new Model();
		if (i == R.id.save) {

			for (Model model : friendsList) {
				if (model.getBoolean("checked", false)) {
					// Dropping the flag before handing the model on makes it show unticked in the
					// invite list; it also changes the model held here. If two ticked models share
					// an id, only the later one is kept.
					model.remove("checked");
					returnModel.put(model.getString("id"), model);
				}
			}

			BackgroundData.put("background_challenge_friends_list", returnModel);
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fragment view
		View view = inflater.inflate(R.layout.challenge_pick_friends_fragment, container, false);
		ListView friendsListView = (ListView) view.findViewById(R.id.friendsList);
		TextView emptyView = (TextView) view.findViewById(R.id.messageText);
		emptyView.setText(getString(R.string.challenges_no_friends));
		friendsListView.setEmptyView(emptyView);

		setHasOptionsMenu(true);

		friendsList = new ArrayList<Model>();
		friendsAdapter = new FriendsAdapter(getActivity(), R.layout.challenge_friend_item, friendsList);
		friendsListView.setAdapter(friendsAdapter);

		listener = new RequestAndListen(new GetFriendListRequest(), new ToastingModelListener(getActivity()) {
			@Override
			protected void onSuccess(Model model) {
				// clear() empties friendsList as well, so a refresh replaces the rows and discards
				// earlier ticks instead of appending.
				friendsAdapter.clear();
				friendsList.addAll(model.getModelList("users"));
				friendsAdapter.notifyDataSetChanged();
			}
		}.progress(R.string.challenges_friends_loading));

		getBrireLorManager().loadOnce(listener);

		friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Model model = friendsList.get(position);
				// A missing flag counts as false, so the first tap ticks the row: absent, then
				// true, then false.
				model.put("checked", !model.getBoolean("checked", false));
				friendsAdapter.notifyDataSetChanged();
			}

		});
		return view;
	}

	@Override
	protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard setupWizard) {
		return setupWizard.theseChildrenArePullable(R.id.friendsList, R.id.messageText);
	}

	@Override
	public RequestAndListen refreshable() {
		// Null until onCreateView has built it.
		return listener;
	}
}
