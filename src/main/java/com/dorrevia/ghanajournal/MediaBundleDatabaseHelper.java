/*
 * Configures the storm database with a fixed name and schema version, and drops and recreates the
 * tables whenever that version changes, so stored rows do not survive an upgrade.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class MediaBundleDatabaseHelper extends DatabaseHelper {

	public static final String DB_NAME = "ghanajournalDb";
	public static final int DB_VERSION = 1;
	
	public MediaBundleDatabaseHelper(Context ctx, DatabaseFactory dbFactory) {
		super(ctx, dbFactory);
	}

	@Override
	public UpgradeStrategy getUpgradeStrategy() {
		return DatabaseHelper.UpgradeStrategy.DROP_CREATE;
	}

}
