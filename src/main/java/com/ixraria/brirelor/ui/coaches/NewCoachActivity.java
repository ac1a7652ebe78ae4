/*
 * Hosts a coach's screen by reading the "coach" index and "name" extras and adding a
 * NewCoachFragment built from them to the fragment container. Two static start methods build that
 * intent. One takes a tapped list row and its position. The other loads the coach list and finds
 * the coach by unique_id. getCoachName prefers the "product" value and falls back to the user's
 * name.
 */
package com.ixraria.brirelor.ui.coaches;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetCoachesRequest;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.List;

public class NewCoachActivity extends BrireLorActivity {

    public interface StartCallback {
        void onStarted();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.single_framelayout_activity);

        Intent intent = getIntent();

        // With no "coach" extra the index defaults to 0, the first coach in the list.
        int coach = intent.getIntExtra("coach", 0);
        String name = intent.getStringExtra("name");

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, NewCoachFragment.newInstance(coach, name)).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The index i is the coach's position in the loaded list, the same index the list screen
     * passes. The loop does not stop at a match, so each coach whose unique_id equals uniqueId
     * starts an activity and calls onStarted. If none matches, neither happens.
     */
    public static void start(final BrireLorActivity activity, final String uniqueId, final StartCallback callback) {
        activity.getBrireLorManager().load(new GetCoachesRequest(), new ModelListener() {
            @Override
            public void onRequestSuccess(Model result) {
                List<Model> coaches = result.getModelList("coaches");
                for (int i = 0; i < coaches.size(); i++) {
                    Model coach = coaches.get(i);

                    if (coach.getString("unique_id").equals(uniqueId)) {
                        Intent intent = new Intent(activity, NewCoachActivity.class);
                        intent.putExtra("coach", i);
                        intent.putExtra("name", NewCoachActivity.getCoachName(coach));

                        activity.startActivity(intent);

                        callback.onStarted();
                    }
                }
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                // A failed load only prints the message; no activity starts and the callback is
                // not called.
                System.out.println("e.getMessage() = " + e.getMessage());
            }
        });
    }

    /**
     * A null or empty "product" falls back to the nested "user" model's name, so that model must
     * exist in that case.
     */
    public static String getCoachName(Model item) {
        String productName = item.getString("product");
        if (productName == null || productName.equals("")) {
            productName = item.getModel("user").getString("name");
        }
        return productName;
    }

    /**
     * The position must be the coach's index in the GetCoachesRequest "coaches" list, because that
     * is how the coach is looked up later.
     */
    public static void start(Activity activity, Model item, int position) {
        Intent intent = new Intent(activity, NewCoachActivity.class);
        intent.putExtra("coach", position);
        intent.putExtra("name", getCoachName(item));

        activity.startActivity(intent);
    }
}
