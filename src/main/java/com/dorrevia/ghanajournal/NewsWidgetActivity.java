/*
 * Lets the user pick which category or channel a home-screen news widget shows, then pushes that
 * choice to the widgets and finishes. onCreate builds one flat list of category headers, each
 * followed by its channel names, and a row click stores either a category or a channel in
 * Settings. If a chosen channel has no stored articles, SingleFeedReaderAsync downloads it, saves
 * it and then closes the screen on success. The Set button, onPause, back and a successful
 * download all end in showAppWidget, which updates the widgets, returns RESULT_OK with the widget
 * id and finishes.
 */
package com.dorrevia.ghanajournal;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NewsWidgetActivity extends Activity {

	private static final String TAG = NewsWidgetActivity.class.getName();
	ListView mListView;
	int mAppWidgetId;
	FeedBoardUtils mBoadUtils;

	Settings mSettings = null;
	View mainView = null;
	/**
	 * Country code passed to every Settings query here; NewsWidgetIntentReceiver uses the same
	 * "GH" literal when paging.
	 */
	String mCode = "GH";

	Context mContext = null;

	private Typeface tf;
	private Typeface tf_bold;
	ArrayList<String> mCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result stays cancelled until showAppWidget replaces it, so the widget host sees a
        // cancelled configuration if the activity ends any other way.
        setResult(Activity.RESULT_CANCELED);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_news_widget);
        
        mSettings = new Settings(this);
        mBoadUtils = new FeedBoardUtils(this);
        
        mContext = this;
		mListView = (ListView) findViewById(R.id.listViewExp);
		//set fonts
		tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansLight.ttf");
		tf_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansBold.ttf");

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, mAppWidgetId keeps the int default of 0, and that value is what
        // updateAll and the result intent receive.
        if (extras != null) {
        	mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // mCategories must be filled before loadChannelsList, the click listener and the adapter,
        // because all three use it to tell header rows from channel rows.
        mCategories = mSettings.getCountryCategories(mCode);
       
		loadChannelsList();
		loadButton();

    }
    @Override
    protected void onPause() {
    	super.onPause();
    	// Any pause, such as switching to another app, commits the current selection, returns
    	// RESULT_OK and finishes the activity.
    	showAppWidget();
    }

	private void loadButton() {
		Button btnSetWidget = (Button)findViewById( R.id.btn_set_widget );
		View.OnClickListener setButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) { showAppWidget(); }
		};
		btnSetWidget.setOnClickListener(setButtonListener);
	}
	public void loadChannelsList() {

		Log.d(TAG, "getCountryFeedWithsection:");
		// Example: categories News and Sports, with channels A, B under News and C under Sports,
		// give the list News, A, B, Sports, C.
		ArrayList<String> channels_feeds = new ArrayList<String>();
		for (String cat : mCategories)  {
			channels_feeds.add(cat);
			List<CountryFeed> group = mSettings.getChannelsFeedFromCategory(mCode, cat);
			for (CountryFeed entry : group)
				channels_feeds.add(entry.getName());
		}
		final WidgetsChannelAdapter arrayAdapter = new WidgetsChannelAdapter(getApplicationContext(), channels_feeds);
		mListView.setAdapter(arrayAdapter);
		
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long itemId) {
				//the clicked row is either a category header or a channel
				TextView textView = (TextView) view.findViewById(R.id.channel_name);
				// The displayed text is the only key for the clicked row, since the adapter's
				// getItem is not used.
				String channel = (String)textView.getText();
				if (channel == null)
					return;
				// A name found in mCategories is always handled as a category, even if a channel
				// has the same name.
				if (mCategories.contains(channel)) {
					mSettings.setFeedWidgetCategory(channel);
					// Only one of category and channel is left non-null; the adapter's radio check
					// and the widget query both rely on this.
					mSettings.setFeedWidgetChannel(null);
				}
				else {
					mSettings.setFeedWidgetCategory(null);
					mSettings.setFeedWidgetChannel(channel);
				}		
				// Redraws the rows so the radio button moves to the new selection.
				arrayAdapter.notifyDataSetChanged();
				mListView.invalidate();
				String w_cat = mSettings.getFeedWidgetCategory();
				String w_name = mSettings.getFeedWidgetChannel();
				// Reads up to three stored articles from offset 0 just to see whether the
				// selection already has content.
				FeedArrayList<HashMap<String, String>> feeds = mSettings.getLastFromFeedGroup(mCode, w_cat, w_name, 0, 3);
				// Only a channel with no stored articles starts a download; an empty category
				// triggers nothing more.
				if (feeds.isEmpty() && !mCategories.contains(channel)) {
					CountryFeed ch = mSettings.getChannelByName(mCode, w_name);
					if (ch != null) {
						String c = ch.getCategory();
						String url = ch.getUrl();
						// On API 11 and up the task is sent to the shared thread pool rather than
						// the default executor.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  
		        			new SingleFeedReaderAsync(mCode, c, url, w_name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        		}
		        		else {
		        			new SingleFeedReaderAsync(mCode, c, url, w_name).execute();
		        		}
					}
				}
				//restart widget paging from the first articles
				mSettings.setFeedWidgetOffset4x2(0);
			} 
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.news_widget, menu);
		return true;
	}
	@Override
	public void onBackPressed() {
	    // showAppWidget has already called finish; the default back handling then still runs.
	    showAppWidget();
		super.onBackPressed();
	}

	/**
	 * Called from the Set button, onPause, back and a successful download, so the result sent to
	 * the host always carries the id read in onCreate.
	 */
	private void showAppWidget() {
		// Update widget with selected feed
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		NewsWidgetProvider.updateAll(this, appWidgetManager, mAppWidgetId);
		// Prep return value
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}
	/**
	 * Caches a row's views in the view tag so a recycled row skips findViewById.
	 */
	private class ViewHolder { RadioButton radioBtn; TextView text;	}

	private class WidgetsChannelAdapter extends BaseAdapter {
		ArrayList<String> mList;
		Context mCtxt;
		/**
		 * Reassigned on every getView call, so it only refers to the row being bound in that call.
		 */
		ViewHolder holder;

		public WidgetsChannelAdapter(Context ctxt, ArrayList<String> ChannelsList) {
			mCtxt = ctxt;
			mList = ChannelsList;
		}

		@Override
		public int getCount() {
			return mList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater mInflater = (LayoutInflater) mCtxt.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			String entry = mList.get(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.widget_channels_row, null);
				holder = new ViewHolder();
				holder.radioBtn = (RadioButton)convertView.findViewById(R.id.rb_Choice);
				holder.text = (TextView) convertView.findViewById(R.id.channel_name);
				convertView.setTag(holder);
			} else {
				// get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
			}

			// Every visual property is reset first because a recycled view may last have shown a
			// category header.
			holder.text.setText(entry);
			holder.radioBtn.setChecked(false);
			holder.text.setShadowLayer(0, 0, 0, Color.BLACK);
			holder.text.setTypeface(tf);
			holder.text.setTextColor(Color.parseColor("#6a6a6a"));
			convertView.setBackgroundColor(Color.parseColor("#f9f9f9"));
		
			if (mCategories.contains(entry)) {
				
				int text_color = Color.parseColor("#f9f9f9");
				// The colour is looked up by the lowercased category name; with no colour the text
				// turns white with no shadow over the default background, otherwise the stored
				// colour string becomes the row background and a shadow is added.
				String color = mSettings.getCatColor(entry.toLowerCase());
				if (color == null) {
					text_color = Color.parseColor("#ffffff");
					holder.text.setShadowLayer(0, 0, 0, Color.BLACK);
				}
				else {
					holder.text.setShadowLayer(1.7f, 0, 0, Color.BLACK);
					convertView.setBackgroundColor(Color.parseColor(color));
				}
				holder.text.setTypeface(tf_bold);
				holder.text.setTextColor(text_color);
			}
			String w_cat = mSettings.getFeedWidgetCategory();
			String w_name = mSettings.getFeedWidgetChannel();
			if (entry.equalsIgnoreCase(w_name)) {
				holder.radioBtn.setChecked(true);
			}
			// Example: with category Sports stored and channel null, the Sports header is checked;
			// once a channel is chosen, w_name is non-null and no header is checked.
			if (entry.equalsIgnoreCase(w_cat) && w_name == null) {
				holder.radioBtn.setChecked(true);
			}
			return 	convertView;
		}
	}
	/**
	 * Downloads one channel, merges the result into stored articles, and on the UI thread either
	 * closes the screen or shows a message.
	 */
	private class SingleFeedReaderAsync extends AsyncTask<String, Integer, Integer>
	{
		String mUrl = null;
		String mName = null;
		String mCode = null;
		String mCategory = null;
		boolean feed_added = false;
		boolean ignoreDb = false;
		ArrayList<HashMap<String, String>> articles = null;
		MutableInt status;

		FeedReader feedReader;


		public SingleFeedReaderAsync(String code, String cat, String url, String name) {
			mCode = code;
			mCategory = cat;
			mUrl = url;
			mName = name;
			ignoreDb = false;
			status = new MutableInt(0);
			feedReader = new FeedReader(getApplicationContext());
		}

		@Override
		protected Integer doInBackground(String... urls) {

			// Uses only the URL given to the constructor; the varargs passed to execute are
			// ignored.
			if (mUrl != null && !mUrl.isEmpty()) {
				Log.d(TAG,"=============== SingleFeedReaderAsync: Start name: reading "+mName+" ===============");
				// The reader fills status, which onPostExecute reads to choose the error message.
				articles = feedReader.readAllways(mUrl, mName, null, null, status);	

				if (articles != null && !articles.isEmpty()) {
					Log.d(TAG,"=============== SingleFeedReaderAsync: Start name: articles size "+articles.size()+" ===============");
					feed_added = true;
					FeedArrayList<HashMap<String, String>> db_articles = mSettings.getAllFeedGroup(mCode, mCategory, mName);	
					// When the channel already has stored articles, only entries not yet in that
					// list are pushed one by one; otherwise the whole download is stored as a
					// group.
					if (db_articles != null && !db_articles.isEmpty()) {
						// Reversed so older articles are pushed before newer ones.
						Collections.reverse(articles); //push olders first
						for (HashMap<String, String> entry: articles){
							if (!db_articles.contains(entry)) {
								feed_added = db_articles.add(entry);
								feed_added = (mSettings.pushSingleFeed(mCode, mCategory, mName, entry) != 0);
								// feed_added ends true for each new entry whatever add or
								// pushSingleFeed returned, and it was already set before the loop.
								feed_added = true;
							}
						}
					}
					else
						mSettings.pushFeedGroup(mCode, mCategory, mName, articles);
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (feed_added) {
				showAppWidget();
			}
			else {
				String error = getString(R.string.no_feed_found);
				// A status value of 400 or above selects the connection error text instead of the
				// no-feed text.
				if (status.value >= 400)
					error = getString(R.string.error_msg_concection_error);
				Utils.showInfo(getApplicationContext(), error);
			}
		}
	}



}
