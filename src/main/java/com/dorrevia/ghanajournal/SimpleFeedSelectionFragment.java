/*
 * Lists the channels of one category and lets the user add or remove each one from the saved
 * channels by tapping its row. A non-empty list passed in the arguments is shown at once.
 * Otherwise FetchCategoryFeedsAsync fetches pages of listLimit channels through FeedManager, and
 * listScrollListener asks for the next page when the last row is visible. Every fetched page is
 * appended to mChannels, which is the list handed to the view and read by the row-click handler.
 * Adds and deletes are written to Settings and reported to MainActivity's msgHandler.
 */
package com.dorrevia.ghanajournal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleFeedSelectionFragment extends Fragment {
	private final static String TAG = SimpleFeedSelectionFragment.class.getName();
	
	private String mCode;
	private String mCategory;
	private Context mContext;
	private FeedManager mFeedManager;
	/**
	 * Static, so all instances share it. Each onCreateView replaces it with a Settings built on
	 * that view's activity.
	 */
	private static Settings mSettings = null;
	FeedBoardUtils mBoadUtils;
	
	SimpleAdapter mAdpter;
	ArrayList<HashMap<String, String>> mFeedList;
	private View mainView = null;
	
	/**
	 * listOffset is the index of the first channel to request. Pages start at 0, 20, 40 with
	 * listLimit 20. isLoading stops a second request from starting while one is running.
	 */
	int listOffset = 0;
	int listLimit = 20;
	private boolean isLoading = false;
	
	ArrayList<HashMap<String, String>> mChannels;
	ListView mGroupList;
	
	/**
	 * feedList travels as a Serializable and may be null. A null or empty list makes onCreateView
	 * fetch from the server instead.
	 */
	public static SimpleFeedSelectionFragment newInstance(String code, String cat,
			ArrayList<HashMap<String, String>> feedList) {
		
		SimpleFeedSelectionFragment fragment = new SimpleFeedSelectionFragment();
		Bundle args = new Bundle();
		
		args.putString("code", code);
		args.putString("category", cat);
		args.putSerializable("feedList", feedList);
		
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		if (getArguments() != null) {
			
			mCode = getArguments().getString("code");
			mCategory = getArguments().getString("category");
			mFeedList = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("feedList");
			// mChannels is set only here, when arguments exist: the given list, which the view
			// shows, or a new one. FetchCategoryFeedsAsync appends every fetched page to it.
			mChannels = mFeedList != null ? mFeedList : new ArrayList<HashMap<String, String>>();
		}
		// Starting at 0 makes the first fetch's onPostExecute take the first-page branch that
		// builds the list view.
		listOffset = 0;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Context, Settings and the helpers are built from the attached activity here. Both
		// loadFeedGroupView and the fetch task use them.
		mContext = getActivity();
		mSettings = new Settings(mContext);
		mFeedManager = new FeedManager(mContext);
		mBoadUtils = new FeedBoardUtils(mContext);
		mainView = inflater.inflate(R.layout.fragment_simple_feed_selection, container, false);
		
		if(mFeedList != null && !mFeedList.isEmpty()){
			loadFeedGroupView(mFeedList);
		}else{
			new FetchCategoryFeedsAsync().execute();
		}
		
		return mainView;
	}
	
	 /**
	  * Binds localFeed to group_list through FeedManager, installs the paging scroll listener and
	  * the row-click handler, then hides the loading view. The click handler indexes localFeed by
	  * row position. In the paging path mChannels is passed, and later pages are appended to that
	  * same list.
	  */
	 private void loadFeedGroupView(final ArrayList<HashMap<String, String>> localFeed){
	    	mGroupList = (ListView) this.mainView.findViewById(R.id.group_list);
	    	
			mAdpter = mFeedManager.loadSimplGroupFeeds(mGroupList, localFeed, mCode);
			mGroupList.setOnScrollListener(listScrollListener);
			mAdpter.notifyDataSetChanged();	
			
	        mGroupList.setItemsCanFocus(true);
	        mGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(
	            		AdapterView<?> parent, final View v, int position, long id) {
	            	final HashMap<String, String> entry = localFeed.get(position);
	            	
	            	if(entry == null) return;
	            	final String code = mCode;
	            	final String category = entry.get("category");
	            	final String name = entry.get("name");
	            	final String desc = entry.get("description");
	            	final String country = entry.get("country");
	            	final String url = entry.get("url");
	            	final String logo = entry.get("logo");
	            	final String website = entry.get("website");
	            	final String defaultValue = entry.get("default");
	            	final String pos_str = entry.get("position");
	            	final String hash = "111111111111111";
	            	
	            	// One bundle serves both branches. It is sent with MSG_ADD_NEW_FEED after an add, or
	            	// with MSG_ID rewritten to MSG_REMOVE_FROM_LIST after a delete.
	            	final Bundle b = new Bundle();
	            	b.putInt("MSG_ID", Messages.MSG_ADD_NEW_FEED);
	            	b.putString("code", mCode);
	            	b.putString("feed_name", name);
					b.putString("feed_category", category.toLowerCase());
					b.putString("category", category.toLowerCase());
					b.putString("feed_url", url);
					b.putString("hash", hash);
	            	
	            	// A missing or non-numeric position leaves intPos at 0. For example, "3" gives
	            	// 3, while null or "x" gives 0.
	            	int intPos = 0;
	            	try{
	            		intPos = Integer.parseInt(pos_str);
	            	}
	            	catch(NumberFormatException e){
	            		
	            	}
	            	
	            	// A tap toggles the channel. One already saved under this code, lowercased
	            	// category, name and url is offered for deletion in a dialog. Any other
	            	// channel is pushed at once.
	            	boolean exist = mSettings.channelExist(code, category.toLowerCase(), name, url);
	            	if(exist){
	            		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	     				alertDialogBuilder
	     					.setMessage(mContext.getString(R.string.delete_channel) + " "+ name)
	     					.setCancelable(true)
	     					.setPositiveButton(mContext.getString(R.string.delete),new DialogInterface.OnClickListener() {
	     						public void onClick(DialogInterface dialog,int id) {
	     							// After deleting, notifies MainActivity, switches the row icon
	     							// back to the add icon, and calls reloadUlrs so the rows
	     							// redraw. MainActivity.instance is read without a null check,
	     							// so it must be set.
	     							mSettings.deleteExist(code, category.toLowerCase(), name, url);
	     							Handler mHandler = MainActivity.instance.msgHandler;
	     							Message msg = mHandler.obtainMessage();
	     							b.putInt("MSG_ID", Messages.MSG_REMOVE_FROM_LIST);
	     							msg.setData(b);
	     							mHandler.sendMessage(msg);
	     							dialog.cancel();
	     							ImageView tagIcon = (ImageView) v.findViewById(R.id.channelIcon);
	    							if(tagIcon != null) tagIcon.setImageResource(R.drawable.ic_action_add_feed);
	    							Toast.makeText(mContext, name +" " +  mContext.getString(R.string.removed), 
	    									Toast.LENGTH_SHORT).show();
	    							((FeedManager.SimpleGroupAdapter)mAdpter).reloadUlrs();
	     						}
	     					  })
	     					.setNegativeButton(mContext.getString(R.string.cancel),
	     							new DialogInterface.OnClickListener() {
	     								public void onClick(DialogInterface dialog,int id) {
	     									dialog.cancel();
	     								}
	     							});
	     				AlertDialog alertDialog = alertDialogBuilder.create();
	     				alertDialog.show();
	            	}else{
						// The channel counts as saved only when pushChannel returns a value above
						// 0. Only then, and only for a registered user, the channel list is sent
						// as JSON with the user's profile.
						long done = mSettings.pushChannel(code, category.toLowerCase(), name, desc, url, hash, intPos, logo, true);
						if(done > 0 && mSettings.isRegistered()){
							String email = mSettings.getUserEmail();
							String fname = mSettings.getUserFirstname();
							String lname = mSettings.getUserLastname();
							String sa_prov = mSettings.getSocialAuthProvider();
							String settings = mSettings.getChannelsListAsJson();
							mFeedManager.pushUserDataAsync(email, fname, lname, sa_prov, settings);
						}
						
						mSettings.getCountryActiveCategories(mCode);
						
						// The add message is sent whatever pushChannel returned.
						Handler mHandler = MainActivity.instance.msgHandler;
						Message msg = mHandler.obtainMessage();
						msg.setData(b);
						mHandler.sendMessage(msg);
						
						ImageView tagIcon = (ImageView) v.findViewById(R.id.channelIcon);
						if(tagIcon != null) tagIcon.setImageResource(R.drawable.ic_action_marked_red);
						Toast.makeText(mContext, name +" " +  mContext.getString(R.string.added), 
								Toast.LENGTH_SHORT).show();

						((FeedManager.SimpleGroupAdapter)mAdpter).reloadUlrs();
						
	            	}
	            	
	            }
	         });
	        
	        mBoadUtils.hideLoadingView(this.mainView);
	    }
	    
	
	/**
	 * Fetches one page at listOffset and listLimit off the main thread, keeping the map's
	 * "channels" entry in catFeeds. onPostExecute then runs on the main thread and updates the
	 * views.
	 */
	private class FetchCategoryFeedsAsync extends AsyncTask<String, Integer, Integer> {
		HashMap<String,ArrayList<HashMap<String, String>>> feedList = null;
		ArrayList<HashMap<String, String>> catFeeds = null;
		
		@Override
		protected Integer doInBackground(String... params) {

			feedList = mFeedManager.getGlobalChannels(mCode, mCategory, listOffset, listLimit);
			if(feedList != null && !feedList.isEmpty()){
				catFeeds = feedList.get("channels");
				if(catFeeds != null)
					Log.d(TAG, "FetchCategoryFeedsAsync: catFeeds size" + catFeeds.size());
			}
			
			return null;
		}
		
		 @Override
		    protected void onPostExecute(Integer result) {
		        super.onPostExecute(result);
		        // Cleared before the isAdded check, so paging can resume even if the fragment was
		        // detached while the request ran.
		        isLoading = false;
		        if(isAdded()){
		        	// The first page builds the list or shows the no-feed message. Later pages
		        	// only append and notify the adapter, which keeps the scroll position. An
		        	// empty later page adds nothing, so the next scroll to the end requests a
		        	// further offset.
		        	if(listOffset == 0){
		        		mBoadUtils.hideLoadingView(mainView);
		        		if(catFeeds != null && !catFeeds.isEmpty()){
		        			mChannels.addAll(catFeeds);
		        			loadFeedGroupView(mChannels);
		        		}
		        		else{
		        			mBoadUtils.showMessageOnEmptyView(mainView, getString(R.string.no_feed_found));
		        		}
		        	}
		        	else{
		        		if(catFeeds != null && !catFeeds.isEmpty()){
		        			mChannels.addAll(catFeeds);
		        			mAdpter.notifyDataSetChanged();	
		        		}
		        	}
		        }		        
		        
		    }

	}
	
	
	// Loads the next page of channels when the list is scrolled to the end
	AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The last row is visible when lastItem equals totalItemCount. For example, first 12
			// plus 8 visible over 20 rows gives 20 == 20. A total below listLimit means the first
			// page was short, so no more pages are requested.
			final int lastItem = firstVisibleItem + visibleItemCount;
			
			if(lastItem == totalItemCount){
				if(totalItemCount > 0 &&  totalItemCount >= listLimit && !isLoading){
					isLoading = true;
					// The offset is advanced before the task starts, so doInBackground reads the
					// new page's offset, for example 20 after 0.
					listOffset += listLimit;
					new FetchCategoryFeedsAsync().execute();
				}
			}
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
	};

}
