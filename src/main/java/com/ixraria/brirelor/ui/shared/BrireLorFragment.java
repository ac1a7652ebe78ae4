package com.ixraria.brirelor.ui.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.InputMethodManager;

import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.ui.util.Utilities;

import roboguice.fragment.RoboFragment;

/**
 * Base of the app's fragments. Fragments using this base class must be hosted by an activity that
 * implements BrireLorManagerProvider.
 */
public class BrireLorFragment extends RoboFragment {

    public BrireLorManager getBrireLorManager() {
        // Casts the host activity, so a host that does not implement the interface throws
        // ClassCastException.
        return ((BrireLorManagerProvider) getActivity()).getBrireLorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utilities.instance().trackViewFragment(this);
    }

    public String getLogName() {
        // This is the name of the runtime subclass, not of BrireLorFragment.
        return this.getClass().getName();
    }

    protected void registerViewPager(ViewPager mViewPager) {
    }

    /**
     * Hides the soft keyboard after delayMs. It may be called before the fragment is attached,
     * for example from setUserVisibleHint, so the activity is looked up only when the delay is
     * over.
     */
    protected void hideSoftKeyboardDelayed(int delayMs) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // The fragment can be detached by the time this runs.
                if (activity == null) {
                    return;
                }
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }, delayMs);
    }
}
