/*
 * Lists every coach from GetCoachesRequest, showing each coach's header image and a name from
 * NewCoachActivity.getCoachName. A tap passes the row's position to NewCoachActivity, which hands
 * it on as the index CoachProgramFragment uses into the same coaches list. Loading starts in
 * onActivityCreated through loadOnce with the request and listener from refreshable(). An empty
 * result swaps the list for the empty layout.
 */
package com.ixraria.brirelor.ui.coaches;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.account.GetCoachesRequest;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.List;

public class CoachesListFragment extends RefreshingBrireLorFragment {
    private CoachesListAdapter coachesListAdapter;
    private View progress;
    private View emptyLayout;
    private ListView listView;

    public static CoachesListFragment newInstance() {
        CoachesListFragment coachesListFragment = new CoachesListFragment();
        return coachesListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.coaches_list_fragment, container, false);
        listView = (ListView)rootView.findViewById(R.id.coachesListView);
        progress = rootView.findViewById(R.id.progress);
        // Shown until onSuccess hides it, and the empty layout stays hidden until a result says
        // there are no coaches.
        progress.setVisibility(View.VISIBLE);

        emptyLayout = rootView.findViewById(R.id.empty_layout);
        emptyLayout.setVisibility(View.GONE);

        coachesListAdapter = new CoachesListAdapter(getActivity(), R.layout.coaches_list_item);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds the coaches list unfiltered and in order, so the row position
                // is also the coach's index in that list, which is what NewCoachActivity's "coach"
                // extra expects.
                Model item = coachesListAdapter.getItem(position);
                NewCoachActivity.start(getActivity(), item, position);
            }
        });
        listView.setAdapter(coachesListAdapter);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getBrireLorManager().loadOnce(refreshable());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public RequestAndListen refreshable() {
        return new RequestAndListen(
                new GetCoachesRequest(),
                new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                progress.setVisibility(View.GONE);
                // The list is shown and the empty layout hidden first; they swap only when there
                // are no coaches.
                listView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                List<Model> coaches = result.getModelList("coaches");
                // An empty list hides the list view and shows the empty layout; the adapter is
                // still cleared below, so no old rows remain.
                if (coaches.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                // Clearing first makes each load replace the rows instead of appending to them.
                coachesListAdapter.clear();
                coachesListAdapter.addAll(coaches);
            }
        });
    }

    private class CoachesListAdapter extends ArrayAdapter<Model> {
        public CoachesListAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The item layout is only inflated when there is no view to recycle.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.coaches_list_item, parent, false);
            }

            ImageView image = (ImageView)convertView.findViewById(R.id.coachProgramImage);
            TextView name = (TextView)convertView.findViewById(R.id.coachProgramName);

            Model item = getItem(position);

            Utilities
                    .instance()
                    .niceLoad(getActivity(), item.getString("header_image"))
                    .into(image);

            // Uses the same naming rule as the screen title that NewCoachActivity gets, so the row
            // and the opened screen show the same name.
            String coachName = NewCoachActivity.getCoachName(item);
            name.setText(coachName);

            return convertView;
        }
    }
}
