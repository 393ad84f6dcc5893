package com.dorrevia.ghanajournal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Finds channels: the local groups (LocalFeedsFragment, page 0) and the other groups
 * (OtherFeedsFragment, page 1, which loads only as a pager page). MainActivity starts it with
 * "is_init" on the first run (request code MSG_INIT_CHANNELS_SELECTION), which clears the first-run flag.
 */
public class FeedSelectionActivity extends ActionBarActivity {

	private String mCode;
	private String mCategory;
	private boolean mInit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCode = extras.getString("code");
			mCategory = extras.getString("category");
			// The first run: MainActivity.getMediaDB waits while this flag is set, and the boards
			// load once MainActivity's onActivityResult (MSG_INIT_CHANNELS_SELECTION) releases it.
			mInit = extras.getBoolean("is_init");
			if (mInit) {
				new Settings(this).saveInitialFirstRun(false);
			}
		}
		setContentView(R.layout.activity_feed_selection);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int index) {
				return index == 0 ? LocalFeedsFragment.newInstance(mCode, mCategory, null)
						: OtherFeedsFragment.newInstance(mCode, mCategory);
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int index) {
				return getString(index == 0 ? R.string.local_channels : R.string.other_channels);
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_selection, menu);
		// restoring the channels kept in the cloud is offered on the first run only
		menu.findItem(R.id.action_restore).setVisible(mInit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			Intent i = new Intent(this, ChannelSearchActivity.class);
			i.putExtra("code", mCode);
			i.putExtra("category", mCategory);
			startActivity(i);
			return true;
		case R.id.action_restore:
			// MainActivity opens the sign-in that restores the channels (login_with_sync)
			Message restore = MainActivity.instance.getHanler().obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", Messages.MSG_INIT_WITH_LOGIN);
			restore.setData(b);
			restore.sendToTarget();
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
