/*
 * Lists the user's message conversations, one row per other user with their name, picture, last
 * message, its time and an unread marker, and opens the conversation on tap. Paging runs through
 * the base-class hooks createLoadable and loadMore, which build a GetInboxRequest at the start
 * offset and store next_start from each answer. Each resume fetches the profile and refreshes the
 * list, and while the fragment is resumed a change of the "notification_message" key in the "api"
 * preferences refreshes it again.
 */
package com.ixraria.brirelor.ui.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetProfileRequest;
import com.ixraria.brirelor.logic.request.messaging.GetInboxRequest;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.ForwardListListener;
import com.ixraria.brirelor.ui.util.RefreshingEndlessListBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;
import com.squareup.picasso.Transformation;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConversationListFragment extends
		RefreshingEndlessListBrireLorFragment {

	private ArrayAdapter<Model> conversationArrayAdapter;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	/**
	 * Inbox offset: holds the next_start of the last answer, or -1 when the server reports no
	 * further page.
	 */
	private int start;
	private String myProfileImage = "";
	private Integer myUserId;
	private RequestAndListen requestAndListen;

	public static Fragment newInstance() {

		return new ConversationListFragment();
	}

	@Override
	public void onResume() {
		getProfile();
		doRefresh();

		SharedPreferences api = getActivity().getSharedPreferences("api",
				Context.MODE_PRIVATE);

		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				// A change of this key refreshes the inbox through the base class.
				if (key.equals("notification_message")) {
					doRefresh();
				}
			}
		};
		// The listener is kept in a field so onPause unregisters the same instance.
		api.registerOnSharedPreferenceChangeListener(listener);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences api = getActivity().getSharedPreferences("api",
				Context.MODE_PRIVATE);

		api.unregisterOnSharedPreferenceChangeListener(listener);
	}

	private void getProfile() {
		GetProfileRequest getProfileRequest = new GetProfileRequest();
		getBrireLorManager().loadOnce(getProfileRequest,
				new ToastingModelListener(getActivity()) {

					@Override
					public void onSuccess(Model result) {
						Model model = result.getModel("user");
						myProfileImage = model.getString("image");
						myUserId = model.getInt("id");
					}
				});
	}

	@Override
	protected int getBannerDistance() {

		return 0;
	}

	@Override
	protected int getEmptyText() {

		return R.string.No_conversations;
	}

	@Override
	protected boolean getSupportsLoadMore() {

		return true;
	}

	@Override
	protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
		conversationArrayAdapter = new ConversationAdapter(getActivity(),
				R.layout.messaging_conversation_item);

		return conversationArrayAdapter;
	}

	private class ConversationAdapter extends ArrayAdapter<Model> {
		private final Context context;

		public ConversationAdapter(Context context, int resource) {
			super(context, resource);

			this.context = context;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			
			Model item = conversationArrayAdapter.getItem(position);
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.messaging_conversation_item, parent,
						false);
			}
			TextView userNameText = (TextView) v.findViewById(R.id.userName);
			ImageView profileImage = (ImageView) v
					.findViewById(R.id.profileImage);
			TextView messageText = (TextView) v.findViewById(R.id.lastMessage);
			TextView dateText = (TextView) v.findViewById(R.id.date);
			View unread = v.findViewById(R.id.unread);

			// A missing "unread_messages" value counts as read and hides the marker.
			boolean hasUnread = item.getBoolean("unread_messages", false);

			if (hasUnread) {
				unread.setVisibility(View.VISIBLE);
			} else {
				unread.setVisibility(View.GONE);
			}

			final Model user = item.getModel("user");
			String name = user.getString("name");

			// The name falls back to the username when it is null or empty.
			if (name == null || "".equals(name)) {
				name = user.getString("username");
			}
			userNameText.setText(name);

			// Uses the same 100 by 100 circular crop as the conversation rows, keyed by the image
			// URL for Picasso's cache.
			Utilities
					.instance()
					.niceLoad(getActivity(), user.getString("image"))
					.resize(100, 100)
					.centerCrop()
					.transform(new Transformation() {

						@Override
						public String key() {
							return user.getString("image");
						}

						@Override
						public Bitmap transform(Bitmap source) {
							return Utilities.transformToCicrle(source);
						}
					}).into(profileImage);

			Model lastMessage = item.getModel("last_message");
			messageText.setText(lastMessage.getString("message"));
			// The last message's timestamp is parsed as "yyyy-MM-dd HH:mm:ss" and shown as day of
			// month, short weekday and time.
			String dateString = lastMessage.getString("timestamp");
			DateTime now = new DateTime();
			DateTime date = DateTime.parse(dateString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
			String formatted = date.toString("dd EEE HH:mm");
			dateText.setText(formatted);
			return v;
		}
	}

	@Override
	protected void onItemClicked(Model item) {
		openConversation(item);
	}

	private void openConversation(Model item) {
		Intent intent = new Intent(getActivity(), ConversationActivity.class);
		// Passes the other participant's id under "userId", the same key that
		// ConversationFragment.newInstance stores in its arguments.
		intent.putExtra("userId", item.getModel("user").getInt("id"));
		startActivity(intent);
	}

	@Override
	protected RequestAndListen loadMore(
			RequestListener<List<Model>> listener, Model toLoad) {
		// Once the previous answer had no next_start, this returns null instead of a request.
		// toLoad is not read.
		if (start == -1) {
			return null;
		}

		requestAndListen = new RequestAndListen(new GetInboxRequest(start),
				new ForwardListListener(listener) {

					@Override
					protected List<Model> getList(Model result) {
						// next_start is recorded while the list is extracted, so the following
						// loadMore asks for the next page. For example, an answer with next_start
						// 40 makes the next request start at 40.
						List<Model> conversations = result
								.getModelList("conversations");
						start = result.getInt("next_start", -1);
						return conversations;
					}
				});
		return requestAndListen;
	}

	@Override
	protected RequestAndListen createLoadable(
			RequestListener<List<Model>> listener) {
		// The first load goes through loadMore and uses the current value of start.
		return loadMore(listener, null);
	}

}
