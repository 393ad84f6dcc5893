/*
 * Maps Badge objects to and from the four-column Badge SQLite table for the Storm ORM. The Columns
 * enum fixes the column order that every other member relies on. createSql declares the columns in
 * that order, and getRowValues and getDefaultValues fill string arrays indexed by ordinal.
 * bindRowValues binds those arrays to 1-based insert positions, and newInstance reads cursor
 * columns by position. getRowValues and bindRowValues pass a row through an all-string form, while
 * getEditableValues and buildFilter work directly from a Badge.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dorrevia.ghanajournal.Badge;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

/**
 * A Storm {@link TableHelper} for accessing database table Badge
 */
public class BadgeTable extends TableHelper<Badge> {

  /**
   * Declaration order is the column order behind the array indexes, cursor positions and bind
   * positions below, so reordering or inserting a constant without changing every method would put
   * values into the wrong columns.
   */
  public enum Columns implements Column {
    BADGE, COLOR, _id, NAME;

    /**
     * Builds an ORDER BY fragment from the constant name, e.g. NAME.asc() gives "NAME ASC",
     * because the constant names are also the SQL column names.
     */
    public String asc() { return name() + " ASC"; }

    public String desc() { return name() + " DESC"; }
  }

  @Override
  public String getTableName() {
    return "Badge";
  }

  @Override
  public Column[] getColumns() {
    return Columns.values();
  }

  @Override
  public long getId(Badge obj) {
    return obj.getId();
  }

  @Override
  public void setId(Badge obj, long id) {
    obj.setId(id);
  }

  @Override
  public Column getIdCol() {
    return Columns._id;
  }

  @Override
  public String createSql() {
    // _id is an AUTOINCREMENT primary key, and IF NOT EXISTS lets the statement run again without
    // error once the table exists.
    return "CREATE TABLE IF NOT EXISTS Badge(BADGE TEXT,COLOR TEXT,_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,NAME TEXT)";
  }

  @Override
  public String dropSql() {
    return "DROP TABLE IF EXISTS Badge";
  }

  @Override
  public String upgradeSql(int oldVersion, int newVersion) {
    return null;
  }

  /**
   * Looks each column up by name rather than by position, so a cursor that projects only some
   * columns still works: a missing column (index -1) takes its value from getDefaultValues. For
   * example, a cursor with only _id and NAME yields the Badge defaults for BADGE and COLOR.
   */
  @Override
  public String[] getRowValues(Cursor c) {
    String[] values = new String[getColumns().length];
    // Computed on every call, which builds a new Badge even when every column is present.
    String[] defaultValues = getDefaultValues();
    int colIdx;
    colIdx = c.getColumnIndex("BADGE");
    values[0] = (colIdx < 0 ? defaultValues[0] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("COLOR");
    values[1] = (colIdx < 0 ? defaultValues[1] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("_id");
    values[2] = (colIdx < 0 ? defaultValues[2] :
        LongConverter.GET.toString(getLongOrNull(c, colIdx)));
    colIdx = c.getColumnIndex("NAME");
    values[3] = (colIdx < 0 ? defaultValues[3] :
        StringConverter.GET.toString(getStringOrNull(c, colIdx)));
    return values;
  }

  /**
   * Inverse of getRowValues: element i of rowValues is bound to insert parameter i+1, because
   * InsertHelper positions are 1-based. A null element becomes SQL NULL, and any other element is
   * parsed back with the converter that produced it, so the array must be in Columns order.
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
      insHelper.bind(3, LongConverter.GET.fromString(rowValues[2]));
    }
    if (rowValues[3] == null) {
      insHelper.bindNull(4);
    } else {
      insHelper.bind(4, StringConverter.GET.fromString(rowValues[3]));
    }
  }

  /**
   * Each fallback is a field of a newly constructed Badge passed through its column's converter,
   * so whatever the Badge constructor initialises is what missing cursor columns receive.
   */
  @Override
  public String[] getDefaultValues() {
    String[] values = new String[getColumns().length];
    Badge defaultObj = new Badge();
    values[0] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getBadge()));
    values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getColor()));
    values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
    values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
    return values;
  }

  /**
   * Reads by fixed positions 0 to 3 rather than by name, so the cursor must project all four
   * columns in Columns order, as SELECT * on this table does.
   */
  @Override
  public Badge newInstance(Cursor c) {
    Badge obj = new Badge();
    obj.setBadge(c.getString(0));
    obj.setColor(c.getString(1));
    obj.setId(c.getLong(2));
    obj.setName(c.getString(3));
    return obj;
  }

  /**
   * Puts _id in along with the other fields, so the object's current id is written with them.
   */
  @Override
  public ContentValues getEditableValues(Badge obj) {
    ContentValues cv = new ContentValues();
    cv.put("BADGE", obj.getBadge());
    cv.put("COLOR", obj.getColor());
    cv.put("_id", obj.getId());
    cv.put("NAME", obj.getName());
    return cv;
  }

  /**
   * Query by example: each field whose value differs under != from that of a new Badge chains an
   * eq condition on its column onto filter. Fields still equal to the default add nothing, so a
   * default Badge returns filter unchanged, and a Badge differing only in its color gives
   * filter.eq(COLOR, that color).
   */
  @Override
  public Query<Badge> buildFilter(Query<Badge> filter, Badge obj) {
    Badge defaultObj = new Badge();
    if (obj.getBadge() != defaultObj.getBadge()) {
      filter = filter.eq(Columns.BADGE, StringConverter.GET.toSql(obj.getBadge()));
    }
    if (obj.getColor() != defaultObj.getColor()) {
      filter = filter.eq(Columns.COLOR, StringConverter.GET.toSql(obj.getColor()));
    }
    if (obj.getId() != defaultObj.getId()) {
      filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
    }
    if (obj.getName() != defaultObj.getName()) {
      filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
    }
    return filter;
  }

}
