/*
 * Configures a Storm database helper for the same database name, passing context and factory to
 * the library and choosing DROP_CREATE, so a version change recreates tables instead of migrating
 * them.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class CountryFeedDatabaseHelper extends DatabaseHelper {
	
	public static final String DB_NAME = "ghanajournalDb";
	public static final int DB_VERSION = 1;

	public CountryFeedDatabaseHelper(Context ctx, DatabaseFactory dbFactory) {		
		super(ctx, dbFactory);
	}
	
	@Override
	public UpgradeStrategy getUpgradeStrategy() {		
		return UpgradeStrategy.DROP_CREATE;
	}
}
