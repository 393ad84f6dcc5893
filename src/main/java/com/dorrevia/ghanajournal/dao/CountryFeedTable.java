/*
 * Maps CountryFeed objects to and from the thirteen-column CountryFeed SQLite table for the Storm
 * ORM. The order of the Columns constants is the shared layout: it is the column order in
 * createSql, the index into the string arrays of getRowValues and getDefaultValues, the cursor
 * position in newInstance, and, plus one, the insert position in bindRowValues. Dates are stored
 * as INTEGER through DateConverter and the disabled flag as an integer 1 or 0. getRowValues and
 * bindRowValues carry a row in string form, while getEditableValues and buildFilter read a
 * CountryFeed directly.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dorrevia.ghanajournal.CountryFeed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * A Storm {@link TableHelper} for accessing database table CountryFeed
 */
public class CountryFeedTable extends TableHelper<CountryFeed> {

  /**
   * Constant order must match createSql and the indexes used throughout: for example LASTUPDATE is
   * ordinal 8, cursor position 8, array element 8 and insert parameter 9. Moving a constant
   * without updating every method shifts values into neighbouring columns.
   */
  public enum Columns implements Column {
    CATEGORY, CODE, CREATED, DESCRIPTION, DISABLED, FEEDS, HASH, _id, LASTUPDATE, LOGO, NAME,
    POSITION, URL;

    /**
     * Builds an ORDER BY fragment, e.g. POSITION.asc() gives "POSITION ASC"; this works because
     * each constant name equals its SQL column name.
     */
    public String asc() { return name() + " ASC"; }

    public String desc() { return name() + " DESC"; }
  }

  @Override
  public String getTableName() {
    return "CountryFeed";
  }

  @Override
  public Column[] getColumns() {
    return Columns.values();
  }

  @Override
  public long getId(CountryFeed obj) {
    return obj.getId();
  }

  @Override
  public void setId(CountryFeed obj, long id) {
    obj.setId(id);
  }

  @Override
  public Column getIdCol() {
    return Columns._id;
  }

  @Override
  public String createSql() {
    // CREATED and LASTUPDATE are INTEGER columns holding DateConverter's numeric form. DISABLED
    // and POSITION are NOT NULL, so an insert must always supply them, and _id is an AUTOINCREMENT
    // primary key.
    return "CREATE TABLE IF NOT EXISTS CountryFeed(CATEGORY TEXT,CODE TEXT,CREATED INTEGER,DESCRIPTION TEXT,DISABLED INTEGER NOT NULL,FEEDS TEXT,HASH TEXT,_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,LASTUPDATE INTEGER,LOGO TEXT,NAME TEXT,POSITION INTEGER NOT NULL,URL TEXT)";
  }

  @Override
  public String dropSql() {
    return "DROP TABLE IF EXISTS CountryFeed";
  }

  @Override
  public String upgradeSql(int oldVersion, int newVersion) {
    return null;
  }

