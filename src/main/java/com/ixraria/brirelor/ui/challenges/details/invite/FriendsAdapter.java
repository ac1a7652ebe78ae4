/*
 * Binds each Model in a list to a challenge_friend_item row: its name, its username, a profile
 * image, a tick shown when the model's "checked" flag is true, and, when the adapter is built with
 * hasDelete, a delete button that removes the model from the adapter. The pick screen builds it
 * over a plain friend list. The invite screen passes hasDelete so invitees can be dropped.
 */
package com.ixraria.brirelor.ui.challenges.details.invite;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.util.Holder;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.List;

class FriendsAdapter extends ArrayAdapter<Model> {
	private final Activity context;
	private final LayoutInflater layoutInflater;
	/**
	 * Off unless the four-argument constructor sets it; while off, getView never touches the
	 * delete button's visibility or listener.
	 */
	private boolean hasDelete = false;

	public FriendsAdapter(Activity context, int resource, List<Model> objects) {
		super(context, resource, objects);
		this.context = context;
		layoutInflater = context.getLayoutInflater();
	}

	public FriendsAdapter(Activity context, int resource, List<Model> objects, boolean hasDelete) {
		super(context, resource, objects);
		this.context = context;
		this.hasDelete = hasDelete;
		layoutInflater = context.getLayoutInflater();
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		Holder holder = Utilities.hold(convertView, R.layout.challenge_friend_item, parent, layoutInflater, R.id.name,
				R.id.username, R.id.profileImage, R.id.checkBox, R.id.deleteBtn);
		final Model item = getItem(position);
		holder.getText(R.id.name).setText(item.getString("name"));

		holder.getText(R.id.username).setText(item.getString("username"));

		String image = item.getString("image");
		// A null image URL falls back to the placeholder directly, and a URL that fails to load
		// gets the same placeholder through error().
		if (image != null) {
			Utilities.instance().niceLoad(context, image).error(R.drawable.no_profile_image)
					.into(holder.getImage(R.id.profileImage));
		} else {
			holder.getImage(R.id.profileImage).setImageDrawable(
					context.getResources().getDrawable(R.drawable.no_profile_image));
		}

		if (item.getBoolean("checked", false)) {
			holder.getImage(R.id.checkBox).setVisibility(View.VISIBLE);
		} else {
			holder.getImage(R.id.checkBox).setVisibility(View.GONE);
		}

		if (hasDelete) {
			ImageView deleteBtn = holder.getImage(R.id.deleteBtn);
			deleteBtn.setVisibility(View.VISIBLE);

			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ArrayAdapter.remove works on the list given to the constructor, so the model
					// also leaves the caller's list and the rows redraw.
					remove(item);
				}
			});
		}
		return holder.root;
	}

}
