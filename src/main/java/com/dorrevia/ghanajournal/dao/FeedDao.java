/*
 * Storm data-access object for Feed rows: the inherited SQLiteDao operations use the database
 * helper from GhanajournalDbFactory and the row mapping of a new FeedTable returned by each
 * getTableHelper call.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.Context;

import com.dorrevia.ghanajournal.Feed;
import com.dorrevia.ghanajournal.GhanajournalDbFactory;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedDao extends SQLiteDao<Feed> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GhanajournalDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new FeedTable();
	}

	public FeedDao(Context ctx) {
		super(ctx);
	}

}
