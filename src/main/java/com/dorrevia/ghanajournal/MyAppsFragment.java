package com.dorrevia.ghanajournal;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The drawer's "other_apps" board, which initCategories never creates: an empty FeedBoard.
 */
public class MyAppsFragment extends Fragment implements FeedBoard {

	/** MainActivity replaces the arguments afterwards, so nothing is stored here. */
	public static MyAppsFragment newInstance(String name, String menu_item) {
		return new MyAppsFragment();
	}

	@Override
	public String getCategory() {
		return getArguments() == null ? null : getArguments().getString("feed_category");
	}

	@Override
	public void setCategory(String category) {
	}

	@Override
	public void setCode(String code) {
	}

	@Override
	public Handler getHandler() {
		return null;
	}

	@Override
	public boolean isChannelListScrolling() {
		return false;
	}

	@Override
	public RelativeLayout addFeedListToBoard(ChannelHolder channelHolder, ArrayList<HashMap<String, String>> dataList,
			String channelName, String category, boolean isScrolling) {
		return null;
	}
}
