/*
 * Shows one challenge's details (title, badge, collapsible description, rules, an embedded stats
 * web page and a single action row), loaded by a GetChallengeRequest for the "id" taken from the
 * host activity's intent. The request is built in onCreateView, started in onActivityCreated and
 * rerun through refreshable, so its success handler resets the join inputs and redraws the whole
 * page on every load. The action row offers either joining or, for "textgoal" challenges,
 * reporting progress. Joining is a chain of steps (date picker, then activity picker, then the
 * join request), and the fields dateValue, activitiesValue and selected carry the answers between
 * steps.
 */
package com.ixraria.brirelor.ui.challenges.details;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.google.common.base.Joiner;
import com.ixraria.brirelor.logic.RequestAndListen;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.challenges.GetChallengeRequest;
import com.ixraria.brirelor.logic.request.challenges.JoinChallengeRequest;
import com.ixraria.brirelor.logic.request.challenges.UpdateTextgoalChallengeRequest;
import com.ixraria.brirelor.ui.challenges.details.join.PickMultiActivitiesActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.statistics.RefreshingBrireLorFragment;
import com.ixraria.brirelor.ui.util.GrowingWebView;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class InfoFragment extends RefreshingBrireLorFragment {

    /**
     * Start date as year-month-day text. Null means not yet picked, which actionJoin treats as a
     * reason to open the date picker when dateNeeded is set.
     */
    private String dateValue = null;

    /**
     * Activity ids sent with the join request. Null means not yet picked.
     */
    private List<String> activitiesValue;
    private String id;
    /**
     * Both "needed" flags are recomputed from join_params on each successful load.
     */
    private boolean activitiesNeeded;
    private boolean dateNeeded;
    private RequestAndListen requestAndListen;
    /**
     * The server's match_activities, passed to the activity picker as its highlighted entries.
     */
    private List<String> highlighted;
    /**
     * Last result from the activity picker, passed back into the picker so it reopens with the
     * same choice.
     */
    private HashMap<String, Model> selected;
    /**
     * Set on each load, and read by canLeave.
     */
    private boolean joinable;
    /**
     * Becomes true after the first successful load and stays true after that.
     */
    private boolean loaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.challenge_info_fragment, container, false);
        final View content = rootView.findViewById(R.id.content);
        final View progress = rootView.findViewById(R.id.progress);
        final ImageView image = (ImageView) rootView.findViewById(R.id.image);

        // The progress view covers the page until a load succeeds, and onSuccess then swaps the
        // two views back.
        showHide(progress, content);

        setHasOptionsMenu(true);

        final TextView title = (TextView) rootView.findViewById(R.id.title);
        final TextView description = (TextView) rootView.findViewById(R.id.description);
        final ImageView collapseIcon = (ImageView) rootView.findViewById(R.id.collapseIcon);
        final View collapseClickArea1 = rootView.findViewById(R.id.collapseClickArea1);
        final View collapseClickArea2 = rootView.findViewById(R.id.collapseClickArea2);

        // One listener instance serves both click areas, so they share a single open flag. Each
        // click toggles the description between 3 lines and unlimited lines.
        OnClickListener collapseListener = new OnClickListener() {

            int originalLines = 3;

            boolean open = false;

            @Override
            public void onClick(View v) {
                if (originalLines == -1) {
                    originalLines = 3;
                    open = false;
                }
                // The first click flips open from false to true, so it expands the description.
                open = !open;
                if (open) {
                    description.setMaxLines(Integer.MAX_VALUE);
                    collapseIcon.setImageResource(R.drawable.ic_layout_collapse);
                } else {
                    description.setMaxLines(originalLines);
                    collapseIcon.setImageResource(R.drawable.ic_layout_expand);
                }
            }

        };
        collapseClickArea1.setOnClickListener(collapseListener);
        collapseClickArea2.setOnClickListener(collapseListener);

        final View action_button_holder = rootView.findViewById(R.id.action_button_holder);
        final TextView action_button = (TextView) rootView.findViewById(R.id.action_button);
        final TextView action_title = (TextView) rootView.findViewById(R.id.action_title);
        final TextView action_subtitle = (TextView) rootView.findViewById(R.id.action_subtitle);
        final TextView rulesText = (TextView) rootView.findViewById(R.id.rulesText);

        // JavaScript is enabled for the stats page. Setting a plain WebViewClient keeps link
        // navigation inside this view instead of handing it to another app.
        final GrowingWebView webView = (GrowingWebView) rootView.findViewById(R.id.growingWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());


        final OnClickListener joinListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionJoin();
            }
        };

        final OnClickListener updateMadeItListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionUpdateMadeItGoal();
            }
        };


        // The same id is used by the load, update and join requests.
        id = getActivity().getIntent().getStringExtra("id");

        // onSuccess runs on the first load and on every refresh. It clears the picker answers, so
        // a join started after a refresh asks for them again.
        requestAndListen = new RequestAndListen(new GetChallengeRequest(id), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {

                dateValue = null;
                activitiesValue = null;
                selected = null;

                loaded = true;

                String type = result.getString("type");

                title.setText(result.getString("title"));
                String descriptionString = result.getString("description");
                description.setText(descriptionString);

                // Counts lines to decide on the toggle. "a\nb\nc" splits into 3 parts, so the
                // toggle is hidden, while four or more lines keep it. Java's split drops trailing
                // empty parts, so a final newline does not count as a line.
                if (descriptionString.split("\n").length < 4) {
                    collapseIcon.setVisibility(View.GONE);
                    collapseClickArea1.setOnClickListener(null);
                    collapseClickArea2.setOnClickListener(null);
                } else {
                    // A longer text after a refresh gets the toggle back.
                    collapseIcon.setVisibility(View.VISIBLE);
                    collapseClickArea1.setOnClickListener(collapseListener);
                    collapseClickArea2.setOnClickListener(collapseListener);
                }

                List<String> rules = result.getStringList("rules");
                String rulesString = "";
                // Each rule becomes one bullet line, for example "Run daily" turns into "* Run
                // daily.\n".
                for (String rule : rules) {
                    rulesString += "* " + rule + ".\n";
                }

                rulesText.setText(rulesString);


                Model participant_info = result.getModel("participant_info");


                // Falls back to "" when the server sends no stats URL.
                String mobile_stats_url = participant_info.getString("mobile_stats_url", "");


                joinable = participant_info.getBoolean("joinable", false);

                List<String> join_params = participant_info.getStringList("join_params");

                highlighted = participant_info.getStringList("match_activities");


                dateNeeded = false;
                activitiesNeeded = false;

                boolean cantJoin = false;

                // Any join parameter other than start_date and activities sets cantJoin. For
                // example, ["start_date","team"] gives dateNeeded = true and cantJoin = true, and
                // the Join button is replaced by a message.
                for (String join_param : join_params) {
                    if (join_param.equals("start_date")) {
                        dateNeeded = true;
                    } else if (join_param.equals("activities")) {
                        activitiesNeeded = true;
                    } else {
                        cantJoin = true;
                    }
                }


                // When the URL is unchanged, reload fetches the stats page again, so a
                // pull-to-refresh also updates the embedded page.
                if (mobile_stats_url.equals(webView.getUrl())) {
                    webView.reload();
                } else {
                    webView.loadUrl(mobile_stats_url);
                }

                showHide(content, progress);

                // Rebuilds the options menu after loaded and joinable have changed.
                getActivity().invalidateOptionsMenu();

                Utilities.instance().niceLoad(getActivity(), result.getString("badge")).into(image);


                // Every action view is hidden first, so each branch below turns on only what it
                // needs and nothing shown by an earlier load stays visible.
                action_button.setVisibility(View.GONE);
                action_title.setVisibility(View.GONE);
                action_subtitle.setVisibility(View.GONE);
                action_button_holder.setVisibility(View.GONE);

                action_button_holder.setVisibility(View.GONE);


                if (joinable) {
                    if (cantJoin) {
                        action_button_holder.setVisibility(View.VISIBLE);
                        action_button.setVisibility(View.GONE);
                        action_title.setVisibility(View.VISIBLE);
                        action_title.setText(R.string.Can_not_join_with_app);
                    } else {
                        action_button_holder.setVisibility(View.VISIBLE);
                        action_button.setVisibility(View.VISIBLE);
                        action_button.setText(getString(R.string.Join));
                        action_button.setOnClickListener(joinListener);
                    }
                } else {
                    // Applies to challenges the user cannot join. A "multiple" text goal is judged
                    // by the missing_days count. Any other type is judged by whether its status is
                    // "active".
                    if ("textgoal".equals(type)) {
                        boolean incompleteSingleGoal = false;
                        int daysBehind = 0;
                        if ("multiple".equals(result.getString("textgoal_type"))) {

                            daysBehind = participant_info.getInt("missing_days", 0);
                        } else {
                            incompleteSingleGoal = "active".equals(participant_info.getString("status"));
                        }


                        // For example, missing_days = 2 shows the question with a "2 days"
                        // subtitle and a Yes button.
                        if (daysBehind > 0) {
                            action_button_holder.setVisibility(View.VISIBLE);
                            action_title.setVisibility(View.VISIBLE);
                            action_title.setText(R.string.Have_you_made_it_so_far);
                            action_subtitle.setVisibility(View.VISIBLE);
                            // The plural form is chosen by daysBehind, and daysBehind is also the
                            // number inserted into the text.
                            action_subtitle.setText(getResources().getQuantityString(R.plurals.It_was_x_days_since_your_last_update, daysBehind, daysBehind));
                            action_button.setVisibility(View.VISIBLE);
                            action_button.setText(R.string.Yes);
                            action_button.setOnClickListener(updateMadeItListener);
                        } else if (incompleteSingleGoal) {
                            action_button_holder.setVisibility(View.VISIBLE);
                            action_title.setVisibility(View.VISIBLE);
                            action_title.setText(R.string.Update_my_result);
                            action_button.setVisibility(View.VISIBLE);
                            action_button.setText(R.string.I_made_it);
                            action_button.setOnClickListener(updateMadeItListener);
                        }

                    }
                }

            }
        });

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This starts the request built in onCreateView. That view step runs earlier in the
        // fragment lifecycle, so requestAndListen is already set here.
        getBrireLorManager().loadOnce(requestAndListen);
        super.onActivityCreated(savedInstanceState);
    }

    private void showHide(View show, View hide) {
        show.setVisibility(View.VISIBLE);
        hide.setVisibility(View.GONE);
    }

    /**
     * The refreshing base gets the same request, so a pull reruns the challenge load through the
     * onSuccess above.
     */
    @Override
    public RequestAndListen refreshable() {
        return requestAndListen;
    }

    @Override
    protected ActionBarPullToRefresh.SetupWizard pullable(ActionBarPullToRefresh.SetupWizard from) {
        // Only the content view responds to the pull gesture.
        return from.theseChildrenArePullable(R.id.content);
    }

    private void actionUpdateMadeItGoal() {
        // Reports today, formatted with Joda's year-month-day pattern, as met. doRefresh then
        // reloads the page so the action row reflects the new missing_days or status.
        getBrireLorManager().execute(new UpdateTextgoalChallengeRequest(id, true, DateTime.now().toString("yyyy-MM-dd")), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                doRefresh();
            }
        }.progress(R.string.Updating));
    }

    /**
     * Each tap asks only for the first missing input. The pickers continue the chain themselves,
     * so a single tap can lead through date, activities and the request.
     */
    private void actionJoin() {
        if (dateNeeded && dateValue == null) {
            pickDate();
        } else if (activitiesNeeded && activitiesValue == null) {
            pickActivities();
        } else {
            sendJoinRequest();
        }
    }


    private void sendJoinRequest() {
        // Success and failure both call doLeaveJoinRefresh, so the parent refreshes whatever the
        // outcome.
        getBrireLorManager().execute(new JoinChallengeRequest(id, dateValue, activitiesValue), new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                doLeaveJoinRefresh();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                super.onRequestFailure(e);
                doLeaveJoinRefresh();
            }

        }.progress(R.string.Joining));
    }

    private void doLeaveJoinRefresh() {
        // The cast requires this fragment to sit inside a ChallengeActivity.ChallengeFragment.
        ChallengeActivity.ChallengeFragment challengeFragment = (ChallengeActivity.ChallengeFragment) getParentFragment();
        challengeFragment.doLeaveJoinRefresh();
    }


    /**
     * Request code 1 identifies the pick in the parent's result handling.
     */
    private void pickActivities() {
        Intent intent = new Intent(getActivity(), PickMultiActivitiesActivity.class);
        intent.putExtra("selected", selected);
        intent.putExtra("highlighted", (ArrayList<String>) highlighted);
        // Started from the parent, whose onActivityResult hands the pick to this page.
        getParentFragment().startActivityForResult(intent, 1);
    }


    private void pickDate() {
        DateTime now = DateTime.now();
        CalendarDatePickerDialog.OnDateSetListener callBack = new CalendarDatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialog calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based, hence the + 1. For example, monthOfYear 0 and
                // dayOfMonth 5 produce text ending in "-01-05".
                dateValue = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                if (activitiesNeeded && activitiesValue == null) {
                    pickActivities();
                } else {
                    sendJoinRequest();
                }
            }
        };

        // Joda months start at 1 while the picker's start at 0, so the dialog opens on today.
        CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(callBack, now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth());
        calendarDatePickerDialog.show(getChildFragmentManager(), "FRAG_TAG_DATE_PICKER");
    }

    /**
     * Called with the activity picker's result. It keeps each activity id once, in iteration
     * order, so two selected entries sharing id "7" yield ["7"]. It then sends the join. Any
     * required date was already picked, because pickDate runs before pickActivities in the chain.
     */
    public void multiSelectResult(Intent data) {
        selected = (HashMap<String, Model>) data.getSerializableExtra("selected");
        Joiner.on(", ");

        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> strings = new ArrayList<String>();
        for (Model model : selected.values()) {
            String id = model.getString("id");
            if (!ids.contains(id)) {
                ids.add(id);
                strings.add(model.getString("name"));
            }
        }
        activitiesValue = ids;
        sendJoinRequest();
    }

    /**
     * Leaving is allowed only after a load has succeeded and the server reports the challenge as
     * not joinable.
     */
    public boolean canLeave() {
        return loaded && !joinable;
    }
}
