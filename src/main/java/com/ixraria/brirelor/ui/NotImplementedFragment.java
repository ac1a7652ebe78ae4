/*
 * Shows not_implemented_fragment as this fragment's whole view, inflated against its container but
 * not attached, as fragments require.
 */
package com.ixraria.brirelor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirelor.R;

public class NotImplementedFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.not_implemented_fragment, container, false);
  }
}
