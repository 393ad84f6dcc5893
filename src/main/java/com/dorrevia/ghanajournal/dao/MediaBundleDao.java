/*
 * Gives the storm SQLiteDao base what it needs to store MediaBundle objects: the database helper
 * from GhanajournalDbFactory for the given context, and a new MediaBundleTable describing the
 * table.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.Context;

import com.dorrevia.ghanajournal.GhanajournalDbFactory;
import com.dorrevia.ghanajournal.MediaBundle;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class MediaBundleDao extends SQLiteDao<MediaBundle> {

    @Override
    public DatabaseHelper getDbHelper(Context ctx) {
        return GhanajournalDbFactory.getDatabaseHelper(ctx);
    }

    @Override
    public TableHelper getTableHelper() {
        return new MediaBundleTable();
    }

    public MediaBundleDao(Context ctx) {
        super(ctx);
    }
}
