/*
 * Lists the social and import services with a divider before each group, marks each one as
 * connected or not, and opens ConnectionEditActivity for a tapped service. A GetUserRequest fills
 * the rows: its success handler stores the user, rebuilds the rows from the fixed service arrays
 * and the user's preferences, and notifies the adapter. A click looks the service up in the stored
 * user's external_connections and passes the result as the "connection" extra. The user survives
 * recreation through the saved state, and any return from the editor triggers doRefresh.
 */
package com.ixraria.brirelor.ui.connections;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.gcm.GcmUtility;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetUserRequest;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.ixraria.brirelor.ui.util.Holder;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class ConnectionsFragment extends RefreshingBrireLorFragment {

	/**
	 * Last loaded user; set by the request's success handler or restored from saved state, and
	 * read by item clicks.
	 */
	private Model user;
	private RequestAndListen refreshable;

	/**
	 * Fixed row order: social services follow the first divider, import services the second.
	 */
	private String[] socialServices = new String[]{"facebook", "twitter"};
	private String[] importServices = new String[]{"runkeeper", "fitbit", "withings", "jawbone", "suunto", "garmin", "mapmyfitness"};

	public static Fragment newInstance() {
		return new ConnectionsFragment();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps the user so that after recreation it is there again while the reload runs.
		outState.putSerializable("user", user);
	}

	@Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.connections_fragment, container, false);

		ListView listView = (ListView) view.findViewById(R.id.listView);
		final List<Model> externalConnections = new ArrayList<Model>();
		// Rows come in two shapes: dividers carry a "divider" key and their label in name, service
		// rows carry name plus a boolean stored under the service's own name.
		final ArrayAdapter<Model> adapter = new ArrayAdapter<Model>(getActivity(), R.layout.connection_list_item, externalConnections) {

			@Override public View getView(int position, View convertView, ViewGroup parent) {
				Model item = getItem(position);

				String name = item.getString("name");

				Holder hold;

				// Divider rows use their own layout; getItemViewType reports the same split, so
				// recycled views come from the matching layout.
				if(item.containsKey("divider")) { // Divider item

					hold = Utilities.hold(convertView, R.layout.connections_divider, parent, inflater, R.id.divider_text);
					hold.getText(R.id.divider_text).setText(name);
					hold.root.setOnClickListener(null);
					hold.root.setOnLongClickListener(null);
					hold.root.setLongClickable(false);
				} else { // Regular service item

					// imageId stays 0 for a name not in the chain.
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

					hold = Utilities.hold(convertView, R.layout.connection_list_item, parent, inflater, R.id.serviceImage, R.id.connected);

					Resources resources = getResources();
					if(resources != null) {
						Drawable drawable = resources.getDrawable(imageId);

						if(drawable != null) {
							// A failure setting the image is logged to Crashlytics with the id,
							// the holder and the image view, then reported, and the row is still
							// returned.
							try {
								hold.getImage(R.id.serviceImage).setImageDrawable(drawable);
							} catch (Exception e) {
								Crashlytics.log(e.toString() + " imageId: " + imageId);
								Crashlytics.log(e.toString() + " hold: " + hold);

								if(hold != null) {
									Crashlytics.log(e.toString() + " hold.getImage(R.id.serviceImage): " + hold.getImage(R.id.serviceImage));
								}
								Crashlytics.logException(e);
							}
						}
					}

					// addServices copied this flag from the user's preferences under the service
					// name; e.g. preferences {"fitbit": true} shows Connected, while a missing key
					// shows the red not-connected text.
					if(!item.getBoolean(name, false)) {
						final String s = String.format("<font color=red>%s</font>", getString(R.string.connections_list_no_connected));
						hold.getText(R.id.connected).setText(Html.fromHtml(s));
					} else {
						hold.getText(R.id.connected).setText(getString(R.string.Connected));
					}
				}

				return hold.root;
			}

			// Two view types: 0 for services, 1 for dividers.
			@Override public int getViewTypeCount() {
				return 2;
			}

			@Override public int getItemViewType(int position) {
				return getItem(position).containsKey("divider") ? 1 : 0;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// Builds the same connection model as the edit screen: the user's
				// external_connections entry for this name, or {connected: false} when there is
				// none or reading fails, with name added.
				final String name = externalConnections.get(position).getString("name");

				Model connections = null;

				try {
					connections = user.getModel("external_connections");
				}
				catch (Exception e){}

				Model connection = new Model();
				connection.put("connected", false);

				if(connections != null) {
					Model tmp = connections.getModel(name);
					if(tmp != null) {
						connection = tmp;
					}
				}
				connection.put("name", name);

				Intent intent = new Intent(getActivity(), ConnectionEditActivity.class);
				intent.putExtra("connection", connection);
				// Request code 1 is not checked in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		refreshable = new RequestAndListen(new GetUserRequest(GcmUtility.getGcmKey(getActivity()), null), new ModelListener() {
			@Override public void onRequestSuccess(Model result) {
				// Returns when detached, since getString below needs an activity.
				if(getActivity() == null) {
					return;
				}
				// Rows are rebuilt from scratch as divider, 2 social services, divider, 7 import
				// services, 11 rows in all. user must be set before addServices, which reads it.
				externalConnections.clear();

				externalConnections.add(getDivider(getString(R.string.connections_list_divider_social)));

				user = result.getModel("user");

				addServices(socialServices);

				externalConnections.add(getDivider(getString(R.string.connections_list_divider_imports)));

				addServices(importServices);

				adapter.notifyDataSetChanged();
			}

			// Each service row takes its connected flag from the user's preferences map, false
			// when absent.
			private void addServices(String[] serviceList) {
				Model preferences = user.getModel("preferences");

				for(String service: serviceList) {
					Model serviceModel = new Model();
					serviceModel.put(service, preferences.getBoolean(service, false));
					serviceModel.put("name", service);
					externalConnections.add(serviceModel);
				}
			}

			private Model getDivider(String name) {
				Model divider = new Model();
				divider.put("divider", true);
				divider.put("name", name);
				return divider;
			}

			@Override public void onRequestFailure(SpiceException spiceException) {
				spiceException.printStackTrace();
			}
		});

		// Loads on every creation, as the rows are not saved. On recreation the saved user is
		// restored as well.
		if(savedInstanceState != null) {
			user = (Model) savedInstanceState.get("user");
		}
		getBrireLorManager().loadOnce(refreshable);

		return view;
	}

	/**
	 * Only the list view starts a pull-to-refresh.
	 */
	@Override protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard from) {
		return from.theseChildrenArePullable(R.id.listView);
	}

	@Override public RequestAndListen refreshable() {
		return refreshable;
	}

	/**
	 * Refreshes on any result from the editor, whatever the request or result code, so the
	 * connected labels are reloaded.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		doRefresh();
	}
}
