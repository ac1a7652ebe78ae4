/*
 * Filters the activity list by each activity's name. getSearchText supplies that name as the text
 * AdapterFilter searches, while the adapter and the starting list go to the superclass.
 */
package com.ixraria.brirelor.ui.diary.pager;

import android.widget.ArrayAdapter;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.util.AdapterFilter;

import java.util.ArrayList;

public class ActivityListFilter extends AdapterFilter {
    public ActivityListFilter(ArrayAdapter arrayAdapter, ArrayList itemList) {
        super(arrayAdapter, itemList);
    }

    @Override
    protected String getSearchText(Object item) {
        Model activity = (Model)item;
        return activity.getString("name");
    }
}
