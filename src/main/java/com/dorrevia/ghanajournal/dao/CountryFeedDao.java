/*
 * Storm data-access object for CountryFeed rows: the inherited SQLiteDao operations get their
 * database helper from GhanajournalDbFactory and their column mapping from a new CountryFeedTable
 * on each getTableHelper call.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.Context;

import com.dorrevia.ghanajournal.CountryFeed;
import com.dorrevia.ghanajournal.GhanajournalDbFactory;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

public class CountryFeedDao extends SQLiteDao<CountryFeed> {

  @Override
  public DatabaseHelper getDbHelper(Context ctx) {
    return GhanajournalDbFactory.getDatabaseHelper(ctx);
  }

  @Override
  public TableHelper getTableHelper() {
    return new CountryFeedTable();
  }

  public CountryFeedDao(Context ctx) {
    super(ctx);
  }

}
