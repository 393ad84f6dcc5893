/*
 * Contract for a board that holds a category and code, exposes a Handler and its channel list's
 * scrolling state, and returns a layout for one channel's feed list.
 */
package com.dorrevia.ghanajournal;

import android.os.Handler;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public interface FeedBoard {
	
	String getCategory();
	void setCategory(String category);
	void setCode(String code);
	Handler getHandler();
	boolean isChannelListScrolling();
	RelativeLayout addFeedListToBoard(ChannelHolder channelHolder, ArrayList<HashMap<String,String>> dataList, String channelName, String category, boolean isScrolling);

}
