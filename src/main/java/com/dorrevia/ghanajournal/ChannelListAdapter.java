/*
 * List adapter that gives one row per channel map and keeps each row's views in a ChannelHolder
 * stored as the row's tag. For each row it reads the channel's feeds, name, category and code from
 * the map. It asks the FeedBoard fragment to build a feed list view for that channel, then moves
 * that view into the row's container. The fragment reference may be null, and in that case rows
 * are inflated but not filled.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelListAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Each map is expected to hold "feeds" (a list of string maps) plus "name", "category" and
	 * "code" strings; getCount fails if this list is null.
	 */
	ArrayList<HashMap<String, Object>> mChannels;
	FeedBoard mChannelFragment;
	private LayoutInflater inflater=null;
	private final String TAG = ChannelListAdapter.class.getName();  
	
	public ChannelListAdapter(Context ctxt,
			ArrayList<HashMap<String, Object>> ChannelsList, FeedBoard channelFragment) {		
		mChannels = ChannelsList;
		mContext = ctxt;
		
        inflater = (LayoutInflater)ctxt.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mChannelFragment = channelFragment;
	}
	
	/**
	 * This only swaps the reference; the list view picks up the new rows the next time
	 * notifyDataSetChanged is called.
	 */
	public void setChannelsList(ArrayList<HashMap<String, Object>> ChannelsList) {
		mChannels = ChannelsList;
	}

	@Override
	public int getCount() {
		return mChannels.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {//inflate the row view and populate it with the channel's feed list
		View vi = convertView;
        ChannelHolder holder;
        // A recycled row already carries its holder in the tag, so the layout lookups run once per
        // inflated row.
        if(convertView==null){  
          vi = inflater.inflate(R.layout.channel_row_container, null);
          holder = new ChannelHolder();
          holder.root = (LinearLayout)vi.findViewById(R.id.feedContent);
          holder.listview = (RelativeLayout)vi.findViewById(R.id.feed_listview);
          holder.listviewLoading = 
                  (RelativeLayout)vi.findViewById(R.id.loadingBox);
          vi.setTag(holder);
          
        } else {
            holder=(ChannelHolder)convertView.getTag();
        }
        HashMap<String, Object> entry = mChannels.get(position);        
        // This is an unchecked cast: a map whose "feeds" value is not a list throws
        // ClassCastException here.
        ArrayList<HashMap<String, String>> feed_group = 
                (ArrayList<HashMap<String, String>>)entry.get("feeds");
        
        String name = (String)entry.get("name");
        String category = (String)entry.get("category");
        String code = (String)entry.get("code");
        if (mChannelFragment != null) {
            // The fragment is told whether the list is scrolling, so it can decide how much work
            // to do while building the feed list.
            boolean isScrolling = mChannelFragment.isChannelListScrolling();
	        RelativeLayout list = 
	                mChannelFragment.addFeedListToBoard(holder, feed_group, name, category, isScrolling);
	        if (list != null) {
	            // A View can have only one parent, and addView throws IllegalStateException
	            // otherwise, so a list that the fragment reuses is first detached from its old
	            // row.
	            ViewGroup pere = (ViewGroup) list.getParent();
	            if (pere != null) {
	                pere.removeView(list);
	            }
	            
	            // A recycled row still holds the previous channel's list, which is cleared before
	            // the new one is attached.
	            holder.listview.removeAllViews();
	            holder.listview.addView(list);
	            // The holder fields are updated only when a list was returned; otherwise they keep
	            // the values of the row's earlier channel.
	            holder.listviewContainer = list;
	            holder.name = name;
	            holder.category = category;	  
	            holder.code = code;      
	        }
        }
                        
        return vi;
	}
}
