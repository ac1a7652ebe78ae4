/*
 * Shows the friends activity stream as an endless, refreshable list that pages through stream
 * items twenty at a time using a cursor kept in lastId. Both the first load and later pages go
 * through loadMore, whose listener records the response's "last_id" and then passes the "items"
 * list on. filter drops items that StreamListAdapter cannot render, and onItemClicked opens a
 * screen chosen by the item's "type".
 */
package com.ixraria.brirelor.ui.friends;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.stream.GetStreamItemsRequestV2;
import com.ixraria.brirelor.ui.diary.NotationDetailsActivity;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;
import com.ixraria.brirelor.ui.streamlist.StreamListAdapter;
import com.ixraria.brirelor.ui.util.ForwardListListener;
import com.ixraria.brirelor.ui.util.RefreshingEndlessListBrireLorFragment;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.List;

public class FriendsEndlessListFragment extends
		RefreshingEndlessListBrireLorFragment {
	/**
	 * Paging cursor sent with every request, starting at 0. Each response overwrites it with its
	 * "last_id", or 0 when that key is absent. createLoadable reuses the current value rather than
	 * resetting it.
	 */
	private int lastId = 0;

	public static Fragment newInstance() {
		FriendsEndlessListFragment fragment = new FriendsEndlessListFragment();

		return fragment;
	}

	@Override
	protected int getBannerDistance() {
		return 4;
	}

	@Override
	protected int getEmptyText() {
		return R.string.No_friends;
	}

	@Override
	protected boolean getSupportsLoadMore() {
		return true;
	}
	private StreamListAdapter streamListAdapter;
	@Override
	protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
		// The adapter is kept in a field as well as returned to the base class.
		streamListAdapter = new StreamListAdapter(getActivity(),getBrireLorManager(),true);
		return streamListAdapter;
	}
	
	@Override
	protected void onItemClicked(Model clicked) {
		// Dispatch by type: "workout" and "image" items open notation details with the nested
		// object's id. Goal and challenge events open StreamItemDetailsActivity with the stream
		// item's own id. "friend" opens the nested user's profile, and any other type does
		// nothing.
		String type = clicked.getString("type");
		if("workout".equals(type)) {
			Model notation = clicked.getModel("object");
			String id = notation.getString("id");
			NotationDetailsActivity.start(getActivity(), "workout", id);
		} else if("join_goal".equals(type) || "join_textgoal".equals(type) || "join_challenge".equals(type) || "goal_achieved".equals(type) || "create_challenge".equals(type) || "create_goal".equals(type) || "create_textgoal".equals(type)|| "textgoal_achieved".equals(type)) {
			String id = clicked.getString("id");
			StreamItemDetailsActivity.start(getActivity(), id);
		} else if("friend".equals(type)) {
			Model user = clicked.getModel("object");
			ProfileActivity.start(getActivity(), user.getString("id"));
		} else {
			
			if("image".equals(type)) {
				Model notation = clicked.getModel("object");
				String id = notation.getString("id");
				NotationDetailsActivity.start(getActivity(), "image", id);
			}
		}
		
	}

	public void refresh() {
		// The base class's loadable is handed to the manager's refresh.
		RequestAndListen loadable = refreshable();
		getBrireLorManager().refresh(loadable);
	}
	
	@Override
	protected RequestAndListen createLoadable(RequestListener<List<Model>> listener) {
		// A first load is the same as a page request with no last model.
		return loadMore(listener, null);
	}
	
	@Override
	protected RequestAndListen loadMore(
			RequestListener<List<Model>> listener, Model lastModel) {
		// lastModel is not used, so position comes only from lastId. For example, a response
		// carrying last_id 57 makes the next request start from 57.
		RequestAndListen loadable = new RequestAndListen(new GetStreamItemsRequestV2(20,lastId,false,0,null),new ForwardListListener(listener) {
			@Override
			protected List<Model> getList(Model model) {
				lastId = model.getInt("last_id",0);
				return model.getModelList("items");
			}
		});
		return loadable;
	}
	
	@Override
	protected boolean filter(Model model) {
		// Only models that StreamListAdapter.canHandle accepts are kept in the list.
		return StreamListAdapter.canHandle(model);
	}
}
