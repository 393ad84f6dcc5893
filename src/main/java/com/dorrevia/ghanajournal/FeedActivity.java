/*
 * Shows a group of feeds as swipeable pages, one FeedFragment per feed. onCreate takes the feed
 * list from the intent or, when none is given, loads the group from Settings. It then finds the
 * passed feed by title to choose the starting page, or puts that feed first when it is not in the
 * group. The window title is the group name, or else the category's display string.
 */
package com.dorrevia.ghanajournal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedActivity extends ActionBarActivity {

    /**
     * Builds each page from the entry at the same index in mFeedList, so the list must not change
     * size while the pager shows it.
     */
    private class FeedPagerAdapter extends FragmentPagerAdapter {
    	
    	int mSize;

        public FeedPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int index) {
        	HashMap<String, String> feed = mFeedList.get(index);
        	// The index is written into the shared list entry itself as a string, for example page
        	// 3 stores "3", before the fragment gets the map.
        	feed.put("position", "" + index);
        	mSize = mFeedList.size();
        	return FeedFragment.newInstance(mCategory, feed);
        }

        @Override
        public int getCount() {
            return mFeedList.size();
        }

    }
	
	private HashMap<String, String> mFeed = null;
	private String mCategory;
	private String mName;
    private String mCode;
	private ViewPager mViewPager;
    private FeedPagerAdapter mFeedPagerAdapter;
	private ArrayList<HashMap<String, String>> mFeedList = null;
	private int mPosition = 0;
    public Settings mSettings;
    /**
     * This is set in every onCreate, so it points to the most recently created instance.
     */
    public static FeedActivity instance = null;
    public ImageLoader imageLoader;
    private final String TAG = FeedActivity.class.getName();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		boolean found = false;
        super.onCreate(savedInstanceState);
        instance = this;
        mSettings = new Settings(this);
        imageLoader = new ImageLoader(this);   
        Bundle extras = getIntent().getExtras();
        if(extras != null){
			mFeed = (HashMap<String, String>) extras.getSerializable("feed_entry");
            mCategory = extras.getString("category");
            mName = extras.getString("name");
            // getInt defaults to 0, so a missing position opens the first page.
            mPosition = extras.getInt("position");
            mCode = extras.getString("code");
            mFeedList = null;
            Log.d(TAG, "onCreate:  mPosition" + mPosition);
            if (extras.containsKey("feed_list")) {
                mFeedList = 
                        (ArrayList<HashMap<String, String>>)extras.getSerializable("feed_list");
            }            
            if (mFeedList == null || mFeedList.isEmpty()) {
            	mFeedList = mSettings.getFeedGroup
            			(mCode, mCategory, mName, 0);
                if (mFeedList != null && !mFeedList.isEmpty()) {
                	String title = mName;
                	// mFeed must be non-null on this path; when it has a title, that title
                	// overrides the group name for the lookup.
                	if (mFeed.containsKey("title")) {
                		title = mFeed.get("title");
                	}
                	int i = 0;
                	if (title != null && !title.isEmpty()) {
	                	// The first entry whose title matches sets the start page, for example a
	                	// match at the third entry gives mPosition 2. Every entry must have a
	                	// title, or equals is called on null.
	                	for (HashMap<String, String> map : mFeedList)
	                	{
	                		if (map.get("title").equals(title)) {
	                			mPosition = i;
	                			found = true;
	                			break;
	                		}
	                		i++;
	                	}
                	}
                	if (!found) {
                		// The passed feed is inserted at index 0, while mPosition keeps the value
                		// from the extras.
                		mFeedList.add(0, mFeed);
                	}
                } else {
                    finish();                		
                }
            }
        } else {
            finish();
        }
        if (mName != null) {
        	setTitle(mName);
        } else {        	
        	String cat = mCategory;
        	// A known category key is shown through its string resource; any other key is shown as
        	// is.
        	if (Config.CATEGORY_STRING_RESOURCES.containsKey(mCategory)) {
        		cat = getString(Config.CATEGORY_STRING_RESOURCES.get(mCategory));
        	}
        	setTitle(cat);
        }
        setContentView(R.layout.fragment_pager_main);
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {			
			@Override
			public void transformPage(View page, float position) {
				// Fades pages as they leave the centre: offset 0 gives alpha 1, offset ±0.5 gives
				// 0.5, and offset ±1 gives 0.
				float normalizedposition = Math.abs(Math.abs(position) - 1);
				page.setAlpha(normalizedposition);
			}
		});
        mFeedPagerAdapter = new FeedPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mFeedPagerAdapter);
        // The pager opens on the page found above, or on the position passed in the intent.
        mViewPager.setCurrentItem(mPosition);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
