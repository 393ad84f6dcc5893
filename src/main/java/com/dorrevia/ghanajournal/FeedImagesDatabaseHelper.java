/*
 * Storm DatabaseHelper that hands the context and factory to its base class and answers the
 * upgrade query with DROP_CREATE, so stored rows are not kept across versions.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;

import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.api.DatabaseFactory;

public class FeedImagesDatabaseHelper extends DatabaseHelper {
    
    public static final int DB_VERSION = 1;
    /**
     * FeedDatabaseHelper and FeedPositionDatabaseHelper declare this same name.
     */
    public static final String DB_NAME = "ghanajournalDb";
    
    public FeedImagesDatabaseHelper(Context ctx, DatabaseFactory dbFactory) {
        super(ctx, dbFactory);
    }

    @Override
    public UpgradeStrategy getUpgradeStrategy() {
        // Drop and recreate tables on upgrade
        return UpgradeStrategy.DROP_CREATE;
    }

}
