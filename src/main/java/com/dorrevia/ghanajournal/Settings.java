/*
 * Stores the app's settings and local content in two kinds of storage. Scalar settings and small
 * JSON strings go into one private SharedPreferences file through a single shared editor, and each
 * setter commits its change right away. Channels, articles, badges, media bundles, feed positions
 * and image records go into the database through DAO objects created fresh inside each method.
 * Channel import and export use JSON strings, and the read-article list is a JSON object of SHA-1
 * title hashes kept in preferences. The home-screen builders combine the active categories, each
 * category's channel order and each channel's unread articles into lists of maps for the views.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.dorrevia.ghanajournal.dao.BadgeDao;
import com.dorrevia.ghanajournal.dao.CountryFeedDao;
import com.dorrevia.ghanajournal.dao.CountryFeedTable;
import com.dorrevia.ghanajournal.dao.FeedDao;
import com.dorrevia.ghanajournal.dao.FeedImagesDao;
import com.dorrevia.ghanajournal.dao.FeedPositionDao;
import com.dorrevia.ghanajournal.dao.FeedPositionTable;
import com.dorrevia.ghanajournal.dao.FeedTable;
import com.dorrevia.ghanajournal.dao.MediaBundleDao;
import com.turbomanage.storm.exception.TooManyResultsException;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Settings object holds only the two preference handles, the context and a Gson instance, and
 * builds a new DAO from the context on each database call, so several instances can exist at once.
 * The synchronized methods lock only their own instance, not other instances.
 */
public class Settings {

	private final static String TAG = Settings.class.getName();
	/**
	 * The preference file name is built from Config.APP_NAME. Changing either part of the name
	 * makes the app open a different, empty file, and every stored setting falls back to its
	 * default.
	 */
	private final static String APP_SHARED_PREFS = "com.caurys." + Config.APP_NAME + "_preferences";
	/**
	 * Gson type token for a HashMap of String to String, kept for callers that deserialize such
	 * maps. A plain class literal would lose the generic key and value types to erasure.
	 */
	public final static Type FEED_LIST_TYPE = new TypeToken<HashMap<String, String>>() {
	}.getType();
	private SharedPreferences appSharedPrefs;
	/**
	 * One editor is shared by all setters. An editor keeps its pending puts until a commit, so a
	 * put left without a commit would be written by whichever unrelated setter commits next.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Used to build the DAOs and to check the network type in shouldLoadImages.
	 */
	private Context mContext;
	/**
	 * Shared Gson used by getOnlineCategories; jsonToChannels builds its own instance.
	 */
	private Gson gson = new Gson();

	public Settings(Context ctx) {		
		mContext = ctx;
		// MODE_PRIVATE keeps the file readable only by this app's own user id. The editor is taken
		// once here and reused for the object's lifetime.
		this.appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
	}
	
	/**
	 * Returns the stored counter and then advances it, so on a fresh install successive calls
	 * return 1, 2, 3 while the stored value runs one ahead. The synchronized lock keeps two
	 * threads on the same instance from getting the same number.
	 */
	public synchronized long getCurrentRun() {
		long current = appSharedPrefs.getLong("CurrentRun", 1);
		updateCurrentRun(current);
		return current;
	}
	
	/**
	 * Writes current + 1. If the sum reaches Long.MAX_VALUE - 1 it wraps back to 1 instead of
	 * overflowing into negative values, so the next getCurrentRun returns 1.
	 */
	public void updateCurrentRun(long current) {
		current += 1;
		if (current >= Long.MAX_VALUE - 1)
			current = 1;
		prefsEditor.putLong("CurrentRun", current);
		prefsEditor.commit();
	}
	
	public boolean isAlarmEnabled() {
		return appSharedPrefs.getBoolean("AlarmEnabled", false);
	}
	
	public void saveAlarmEnabled(boolean enable) {
		prefsEditor.putBoolean("AlarmEnabled", enable);
		prefsEditor.commit();
	}
	
	/**
	 * Reads true until saveInitialFirstRun(false) has been called once.
	 */
	public boolean isInitialFirstRun() {
		return appSharedPrefs.getBoolean("InitialFirstRun", true);
	}
	
	public void saveInitialFirstRun(boolean enable) {
		prefsEditor.putBoolean("InitialFirstRun", enable);
		prefsEditor.commit();
	}
	
	/**
	 * Each category has its own key, for example "InitialRun_sports" for the category "sports". It
	 * reads true until saveInitialRun stores false for that exact category string, so case
	 * differences count as different categories.
	 */
	public boolean isInitialRun(String category) {
		return appSharedPrefs.getBoolean("InitialRun_"+category, true);
	}
	
	public void saveInitialRun(String category, boolean enable) {
		prefsEditor.putBoolean("InitialRun_"+category, enable);
		prefsEditor.commit();
	}
	
	/**
	 * Defaults to true, so the board reloads until setReloadFeedBoard(false) is stored.
	 */
	public boolean shouldReloadFeedBoard() {
		return appSharedPrefs.getBoolean("ReloadFeedBoard", true);
	}
	
	public void setReloadFeedBoard(boolean enable) {
		prefsEditor.putBoolean("ReloadFeedBoard", enable);
		prefsEditor.commit();
	}
	
	public boolean shouldUpdateOnStartup() {
		return appSharedPrefs.getBoolean("UpdateOnStartup", false);
	}
	
	public void setUpdateOnStartup(boolean enable) {
		prefsEditor.putBoolean("UpdateOnStartup", enable);
		prefsEditor.commit();
	}
	
	/**
	 * Defaults to true when nothing is stored.
	 */
	public boolean shouldShowUpdateNotification() {
		return appSharedPrefs.getBoolean("ShowUpdateNotification", true);
	}
	
	public void setShowUpdateNotification(boolean enable) {
		prefsEditor.putBoolean("ShowUpdateNotification", enable);
		prefsEditor.commit();
	}
	
	/**
	 * Returns 1 when nothing is stored. updateInsterstitialCount builds on that starting value.
	 */
	public synchronized long getInsterstitialCount() {
		long current = appSharedPrefs.getLong("InsterstitialCount", 1);
		return current;
	}
	
	/**
	 * Reads the count, adds one and stores it. On a fresh install the stored value goes 2, 3, 4
	 * and so on, wrapping to 1 near Long.MAX_VALUE like updateCurrentRun.
	 */
	public void updateInsterstitialCount() {
		long current = getInsterstitialCount() + 1;
		if (current >= Long.MAX_VALUE - 1)
			current = 1;
		prefsEditor.putLong("InsterstitialCount", current);
		prefsEditor.commit();
	}
	
	/**
	 * Increments before reading, so after n calls the stored count is n + 1. The result is true
	 * when that count is a multiple of 37: first on call 36 (count 37), then on call 73 (count
	 * 74).
	 */
	public boolean shouldShowInterstitialAds() {
		updateInsterstitialCount();
		return (getInsterstitialCount() % 37) == 0;
	}
	
	/**
	 * Images load on Wi-Fi whatever the setting. Off Wi-Fi they load only when the Wi-Fi-only
	 * option is off, so the result is false only for a non-Wi-Fi network with the option on.
	 */
	public boolean shouldLoadImages() {
		return Utils.isNetworkTypeWifi(mContext) || !shouldLoadImagesOnWifiOnly();
	}
	
	public boolean shouldLoadImagesOnWifiOnly() {
		return appSharedPrefs.getBoolean("LoadImagesOnWifiOnly", false);
	}
	
	public void setLoadImagesOnWifiOnly(boolean enable) {
		prefsEditor.putBoolean("LoadImagesOnWifiOnly", enable);
		prefsEditor.commit();
	}
	
	/**
	 * Defaults to true, so read articles are hidden until setHideReadFeed(false) is stored.
	 */
	public boolean shouldHideReadFeed() {
		boolean ret = appSharedPrefs.getBoolean("HideReadFeed", true);
		return ret;
	}
	
	public void setHideReadFeed(boolean enable) {
		prefsEditor.putBoolean("HideReadFeed", enable);
		prefsEditor.commit();
	}
	
	
	/**
	 * Defaults to 20 when no value has been saved.
	 */
	public int getFeedMAX() {
		return appSharedPrefs.getInt("FeedMAX", 20);
	}

	
	public void saveFeedMAX(int max) {
		prefsEditor.putInt("FeedMAX", max);
		prefsEditor.commit();
	}
	
	/**
	 * Both widget offsets default to 0 and are stored separately for the 4x2 and 4x1 sizes.
	 */
	public int getFeedWidgetOffset4x2() {
		return appSharedPrefs.getInt("FeedWidgetOffset4x2", 0);
	}
	
	public void setFeedWidgetOffset4x2(int max) {
		prefsEditor.putInt("FeedWidgetOffset4x2", max);
		prefsEditor.commit();
	}
	
