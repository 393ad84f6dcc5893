/*
 * Shows a board of news channels for one country code and category: a vertical ListView whose rows
 * each hold a horizontal list of one channel's articles. Most work goes through msgHandler, where
 * lifecycle methods, click listeners and background tasks post bundles keyed by "MSG_ID" that
 * start category loading, per-channel reads, paging and read-marking. CategoryLauncherAsync loads
 * the channel groups from Settings, and loadLocaleChannels turns them into categoriesOnBoard and a
 * ChannelListAdapter. addFeedListToBoard, the FeedBoard callback that receives a row's
 * ChannelHolder, builds or reuses a per-channel container kept in boardListView.
 * SingleFeedReaderAsync reads a feed off the UI thread, merges it into the stored articles and
 * pushes the result into that row, while the static ChannelInDownload list stops two reads of one
 * channel at the same time.
 */
package com.dorrevia.ghanajournal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ocpsoft.pretty.time.PrettyTime;
import com.sun.syndication.io.impl.DateParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChannelsFragment extends Fragment implements FeedBoard {

	private static final String TAG = ChannelsFragment.class.getName();
	/**
	 * Names of channels with a SingleFeedReaderAsync in flight. Being static, it is shared by
	 * every instance of this fragment. The MSG_ADD_NEW_FEED, MSG_READ_SINGLE_FEED and
	 * MSG_UPDATE_SINGLE_FEED handlers check it before starting a read.
	 */
	static ArrayList<String> ChannelInDownload = new ArrayList<String>();
	public static ProgressDialog progressDialog;
	ProgressBar loadingRadio;
	private Context mContext;
	ListView mListView;
	Typeface tf;
	Typeface tf_bold;
	/**
	 * Defaults that are used until arguments or saved state replace them; a Bundle without the key
	 * makes these null.
	 */
	private String mCategory = "news";
	private String mCode = "GH";
	private String mName = "";
	/**
	 * Home-board channel entries read by launchFeedLecture, each a map with "url", "name",
	 * "category", "hash" and "lastUpdate".
	 */
	ArrayList<HashMap<String, Object>> mFeedList = null;
	FeedReader mFeedReader;
	LayoutInflater mInflater = null;
	ViewGroup mContainer = null;
	Settings mSettings = null;
	View loadingView = null;
	View emptyView = null;
	feedReaderAsync as_feed_reader = null;
	BaseAdapter mChannelsAdapter;
	/**
	 * Adapter of the horizontal list whose item was last clicked, set by ListItemClickListener.
	 */
	BaseAdapter lastAdapter = null;
	boolean headLineAdded = false;
	/**
	 * Mirrors onHiddenChanged; onResume does no reload while the fragment is hidden.
	 */
	boolean isHidden = false;
	/**
	 * True during a touch scroll or fling of the vertical list, false once it is idle; reported
	 * through isChannelListScrolling.
	 */
	boolean isScrolling = false;
	FeedBoardUtils mBoadUtils;
	/**
	 * Channel whose section menu was opened last; sectionMenuItemListener acts on it.
	 */
	CountryFeed selectedSectionMenuFeed = null;
	String currentListCategory = null;
	/**
	 * Flipped by the toggle-separator menu item; addFeedListToBoard applies it to each separator
	 * as rows are bound.
	 */
	boolean hideSeparator=false;

	/**
	 * Channel entries backing ChannelListAdapter, each a map with at least "name" and "feeds".
	 * loadLocaleChannels replaces the list, loadFeedSectionOnRootLayout clears and refills it, and
	 * new channels are prepended through FeedBoardUtils.
	 */
	ArrayList<HashMap<String, Object>> categoriesOnBoard = null;
	/**
	 * CountryFeed list for mCode, loaded by CategoryLauncherAsync and again after a read adds
	 * articles; addFeedListToBoard checks it to decide whether a new row is due for an update.
	 */
	List<CountryFeed> channelsList = null;

	View.OnTouchListener otB;
	/**
	 * Touch listener put on every row's horizontal list when it is bound.
	 */
	View.OnTouchListener otL;
	/**
	 * Headline container inside the header layout; it is the view added as the list header, while
	 * headerViewRoot is its inflated parent.
	 */
	View headerView = null;
	View headerViewRoot = null;
	ImageLoader mImageLoader = null;

	HashMap<String, ArrayList<HashMap<String, String>>> feedDb = new HashMap<String, ArrayList<HashMap<String, String>>>();
	ArrayList<HashMap<String, Object>> feedSectionViewOrder = new ArrayList<HashMap<String, Object>>();
	/**
	 * Channel name to the row root LinearLayout (holder.root) last bound for that channel. It is
	 * overwritten on each bind, so it follows recycled rows, and insertion order is kept.
	 */
	LinkedHashMap<String, LinearLayout> feedSectionViewList = new LinkedHashMap<String, LinearLayout>();
	/**
	 * Channel name to the RelativeLayout that holds that channel's horizontal list, spinner and
	 * message. Each is created once by createListContainer and carries a ChannelListHolder as its
	 * tag, and most row updates find their views through this map.
	 */
	HashMap<String, RelativeLayout> boardListView = new HashMap<String, RelativeLayout>();
	/**
	 * Kept across onCreateView calls, which can happen because the instance is retained; it is
	 * inflated only the first time.
	 */
	private View rootView = null;
	ArrayList<HashMap<String, String>> mArticlesList = null;
	feedReaderAsync fra = null;
	SimpleAdapter mListViewAdapter = null;
	ImageView imBuffer = null;
	View markerView=null;

	/**
	 * Instance field initializers run before this body, so feed_key already holds its value here.
	 */
	public ChannelsFragment() {
		Log.d(TAG, "onCreate(" + feed_key + ") : " + this);
	}

	/**
	 * Channel group entries for this code and category. They are restored from saved state, loaded
	 * by CategoryLauncherAsync when null or empty, and saved again only when non-empty.
	 */
	ArrayList<HashMap<String, Object>> localeFeedGroups = null;

	/**
	 * setRetainInstance(true) keeps this object and its fields across configuration changes, which
	 * is why rootView and the maps survive. Arguments override the default code, category and
	 * name, and saved localeFeedGroups let CategoryLauncherAsync skip its database load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		Log.d(TAG, "onCreate");
		if (getArguments() != null) {
			mCategory = getArguments().getString("feed_category");
			mCode = getArguments().getString("feed_code");
			mName = getArguments().getString("feed_name");
		}

		if (savedInstanceState != null) {
			localeFeedGroups = (ArrayList<HashMap<String, Object>>) savedInstanceState
					.getSerializable("localeFeedGroups");
		}
	}

	/**
	 * Saved code and category win over the arguments read in onCreate. Both branches post
	 * MSG_LAUNCH_CATEGORY, which the handler only runs after this method returns, so the list view
	 * exists by then. Only a start without saved groups requests an ad and reaches the
	 * headLineAdded reset.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView: PRE ");
		mInflater = inflater;
		mContainer = container;
		mContext = getActivity();

		if (savedInstanceState != null) {
			mCategory = savedInstanceState.getString("feed_category");
			mCode = savedInstanceState.getString("feed_code");
		}

		mSettings = new Settings(getActivity());
		mBoadUtils = new FeedBoardUtils(getActivity());
		mFeedReader = new FeedReader(getActivity());
		if (this.rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_channelslist, container, false);
		}

		loadingView = rootView.findViewById(R.id.loadingBox);
		emptyView = rootView.findViewById(R.id.emptyBox);
		markerView = rootView.findViewById(R.id.page_marker);

		mListView = (ListView) rootView.findViewById(R.id.channels_list);
		// A reused rootView already holds its list's header and footer.
		if (mListView.getHeaderViewsCount() == 0) {
			headerViewRoot = inflater.inflate(R.layout.header_feedcell, null, false);
			View footerView = inflater.inflate(R.layout.footer_feedcell, null, false);
			headerView = headerViewRoot.findViewById(R.id.headline_container);

			mListView.addHeaderView(headerView);
			mListView.addFooterView(footerView);
		}

		// Fonts are recreated on every view creation; tf is used for dates and tf_bold for
		// headline titles.
		tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MerriweatherSansLight.ttf");
		tf_bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MerriweatherSansBold.ttf");
		otL = mBoadUtils.initListviewOntouchListener();
		otB = mBoadUtils.initImageButtonOntouchListener();

		setHasOptionsMenu(true);

		// localeFeedGroups is only non-null here when it came back from saved state.
		if (localeFeedGroups != null) {
			launchCategory();
			return this.rootView;
		} else {
			launchCategory();
			AdView mAdView;
			mAdView = (AdView) rootView.findViewById(R.id.adView);
			AdRequest.Builder builder = new AdRequest.Builder();
			AdRequest adRequest = builder.addTestDevice("YOUR_TEST_DEVICE_ID").build();
			mAdView.loadAd(adRequest);
		}

		headLineAdded = false;
		Log.d(TAG, "onCreateView: POST ");
		return this.rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.channel_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handles items both from the action bar and from the channels submenu, since
	 * subMenuItemListener forwards its clicks here. The shuffle screen receives the current code
	 * and category.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_search:
			launchFeedFinder();
			break;
		case R.id.action_settings:
			launchSettings();
			break;
		case R.id.ic_action_shuffle_dark:
			Bundle args = new Bundle();
			args.putString("feed_category", this.getFeedCategory());
			args.putString("feed_code", this.getFeedCode());
			Intent i = new Intent();
			i.setClass(this.getActivity(), ShuffleActivity.class);
			i.putExtras(args);
			startActivity(i);
			this.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.action_submenu:
			submenu(this.getActivity().findViewById(R.id.action_submenu));
			break;
		case R.id.action_share:
			mBoadUtils.shareGeneric(this.getActivity(), Config.APP_LINK, getString(R.string.share_app_store_text),
					getString(R.string.share_app_text));
			break;
		case R.id.action_toggle_separator:
			toggleSectionSeparators();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void submenu(View v) {
		mBoadUtils.showSectionMenu(v, R.menu.channels_submenu, subMenuItemListener);
	}

	/**
	 * Opens the feed finder with the fixed code "GH" and an empty category, whatever mCode holds.
	 */
	private void launchFeedFinder() {
		Bundle args = new Bundle();
		args.putString("code", "GH");
		args.putString("category", "");
		Intent i = new Intent();
		i.setClass(getActivity(), FeedSelectionActivity.class);
		i.putExtras(args);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	}

	/**
	 * Settings are opened with the fixed code "GH" and the category "settings".
	 */
	private void launchSettings() {
		Bundle args = new Bundle();
		args.putString("feed_code", "GH");
		args.putString("feed_category", "settings");

		Intent i = new Intent();
		i.setClass(getActivity(), SettingsActivity.class);
		i.putExtras(args);
		startActivity(i);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Returns true so the popup treats the click as consumed after forwarding it.
	 */
	PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			onOptionsItemSelected(item);
			return true;
		}
	};

	/**
	 * Does nothing unless sectionMenuListener found a channel first. Mark read and mark unread
	 * change Settings and then refreshSection reloads that row's stored articles. Delete removes
	 * the channel from Settings and its entry from categoriesOnBoard.
	 */
	PopupMenu.OnMenuItemClickListener sectionMenuItemListener = new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (selectedSectionMenuFeed != null) {
				switch (item.getItemId()) {
				case R.id.sm_mark_as_read:
					mSettings.markAllAsRead(selectedSectionMenuFeed);
					refreshSection(selectedSectionMenuFeed.getName(), selectedSectionMenuFeed.getCategory());
					break;
				case R.id.sm_mark_as_unread:
					mSettings.markAllAsUnRead(selectedSectionMenuFeed);
					refreshSection(selectedSectionMenuFeed.getName(), selectedSectionMenuFeed.getCategory());
					break;
				case R.id.sm_share:
					mBoadUtils.shareGeneric(ChannelsFragment.this.getActivity(), selectedSectionMenuFeed.getUrl(),
							selectedSectionMenuFeed.getName(), getString(R.string.share_using_text));
					break;
				case R.id.sm_delete:
					mSettings.deleteCountry(selectedSectionMenuFeed);
					removeFeedListViewFromBoard(selectedSectionMenuFeed.getName());
					break;
				}
			}
			return true;
		}
	};

	/**
	 * Created on the thread that builds the fragment, so handleMessage runs on that looper. The
	 * kind of message comes from "MSG_ID" in the data bundle, and absent keys read as 0 for ints
	 * and null for strings.
	 */
	final Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			int msg_id = msg.getData().getInt("MSG_ID");
			String name = msg.getData().getString("feed_name");
			String url = msg.getData().getString("feed_url");
			String cat = msg.getData().getString("feed_category");
			String hash = msg.getData().getString("hash");
			int offset = msg.getData().getInt("feed_offset");
			String code = msg.getData().getString("code");
			String position = msg.getData().getString("feed_position");

			switch (msg_id) {
			case Messages.MSG_LAUNCH_FEED_CATEGORY:
				Log.d(TAG, "msgHandler: MSG_LAUNCH_FEED_CATEGORY");
				launchCategory();
				break;

			// MSG_ADD_NEW_FEED adds a new channel. It puts an empty entry at the front of the board, pushes the
			// list into the adapter, then starts the read. Requires name, url and category, and
			// that the channel is not already downloading.
			case Messages.MSG_ADD_NEW_FEED:
				if ((!ChannelInDownload.contains(name)) && (name != null) && url != null && cat != null) {
					Log.d(TAG, "msgHandler : MSG_ADD_NEW_FEED " + name);
					mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, name, cat, new ArrayList<HashMap<String, String>>());
					BaseAdapter ad = (BaseAdapter) mChannelsAdapter;
					((ChannelListAdapter) ad).setChannelsList(categoriesOnBoard);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// Passing this handler lets the task post its events (such as MSG_HIDE_FEED_LOADER) back to
						// msgHandler.
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
					}
					refreshBoard();
				}
				break;

			// MSG_READ_SINGLE_FEED reads a channel for the first time. Same as MSG_ADD_NEW_FEED, except the board adapter is
			// only refreshed, not given the list again.
			case Messages.MSG_READ_SINGLE_FEED:
				if ((!ChannelInDownload.contains(name)) && (name != null) && url != null && cat != null) {
					Log.d(TAG, "msgHandler : MSG_READ_SINGLE_FEED " + name);
					mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, name, cat, new ArrayList<HashMap<String, String>>());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
					}
					refreshBoard();
				}
				break;

			// MSG_UPDATE_SINGLE_FEED is an update read for a channel already on the board. Nothing is prepended, and
			// only the in-download check guards it.
			case Messages.MSG_UPDATE_SINGLE_FEED:
				if (!ChannelInDownload.contains(name)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SingleFeedReaderAsync(mCode, cat, url, name, hash, this).execute();
					}
				} else {
					Log.d(TAG, "msgHandler : MSG_UPDATE_SINGLE_FEED: Skip: " + name);
				}
				break;

			// Posted by SingleFeedReaderAsync when its read ends.
			case Messages.MSG_HIDE_FEED_LOADER:
				if (name != null) {
					mBoadUtils.hideSectionProgressBar(feedSectionViewList.get(name), name);
				}
				break;

			case Messages.MSG_REMOVE_FROM_LIST:
				if (name != null) {
					removeFeedListViewFromBoard(name, true);
				}
				break;

			// MSG_LIST_AT_END loads the next page of a channel. Code and category must be non-empty. The
			// bundle's offset arrives as the task's position, while the real offset is taken from
			// the adapter.
			case Messages.MSG_LIST_AT_END:
				if (code != null && cat != null && name != null && (!code.isEmpty()) && (!cat.isEmpty())) {
					// Runs on AsyncTask's default executor, unlike the single-feed reads, which
					// use the thread pool on newer systems.
					new AppendFeedListAsync(code, cat, name, offset).execute();
				}
				break;

			case Messages.MSG_SHOW_FEED_EMPTY:
				showEmptyView();
				break;

			case Messages.MSG_GET_NEXT_HOME_CANDIDATE:
				getHomeNextCandidate(name, cat);
				break;

			// Same effect as MSG_LAUNCH_FEED_CATEGORY.
			case Messages.MSG_REFRESH_LIST_INITIAL:
				Log.d(TAG, "MSG_REFRESH_LIST_INITIAL");
				launchCategory();
				break;

			// Refreshes the rows that already exist from Settings, without rebuilding the board
			// adapter.
			case Messages.MSG_REFRESH_LIST:
				Log.d(TAG, "MSG_REFRESH_LIST");
				refreshLocaleChannels();
				break;

			// MSG_SHOW_AS_READ marks an item read. feed_position is a string parsed as an int, so a missing or
			// non-numeric value throws NumberFormatException.
			case Messages.MSG_SHOW_AS_READ:
				updateReadFeedInSection(name, position);
				break;

			case Messages.MSG_SHOW_SECTION_MENU:
				break;

			case Messages.MSG_LOAD_LOCAL_GROUP:
				Log.d(TAG, "msgHandler: MSG_LOAD_LOCAL_GROUP");
				loadLocaleChannels();
				break;

			// Target of launchCategory; the database load runs in CategoryLauncherAsync.
			case Messages.MSG_LAUNCH_CATEGORY:
				Log.d(TAG, "msgHandler: MSG_LAUNCH_CATEGORY");
				new CategoryLauncherAsync().execute();
				break;

			case Messages.MSG_LAUNCH_HEADER_FEED:
				loadHeaderFeeds();
				break;
			}
		}
	};

	/**
	 * The flag is not read; after a null check this does the same as the one-argument overload.
	 */
	void removeFeedListViewFromBoard(String channelName, boolean force) {
		if (channelName != null) {
			removeFeedListViewFromBoard(channelName);
		}
	}

	/**
	 * The empty background task makes the message go out from onPostExecute, on the UI thread, and
	 * only while the fragment is still added.
	 */
	public void sendInitSignal() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (isAdded()) {
					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_LAUNCH_FEED_CATEGORY);
					msg.setData(b);
					msgHandler.sendMessage(msg);
				}
			}

		}.execute(null, null, null);
	}

	/**
	 * Fetches two headline entries for mCode and mCategory off the UI thread, the boolean argument
	 * telling them apart, and creates mImageLoader there so loadFeedInHeaderCell can load
	 * favicons. The header shows only when both entries are non-empty; otherwise both header views
	 * and both cells are hidden.
	 */
	private void loadHeaderFeeds() {
		new AsyncTask<Void, Void, Void>() {

			HashMap<String, String> headline_data_1 = null;
			HashMap<String, String> headline_data_2 = null;

			@Override
			protected Void doInBackground(Void... params) {
				mImageLoader = new ImageLoader(mContext);
				headline_data_1 = mBoadUtils.getHeadlineFeed(mCode, mCategory, null, true);
				headline_data_2 = mBoadUtils.getHeadlineFeed(mCode, mCategory, null, false);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				final View left_view = headerView.findViewById(R.id.headline_left);
				final View right_view = headerView.findViewById(R.id.headline_right);

				if (headline_data_1 != null && (!headline_data_1.isEmpty()) && headline_data_2 != null
						&& (!headline_data_2.isEmpty())) {
					loadFeedInHeaderCell(left_view, headline_data_1);
					loadFeedInHeaderCell(right_view, headline_data_2);

					left_view.setVisibility(View.VISIBLE);
					right_view.setVisibility(View.VISIBLE);
				} else {
					headerViewRoot.setVisibility(View.GONE);
					headerView.setVisibility(View.GONE);
					left_view.setVisibility(View.GONE);
					right_view.setVisibility(View.GONE);
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Reads the keys "image" (a local file path), "name", "link", "pubdate", "title" and
	 * "description" from the entry. decodeFile gives null when the image cannot be decoded, and
	 * that switches the cell to a text-only layout.
	 */
	public void loadFeedInHeaderCell(View root, final HashMap<String, String> feed) {
		if (root != null && !feed.isEmpty()) {
			ImageButton imageBt = (ImageButton) root.findViewById(R.id.headline_image);
			final TextView headline_text = (TextView) root.findViewById(R.id.headline_title);
			final TextView date_text = (TextView) root.findViewById(R.id.date);
			ImageView fav_icon = (ImageView) root.findViewById(R.id.favIcon);
			final String hl_img = feed.get("image");
			final String name = feed.get("name");
			final String link = feed.get("link");
			Bitmap bmp = BitmapFactory.decodeFile(hl_img);

			if (bmp != null) {
				imageBt.setImageBitmap(bmp);
				imageBt.setVisibility(View.VISIBLE);
			}
			PrettyTime ptime = new PrettyTime();

			String pubDate = feed.get("pubdate");
			// When DateParser cannot parse the date it returns null and the raw string is shown;
			// otherwise PrettyTime turns it into relative text.
			if (pubDate != null && (!pubDate.isEmpty())) {
				Date odate = DateParser.parseDate(pubDate);
				String newtime = pubDate;
				if (odate != null) {
					newtime = ptime.format(odate);
				}

				date_text.setText(newtime);
				date_text.setTypeface(tf);
			}

			if (link != null && (!link.isEmpty())) {
				if (fav_icon != null) {
					String tag = Utils.getFaviconUrlHash(link);
					fav_icon.setTag(tag);
					mImageLoader.DisplayFavicon(Utils.getFaviconUrl(link), fav_icon, tag);
				}
			}

			// Tapping the image opens FeedActivity on this single entry at position 0.
			imageBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("code", mCode);
					b.putString("category", mCategory);
					b.putString("name", name);
					b.putSerializable("feed_entry", feed);
					b.putInt("position", 0);

					Intent i = new Intent();
					i.setClass(getActivity(), FeedActivity.class);
					i.putExtras(b);
					startActivity(i);
				}
			});

			headline_text.setTypeface(tf_bold);

			// Text-only layout: gray background, white text area, dark text, and up to ten lines
			// so the description fills the space of the image.
			if (bmp == null) {
				RelativeLayout content = (RelativeLayout) root.findViewById(R.id.context);
				RelativeLayout source_content = (RelativeLayout) root.findViewById(R.id.source_content);
				content.setBackgroundColor(Color.parseColor("#f4f4f4"));
				source_content.setBackgroundColor(Color.WHITE);
				content.setGravity(Gravity.TOP);

				View sep = root.findViewById(R.id.separator);
				sep.setVisibility(View.VISIBLE);

				imageBt.setVisibility(View.GONE);
				headline_text.setTextColor(Color.parseColor("#000000"));
				headline_text.setBackgroundColor(Color.WHITE);
				date_text.setTextColor(Color.parseColor("#6a6a6a"));
				headline_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				headline_text.setLines(10);
				headline_text.setMaxLines(10);
			}

			String title = feed.get("title");
			String desc = feed.get("description");

			if (desc == null) {
				desc = "";
			}

			// Html.fromHtml turns the two br tags into line breaks. The bold and size spans then
			// cover the first title.length() characters; for the title "Rain" the text is "Rain."
			// followed by two newlines and the description, and spans 0 to 4 cover "Rain".
			String hl_text = "<b>" + title + "</b>.<br><br>" + desc;
			headline_text.setText(Html.fromHtml(hl_text));

			SpannableString spannablecontent = new SpannableString(headline_text.getText());
			spannablecontent.setSpan(new StyleSpan(tf_bold.getStyle()), 0, title.length(), 0);
			spannablecontent.setSpan(new RelativeSizeSpan(1.1f), 0, title.length(), 0);

			headline_text.setText(spannablecontent);
		}
	}

	/**
	 * Front of the queue, so the category load runs before messages that are already pending.
	 */
	public void launchCategory() {
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID", Messages.MSG_LAUNCH_CATEGORY);
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);
	}

	/**
	 * Also sent to the front of the queue; CategoryLauncherAsync calls this once the board adapter
	 * exists.
	 */
	public void launchFeedHeader() {
		Message msg = msgHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("MSG_ID", Messages.MSG_LAUNCH_HEADER_FEED);
		msg.setData(b);
		msgHandler.sendMessageAtFrontOfQueue(msg);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden) {
			Log.d(TAG, "onResume: " + mCode);
			mSettings = new Settings(getActivity());

			// The flag is cleared before the reload, so one request causes one reload.
			// A board not loaded yet (first install: the flag defaults to true) keeps it for later.
			if (mChannelsAdapter != null && mSettings.shouldReloadFeedBoard()) {
				mSettings.setReloadFeedBoard(false);
				clearFeedBord();
				loadFeedSectionOnRootLayout();
			}
		}
	}

	/**
	 * Evaluated at construction from the initial mCode and mCategory, so it is "GH_news" and does
	 * not follow arguments or saved state; only the constructor's log line reads it.
	 */
	private String feed_key = mCode + "_" + mCategory;

	@Override
	public void onHiddenChanged(boolean hidden) {

		super.onHiddenChanged(hidden);
		Log.d(TAG, "onHiddenChanged hidden:" + hidden);
		isHidden = hidden;
	}

	/**
	 * An empty or null group list is not saved, so a restore sees null and CategoryLauncherAsync
	 * loads it again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (localeFeedGroups != null && (!localeFeedGroups.isEmpty())) {
			outState.putSerializable("localeFeedGroups", localeFeedGroups);
		}
		outState.putString("feed_code", mCode);
		outState.putString("feed_category", mCategory);
		outState.putString("feed_name", mName);
	}

	/**
	 * Copies the group entries (the same map objects) into a new list and builds a new board
	 * adapter on every call. getChannelListAdapter also installs the scroll listener on mListView.
	 */
	private void loadLocaleChannels() {
		// An empty category gets an empty board too, so a channel added to it later has its row.
		categoriesOnBoard = new ArrayList<HashMap<String, Object>>();
		if (localeFeedGroups != null) {

			Log.d(TAG, "loadLocaleChannels: addFeedListToBoard PRE");

			for (HashMap<String, Object> entry : localeFeedGroups) {
				categoriesOnBoard.add(entry);
			}
		}
		mChannelsAdapter = getChannelListAdapter(mListView, categoriesOnBoard);
		Log.d(TAG, " mChannelsAdapter " + mChannelsAdapter);
		mListView.setAdapter(mChannelsAdapter);
	}

	/**
	 * Re-reads the groups, empty ones included, and for each group with articles whose row already
	 * exists in boardListView swaps that row adapter's data. The inner pass is repeated once for
	 * each active category.
	 */
	private void refreshLocaleChannels() {
		localeFeedGroups = mSettings.getHomeFeedGroupWithEmpty(mCode);
		if (localeFeedGroups != null && (!localeFeedGroups.isEmpty())) {
			categoriesOnBoard = new ArrayList<HashMap<String, Object>>();
			ArrayList<String> active_categorry = mSettings.getCountryActiveCategories(mCode);

			Log.d(TAG, "loadLocaleFeedGroups: addFeedListToBoard PRE");

			for (String s : active_categorry) {
				for (HashMap<String, Object> entry : localeFeedGroups) {

					String name = (String) entry.get("name");
					String cat = (String) entry.get("category");
					ArrayList<HashMap<String, String>> feeds = (ArrayList<HashMap<String, String>>) entry
							.get("feeds");

					if (!feeds.isEmpty()) {
						// only channels already shown in the list view
						if (boardListView.containsKey(name)) {
							RelativeLayout listContainer = boardListView.get(name);
							if (listContainer != null) {
								HorizontalListView listview = getListContainerHolder(
										listContainer).listview;
								((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).setData(feeds);
								((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).notifyDataSetChanged();
								listview.invalidate();
							}
						}
					}
				}
			}
			updateChannelInSections();
		}
	}

	/**
	 * Notifies every row adapter in boardListView and redraws its list.
	 */
	private void updateChannelInSections() {
		for (Map.Entry<String, RelativeLayout> entry : this.boardListView.entrySet()) {
			RelativeLayout listContainer = entry.getValue();
			if (listContainer != null && getListContainerHolder(listContainer).listview != null) {
				((BaseAdapter) getListContainerHolder(listContainer).listview.
						getAdapter()).notifyDataSetChanged();
				getListContainerHolder(listContainer).listview.invalidate();
			}
		}
	}

	/**
	 * Null when no row exists for the channel; otherwise the row's adapter cast to
	 * ChannelsListAdapter.
	 */
	FeedBoardUtils.ChannelsListAdapter getChannelAdapter(String channelName) {
		if (!boardListView.containsKey(channelName)) {
			return null;
		}
		RelativeLayout listContainer = boardListView.get(channelName);
		HorizontalListView listview = getListContainerHolder(listContainer).listview;
		return (FeedBoardUtils.ChannelsListAdapter) listview.getAdapter();
	}

	RelativeLayout ChannelContainer(String channelName) {
		if (!boardListView.containsKey(channelName))
			return null;
		return boardListView.get(channelName);
	}

	HorizontalListView getChannelListView(String channelName) {
		if (!boardListView.containsKey(channelName)) {
			return null;
		}
		RelativeLayout listContainer = boardListView.get(channelName);
		HorizontalListView listview = getListContainerHolder(listContainer).listview;
		return listview;
	}

	/**
	 * Stores the new articles under "feeds" in the board entry with a matching name, or prepends a
	 * new entry when none matches. A null or empty list changes nothing.
	 */
	private void updateLocaleChannels(String channelName, String category,
			ArrayList<HashMap<String, String>> feeds) {

		if (feeds != null && !feeds.isEmpty()) {

			int index = -1;

			for (HashMap<String, Object> channel : categoriesOnBoard) {
				if (channel.get("name").equals(channelName)) {
					index = categoriesOnBoard.indexOf(channel);
					channel.put("feeds", feeds);
				}
			}

			if (index == -1) {
				mBoadUtils.prependToChannelOnBoard(categoriesOnBoard, channelName, category, feeds);
			}
		}

	}

	/**
	 * The adapter receives this fragment, which is its FeedBoard.
	 */
	public BaseAdapter getChannelListAdapter(ListView lv, ArrayList<HashMap<String, Object>> cList) {
		if (lv != null)
			lv.setOnScrollListener(listScrollListener);
		return new ChannelListAdapter(mContext, cList, this);
	}

	private void refreshBoard() {
		// Requires mChannelsAdapter, which loadLocaleChannels sets.
		mChannelsAdapter.notifyDataSetChanged();
		mListView.invalidate();
	}

	/**
	 * Queues update reads for every home channel that is due, then reloads the sections from
	 * Settings.
	 */
	public void doUpdate() {
		new feedReaderAsync(true).execute();
	}

	/**
	 * A channel with no container gets one with the list hidden and the spinner shown; if the list
	 * is empty it stays that way and the method returns. Otherwise the row gets a new adapter for
	 * the list, its loaders are hidden and the counter in its section header is set to the list
	 * size.
	 */
	void updateNumberOfFeedSections(ArrayList<HashMap<String, String>> feedList, String channelName,
			String category, boolean empty) {
		if (feedList != null) {
			if (channelName != null && category != null && (!channelName.isEmpty())) {

				if (!boardListView.containsKey(channelName)) {
					RelativeLayout listContainer = createListContainer(channelName);
					getListContainerHolder(listContainer).listview.setVisibility(View.GONE);
					getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);
					boardListView.put(channelName, listContainer);

					if (feedList.isEmpty()) {
						refreshBoard();
						return;
					}
				}

				RelativeLayout listContainer = boardListView.get(channelName);

				getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
				getListContainerHolder(listContainer).textMsg.setVisibility(View.GONE);

				HorizontalListView listview = getListContainerHolder(listContainer).listview;
				BaseAdapter feedListAdapter = mBoadUtils.getChannelsAdapter(feedList);
				((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).setName(channelName);

				ListItemClickListener onItemClickListener = 
						new ListItemClickListener(mCode, category);

				listview.setAdapter(feedListAdapter);
				listview.setVisibility(View.VISIBLE);
				listview.setName(channelName);
				listview.setCode(mCode);
				listview.setCategory(category);
				listview.setOnTouchListener(otL);
				listview.setTag("data_view_" + channelName);
				listview.setOnItemClickListener(onItemClickListener);
				feedListAdapter.notifyDataSetChanged();

				mBoadUtils.hideSectionProgressBar(feedSectionViewList.get(channelName), channelName);
				mBoadUtils.hideFeedListLoadingView(feedSectionViewList.get(channelName));
				LinearLayout container_layout = feedSectionViewList.get(channelName);
				if (container_layout != null)
					mBoadUtils.setFeedSectionFeedCounter(container_layout, channelName,
							category, feedList.size());

				refreshBoard();
			}
		}
	}

	/**
	 * Precondition: a container for channelName exists in boardListView. The result is true only
	 * when the row has an adapter holding zero items; with no adapter it is false.
	 */
	boolean isFeedSectionEmpty(String channelName) {
		RelativeLayout listContainer = boardListView.get(channelName);
		HorizontalListView listview = getListContainerHolder(listContainer).listview;
		BaseAdapter feedListAdapter = (BaseAdapter) listview.getAdapter();
		if (feedListAdapter != null && ((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).getCount() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * doInBackground only posts read messages to msgHandler; onPostExecute reloads the board
	 * sections from Settings if the fragment is still added.
	 */
	private class feedReaderAsync extends AsyncTask<String, Integer, Integer> {
		boolean mUpdate = false;

		public feedReaderAsync(boolean update) {
			mUpdate = update;
		}

		public feedReaderAsync() {
			mUpdate = false;
		}

		protected Integer doInBackground(String... urls) {
			launchFeedLecture(mUpdate);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (isAdded()) {
				loadFeedSectionOnRootLayout();
			}
		}
	}

	/**
	 * Marks the item read in the board data and in the row adapter. position arrives as a string
	 * and is parsed first, and an adapter of another type is skipped through the caught
	 * ClassCastException.
	 */
	private void updateReadFeedInSection(String channelName, String position) {
		int int_pos = Integer.parseInt(position);
		mBoadUtils.markFeedAsRead(categoriesOnBoard, channelName, int_pos);
		RelativeLayout listContainer = boardListView.get(channelName);
		if (listContainer != null && getListContainerHolder(listContainer).listview != null) {
			try {
				((FeedBoardUtils.ChannelsListAdapter) getListContainerHolder(listContainer).listview
						.getAdapter()).markAsRead(int_pos);
				((BaseAdapter) getListContainerHolder(listContainer).listview.getAdapter()).notifyDataSetChanged();
			} catch (ClassCastException e) {
			}
			getListContainerHolder(listContainer).listview.invalidate();
		}
	}

	/**
	 * Replaces the row adapter's data with the given list, which AppendFeedListAsync passes as the
	 * old items plus the new page. Nothing happens when the channel has no row.
	 */
	void appendFeedListViewOnBoard(ArrayList<HashMap<String, String>> feedList,
			String channelName, String category, int position) {
		if (feedList != null) {
			if (channelName != null && category != null && (!channelName.isEmpty())) {
				FeedBoardUtils.ChannelsListAdapter ad = getChannelAdapter(channelName);
				if (ad != null) {
					ad.setData(feedList);
					ad.notifyDataSetChanged();
					if (getChannelListView(channelName) != null) {
						getChannelListView(channelName).invalidate();
					}
				}
			}
		}
	}

	/**
	 * Reloads every stored article of the channel into its existing row and makes the section
	 * visible. When a row exists, feedSectionViewList must also hold an entry for the channel.
	 */
	public void refreshSection(String channelName, String category) {
		if (channelName != null && category != null) {
			ArrayList<HashMap<String, String>> articles = 
					mSettings.getAllFeedGroup(mCode, category,
							channelName);

			if (boardListView.containsKey(channelName)) {
				feedSectionViewList.get(channelName).setVisibility(View.VISIBLE);
				RelativeLayout listContainer = boardListView.get(channelName);
				HorizontalListView listview = getListContainerHolder(listContainer).listview;
				((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).setData(articles);
				((FeedBoardUtils.ChannelsListAdapter) listview.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Linear scan that returns the first entry whose "name" equals channelName; every entry must
	 * have a "name".
	 */
	public HashMap<String, Object> findChannelOnboard(ArrayList<HashMap<String, Object>> boardChannels,
			String channelName) {
		if (channelName != null && boardChannels != null) {
			for (HashMap<String, Object> channel : boardChannels) {
				if (channel.get("name").equals(channelName)) {
					return channel;
				}
			}
		}
		return null;
	}

	/**
	 * Removes the entry only from categoriesOnBoard and refreshes the board; the maps of
	 * containers keep their entry for the channel.
	 */
	void removeFeedListViewFromBoard(String channelName) {
		if (channelName != null) {
			HashMap<String, Object> f = mBoadUtils.findChannelOnboard(categoriesOnBoard, channelName);
			if (f != null) {
				categoriesOnBoard.remove(f);
			}
			refreshBoard();
		}
	}

	private void hideLoadingView() {
		hideEmptyView();
		loadingView.setVisibility(View.GONE);
	}

	private void showLoadingView() {
		hideEmptyView();
		loadingView.setVisibility(View.VISIBLE);
	}

	private void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * The loading view is hidden first, so it and the empty view are never visible together.
	 */
	private void showEmptyView() {
		hideLoadingView();
		emptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires categoriesOnBoard and mChannelsAdapter, both set by loadLocaleChannels; onResume
	 * checks for the adapter before calling this. The same list object is refilled and handed to
	 * the adapter again.
	 */
	private void loadFeedSectionOnRootLayout() {
		localeFeedGroups = mSettings.getChannelsFromCategory(mCode, mCategory);

		categoriesOnBoard.clear();

		Log.d(TAG, "loadLocaleChannels: addFeedListToBoard PRE");

		for (HashMap<String, Object> entry : localeFeedGroups) {
			categoriesOnBoard.add(entry);
		}

		ChannelListAdapter ad = (ChannelListAdapter) mChannelsAdapter;
		ad.setChannelsList(categoriesOnBoard);

		refreshBoard();
	}

	/**
	 * Separators change only when rows are rebound, which the notify below causes.
	 */
	private void toggleSectionSeparators() {
		hideSeparator = !hideSeparator;
		mChannelsAdapter.notifyDataSetChanged();
		mListView.invalidate();
	}

	/**
	 * Loads the channel groups and channels in the background unless localeFeedGroups already
	 * holds entries, then builds the board and requests the header headlines on the UI thread.
	 */
	private class CategoryLauncherAsync extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... urls) {
			if (localeFeedGroups == null || (localeFeedGroups != null && localeFeedGroups.isEmpty())) {
				try {
					// Waits on the main activity's media database before reading Settings; an
					// interrupt is ignored and the load goes ahead.
					MainActivity.instance.getMediaDB();
				} catch (InterruptedException e) {
				}
				if (localeFeedGroups == null || (localeFeedGroups != null && localeFeedGroups.isEmpty())) {
					localeFeedGroups = mSettings.getChannelsFromCategory(mCode, mCategory);
					channelsList = mSettings.getChannels(mCode);
				}
			}

			return 0;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Integer result) {
			if (isAdded()) {
				loadLocaleChannels();
				launchFeedHeader();
			}
		}
	}

	private void clearFeedBord() {
	}

	/**
	 * Runs on a background thread from feedReaderAsync. For each home channel that
	 * Utils.shouldUpdateChannel accepts, it records the position and posts a read message. The
	 * return value counts every listed channel, skipped ones included: with 5 channels of which 2
	 * are due it posts 2 messages and returns 5. It returns 0 when Settings gives null.
	 */
	public int launchFeedLecture(boolean update) {
		mArticlesList = new ArrayList<HashMap<String, String>>();
		mFeedList = mBoadUtils.getHomeBoardFeed(mCode);

		if (mFeedList == null) {
			return 0;
		} else {

			int count = mFeedList.size();

			if (!mFeedList.isEmpty()) {
				for (HashMap<String, Object> e : mFeedList) {
					String url = (String) e.get("url");
					String name = (String) e.get("name");
					String cat = ((String) e.get("category")).toLowerCase();
					String hash = (String) e.get("hash");
					Date date = (Date) e.get("lastUpdate");

					if (!(Utils.shouldUpdateChannel(date))) {
						Log.d(TAG, "launchFeedLecture skip " + name + " Last update: "
								+ (date != null ? date.toString() : date));
						continue;
					} else {
						mSettings.pushFeedPosition(mCode, name, cat);
						Log.d(TAG, "launchFeedLecture read " + name);
						Message msg = msgHandler.obtainMessage();
						Bundle b = new Bundle();
						int msg_id = Messages.MSG_READ_SINGLE_FEED;

						// An update sends MSG_UPDATE_SINGLE_FEED, which skips prepending an empty entry and
						// refreshing the board.
						if (update) {
							msg_id = Messages.MSG_UPDATE_SINGLE_FEED;
						}

						b.putInt("MSG_ID", msg_id);
						b.putString("feed_name", name);
						b.putString("feed_url", url);
						b.putString("feed_category", cat);
						b.putString("hash", hash);
						msg.setData(b);
						// A channel with no stored articles has the "MSG_ID" in its bundle
						// replaced with MSG_ADD_EMPTY_SECTION.
						if (mSettings.isFeedListEmpty(mCode, cat, name)) {
							b.putInt("MSG_ID", Messages.MSG_ADD_EMPTY_SECTION);
						}
						msgHandler.sendMessage(msg);
					}
				}
			} else {
				// An empty home board posts MSG_SHOW_FEED_EMPTY at the front of the queue.
				Message msg = msgHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("MSG_ID", Messages.MSG_SHOW_FEED_EMPTY);
				msg.setData(b);
				msgHandler.sendMessageAtFrontOfQueue(msg);
			}

			return count;
		}
	}

	/**
	 * Runs in the background from ReaderStreamAsync. It looks up one channel's entry (URL under
	 * "feedUrl") and posts MSG_READ_SINGLE_FEED, or MSG_SHOW_FEED_EMPTY when the entry is empty,
	 * and always returns 0.
	 */
	public int launchSingleStreamLecture(String category, String stream_name) {

		Log.d(TAG, "launchFeedLecture ");
		mFeedReader = new FeedReader(getActivity());
		HashMap<String, String> entry = null;
		mArticlesList = new ArrayList<HashMap<String, String>>();
		entry = mBoadUtils.getFeedChannels(mCode, category, stream_name);

		if (!entry.isEmpty()) {
			String url = entry.get("feedUrl");
			String name = entry.get("name");
			String cat = entry.get("category").toLowerCase();
			String hash = entry.get("hash");

			mSettings.pushFeedPosition(mCode, name, cat);
			Log.d(TAG, "launchFeedLecture read " + url);
			Message msg = msgHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", Messages.MSG_READ_SINGLE_FEED);
			b.putString("feed_name", name);
			b.putString("feed_url", url);
			b.putString("feed_category", cat);
			b.putString("hash", hash);
			msg.setData(b);
			msgHandler.sendMessage(msg);
		} else {
			Message msg = msgHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", Messages.MSG_SHOW_FEED_EMPTY);
			msg.setData(b);
			msgHandler.sendMessage(msg);

		}
		return 0;
	}

	String getFeedCode() {
		return mCode;
	}

	String getFeedCategory() {
		return mCategory;
	}

	/**
	 * Hides the spinner and shows msg in the row. Setting updateFailed also stops the idle-scroll
	 * handler from notifying the board adapter for this row.
	 */
	public void showEmptyChannelListOnBoard(String channelName, String msg) {
		RelativeLayout listContainer = boardListView.get(channelName);
		if (listContainer != null) {
			getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
			getListContainerHolder(listContainer).textMsg.setText(msg);
			getListContainerHolder(listContainer).textMsg.setVisibility(View.VISIBLE);
			getListContainerHolder(listContainer).updateFailed = true;
		}
	}

	/**
	 * Same effect as showEmptyChannelListOnBoard; used when a read leaves the row empty.
	 */
	public void showChannelLoadingError(String channelName, String msg) {
		RelativeLayout listContainer = boardListView.get(channelName);
		if (listContainer != null) {
			getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
			getListContainerHolder(listContainer).textMsg.setText(msg);
			getListContainerHolder(listContainer).textMsg.setVisibility(View.VISIBLE);
			getListContainerHolder(listContainer).updateFailed = true;
		}
	}

	private void getHomeNextCandidate(String name, String category) {
	}

	/**
	 * Tracks isScrolling. When scrolling stops it walks the visible rows, which must carry a
	 * ChannelHolder tag or none, and notifies the board adapter for each row whose container has
	 * not failed, so bindings skipped during the scroll can run.
	 */
	AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView listView, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				isScrolling = false;
				ChannelHolder h;
				RelativeLayout rl;
				int count = listView.getChildCount();
				for (int i = 0; i < count; i++) {
					View ch = listView.getChildAt(i);
					h = (ChannelHolder) ch.getTag();
					if (h != null) {
						rl = h.listviewContainer;
						if (rl != null) {
							boolean updateFailed = getListContainerHolder(rl).updateFailed;
							if (!updateFailed) {
								mChannelsAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				isScrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				isScrolling = true;
				break;
			}
			return;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Lets other parts of the board, such as the horizontal lists that get it through
	 * setAtHandler, post messages to this fragment.
	 */
	@Override
	public Handler getHandler() {
		return msgHandler;
	}

	@Override
	public void setCategory(String category) {
	}

	@Override
	public void setCode(String code) {
	}

	/**
	 * Reads one channel through launchSingleStreamLecture in the background; that method posts a
	 * MSG_READ_SINGLE_FEED message for the real read.
	 */
	private class ReaderStreamAsync extends AsyncTask<String, Integer, Integer> {

		String mName = null;
		String mCat = null;

		public ReaderStreamAsync(String category, String name) {
			mName = name;
			mCat = category;
		}

		@Override
		protected Integer doInBackground(String... urls) {
			launchSingleStreamLecture(mCat, mName);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (!isAdded()) {
			}
		}
	}

	/**
	 * Expects the clicked view's tag to hold a channel name; it opens the section menu only if
	 * Settings knows that channel.
	 */
	View.OnClickListener sectionMenuListener = new View.OnClickListener() {
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if (tag != null) {
				selectedSectionMenuFeed = mSettings.getChannelByName(mCode, tag);
				if (selectedSectionMenuFeed != null) {
					mBoadUtils.showSectionMenu(v, R.menu.section_menu, sectionMenuItemListener);
				}
			}
		}
	};

	/**
	 * Posts an update read for the channel named by the view's tag; msgHandler drops it while that
	 * channel is in ChannelInDownload.
	 */
	View.OnClickListener updateListener = new View.OnClickListener() {
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if (tag != null) {
				CountryFeed cfeed = mSettings.getChannelByName(mCode, tag);
				if (cfeed != null) {
					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_UPDATE_SINGLE_FEED);
					b.putString("feed_name", cfeed.getName());
					b.putString("feed_url", cfeed.getUrl());
					b.putString("feed_category", cfeed.getCategory());
					b.putString("hash", cfeed.getHash());
					msg.setData(b);
					msgHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Tag of each channel container. updateFailed is set when an error or empty message is shown.
	 * isScrolling marks a row that was bound with an empty placeholder during a scroll, so the
	 * next bind outside a scroll rebuilds its adapter.
	 */
	public static class ChannelListHolder {
		public String name;
		HorizontalListView listview;
		boolean updateFailed;
		boolean isScrolling;
		ProgressBar progessBar;
		TextView textMsg;
		View separatorView;
	}

	/**
	 * Code and category are fixed when the listener is created. The clicked entry also gets the
	 * list's own name, code and category before FeedActivity opens with the position and the row's
	 * whole article list.
	 */
	private class ListItemClickListener implements AdapterView.OnItemClickListener {

		private String m_code;
		private String m_category;

		public ListItemClickListener(String code, String category) {
			m_code = code;
			m_category = category;
		}

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Log.v("onClick", "CLICK ");

			HorizontalListView me = (HorizontalListView) parent;
			HashMap<String, String> entry = null;
			try {
				entry = ((FeedBoardUtils.ChannelsListAdapter) me.getAdapter())
						.getFeed(position);
			} catch (ClassCastException e) {
				Log.v("onClick", "Exception " + e);
				return;
			}
			FeedBoardUtils.ChannelsListAdapter adapter = (FeedBoardUtils.ChannelsListAdapter) me.getAdapter();
			ArrayList<HashMap<String, String>> feedList = adapter.getFeedist();

			lastAdapter = (BaseAdapter) me.getAdapter();
			// The item is marked read in the adapter before the activity starts.
			adapter.markAsRead(position);

			if (entry != null) {
				String name = me.getName();
				String code = me.getCode();
				String category = me.getCategory();

				entry.put("code", code);
				entry.put("name", name);
				entry.put("category", category);

				Bundle b = new Bundle();
				b.putString("code", m_code);
				b.putString("category", m_category);
				b.putInt("position", position);
				b.putSerializable("feed_entry", entry);
				b.putSerializable("feed_list", feedList);

				Intent i = new Intent();
				i.setClass(getActivity(), FeedActivity.class);
				i.putExtras(b);
				startActivity(i);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}
	}

	/**
	 * Its own mCode, mCategory and mName hide the fragment's fields of the same name. status
	 * receives a numeric result from FeedReader.read, and onPostExecute treats 400 or more as a
	 * connection error.
	 */
	private class SingleFeedReaderAsync extends AsyncTask<String, Integer, Integer> {
		String mUrl = null;
		String mName = null;
		String mCode = null;
		String mHash = null;
		String mCategory = null;
		Handler mHandler = null;

		boolean feed_added = false;
		boolean ignoreDb = false;

		ArrayList<HashMap<String, String>> articles = null;
		MutableInt status;
		FeedReader feedReader;
		CountryFeed mChannel;

		public SingleFeedReaderAsync(String code, String cat, String url, String name, String hash, Handler handler) {
			mCode = code;
			mCategory = cat;
			mUrl = url;
			mName = name;
			mHash = hash;
			mHandler = handler;
			ignoreDb = false;
			status = new MutableInt(0);
			feedReader = new FeedReader(getActivity());
			mChannel = new CountryFeed(mCode, mCategory);
			mChannel.setUrl(mUrl);
			mChannel.setName(mName);
		}

		@Override
		protected void onPreExecute() {
			mBoadUtils.showSectionProgressBar(feedSectionViewList.get(mName), mName);
			// The channel name stays in the static ChannelInDownload list while the read runs.
			// It is added here, on the UI thread, before msgHandler can see a second read request
			// for the same channel, and removed in onPostExecute.
			ChannelInDownload.add(mName);
		}

		@Override
		protected Integer doInBackground(String... urls) {

			// A missing URL ends the read with no articles, which onPostExecute treats like an
			// empty result.
			if (mUrl == null || mUrl.isEmpty()) {
				return 0;
			}

			articles = feedReader.read(mUrl, mName, null, mHash, status);

			if (articles != null && (!articles.isEmpty())) {
				if (ignoreDb) {
					feed_added = true;
					return 0;
				}

				// Merges fetched articles into the stored ones. The fetched list is reversed, and
				// each entry not already stored (compared as whole maps) is appended and pushed:
				// fetched A, B, C with B stored becomes C, B, A and pushes C then A. feed_added
				// ends true once any entry was new.
				FeedArrayList<HashMap<String, String>> db_articles;
				db_articles = mSettings.getAllFeedGroup(mCode, mCategory, mName);

				if (db_articles != null && (!db_articles.isEmpty())) {
					Collections.reverse(articles);
					for (HashMap<String, String> entry : articles) {
						if (!db_articles.contains(entry)) {
							feed_added = db_articles.add(entry);
							long pos = mSettings.pushSingleFeed(mCode, mCategory, mName, entry);
							feed_added = (pos != 0);
							feed_added = true;
						}
					}
				} else {
					// Nothing stored yet, so the whole fetched list is saved at once.
					mSettings.pushFeedGroup(mCode, mCategory, mName, articles);
					feed_added = true;
				}

				// After a change the row shows the first page of stored articles, not the fetched
				// list, and channelsList is refreshed for the update checks in addFeedListToBoard.
				if (feed_added) {
					articles = mSettings.getFeedGroup(mCode, mCategory, mName, 0);
					channelsList = mSettings.getChannels(mCode);
				}

				// The last-update time is set whenever the fetch returned articles, even if none
				// were new.
				Date update = new Date();
				mSettings.setChannelLastUpdate(mChannel, update);
			}

			return 0;
		}

		/**
		 * Posts to the handler given at construction, which is msgHandler in every call here.
		 */
		private void notifyFeedEvent(int msg_id) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MSG_ID", msg_id);
			b.putString("feed_name", mName);
			b.putString("feed_category", mCategory);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Removed before the isAdded check, so a detached fragment still frees the channel for
			// later reads.
			ChannelsFragment.ChannelInDownload.remove(mName);
			if (isAdded()) {
				// hide the section progress bar
				notifyFeedEvent(Messages.MSG_HIDE_FEED_LOADER);
				// Precondition for the branches below: the channel has a container in
				// boardListView. With articles present or a non-empty board entry, new articles
				// update the board data and the row, while no change only hides the spinner.
				if ((articles != null && (!articles.isEmpty()))
						|| (!mBoadUtils.isCategoryOnBoardEmpty(categoriesOnBoard, mName))) {
					if (feed_added) {
						updateLocaleChannels(mName, mCategory, articles);

						mBoadUtils.hideEmptyFeedListViewOnBoard(feedSectionViewList.get(mName), mName);
						updateNumberOfFeedSections(articles, mName, mCategory, false);
					} else {
						mBoadUtils.hideEmptyFeedListViewOnBoard(feedSectionViewList.get(mName), mName);
						getListContainerHolder(ChannelsFragment.this.boardListView.get(mName)).progessBar.
							setVisibility(View.GONE);
					}
				} else {
					// No articles: an empty row shows "no feed found", or the connection error
					// when status is 400 or more, such as 404. A row that already shows items
					// keeps them.
					Log.d(TAG, "SingleFeedReaderAsync show empty Name: " + mName + " error: " + status.value);
					if (isFeedSectionEmpty(mName)) {
						String error = getActivity().getString(R.string.no_feed_found);
						if (status.value >= 400) {
							error = getActivity().getString(R.string.error_msg_concection_error);
						}
						showChannelLoadingError(mName, error);
					}
				}
			}
		}
	};

	@Override
	public boolean isChannelListScrolling() {
		return isScrolling;
	}

	@Override
	public String getCategory() {
		return mCategory;
	}

	/**
	 * Loads the next stored page for a row. The offset is the number of items the row shows now:
	 * with 20 shown, mOffset is 20, and a 10-item page makes the row show 30. With no adapter or
	 * an empty row mOffset stays 0 and nothing is loaded.
	 */
	private class AppendFeedListAsync extends AsyncTask<String, Integer, Integer> {
		String mName = null;
		String mCode = null;
		String mCategory = null;
		int mOffset = 0;
		int mPosition = 0;
		ArrayList<HashMap<String, String>> articles = null;
		ArrayList<HashMap<String, String>> articlesInList = null;

		public AppendFeedListAsync(String code, String cat, String name, int position) {
			mCode = code;
			mCategory = cat;
			mName = name;
			mPosition = position;
		}

		@Override
		protected void onPreExecute() {
			mBoadUtils.showSectionProgressBar(ChannelContainer(mName), mName);

			FeedBoardUtils.ChannelsListAdapter ad = getChannelAdapter(mName);

			if (ad != null) {
				articlesInList = ad.getFeedist();
				mOffset = articlesInList.size();
			}
		}

		@Override
		protected Integer doInBackground(String... urls) {
			// A zero offset leaves articles null, so onPostExecute changes nothing.
			if (mOffset != 0) {
				articles = mSettings.getFeedGroup(mCode, mCategory, mName, mOffset);
				if (articles != null && articles.size() > 0) {
					// The fetched page is appended to a copy of the adapter's list, and that
					// combined list is what onPostExecute passes to setData.
					ArrayList<HashMap<String, String>> all = new ArrayList<HashMap<String, String>>(articlesInList);
					all.addAll(articles);
					articles = all;
				} else {
					articles = null;
				}
			}
			return null;
		}

		/**
		 * The spinner is hidden even when no page was found.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (isAdded()) {
				mBoadUtils.hideSectionProgressBar(ChannelContainer(mName), mName);
				if (articles != null && !(articles.isEmpty())) {
					appendFeedListViewOnBoard(articles, mName, mCategory, mPosition);
				}
			}
		}
	}

	/**
	 * Inflates a channel container with no parent and tags it with a new holder; callers register
	 * it in boardListView.
	 */
	RelativeLayout createListContainer(String channelName) {
		RelativeLayout listContainer = (RelativeLayout) mInflater.inflate(R.layout.channel_view,
				null);

		ChannelListHolder listHolder = new ChannelListHolder();

		listHolder.name = channelName;
		listHolder.listview = (HorizontalListView) listContainer.findViewById(R.id.feed_listview);
		listHolder.progessBar = (ProgressBar) listContainer.findViewById(R.id.progressBar1);
		listHolder.textMsg = (TextView) listContainer.findViewById(R.id.textMsg);
		listHolder.updateFailed = false;
		listHolder.isScrolling = false;
		listContainer.setTag(listHolder);
		return listContainer;
	}

	/**
	 * Null for a null container or for a tag of another type, which is caught. Most callers use
	 * the result directly, so the container must come from createListContainer.
	 */
	ChannelListHolder getListContainerHolder(RelativeLayout listContainer) {
		ChannelListHolder holder = null;
		try {
			holder = listContainer == null ? null : 
				(ChannelListHolder) listContainer.getTag();
		} catch (ClassCastException e) {

		}
		return holder;
	}

	/**
	 * Binds a channel's articles into the row given by holder; returns null only when holder.root
	 * is null. A known channel reuses its container and rebuilds the adapter only if the row was
	 * last bound as a scrolling placeholder. A new channel gets a container, and during a scroll
	 * it gets an empty adapter and a spinner so the data is bound later. Both paths rebuild the
	 * separator with the list size and record the row root in feedSectionViewList.
	 */
	@Override
	public RelativeLayout addFeedListToBoard(ChannelHolder holder, ArrayList<HashMap<String, String>> feedList,
			String channelName, String category, boolean is_scrolling) {
		RelativeLayout listContainer = null;
		currentListCategory = category;
		HorizontalListView listview;
		BaseAdapter feedListAdapter;
		LinearLayout container_layout = holder.root;

		if (container_layout == null) {
			return null;
		}

		ListItemClickListener onItemClickListener = new ListItemClickListener(mCode, category);
		if (boardListView.containsKey(channelName)) { // already in the list view
			listContainer = boardListView.get(channelName);
			listview = getListContainerHolder(listContainer).listview;

			if (getListContainerHolder(listContainer).isScrolling && (!is_scrolling)) {
				getListContainerHolder(listContainer).isScrolling = false;
				feedListAdapter = mBoadUtils.getChannelsAdapter(feedList);
				listview.setAdapter(feedListAdapter);
				feedListAdapter.notifyDataSetChanged();
				listview.invalidate();

				// A rebuilt row with no articles starts a read; one with articles starts a read
				// only if Settings says the channel is due.
				if (feedList.isEmpty()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new ReaderStreamAsync(category, channelName)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new ReaderStreamAsync(category, channelName).execute();
					}
				} else {
					getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
					if (mSettings.shlouldUpdateChannel(mCode, category, channelName)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new ReaderStreamAsync(category, channelName)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new ReaderStreamAsync(category, channelName).execute();
						}
					}
				}
			}

			View separatorView = mBoadUtils.setChannelsSeparatorLayout(container_layout,
					channelName, category, feedList.size(), updateListener, sectionMenuListener);

			if (hideSeparator) {
				separatorView.setVisibility(View.GONE);
			} else {
				separatorView.setVisibility(View.VISIBLE);
			}
			getListContainerHolder(listContainer).separatorView = separatorView;
			feedSectionViewList.put(channelName, container_layout);

		} else {
			listContainer = createListContainer(channelName);
			listview = getListContainerHolder(listContainer).listview;
			// The list gets msgHandler, which is how it posts messages such as MSG_LIST_AT_END
			// back to this fragment.
			listview.setAtHandler(msgHandler);

			if (is_scrolling) {
				feedListAdapter = mBoadUtils.getChannelsAdapter(new ArrayList<HashMap<String, String>>(), mCode, category,
						channelName);
				getListContainerHolder(listContainer).isScrolling = true;
				getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);
			} else {
				feedListAdapter = mBoadUtils.getChannelsAdapter(feedList, mCode, category, channelName);

				// Only a non-empty list names the adapter and shows the list; an empty one keeps
				// the spinner and starts a read.
				if (!feedList.isEmpty()) {
					((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).setName(channelName);
					((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).setCode(mCode);
					((FeedBoardUtils.ChannelsListAdapter) feedListAdapter).setCategory(category);
					getListContainerHolder(listContainer).progessBar.setVisibility(View.GONE);
					getListContainerHolder(listContainer).textMsg.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
				} else {
					getListContainerHolder(listContainer).progessBar.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new ReaderStreamAsync(category, channelName)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new ReaderStreamAsync(category, channelName).execute();
					}
				}
			}
			listview.setName(channelName);
			listview.setCode(mCode);
			listview.setCategory(category);
			listview.setAdapter(feedListAdapter);
			listview.setOnTouchListener(otL);
			listview.setTag("data_view_" + channelName);
			listview.setOnItemClickListener(onItemClickListener);
			feedListAdapter.notifyDataSetChanged();

			listview.invalidate();
			View separatorView = mBoadUtils.setChannelsSeparatorLayout(container_layout,
					channelName, category, feedList.size(), updateListener, sectionMenuListener);

			if (hideSeparator) {
				separatorView.setVisibility(View.GONE);
			} else {
				separatorView.setVisibility(View.VISIBLE);
			}

			// The row root's tag is the channel name plus "_container_layout".
			container_layout.setTag(channelName + "_container_layout");
			getListContainerHolder(listContainer).separatorView = separatorView;

			HashMap<String, Object> orderEntry = new HashMap<String, Object>();
			orderEntry.put("name", channelName);
			orderEntry.put("pos", feedSectionViewList.size());
			feedSectionViewList.put(channelName, container_layout);
			boardListView.put(channelName, listContainer);

			// A newly created row also queues an update read (MSG_UPDATE_SINGLE_FEED) when the channel is due
			// according to channelsList.
			if (mSettings.shlouldUpdateChannelFromList(channelsList, channelName)) {
				CountryFeed cfeed = mSettings.getChannelByName(mCode, channelName);
				if (cfeed != null) {
					Message msg = msgHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("MSG_ID", Messages.MSG_UPDATE_SINGLE_FEED);
					b.putString("feed_name", cfeed.getName());
					b.putString("feed_url", cfeed.getUrl());
					b.putString("feed_category", cfeed.getCategory());
					b.putString("hash", cfeed.getHash());
					msg.setData(b);
					msgHandler.sendMessage(msg);
				}
			}
		}
		return listContainer;
	}

}
