/*
 * Storm data-access object for Badge rows: the inherited SQLiteDao operations get their database
 * helper from GhanajournalDbFactory and their row mapping from a new BadgeTable on each
 * getTableHelper call.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.Context;

import com.dorrevia.ghanajournal.Badge;
import com.dorrevia.ghanajournal.GhanajournalDbFactory;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class BadgeDao extends SQLiteDao<Badge> {

  @Override
  public DatabaseHelper getDbHelper(Context ctx) {
    return GhanajournalDbFactory.getDatabaseHelper(ctx);
  }

  @Override
  public TableHelper getTableHelper() {
    return new BadgeTable();
  }

  public BadgeDao(Context ctx) {
    super(ctx);
  }

}