	public int getFeedWidgetOffset4x1() {
		return appSharedPrefs.getInt("FeedWidgetOffset4x1", 0);
	}
	
	public void setFeedWidgetOffset4x1(int max) {
		prefsEditor.putInt("FeedWidgetOffset4x1", max);
		prefsEditor.commit();
	}
	
	/**
	 * Returns null, not an empty string, when no widget category is stored. The same holds for
	 * getFeedWidgetChannel.
	 */
	public String getFeedWidgetCategory() {
		return appSharedPrefs.getString("FeedWidgetCategory", null);
	}
	
	public void setFeedWidgetCategory(String cat) {
		prefsEditor.putString("FeedWidgetCategory", cat);
		prefsEditor.commit();
	}
	
	public String getFeedWidgetChannel() {
		return appSharedPrefs.getString("FeedWidgetChannel", null);
	}
	
	public void setFeedWidgetChannel(String name) {
		prefsEditor.putString("FeedWidgetChannel", name);
		prefsEditor.commit();
	}
	
	
	/**
	 * Defaults to 4 when no rate has been saved.
	 */
	public int getFeedUpdateRate() {
		return appSharedPrefs.getInt("FeedUpdateRate", 4);
	}
	
	public void saveFeedUpdateRate(int max) {
		prefsEditor.putInt("FeedUpdateRate", max);
		prefsEditor.commit();
	}
	
	
	/**
	 * Defaults to true. The matching setter is saveUpdateFeedList.
	 */
	public boolean shouldUpdateFeedList() {
		
		return appSharedPrefs.getBoolean("UpdateFeedList", true);
	}
	
	public boolean shouldShowWebPagerOverlay() {
		return appSharedPrefs.getBoolean("ShowWebPagerOverlay", true);
	}
	
	public void setShowWebPagerOverlay(boolean show) {
		prefsEditor.putBoolean("ShowWebPagerOverlay", show);
		prefsEditor.commit();
	}
	
	/**
	 * The stored value is read back by getLastFindUrl, which returns an empty string when nothing
	 * is stored.
	 */
	public void setLastFindUrl(String last_url) {
		prefsEditor.putString("LastFindUrl", last_url);
		prefsEditor.commit();
	}
	
	public String getLastFindUrl() {
		return appSharedPrefs.getString("LastFindUrl", "");
	}
	
	/** The backend's base URL (scheme, host and port), or with fallback the one tried on Wi-Fi when it fails. */
	public String getServerUrl(boolean fallback) {
		return fallback ? appSharedPrefs.getString("ServerFallbackUrl", "https://192.168.1.130:10444")
				: appSharedPrefs.getString("ServerUrl", "https://feeds.example:44381");
	}
	
	/**
	 * Both URLs are written in a single commit, so this method never leaves one updated without
	 * the other.
	 */
	public void setServerUrl(String url, String fallback_url) {
		prefsEditor.putString("ServerUrl", url);
		prefsEditor.putString("ServerFallbackUrl", fallback_url);
		prefsEditor.commit();
	}
		
	public void saveUpdateFeedList(boolean enable) {
		prefsEditor.putBoolean("UpdateFeedList", enable);
		prefsEditor.commit();
	}
	
	/**
	 * Returns an empty string when no signature is stored.
	 */
	public String getFeedSignature() {
		return appSharedPrefs.getString("FeedSignature", "");
	} 
	
	/**
	 * Upper limit on how many channels per category getHomeFeedGroup lists; defaults to 1.
	 */
	public int getStreamPerFeed() {
		return appSharedPrefs.getInt("StreamFeed", 1);
	}
	public void saveStreamPerFeed(int max) {
		prefsEditor.putInt("StreamFeed", max);
		prefsEditor.commit();
	}
	
	public void saveFeedSignature(String text) {
		prefsEditor.putString("FeedSignature", text);
		prefsEditor.commit();
	}
	
	
	/**
	 * Returns an empty string until saveCountriesSignature stores a value.
	 */
	public String getCountriesSignature() {
		return appSharedPrefs.getString("CountriesSignature", "");
	} 
	
	public void saveCountriesSignature(String text) {
		prefsEditor.putString("CountriesSignature", text);
		prefsEditor.commit();
	}
	
	
	/**
	 * Returns -1 when nothing is stored. The key is "LastStation" for both reading and writing, so
	 * keep the two in step.
	 */
	public int getLastPosition() {
		return appSharedPrefs.getInt("LastStation", -1);
	}
	
	
	public void setLastPosition(int position) {
		prefsEditor.putInt("LastStation", position);
		prefsEditor.commit();
	}

	
	/**
	 * Each country has its own key, "MediaSignature_" + country. A fixed non-empty default is
	 * returned until setMediaSignature stores a value for that country.
	 */
	public String getMediaSignature(String country) {
		String text =  appSharedPrefs.getString("MediaSignature_"+country, "12345");  
		return text;
	} 
	
	public void setMediaSignature(String country, String sig) {
		prefsEditor.putString("MediaSignature_"+country, sig);
		prefsEditor.commit();
	}
	
	/**
	 * The country code itself is the preference key, with no prefix. A null code returns an empty
	 * string without touching the preferences.
	 */
	public String getCountryMedia(String code) {
		return code == null ? "" : appSharedPrefs.getString(code, "");
	}
	
	
	/**
	 * Writes under the bare code, so the code shares the key space with every other setting in
	 * this file.
	 */
	public void saveCountryMedia(String code, String text) {
		prefsEditor.putString(code, text);
		prefsEditor.commit();
	}

	
	/**
	 * Removes every badge row. Afterwards getAllBadges falls back to Config.GROUP_ICONS.
	 */
	public void clearBadges() {
		BadgeDao dao = new BadgeDao(mContext);
		dao.deleteAll();
	}
	
	/**
	 * Inserts without looking for an existing row, so repeated calls create duplicate names. That
	 * is why the lookups below catch TooManyResultsException. An empty or null name is ignored.
	 */
	public void addBadge(String name, String badge, String color) {
		if (name == null || name.isEmpty())
		return ;
		BadgeDao dao = new BadgeDao(mContext);
		Badge b = new Badge();
		b.setName(name);
		b.setBadge(badge);
		b.setColor(color);
		dao.insert(b);
	}
	
	/**
	 * Upsert keyed on name. It updates badge and color of the matching row, or inserts a new one
	 * when none exists. It returns the DAO's insert or update result, or -1 for an empty name.
	 * getByExample throws TooManyResultsException if addBadge has already created duplicates.
	 */
	public long setBadge(String name, String badge, String color) {

		if (name == null || name.isEmpty())
			return -1;

		BadgeDao dao = new BadgeDao(mContext);
		Badge b = new Badge();
		long insert = -1;
		b.setName(name);
		Badge d_db = dao.getByExample(b);
		if (d_db == null) {
			b.setBadge(badge);
			b.setColor(color);
			insert = dao.insert(b);
		} else {
			d_db.setColor(color);
			d_db.setBadge(badge);
			insert = dao.update(d_db);
		}
		return insert;
	}
	
	/**
	 * Resolution order: the database row for the name, then the Config.GROUP_ICONS entry with a
	 * fixed URL prefix stripped, then null. When duplicate rows exist, the first listed row's
	 * badge is used.
	 */
	public String getBagde(String name) {
		String result = null;

		if (name == null || name.isEmpty())
			return result;
		
		BadgeDao dao = new BadgeDao(mContext);
		Badge b = new Badge();
		b.setName(name);
		try {
			Badge d_db = dao.getByExample(b);
			if (d_db != null)
				result = d_db.getBadge();
			else if (Config.GROUP_ICONS.get(name) != null)
				result = Config.GROUP_ICONS.get(name).replace("http://media.newsportal.example/img/newspics/", "");
		} catch (TooManyResultsException e) {
			result = dao.listByExample(b).get(0).getBadge();
		}

		return result ;
	}
	
	/**
	 * Same order as getBagde, but the fallback is Config.FEED_HOME_COLORS, used without any
	 * stripping. Duplicate rows resolve to the first listed row's color.
	 */
	public String getCatColor(String name) {
		String result = null;
		if (name == null || name.isEmpty())
			return result;
		BadgeDao dao = new BadgeDao(mContext);
		Badge b = new Badge();
		b.setName(name);
		try {
			Badge d_db = dao.getByExample(b);
			if (d_db != null)
				result = d_db.getColor();
			else
				result = Config.FEED_HOME_COLORS.get(name);
		} catch (TooManyResultsException e) {
			result = dao.listByExample(b).get(0).getColor();
		}
		return result;
	}

