/*
 * Reads category, code and an optional channel list from the launching intent and passes them to a
 * SimpleFeedSelectionFragment in the sub_fragment container. It also sets up the action bar with
 * the category as the title and an up arrow.
 */
package com.dorrevia.ghanajournal;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows SimpleFeedSelectionFragment for one category (the group screen of FeedSelectionActivity's
 * tabs). The intent must carry "category", otherwise the activity closes; without "feedList" the
 * fragment pages the category's channels from the server.
 */
public class SimpleFeedSelectorActivity extends ActionBarActivity {

	private String mTag = "simpleFeedSelector";
	private String mCategory = null;
	private String mCode = null;
	private SimpleFeedSelectionFragment fragment;
	ArrayList<HashMap<String, String>> catItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_simple_feed_selector);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCategory = bundle.getString("category");
            mCode = bundle.getString("code");
            catItems = (ArrayList<HashMap<String, String>>) bundle.getSerializable("feedList");
        }
	        
		if(mCategory != null &&!mCategory.isEmpty()){
			fragment = SimpleFeedSelectionFragment.newInstance(mCode, mCategory, catItems);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.sub_fragment, fragment, mTag)
					.commit();
		}
		else{
			// finish() does not end onCreate, so the title and action bar lines below still run,
			// with a null or empty title.
			finish();
		}
		
		setTitle(mCategory);
		ActionBar ab = getSupportActionBar();
	    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    ab.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the action bar shows only the up arrow.
		return true;
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Applies the open-scale and close-translate animations to the transition pending when
		// this activity pauses, such as leaving through back.
		overridePendingTransition(R.anim.activity_open_scale,
				R.anim.activity_close_translate);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    finish();
	}
	
}
