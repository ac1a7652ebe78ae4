/*
 * Shows and edits the auto-sync and auto-share switches of one external service, whose name
 * arrives as the "connection" extra of the hosting activity's intent. onCreateView inflates the
 * layout and issues a GetUserRequest. Its success handler looks the service up in the user's
 * external_connections and hands the result to setupUi, which binds the service's switches to keys
 * of that connection's preferences map through a ModelInputBinder. From then on every switch
 * toggle calls save, which sends the whole preferences map back with an UpdatePreferencesRequest.
 * onResume and refresh both call doRefresh, and the base class reaches the same request through
 * refreshable.
 */
package com.ixraria.brirelor.ui.connections;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.gcm.GcmUtility;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetUserRequest;
import com.ixraria.brirelor.logic.request.account.UpdatePreferencesRequest;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.ixraria.brirelor.ui.util.ModelInputBinder;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class ConnectionEditFragment extends RefreshingBrireLorFragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Six switches found in onCreateView; the per-service setup methods make visible and bind only
	 * the ones their service uses, e.g. fitbit uses steps and weight.
	 */
	private Switch autoSyncWorkouts;
	private Switch autoSyncNutrition;
	private Switch autoSyncWeight;
	private Switch autoSyncSteps;
	private Switch autoShareWorkouts;
	private Switch autoShareChallenges;

	/**
	 * The connection of the edited service, taken from the user's external connections
	 */
	private Model connection;

	/**
	 * The preference map which is edited by this and saved to the server with UpdatePreferencesRequest
	 */
	private Model preferences;
	/**
	 * Ties the switches to keys of preferences; it is created only in setupUi, so it stays null,
	 * and save cannot run, until the user request has succeeded.
	 */
	private ModelInputBinder binder;

	/**
	 * The user request and its listener, built in onCreateView; refreshable returns null before
	 * that.
	 */
	private RequestAndListen requestAndListen;

	public static Fragment newInstance() {
		return new ConnectionEditFragment();
	}

	/**
	 * Falls back to the intent's connection only while the field is still null; once the user
	 * request succeeds the field holds the server's model, so the answer can change. A missing
	 * "connected" counts as false.
	 */
	public boolean isConnected() {
		if(connection == null) {
			connection = (Model) getActivity().getIntent().getSerializableExtra("connection");
		}

		return connection.getBoolean("connected", false);
	}

	/**
	 * Always reads the name from the intent, not from the field, so it stays the name the list
	 * passed in even after the field is replaced.
	 */
	public String getServiceName() {
		return ((Model) getActivity().getIntent().getSerializableExtra("connection")).getString("name");
	}

	/**
	 * Reloads the user on every resume, in addition to the load started in onCreateView.
	 */
	@Override public void onResume() {
		super.onResume();

		doRefresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.connection_edit_fragment, container, false);

		final ImageView title = (ImageView) view.findViewById(R.id.title);
		// The title image is picked from the service name; getServiceImageId yields 0 for a name
		// it does not know.
		title.setImageDrawable(getResources().getDrawable(getServiceImageId(getServiceName())));

		autoSyncWorkouts = (Switch) view.findViewById(R.id.autosyncWorkouts);
		autoSyncNutrition = (Switch) view.findViewById(R.id.autosyncNutrition);
		autoSyncWeight = (Switch) view.findViewById(R.id.autosyncWeight);
		autoSyncSteps = (Switch) view.findViewById(R.id.autosyncSteps);

		autoShareWorkouts = (Switch) view.findViewById(R.id.autoshare_workouts);
		autoShareChallenges = (Switch) view.findViewById(R.id.autoshare_challenges);

		// On success the listener rebuilds this service's connection model from the fresh user and
		// sets the switches up from it.
		requestAndListen = new RequestAndListen(new GetUserRequest(GcmUtility.getGcmKey(getActivity()), null), new ModelListener() {
			@Override public void onRequestSuccess(Model result) {
				final String name = getServiceName();

				Model user = result.getModel("user");
				Model connections = null;

				// Any exception while reading external_connections is swallowed, leaving
				// connections null so the default below is used.
				try {
					connections = user.getModel("external_connections");
				}
				catch (Exception e){}

				// Default when the service has no entry: e.g. for "garmin" with none, connection
				// ends as {connected: false, name: "garmin"}, so setupUi binds no switch. A found
				// entry is used as is, and name is written into it.
				connection = new Model();
				connection.put("connected", false);
				if(connections != null) {
					Model tmp = connections.getModel(name);
					if(tmp != null) {
						connection = tmp;
					}
				}
				connection.put("name", name);
				setupUi(view, connection);
			}

			@Override public void onRequestFailure(SpiceException spiceException) {
				spiceException.printStackTrace();
			}
		});
		getBrireLorManager().loadOnceOrExecute(requestAndListen);

		return view;
	}

	/**
	 * The preferences field is pointed at the connection's own map, which save later serializes.
	 * Service setups run only when connected; otherwise the notConnected view stays and no switch
	 * is bound.
	 */
	private void setupUi(View view, final Model connection) {

		final String name = getServiceName();

		preferences = connection.getModel("preferences");
		binder = new ModelInputBinder(preferences, getActivity());

		boolean connected = connection.getBoolean("connected", false);
		if(connected) {

			view.findViewById(R.id.notConnected).setVisibility(View.GONE);

			// Each name matches at most one setup; an unknown name runs none.
			if("facebook".equals(name)) setupFacebook();
			if("twitter".equals(name)) setupTwitter();
			if("runkeeper".equals(name)) setupRunkeeper();
			if("suunto".equals(name)) setupSuunto();
			if("withings".equals(name)) setupWithings();
			if("jawbone".equals(name)) setupJawBone();
			if("fitbit".equals(name)) setupFitbit();
			if("garmin".equals(name)) setupGarmin();
			if("mapmyfitness".equals(name)) setupMapMyfitness();
		}

		// On the first setup the listeners are attached only after binding, so a checked state set
		// while binding cannot reach save. From here on, each toggle of any of the six switches
		// saves.
		autoSyncWorkouts.setOnCheckedChangeListener(this);
		autoSyncNutrition.setOnCheckedChangeListener(this);
		autoSyncWeight.setOnCheckedChangeListener(this);
		autoSyncSteps.setOnCheckedChangeListener(this);

		autoShareChallenges.setOnCheckedChangeListener(this);
		autoShareWorkouts.setOnCheckedChangeListener(this);

		// Rebuilds the activity's options menu now that the connection state is known.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Maps a service name to its title drawable; returns 0 when no name matches.
	 */
	private int getServiceImageId(String name) {
		int imageId = 0;

		if("facebook".equals(name)) imageId = R.drawable.facebook_text;
		else if("twitter".equals(name)) imageId = R.drawable.twitter_text;
		else if("runkeeper".equals(name)) imageId = R.drawable.runkeeper_text;
		else if("suunto".equals(name)) imageId = R.drawable.suunto_text;
		else if("withings".equals(name)) imageId = R.drawable.withings_text;
		else if("jawbone".equals(name)) imageId = R.drawable.jawbone_text;
		else if("fitbit".equals(name))  imageId = R.drawable.fitbit_text;
		else if("garmin".equals(name))  imageId = R.drawable.garmin_text;
		else if("mapmyfitness".equals(name))  imageId = R.drawable.mapmyfitness_text;

		return imageId;
	}

	/**
	 * Social services show both auto-share switches, each bound to a key prefixed with the service
	 * name.
	 */
	private void setupFacebook() {

		autoShareWorkouts.setVisibility(View.VISIBLE);
		autoShareChallenges.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoShareWorkouts, "facebook_autoshare_workouts");
		binder.bindSwitch(autoShareChallenges, "facebook_autoshare_challenges");
	}

	private void setupTwitter() {

		autoShareWorkouts.setVisibility(View.VISIBLE);
		autoShareChallenges.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoShareWorkouts, "twitter_autoshare_workouts");
		binder.bindSwitch(autoShareChallenges, "twitter_autoshare_challenges");
	}

	/**
	 * Import setups show only the sync switches the service supports and bind each to a key of the
	 * form service_autosync_kind.
	 */
	private void setupFitbit() {
		autoSyncSteps.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncSteps, "fitbit_autosync_steps");

		autoSyncWeight.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncWeight, "fitbit_autosync_weight");
	}

	private void setupJawBone() {
		autoSyncSteps.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncSteps, "jawbone_autosync_steps");
	}

	private void setupWithings() {
		autoSyncSteps.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncSteps, "withings_autosync_steps");

		autoSyncWeight.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncWeight, "withings_autosync_weight");
	}

	private void setupSuunto() {
		autoSyncWorkouts.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncWorkouts, "suunto_autosync_workouts");
	}

	private void setupRunkeeper() {
		autoSyncWorkouts.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncWorkouts, "runkeeper_autosync_workouts");

		autoSyncWeight.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncWeight, "runkeeper_autosync_weight");

		autoSyncNutrition.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncNutrition, "runkeeper_autosync_nutrition");
	}

	private void setupMapMyfitness() {
		autoSyncWorkouts.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncWorkouts, "mapmyfitness_autosync_workouts");
	}

	private void setupGarmin() {
		autoSyncWorkouts.setVisibility(View.VISIBLE);
		binder.bindSwitch(autoSyncWorkouts, "garmin_autosync_workouts");
	}

	/**
	 * Needs setupUi to have run, since binder and preferences are set only there. Reads the binder
	 * back, then flattens every entry of preferences into key/value models; e.g.
	 * {"fitbit_autosync_steps": true} becomes {"preferences": [{key: "fitbit_autosync_steps",
	 * value: true}]}. The whole map is sent each time, not just the changed key.
	 */
	public void save() {

		binder.readBack();

		final Model saveModel = new Model();

		List<Model> tmpModelList = new ArrayList<Model>();
		for(String key : preferences.keySet()) {
			Model tmpModel = new Model();
			tmpModel.put("key", key);
			tmpModel.put("value", preferences.get(key));
			tmpModelList.add(tmpModel);
		}
		saveModel.put("preferences", tmpModelList);

		getBrireLorManager().execute(new UpdatePreferencesRequest(saveModel), new ToastingModelListener(getActivity()) {
			@Override protected void onSuccess(Model result) {
				// On a successful save the options menu is rebuilt.
				ConnectionEditFragment.this.getActivity().invalidateOptionsMenu();
			}
		}.progress(R.string.general_saving_progress));
	}

	/**
	 * Ignores which switch changed and its new state; save sends all preferences.
	 */
	@Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		save();
	}

	public void refresh() {
		doRefresh();
	}

	/**
	 * Only the R.id.content child starts a pull-to-refresh.
	 */
	@Override protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard from) {
		return from.theseChildrenArePullable(R.id.content);
	}

	@Override public RequestAndListen refreshable() {
		return requestAndListen;
	}

}
