/*
 * Gives the Storm library the database name, version and table helpers, and hands out one shared
 * BadgeDatabaseHelper built from them.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;

import com.dorrevia.ghanajournal.dao.BadgeTable;
import com.dorrevia.ghanajournal.dao.CountryFeedTable;
import com.dorrevia.ghanajournal.dao.FeedImagesTable;
import com.dorrevia.ghanajournal.dao.FeedPositionTable;
import com.dorrevia.ghanajournal.dao.FeedTable;
import com.dorrevia.ghanajournal.dao.MediaBundleTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class GhanajournalDbFactory implements DatabaseFactory {
	/**
	 * Volatile, so a thread passing the unlocked null check sees a fully built helper.
	 */
	private static volatile DatabaseHelper mInstance;
	private static final String DB_NAME = "ghanajournalDb";
	private static final int DB_VERSION = 1;
	private static final TableHelper[] TABLE_HELPERS = {
			// create all your table helper instances here
			new CountryFeedTable(), 
			new FeedPositionTable(),
			new MediaBundleTable(),
			new FeedTable(),
			new FeedImagesTable(),
			new BadgeTable()
	};

	/**
	 * Use this method to access the database
	 */
	public static DatabaseHelper getDatabaseHelper(Context ctx) {
		// Double-checked locking: only the first caller takes the lock and builds the helper.
		if (mInstance == null) {
			synchronized (GhanajournalDbFactory.class) {
				if (mInstance == null) {
					// The application context keeps the long-lived helper from holding an
					// Activity.
					mInstance = new BadgeDatabaseHelper(ctx.getApplicationContext(),
							new GhanajournalDbFactory());
				}
			}
		}
		return mInstance;
	}

	@Override
	public String getName() {
		return DB_NAME;
	}

	@Override
	public int getVersion() {
		return DB_VERSION;
	}

	@Override
	public TableHelper[] getTableHelpers() {
		return TABLE_HELPERS;
	}

	/**
	 * Private, so instances are made only inside getDatabaseHelper.
	 */
	private GhanajournalDbFactory() {
	}

}
