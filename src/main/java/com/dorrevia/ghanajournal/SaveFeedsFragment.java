/*
 * Shows the articles saved for one feed code and opens one in FeedActivity when tapped.
 * newInstance puts code, category and name in the arguments, and onCreate reads them and creates
 * the Settings and FeedManager helpers. onCreateView inflates the layout, lets saved state
 * override those values and loads the list. The list is reloaded from Settings when the fragment
 * is shown again, or when a MSG_REFRESH_SAVED_LIST message arrives through getHandler. As a
 * FeedBoard it accepts category and code from outside, but its scrolling and board methods return
 * fixed values.
 */
package com.dorrevia.ghanajournal;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SaveFeedsFragment extends Fragment implements FeedBoard {

	private static final String TAG = SaveFeedsFragment.class.getName();
	private ListView feedListView;
	private View mainView = null;
	/**
	 * Replaced on every reload. The click listener reads this field at click time, so it indexes
	 * into the latest list.
	 */
	ArrayList<HashMap<String, String>> feed_list = null;
	FeedManager mFeedManager = null;
	private Settings mSettings;
	private SimpleAdapter sadpter;
	private String mName;
	private String mCategory;
	private String mCode;

	/**
	 * The arguments use the same keys that onSaveInstanceState writes, so both bundles are read
	 * the same way.
	 */
	public static SaveFeedsFragment newInstance(String code, String category,
			String name) {
		SaveFeedsFragment fragment = new SaveFeedsFragment();
		Bundle args = new Bundle();
		args.putString("feed_name", name);
		args.putString("feed_category", category);
		args.putString("feed_code", code);
		fragment.setArguments(args);
		return fragment;
	}

	public SaveFeedsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate ");
		if (getArguments() != null) {
			mCode = getArguments().getString("feed_code");
			mName = getArguments().getString("feed_name");
			mCategory = getArguments().getString("feed_category");
		}
		mSettings = new Settings(getActivity());
		mFeedManager = new FeedManager(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_save_feeds, container,
				false);

		// Saved state is applied after onCreate has read the arguments, so values from before a
		// recreation win.
		if (savedInstanceState != null) {
			mCategory = savedInstanceState.getString("feed_category");
			mName = savedInstanceState.getString("feed_name");
			mCode = savedInstanceState.getString("feed_code");
		}

		Log.d(TAG, "onCreate ");
		loadSavedFeedList();

		return mainView;
	}

	/**
	 * Needs mainView from onCreateView. mCode selects which saved articles Settings returns.
	 */
	public void loadSavedFeedList() {
		feed_list = mSettings.getSavedFeed(mCode, null, null);
		feedListView = (ListView) mainView.findViewById(R.id.saved_feeds_list);

		TextView empty_txt = (TextView) mainView.findViewById(R.id.empty_text);

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/MerriweatherSansLight.ttf");
		empty_txt.setTypeface(font);
		// When the list is null or empty, only the empty text is shown: the adapter is dropped.
		feedListView.setEmptyView(empty_txt);

		if (feed_list != null && !feed_list.isEmpty()) {
			String currentTitle = null;
			sadpter = mFeedManager.loadSavedFeeds(feedListView, feed_list,
					currentTitle);
			sadpter.notifyDataSetChanged();

		} else {
			feedListView.setAdapter(null);
		}
		// Set even for an empty list, so the rows that onHiddenChanged shows later open too.
		feedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// position is used as an index into feed_list, which assumes the adapter rows are
				// in the same order as that list.
				HashMap<String, String> entry = feed_list.get(position);
				if (entry != null) {
					Bundle b = new Bundle();
					b.putString("category", mCategory);
					b.putString("name", mName);
					// HashMap and ArrayList are both Serializable, so the entry and the whole list
					// fit in the Bundle. FeedActivity receives the full list along with the
					// position of the tapped entry.
					b.putSerializable("feed_entry", entry);
					b.putSerializable("feed_list", feed_list);
					b.putInt("position", position);
					Intent intent = new Intent();
					intent.setClass(getActivity(), FeedActivity.class);
					intent.putExtras(b);
					startActivity(intent);
					getActivity().overridePendingTransition(
							android.R.anim.fade_in,
							android.R.anim.fade_out);
				}
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.d(TAG, "onHiddenChanged ");
		// Only the shown case reloads. feedListView must already exist from onCreateView.
		if (!hidden) {
			feed_list = mSettings.getSavedFeed(mCode, null, null);
			sadpter = mFeedManager.getSavedFeedsAdapter(feed_list, null);
			// With no saved article there is no adapter, and the list shows its empty text.
			feedListView.setAdapter(sadpter);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("feed_name", mName);
		outState.putString("feed_category", mCategory);
		outState.putString("feed_code", mCode);
	}

	@Override
	public void setCategory(String category) {
		mCategory = category;

	}

	@Override
	public void setCode(String code) {
		mCode = code;
	}

	/**
	 * The message id is read from the data bundle under "MSG_ID". Only
	 * MSG_REFRESH_SAVED_LIST has an effect; every other id is ignored.
	 */
	final Handler msgHandler = new Handler() {// defining the handler
		@Override
		public void handleMessage(Message msg) {
			// The id comes from the data bundle, not msg.what, so a message without MSG_ID reads
			// as 0. A Handler built without a Looper binds to the thread that constructs the
			// fragment, so loadSavedFeedList runs on that thread.
			int msg_id = msg.getData().getInt("MSG_ID");
			switch (msg_id) {
			case Messages.MSG_REFRESH_SAVED_LIST:
				Log.d(TAG, "MSG_REFRESH_SAVED_LIST");
				loadSavedFeedList();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public Handler getHandler() {
		return msgHandler;
	}

	/**
	 * Always false, so callers never treat this board as scrolling.
	 */
	@Override
	public boolean isChannelListScrolling() {
		return false;
	}

	/**
	 * Returns null whatever is passed; this board shows its rows only through feedListView.
	 */
	@Override
	public RelativeLayout addFeedListToBoard(ChannelHolder holder,
			ArrayList<HashMap<String, String>> feedList, String feedName,
			String category, boolean is_scrolling) {
		// not needed
		return null;
	}

	@Override
	public String getCategory() {
		return mCategory;
	}
}
