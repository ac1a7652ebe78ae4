/*
 * Shows the nutrition item stored in BackgroundData under nutritionItem as one detail row, using
 * NotationListAdapter in its Details mode. The adapter holds only that item, and its view at
 * position 0 becomes the fragment's whole view.
 */
package com.ixraria.brirelor.ui.diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.streamlist.ItemView;
import com.ixraria.brirelor.ui.streamlist.NotationListAdapter;

public class NutritionDetailsFragment extends BrireLorFragment
{
    private View detailView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final NotationListAdapter notationListAdapter = new NotationListAdapter(getActivity(), ItemView.Details, false);
        Model nutritionItem = BackgroundData.get("nutritionItem");
        notationListAdapter.add(nutritionItem);
        // detailView is passed as the view to reuse; it is null on the first call, so the adapter
        // creates a new one.
        detailView = notationListAdapter.getView(0, detailView, container);
        return detailView;
    }
}
