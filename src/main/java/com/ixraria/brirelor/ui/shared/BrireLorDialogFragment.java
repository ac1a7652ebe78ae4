package com.ixraria.brirelor.ui.shared;

import com.ixraria.brirelor.logic.service.BrireLorManager;

import roboguice.fragment.RoboDialogFragment;

/**
 * Fragments using this base class must be hosted by an activity that implements
 * BrireLorManagerProvider.
 */
public class BrireLorDialogFragment extends RoboDialogFragment {
    public BrireLorManager getBrireLorManager() {
        // Casts the host activity, so a host that does not implement the interface throws
        // ClassCastException.
        return ((BrireLorManagerProvider) getActivity()).getBrireLorManager();
    }
}