	/**
	 * Builds a name-to-badge map from all rows; a later duplicate name overwrites an earlier one.
	 * With no rows the Config.GROUP_ICONS map object itself is returned, so a caller that changes
	 * the result changes that shared map.
	 */
	public HashMap<String, String> getAllBadges() {
		HashMap<String, String> badge = new HashMap<String, String>();
		BadgeDao dao = new BadgeDao(mContext);
		List<Badge> list = dao.listAll();
		if (list != null)
			for (Badge entry : list) 
				badge.put(entry.getName(), entry.getBadge());
		if (badge.isEmpty())
			badge = Config.GROUP_ICONS;
		return badge;
	}
	
	/**
	 * Returns an empty string for a null code, null when no bundle matches, and the stored data
	 * otherwise. Callers must handle both the empty and the null case.
	 */
	public String getMediaFromCode(String code) {
		String result = "";

		if (code == null)
			return result;
		
		MediaBundleDao dao = new MediaBundleDao(mContext);
		MediaBundle md = new MediaBundle();
		md.setCode(code);
		MediaBundle md1 = dao.getByExample(md);
		
		result = md1 == null ? null : md1.getData();

		return result ;
	}
	
	/**
	 * Upsert keyed on code: updates the data of an existing bundle or inserts a new one. Null or
	 * empty code or text returns -1 without touching the database.
	 */
	public long saveMediaByCode(String code, String text) {
		long ret = -1;

		if (code == null || text == null 
				|| code.isEmpty() 
				|| text.isEmpty())
			return ret;
		
		MediaBundleDao dao = new MediaBundleDao(mContext);
		MediaBundle md = new MediaBundle();
		md.setCode(code);
		MediaBundle md1 = dao.getByExample(md);
		
		if (md1 != null) {
			md1.setData(text);
			ret = dao.update(md1);
		} else {
			MediaBundle md2 = new MediaBundle(code, text);
			ret = dao.insert(md2);
		}
	
		return ret;
	}
	
	public String getMedia() {
		return appSharedPrefs.getString("Media", "");
	}
	
	public void saveMedia(String text) {
		prefsEditor.putString("Media", text);
		prefsEditor.commit();
	}

	public String getFeedList() {
		return appSharedPrefs.getString("FeedList", "");
	}
	
	public void saveFeedList(String text) {
		prefsEditor.putString("FeedList", text);
		prefsEditor.commit();
	}
	
	/**
	 * The empty string returned here is what markAsRead and isReaded treat as a list with no
	 * entries.
	 */
	public String getReadFeedList() {
		String list = appSharedPrefs.getString("ReadFeedList", "");
		// If the size is too big > 1 MO
		if (list.length() > (1024 * 1024))
			list = "";
		return list;
	}
	
	public void saveReadFeedList(String data) {
		prefsEditor.putString("ReadFeedList", data);
		prefsEditor.commit();
	}

	/**
	 * Records an article as read by adding SHA-1(title) as a key of the JSON object stored under
	 * "ReadFeedList". It returns the updated object, or null for a null title or a failed put. The
	 * read-modify-write runs under this instance's lock, so two threads using the same Settings
	 * cannot lose each other's additions.
	 */
	public JSONObject markAsRead(String title) {
		if (title == null)
			return null;
		final String hash = Utils.getSHA1(title);
		JSONObject jsonDB;
		synchronized (this) {
			String list_str = getReadFeedList();

			if (list_str.length() == 0) {
				jsonDB = new JSONObject();
			} else {
				try {
					jsonDB = new JSONObject(list_str);
				} catch (JSONException e) {
					jsonDB = new JSONObject();
				}
			}
			
			try {
				// Only the key's presence matters, because isReaded checks with has(); the value
				// true is never read.
				jsonDB.put(hash, true);
				final String list_db = jsonDB.toString(); // JSONObject to String conversion
				saveReadFeedList(list_db);
			} catch (JSONException e) {
				// On failure nothing has been saved yet, so the stored list stays as it was.
				jsonDB = null;
			}
		}
		return jsonDB;
	}

	/**
	 * Hashes the title the same way as markAsRead and checks whether that key exists. A null
	 * title, an empty list or corrupt stored JSON all give false. Parsing happens under the same
	 * lock markAsRead uses.
	 */
	public boolean isReaded(String title) {
		boolean isRead;
		if (title == null)
			return false;
		
		JSONObject jsonDB;
		final String hash = Utils.getSHA1(title);
		synchronized (this) {
			String list_str = getReadFeedList();

			if (list_str.length() == 0) {
				jsonDB = new JSONObject();
			} else {
				try {
					jsonDB = new JSONObject(list_str);
				} catch (JSONException e) {
					jsonDB = new JSONObject();
				}
			}
		}
		
		isRead = jsonDB.has(hash);
		return isRead;
	}
	
	/**
	 * Writes an empty JSON object under any key. For "ReadFeedList" this resets the read list,
	 * because the "{}" parses to an object with no keys.
	 */
	public void clearList(String name) {
		prefsEditor.putString(name, "{}");
		prefsEditor.commit();
	}
	
	
	
	/**
	 * Adds a position row only when no row matches all of code, name and category. Returns the
	 * insert result, or -1 when such a row already exists or an argument is null.
	 */
	public long pushFeedPosition(String code, String  name, String category) {
		long ret = -1;
		if (name == null 
				|| code == null
				|| category == null) {
			return ret;
		}
		
		FeedPositionDao dao = new FeedPositionDao(mContext);
		List<FeedPosition> allFeed = dao.load()
				.eq(FeedPositionTable.Columns.CODE, code)
				.eq(FeedPositionTable.Columns.NAME, name)
				.eq(FeedPositionTable.Columns.CATEGORY, category)
				.list();
		if (allFeed.size() <= 0) {
			// The new position is the count of all rows in the table, not only this code or
			// category. For example, with 5 rows anywhere the new row gets position 5, which
			// places it last.
			int pos = dao.listAll().size();
			FeedPosition new_pos = new FeedPosition(code, name, category, pos);
			ret = dao.insert(new_pos);
		}
		
		
		return ret;
	}
	
	/**
	 * Looks up the channel by code, lowercased category and name, and changes only the position of
	 * an existing row. Returns -1 when nothing matches; no row is created.
	 */
	public long updateFeedPosition(String code, String category, String  name, int position) {
		long ret = -1;
		if (name == null 
				|| code == null
				|| category == null) {
			return ret;
		}
		
		CountryFeedDao dao_n = new CountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		c_feed.setCode(code);
		c_feed.setCategory(category.toLowerCase());
		c_feed.setName(name);
		CountryFeed db_feed = dao_n.getByExample(c_feed);
		
		if (db_feed != null) {
			db_feed.setPosition(position);
			ret = dao_n.update(db_feed);
		}
		return ret;
	}
	
	/**
	 * Unlike the lookups around it, this passes the category without lowercasing. Each map has the
	 * keys "code", "name" and "pos", and "pos" holds an Integer rather than a String. A null code
	 * returns null instead of an empty list.
	 */
	ArrayList<HashMap<String, Object>> getFeedPosition(String code, String category) {
		ArrayList<HashMap<String, Object>> pos_list = null;
		if (code == null) 
			return pos_list;
		
		pos_list = new ArrayList<HashMap<String, Object>>();
		MyCountryFeedDao dao_n = new MyCountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		c_feed.setCode(code);
		c_feed.setCategory(category);
		
		List<CountryFeed> allFeed = dao_n.getCountryFeed(c_feed, 0);
		for (CountryFeed ac_feed : allFeed) {
			HashMap<String, Object> pos = new HashMap<String, Object>();
			pos.put("code", ac_feed.getCode());
			pos.put("name", ac_feed.getName());
			pos.put("pos", ac_feed.getPosition());
			pos_list.add(pos);
		}
		return pos_list;
	}
	
	/**
	 * The category is lowercased before the query, so it must be non-null. The limit is passed to
	 * the DAO unchanged.
	 */
	ArrayList<String> getFeedOrdersStringArray(String code, String category, int limit) {
		ArrayList<String> list = null;
		if (code == null) 
			return list;
		
		MyCountryFeedDao dao_n = new MyCountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		c_feed.setCode(code);
		c_feed.setCategory(category.toLowerCase());
		 		
		list = dao_n.getCountryFeedNameByPosition(c_feed, limit);
		return list;
	}
	
