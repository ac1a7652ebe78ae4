package com.ixraria.brirelor.ui.util;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A holder for views, the main purpose of the class is to provide quick search and
 * easy manipulation by maintaining a list of resourceId -> View and
 * specialized methods for some types of views.
 */
public class Holder extends SparseArray<View> {

    /**
     * The view this holder was built for. Child views are keyed by resource id in the sparse array
     * itself.
     */
    public View root;

    public Holder(View view, int size) {
        super(size);
        root = view;
    }

    /**
     * Returns the view stored for the given id, cast to the requested type.
     */
    public <T extends View> T getFor(int id) {
        // Unchecked cast. A wrong T fails with ClassCastException at the caller's assignment, and
        // an unknown id yields null.
        return (T) get(id);
    }

    public TextView getText(int id) {
        return getFor(id);
    }

    public ImageView getImage(int id) {
        return getFor(id);
    }

    public ImageView loadImage(int id, String url) {
        // A null url or missing view returns null without loading anything, so callers must check.
        if(url == null) {
            return null;
        }
        ImageView view = getImage(id);
        if(view == null) {
            return null;
        }
        Utilities.instance().niceLoad(view.getContext(), url).into(view);
        return view;
    }

    public void visible(int id, boolean value) {
        // An unknown id throws NullPointerException here. GONE frees the view's layout space,
        // unlike INVISIBLE.
        View view = getFor(id);
        view.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public ViewGroup getGroup(int id) {
        return getFor(id);
    }

    public CheckBox getCheckbox(int id) {
        return getFor(id);
    }
}
