/*
 * Shows a searchable, paged list of challenges to join. The activity adds
 * FindChallengeFragmentEndless only on first creation, because after recreation the fragment
 * manager restores it. The fragment queries GetChallengesRequest with the search text and a page
 * number, stamps each result with the next page under "_page" for the following request, and opens
 * ChallengeActivity for a clicked row. Each row shows the start date or a "when you want" text,
 * the type, the participant count, a recommended label and a badge image.
 */
package com.ixraria.brirelor.ui.challenges;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.challenges.GetChallengesRequest;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.util.ForwardListListener;
import com.ixraria.brirelor.ui.util.Holder;
import com.ixraria.brirelor.ui.util.SearchableRefreshingEndlessListBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.List;

import org.joda.time.DateTime;

import roboguice.util.Strings;

public class FindChallengeActivity extends BrireLorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.single_framelayout_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new FindChallengeFragmentEndless()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives an empty options menu; the up arrow
		// still comes from the action bar.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}
	
	public static class FindChallengeFragmentEndless extends SearchableRefreshingEndlessListBrireLorFragment {

		@Override
		public void onResume() {
			super.onResume();
			// Keeps the soft keyboard hidden each time the list resumes, even though the screen
			// has a search field.
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		@Override
		protected int getBannerDistance() {
			return 4;
		}

		public static Fragment newInstance(String active) {
			ChallengesListFragment fragment = new ChallengesListFragment();

			Bundle args = new Bundle();
			args.putString("active", active);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		protected void onItemClicked(Model item) {
			Intent intent = new Intent(getActivity(), ChallengeActivity.class);
			intent.putExtra("id", item.getString("id"));
			startActivity(intent);
		}

		@Override
		protected int getEmptyText() {
			return R.string.No_challenges;
		}

		@Override
		protected ArrayAdapter<Model> createAdapter(final LayoutInflater inflater) {
			return new ArrayAdapter<Model>(getActivity(), R.layout.find_challenge_item) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
		            Holder hold = Utilities.hold(convertView, R.layout.find_challenge_item,
		            		parent, inflater, R.id.title, R.id.image, R.id.type, R.id.value_1, R.id.unit_1,
		            		R.id.value_2, R.id.unit_2, R.id.actionButton, R.id.recommended);
		            
		            
		            Model challenge = getItem(position);
		            
		            Model dates = challenge.getModel("date_info");
		            // With a start_date, value_1 shows the raw date text and unit_1 reads
		            // "Starting", or "Started" once that date is in the past. Without one, value_1
		            // shows "When you want" and unit_1 is left unchanged.
		            if (dates.containsKey("start_date")) {
		            	DateTime date = dates.getDate("start_date");
		            	hold.getText(R.id.value_1).setText(dates.getString("start_date"));
		            	hold.getText(R.id.unit_1).setText(getResources().getString(R.string.Starting));
		            	if (date.isBeforeNow()) {
			            	hold.getText(R.id.unit_1).setText(getResources().getString(R.string.Started));
		            	}
		            }
		            else {
		            	hold.getText(R.id.value_1).setText(getResources().getString(R.string.When_you_want));
		            }
		            
		            hold.getText(R.id.title).setText(challenge.getString("name"));
		            
		            // Items without a "recommended" flag count as not recommended, so the label is
		            // hidden.
		            boolean recommended = challenge.getBoolean("recommended", false);
		            hold.getText(R.id.recommended).setVisibility(
		            		recommended ? View.VISIBLE : View.GONE);
		            
		            // Only the first letter is capitalised; for example "goal" becomes "Goal", and
		            // a numeric participant count is unchanged.
		            hold.getText(R.id.type).setText(Strings.capitalize(challenge.getString("type")));
		            hold.getText(R.id.value_2).setText(Strings.capitalize(challenge.getString("participants")));
		            hold.getText(R.id.unit_2).setText(getResources().getString(R.string.Participants));
					hold.loadImage(R.id.image, challenge.getString("badge"));
					
					return hold.root;
				}
			};
		}
		
		@Override
		protected RequestAndListen searchMore(String text,
				RequestListener<List<Model>> listener, Model last) {
			// Same paging scheme as the user list: a new search asks for page 1 and stamps its
			// items with _page 2, and each later call requests the page stored on the last item.
			final Integer page = last != null ? last.getInt("_page") : 1;
			return new RequestAndListen(new GetChallengesRequest(text, page), new ForwardListListener(listener) {
				@Override
				protected List<Model> getList(Model result) {
					List<Model> list = result.getModelList("challenges");
					for (Model model : list)
						model.put("_page", page + 1);
					return list;
				};
			});
		}

	}
}