	/**
	 * Null code returns null; otherwise the sorted channel names come from the DAO, matched on
	 * code and category.
	 */
	ArrayList<String> getChannelsOrdersStringArray(String code, String category) {
		ArrayList<String> list = null;
		if (code == null) 
			return list;
		
		MyCountryFeedDao dao_n = new MyCountryFeedDao(mContext);
		list = dao_n.getStreamNameSorted(new CountryFeed(code, category));
		return list;
	}

	
	/**
	 * Finds the channel by its own fields as an example and stores the date as its last update.
	 * Returns -1 when the channel is null, has no match, or matches several rows; the several-rows
	 * case is caught and nothing is changed.
	 */
	public long setChannelLastUpdate(CountryFeed channel, Date date) {
		long ret = -1;
		if (channel == null)
			return ret;
		
		MyCountryFeedDao dao_n = new MyCountryFeedDao(mContext);
		try {
			CountryFeed c_db = dao_n.getByExample(channel);
			
			if (c_db != null) {
				c_db.setLastUpdate(date);
				ret = dao_n.update(c_db);
			}
		} catch (TooManyResultsException e) {
		}
	
		return ret;
	}
	
	
	/**
	 * Inserts every article from the maps that is not already stored for this code, category and
	 * stream, and returns how many inserts returned a positive result. It returns 0 when all were
	 * duplicates and -1 when an argument is null.
	 */
	public long pushFeedGroup(String code, String category, String stream_name, ArrayList<HashMap<String, String>> articles) {
		long ret = 0;
		if(stream_name == null 
				|| articles == null 
				|| category == null
				|| code == null
				)
			return -1;
		

		FeedDao dao = new FeedDao(mContext);
		
		// Reverses the caller's list in place, so the last map is inserted first, and the caller
		// sees the reversed order afterwards.
		Collections.reverse(articles);
		for (HashMap<String, String> line : articles) {
			
			String name = line.get("name");
			String title = line.get("title");
			String encoding = line.get("encoding");
			String maintitle = line.get("maintitle");
			String subtitle = line.get("subtitle");
			String link = line.get("link");
			String favicon = line.get("favicon");
			String description = line.get("description");
			String description_short = line.get("description_short");
			String pubdate = line.get("pubdate");
			String image  = line.get("image");
			String media  = line.get("media");
			String readed = line.get("readed");
			
			Feed f = new Feed(code, category, stream_name);
			f.setTitle(title);
			
			// An article counts as a duplicate by code, category, stream name and title. If more
			// than one row already matches, the article is skipped as well.
			try {
				Feed result = dao.getByExample(f);
				if (result != null) 
					continue;
			} catch (TooManyResultsException e) {
				continue;
			}
					
			f.setDescription(description);
			f.setDescription_short(description_short);
			f.setEncoding(encoding);
			f.setFavicon(favicon);
			f.setImage(image);
			f.setMedia(media);
			f.setName(stream_name);
			f.setLink(link);
			f.setMaintitle(maintitle);
			f.setPubdate(pubdate);
			// New rows always start unread and unsaved; the map's "readed" value is not applied.
			f.setReaded(false);
			f.setSaved(false);
			f.setSubtitle(subtitle);
			f.setCreated(new Date());
			
			// A failed insert simply isn't counted, and the loop continues with the next article.
			if (dao.insert(f) > 0)
				++ret;

		}
		
		return ret;
	}
	
	/**
	 * Inserts one article without any duplicate check, so calling it twice stores the same article
	 * twice. Returns the DAO insert result, or -1 for a null argument.
	 */
	public long pushSingleFeed(String code, String category, String stream_name, HashMap<String, String> line) {
		long ret = -1;
		if(stream_name == null 
				|| line == null 
				|| category == null
				|| code == null
				)
			return ret;

		FeedDao dao = new FeedDao(mContext);

		String name = line.get("name");
		String title = line.get("title");
		String encoding = line.get("encoding");
		String maintitle = line.get("maintitle");
		String subtitle = line.get("subtitle");
		String link = line.get("link");
		String favicon = line.get("favicon");
		String description = line.get("description");
		String description_short = line.get("description_short");
		String pubdate = line.get("pubdate");
		String image  = line.get("image");
		String media  = line.get("media");
		String readed = line.get("readed");
		
		Feed f = new Feed(code, category, name);
		f.setTitle(title);
		f.setDescription(description);
		f.setDescription_short(description_short);
		f.setEncoding(encoding);
		f.setFavicon(favicon);
		f.setImage(image);
		f.setMedia(media);
		// This replaces the name given to the constructor above, so the stored name is
		// stream_name, not the map's "name".
		f.setName(stream_name);
		f.setLink(link);
		f.setMaintitle(maintitle);
		f.setPubdate(pubdate);
		f.setReaded(false);
		f.setSaved(false);
		f.setSubtitle(subtitle);
		f.setCreated(new Date());
		
		ret = dao.insert(f);
		
		return ret;
	}
	
			
	/**
	 * Matches on code, url and, when given, the lowercased category. The name is only checked for
	 * null and does not take part in the match.
	 */
	public boolean channelExist(String code, String category, String name, String url) {
	
		boolean exists = false;
		
		if (name == null 
				|| url == null
				|| code == null
				)
			return exists;
		
		
		
		CountryFeed c_feed = new CountryFeed();
		c_feed.setCode(code);
		if (category != null)
			c_feed.setCategory(category.toLowerCase());
		c_feed.setUrl(url);

		CountryFeedDao dao = new CountryFeedDao(mContext);
		CountryFeed c_feed_db = dao.getByExample(c_feed);
		
		if (c_feed_db != null) {
			exists = true;
		}
		return exists;
	}
	
	/**
	 * Deletes the channel row matched by code, lowercased category and url, then deletes feeds for
	 * code, category and name. The feed delete receives the category as passed, without
	 * lowercasing. The feed delete runs even when no channel row was found.
	 */
	public void deleteExist(String code, String category, String name, String url) {
		
		if (name == null 
				|| url == null
				|| category == null
				|| code == null
				)
			return;
		
		CountryFeed c_feed = new CountryFeed();
		c_feed.setCode(code);
		c_feed.setCategory(category.toLowerCase());
		c_feed.setUrl(url);

		CountryFeedDao dao = new CountryFeedDao(mContext);
		CountryFeed c_feed_db = dao.getByExample(c_feed);
		
		if (c_feed_db != null) {
			dao.delete(c_feed_db.getId());
		}
		Feed f = new Feed(code, category, name);
		MyFeedDao feed_dao = new MyFeedDao(mContext);
		feed_dao.deleteFrom(f);
	}
	
	/**
	 * Insert-only: an existing channel with the same code, lowercased category and url is left
	 * untouched and -1 is returned. Null or empty required fields also return -1.
	 */
	public long pushChannel(String code, String category, String name, String desc, String url, String hash, int pos) {
		long ret = -1;
		if (name == null 
				|| url == null
				|| category == null
				|| code == null
				)
			return ret;
		
		if (name.isEmpty() 
				|| url.isEmpty()
				|| category.isEmpty()
				|| code.isEmpty()
				)
			return ret;
		
		CountryFeedDao dao = new CountryFeedDao(mContext);
		
		CountryFeed c_feed = new CountryFeed();
		c_feed.setCode(code);
		c_feed.setCategory(category.toLowerCase());
		c_feed.setUrl(url);
		
		// The lookup runs before name, hash, description and the disabled flag are set, so only
		// code, category and url decide whether the channel exists.
		CountryFeed c_feed_db = dao.getByExample(c_feed);
		
		c_feed.setName(name);
		c_feed.setHash(hash);
		c_feed.setDescription(desc);
		c_feed.setDisabled(false);

		if (c_feed_db == null) {

			c_feed.setPosition(pos);
			c_feed.setCreated(new Date());
			ret = dao.insert(c_feed);
		}
		return ret;
	}
	
	/**
	 * Insert-only like the overload above, with a logo and an enable flag. Empty strings are
	 * accepted here, because only null is checked.
	 */
	public long pushChannel(String code, String category, String name, String desc, String url, String hash, int pos, String logo, boolean enable) {
		long ret = -1;
		if (name == null 
				|| url == null
				|| category == null
				|| code == null
				)
			return ret;
		
		
		CountryFeedDao dao = new CountryFeedDao(mContext);
		
		CountryFeed c_feed = new CountryFeed();
		c_feed.setCode(code);
		c_feed.setCategory(category.toLowerCase());
		c_feed.setUrl(url);
		// The disabled flag is set before the lookup and so takes part in the match. An existing
		// row with the opposite flag is not found, and a second row gets inserted.
		if (!enable) {
			c_feed.setDisabled(true);
		} else
			c_feed.setDisabled(false);
		
		CountryFeed c_feed_db = dao.getByExample(c_feed);
		
		c_feed.setDescription(desc);
		c_feed.setHash(hash);
		c_feed.setName(name);
		// The literal string "null" is stored as a real null logo, so getCountryFeed later reports
		// it as a missing logo.
		c_feed.setLogo(logo != null && logo.equals("null") ? null : logo);

		if (c_feed_db == null) {

			c_feed.setPosition(pos);
			c_feed.setCreated(new Date());
			ret = dao.insert(c_feed);
		}
		return ret;
	}
	
	
	/**
	 * Uses the caller's object as the lookup example, so every field it has set takes part in the
	 * match. On insert it also sets the created date on the caller's object.
	 */
	public long pushChannel(CountryFeed countryFeed) {
		long ret = -1;
		
		if (countryFeed == null || countryFeed.getName() == null 
				|| countryFeed.getUrl() == null
				|| countryFeed.getCategory() == null
				|| countryFeed.getCode() == null
				)
			return ret;
		
		CountryFeedDao dao = new CountryFeedDao(mContext);
		
		CountryFeed c_feed_db = dao.getByExample(countryFeed);
		
		if (c_feed_db == null) {
			countryFeed.setCreated(new Date());
			ret = dao.insert(countryFeed);
		} 
	
		return ret;
	}
	
