package com.dorrevia.ghanajournal;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Hosts SettingsFragment. A FragmentActivity under a platform theme with an action bar (manifest),
 * because the fragment uses the platform getActionBar().
 */
public class SettingsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_fragment_main);
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.sub_fragment, SettingsFragment.newInstance(extras.getString("feed_code"),
						extras.getString("feed_category")))
				.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment shows the up button but has no options menu of its own.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
