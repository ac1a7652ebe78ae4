/*
 * Shows the users passed in the intent as a profile list and closes on the up button.
 */
package com.ixraria.brirelor.ui.diary;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.util.SimpleListProfileAdapter;
import com.brirelor.R;

import java.util.List;

public class UserListDisplayActivity extends BrireLorActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.simple_list);
		
		final ListView listView = (ListView) findViewById(R.id.listView);
		@SuppressWarnings("unchecked")
		List<Model> users = (List<Model>) getIntent().getSerializableExtra("users");
		listView.setAdapter(new SimpleListProfileAdapter(this, users));
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