	/**
	 * Lists the enabled channels for a code, optionally narrowed to one category, as string maps
	 * in the DAO's result order. The category is compared as given, without lowercasing. A null
	 * code returns null.
	 */
	ArrayList<HashMap<String, String>> getCountryFeed(String code, String category) {
		ArrayList<HashMap<String, String>> CountryfeedList = null;
		if (code == null) 
			return CountryfeedList;
		
		CountryFeedDao dao = new CountryFeedDao(mContext);
		CountryfeedList = new ArrayList<HashMap<String, String>>();
		List<CountryFeed> resultList = null;
		
		if (category != null)
			resultList = dao.load().eq(CountryFeedTable.Columns.CODE, code)
				.eq(CountryFeedTable.Columns.CATEGORY, category)
				.eq(CountryFeedTable.Columns.DISABLED, false)
				.list();
		else
			resultList = dao.load().eq(CountryFeedTable.Columns.CODE, code)
			.eq(CountryFeedTable.Columns.DISABLED, false)
			.list();
		
		for (CountryFeed entry : resultList) {
			HashMap<String, String> new_entry = new HashMap<String, String>();
			new_entry.put("name", entry.getName());
			new_entry.put("category", entry.getCategory());
			new_entry.put("country", entry.getCode());
			new_entry.put("url", entry.getUrl());
			new_entry.put("hash", entry.getHash());
			new_entry.put("logo", entry.getLogo());
			// Stored as a decimal string; for example position 3 becomes "3".
			new_entry.put("position", Integer.valueOf(entry.getPosition())
					.toString());
			boolean is_disabled = entry.isDisabled();
			new_entry.put("disabled", is_disabled ? "true" : "false");
			CountryfeedList.add(new_entry);
		}
			
		return CountryfeedList;
	}
	
	/**
	 * Same query and fields as getCountryFeed, but each entry also gets type "entry", and a map of
	 * type "section" is inserted before the first entry of each category run. For categories a, a,
	 * b the result is: section a, entry, entry, section b, entry.
	 */
	ArrayList<HashMap<String, String>> getCountryFeedWithSection(String code, String category) {
		ArrayList<HashMap<String, String>> CountryfeedList = null;
		if (code == null) 
			return CountryfeedList;
		
		CountryFeedDao dao = new CountryFeedDao(mContext);
		CountryfeedList = new ArrayList<HashMap<String, String>>();
		List<CountryFeed> resultList = null;
		
		if (category != null)
			resultList = dao.load().eq(CountryFeedTable.Columns.CODE, code)
				.eq(CountryFeedTable.Columns.CATEGORY, category)
				.eq(CountryFeedTable.Columns.DISABLED, false)
				.list();
		else
			resultList = dao.load().eq(CountryFeedTable.Columns.CODE, code)
			.eq(CountryFeedTable.Columns.DISABLED, false)
			.list();
		
		String last_category = "";
		for (CountryFeed entry : resultList) {
			HashMap<String, String> new_entry = new HashMap<String, String>();
			String cat = entry.getCategory();
			String type = "entry";
			
			new_entry.put("name", entry.getName());
			new_entry.put("category", entry.getCategory());
			new_entry.put("country", entry.getCode());
			new_entry.put("url", entry.getUrl());
			new_entry.put("hash", entry.getHash());
			new_entry.put("logo", entry.getLogo());
			new_entry.put("position", Integer.valueOf(entry.getPosition())
					.toString());
			boolean is_disabled = entry.isDisabled();
			new_entry.put("disabled", is_disabled ? "true" : "false");
			
			new_entry.put("type", type);

			// A section is emitted at each change of category, not once per category. If the DAO
			// returns a, b, a, then category a gets two section headers.
			if (!cat.equals(last_category)) {
				HashMap<String, String> section_entry = new HashMap<String, String>();
				type = "section";
				section_entry.put("type", type);
				section_entry.put("category", cat);
				CountryfeedList.add(section_entry);
				last_category = cat;
			}

			CountryfeedList.add(new_entry);
		}
			
		return CountryfeedList;
	}
	
	/**
	 * Null code returns null; otherwise the DAO query is grouped by category and the limit 0 is
	 * passed unchanged.
	 */
	List<CountryFeed> getCountryFeedRaw(String code, String category) {
		List<CountryFeed> list = null;
		if (code == null) 
			return list;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed cf = new CountryFeed();
		cf.setCode(code);
		cf.setCategory(category);
		
		list = dao.getCountryFeedGroupByCategory(cf, 0);
		return list;
	}
	
	
	/**
	 * Matches the channel by url alone and stores last_update in its hash field. Returns -1 when
	 * no row matches or when several do.
	 */
	long updateStreamLastUpdate(String url, String last_update) {
		long ret = -1;
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		c_feed.setUrl(url);
		try {
			CountryFeed cf = dao.getByExample(c_feed);
			if (cf != null) {
				cf.setHash(last_update);
				ret = dao.update(cf);
			}
		} catch (TooManyResultsException e) {
		}
	
		return ret;
	}


	ArrayList<String> getCountryCategories(String code) {
		ArrayList<String> list = null;
		if (code == null) 
			return list;
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);	
		
