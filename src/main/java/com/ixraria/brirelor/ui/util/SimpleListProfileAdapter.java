/*
 * Shows Models as non-clickable rows with a user image and a username, taken from the "image" and
 * "username" fields. Rows are built through Utilities.hold, which reuses the recycled row or
 * inflates simple_list_profile_item and gives access to its two views.
 */
package com.ixraria.brirelor.ui.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixraria.brirelor.logic.model.Model;
import com.brirelor.R;

import java.util.List;

public class SimpleListProfileAdapter extends ArrayAdapter<Model> {


    private final LayoutInflater inflater;

    public SimpleListProfileAdapter(Activity context) {
        super(context, R.layout.simple_list_profile_item);
        inflater = context.getLayoutInflater();
    }

    public SimpleListProfileAdapter(Activity context, List<Model> users) {
        super(context, R.layout.simple_list_profile_item, users);
        inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing convertView lets recycled rows be reused instead of inflated again.
        Holder hold = Utilities.hold(convertView, R.layout.simple_list_profile_item, parent, inflater, R.id.userImage, R.id.text);
        Model user = getItem(position);
        hold.loadImage(R.id.userImage, user.getString("image"));
        hold.getText(R.id.text).setText(user.getString("username"));
        return hold.root;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so no row can be selected or clicked.
        return false;
    }
}
