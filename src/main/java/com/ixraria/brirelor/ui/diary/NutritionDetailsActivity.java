/*
 * Shows one nutrition item in a NutritionDetailsFragment under a Details title, with an up button
 * that just finishes. The item does not travel in the intent: start stores it in BackgroundData
 * under nutritionItem, and the fragment reads it from there.
 */
package com.ixraria.brirelor.ui.diary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

/**
 * Activity for viewing details for a nutrition item.
 *
 */
public class NutritionDetailsActivity extends BrireLorActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_framelayout_activity);

		setTitle(R.string.Details);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Only on first creation; a recreated activity gets the fragment back from the fragment
		// manager.
		if (savedInstanceState == null)
        {
			NutritionDetailsFragment fragment = new NutritionDetailsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public static void start(Activity activity, Model item) {
		Intent intent = new Intent(activity, NutritionDetailsActivity.class);
		// Stored before the activity starts, so it is in place when the fragment builds its view.
		BackgroundData.put("nutritionItem", item);
		activity.startActivity(intent);
	}
}