  /**
   * Resolves each column by name, so a partial projection still yields a full thirteen-element
   * array: any column absent from the cursor (index -1) gets the value from a default CountryFeed
   * instead.
   */
  @Override
  public String[] getRowValues(Cursor c) {
    String[] values = new String[getColumns().length];
    // Built once per call from a new CountryFeed, whether or not any column turns out to be
    // missing.
    String[] defaultValues = getDefaultValues();
    int colIdx;
    colIdx = c.getColumnIndex("CATEGORY");
    values[0] = (colIdx < 0 ? defaultValues[0] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("CODE");
    values[1] = (colIdx < 0 ? defaultValues[1] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("CREATED");
    // The stored date is read as a nullable long and then rendered to text by DateConverter,
    // keeping a SQL NULL distinct from a real value.
    values[2] = (colIdx < 0 ? defaultValues[2] :
        DateConverter.GET.toString(getLongOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("DESCRIPTION");
    values[3] = (colIdx < 0 ? defaultValues[3] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("DISABLED");
    // DISABLED is read as a nullable int and turned into BooleanConverter's string form, so
    // bindRowValues can parse it back with the same converter.
    values[4] = (colIdx < 0 ? defaultValues[4] :
        BooleanConverter.GET.toString(getIntOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("FEEDS");
    values[5] = (colIdx < 0 ? defaultValues[5] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("HASH");
    values[6] = (colIdx < 0 ? defaultValues[6] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("_id");
    values[7] = (colIdx < 0 ? defaultValues[7] :
        LongConverter.GET.toString(getLongOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("LASTUPDATE");
    values[8] = (colIdx < 0 ? defaultValues[8] :
        DateConverter.GET.toString(getLongOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("LOGO");
    values[9] = (colIdx < 0 ? defaultValues[9] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("NAME");
    values[10] = (colIdx < 0 ? defaultValues[10] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("POSITION");
    values[11] = (colIdx < 0 ? defaultValues[11] :
        IntegerConverter.GET.toString(getIntOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("URL");
    values[12] = (colIdx < 0 ? defaultValues[12] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    return values;
  }

  /**
   * Binds rowValues element i to insert parameter i+1, because InsertHelper positions are 1-based.
   * A null element is bound as SQL NULL, and any other element is parsed back with the converter
   * that getRowValues used for that column. The array therefore has to follow Columns order; a
   * null at index 4 or 11 binds NULL to the NOT NULL columns DISABLED or POSITION.
   */
  @Override
  public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
    if (rowValues[0] == null) {
      insHelper.bindNull(1);
    } else {
      insHelper.bind(1, StringConverter.GET.fromString(rowValues[0]));
    }
    if (rowValues[1] == null) {
      insHelper.bindNull(2);
    } else {
      insHelper.bind(2, StringConverter.GET.fromString(rowValues[1]));
    }
    if (rowValues[2] == null) {
      insHelper.bindNull(3);
    } else {
      // Parses the date text back to its numeric SQL form, so the INTEGER column receives a number
      // rather than a string.
      insHelper.bind(3, DateConverter.GET.fromString(rowValues[2]));
    }
    if (rowValues[3] == null) {
      insHelper.bindNull(4);
    } else {
      insHelper.bind(4, StringConverter.GET.fromString(rowValues[3]));
    }
    if (rowValues[4] == null) {
      insHelper.bindNull(5);
    } else {
      // The disabled flag is parsed by BooleanConverter, the converter that wrote it in
      // getRowValues.
      insHelper.bind(5, BooleanConverter.GET.fromString(rowValues[4]));
    }
    if (rowValues[5] == null) {
      insHelper.bindNull(6);
    } else {
      insHelper.bind(6, StringConverter.GET.fromString(rowValues[5]));
    }
    if (rowValues[6] == null) {
      insHelper.bindNull(7);
    } else {
      insHelper.bind(7, StringConverter.GET.fromString(rowValues[6]));
    }
    if (rowValues[7] == null) {
      insHelper.bindNull(8);
    } else {
      insHelper.bind(8, LongConverter.GET.fromString(rowValues[7]));
    }
    if (rowValues[8] == null) {
      insHelper.bindNull(9);
    } else {
      insHelper.bind(9, DateConverter.GET.fromString(rowValues[8]));
    }
    if (rowValues[9] == null) {
      insHelper.bindNull(10);
    } else {
      insHelper.bind(10, StringConverter.GET.fromString(rowValues[9]));
    }
    if (rowValues[10] == null) {
      insHelper.bindNull(11);
    } else {
      insHelper.bind(11, StringConverter.GET.fromString(rowValues[10]));
    }
    if (rowValues[11] == null) {
      insHelper.bindNull(12);
    } else {
      insHelper.bind(12, IntegerConverter.GET.fromString(rowValues[11]));
    }
    if (rowValues[12] == null) {
      insHelper.bindNull(13);
    } else {
      insHelper.bind(13, StringConverter.GET.fromString(rowValues[12]));
    }
  }

  /**
   * Takes each field of a newly constructed CountryFeed through its column's converter toSql and
   * toString, so the constructor's initial values decide what a missing cursor column becomes.
   */
  @Override
  public String[] getDefaultValues() {
    String[] values = new String[getColumns().length];
    CountryFeed defaultObj = new CountryFeed();
    values[0] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCategory()));
    values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCode()));
    values[2] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getCreated()));
    values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getDescription()));
    // Boolean getter uses the is prefix, unlike the other fields.
    values[4] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isDisabled()));
    values[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getFeeds()));
    values[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getHash()));
    values[7] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
    values[8] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getLastUpdate()));
    values[9] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getLogo()));
    values[10] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
    values[11] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getPosition()));
    values[12] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUrl()));
    return values;
  }

  /**
   * Reads by fixed positions 0 to 12 rather than by name, so the cursor must project every column
   * in Columns order, as SELECT * on this table does.
   */
  @Override
  public CountryFeed newInstance(Cursor c) {
    CountryFeed obj = new CountryFeed();
    obj.setCategory(c.getString(0));
    obj.setCode(c.getString(1));
    // Dates go through getLongOrNull and DateConverter.fromSql instead of c.getLong, so a NULL
    // column reaches the converter as null rather than as a number.
    obj.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 2)));
    obj.setDescription(c.getString(3));
    // Only a stored 1 reads as true, and 0 or any other integer reads as false, which matches the
    // 1 or 0 written by getEditableValues.
    obj.setDisabled(c.getInt(4) == 1);
    obj.setFeeds(c.getString(5));
    obj.setHash(c.getString(6));
    obj.setId(c.getLong(7));
    obj.setLastUpdate(DateConverter.GET.fromSql(getLongOrNull(c, 8)));
    obj.setLogo(c.getString(9));
    obj.setName(c.getString(10));
    obj.setPosition(c.getInt(11));
    obj.setUrl(c.getString(12));
    return obj;
  }

  /**
   * Produces column-to-value pairs for updates and inserts, including _id; dates are converted to
   * their numeric SQL form and the flag to an integer.
   */
  @Override
  public ContentValues getEditableValues(CountryFeed obj) {
    ContentValues cv = new ContentValues();
    cv.put("CATEGORY", obj.getCategory());
    cv.put("CODE", obj.getCode());
    cv.put("CREATED", DateConverter.GET.toSql(obj.getCreated()));
    cv.put("DESCRIPTION", obj.getDescription());
    // Writes 1 for disabled and 0 otherwise, so DISABLED always gets a value and its NOT NULL
    // constraint holds.
    cv.put("DISABLED", obj.isDisabled()?1:0);
    cv.put("FEEDS", obj.getFeeds());
    cv.put("HASH", obj.getHash());
    cv.put("_id", obj.getId());
    cv.put("LASTUPDATE", DateConverter.GET.toSql(obj.getLastUpdate()));
    cv.put("LOGO", obj.getLogo());
    cv.put("NAME", obj.getName());
    cv.put("POSITION", obj.getPosition());
    cv.put("URL", obj.getUrl());
    return cv;
  }

  /**
   * Query by example: for each field whose value differs under != from that of a new CountryFeed,
   * an eq condition on the matching column is chained onto filter, with the value in its SQL form.
   * Fields left at the default add no condition, so a default object returns filter unchanged, and
   * one differing only in position and disabled flag adds POSITION and DISABLED equality tests.
   */
  @Override
  public Query<CountryFeed> buildFilter(Query<CountryFeed> filter, CountryFeed obj) {
    CountryFeed defaultObj = new CountryFeed();
    if (obj.getCategory() != defaultObj.getCategory()) {
      filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(obj.getCategory()));
    }
    if (obj.getCode() != defaultObj.getCode()) {
      filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(obj.getCode()));
    }
    if (obj.getCreated() != defaultObj.getCreated()) {
      filter = filter.eq(Columns.CREATED, DateConverter.GET.toSql(obj.getCreated()));
    }
    if (obj.getDescription() != defaultObj.getDescription()) {
      filter = filter.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(obj.getDescription()));
    }
    // The flag is compared in SQL by BooleanConverter's SQL value, the same form that is stored in
    // the column.
    if (obj.isDisabled() != defaultObj.isDisabled()) {
      filter = filter.eq(Columns.DISABLED, BooleanConverter.GET.toSql(obj.isDisabled()));
    }
    if (obj.getFeeds() != defaultObj.getFeeds()) {
      filter = filter.eq(Columns.FEEDS, StringConverter.GET.toSql(obj.getFeeds()));
    }
    if (obj.getHash() != defaultObj.getHash()) {
      filter = filter.eq(Columns.HASH, StringConverter.GET.toSql(obj.getHash()));
    }
    if (obj.getId() != defaultObj.getId()) {
      filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
    }
    // A non-default last-update date is matched on its exact numeric SQL value, not on a range.
    if (obj.getLastUpdate() != defaultObj.getLastUpdate()) {
      filter = filter.eq(Columns.LASTUPDATE, DateConverter.GET.toSql(obj.getLastUpdate()));
    }
    if (obj.getLogo() != defaultObj.getLogo()) {
      filter = filter.eq(Columns.LOGO, StringConverter.GET.toSql(obj.getLogo()));
    }
    if (obj.getName() != defaultObj.getName()) {
      filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
    }
    if (obj.getPosition() != defaultObj.getPosition()) {
      filter = filter.eq(Columns.POSITION, IntegerConverter.GET.toSql(obj.getPosition()));
    }
    if (obj.getUrl() != defaultObj.getUrl()) {
      filter = filter.eq(Columns.URL, StringConverter.GET.toSql(obj.getUrl()));
    }
    return filter;
  }

}