		list = dao.getCategories(code);	
		return list;
	}


	/**
	 * When no online list applies and the code is null, this returns null rather than an empty
	 * list.
	 */
	ArrayList<String> getCountryActiveCategories(String code) {
		// Online categories take precedence over the local database
		ArrayList<String> data = getOnlineCategories();
		if (!data.isEmpty())
			return data;
		if (code == null) 
			return null;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);	
		data = dao.getActiveCategories(code);
		return data;
	}

	
	/**
	 * Replaces all channels with those in a JSON array, deletes every stored article, and returns
	 * the DAO's insertMany result. It returns -1 for null input or an empty array. Each value must
	 * be a JSON string, as getChannelsListAsJson writes them, because id and position are cast to
	 * String and then parsed.
	 */
	public long jsonToChannels(String json) {
		
		long ret = -1;
		
		if (json == null)
			return ret;
		
		Gson gson = new Gson();
		
		@SuppressWarnings("unchecked")
		ArrayList<LinkedTreeMap<String, String>> list = gson.fromJson(json, ArrayList.class);

		if (list == null || list.isEmpty()) {
			return ret;
		}
		// Channels are cleared before any entry is parsed. A bad id or position then throws, and
		// the app is left with no channels at all.
		clearAllChannels();
		ArrayList<CountryFeed> c_lst = new ArrayList<CountryFeed>();
		// This is the same pattern that Date.toString produces, parsed with its English day and
		// month names whatever the default locale.
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

		
		for (LinkedTreeMap<String, String> entry : list) {
			CountryFeed cf = new CountryFeed();

			// parseLong and parseInt throw on a missing or non-numeric value, which aborts the
			// whole import.
			cf.setId(Long.parseLong(entry.get("id")));
			cf.setCode(entry.get("code"));
			cf.setCategory(entry.get("category"));
			cf.setDescription(entry.get("description"));
			cf.setFeeds(entry.get("feed"));
			cf.setHash(entry.get("hash"));
			cf.setLogo(entry.get("logo"));
			cf.setName(entry.get("name"));
			cf.setUrl(entry.get("url"));

			cf.setPosition(Integer.parseInt(entry.get("position")));
			cf.setDisabled(Boolean.parseBoolean(entry.get("disabled")));

			cf.setName(entry.get("name"));
			
			// Dates are reset to a fixed past date so the channels get refreshed
			try {
				// Created and last-update dates are not taken from the JSON. Every imported
				// channel gets this same parsed date, and the current time is used if parsing
				// fails.
				Date date = format.parse("Sun Apr 08 16:37:00 CEST 2012");
				cf.setLastUpdate(date);
			} catch (Exception e) {
				cf.setLastUpdate(new Date());
			}
			
			try {
				Date date = format.parse("Sun Apr 08 16:37:00 CEST 2012");
				cf.setCreated(date);
			} catch (Exception e) {
				cf.setCreated(new Date());
			}
			c_lst.add(cf);
		}

		// Every loop iteration adds one channel, so the sizes match whenever the loop finishes; an
		// exception inside it leaves this block unreached.
		if (c_lst.size() == list.size()) {

			MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
			ret = dao.deleteAll();
			

			Log.d(TAG, "Channels deleted: " + ret);
			
			MyFeedDao feed_dao = new MyFeedDao(mContext);
			// All stored articles are deleted, not only those of the replaced channels.
			ret = feed_dao.deleteAll();
			Log.d(TAG, "Feeds deleted: " + ret);

			ret = dao.insertMany(c_lst);
			
			
		}
		
		return ret;
	}	
	
	/**
	 * Exports every channel as a JSON array of string maps, including id, position and disabled as
	 * strings, so jsonToChannels can read them back. Returns "[]" for a null or empty table.
	 */
	public String getChannelsListAsJson() {
		String list_json = "[]";
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		List<CountryFeed> list = dao.listAll();
		
		if (list != null) {
			if (list.isEmpty())
				return list_json;
			ArrayList<HashMap<String, String>> channel_map = new ArrayList<HashMap<String, String>>();
			for (CountryFeed c : list) {
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("id", c.getId()+"");
				entry.put("code", c.getCode());
				entry.put("category", c.getCategory());
				entry.put("description", c.getDescription());
				entry.put("feed", c.getFeeds());
				entry.put("hash", c.getHash());
				entry.put("logo", c.getLogo());
				entry.put("name", c.getName());
				entry.put("url", c.getUrl());
				entry.put("position", c.getPosition()+"");
				entry.put("disabled", c.isDisabled()+"");
				Date created = c.getCreated();
				if (created == null) {
					created = new Date();
				}
				// Date.toString gives the same pattern jsonToChannels parses with; a missing date
				// is replaced by the current time. jsonToChannels does not read the "created" and
				// "lastUpdate" fields back.
				entry.put("created", created.toString());
				
				Date updated = c.getLastUpdate();
				if (updated == null) {
					updated = new Date();
				}
				entry.put("lastUpdate", updated.toString());
				channel_map.add(entry);
			}
			Gson gson = new Gson();
			list_json =  gson.toJson(channel_map);
		} 

		
		return list_json;
	}

	/**
	 * Matches on code and name across all categories. If several rows match, the first listed one
	 * is returned; if none does, the result is null.
	 */
	CountryFeed getChannelByName(String code, String name) {
		CountryFeed feed = null;
		if (code == null) 
			return feed;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed cf = new CountryFeed();
		cf.setCode(code);
		cf.setName(name);
		try {
			feed = dao.getByExample(cf);
		} catch (TooManyResultsException e) {
			feed = dao.listByExample(cf).get(0);
		}
	
		return feed;
	}
	
	/**
	 * Returns false when no channel matches. Otherwise Utils.shouldUpdateChannel decides from the
	 * channel's stored last-update date.
	 */
	public boolean shlouldUpdateChannel(String code, String category, String name) {
		boolean shouldUpdate = false;

		CountryFeed channel = getChannelByName(code, category, name);
		if (channel != null)
			shouldUpdate = Utils.shouldUpdateChannel(channel.getLastUpdate());

		return shouldUpdate;
	}
	
	/**
	 * Uses the first channel in the list whose name equals the given name. Returns false for a
	 * null list or when no name matches.
	 */
	public boolean shlouldUpdateChannelFromList(List<CountryFeed> list, String name) {
		boolean shouldUpdate = false;

		if (list == null)
			return shouldUpdate;
		
		for (CountryFeed channel : list) {
			if (channel.getName().equals(name)) {
				shouldUpdate = Utils.shouldUpdateChannel(channel.getLastUpdate());
				break;
			}
		}
		return shouldUpdate;
	}
	
	/**
	 * Same as the two-argument lookup, but the category is part of the match and is used as given,
	 * without lowercasing.
	 */
	CountryFeed getChannelByName(String code, String category, String name) {
		CountryFeed feed = null;
		if (code == null) 
			return feed;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed cf = new CountryFeed();
		cf.setCode(code);
		cf.setName(name);
		cf.setCategory(category);
		try {
			feed = dao.getByExample(cf);
		} catch (TooManyResultsException e) {
			feed = dao.listByExample(cf).get(0);
		}
	
		return feed;
	}
	

	/**
	 * Matches on code only, so disabled channels and every category are included.
	 */
	List<CountryFeed> getChannels(String code) {
		List<CountryFeed> list = null;
		if (code == null) 
			return list;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed cf = new CountryFeed();
		cf.setCode(code);
		
		list = dao.listByExample(cf);
		return list;
	}
	
	List<CountryFeed> getCountryFeedWithsection(String code, String category) {
		List<CountryFeed> list = null;
		if (code == null) 
			return list;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed cf = new CountryFeed();
		cf.setCode(code);
		cf.setCategory(category);
		
		list = dao.getCountryFeedGroupByCategoryWithSection(cf, 0);
		return list;
	}
	
	/**
	 * Builds one list per category, in the order getCountryCategories returns them. Each element
	 * of the result is a List of CountryFeed, stored as Object.
	 */
	ArrayList<Object> getCountryFeedGroupByCategory(String code) {
		ArrayList<Object> resultList = null;
		if (code == null) 
			return resultList;
		
		resultList = new ArrayList<Object>();
		
		ArrayList<String> categories = getCountryCategories(code); 
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);	

		for (String cat: categories) {
			CountryFeed cf = new CountryFeed();
			cf.setCode(code);
			cf.setCategory(cat);
			
			List<CountryFeed> group = dao.getAllCountryFeedGroupByCategory(cf, 0);
			resultList.add(group);
		}
		
		return resultList;
	}
	
	List<CountryFeed> getChannelsFeedFromCategory(String code, String category) {
		List<CountryFeed> list = null;
		if (code == null) 
			return list;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed cf = new CountryFeed();
		cf.setCode(code);
		cf.setCategory(category);
		
		list = dao.getAllCountryFeedGroupByCategory(cf, 0);
		
		return list;
	}

	public ArrayList<String> getCountryFeedUrl(String code) {
		ArrayList<String> list = null;
		if (code == null) 
			return list;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed cf = new CountryFeed();
		cf.setCode(code);
		
		list = dao.getStreamUrl(cf);
		return list;
	}


	/**
	 * Flips the disabled flag on the row that matches the given example. Returns -1 for a null
	 * argument or when nothing matches.
	 */
	public long toggleCountry(CountryFeed cf, boolean disable) {
		long ret = -1;
		if (cf == null)
			return ret;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		
	
		c_feed = dao.getByExample(cf);
		
		if (c_feed != null) {
			c_feed.setDisabled(disable);
			ret = dao.update(c_feed);
		}

		return ret;
	}
	
	/**
	 * Requires non-empty code, category and name. It deletes the channel's feeds first and then
	 * the channel rows matching cf, and returns the DAO's delete count, or -1 when validation
	 * fails.
	 */
	public int deleteCountry(CountryFeed cf) {
		int ret = -1;
		
		if (cf == null || cf.getCode() == null || cf.getCategory() == null || cf.getName()  == null)
			return ret;
		
		if (cf.getCode().isEmpty() || cf.getCategory().isEmpty() || cf.getName().isEmpty())
			return ret;
		
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		
		c_feed = dao.getByExample(cf);
		Feed f = new Feed(cf.getCode(), cf.getCategory(), cf.getName());
		MyFeedDao feed_dao = new MyFeedDao(mContext);
		feed_dao.deleteFrom(f);
		
		ret = dao.deleteFrom(cf);

		return ret;
	}
	
	/**
	 * Same validation as deleteCountry. Returns the DAO's count, or -1 when code, category or name
	 * is missing or empty.
	 */
	public int markAllAsRead(CountryFeed cf) {
		int ret = -1;
		
		if (cf == null || cf.getCode() == null || cf.getCategory() == null || cf.getName()  == null)
			return ret;
		
		if (cf.getCode().isEmpty() || cf.getCategory().isEmpty() || cf.getName().isEmpty())
			return ret;
		
		Feed f = new Feed(cf.getCode(), cf.getCategory(), cf.getName());
		MyFeedDao feed_dao = new MyFeedDao(mContext);
		ret = feed_dao.markAllAsRead(f);

		return ret;
	}
	
	public int markAllAsUnRead(CountryFeed cf) {
		int ret = -1;
		
		if (cf == null || cf.getCode() == null || cf.getCategory() == null || cf.getName()  == null)
			return ret;
		
		if (cf.getCode().isEmpty() || cf.getCategory().isEmpty() || cf.getName().isEmpty())
			return ret;
		
		Feed f = new Feed(cf.getCode(), cf.getCategory(), cf.getName());
		MyFeedDao feed_dao = new MyFeedDao(mContext);
		ret = feed_dao.markAllAsUnRead(f);

		return ret;
	}
	
	
	/**
	 * Lists enabled channels for a code and category. The limit is passed to the DAO unchanged,
	 * and the category is not lowercased.
	 */
	List<CountryFeed> getCountryFeedSorted(String code, String category, int limit) {
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		
		c_feed.setCode(code);
		c_feed.setCategory(category);
		c_feed.setDisabled(false);
		return dao.getCountryFeed(c_feed, limit);
	}
	
	
	/**
	 * Returns the first enabled channel matching code, category and name, or null when there is
	 * none.
	 */
	CountryFeed getCountryFeedSorted(String code, String category, String name) {
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		CountryFeed c_feed = new CountryFeed();
		
		c_feed.setCode(code);
		c_feed.setCategory(category);
		c_feed.setName(name);
		c_feed.setDisabled(false);
		List<CountryFeed> resultList = dao.getCountryFeed(c_feed, 0);
		return resultList.size() > 0 ? resultList.get(0) : null;
	}
	
	
	FeedArrayList<HashMap<String, String>> getFeedGroup(String code, String category, String name, int offset) {
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		req_feed.setName(name);
		FeedArrayList<HashMap<String, String>> new_entry = dao.getListFromUnreadLast(req_feed, offset);
		return new_entry;
	}
	
	boolean isFeedListEmpty(String code, String category, String name) {
		FeedDao dao = new FeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		req_feed.setName(name);
		return dao.listAll().isEmpty();
	}
	
	
	FeedArrayList<HashMap<String, String>> getAllFeedGroup(String code, String category, String name) {
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		req_feed.setName(name);
		FeedArrayList<HashMap<String, String>> new_entry = dao.getListFromAllLast(req_feed, 0);
		return new_entry;
	}
	
	/**
	 * A null or empty name leaves the name unset, so the query covers every channel in the
	 * category.
	 */
	FeedArrayList<HashMap<String, String>> getLastFromFeedGroup(String code, String category, String name, int offset, int limit) {
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		if (name != null && !name.isEmpty())
			req_feed.setName(name);
		FeedArrayList<HashMap<String, String>> new_entry = dao.getListFromLast(req_feed, offset, limit);
		return new_entry;
	}
	
	
	FeedArrayList<HashMap<String, String>> getLastFromFeedGroupWigdet(String code, String category, String name, int offset, int limit) {
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		if (name != null && !name.isEmpty())
			req_feed.setName(name);
		FeedArrayList<HashMap<String, String>> new_entry = dao.getListFromLastForWidget(req_feed, offset, limit);
		return new_entry;
	}
	
	
	/**
	 * A null name leaves it unset, so the query covers the whole category. An empty name is still
	 * applied here, unlike getLastFromFeedGroup.
	 */
	ArrayList<HashMap<String, String>> getUnReadFeedGroup(String code, String category, String name) {
		
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		if (name != null)
			req_feed.setName(name);
	
		ArrayList<HashMap<String, String>> new_entry = dao.getUnreadFeed(req_feed);
		
		
		return new_entry;
	}
	
	/**
	 * Null code returns null. A null category or name is left out of the match.
	 */
	ArrayList<HashMap<String, String>> getSavedFeed(String code, String category, String name) {
		
		MyFeedDao dao = new MyFeedDao(mContext);
		ArrayList<HashMap<String, String>> list = null;
		
		if (code == null)
			return list;
		
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		if (category != null)
			req_feed.setCategory(category);
		if (name != null)
			req_feed.setName(name);
	
		list = dao.getSavedFeed(req_feed);		
		
		return list;
	}
	
	
	public void deleteOldFeeds(long age) {
		MyFeedDao dao = new MyFeedDao(mContext);
		dao.deleteOld(age);
	}
	
	/**
	 * The name is cleared so the DAO covers every channel in the category.
	 */
	ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> getFeedGroup(String code, String category) {
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		req_feed.setName(null);
		ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> feedList = dao.getListFromLastDESC(req_feed, 0);		
		return feedList;
	}
	
	ArrayList<HashMap<String, Object>> getChannelsFromCategory(String code, String category) {
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed req_feed = new Feed();
		req_feed.setCode(code);
		req_feed.setCategory(category);
		req_feed.setName(null);
		ArrayList<HashMap<String, Object>> feedList = dao.getChannelListFromLastDESC(req_feed, 0);		
		return feedList;
	}
	
	long markFeedAsReaded(String code, String category, String name, String title, boolean readed) {
		long ret = -1;
		if (code == null || category == null|| name == null || title == null)
			return ret;
		
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed f = new Feed();
		f.setName(name);
		f.setCode(code);
		f.setCategory(category);
		f.setTitle(title);
		
		// The query only matches rows in the other state. Marking an article with the state it
		// already has finds nothing and returns -1.
		List<Feed> o_result= dao.load()
				.eq(FeedTable.Columns.CODE, code)
				.eq(FeedTable.Columns.CATEGORY, category)
				.eq(FeedTable.Columns.TITLE, title)
				.eq(FeedTable.Columns.NAME, name)
				.eq(FeedTable.Columns.READED, readed ? 0 : 1)
				.list();
		if (o_result != null && !o_result.isEmpty()) {
			// When several rows match, only the first listed one is changed.
			Feed found = o_result.get(0);
			found.setReaded(readed);
			ret = dao.update(found);
		}
		return ret;
	}
	

	
	/**
	 * The readed parameter is the saved flag to store. When several rows match code, name and
	 * title, only the first listed one is updated and its result returned.
	 */
	long markFeedAsSaved(String code, String name, String title, boolean readed) {
		long ret = -1;
		if (code == null || name == null || title == null)
			return ret;
		
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed f = new Feed();
		f.setName(name);
		f.setCode(code);
		f.setTitle(title);
		
		try {
			Feed found = dao.getByExample(f);
			if (found != null) {
				found.setSaved(readed);
				ret = dao.update(found);
			}		
		} catch (TooManyResultsException e) {
			List<Feed> list = dao.listByExample(f);
			if (list != null) {
				for (Feed entry : list) {
					entry.setSaved(readed);
					ret = dao.update(entry);
					break;
				}
			}

		}
		return ret;
	}

	/**
	 * If several rows match, the result is true without looking at their saved flags. Null
	 * arguments or no match give false.
	 */
	boolean isFeedSaved(String code, String name, String title) {
		boolean saved = false;
		if (code == null || name == null || title == null)
			return saved;
		
		MyFeedDao dao = new MyFeedDao(mContext);
		Feed f = new Feed();
		f.setName(name);
		f.setCode(code);
		f.setTitle(title);
		
		try {
			Feed found = dao.getByExample(f);
			if (found != null) {
				saved =  found.isSaved();
			}		
		} catch (TooManyResultsException e) {
			saved = true;
		}
		return saved;
	}
	
	/**
	 * For each active category, it adds one entry per channel, in stored channel order, that has
	 * unread articles. It stops after getStreamPerFeed such channels. Channels with nothing unread
	 * are skipped and don't count toward the limit. With a limit of 1 and an order of A, B, where
	 * A has no unread articles, only B is listed.
	 */
	ArrayList<HashMap<String, Object>> getHomeFeedGroup(String code) {
		int max_feed_per_cat = getStreamPerFeed();
		int fee_per_cat = 0;
		
		
		MyFeedDao dao = new MyFeedDao(mContext);
		Log.d(TAG, "getHomeFeedGroup: ");
		ArrayList<String> active_categorry = getCountryActiveCategories(code);
		ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();
		
		int cat_size = active_categorry.size();
		for (int i = 0; i < cat_size; ++i) {
			
			String cat = active_categorry.get(i);
			ArrayList<String> cat_feed_order = getFeedOrdersStringArray(code, cat, 0);
			
			if (cat_feed_order != null && !cat_feed_order.isEmpty()) {
				fee_per_cat = 0;
				for (String feed_name : cat_feed_order) {
					Feed req_feed = new Feed();
					req_feed.setCode(code);
					req_feed.setCategory(cat);
					req_feed.setName(feed_name);
					FeedArrayList<HashMap<String, String>> o_result = dao.getListFromUnreadLast(req_feed, 0);
					
					if (o_result != null && !o_result.isEmpty()) {
						HashMap<String, Object> entry_f = new HashMap<String, Object>();
						
						entry_f.put("name", feed_name);
						entry_f.put("category", cat);
						entry_f.put("feeds", o_result);
						feedList.add(entry_f);
						
						++fee_per_cat;
						if (fee_per_cat >= max_feed_per_cat)
							break;
					}
				}
			} else {
				// When the category has no stored channel order, each unread article becomes its
				// own entry. Here "feeds" holds a single article map, not a list, and no
				// per-category limit applies.
				Feed req_feed = new Feed();
				req_feed.setCode(code);
				req_feed.setCategory(cat);
				FeedArrayList<HashMap<String, String>> o_result = dao.getListFromUnreadLast(req_feed, 0);
				if (!o_result.isEmpty()) {
					for (HashMap<String, String> found_feed : o_result) {
						HashMap<String, Object> entry_f = new HashMap<String, Object>();
						entry_f.put("name", found_feed.get("name"));
						entry_f.put("category", cat);
						entry_f.put("feeds", found_feed);
						feedList.add(entry_f);
					}
				}
			}
		}

		return feedList;
	}
	
	
	/**
	 * Reads the JSON string array stored under "OnlineCategories" and lowercases each item in
	 * place. An empty list is returned unchanged when nothing is stored.
	 */
	public ArrayList<String> getOnlineCategories() {
		String json = appSharedPrefs.getString("OnlineCategories", "[]");
		@SuppressWarnings("unchecked")
		ArrayList<String> data = gson.fromJson(json, ArrayList.class);
		if (!data.isEmpty()) {
			for (int i = 0; i < data.size(); ++i)
				data.set(i, data.get(i).toLowerCase());
		} else {
			return data;
		}
		return data;
	}
	
	/**
	 * Expects a JSON array of strings, the form getOnlineCategories parses.
	 */
	public void saveOnlineCategories(String json) {
		prefsEditor.putString("OnlineCategories", json);
		prefsEditor.commit();
	}
	
	/**
	 * Like getHomeFeedGroup, but it lists the first two channels of each category even when they
	 * have no unread articles, and channel entries also carry "code". The fallback branch for
	 * categories without a channel order is the same as in getHomeFeedGroup.
	 */
	ArrayList<HashMap<String, Object>> getHomeFeedGroupWithEmpty(String code) {
		int max_feed_per_cat = 2;
		
		MyFeedDao dao = new MyFeedDao(mContext);
		ArrayList<String> active_categories = getCountryActiveCategories(code);
		Log.d(TAG, "getHomeFeedGroupWithEmpty: active_categorry: " + active_categories.toString());
		ArrayList<HashMap<String, Object>> feedList = new ArrayList<HashMap<String, Object>>();
		int cat_size = active_categories.size();
		for (int i = 0; i < cat_size; ++i) {
			
			String cat = active_categories.get(i);
			ArrayList<String> cat_feed_order = getFeedOrdersStringArray(code, cat, 0);
			if (cat_feed_order != null && !cat_feed_order.isEmpty()) {
				int fee_per_cat = 0;
				for (String feed_name : cat_feed_order) {
					Feed req_feed = new Feed();
					req_feed.setCode(code);
					req_feed.setCategory(cat);
					req_feed.setName(feed_name);
					FeedArrayList<HashMap<String, String>> o_result = dao.getListFromUnreadLast(req_feed, 0);
					
					// The entry is added even when the unread list is empty, and it counts toward
					// the limit of two.
					HashMap<String, Object> entry_f = new HashMap<String, Object>();
					
					entry_f.put("code", code);
					entry_f.put("name", feed_name);
					entry_f.put("category", cat);
					entry_f.put("feeds", o_result);
					feedList.add(entry_f);
					++fee_per_cat;
					if (fee_per_cat >= max_feed_per_cat)
						break;
				}
			} else {
				Feed req_feed = new Feed();
				req_feed.setCode(code);
				req_feed.setCategory(cat);
				FeedArrayList<HashMap<String, String>> o_result = dao.getListFromUnreadLast(req_feed, 0);
				if (!o_result.isEmpty()) {
					for (HashMap<String, String> found_feed : o_result) {
						HashMap<String, Object> entry_f = new HashMap<String, Object>();
						entry_f.put("name", found_feed.get("name"));
						entry_f.put("category", cat);
						entry_f.put("feeds", found_feed);
						feedList.add(entry_f);
					}
				}
			}
		}

		Log.d(TAG, "getHomeFeedGroupWithEmpty: feedList size:" + feedList.size());
		return feedList;
	}
	
	/**
	 * Inserts a new image record without checking existing ones. A null hash is ignored.
	 */
	void addFeedImage(String hash, String url, int status) {
		if (hash == null)
			return;
		FeedImagesDao dao = new FeedImagesDao(mContext);
		FeedImages fi = new FeedImages(hash, url, status);
		dao.insert(fi);
	}
	
	/**
	 * Returns the URL only for a record with this hash whose status is 1. Otherwise, and for a
	 * null hash, it returns null.
	 */
	String getFeedImage(String hash) {
		String result = null;
		
		if (hash == null)
			return result;
		FeedImagesDao dao = new FeedImagesDao(mContext);
		
		FeedImages fi = new FeedImages();
		fi.setHash(hash);
		fi.setStatus(1); 
		FeedImages fi_res = dao.getByExample(fi);
		if (fi_res != null)
			result = fi_res.getUrl();
		
		return result;
	}
	
	/**
	 * Returns the status of the record with this hash, 0 when there is none or the hash is null,
	 * and the first listed record's status when several exist.
	 */
	int getFeedImageStatus(String hash) {
		int i = 0;
		if (hash == null) {
			return i;
		} 
		
		FeedImagesDao dao = new FeedImagesDao(mContext);
		FeedImages fi = new FeedImages();
		fi.setHash(hash);
		FeedImages fi_res;
		try {
			fi_res = dao.getByExample(fi);

			if (fi_res != null)
				i = fi_res.getStatus();
		} catch (TooManyResultsException e1) {
			List<FeedImages> list = dao.listByExample(fi);
			i = list.get(0).getStatus();
		}
		
		return i;
	}
	
	/**
	 * Loads every article row just to count them.
	 */
	int getFeedSize() {
		FeedDao dao = new FeedDao(mContext);
		return dao.listAll().size();
	}
	
	int getChannelsSize() {
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		return dao.listAll().size();
	}
	
	
	/**
	 * Deletes every channel row and returns the DAO's count. Articles are left in place.
	 */
	public int clearAllChannels() {
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		return dao.deleteAll();
	}
	
	public boolean isEmptyChannelsList() {
		MyCountryFeedDao dao = new MyCountryFeedDao(mContext);
		return dao.listAll().isEmpty();
	}
	
	/**
	 * Deletes every article only when more than 800 are stored; at 800 or fewer nothing is
	 * removed.
	 */
	void clearAllFeeds() {
		FeedDao dao = new FeedDao(mContext);
		List<Feed> after = dao.listAll();
		if (after.size() > 800)
		dao.deleteAll();
	}
	
	/**
	 * A null name is stored as an empty string, the same value the getter returns when unset.
	 */
	public void setUserFirstname(String name) {
		if (name == null)
			name = "";
		prefsEditor.putString("UserFirstname", name);
		prefsEditor.commit();
	}
	
	public String getUserFirstname() {
		return appSharedPrefs.getString("UserFirstname", "");
	}
	
	public void setUserLastname(String name) {
		if (name == null)
			name = "";
		prefsEditor.putString("UserLastname", name);
		prefsEditor.commit();
	}
	
	public String getUserLastname() {
		return appSharedPrefs.getString("UserLastname", "");
	}
	
	/**
	 * Unlike the name setters, this stores the value as given, without mapping null to an empty
	 * string.
	 */
	public void setUserEmail(String email) {
		prefsEditor.putString("UserEmail", email);
		prefsEditor.commit();
	}
	
	public String getUserEmail() {
		return appSharedPrefs.getString("UserEmail", "");
	}

	public void setSocialAuthProvider(String provider) {
		prefsEditor.putString("SocialAuthProvider", provider);
		prefsEditor.commit();
	}
	
	/**
	 * The key is spelled "SocialAuthAcessToken" in both the getter and the setter. Changing it in
	 * only one place would cut off tokens already stored.
	 */
	public String getSocialAuthAccessToken() {
		return appSharedPrefs.getString("SocialAuthAcessToken", "");
	}
	
	public void setSocialAuthAccessToken(String token) {
		prefsEditor.putString("SocialAuthAcessToken", token);
		prefsEditor.commit();
	}
	
	public String getSocialAuthProvider() {
		return appSharedPrefs.getString("SocialAuthProvider", "");
	}
	
	/**
	 * Registered means both the email and the social auth provider are non-empty. Both getters
	 * return an empty string when unset.
	 */
	public boolean isRegistered() {
		String email = getUserEmail();
		String social_auth_provider = getSocialAuthProvider();
		return !(email == null || social_auth_provider == null || email.isEmpty() || social_auth_provider.isEmpty()); 
	}
	
	/**
	 * Clears the email, both names and the provider in one commit, which makes isRegistered return
	 * false. The stored access token is not cleared.
	 */
	public void logOutUser() {
		prefsEditor.putString("UserEmail", "");
		prefsEditor.putString("UserLastname", "");
		prefsEditor.putString("UserFirstname", "");
		prefsEditor.putString("SocialAuthProvider", "");
		prefsEditor.commit();
	}
	
}
