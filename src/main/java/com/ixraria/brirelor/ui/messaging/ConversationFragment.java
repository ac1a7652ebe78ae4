/*
 * Shows one message thread with another user, with the newest messages at the bottom, loads older
 * pages as the user scrolls up, and sends new messages. getProfile first fetches the current
 * user's id and image and only then calls loadData, because both the row layout and the title
 * depend on knowing which sender is the current user. loadData keeps at most one request in flight
 * through loadOngoing, pages with start and next_start, merges and sorts the results into
 * messageArrayList, and then restores the scroll position. Sending a message or a change of the
 * "notification_message" preference key calls reload, which fetches the first page again.
 */
package com.ixraria.brirelor.ui.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetProfileRequest;
import com.ixraria.brirelor.logic.request.messaging.GetConversation;
import com.ixraria.brirelor.logic.request.messaging.SendMessageRequest;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.SpeechBalloon;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConversationFragment extends BrireLorFragment {

	private EditText newMessage;
	private View progress;
	private ListView listView;
	private ArrayAdapter<Model> adapter;
	private String myProfileImage = "";
	private int myUserId = 0;
	private int userId = 0;
	/**
	 * Paging offset sent to GetConversation. 0 asks for the newest page; after each answer it
	 * holds the server's next_start, or -1 when no older messages remain.
	 */
	private int start = 0;
	/**
	 * Filled from the other participant's name by the first page that contains one of their
	 * messages, and not changed after that.
	 */
	private String title = "";
	private View headerLoading;
	/**
	 * Cleared when next_start is -1, and the scroll listener then loads nothing more until reload
	 * sets it back.
	 */
	private boolean hasMore = true;
	/**
	 * Backing list shared with the adapter and kept sorted by timestamp in ascending order, so the
	 * oldest message is at position 0.
	 */
	private List<Model> messageArrayList = new ArrayList<Model>();
	/**
	 * Kept in a field so onPause can unregister the same instance that onResume registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	/**
	 * True while a conversation request or its scroll restore is pending; loadData returns at once
	 * while it is set.
	 */
	private boolean loadOngoing = false;

	/**
	 * userId is the other participant. getProfile reads it back from these arguments.
	 */
	public static Fragment newInstance(int userId) {
		Bundle b = new Bundle();
		b.putInt("userId", userId);
		ConversationFragment conversationFragment = new ConversationFragment();
		conversationFragment.setArguments(b);
		return conversationFragment;
	}

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.conversation_fragment, container,
				false);

		newMessage = (EditText) view.findViewById(R.id.newMessage);
		progress = view.findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		TextView sendMessageButton = (TextView) view
				.findViewById(R.id.sendMessageButton);
		listView = (ListView) view.findViewById(R.id.listView);
		// The list stays hidden behind the progress view until the first page arrives.
		listView.setVisibility(View.GONE);
		adapter = new ConversationAdapter(getActivity(),
				R.layout.messaging_message_item, messageArrayList);
		listView.setAdapter(adapter);
		headerLoading = inflater.inflate(
				R.layout.refreshable_list_fragment_loading_footer, listView,
				false);
		// The header shows a loading row above the oldest message while more pages may exist. It
		// is removed once the server reports no further page.
		listView.addHeaderView(headerLoading);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					
					// When scrolling stops with one of the first five positions visible (the
					// header counts as one), the next older page is requested. For example,
					// stopping with position 3 at the top and hasMore true calls loadData, which
					// does nothing if a load is already running.
					if (listView.getFirstVisiblePosition() <= 4) {
						if (hasMore) {
							loadData();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		sendMessageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String message = newMessage.getText().toString();

				// The input is cleared before the check. Empty text sends nothing, and on failure
				// the typed text is put back and the failure shown.
				newMessage.setText("");
				if (!message.equals("")) {
					// Executed, not loaded: a load would answer the same text again from the cache
					// without sending it.
					getBrireLorManager().execute(
							new SendMessageRequest(userId, "", message),
							new ToastingModelListener(getActivity()) {

								@Override
								protected void onSuccess(Model result) {
									reload();
								}

								@Override
								public void onRequestFailure(SpiceException e) {
									e.printStackTrace();
									newMessage.setText(message);
									super.onRequestFailure(e);
								}
							});
				}
			}
		});
		
		// getProfile sets userId and starts the first loadData only after the profile arrives.
		getProfile();

		return view;
	}

	@Override
	public void onResume() {
		SharedPreferences api = getActivity().getSharedPreferences("api",
				Context.MODE_PRIVATE);

		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				// A change of this key in the "api" preferences refetches the thread from its
				// newest page.
				if (key.equals("notification_message")) {
					reload();
				}
			}
		};
		api.registerOnSharedPreferenceChangeListener(listener);
		super.onResume();
	}

	/**
	 * Restarts paging at the newest page and puts the loading header back if it had been removed.
	 * loadData ignores calls while loadOngoing is set, so a reload made during a running load does
	 * nothing.
	 */
	private void reload() {
		start = 0;
		hasMore = true;
		if (listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(headerLoading);
		}
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences api = getActivity().getSharedPreferences("api",
				Context.MODE_PRIVATE);

		api.unregisterOnSharedPreferenceChangeListener(listener);
	}

	private class ConversationAdapter extends ArrayAdapter<Model> {
		private final Context context;

		public ConversationAdapter(Context context, int resource,
				List<Model> objects) {
			super(context, resource, objects);

			this.context = context;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			Model item = adapter.getItem(position);
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.messaging_message_item, parent, false);
			}
			TextView messageText = (TextView) v.findViewById(R.id.messageText);
			TextView messageText2 = (TextView) v.findViewById(R.id.messageText2);
			ImageView myProfileImage = (ImageView) v
					.findViewById(R.id.myProfileImage);
			ImageView userProfileImage = (ImageView) v
					.findViewById(R.id.userProfileImage);
			TextView dateText = (TextView) v.findViewById(R.id.dateText);
			TextView dateText2 = (TextView) v.findViewById(R.id.dateText2);
			SpeechBalloon speechBalloon = (SpeechBalloon) v.findViewById(R.id.speechBalloon);
			SpeechBalloon speechBalloon2 = (SpeechBalloon) v.findViewById(R.id.speechBalloon2);
			
			// The timestamp is parsed as "yyyy-MM-dd HH:mm:ss" and shown as day of month, short
			// weekday and time. Both date views get it, and the branch below picks which one is
			// visible.
			String dateString = item.getString("timestamp");
			DateTime date = DateTime.parse(dateString,
					DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
			
			
			dateText.setText(date.toString("dd EEE HH:mm"));
			dateText2.setText(date.toString("dd EEE HH:mm"));

			Model user = item.getModel("sender");
			String message = item.getString("message");
			String subject = item.getString("subject");
			Spanned formatMessage;
			// A non-empty subject is put in front in bold on its own line. The result goes through
			// Html.fromHtml, so markup in the message is rendered.
			if (subject != null && !subject.equals("")) {
				formatMessage = Html.fromHtml("<b>" + subject + "</b><br/>"
						+ message);
			} else {
				formatMessage = Html.fromHtml(message);
			}

			String imageUrl = null;
			ImageView imageView = null;
			// Messages from the current user fill messageText, speechBalloon, dateText and
			// myProfileImage, and all others fill the "2" views and the sender's image. Every
			// visibility is set in both branches because a recycled row view may still show the
			// other layout.
			if (user.getInt("id") == myUserId) {
				messageText.setText(formatMessage);
				imageUrl = ConversationFragment.this.myProfileImage;
				imageView = myProfileImage;

				userProfileImage.setVisibility(View.GONE);
				myProfileImage.setVisibility(View.VISIBLE);
				
				speechBalloon2.setVisibility(View.GONE);
				speechBalloon.setVisibility(View.VISIBLE);
				
				dateText.setVisibility(View.VISIBLE);
				dateText2.setVisibility(View.GONE);
			} else {
				messageText2.setText(formatMessage);
				imageUrl = user.getString("image");
				imageView = userProfileImage;
				myProfileImage.setVisibility(View.GONE);
				userProfileImage.setVisibility(View.VISIBLE);

				speechBalloon2.setVisibility(View.VISIBLE);
				speechBalloon.setVisibility(View.GONE);
				
				dateText.setVisibility(View.GONE);
				dateText2.setVisibility(View.VISIBLE);
			}

			// The image is resized to 100 by 100, center-cropped and cut to a circle. The URL is
			// returned as the transformation key, which Picasso uses to cache the transformed
			// bitmap.
			final String imageKey = imageUrl;
			Utilities
					.instance()
					.niceLoad(getActivity(), imageUrl)
					.resize(100, 100)
					.centerCrop()
					.transform(new Transformation() {

						@Override
						public String key() {
							return imageKey;
						}

						@Override
						public Bitmap transform(Bitmap source) {
							return Utilities.transformToCicrle(source);
						}
					}).into(imageView);

			return v;
		}
	}

	/**
	 * Fetches the page at start and merges it into messageArrayList. loadOngoing is set here and
	 * cleared either on failure or after the scroll position has been restored.
	 */
	private void loadData() {
		if (loadOngoing) {
			return;
		}
		loadOngoing = true;
		// This is decided before the request. The first page, or any page into an empty list,
		// scrolls to the newest message; an older page keeps the view where it was.
		final boolean scrollToBottom = start == 0 || adapter.isEmpty();
		GetConversation getConversation = new GetConversation(userId, start);
		getConversation.setExpire(-1L);
		getBrireLorManager().load(getConversation,
				new ToastingModelListener(getActivity()) {

					@Override
					public void onRequestFailure(SpiceException e) {
						// A failed load lets the next one run.
						loadOngoing = false;
						super.onRequestFailure(e);
					}

					@Override
					protected void onSuccess(Model result) {
						List<Model> messages = result
								.getModelList("messages");
						
						progress.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// The current top message is remembered by reference before the merge, so
						// it can be found again after sorting.
						final Model topItem;
						if (!messageArrayList.isEmpty()) {
							topItem = messageArrayList.get(0);
						} else {
							topItem = null;
						}
						// start still holds the offset that was requested, so a value of 0 means
						// the newest page replaces the list instead of extending it.
						if (start == 0) {
							messageArrayList.clear();
						}
						
						// For example, a next_start of 20 makes the next scroll load from offset
						// 20. A missing next_start gives -1, which stops paging and drops the
						// header.
						start = result.getInt("next_start", -1);
						if (start == -1) {
							hasMore = false;
							listView.removeHeaderView(headerLoading);
						}
						if (title.equals("")) {
							// Uses the name of each message not sent by the current user, or the
							// username when the name is empty. The last such message in the page
							// sets the action bar title.
							for (Model message : messages) {
								Model sender = message.getModel("sender");
								if (!sender.getInt("id").equals(myUserId)) {
									String name = sender.getString("name");
									if (name == null || "".equals(name)) {
										name = sender.getString("username");
									}
									(((ActionBarActivity) getActivity())
											.getSupportActionBar())
											.setTitle(name);
									title = name;
								}
							}
						}
						
						// Messages the list already holds, as judged by Model.equals, are skipped.
						// The list is then re-sorted by parsed timestamp in ascending order, so
						// older pages end up at the top.
						for (Model model: messages) {
							if (!messageArrayList.contains(model)) {
								messageArrayList.add(model);
							}
						}
						Collections.sort(messageArrayList, new Comparator<Model>() {

							@Override
							public int compare(Model lhs, Model rhs) {
								
								String lhsTime = lhs.getString("timestamp");
								String rhsTime = rhs.getString("timestamp");
								DateTime lhsDate = DateTime.parse(lhsTime,
										DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
								DateTime rhsDate = DateTime.parse(rhsTime,
										DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
								
								return lhsDate.compareTo(rhsDate);
							}
						});
						
						// The offset of the first visible child from the list's top padding is
						// used with topItem to keep the same message at the same pixel height
						// after older rows are inserted above it. With no child the offset is 0.
						View c = listView.getChildAt(0);
						final int top;
						if (c != null) {
							top = c.getTop() - listView.getPaddingTop();
						} else {
							top = 0;
						}
						adapter.notifyDataSetChanged();
						// Posted so the selection is applied after the list has laid out the new
						// data. On success loadOngoing is cleared only here, so no second load
						// starts before the scroll position is set.
						listView.post(new Runnable() {

							@Override
							public void run() {
								loadOngoing = false;
								if (!scrollToBottom) {
									// keep the previously topmost message in place after older ones were prepended
									for (int i = 0; i < messageArrayList.size(); i++) {
										Model model = messageArrayList.get(i);
										if (model == topItem) {
											listView.setSelectionFromTop(i, top);
											break;
										}
									}
								} else {
									
									// After the ascending sort, the last adapter position holds
									// the newest message.
									listView.setSelection(adapter.getCount() - 1);
								}
							}
						});
					}
				});
	}

	/**
	 * userId is read from the arguments here, before the profile request, so it is set by the time
	 * loadData runs from the success callback.
	 */
	private void getProfile() {
		userId = getArguments().getInt("userId");
		GetProfileRequest getProfileRequest = new GetProfileRequest();
		getBrireLorManager().loadOnce(getProfileRequest,
				new ToastingModelListener(getActivity()) {

					@Override
					public void onSuccess(Model result) {
						Model model = result.getModel("user");
						myProfileImage = model.getString("image");
						myUserId = model.getInt("id");

						loadData();
					}
				});
	}
}
