/*
 * Storm data-access object for FeedImages rows: the inherited SQLiteDao operations get their
 * database helper from GhanajournalDbFactory and their row mapping from a new FeedImagesTable on
 * each getTableHelper call.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.Context;

import com.dorrevia.ghanajournal.FeedImages;
import com.dorrevia.ghanajournal.GhanajournalDbFactory;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedImagesDao extends SQLiteDao<FeedImages> {

	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GhanajournalDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper getTableHelper() {
		return new FeedImagesTable();
	}

	public FeedImagesDao(Context ctx) {
		super(ctx);
	}

}
