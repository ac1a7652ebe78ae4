/*
 * Shows a single stream item in detail. The activity receives the stream id in the "id" extra set
 * by start and places a StreamItemDetailsFragment in its container. The fragment builds one
 * GetStreamItemRequest loadable in onCreateView and keeps it in listener, so the first load,
 * refreshable and later refreshes all reuse it. Its success callback fills the header, comments
 * and pepp controls. Toggling a pepp and posting a comment each send their own request and reload
 * on success, so the screen is redrawn from the server rather than edited in place. objectId,
 * pepped and pepps are set only by a successful load and are read by the click handlers.
 */
package com.ixraria.brirelor.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.friends.ToggleStreamPeppRequest;
import com.ixraria.brirelor.logic.request.stream.GetStreamItemRequest;
import com.ixraria.brirelor.logic.request.stream.SaveStreamCommentRequest;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.diary.UserListDisplayActivity;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class StreamItemDetailsActivity extends BrireLorActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.single_framelayout_activity);
		
		
		// The fragment reads the stream id back from this activity's intent.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new StreamItemDetailsFragment()).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are inflated; only the up arrow enabled in onCreate is handled.
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen.
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} 
		
		return super.onOptionsItemSelected(item);
	}
	
	public static void start(Context context, String streamId) {
		Intent intent = new Intent(context, StreamItemDetailsActivity.class);
		// The stream id goes in the "id" extra, which onCreateView reads.
		intent.putExtra("id", streamId);
		context.startActivity(intent);
	}
	
	public static class StreamItemDetailsFragment extends RefreshingBrireLorFragment {
		/**
		 * The single loadable for this item, created in onCreateView. It stays null if no activity
		 * was attached at that point.
		 */
		private RequestAndListen listener;
		private String streamId;
		private String objectId;
		/**
		 * Pepp state from the last load. Each tap sends its negation, so the toggle always asks
		 * for the opposite of what the server last reported.
		 */
		private boolean pepped = false;
		/**
		 * The pepps from the last load, used by the like area to list the users who pepped.
		 */
		private List<Model> pepps;
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				Bundle savedInstanceState) {
			final View view = inflater
					.inflate(R.layout.friends_stream_item_details_fragment, container, false);
			final ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
			final TextView profileUserName = (TextView) view.findViewById(R.id.profileUserName);
			final TextView typeText = (TextView) view.findViewById(R.id.type);
			final ImageView image = (ImageView) view.findViewById(R.id.image);
			final TextView title = (TextView) view.findViewById(R.id.title);
			final TextView description = (TextView) view.findViewById(R.id.description);
			final TextView comment = (TextView) view.findViewById(R.id.inputComment);
			
			final LinearLayout commentsArea = (LinearLayout) view.findViewById(R.id.comments);
			final View noCommentsText = view.findViewById(R.id.no_comments_text);
			
			final TextView peppButton = (TextView) view.findViewById(R.id.peppButton);
			final TextView peppUsername = (TextView) view.findViewById(R.id.peppUserName);
			final TextView peppText = (TextView) view.findViewById(R.id.peppText);
			final View likeArea = view.findViewById(R.id.likeArea);

			final View fullView = view.findViewById(R.id.fullView);
			// Kept hidden until the first successful load has filled every field.
			fullView.setVisibility(View.GONE);
			
			streamId = getActivity().getIntent().getStringExtra("id");
			
			likeArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Collects each pepp's "user" and passes the list in the "users" extra.
					// Nothing opens when there are no pepps.
					if(!pepps.isEmpty()) {
						ArrayList<Model> users = new ArrayList<Model>();
						for(Model pepp: pepps) {
							users.add(pepp.getModel("user"));
						}
						
						Intent intent = new Intent(getActivity(),UserListDisplayActivity.class);
						intent.putExtra("users", users);
						startActivity(intent);
					}
				}
			});
			
			peppButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On success the whole item is reloaded, so the button and the pepp text
					// reflect the server. Failures are ignored without any message.
					getBrireLorManager().execute(new ToggleStreamPeppRequest(streamId, !pepped), new ModelListener() {
						
						@Override
						public void onRequestSuccess(Model model) {
							doRefresh();
						}
						
						@Override
						public void onRequestFailure(SpiceException spiceException) {
						}
					});
				}
			});
			final View sendbutton = view.findViewById(R.id.sendButton);
			sendbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String commentText = comment.getText().toString();
					// Empty input is rejected with a toast before any request is sent;
					// whitespace-only text passes this check.
					if("".equals(commentText)) {
						Toast.makeText(getActivity(), getString(R.string.Please_enter_a_comment_first), Toast.LENGTH_SHORT).show();
						return;
					}
					
					getBrireLorManager().execute(new SaveStreamCommentRequest(commentText,streamId), new ToastingModelListener(getActivity()) {
						protected void onSuccess(Model newComment) {
							// The input is cleared only on success, so the text of a failed
							// comment stays in the box.
							doRefresh();
							comment.setText("");
						}
					}.progress(R.string.general_saving_progress));
				}
			});
			final View challengeBox = view.findViewById(R.id.challengeBox);
			challengeBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses the object id from the last successful load.
					ChallengeActivity.start(getActivity(), objectId);
				}
			});
			final FragmentActivity activity = getActivity();
			if(activity!=null) {
				// The same loadable serves the first load, pull-to-refresh, and the reloads after
				// a pepp or a comment.
				listener = new RequestAndListen(new GetStreamItemRequest(streamId),new ToastingModelListener(activity) {
					protected void onSuccess(Model model) {
						Model user = model.getModel("poster_user");
						Model objectModel = model.getModel("object");
						
						objectId = objectModel.getString("id");
						
						String type = model.getString("type");
						
						String typeTitle;
						
						// The heading comes from the type prefix: "join_" means accepted
						// challenge, "create_" means created challenge, and anything else, such as
						// "goal_achieved", falls to goal achieved.
						if(type.startsWith("join_")) {
							typeTitle = getString(R.string.Accepted_challenge);
						} else if(type.startsWith("create_")) {
							typeTitle = getString(R.string.Created_Challenge);
						} else {
							typeTitle = getString(R.string.Goal_achieved);
						}
						
						typeText.setText(typeTitle);
						
						profileUserName.setText(user.getString("username"));
						Utilities.instance().niceLoad(activity,user.getString("image")).into(profileImage);

						title.setText(objectModel.getString("title"));
						description.setText(objectModel.getString("description"));

						Utilities.instance().niceLoad(activity,objectModel.getString("badge")).into(image);
						
						List<Model> comments = objectModel.getModelList("comments");
						
						// newest comments first
						Collections.sort(comments, new Comparator<Model>() {
							@Override
							public int compare(Model lhs, Model rhs) {
								String lhsTime = lhs.getString("created_at");
								String rhsTime = rhs.getString("created_at");
								
								// Both "created_at" values are parsed with the same pattern, and
								// comparing rhs to lhs gives a descending order. A value that does
								// not match the pattern makes parseDateTime throw.
								DateTime lhsDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(lhsTime);
								DateTime rhsDate = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(rhsTime);
								
								return rhsDate.compareTo(lhsDate);
							}
						});
						
						// All comment rows are rebuilt on every load, so the old ones are removed
						// first.
						commentsArea.removeAllViews();
						if(comments.size() == 0) {
							noCommentsText.setVisibility(View.VISIBLE);
						} else {
							noCommentsText.setVisibility(View.GONE);
						}
						
						for(Model comment: comments) {
							// Each row is inflated with container for its layout params but not
							// attached, then added to commentsArea.
							View item = inflater.inflate(R.layout.notation_details_comment_item,container,false);
							
							TextView userText = (TextView) item.findViewById(R.id.username);
							TextView commentText = (TextView) item.findViewById(R.id.textComment);
							TextView timeAgo = (TextView) item.findViewById(R.id.timeAgo);
							ImageView userImage = (ImageView) item.findViewById(R.id.userImage);
							
							
							Model commenter = comment.getModel("user");
							
							userText.setText(commenter.getString("username"));
							Utilities.instance().niceLoad(getActivity(),commenter.getString("image")).into(userImage);
							commentText.setText(comment.getString("comment"));
							commentsArea.addView(item);
							
							// Fills the timeAgo view from the comment's raw "created_at" string.
							Utilities.timeAgo(getActivity(), timeAgo,comment.getString("created_at"));
						}
						
						// users cannot pepp their own stream items
						if(!BrireLorService.getGlobal("user_id").equals(user.getString("id"))) {
							peppButton.setVisibility(View.VISIBLE);
							// A missing "pepped" flag counts as not pepped.
							pepped = objectModel.getBoolean("pepped", false);
							Utilities.setPeppButton(getActivity(), pepped, peppButton);
						} else {
							peppButton.setVisibility(View.GONE);
						}
						
						// Stored for the like area's click handler.
						pepps = objectModel.getModelList("pepps");
						
						Utilities.setPeppText(getActivity(), pepps, peppText, peppUsername);
						
						// The view is revealed only after every field above has been bound.
						fullView.setVisibility(View.VISIBLE);
					}}
					.progress(R.string.Refreshing_dot_dot));
			}
			
			BrireLorManager brireLorManager = getBrireLorManager();
			if(brireLorManager!=null) {
				// Starts the first load through the manager's refresh; it is skipped when no
				// manager is available.
				brireLorManager.refresh(listener);
			}
			
			
			
			return view;
		}
		@Override
		protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard from) {
			// Only the R.id.content subtree responds to pull-to-refresh.
			return from.theseChildrenArePullable(new int[]{R.id.content});
		}
		
		@Override
		public RequestAndListen refreshable() {
			// Pull-to-refresh runs the same loadable that onCreateView built.
			return listener;
		}
	}
}
