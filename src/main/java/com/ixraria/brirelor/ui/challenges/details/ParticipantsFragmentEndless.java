/*
 * Shows a challenge's result rows (rank, user name, avatar and value with unit) as an endless
 * list, fetched a page at a time by GetChallengeResultsRequest for the intent's "id". getList
 * stamps each row of a page with the offset it was requested at, and loadMore reads that stamp
 * from the last row to compute the next offset. Tapping a row opens that user's profile.
 */
package com.ixraria.brirelor.ui.challenges.details;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.challenges.GetChallengeResultsRequest;
import com.ixraria.brirelor.ui.profiles.ProfileActivity;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.util.ForwardListListener;
import com.ixraria.brirelor.ui.util.Holder;
import com.ixraria.brirelor.ui.util.RefreshingEndlessListBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brirelor.R;

import java.util.List;

public class ParticipantsFragmentEndless extends RefreshingEndlessListBrireLorFragment {
    @Override
    protected int getBannerDistance() {
        return 7;
    }

    @Override
    protected int getEmptyText() {
        return R.string.Empty;
    }

    @Override
    protected boolean getSupportsLoadMore() {
        return true;
    }

    @Override
    protected ArrayAdapter<Model> createAdapter(final LayoutInflater inflater) {
        return new ArrayAdapter<Model>(getActivity(), R.layout.friends_toplist_item) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Holder reuses convertView when it is given and looks up the six listed child
                // views.
                Holder holder = Utilities.hold(convertView, R.layout.friends_toplist_item, parent, inflater, R.id.image, R.id.name1, R.id.value, R.id.unit, R.id.position, R.id.name2);

                Model result = getItem(position);
                Model userModel = result.getModel("user");

                holder.getText(R.id.name2).setVisibility(View.GONE);
                holder.getText(R.id.position).setText("#" + result.getString("position"));

                // "true" and "false" values mark yes/no goals. "true" shows the unit text itself
                // as the value. "false" shows the Not string followed by the unit in lower case,
                // and the unit column is left blank in both cases.
                if ("true".equals(result.getString("value"))) {
                    holder.getText(R.id.value).setText(result.getString("unit"));
                    holder.getText(R.id.unit).setText("");
                } else if ("false".equals(result.getString("value"))) {
                    holder.getText(R.id.value).setText(getString(R.string.Not) + " " + result.getString("unit").toLowerCase());
                    holder.getText(R.id.unit).setText("");
                } else {
                    // Numeric values in km, kg or cm are converted to the user's chosen units and
                    // printed with two decimals, so 3.14159 becomes "3.14". Other units, or a
                    // value getFloat returns as null, show the raw value text.
                    Float value = result.getFloat("value");
                    String unitText = result.getString("unit");
                    String valueText = result.getString("value");

                    if (value != null) {
                        String unit = "";
                        if ("km".equals(unitText) || "cm".equals(unitText) || "kg".equals(unitText)) {
                            if ("km".equals(unitText)) {
                                unit = SettingsActivity.UNIT_DISTANCE;
                            } else if ("kg".equals(unitText)) {
                                unit = SettingsActivity.UNIT_WEIGHT;
                            } else if ("cm".equals(unitText)) {
                                unit = SettingsActivity.UNIT_MEASURES;
                            }

                            // The unit keyword picks which user setting convertUnitForDisplay
                            // applies. Its result model supplies both the new number and the new
                            // unit label.
                            Model model = Utilities.convertUnitForDisplay(getContext(), value, unit);
                            value = model.getFloat("value");
                            unitText =  model.getString("unit");
                            // String.format uses the default locale, so the decimal separator can
                            // be a comma.
                            valueText = String.format("%.2f", value);
                        }
                    }

                    holder.getText(R.id.value).setText(valueText);
                    holder.getText(R.id.unit).setText(unitText);
                }

                holder.getText(R.id.name1).setText(userModel.getString("username"));

                Utilities.instance().niceLoad(getActivity(), userModel.getString("image")).into(holder.getImage(R.id.image));

                return holder.root;
            }
        };
    }

    @Override
    protected void onItemClicked(Model item) {
        // The profile is opened for the nested user's id, not the result row's own fields.
        ProfileActivity.start(getActivity(), item.getModel("user").getString("id"));
    }

    @Override
    protected RequestAndListen createLoadable(RequestListener<List<Model>> listener) {
        // The first page has no previous row, so it starts at offset 0.
        return loadMore(listener, null);
    }

    @Override
    protected RequestAndListen loadMore(RequestListener<List<Model>> listener, Model last) {
        String id = getChallengeId();
        // Assumes pages of 25 rows. The first page is stamped 0, so the next request asks for
        // offset 25. Those rows are stamped 25, so the following request asks for offset 50.
        final int offset = last == null ? 0 : (25 + last.getInt("_offset"));
        return new RequestAndListen(new GetChallengeResultsRequest(id, offset), new ForwardListListener(listener) {
            @Override
            protected List<Model> getList(Model result) {
                List<Model> results = result.getModelList("results");

                for (Model model : results) {
                    // Each row records the offset of its page, so any row can serve as "last" for
                    // the next loadMore.
                    model.put("_offset", offset);
                }

                return results;
            }
        });
    }

    private String getChallengeId() {
        // Reads the id from the intent on each call rather than caching it.
        return getActivity().getIntent().getStringExtra("id");
    }

}
