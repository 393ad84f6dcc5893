/*
 * Configures a Storm database helper for the app database: it passes the context and factory to
 * the library and picks DROP_CREATE, so a schema version change recreates tables instead of
 * migrating them.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class BadgeDatabaseHelper extends DatabaseHelper {
	
	public static final String DB_NAME = "ghanajournalDb";
	public static final int DB_VERSION = 1;

	public BadgeDatabaseHelper(Context ctx, DatabaseFactory dbFactory) {		
		super(ctx, dbFactory);
	}
	
	@Override
	public UpgradeStrategy getUpgradeStrategy() {		
		return UpgradeStrategy.DROP_CREATE;
	}
}
