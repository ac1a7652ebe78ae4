/*
 * Shows the user's challenges, active or passed depending on the "active" argument, as a paged
 * list that reloads on every resume. Clicking a row opens ChallengeActivity with the item's id.
 * Pages come from GetUserChallengesRequest, and each returned item is stamped with the next page
 * number under "_page", so loadMore reads that number from the last item to fetch the following
 * page. ChallengeAdapter builds each row from the item's "data" model: it converts km, cm and kg
 * values to the user's units, hides empty fields and colours the icon by its name.
 */
package com.ixraria.brirelor.ui.challenges;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.challenges.GetUserChallengesRequest;
import com.ixraria.brirelor.ui.challenges.details.ChallengeActivity;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.util.ForwardListListener;
import com.ixraria.brirelor.ui.util.RefreshingEndlessListBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.List;

public class ChallengesListFragment extends RefreshingEndlessListBrireLorFragment {

	/**
	 * Copy of the argument used only by getLogName; requests read the "active" value from the
	 * arguments bundle instead.
	 */
	private String active;
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list each time the screen becomes visible again, so it reflects the server's
		// current state.
		doRefresh();
	}

	public static Fragment newInstance(final String active) {
		ChallengesListFragment fragment = new ChallengesListFragment();
		fragment.active = active;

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
	public String getLogName() {
		// Any value other than "active", including null, is logged under the passed name.
		return "active".equals(active) ? "challenges/ChallengesListFragment/active" :
			"challenges/ChallengesListFragment/passed";
	}

	@Override
	protected int getBannerDistance() {
		return 4;
	}

	@Override
	protected int getEmptyText() {
		return R.string.No_challenges;
	}

	@Override
	protected boolean getSupportsLoadMore() {
		return true;
	}

	@Override
	protected ArrayAdapter<Model> createAdapter(LayoutInflater inflater) {
		return new ChallengeAdapter(getActivity());
	}

	@Override
	protected RequestAndListen createLoadable(
			RequestListener<List<Model>> listener) {
		// The first load is loadMore with no last item, which requests page 1.
		return loadMore(listener, null);
	}

	@Override
	protected RequestAndListen loadMore(RequestListener<List<Model>> listener,
			Model last) {
		// Example: the first load asks for page 1 and stamps its items with _page 2; the next
		// loadMore reads 2 from the last item, requests page 2 and stamps 3.
		final Integer page = last != null ? last.getInt("_page") : 1;
		return new RequestAndListen(new GetUserChallengesRequest(getArguments().getString("active"), page),
				new ForwardListListener(listener) {
					@Override
					protected List<Model> getList(Model result) {
						List<Model> list = result.getModelList("challenges");
						for (Model model : list)
							model.put("_page", page + 1);
						return list;
					};
		});
	}
	
	public static class ChallengeAdapter extends ArrayAdapter<Model> {

		/**
		 * Instance initializers run after the super constructor, so getContext() already returns
		 * the context passed to ArrayAdapter.
		 */
		private final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public ChallengeAdapter(Context context) {
			super(context, R.layout.challenges_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and a new row is inflated on every call. That is why
			// setOrHide below can hide views without ever making them visible again.
			Model m = getItem(position);
			Model data = m.getModel("data");
			String layout = data.getString("layout", "");
			
			View ret;
			if (layout.equals("4")) {
				ret = inflater.inflate(R.layout.challenges_list_item, parent, false);
			}
			else {
				ret = inflater.inflate(R.layout.challenges_list_item, parent, false);
			}			

			ImageView image = (ImageView) ret.findViewById(R.id.image);
			ImageView icon = (ImageView) ret.findViewById(R.id.icon);
			TextView type = (TextView) ret.findViewById(R.id.type);
			TextView title = (TextView) ret.findViewById(R.id.title);
			TextView value_1 = (TextView) ret.findViewById(R.id.value_1);
			TextView value_2 = (TextView) ret.findViewById(R.id.value_2);
			TextView unit_1 = (TextView) ret.findViewById(R.id.unit_1);
			TextView unit_2 = (TextView) ret.findViewById(R.id.unit_2);
			TextView text_1 = (TextView) ret.findViewById(R.id.text_1);
			TextView text_2 = (TextView) ret.findViewById(R.id.text_2);
			TextView text_3 = (TextView) ret.findViewById(R.id.text_3);
			TextView value_unit_text_2 = (TextView) ret.findViewById(R.id.value_unit_text_2); 
			TextView value_unit_2 = (TextView) ret.findViewById(R.id.value_unit_2);
			TextView value_unit_3 = (TextView) ret.findViewById(R.id.value_unit_3);
			View progressValueBarContainer = ret.findViewById(R.id.progressValueBarContainer);
			View progressValueBar = ret.findViewById(R.id.progressValueBar);
			TextView progressValueText = (TextView) ret.findViewById(R.id.progressValueText);

			// The label shows value_2 as received with "%" appended, and it is read before the
			// unit conversion below can rewrite value_2. The bar weight is min(value, 100) / 100;
			// for example 45 gives 0.45 and 150 gives 1.0. A missing value defaults to 100, which
			// gives a full bar.
			if (progressValueBar != null) {
				String valueTxt = data.getString("value_2") + "%";
				float value = data.getFloat("value_2", 100f);
				progressValueText.setText(valueTxt);
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressValueBar.getLayoutParams();
				params.weight = Math.min(value, 100) / 100f;
				progressValueBar.setLayoutParams(params);
			}
			
			// These calls change the item's own data model in place, so the setOrHide calls that
			// follow see the converted numbers and unit names.
			convertUnitIfNecessary("unit_1", "value_1", data);
			convertUnitIfNecessary("unit_2", "value_2", data);
			convertUnitIfNecessary("unit_3", "value_3", data);
			
			setOrHide(value_1, data, "value_1");
			setOrHide(value_2, data, "value_2");
			setOrHide(unit_1, data, "unit_1");
			setOrHide(unit_2, data, "unit_2");
			setOrHide(text_1, data, "text_1");
			setOrHide(text_2, data, "text_2");
			setOrHide(text_3, data, "text_3");
			
			if (value_unit_text_2 != null) {
				String v = "";
				// Layout "3" shows only text_2. Otherwise value, unit and text are joined, for
				// example "5", "km", "left" becomes "5 km left". Trimming means that when all
				// three are empty the text is empty and the view is hidden.
				if (layout.equals("3")) {
					v = data.getString("text_2", "").trim();
				}
				else {
					v = (data.getString("value_2", "")
							+ " " + data.getString("unit_2", "") + " " + data.getString("text_2", "")).trim();
				}
				value_unit_text_2.setText(v);
				value_unit_text_2.setVisibility(v.isEmpty() ? View.GONE : View.VISIBLE);
			}
			
			if (value_unit_2 != null) {
				String v = (data.getString("value_2", "").trim() + " " + data.getString("unit_2", "")); 
				value_unit_2.setText(v);
			}
			
			if (value_unit_3 != null) {
				String v = (data.getString("value_3", "").trim() + " " + data.getString("unit_3", ""));
				// v is exactly " " only when value_3 is blank and unit_3 is empty; in that case
				// the view is hidden instead of showing a lone space.
				if (!" ".equals(v)) {
					value_unit_3.setText(v);
				}
				else {
					value_unit_3.setVisibility(View.GONE);
				}
			}
			
			// "textgoal" and "goal" get their own titles; any other type, including a missing one,
			// is shown as a plain challenge.
			String type_title = m.getString("type", "");
			if ("textgoal".equals(type_title)) {
				type_title = getContext().getString(R.string.challenge_title_text_textgoal);
			} else if ("goal".equals(type_title)) {
				type_title = getContext().getString(R.string.challenge_title_text_goal);
			} else {
				type_title = getContext().getString(R.string.challenge_title_text_challenge);
			}
			
			type.setText(type_title);
			title.setText(m.getString("name", ""));

			if (icon != null) {
				Resources res = getContext().getResources();
				String i = data.getString("icon", "");
				// Orange is the default. Red, green and blue are picked only for the listed icon
				// names.
				int c = res.getColor(R.color.icon_color_orange);
				if ("failed".equals(i) || "arrow_right_red".equals(i)) {
					c = res.getColor(R.color.icon_color_red);
				} else if ("achieved".equals(i) || "arrow_right_green".equals(i)) {
					c = res.getColor(R.color.icon_color_green);
				} else if ("grey_thumb".equals(i) || "timer".equals(i)) {
					c = res.getColor(R.color.icon_color_blue);
				}
				if (layout.equals("4")) {
				}
				// The progress bar container is hidden for every layout except "3". This only
				// happens when the row has an icon view.
				if (!layout.equals("3") && progressValueBarContainer != null) {
					progressValueBarContainer.setVisibility(View.GONE);
				}
				try {
					// The icon name is looked up as a drawable in this package. If that throws,
					// the icon is hidden instead of failing the row.
					int id = res.getIdentifier(i, "drawable", getContext().getPackageName());
					icon.setImageResource(id);
				} catch (Exception e) {
					icon.setVisibility(View.GONE);
				}
			}
	
			Utilities.instance().niceLoad(getContext(), m.getString("badge")).into(image);
			return ret;
		}
		
		/**
		 * Only units "km", "cm" and "kg" are converted, each through the matching settings
		 * category. The result replaces the value, formatted with two decimals in the default
		 * locale, and replaces the unit. A missing value or any other unit leaves the model
		 * unchanged.
		 */
		private void convertUnitIfNecessary(String key, String valueKey, Model m) {

			String unit = m.getString(key);
			Float value = m.getFloat(valueKey);

			if (value == null) return;

			Model model = null;

			if ("km".equals(unit)) {
				model = Utilities.convertUnitForDisplay(getContext(), value, SettingsActivity.UNIT_DISTANCE);
			} else if ("cm".equals(unit)) {
				model = Utilities.convertUnitForDisplay(getContext(), value, SettingsActivity.UNIT_MEASURES);
			} else if ("kg".equals(unit)) {
				model = Utilities.convertUnitForDisplay(getContext(), value, SettingsActivity.UNIT_WEIGHT);
			}

			if (model != null) {
				m.put(valueKey, String.format("%.2f", model.getFloat("value")));
				m.put(key, model.getString("unit"));
			}

		}
		
		/**
		 * A view missing from the layout (null) is skipped. A null or empty value hides the view,
		 * otherwise the text is set.
		 */
		private void setOrHide(TextView view, Model data, String key) {
			if (view == null) return;
			String s = data.getString(key);
			if (Strings.isNullOrEmpty(s)) {
				view.setVisibility(View.GONE);
			} else {
				view.setText(s);
			}
		}

	}

}
