/*
 * Shows the not-implemented placeholder layout as a plain fragment with no arguments and no state.
 */
package com.ixraria.brirelor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirelor.R;

/**
 * Debug screen behind PlaceHolderActivity's testFragment entry. It shows the placeholder layout.
 */
public class TestFragment extends Fragment {

    public static Fragment newInstance() {
        return new TestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.not_implemented_fragment, container, false);
    }
}
