/*
 * Supplies the fragment that the diary pager gives each day's arguments to.
 */
package com.ixraria.brirelor.ui.diary.pager;

import android.support.v4.app.Fragment;

public interface FragmentProvider {
    Fragment getFragment();
}
