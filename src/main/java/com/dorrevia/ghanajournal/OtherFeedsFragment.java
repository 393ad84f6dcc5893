/*
 * Fetches the group names for mCode, pairs each with a badge logo URL and shows them in a
 * ListView. setMenuVisibility starts the load when the fragment becomes visible, using an
 * AsyncTask that posts its result to mHandler. mHandler stores the list in mFeedCategories and
 * binds it. The instance is retained and the list is saved in the instance state, so a later
 * visibility change rebinds the cached list instead of fetching again.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the feed groups for mCode. They are fetched in the background, and tapping one opens
 * SimpleFeedSelectorActivity.
 */
public class OtherFeedsFragment extends Fragment  {
	

	/**
	 * Static and replaced on each onCreateView; the background task reads badges through it.
	 */
	private static Settings mSettings = null;
	
	private String mCode;
	private String mCategory;
	private Context mContext;
	private View mainView = null;
	private FeedManager mFeedManager;
	ArrayList<HashMap<String, String>> mFeedCategories;
	Handler parentHandler;
	FeedBoardUtils mBoadUtils;
	/**
	 * The code and category travel in the arguments bundle, which survives recreation and is read
	 * back in onCreate.
	 */
	public static OtherFeedsFragment newInstance(String code, String cat) {
		OtherFeedsFragment fragment = new OtherFeedsFragment();
		Bundle args = new Bundle();
		args.putString("code", code);
		args.putString("category", cat);
		fragment.setArguments(args);
		return fragment;
		
		
	}
	

	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // A retained instance keeps fields such as mFeedCategories across configuration changes.
	    setRetainInstance(true);
	    
	    if (getArguments() != null) {
	    	mCode = getArguments().getString("code");
	    	mCategory = getArguments().getString("category");

	    }
	    
	    if (savedInstanceState != null) {
	    	mFeedCategories = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("FeedCategories");
	    }

	  }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // The list may still be null here if no fetch has finished.
	    outState.putSerializable("FeedCategories", mFeedCategories);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mContext = getActivity();

		mSettings = new Settings(mContext);
		
		mainView = inflater.inflate(R.layout.fragment_other_feeds, container,
				false);

		
		mFeedManager = new FeedManager(mContext);	
		
		mBoadUtils  = new FeedBoardUtils(mContext);
	
		return mainView;
	}
	
	
	/**
	 * A fetch starts only when no list is cached. An empty cached list also counts, so a group
	 * fetch that found nothing is retried on each later visibility change.
	 */
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible) {
			if (mFeedCategories ==null || mFeedCategories.isEmpty()) {
				loadOnlineCategories();
			} else {
				mBoadUtils.hideLoadingView(mainView);
				loadGroupView(mFeedCategories);
			}		
		}
		
	}
	

	@Override 
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	/**
	 * The url arguments and the returned Integer are not used. The result reaches the UI through
	 * mHandler as MSG_LOAD_FEEDS_CATEGORIES.
	 */
	private class fetchGroupsFeedsAsync extends AsyncTask<String, Integer, Integer> {
		
		ArrayList<HashMap<String, String>> groupWithImage = null;
		ArrayList<String> feedGroups;
		
		public fetchGroupsFeedsAsync() {
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBoadUtils.showLoadingView(mainView);

			
		}
		
		@Override
		protected Integer doInBackground(String... urls) {
			// If this returns null or an empty list, groupWithImage stays null and the handler
			// shows the no-feed message.
			feedGroups = mFeedManager.getFeedGroups(mCode);
			if (feedGroups != null && !feedGroups.isEmpty()) {
				
				groupWithImage = new ArrayList<HashMap<String, String>>();
				
				for (int i = 0; i<feedGroups.size(); i++) {
					
					String ca = feedGroups.get(i);
					
					// Badges are keyed by the lowercased group name.
					String badge = mSettings.getAllBadges().get(ca.toLowerCase());
					
					// categories without a badge get an empty logo
					String img = badge != null ? "http://radio.newsapp.example/img/newspics/" + badge : "";
					
					HashMap<String, String> entryTitle = new HashMap<String, String>();
					entryTitle.put("title", ca);
					entryTitle.put("logo", img);
					groupWithImage.add(entryTitle);
					
				}
			}
			
			// The return value is ignored; onPostExecute sends groupWithImage instead.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// If the fragment is no longer added, the result is dropped, so the handler never
			// touches views or resources without an activity.
			if (isAdded()) {
				Message msg= mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_LOAD_FEEDS_CATEGORIES);
				b.putSerializable("feed_global", groupWithImage);
				msg.setData(b);
				mHandler.sendMessage(msg);
				
			}
		
		}
		
	}
	
	private void loadOnlineCategories() {
		new fetchGroupsFeedsAsync().execute();
		
	}
	
	public Handler getParentHandler() {
		return parentHandler;
	}

	public void setParentHandler(Handler parentHandler) {
		this.parentHandler = parentHandler;
	}

	/**
	 * Messages are told apart by the MSG_ID int in the data bundle, not by Message.what.
	 */
	final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			int msg_id;
			msg_id = msg.getData().getInt("MSG_ID");	
			switch (msg_id) {

			
			case Messages.MSG_LOAD_FEEDS_CATEGORIES:

				// A null list here means the fetch found no groups.
				mFeedCategories = (ArrayList<HashMap<String, String>>) msg.getData().getSerializable("feed_global");
				
				if (mFeedCategories != null)  {					
					mBoadUtils.hideLoadingView(mainView);
					loadGroupView(mFeedCategories);
				} else {
					mBoadUtils.showMessageOnEmptyView(mainView, getString(R.string.no_feed_found));
				}
		
			
				break;	
				
			// The whole message bundle is passed on unchanged as the activity's extras.
			case Messages.MSG_LOAD_GROUP_FEEDS:
				
				Intent intent = new Intent();
				intent.setClass(getActivity(), SimpleFeedSelectorActivity.class);
				intent.putExtras(msg.getData());
				startActivity(intent);
				
				getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				break;
				
			
			}
		}
	};
	
    private void loadGroupView(ArrayList<HashMap<String, String>> groupWithImage) {
    	ListView groupList = (ListView) mainView.findViewById(R.id.group_list);
    	// The adapter comes back from FeedManager, and rows are expected to stay in the order of
    	// groupWithImage.
    	SimpleAdapter sadpter = mFeedManager.loadGroupChannels(groupList, groupWithImage);
		sadpter.notifyDataSetChanged();
		groupList.setItemsCanFocus(true);
		
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		     @Override
		     public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	
		    	// The position indexes the same list that was bound, so the row and the entry
		    	// match.
		    	HashMap<String, String> entry = groupWithImage.get(position);
		 		if (entry != null) {
		 			String title  = entry.get("title");
		 			Bundle b = new Bundle();
					
					b.putString("category", title);
					b.putString("code", mCode);
					// No local feed is passed; the activity gets only the category and code.
					b.putSerializable("feed_local", null);
					
					Intent intent = new Intent();
					intent.setClass(getActivity(), SimpleFeedSelectorActivity.class);
					intent.putExtras(b);
					
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	 			  
		 		}
		     }
		 });
		
    }
	
}
