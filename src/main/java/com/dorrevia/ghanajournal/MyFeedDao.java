/*
 * Reads and changes the stored articles through Storm's SQLiteDao, picking rows by a country code
 * plus an optional category and channel name. where builds that shared filter and fills a
 * parameter list in the same order, and list, deleteFrom and markAll hand both to the database
 * together. list adds an extra condition, sorts by _id descending, pages with LIMIT and OFFSET,
 * and turns each row into a string map through toMap. The list getters choose the condition and
 * page size. getChannelListFromLastDESC walks the category's channels from MyCountryFeedDao and
 * runs one page query per channel.
 */
package com.dorrevia.ghanajournal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorrevia.ghanajournal.dao.FeedTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Data access object for Feed (the articles). Lists come newest first (highest _id, since
 * pushFeedGroup inserts the newest article last) as the maps the board and the reader use.
 */
public class MyFeedDao extends SQLiteDao<Feed> {

	/**
	 * Set by the constructor and used by every query to reach the database helper, and by
	 * getListFromUnreadLast to read Settings.
	 */
	Context mContext = null;

	public MyFeedDao(Context ctx) {
		super(ctx);
		mContext = ctx;
	}

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GhanajournalDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new FeedTable();
	}

	/**
	 * WHERE clause on CODE, then CATEGORY and NAME when set; the values go to params in that order.
	 */
	private String where(Feed feed, List<String> params) {
		// Each ? gets its value added right after it, so params follows the clause order; e.g.
		// code GH, category news and name null give the CODE and CATEGORY tests with [GH, news].
		String where = FeedTable.Columns.CODE + " = ? ";
		params.add(feed.getCode());
		// A null category or name drops that test, widening the match to every category or channel
		// of the code.
		if (feed.getCategory() != null) {
			where += " AND " + FeedTable.Columns.CATEGORY + " = ? ";
			params.add(feed.getCategory());
		}
		if (feed.getName() != null) {
			where += " AND " + FeedTable.Columns.NAME + " = ? ";
			params.add(feed.getName());
		}
		return where;
	}

	private FeedArrayList<HashMap<String, String>> list(Feed feed, String condition, int offset, int limit) {
		List<String> params = new ArrayList<String>();
		// condition goes straight after the filter, so it must be empty or start with AND. A limit
		// of zero or less becomes LIMIT -1, which SQLite reads as no limit, and a negative offset
		// is raised to 0; e.g. offset 20 and limit 0 give LIMIT -1 OFFSET 20.
		String query = "SELECT * FROM " + getTableHelper().getTableName()
				+ " WHERE " + where(feed, params) + condition
				+ " ORDER BY " + FeedTable.Columns._id + " DESC"
				+ " LIMIT " + (limit > 0 ? limit : -1) + " OFFSET " + Math.max(offset, 0);
		// The selection arguments are params, in the order where added them.
		Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(query, params.toArray(new String[0]));
		try {
			FeedArrayList<HashMap<String, String>> resultList = new FeedArrayList<HashMap<String, String>>();
			// th is the inherited table helper; each row becomes a Feed, then a map, so the result
			// keeps the query's newest-first order.
			for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
				resultList.add(toMap(th.newInstance(c)));
			}
			return resultList;
		} finally {
			// Closed in finally so a failure while converting a row still releases the cursor.
			c.close();
		}
	}

	/**
	 * Keys are FeedXMLHandler's constants plus the literal category and code. The booleans become
	 * yes or no, and created becomes its epoch milliseconds as text, or null when unset.
	 */
	static HashMap<String, String> toMap(Feed f) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FeedXMLHandler.TITLE, f.getTitle());
		map.put(FeedXMLHandler.SUB_TITLE, f.getSubtitle());
		map.put(FeedXMLHandler.DESCRIPTION, f.getDescription());
		map.put(FeedXMLHandler.DESCRIPTION_SHORT, f.getDescription_short());
		map.put(FeedXMLHandler.LINK, f.getLink());
		map.put(FeedXMLHandler.PUB_DATE, f.getPubdate());
		map.put(FeedXMLHandler.IMAGE, f.getImage());
		map.put(FeedXMLHandler.MEDIA, f.getMedia());
		map.put(FeedXMLHandler.NAME, f.getName());
		map.put(FeedXMLHandler.READED, f.isReaded() ? "yes" : "no");
		map.put(FeedXMLHandler.SAVED, f.isSaved() ? "yes" : "no");
		map.put(FeedXMLHandler.ENCODING, f.getEncoding());
		map.put(FeedXMLHandler.FAVICON, f.getFavicon());
		map.put(FeedXMLHandler.MAINTITLE, f.getMaintitle());
		map.put(FeedXMLHandler.CREATED, f.getCreated() != null ? String.valueOf(f.getCreated().getTime()) : null);
		map.put("category", f.getCategory());
		map.put("code", f.getCode());
		return map;
	}

	/**
	 * Removes every row the filter matches, so a Feed with only a code set deletes all articles of
	 * that code; returns the count deleted.
	 */
	int deleteFrom(Feed feed) {
		List<String> params = new ArrayList<String>();
		return getDbHelper(mContext).getWritableDatabase().delete(getTableHelper().getTableName(),
				where(feed, params), params.toArray(new String[0]));
	}

	/**
	 * Sets READED to 1 or 0 on each row the filter matches and returns how many rows changed.
	 */
	private int markAll(Feed feed, boolean readed) {
		List<String> params = new ArrayList<String>();
		ContentValues values = new ContentValues();
		values.put(FeedTable.Columns.READED.toString(), readed ? 1 : 0);
		return getDbHelper(mContext).getWritableDatabase().update(getTableHelper().getTableName(), values,
				where(feed, params), params.toArray(new String[0]));
	}

	int markAllAsRead(Feed feed) {
		return markAll(feed, true);
	}

	int markAllAsUnRead(Feed feed) {
		return markAll(feed, false);
	}

	/**
	 * A page (getFeedMAX articles) of the articles, from offset: only the unread ones while
	 * Settings.shouldHideReadFeed.
	 */
	FeedArrayList<HashMap<String, String>> getListFromUnreadLast(Feed feed, int offset) {
		Settings settings = new Settings(mContext);
		// The hide-read choice and the page size are read from Settings on each call, so a change
		// there takes effect on the next page without a new DAO.
		return list(feed, settings.shouldHideReadFeed() ? " AND " + FeedTable.Columns.READED + " = 0 " : "", offset,
				settings.getFeedMAX());
	}

	/** Every article, read or not, from offset. */
	FeedArrayList<HashMap<String, String>> getListFromAllLast(Feed feed, int offset) {
		// A limit of 0 makes list drop the limit, so everything from offset onward comes back.
		return list(feed, "", offset, 0);
	}

	FeedArrayList<HashMap<String, String>> getListFromLast(Feed feed, int offset, int limit) {
		return list(feed, "", offset, limit);
	}

	FeedArrayList<HashMap<String, String>> getListFromLastForWidget(Feed feed, int offset, int limit) {
		// Gives exactly getListFromLast's result.
		return getListFromLast(feed, offset, limit);
	}

	ArrayList<HashMap<String, String>> getUnreadFeed(Feed feed) {
		// All unread articles at once: offset 0 and no limit.
		return list(feed, " AND " + FeedTable.Columns.READED + " = 0 ", 0, 0);
	}

	ArrayList<HashMap<String, String>> getSavedFeed(Feed feed) {
		// Saved rows only, under the same filter, with no paging.
		return list(feed, " AND " + FeedTable.Columns.SAVED + " = 1 ", 0, 0);
	}

	/** Deletes the articles stored more than age milliseconds ago; saved articles stay. */
	int deleteOld(long age) {
		// The cutoff is the current time minus age in milliseconds, compared with CREATED; e.g.
		// age 604800000 (7 days) removes the unsaved rows created more than a week ago. Rows with
		// SAVED = 1 are never matched.
		return getDbHelper(mContext).getWritableDatabase().delete(getTableHelper().getTableName(),
				FeedTable.Columns.CREATED + " < ? AND " + FeedTable.Columns.SAVED + " = 0",
				new String[] { String.valueOf(new Date().getTime() - age) });
	}

	/** The articles of each channel of the category, as getChannelListFromLastDESC, keyed by name. */
	ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> getListFromLastDESC(Feed feed, int offset) {
		// Each channel gets its own one-entry map, so the list keeps the order
		// getChannelListFromLastDESC gives.
		ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>> result = new ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>>();
		for (HashMap<String, Object> channel : getChannelListFromLastDESC(feed, offset)) {
			HashMap<String, ArrayList<HashMap<String, String>>> entry = new HashMap<String, ArrayList<HashMap<String, String>>>();
			// The cast holds because getChannelListFromLastDESC stores getListFromUnreadLast's
			// result under feeds.
			entry.put((String) channel.get("name"), (FeedArrayList<HashMap<String, String>>) channel.get("feeds"));
			result.add(entry);
		}
		return result;
	}

	/**
	 * The enabled channels of the category in their board order, each with its articles as
	 * getListFromUnreadLast gives them under "feeds" (empty for a channel not read yet).
	 */
	ArrayList<HashMap<String, Object>> getChannelListFromLastDESC(Feed feed, int offset) {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		// The channels and their order come from MyCountryFeedDao, queried by code and category
		// only.
		CountryFeed channels = new CountryFeed(feed.getCode(), feed.getCategory());
		for (CountryFeed channel : new MyCountryFeedDao(mContext).getCountryFeedGroupByCategory(channels, 0)) {
			// A Feed carrying the channel's name narrows where to that one channel's articles.
			Feed req_feed = new Feed(channel.getCode(), channel.getCategory(), channel.getName());
			HashMap<String, Object> entry = new HashMap<String, Object>();
			entry.put("name", channel.getName());
			entry.put("category", channel.getCategory());
			entry.put("code", channel.getCode());
			// One query per channel, each with the same offset and the Settings page size and
			// hide-read choice.
			entry.put("feeds", getListFromUnreadLast(req_feed, offset));
			result.add(entry);
		}
		return result;
	}
}
