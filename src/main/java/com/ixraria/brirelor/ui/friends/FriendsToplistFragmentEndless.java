/*
 * Shows the friends toplist as a single list with no paging, fetched with GetFriendToplistRequest
 * and built from the response's "users" array. Tapping a row opens the profile for that row's
 * "user_id". The nested Adapter binds the image, username, name, value, unit and rank into each
 * row of the toplist item layout.
 */
package com.ixraria.brirelor.ui.friends;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.friends.GetFriendToplistRequest;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;
import com.ixraria.brirelor.ui.util.ForwardListListener;
import com.ixraria.brirelor.ui.util.Holder;
import com.ixraria.brirelor.ui.util.RefreshingEndlessListBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.List;

public class FriendsToplistFragmentEndless extends
		RefreshingEndlessListBrireLorFragment {

	public static Fragment newInstance() {
		FriendsToplistFragmentEndless fragment = new FriendsToplistFragmentEndless();

		return fragment;
	}

	@Override
	protected int getBannerDistance() {
		return 6;
	}

	@Override
	protected int getEmptyText() {
		return R.string.No_friends;
	}

	@Override
	protected boolean getSupportsLoadMore() {
		// The toplist comes from a single request that has no cursor, so load-more is turned off.
		return false;
	}
	@Override
	protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
		return new Adapter(getActivity());
	}
	
	@Override
	protected void onItemClicked(Model clicked) {
		// Rows are keyed by "user_id", not "id" as in the stream list.
		String userId = clicked.getString("user_id");
		ProfileActivity.start(getActivity(), userId);
	}

	@Override
	protected RequestAndListen createLoadable(RequestListener<List<Model>> listener) {
		RequestAndListen loadable = new RequestAndListen(new GetFriendToplistRequest(),new ForwardListListener(listener) {
			@Override
			protected List<Model> getList(Model model) {
				// The ranked rows are under "users"; the rest of the response is ignored.
				return model.getModelList("users");
			}
		});
		return loadable;
	}
	
	/**
	 * Row adapter for toplist entries. The inflater field initializer runs after the super(...)
	 * call, so getContext() already returns the context passed to the constructor.
	 */
	private static class Adapter extends ArrayAdapter<Model> {
		private final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
	    public Adapter(Context context) {
			super(context, R.layout.friends_toplist_item);
		}
	    
		@Override
		public boolean isEnabled(int position) {
			// Every row is clickable, whatever its data.
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Gets a Holder for the toplist row layout that gives access to the listed child views
			// by id; the returned row is holder.root.
			Holder holder = Utilities.hold(convertView, R.layout.friends_toplist_item, parent,inflater, R.id.image,R.id.name2,R.id.name1,R.id.value,R.id.unit, R.id.position);
			
			Model data = getItem(position);
			
			Utilities.instance().niceLoad(getContext(), data.getString("image")).into(holder.getImage(R.id.image));
			
			holder.getText(R.id.name2).setText(data.getString("username"));
			holder.getText(R.id.name1).setText(data.getString("name"));
			holder.getText(R.id.value).setText(data.getString("value"));
			// A missing unit shows as blank text.
			holder.getText(R.id.unit).setText(data.getString("unit", ""));
			
			// A missing rank leaves the field blank instead of showing a lone "#". For example, a
			// position of "3" is displayed as "#3".
			String positionText = data.getString("position","");
			if(!positionText.equals("")) {
				positionText = "#" + positionText;
			}
			
			holder.getText(R.id.position).setText(positionText);
			
			return holder.root;
		}
	}
}
