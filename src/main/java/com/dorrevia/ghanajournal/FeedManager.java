/*
 * Builds request maps for a remote feed service, hands them to a FeedAgent, and turns its JSON or
 * map replies into lists of string maps that list screens bind to. Every request carries the same
 * provider hash made in the constructor, and several carry the fixed country code GH.
 * getLocalChannels also writes to Settings: badge colors, online categories and, while no channel
 * is stored yet, the default channels. The adapters later read those Settings back to mark
 * subscribed feeds, color menu rows and fetch badge logos. The inner SimpleAdapter subclasses
 * inflate their own row layouts, reuse rows through view holders and load pictures through
 * ImageLoader instances.
 */
package com.dorrevia.ghanajournal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.ocpsoft.pretty.time.PrettyTime;
import com.sun.syndication.io.impl.DateParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedManager {
	private static final String TAG = FeedManager.class.getName();
	/**
	 * SHA-1 hex of a fixed string, computed once in the constructor and sent as the "provider"
	 * value of every request below.
	 */
	private String  mProvider;
	private FeedAgent  mFeedAgent;
	private Settings  mSettings;
	/**
	 * Result of the last getLocalChannels call that got a reply; that method returns this field,
	 * so a call whose reply is null hands back the earlier result, or null if no call has filled
	 * it yet.
	 */
	private HashMap<String,Object>  mCountryMedia;
	/**
	 * Set to null by most request methods and to a new empty list by getLocalChannels; none of the
	 * methods shown here read it.
	 */
	private ArrayList<HashMap<String,String>> mCountries;
	/**
	 * Public and shared: CategoryAdapter uses it for badge logos and the login avatar, while the
	 * other adapters build their own loaders.
	 */
	public ImageLoader mImageLoader;
	private Context  mContext;
	
	
	
	public FeedManager( Context ctx  ) {
		// The hex literal is joined to the app tag before hashing, so the provider value is the
		// same on every install.
		mProvider = Utils.getSHA1("444150484E45464F444A4F"+"GHANAJOURNAL");
		mFeedAgent = new FeedAgent( ctx );
		mSettings = new Settings( ctx );
		mContext = ctx;
		mImageLoader = new ImageLoader(ctx);
	}
		
	/**
	 * Runs pushUserData on an AsyncTask worker thread, so it can be called from the UI thread, and
	 * returns at once without a result.
	 */
	public void pushUserDataAsync( final String email, final String firstname, 
			final String lastname, final String social_provider, final String settings  ) {
		new AsyncTask<String, Integer, Integer>() {
			// Filled from the reply's "RESP" entry and only written to the debug log.
			String resp = null;
			@Override
			protected Integer doInBackground(String... params) {
				// After this call returns, the code below builds a second push request from the
				// raw arguments, without the null-to-empty replacement, and sends it as well.
				pushUserData(email,firstname,lastname,social_provider,settings);
				
				HashMap<String, String> client_req 
					= new HashMap<String, String>();
				mCountries = null;
				
				client_req.put("provider", mProvider);
				client_req.put("email", email );
				client_req.put("firstname", firstname );
				client_req.put("lastname", lastname );
				client_req.put("country", "GH" );
				client_req.put("social_provider", social_provider);
				client_req.put("settings", settings);
				client_req.put("action", "push" );
				
				HashMap<String, Object> user_data =  
						mFeedAgent.pushFeedUserData( client_req );
				// The reply can be null or lack "RESP"; in both cases resp stays null and the log
				// line shows "null".
				if ( user_data != null && user_data.containsKey("RESP")) {
					resp = (String) user_data.get("RESP");
				}
				Log.d(TAG, "pushUserData: resp: " + resp );
				return null;
			}
		}.execute();
	}
	/**
	 * Blocking network call, so it must not run on the UI thread. Null arguments are sent as empty
	 * strings, the country is always GH and the action is "push"; the FeedAgent reply map is
	 * returned unchanged, which may be null.
	 */
	public HashMap<String,Object>  pushUserData( String email, String firstname, 
			String lastname, String social_provider, String settings  ) {
		
			HashMap<String, String> client_req 
				= new HashMap<String, String>();
			mCountries = null;
			
			client_req.put("provider", mProvider);
			client_req.put("email", (email == null)?"":email );
			client_req.put("firstname", (firstname == null)?"":firstname );
			client_req.put("lastname", (lastname == null)?"":lastname );
			client_req.put("country", "GH" );
			client_req.put("social_provider", (social_provider == null)?"":social_provider);
			client_req.put("settings", (settings == null)?"":settings);
			client_req.put("action", "push" );
			HashMap<String, Object> ret =   mFeedAgent.pushFeedUserData( client_req );
			return ret;
	}

	
	/**
	 * Asks for the comments of one article in one channel with action "pull" and returns the
	 * parsed reply tree from FeedAgent as it came, without reading it.
	 */
	public LinkedTreeMap<?,?> pullComments( String channel, String article  ) {
		
		HashMap<String, String> client_req 
			= new HashMap<String, String>();
		mCountries = null;
		
		client_req.put("provider", mProvider);
		client_req.put("country", "GH" );
		client_req.put("channel", channel);
		client_req.put("action", "pull" );
		client_req.put("article", article);
		LinkedTreeMap<?,?> ret =  mFeedAgent.pullComments( client_req );
		return ret;
	}
	
	
	/**
	 * Posts one comment with action "push". Email and name are sent as empty strings when null,
	 * but channel, article and comment are put in as given.
	 */
	public HashMap<String, Object> postComment( String email, String name, String channel, 
			String article, String comment ) {
		
		HashMap<String, String> client_req 
			= new HashMap<String, String>();
		mCountries = null;
		
		client_req.put("provider", mProvider);
		client_req.put("email", (email == null)?"":email );
		client_req.put("name", (name == null)?"":name );
		client_req.put("country", "GH" );
		client_req.put("channel", channel );
		client_req.put("action", "push" );
		client_req.put("comment", comment);
		client_req.put("article", article);
		HashMap<String, Object> ret =   mFeedAgent.postComment( client_req );
		return ret;
	}
	
	
	
	/**
	 * Package-private lookup of a user's stored data by email and social provider; unlike the push
	 * and comment requests it sends no country or action key.
	 */
	HashMap<String, Object> pullUserData( String email, String social_provider  ) {
		
		HashMap<String, String> client_req 
			= new HashMap<String, String>();
		client_req.put("provider", mProvider);
		client_req.put("email", email );
		client_req.put("social_provider", social_provider);
		
		HashMap<String, Object> data =  mFeedAgent.pullFeedUserData( client_req );
		return data;
	}

	/**
	 * Returns the group names from the reply's "GROUPS" array, in reply order. The result is null
	 * when the country code is null, the reply is null, or the array is missing or empty, so
	 * callers must check for null rather than for an empty list.
	 */
	public ArrayList<String> getFeedGroups( String country_code ) {
		ArrayList<String> list = null;	
		if(country_code == null) {
			return list;
		}
		
		HashMap<String, String> client_req 
			= new HashMap<String, String>();
		mCountries = null;
		
		client_req.put("provider", mProvider);
		// The same fixed "sig" value goes with every channel and group request in this class.
		client_req.put("sig", "99488308277");
		client_req.put("country", country_code );
		client_req.put("action", "GETGLOBALGROUPS" );
		

		JSONObject countries_groups = mFeedAgent.getFeedsCategories( client_req );
		if ( countries_groups == null ) {
			return list;
		}
		try {
			JSONArray category = countries_groups.optJSONArray("GROUPS");
			if(category != null && category.length() > 0 ) {
				list = new ArrayList<String>();
				int len = category.length();
				// If getString fails partway, the catch below logs the error and the list is
				// returned with only the names read so far.
				for(int i=0; i<len; i++ ) {
					String c = category.getString(i);
					list.add(c) ;
				} 
			}
		} catch (JSONException e) {
			Log.d(TAG, "getLocalMedia: JSONException: " + e );
		}
		return list;
	}
	/**
	 * Fetches one page of local channels (OFFSET and LIMIT are sent as decimal strings) and
	 * returns a map with "channels" (a list of feed maps, or null) and "groups" (the group names,
	 * possibly empty). It also updates Settings as a side effect, so calling it is what seeds
	 * badges, online categories and the first-run default channels.
	 */
	public HashMap<String,Object>  getLocalChannels( String country_code, int offset, int limit ) {
		
		if(country_code == null) {
			return null;
		}
		
		// Stays null if the reply has no "LOCAL" array or "FEEDS" cannot be read; the returned map
		// then holds null under "channels".
		ArrayList<HashMap<String, String>>  myFeeds = null;
		ArrayList<String> onlineCategory  = new ArrayList<String>();
		HashMap<String, String> client_req 
			= new HashMap<String, String>();
		mCountries = null;
		
		client_req.put("provider", mProvider);
		client_req.put("sig", "99488308277");
		client_req.put("OFFSET", "" + offset );
		client_req.put("LIMIT", "" + limit );
		client_req.put("country", country_code );
		client_req.put("action", "GETGLOBAL" );
		
		JSONObject countries_media = mFeedAgent.getLocalFeeds( client_req );
		
		if ( countries_media != null ) {
			mCountries = new ArrayList<HashMap<String, String>>();
			
			try {
				// getJSONObject throws when "FEEDS" is missing, which skips badges, groups and
				// feeds alike and goes to the catch below.
				JSONObject list = countries_media.getJSONObject( "FEEDS" );
				JSONArray category = countries_media.optJSONArray("GROUPS");
				
	
				try { // read badges logos from json
					Map<String, Object> colors = JsonHelper.getMap(countries_media, "COLORS");
					Map<String, Object> badges = JsonHelper.getMap(countries_media, "BADGES");
					// Badges are stored only when both maps are present and non-empty; a reply
					// with badges but no colors changes nothing in Settings.
					if(badges != null && !badges.isEmpty() &&
							colors != null && !colors.isEmpty()) {
						Iterator<Map.Entry<String, Object>>  it = badges.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, Object> mapEntry = it.next();
							String key = mapEntry.getKey();
							// A badge or color value that is not a String throws
							// ClassCastException here, which the generic catch below absorbs,
							// leaving later badges unstored.
							String val  =  (String) mapEntry.getValue();
							// The stored category color is the fallback; a color sent by the
							// server for the same key replaces it. For example, if the key "sport"
							// is in BADGES and COLORS lists "sport" as "#cc0000", the badge is
							// saved with "#cc0000" whatever color Settings held.
							String col = mSettings.getCatColor(key);
							if ( colors.containsKey(key) ) {
								col  =  (String) colors.get(key);
							}
							mSettings.setBadge(key, val, col );
						}
					}
				} catch(Exception e ) {
					Log.d(TAG, "getLocalMedia: No badge available: " + e );
				}
				
				
				if(category != null && category.length() > 0 ) {
					int len = category.length();
					for(int i=0; i<len; i++ ) {
						String c = category.getString(i);
						onlineCategory.add(c) ;
					}
					// The whole array is saved as its JSON text, not the joined names.
					mSettings.saveOnlineCategories(category.toString());
				}
				JSONArray feeds = list.optJSONArray( "LOCAL" );
				if(feeds != null) {
					myFeeds = new ArrayList<HashMap<String, String>>();
					int len = feeds.length();
					int index = 0;
					
					// Read once before the loop, so every default feed in this reply is stored
					// even though the first pushChannel makes the list non-empty.
					boolean firstRun = mSettings.isEmptyChannelsList();
					
					for(int i=0; i<len; i++ ) {
						// JSON null slots are skipped without moving index, so entries stay
						// packed: for [f0, null, f2], f0 lands at 0 and f2 at 1.
						if(!feeds.isNull(i)) {
							JSONObject aFeed = feeds.getJSONObject(i);
							HashMap<String, String> entry = new HashMap<String, String>( );
							entry.put("code", country_code );
							// Each getString or getInt throws JSONException when the key is
							// missing, which ends the loop; the feeds already added are still
							// returned through the map built after the catch.
							entry.put("category", aFeed.getString("category") );
							entry.put("description",  aFeed.getString("desc"));
							entry.put("name", aFeed.getString("name"));
							entry.put("country",  aFeed.getString("country"));
							entry.put("url",  aFeed.getString("feedUrl"));
							entry.put("logo",  aFeed.getString("logo"));
							entry.put("hash",  aFeed.getString("feedhash"));
							entry.put("website",  aFeed.getString("website"));
							// Numeric fields are stored as decimal strings because the entry map
							// holds only strings.
							entry.put("default",  "" + aFeed.getInt("default") );
							entry.put("position",  "" + aFeed.getInt("position") );
							
							String name  = aFeed.getString("name");
							String logo  = aFeed.getString("logo");
							String desc   = aFeed.getString("desc");
							String cat   = aFeed.getString("category");
							int default_stream =  aFeed.getInt("default");
							int pos =  aFeed.getInt("position");
							String code = country_code;
							String url = aFeed.getString("feedUrl");
							String hash = aFeed.getString("feedhash");
							
							myFeeds.add( index, entry ) ;
								// Only feeds with default == 1 are stored in settings, and only while no
								// channel is stored yet (the first run), so a removed one stays removed.
								// Their category is lowercased first.
								if ( default_stream == 1 && firstRun ) { // store default channels in settings
									mSettings.pushChannel( code , cat.toLowerCase(), name, desc, url, hash, pos, logo, true );
								}
							
							index++;
						}
					}
				}
				
				// Whatever is put here, the map is replaced by a new one right after the try
				// block, so callers always receive the "channels"/"groups" form.
				if ( myFeeds != null && !myFeeds.isEmpty() ) {
					mCountryMedia = new HashMap<String, Object>();
					mCountryMedia.put( "feeds", myFeeds );
					mCountryMedia.put( "channels", onlineCategory );
				}
			} catch (JSONException e) {
				Log.d(TAG, "getLocalMedia: JSONException: " + e );
			}
			// Built whenever the reply was non-null, even after a JSONException, so a partly read
			// reply still returns what was parsed.
			mCountryMedia = new HashMap<String,Object>();
			mCountryMedia.put("channels", myFeeds);
			mCountryMedia.put("groups",onlineCategory );
			Log.d(TAG, "getLocalMedia: onlineCategory: " + onlineCategory.toString() );
		}
		return mCountryMedia;
	}
	
	/**
	 * Fetches one page of feeds for a category. The country code is only null-checked and copied
	 * into each entry's "code"; it is not sent. category must be non-null because it is
	 * lowercased. Returns null only for a null country code or a null reply; otherwise a map whose
	 * "channels" list may be null.
	 */
	public HashMap<String,ArrayList<HashMap<String,String>>>  getGlobalChannels( String country_code, String category, int offset, int limit ) {
		
		if(country_code == null) {
			return null;
		}
		
		ArrayList<HashMap<String, String>>  myFeeds = null;
		HashMap<String, String> client_req 
			= new HashMap<String, String>();
		mCountries = null;
		
		client_req.put("provider", mProvider);
		client_req.put("sig", "99488308277");
		client_req.put("OFFSET", "" + offset );
		client_req.put("LIMIT", "" + limit );
		// Lowercased so the server sees the same spelling no matter how the caller capitalized the
		// category.
		client_req.put("category", category.toLowerCase() );
		client_req.put("action", "GETGLOBALFEEDS" );
		
		JSONObject countries_media = mFeedAgent.getGlobalFeeds( client_req );
		
		
		
		if ( countries_media != null ) {
			try {
				JSONObject list = countries_media.getJSONObject( "FEEDS" );
								
				JSONArray feeds = list.optJSONArray( "GLOBAL" );
				if(feeds != null) {
					myFeeds = new ArrayList<HashMap<String, String>>();
					int len = feeds.length();
					int index = 0;
					for(int i=0; i<len; i++ ) {
						// As in getLocalChannels, null slots are skipped and entries are packed
						// from index 0; a missing key ends the loop and keeps the feeds read so
						// far.
						if(!feeds.isNull(i)) {
							JSONObject aFeed = feeds.getJSONObject(i);
							HashMap<String, String> entry = new HashMap<String, String>( );
							entry.put("code", country_code );
							entry.put("category", aFeed.getString("category") );
							entry.put("description",  aFeed.getString("desc"));
							entry.put("name", aFeed.getString("name"));
							entry.put("country",  aFeed.getString("country"));
							entry.put("url",  aFeed.getString("feedUrl"));
							entry.put("logo",  aFeed.getString("logo"));
							entry.put("hash",  aFeed.getString("feedhash"));
							entry.put("website",  aFeed.getString("website"));
							entry.put("default",  "" + aFeed.getInt("default") );
							entry.put("position",  "" + aFeed.getInt("position") );
							myFeeds.add( index, entry ) ;
							index++;
						}
					}
				}
				
				if ( myFeeds != null && !myFeeds.isEmpty() ) {
					HashMap<String,ArrayList<HashMap<String, String>>>mCountryMedia = new HashMap<String,ArrayList<HashMap<String, String>>>();
					mCountryMedia.put( "channels", myFeeds );
				}
			} catch (JSONException e) {
				Log.d(TAG, "getLocalMedia: JSONException: " + e );
			}
			// Built whenever the reply is non-null, even after a JSONException, so callers must
			// allow a null "channels" value.
			HashMap<String,ArrayList<HashMap<String, String>>>mCountryMedia = new HashMap<String,ArrayList<HashMap<String, String>>>();
			mCountryMedia.put("channels", myFeeds);
			return mCountryMedia;
		}
		return null;
	}
	/**
	 * Same paging and parsing as getGlobalChannels, but the request carries a lowercased search
	 * term instead of a category, and results are read from the reply's "GLOBAL" array; search
	 * must be non-null.
	 */
	public HashMap<String,ArrayList<HashMap<String,String>>>  findChannels( String country_code, String search, int offset, int limit ) {
		
		if(country_code == null) {
			return null;
		}
		
		ArrayList<HashMap<String, String>>  myFeeds = null;
		HashMap<String, String> client_req 
			= new HashMap<String, String>();
		mCountries = null;
		
		client_req.put("provider", mProvider);
		client_req.put("sig", "99488308277");
		client_req.put("OFFSET", "" + offset );
		client_req.put("LIMIT", "" + limit );
		client_req.put("SEARCH", search.toLowerCase() );
		client_req.put("action", "FINDCHANNEL" );
		
		JSONObject countries_media = mFeedAgent.findChannel( client_req );
		
		
		
		if ( countries_media != null ) {
			try {
				JSONObject list = countries_media.getJSONObject( "FEEDS" );
								
				JSONArray feeds = list.optJSONArray( "GLOBAL" );
				if(feeds != null) {
					myFeeds = new ArrayList<HashMap<String, String>>();
					int len = feeds.length();
					int index = 0;
					for(int i=0; i<len; i++ ) {
						if(!feeds.isNull(i)) {
							JSONObject aFeed = feeds.getJSONObject(i);
							HashMap<String, String> entry = new HashMap<String, String>( );
							entry.put("code", country_code );
							entry.put("category", aFeed.getString("category") );
							entry.put("description",  aFeed.getString("desc"));
							entry.put("name", aFeed.getString("name"));
							entry.put("country",  aFeed.getString("country"));
							entry.put("url",  aFeed.getString("feedUrl"));
							entry.put("logo",  aFeed.getString("logo"));
							entry.put("hash",  aFeed.getString("feedhash"));
							entry.put("website",  aFeed.getString("website"));
							entry.put("default",  "" + aFeed.getInt("default") );
							entry.put("position",  "" + aFeed.getInt("position") );
							myFeeds.add( index, entry ) ;
							
							index++;
						}
					}
				}
				
				if ( myFeeds != null && !myFeeds.isEmpty() ) {
					HashMap<String,ArrayList<HashMap<String, String>>>mCountryMedia = new HashMap<String,ArrayList<HashMap<String, String>>>();
					mCountryMedia.put( "channels", myFeeds );
				}
			} catch (JSONException e) {
				Log.d(TAG, "getLocalMedia: JSONException: " + e );
			}
			HashMap<String,ArrayList<HashMap<String, String>>>mCountryMedia = new HashMap<String,ArrayList<HashMap<String, String>>>();
			mCountryMedia.put("channels", myFeeds);
			return mCountryMedia;
		}
		return null;
	}
	
	/**
	 * Binds the drawer menu entries to the list through a CategoryAdapter and returns the same
	 * list object it was given, not a copy.
	 */
	public ArrayList<HashMap<String, Object>> loadSubMenues( ListView lv, ArrayList<HashMap<String, Object>> menus,  ArrayList<String> config_m ) {
		String	[] from = new String[] {"icon", "name"};
		// from and to pair by position: "icon" goes to category_icon and "name" to category_name.
		int[] to = new int[] {R.id.category_icon, R.id.category_name};
		
		CategoryAdapter adapter  = new CategoryAdapter(mContext, menus,
						R.layout.category, 
                        from, to, config_m);
		lv.setAdapter(adapter);
		return menus;
	}

	/**
	 * Builds the same CategoryAdapter as loadSubMenues without attaching it, so the caller chooses
	 * the list.
	 */
	SimpleAdapter getDrawerMenuAdapter( ArrayList<HashMap<String, Object>> menus, ArrayList<String> config_m) {
		String	[] from = new String[] {"icon", "name"};
		int[] to = new int[] {R.id.category_icon, R.id.category_name};
		
		CategoryAdapter adapter  = new CategoryAdapter(mContext, menus,
						R.layout.category, 
                        from, to, config_m);
		return adapter;
	}
		

	/**
	 * Returns null, not an empty adapter, for a null or empty list, so callers must check before
	 * using the result.
	 */
	public SimpleAdapter getSavedFeedsAdapter( ArrayList<HashMap<String, String>> feed, String fav_icon_url ){
		String[] from = { "favicon", "title", "maintitle" };
		int[] to = new int[] { R.id.icon, R.id.feed_title, R.id.feed_source };

		FeedSpecialAdapter adapter = null;
		if(feed == null || feed.isEmpty() ) {
			return adapter;
		}
		 // Locks on this FeedManager, so it cannot run at the same time as another adapter built
		 // in a synchronized block of this instance.
		 synchronized (this) {
		adapter = new FeedSpecialAdapter( mContext, feed,
				R.layout.feedrow, from, to, fav_icon_url);
		 }
		return adapter;
	}

	
	/**
	 * Like getSavedFeedsAdapter but also attaches the adapter to lv; for a null or empty list lv
	 * is left with its old adapter and null is returned.
	 */
	public SimpleAdapter loadSavedFeeds( ListView lv, ArrayList<HashMap<String, String>> feed, String fav_icon_url ){
		String[] from = { "favicon", "title", "maintitle" };
		int[] to = new int[] { R.id.icon, R.id.feed_title, R.id.feed_source };

		FeedSpecialAdapter adapter = null;
		if(feed == null || feed.isEmpty() ) {
			return adapter;
		}
		 synchronized (this) {
		adapter = new FeedSpecialAdapter( mContext, feed,
				R.layout.feedrow, from, to, fav_icon_url);
		lv.setAdapter(adapter);
		 }
		return adapter;
	}

	/**
	 * Attaches a GroupAdapter showing each entry's "logo" and "title"; null or empty input leaves
	 * lv unchanged and returns null.
	 */
	public SimpleAdapter loadGroupChannels( ListView lv, ArrayList<HashMap<String, String>> feed) {
		String[] from = { "logo", "title" };
		int[] to = new int[] { R.id.icon, R.id.feed_title };

		GroupAdapter adapter = null;
		if(feed == null || feed.isEmpty() ) {
			return adapter;
		}
		synchronized(this) {
			adapter = new GroupAdapter( mContext, feed,
				R.layout.grouprow, from, to );
			lv.setAdapter(adapter);
		}
		return adapter;
	}
	/**
	 * Attaches a SimpleGroupAdapter whose rows show whether each feed is already subscribed for
	 * the given country code; null or empty input returns null.
	 */
	public SimpleAdapter loadSimplGroupFeeds( ListView lv, ArrayList<HashMap<String, String>> feed, String code ) {
		String[] from = { "logo", "name", "desc" };
		int[] to = new int[] { R.id.icon, R.id.feed_title, R.id.desc };

		SimpleGroupAdapter adapter = null;
		if(feed == null || feed.isEmpty() ) {
			return adapter;
		}
		synchronized(this) {
			adapter = new SimpleGroupAdapter( mContext, feed,
				R.layout.simplegrouprow, from, to, code );
			lv.setAdapter(adapter);
		}
		return adapter;
	}
	/**
	 * Rows of feeds a user can add: name, description, logo and a tag icon that changes once the
	 * feed's URL is in the country's saved feed list.
	 */
	public class SimpleGroupAdapter extends SimpleAdapter {
	    /**
	     * Both typefaces load from assets each time an adapter is built; only the light one is
	     * applied to rows.
	     */
	    Typeface tf = Typeface.createFromAsset(mContext.getAssets(),  "fonts/MerriweatherSansLight.ttf");
	    Typeface tf_bold = Typeface.createFromAsset(mContext.getAssets(),  "fonts/MerriweatherSansBold.ttf");
	    private List<HashMap<String, String>> mItems;
	    private LayoutInflater inflater = null;
	    /**
	     * Snapshot of the saved feed URLs for myCode, taken when the adapter is built; it goes
	     * stale when channels are added or removed until reloadUlrs is called.
	     */
	    private ArrayList<String>myFeedUrls = null; 
	    Context ctxt;
	    public ImageLoader imageLoader; 
	    private String myCode;
	    
		public SimpleGroupAdapter(Context context,
				List<HashMap<String, String>> items, int resource,
				String[] from, int[] to, String code) {
			super(context, items, resource, from, to);
			ctxt = context;
			mItems = items;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(context.getApplicationContext());
			myFeedUrls = mSettings.getCountryFeedUrl( code );
			myCode = code;
			
		}

		/**
		 * Re-reads the saved URLs so the next getView pass shows current marks; callers must also
		 * refresh the list for rows already on screen to redraw.
		 */
		public void reloadUlrs(){ 
			myFeedUrls = mSettings.getCountryFeedUrl( myCode );
		}
		
		@Override
		public int getCount() {

			return mItems.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
		    ViewHolder holder;

			HashMap<String, String> entry = mItems
					.get(position);
			String logo = entry.get("logo");
			
			// The logo hash becomes the image view's tag and the holder's url_hash.
			String hash = Utils.getSHA1(logo);
			String feedUrl = entry.get("url"); 				
			
			
			
			// Only a freshly inflated row looks up its views; a recycled row reuses the holder
			// stored in its tag, so the layout ids must match simplegrouprow.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.simplegrouprow, null);
				TextView tt = (TextView) vi.findViewById(R.id.name);
				TextView td = (TextView) vi.findViewById(R.id.desc);
				holder = new ViewHolder();
				holder.title = tt;
				holder.desc = td;
				holder.setImage((ImageView) vi.findViewById(R.id.icon) );
				holder.setTagIcon((ImageView) vi.findViewById(R.id.channelIcon) );
				vi.setTag(holder);		
			} else{
		       holder=(ViewHolder)vi.getTag();
			}
			
			holder.image= holder.getImage();
			holder.tagIcon= holder.getTagIcon();
			
		    TextView tt = holder.title;
		    TextView  td = holder.desc;
		    ImageView tagIcon = holder.tagIcon;
		    if(tagIcon != null){
		    	// Reset to the add icon before the check, because a recycled row may still show
		    	// the red mark from another feed.
		    	tagIcon.setImageResource(R.drawable.ic_action_add_feed);
		    	// Matching is exact string equality on the entry's "url", so a URL saved with a
		    	// different spelling will not be marked.
		    	if(myFeedUrls != null && myFeedUrls.contains(feedUrl)) {
		    		tagIcon.setImageResource(R.drawable.ic_action_marked_red);
		    	}
		    }

			holder.image.setTag(hash);
			// Clearing the bitmap removes the picture a recycled row showed for another position
			// while the new logo loads.
			holder.image.setImageBitmap(null);
			holder.url_hash = hash;

			String title = entry.get("name");
			String desc = entry.get("description");
			if(desc == null) {
				desc = "";
			}
			// The literal text "null" is also treated as no description.
			if(desc.equals("null")) {
				desc = "";
			}
			
			tt.setTypeface(tf);
			tt.setText(title);			
			    						
			td.setTypeface(tf);
			td.setText(desc);			

			// Empty or missing logos skip the loader, leaving the cleared image; the context must
			// be an Activity because it is cast for the loader.
			if (logo != null && !logo.equals("")) {
				imageLoader.DisplayImage(logo, (Activity) mContext,
						holder.image);
			}
			return vi;
		}
	}

	/**
	 * Rows of channel groups: a title and the group's logo drawn as a circle.
	 */
	public class GroupAdapter extends SimpleAdapter {
	    Typeface tf = Typeface.createFromAsset(mContext.getAssets(),  "fonts/MerriweatherSansLight.ttf");
	    Typeface tf_bold = Typeface.createFromAsset(mContext.getAssets(),  "fonts/MerriweatherSansBold.ttf");
	    private List<HashMap<String, String>> mItems;
	    private LayoutInflater inflater = null;
	    Context ctxt;
	    public ImageLoader imageLoader; 
	    
		public GroupAdapter(Context context,
				List<HashMap<String, String>> items, int resource,
				String[] from, int[] to) {
			super(context, items, resource, from, to);
			ctxt = context;
			mItems = items;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(context.getApplicationContext());
		}

		@Override
		public int getCount() {

			return mItems.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
		    ViewHolder holder;

			HashMap<String, String> entry = mItems
					.get(position);
			String icon = entry.get("logo");
			
			// Hashed from "logo", while the text comes from the "title" key below, so entries need
			// both keys.
			String hash = Utils.getSHA1(icon);

			if (convertView == null) {
				vi = inflater.inflate(R.layout.grouprow, null);
				TextView tt = (TextView) vi.findViewById(R.id.group_title);
				holder = new ViewHolder();
				holder.title = tt;
				holder.setImage((ImageView) vi.findViewById(R.id.icon) );
				vi.setTag(holder);		
			} else{
		       holder=(ViewHolder)vi.getTag();
			} 
			
			holder.image= holder.getImage();
			holder.tagIcon= holder.getTagIcon();
			
		    TextView tt = holder.title;
			

			// Tagging with the logo hash and clearing the bitmap prepares a recycled row before
			// the circular logo is requested.
			holder.image.setTag(hash);
			holder.image.setImageBitmap(null);
			holder.url_hash = hash;

			String title = entry.get("title");
						    
			tt.setTypeface(tf);
			tt.setText(title);			

			if (icon != null && !icon.equals("")) {
				imageLoader.DisplayCircularImage(icon, (Activity) mContext,
						holder.image);
			}
			return vi;
		}
	}

	
	/**
	 * Rows of saved articles: a bold title followed by the plain-text description, the source
	 * name, a relative publish time, an article picture and the site's favicon.
	 */
	public class FeedSpecialAdapter extends SimpleAdapter {
		private String def_icon_url;
		private List<HashMap<String, String>> mItems;

		private LayoutInflater inflater = null;
		Context ctxt;
		/**
		 * Both slots hold the same color and only colors[1] is used, for the title text.
		 */
		private String colors[] = new String[] { "#272727",
				"#272727" };
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(),  "fonts/MerriweatherSansLight.ttf");
		Typeface tf_bold = Typeface.createFromAsset(mContext.getAssets(),  "fonts/MerriweatherSansBold.ttf");
		private PrettyTime ptime;
		public ImageLoader imageLoader; 
		
		public FeedSpecialAdapter(final Context context,
				final List<HashMap<String, String>> items, int resource, String[] from, int[] to,
				String def_icon) {
			super(context, items, resource, from, to);
			ctxt = context;
			def_icon_url = def_icon;
			mItems = items;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(context.getApplicationContext());
			ptime = new PrettyTime();
		}

		@Override
		public int getCount() {

			return mItems.size();
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
		    ViewHolder holder=null;
			// The default icon passed in by the caller; an entry's own "image" replaces it further
			// down.
			String icon_url = def_icon_url;
			HashMap<String, String> entry = mItems
					.get(position);
			String link = entry.get("link");
			
			if (convertView==null){		
				vi = inflater.inflate(R.layout.feedrow, null);
				TextView tt = (TextView) vi.findViewById(R.id.feed_title);
				TextView ts = (TextView) vi.findViewById(R.id.feed_source);
				TextView td = (TextView) vi.findViewById(R.id.feed_pubdate);
				holder = new ViewHolder();
				holder.title = tt;
				holder.source = ts;
				holder.date = td;
				holder.setImage((ImageView) vi.findViewById(R.id.icon) );
				holder.setFavIcon((ImageView) vi.findViewById(R.id.favIcon) );
				holder.feed_image = null;

			    vi.setTag(holder);    
			}
			else
				    holder=(ViewHolder)vi.getTag();
			
		    TextView tt = holder.title;
		    TextView ts = holder.source;
		    TextView td = holder.date;
		    
			// Hashes the article link, so every row of the same link shares the same tag value.
			holder.url_hash = Utils.getSHA1(link);
			
			holder.image.setTag(holder.url_hash);
			holder.image.setImageBitmap(null);
					
			String title = entry.get("title");
			String  desc = entry.get("description");
			if (desc != null) {
				// Html.fromHtml parses the description as HTML and toString keeps only its text,
				// so tags and entities do not show in the row.
				Spanned ss  = Html.fromHtml(desc);
				desc = ss.toString();
			}
			if(desc == null) {
				desc = "...";
			}
			// For title "News" and description "Rain", the text is "News.\r\nRain"; the bold span
			// below then covers characters 0 to 4, the title only. A null title throws at
			// title.length, so entries need a title.
			String comb_title = title + ".\r\n" + desc;
			
 			
		    tt.setTextColor(Color.parseColor(colors[1])); 
			tt.setTypeface(tf);
			tt.setText(comb_title);
		   	SpannableString spannablecontent = null;
		   	spannablecontent = new SpannableString(tt.getText());
		   	// Only the style value of the bold typeface is used, giving a bold StyleSpan over the
		   	// title in the light typeface set above.
		   	spannablecontent.setSpan(new StyleSpan(tf_bold.getStyle()), 0, title.length(), 0);
			tt.setText(spannablecontent);
					
			String source = entry.get("maintitle");
			// With no "maintitle", the source name is taken from the link by Utils.getNameFromUrl.
			if ( source == null || source.isEmpty()) {
				source = Utils.getNameFromUrl(entry.get("link"));
			}
			ts.setText(source);
			ts.setTypeface(tf);

			String pubDate = entry.get("pubdate");
			if (pubDate != null) {
				Date odate = null;
				odate = DateParser.parseDate(pubDate);
				// an unparseable date is shown as it came in
				String newtime = (odate != null)
						? new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", Locale.ENGLISH).format(odate)
						: pubDate;
				if (odate != null) {
					// A parsed date replaces the formatted text with PrettyTime's relative form,
					// such as "3 hours ago", so the absolute format is shown for no row.
					newtime = ptime.format(odate);
				}

				td.setText(newtime);
				td.setTypeface(tf);
			}

			
							
			String image =  entry.get("image");
			if (image != null && !image.equals("")) {
				icon_url  = image;
			}
			// The whole holder goes to the loader together with the link, and the picture URL is
			// the entry's "image" when non-empty, else the default icon.
			imageLoader.DisplayImage(icon_url, link,(Activity) mContext,	holder );
			// Only layouts that contain a favIcon view get a favicon; its tag comes from the link
			// so that rows from the same site share one.
			if ( holder.favIcon != null ) {
				String tag = Utils.getFaviconTagFromName( link );
				holder.favIcon.setTag(tag);
				imageLoader.DisplayFavicon( Utils.getFaviconUrl( link), holder.favIcon, tag );
			}
			return vi;
		}
	};
	
	
	/**
	 * Drawer menu rows, each entry a map holding "name", "title", "type", "menu_item" and an
	 * optional drawable id under "icon". The type chooses the styling: "section" rows are short
	 * gray headers, "item" rows crop their icon, "login" shows a round avatar, and other types get
	 * a color bar from the category color in Settings.
	 */
	public class CategoryAdapter extends SimpleAdapter {

		    ArrayList<HashMap<String, Object>> mData;

		    private LayoutInflater vi;
		    private Typeface tf;
		    private Typeface tf_bold;
		    ArrayList<String> mConfig;
			HashMap<String, String>  mChannelsLogos;
		    
			@SuppressWarnings("unchecked")
			public CategoryAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
					String[] from, int[] to, ArrayList<String> config 
			) {
				super(context, data, resource, from, to);
				// The unchecked cast needs the caller to pass an ArrayList of HashMap; any other
				// List fails here with ClassCastException.
				mData  =  (ArrayList<HashMap<String, Object>>) data;
				mConfig = config;
				
				 vi=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 tf = Typeface.createFromAsset(mContext.getAssets(),  "fonts/MerriweatherSansLight.ttf");
				 tf_bold = Typeface.createFromAsset(mContext.getAssets(),  "fonts/MerriweatherSansBold.ttf");
				 // Badge names from Settings, read once per adapter; badges saved later by
				 // getLocalChannels appear only in a new adapter.
				 mChannelsLogos = mSettings.getAllBadges();
			}

		    private class ViewHolder {
		         TextView title;
		         ImageView category_icon;
		         LinearLayout list_layout;
		         View list_mark;
		         String type;
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View rowView = convertView;
		        ViewHolder holder;

		        
		        // Starting sizes; the section branch replaces them with 20 dp and 32 dp worth of
		        // pixels, and other rows get 55 dp below.
		        int image_height = 50;
		        int sep_height = 55;
		        if (rowView == null){
		        	// Get a new instance of the row layout view
		            rowView = vi.inflate(R.layout.category, null);
		    	    holder = new  ViewHolder();
		    	    holder.list_mark = rowView.findViewById(R.id.list_mark);
		    	    holder.title = (TextView)rowView.findViewById(R.id.category_name);
		    	    holder.category_icon =  (ImageView)rowView.findViewById(R.id.category_icon);
		    	    holder.list_layout = (LinearLayout) rowView.findViewById(R.id.list_layout);
		    	  
		            rowView.setTag( holder );
		            
		        }else{
		        	holder = (ViewHolder) rowView.getTag();
		        }

		    	
		    	HashMap<String, Object> entry = mData.get(position);
		    	String name = (String) entry.get("name");
		    	
		    	String title = (String) entry.get("title");
		    	// Every entry needs a non-null type, since it is compared with equals before the
		    	// null check further down.
		    	String  menu_type = (String) entry.get("type");
		    	String menu_item = (String) entry.get("menu_item");
		    	holder.title.setText(title);
		    	
		    	// Filled from the "title" key, not "type".
		    	holder.type = (String) entry.get("title");
		    	Integer icon_id =(Integer)entry.get("icon");
		    	// Entries without an icon get the empty drawable so a recycled row does not keep
		    	// an earlier icon.
		    	if (icon_id == null) {
		    		icon_id = R.drawable.empty;
		    	}
		    	if(menu_type.equals("item")) {
		    		holder.category_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    	}else {
		    		holder.category_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    	}
		    	holder.category_icon.setImageResource(icon_id);
		    	if( mChannelsLogos != null && !mChannelsLogos.isEmpty() &&
		    			!menu_type.equals("section") ) {
		    		// Badge keys are matched in lowercase, so a menu name "Sports" looks up
		    		// "sports"; sections never show a badge, and the name must be non-null here.
		    		name = name.toLowerCase();
		    		if (mChannelsLogos.containsKey(name) &&
		    					!mChannelsLogos.get(name).isEmpty()) {
		    			// The badge value is a file name added to a fixed image path, so the
		    			// resulting URL is never empty.
		    			String logo = "http://media.example/img/newspics/" + mChannelsLogos.get(name);
		    			if(logo != null && !logo.isEmpty()) {
		    				// The hash tag is set before the circular load, as in the other
		    				// adapters, so the request for this row carries the row's logo hash.
		    				holder.category_icon.setTag(Utils.getSHA1(logo));
		    			    mImageLoader.DisplayCircularImage(logo,(Activity)mContext,  holder.category_icon);
		    			}
		    			
		    		}
			    	
		    	}
		    	if(menu_type.equals("login")) {
		    		@SuppressWarnings("unused")
						String email = mSettings.getUserEmail();
		    		@SuppressWarnings("unused")
						String provider = mSettings.getSocialAuthProvider();
		    		// Login rows always show the bundled avatar drawable, cropped round, in place
		    		// of any icon or badge set above.
		    		Bitmap   avatar_bmp = mImageLoader.getRoundedShapeFromResource(R.drawable.avatar,  - 1);
		    		if (avatar_bmp != null) {
		    			holder.category_icon.setImageBitmap(avatar_bmp);
		    		}
		    	}
		    	// Background, text color and mark color are reset first so a recycled section row
		    	// does not pass its gray styling to an ordinary row.
		    	rowView.setBackgroundColor(Color.TRANSPARENT);
		    	holder.title.setTextColor(Color.parseColor("#505050"));
		    	holder.list_mark.setBackgroundColor((Color.parseColor("#ffffff"))); 
		    	
		    	
		    	if(menu_type != null)
		    	{
		    		if(menu_type.equals("section")) {
		    			rowView.setBackgroundColor(Color.parseColor("#dedede"));
		    			holder.list_mark.setBackgroundColor((Color.parseColor("#dedede"))); 
		    			holder.title.setTextColor(Color.parseColor("#505050"));
		    			holder.title.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
		    		    // Converts 20 dp to pixels for this screen's density, for example 40
		    		    // pixels at a density of 2.0.
		    		    image_height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
		    					20, mContext.getResources().getDisplayMetrics());
		    			holder.category_icon.getLayoutParams().height = image_height;
		    			sep_height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
		    					32, mContext.getResources().getDisplayMetrics());
		    			if(holder.list_layout != null) { 
		    				AbsListView.LayoutParams layout= new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT ,sep_height);
		    				holder.list_layout.setLayoutParams(layout);
		    			}
		    			// Section rows return here, so they keep the 32 dp height and skip the
		    			// typeface and the 55 dp height set below.
		    			return rowView;
		    		}
		    		// Rows of type "extra" keep the white mark; others take their category's
		    		// stored color when Settings has one for menu_item.
		    		if (!menu_type.equals("extra")) {
		    			if (menu_item !=  null) {
		    				String  color = mSettings.getCatColor(menu_item);
		    				if( color != null) {
		    					holder.list_mark.setBackgroundColor(Color.parseColor(color)); 
		    				}
		    			}
		    		}
		    	}
		    
		    	if ( holder.list_layout != null) {
		    		 // Resets the row to 55 dp, since a recycled row may still carry a section's
		    		 // 32 dp height.
		    		 sep_height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
	    					55, mContext.getResources().getDisplayMetrics());
		 		    AbsListView.LayoutParams layout= new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT ,sep_height);
		 		    holder.list_layout.setLayoutParams(layout);
		    	}
		    	
		    	holder.title.setTypeface(tf );

		    	return rowView;
		    }
		 
		}
	
}
