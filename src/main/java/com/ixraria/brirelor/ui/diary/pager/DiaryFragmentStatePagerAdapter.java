/*
 * Pages through diary days, with count pages in all and page i showing day0 plus i days. Each
 * getItem asks the FragmentProvider for a fragment. It then gives that fragment the page position
 * and that day's instant in epoch milliseconds, so the fragment knows which day to show.
 */
package com.ixraria.brirelor.ui.diary.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.joda.time.DateTime;

public class DiaryFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "DiaryFragmentStatePagerAdapter";
    private int count;
    private DateTime day0;
    private FragmentProvider provider;

    public DiaryFragmentStatePagerAdapter(FragmentManager fm, int count, DateTime day0, FragmentProvider provider) {
        super(fm);
        this.count = count;
        this.day0 = day0;
        this.provider = provider;
    }

    @Override
    public Fragment getItem(int position) {
        // plusDays keeps day0's time of day and zone, so position 2 gives the same clock time two
        // days later.
        DateTime currentDate = day0.plusDays(position);
        Fragment fragment = provider.getFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        // A Bundle cannot hold a DateTime, so the day is passed as milliseconds.
        args.putLong("timestamp", currentDate.toInstant().getMillis());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
