/*
 * Gives FeedPosition rows a data access object by supplying the shared database helper from
 * GhanajournalDbFactory and a FeedPositionTable mapping, the two hooks the inherited SQLiteDao
 * operations rely on.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.Context;

import com.dorrevia.ghanajournal.FeedPosition;
import com.dorrevia.ghanajournal.GhanajournalDbFactory;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class FeedPositionDao extends SQLiteDao<FeedPosition> {
	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GhanajournalDbFactory.getDatabaseHelper(ctx);
	}

	@Override
	public TableHelper<FeedPosition> getTableHelper() {
		return new FeedPositionTable();
	}

	public FeedPositionDao(Context ctx) {
		super(ctx);
	}
}
