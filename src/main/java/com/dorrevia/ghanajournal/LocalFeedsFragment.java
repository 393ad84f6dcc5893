/*
 * Shows the local feed channels for one code as a list of categories, and opens a channel selector
 * for the category the user taps. newInstance puts the code and category into the fragment
 * arguments, and onCreate reads them back. onCreateView either draws the cached feed map or posts
 * MSG_INITIALIZE to mHandler. The handler starts fetchLocalFeedsAsync, which loads the map in the
 * background and posts it back as MSG_LOAD_LOCAL_FEED. The handler then stores the map in
 * mLocalFeed and calls loadFeedGroupView, which groups the channels under each category and fills
 * the list.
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

public class LocalFeedsFragment extends Fragment {
	/**
	 * Static, so every instance of this fragment shares it; each onCreateView replaces it with one
	 * built from the current activity.
	 */
	private static Settings mSettings = null;
	private String mCode;
	private Context  mContext;
	private FeedManager mFeedManager;
	/**
	 * Last loaded feed map, with a "groups" list of category names and a "channels" list of
	 * channel maps; it is saved in the instance bundle and lets onCreateView skip a new fetch.
	 */
	HashMap<String, Object> mLocalFeed;
	FeedBoardUtils mBoadUtils;
	private String mCategory;
	private View mainView = null;
	 
	Handler parentHandler;
	
	 /**
     * Creates a new instance of this fragment for the given code and category.
     *
     * @param code Feed code.
     * @param cat Feed category.
     * @param handler Handler of the parent.
     * @return A new instance of LocalFeedsFragment.
     */
    public static LocalFeedsFragment newInstance(String code,String cat, Handler handler) {
    	LocalFeedsFragment fragment = new LocalFeedsFragment();
        Bundle args = new Bundle();
        args.putString("code",code);
        args.putString("category",cat);
        fragment.setArguments(args);
        fragment.setParentHandler(handler);
        return fragment;
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mLocalFeed across configuration changes, so the list is
        // redrawn from the cached map instead of fetched again.
        setRetainInstance(true);
        if (getArguments() != null) {
        	mCode = getArguments().getString("code");
        	mCategory = getArguments().getString("category");
        }
        if (savedInstanceState != null) {
            mLocalFeed = (HashMap<String, Object>) savedInstanceState.getSerializable("LocalFeedGroups");
           }
       
    } 
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putSerializable("LocalFeedGroups", mLocalFeed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	mContext =  getActivity();
    	// The helpers take the current activity as their context, so they are rebuilt each time
    	// the view is created.
    	mSettings = new Settings(mContext);
    	mFeedManager = new FeedManager(mContext);
    	mBoadUtils = new FeedBoardUtils(mContext);
    	mainView = inflater.inflate(R.layout.fragment_local_feed, container, false);
    	
    	// Only a non-empty cached map is drawn directly; a null or empty one posts MSG_INITIALIZE,
    	// which starts the fetch from the handler.
    	if (mLocalFeed  != null && !mLocalFeed.isEmpty()) {
    		mBoadUtils.hideLoadingView(mainView);
    		loadFeedGroupView(mLocalFeed);
    	} else {
    		Message msg = mHandler.obtainMessage();
    		Bundle b = new Bundle();
    		b.putInt("MSG_ID", Messages.MSG_INITIALIZE);
    		msg.setData(b);
    		mHandler.sendMessage(msg);
    	}
    	return mainView;
    }
   
    final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A bundle without "MSG_ID" reads as 0, which matches no case and falls to default.
			int msg_id = msg.getData().getInt("MSG_ID");


			switch (msg_id) {
			case Messages.MSG_INITIALIZE:
				getLocalFeedOnline();
				break;
				
			case Messages.MSG_LOAD_LOCAL_FEED:
				// show local feeds
				// Load the feeds 
		    	mLocalFeed = (HashMap<String, Object>) msg.getData().getSerializable("feed_local");
		    	// A null map shows the empty-state text; a map with no groups hides the loader and
		    	// leaves the list blank, because loadFeedGroupView returns early.
		    	if(mLocalFeed != null) {
		    		mBoadUtils.hideLoadingView(mainView);
		    		loadFeedGroupView(mLocalFeed);
		    	}else  {
		    		mBoadUtils.showMessageOnEmptyView(mainView,getString(R.string.no_feed_found));
		    	}
				break;

			case Messages.MSG_LOAD_GROUP_FEEDS:
				// show local feeds group for the selected category
				Intent intent = new Intent(); intent.setClass(getActivity(),
						SimpleFeedSelectorActivity.class);
				// The whole message bundle becomes the activity's extras, so the sender decides
				// which keys the selector receives.
				intent.putExtras(msg.getData());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

				break;
			default:
				break;
			}

		}

	};

	public Handler getParentHandler() {
		return parentHandler;
	}

	public void setParentHandler(Handler parentHandler) {
		this.parentHandler = parentHandler;
	}
	
	/**
	 * Builds one list row per category name and, separately, the channels that belong to each
	 * category; it draws nothing when either the "groups" or the "channels" list is missing or
	 * empty.
	 */
	private void loadFeedGroupView(HashMap<String, Object>localFeed) {
		ArrayList<String> categories = null;
		ArrayList<HashMap<String, String>> myFeeds = null;
		
		final ArrayList<HashMap<String, String>> groupWithImage = new ArrayList<HashMap<String, String>>();
		final HashMap<String,ArrayList<HashMap<String, String>>> categoryGroups = new HashMap<String,ArrayList<HashMap<String, String>>>();
		
		// we have the local feeds loaded in a map 
		if (localFeed.containsKey("groups")) {
			categories = (ArrayList<String>) localFeed.get("groups");
			
		}
		if(categories == null || categories.isEmpty()) {
			return;
		}
		
		if (localFeed.containsKey("channels")) {
			myFeeds = (ArrayList<HashMap<String, String>>) localFeed.get("channels");
			
		}
		
		if (myFeeds != null && !myFeeds.isEmpty()) {
			
			// Collect feed groups for the categories
			for (int i = 0; i < categories.size(); i++) {
				String ca = categories.get(i);
				// the category has an image
				String badge = mSettings.getAllBadges().get(ca.toLowerCase());
				String img = badge != null ? "http://feeds.example/img/newspics/" + badge : null;
				if (img == null) {
					img = "";
				}
				HashMap<String, String> entryTitle = new HashMap<String, String>();
				entryTitle.put("title", ca);
				entryTitle.put("logo", img);
				groupWithImage.add(entryTitle);

				ArrayList<HashMap<String, String>> categoryItems= new ArrayList<HashMap<String, String>>() ;
				for (HashMap<String,String> entry: myFeeds) {
					String cat = entry.get("category");
					// Matching ignores case: for categories ["News","Sports"] and channels in
					// "news", "NEWS" and "tech", News gets two channels, Sports gets a row but no
					// categoryGroups entry, and the tech channel appears nowhere.
					if(cat.equalsIgnoreCase(ca)) {
						categoryItems.add(entry);
					}
				}
				
				if(!categoryItems.isEmpty()){
					categoryGroups.put(ca, categoryItems);
				}

			}
			// Load them to the view
			ListView groupList = (ListView) mainView.findViewById(R.id.group_list);
			// The adapter is built from groupWithImage, so list positions follow the order of
			// categories, and the click listener relies on that order.
			SimpleAdapter sadpter = mFeedManager.loadGroupChannels(groupList, groupWithImage);			
		
			if (sadpter != null) {
				sadpter.notifyDataSetChanged();
				// handle item clicks
				groupList.setItemsCanFocus(true);
				groupList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View v, int position, long id) {

								HashMap<String, String> entry = groupWithImage
										.get(position);
								if (entry != null) {
									String title = entry.get("title");
									// For a row whose category has no channels this is null, and
									// the selector then receives a null feedList.
									ArrayList<HashMap<String, String>> catItems = categoryGroups.get(title);
									
									Bundle b = new Bundle();
									b.putString("category", title);
									b.putString("code", mCode);
									b.putSerializable("feedList",catItems);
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
	}
	// Get the local channels from the server
	private void getLocalFeedOnline() {
		new fetchLocalFeedsAsync().execute();
	}

	private class fetchLocalFeedsAsync extends AsyncTask<String, Integer, Integer> {
		HashMap<String,Object> localFeed;
		public fetchLocalFeedsAsync(){
			
		};
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mBoadUtils.showLoadingView(mainView);
		}

		protected Integer doInBackground(String... urls) {
			localFeed = mFeedManager
					.getLocalChannels(mCode, 0,100);
			// The return value is unused; the fetched map reaches onPostExecute through the
			// localFeed field.
			return 0;
		}

		protected void onPostExecute(Integer result) {
			// A result that arrives after the fragment was detached is dropped, because the
			// handler's steps need the activity and its resources.
			if (LocalFeedsFragment.this.isAdded()) {
				Message msg = mHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_LOAD_LOCAL_FEED);
				b.putSerializable("feed_local",localFeed);
				msg.setData(b);
				mHandler.sendMessage(msg);
			} 
		}
	}
    
  
}
