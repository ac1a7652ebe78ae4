/*
 * Filters a list of items for an ArrayAdapter by case-insensitive substring match on text that
 * each subclass supplies through getSearchText. Filter runs performFiltering off the UI thread,
 * then runs publishResults on it to refill the adapter with the matches.
 */
package com.ixraria.brirelor.ui.util;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public abstract class AdapterFilter<T> extends Filter {

    private ArrayAdapter arrayAdapter;
    private ArrayList<T> itemList;

    public AdapterFilter(ArrayAdapter arrayAdapter, ArrayList<T> data) {
        this.arrayAdapter = arrayAdapter;
        this.itemList = data;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        // The constraint is lowercased once here and each item's text is lowercased in the loop,
        // so the match ignores case and "run" matches "Morning Run".
        CharSequence constraint = charSequence == null ? null : charSequence.toString().toLowerCase();
        FilterResults result = new FilterResults();
        if(constraint != null && constraint.toString().length() > 0) {
            ArrayList<T> filteredItems = new ArrayList<>();

            for(int i = 0, l = itemList.size(); i < l; i++) {
                T m = itemList.get(i);
                String name = getSearchText(m);
                if(name.toLowerCase().contains(constraint))
                    filteredItems.add(m);
            }
            result.count = filteredItems.size();
            result.values = filteredItems;
        } else {
            // A null or empty constraint returns the whole current list.
            synchronized(this) {
                result.values = itemList;
                result.count = itemList.size();
            }
        }
        return result;
    }

    /**
     * Returns the text matched against the constraint; it must not be null, since the loop calls
     * toLowerCase on it.
     */
    protected abstract String getSearchText(T m);

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults results) {
        itemList = (ArrayList<T>) results.values;

        arrayAdapter.notifyDataSetChanged();
        arrayAdapter.clear();
        int l = itemList.size();
        for(int i = 0; i < l; i++)
            arrayAdapter.add(itemList.get(i));
        arrayAdapter.notifyDataSetInvalidated();
    }
}
