/*
 * Shows one challenge, whose id arrives as the "id" intent extra, in a fragment with three
 * swipeable pages: info, participants and comments. ChallengeActivity only hosts
 * ChallengeFragment, which owns the pager and puts the pages in its child fragment manager.
 * ChallengeFragment finds the info page among those children to decide whether to offer leaving,
 * to pass on picker results and to refresh after a leave. Leaving asks for confirmation, sends a
 * LeaveChallengeRequest, then refreshes the info and participants pages.
 */
package com.ixraria.brirelor.ui.challenges.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.challenges.LeaveChallengeRequest;
import com.ixraria.brirelor.ui.challenges.details.invite.PickFriendsActivity;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.utils.SwipeStrip;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.List;

public class ChallengeActivity extends BrireLorActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challange_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores ChallengeFragment, so a new one is added
        // only on first creation to avoid a duplicate.
        if (savedInstanceState == null) {
            ChallengeFragment challengeFragment = new ChallengeFragment();
            // The intent extras, including "id", become the fragment's arguments.
            challengeFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, challengeFragment).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen, and the item is still passed to the base class.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final Activity context;

        public SectionsPagerAdapter(Activity context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 is the info page, 1 the participants list, and any other position the
            // comments list.
            return position == 0 ? new InfoFragment() : position == 1 ? new ParticipantsFragmentEndless() : new CommentsFragmentEndless(); // getItem is called to instantiate the fragment for the given page.

        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same positions as getItem: 0 info, 1 participants, anything else
            // comments.
            return position == 0 ? context.getString(R.string.Info) : position == 1 ? context.getString(R.string.Participants) : context.getString(R.string.Comments);
        }
    }

    /**
     * The "id" extra set here is what ChallengeFragment and CommentsFragmentEndless read back from
     * the activity's intent.
     */
    public static void start(Context context, String id) {
        Intent openChallenge = new Intent(context, ChallengeActivity.class);
        openChallenge.putExtra("id", id);
        context.startActivity(openChallenge);
    }


    /**
     * Owns the three-page pager and the options menu for leaving or inviting.
     */
    public static class ChallengeFragment extends BrireLorFragment {

        private SectionsPagerAdapter sectionsPagerAdapter;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            setHasOptionsMenu(true);
            View rootView = inflater.inflate(R.layout.challenge_fragment, container, false);

            ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            SwipeStrip swipeStrip = (SwipeStrip) rootView.findViewById(R.id.swipeStrip);

            // Pages go into the child fragment manager, which is where getInfoFragment and
            // doLeaveJoinRefresh look for them.
            sectionsPagerAdapter = new SectionsPagerAdapter(getActivity(), getChildFragmentManager());
            viewPager.setAdapter(sectionsPagerAdapter);
            swipeStrip.bindToPager(viewPager);

            registerViewPager(viewPager);

            return rootView;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results other than RESULT_OK are ignored; successful ones go to the info page.
            if (resultCode == Activity.RESULT_OK) {
                getInfoFragment().multiSelectResult(data);
            }
        }

        /**
         * Returns the first InfoFragment among the child fragments, or null when there is none.
         * getFragments can give null before any child is added, hence the check.
         */
        private InfoFragment getInfoFragment() {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof InfoFragment) {
                        return (InfoFragment) fragment;
                    }
                }
            }
            return null;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The leave item is added only when the info page exists and reports that the user can
            // leave.
            InfoFragment info = getInfoFragment();
            if (info != null && info.canLeave()) {
                inflater.inflate(R.menu.leave, menu);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.leave) {

                // Leaving needs confirmation: only the Yes button calls actionLeave, and No just
                // closes the dialog.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.Confirm_remove).setMessage(R.string.Do_you_really_want_to_leave_this_challenge).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        actionLeave();
                    }
                }).setNegativeButton(R.string.No, null).show();
                return true;
            } else if (item.getItemId() == R.id.invite) {
                // Opens the friend picker for this challenge; the item still falls through to the
                // base handler.
                Intent startPickFriends = new Intent(getActivity(), PickFriendsActivity.class);
                startPickFriends.putExtra("id", getChallengeId());
                startActivity(startPickFriends);
            }
            return super.onOptionsItemSelected(item);
        }

        public void actionLeave() {
            // The challenge pages are refreshed on success and also after a failure, so they show
            // the server's current state either way, and a progress message is shown while the
            // request runs.
            getBrireLorManager().execute(new LeaveChallengeRequest(getChallengeId()), new ToastingModelListener(getActivity()) {
                @Override
                protected void onSuccess(Model result) {
                    doLeaveJoinRefresh();
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    super.onRequestFailure(spiceException);
                    doLeaveJoinRefresh();
                }
            }.progress(R.string.Leaving));
        }


        /**
         * Only the info and participants pages are reloaded, since they are the pages a leave or
         * join changes; the comments page is left as it is.
         */
        public void doLeaveJoinRefresh() {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof InfoFragment) {
                    InfoFragment infoFragment = (InfoFragment) fragment;
                    infoFragment.doRefresh();
                } else if (fragment instanceof ParticipantsFragmentEndless) {
                    ParticipantsFragmentEndless participantsFragment = (ParticipantsFragmentEndless) fragment;
                    participantsFragment.doRefresh();
                }
            }
        }

        public String getChallengeId() {
            // Reads the id from the hosting activity's intent, not from the fragment's arguments.
            return getActivity().getIntent().getStringExtra("id");
        }

    }

}
