/*
 * Hosts one of several screens chosen by an int extra "fragment" that holds a string resource id.
 * The static start overloads build the launching intent, optionally copying key/value pairs from
 * Model parameters as string extras. onCreate maps that selector to a new fragment and adds it to
 * the single container. The up button just finishes the activity.
 */
package com.ixraria.brirelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.challenges.ChallengesFragment;
import com.ixraria.brirelor.ui.coaches.CoachProgramFragment;
import com.ixraria.brirelor.ui.coaches.CoachesListFragment;
import com.ixraria.brirelor.ui.coaches.WebStoreFragment;
import com.ixraria.brirelor.ui.connections.ConnectionsFragment;
import com.ixraria.brirelor.ui.friends.FriendsFragment;
import com.ixraria.brirelor.ui.messaging.ConversationFragment;
import com.ixraria.brirelor.ui.messaging.ConversationListFragment;
import com.ixraria.brirelor.ui.notifications.NotificationsFragmentEndless;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.statistics.StatisticsFragment;
import com.brirelor.R;

import java.util.List;

public class PlaceHolderActivity extends BrireLorActivity {

	/**
	 * The selector must be one of the string ids handled in onCreate, such as R.string.Friends;
	 * any other value makes the new activity finish at once.
	 */
	public static void start(Activity activity, int string) {
		Intent intent = new Intent(activity, PlaceHolderActivity.class);
		intent.putExtra("fragment", string);
		activity.startActivity(intent);
	}

	/**
	 * Each Model adds one string extra, named by its "key" and set to its "value", so the fragment
	 * can read it. A repeated key overwrites the earlier value, and an empty list adds nothing
	 * beyond the selector.
	 */
	public static void start(Activity activity, int string, List<Model> parameters) {
		Intent intent = new Intent(activity, PlaceHolderActivity.class);
		intent.putExtra("fragment", string);
		for (Model m : parameters) {
			intent.putExtra(m.getString("key"),
					m.getString("value"));
		}
		activity.startActivity(intent);
	}

	/**
	 * Same as the list overload but for one key/value pair, for example key "id" with value "17"
	 * for R.string.Message or R.string.Coach_program.
	 */
	public static void start(Activity activity, int string, Model parameter) {
		Intent intent = new Intent(activity, PlaceHolderActivity.class);
		intent.putExtra("fragment", string);
		intent.putExtra(parameter.getString("key"),
				parameter.getString("value"));
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.single_framelayout_activity);

		Intent intentEntry = getIntent();

		Fragment fragment = null;
		// An absent selector reads as 0, which matches no case, so fragment stays null.
		switch (intentEntry.getIntExtra("fragment", 0)) {
		case R.string.Challenges:
			fragment = ChallengesFragment.newInstance();
			break;
		case R.string.Coaches:
			fragment = CoachesListFragment.newInstance();
			break;
		case R.string.Connections:
			fragment = ConnectionsFragment.newInstance();
			break;
		case R.string.Friends:
			fragment = FriendsFragment.newInstance();
			break;
		// "id" comes as a numeric String from the Model-based start overloads.
		case R.string.Message:
			fragment = ConversationFragment.newInstance(Integer.parseInt(intentEntry.getStringExtra(
					"id")));
			break;
		case R.string.Messages:
			fragment = ConversationListFragment.newInstance();
			break;
		case R.string.My_Stats:
			fragment = StatisticsFragment.newInstance();
			break;
		case R.string.Notifications:
			fragment = new NotificationsFragmentEndless();
			break;
		case R.string.WebStore:
			fragment = WebStoreFragment.newInstance();
			break;
		case R.string.testFragment:
			fragment = TestFragment.newInstance();
			break;
		case R.string.Coach_program:
			// This case requires an "id" extra holding a decimal integer; Integer.parseInt throws
			// NumberFormatException for null or non-numeric text.
			int coachId = Integer
					.parseInt(intentEntry.getStringExtra("id"));
			fragment = CoachProgramFragment.newInstance(coachId);
			break;
		}

		// Any selector without a case ends here and closes the activity. After recreation the
		// fragment manager restores the existing fragment, so no second one is added.
		if (fragment == null) {
			finish();
		} else if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow closes this screen and returns to whatever activity launched
		// it.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
