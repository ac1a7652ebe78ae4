/*
 * Hosts one NotationDetailsFragment built from the notation_type and id intent extras and reports
 * back whether the caller should refresh. The up button, the back key and the fragment's done
 * callback all go through close, which returns RESULT_OK with the fragment's needRefresh flag. The
 * two start methods differ only in that the notification variant starts a new task and clears the
 * old one.
 */
package com.ixraria.brirelor.ui.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

/**
 * Activity for viewing details for a specific notation.
 *
 */
public class NotationDetailsActivity extends BrireLorActivity implements NotationDetailsFragment.Callback
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_framelayout_activity);
		setTitle("");

		// Only on first creation; after recreation the fragment manager restores the fragment with
		// its arguments.
		if (savedInstanceState == null)
        {
			Bundle arguments = new Bundle();
			arguments.putString("notation_type",getIntent().getStringExtra("notation_type"));
			arguments.putString("id",getIntent().getStringExtra("id"));
			
			NotationDetailsFragment fragment = new NotationDetailsFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		if (item.getItemId() == android.R.id.home)
		{
			close();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onBackPressed()
	{
		close();
	}
	
	private void close()
	{
		Intent intent = new Intent();
        // Reads the flag from the fragment currently in the container, and the cast expects it to
        // be a NotationDetailsFragment.
        intent.putExtra("needRefresh", ((NotationDetailsFragment) (getSupportFragmentManager().findFragmentById(R.id.fragment_container))).getNeedRefresh());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void done()
	{
		close();		
	}

	public static void startFromNotifications(Context context, String notationType, String id) {
		Intent intent = new Intent(context, NotationDetailsActivity.class);
		// Lets a non-activity context start the screen, and clearing the task leaves this screen
		// as the only one in it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("notation_type", notationType);
		intent.putExtra("id", id);
		context.startActivity(intent);

	}

	public static void start(Context context, String notationType, String id) {
		Intent intent = new Intent(context, NotationDetailsActivity.class);
		intent.putExtra("notation_type", notationType);
		intent.putExtra("id", id);
		context.startActivity(intent);

	}
}
