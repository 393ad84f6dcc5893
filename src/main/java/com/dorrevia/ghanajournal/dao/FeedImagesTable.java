/*
 * Maps FeedImages objects to and from rows of the FeedImages SQLite table for the Storm table
 * helper. The order of the Columns constants must agree with the CREATE TABLE statement, with the
 * array indices in getRowValues, getDefaultValues and bindRowValues, and with the cursor positions
 * read in newInstance. Rows travel as String arrays: getRowValues turns a cursor row into strings
 * and falls back to getDefaultValues for absent columns, and bindRowValues converts them back to
 * typed values for an insert. buildFilter turns a partly filled object into an equality query.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dorrevia.ghanajournal.FeedImages;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class FeedImagesTable extends TableHelper<FeedImages> {

	/**
	 * Declaration order is the column order used by every index below, so reordering constants
	 * shifts each read and bind; asc() on HASH yields "HASH ASC".
	 */
	public enum Columns implements Column {
		HASH, _id, STATUS, URL;

		public String asc() { return name() + " ASC"; }

		public String desc() { return name() + " DESC"; }
	}

	@Override
	public String getTableName() {
		return "FeedImages";
	}

	@Override
	public Column[] getColumns() {
		return Columns.values();
	}

	@Override
	public Column getIdCol() {
		return Columns._id;
	}

	@Override
	public String createSql() {
		// _id is the autoincrement key also returned by getIdCol; STATUS is NOT NULL, so an insert
		// needs a value for it.
		return "CREATE TABLE IF NOT EXISTS FeedImages(HASH TEXT,_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,STATUS INTEGER NOT NULL,URL TEXT)";
	}

	@Override
	public long getId(FeedImages obj) {
		return obj.getId();
	}

	@Override
	public void setId(FeedImages obj, long id) {
		obj.setId(id);
	}

	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS FeedImages";
	}

	@Override
	public String upgradeSql(int oldVersion, int newVersion) {
		return null;
	}

	@Override
	public String[] getRowValues(Cursor c) {
		String[] values = new String[getColumns().length];
		String[] defaultValues = getDefaultValues();
		int colIdx;
		// getColumnIndex returns -1 when the cursor lacks the column. For example, a projection
		// without STATUS leaves values[2] as the default object's status in string form.
		colIdx = c.getColumnIndex("HASH");
		values[0] = colIdx < 0 ? defaultValues[0] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("_id");
		values[1] = colIdx < 0 ? defaultValues[1] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("STATUS");
		values[2] = colIdx < 0 ? defaultValues[2] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
		colIdx = c.getColumnIndex("URL");
		values[3] = colIdx < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		return values;
	}

	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
		// Insert bind positions are 1-based, so array slot 0 goes to position 1; a null slot is
		// bound as SQL NULL instead of being converted.
		if (rowValues[0] == null) {
			insHelper.bindNull(1);
		} else {
			insHelper.bind(1, StringConverter.GET.fromString(rowValues[0]));
		}
		if (rowValues[1] == null) {
			insHelper.bindNull(2);
		} else {
			insHelper.bind(2, LongConverter.GET.fromString(rowValues[1]));
		}
		if (rowValues[2] == null) {
			insHelper.bindNull(3);
		} else {
			insHelper.bind(3, IntegerConverter.GET.fromString(rowValues[2]));
		}
		if (rowValues[3] == null) {
			insHelper.bindNull(4);
		} else {
			insHelper.bind(4, StringConverter.GET.fromString(rowValues[3]));
		}
	}

	@Override
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		// Defaults come from a freshly constructed FeedImages, so they follow whatever its
		// constructor sets.
		FeedImages defaultObj = new FeedImages();
		values[0] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getHash()));
		values[1] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
		values[2] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getStatus()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getUrl()));
		return values;
	}

	@Override
	public FeedImages newInstance(Cursor c) {
		FeedImages obj = new FeedImages();
		// Reads by fixed position, so the cursor must list columns in Columns order.
		obj.setHash(c.getString(0));
		obj.setId(c.getLong(1));
		obj.setStatus(c.getInt(2));
		obj.setUrl(c.getString(3));
		return obj;
	}

	@Override
	public ContentValues getEditableValues(FeedImages obj) {
		ContentValues cv = new ContentValues();
		cv.put("HASH", obj.getHash());
		cv.put("_id", obj.getId());
		cv.put("STATUS", obj.getStatus());
		cv.put("URL", obj.getUrl());
		return cv;
	}

	@Override
	public Query<FeedImages> buildFilter(Query<FeedImages> filter, FeedImages obj) {
		// Each field is compared with != against a fresh instance, and only differing fields add
		// an equality condition; an object whose fields all match the fresh instance returns the
		// filter unchanged.
		FeedImages defaultObj = new FeedImages();
		if (obj.getHash() != defaultObj.getHash()) {
			filter = filter.eq(Columns.HASH, StringConverter.GET.toSql(obj.getHash()));
		}
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		if (obj.getStatus() != defaultObj.getStatus()) {
			filter = filter.eq(Columns.STATUS, IntegerConverter.GET.toSql(obj.getStatus()));
		}
		if (obj.getUrl() != defaultObj.getUrl()) {
			filter = filter.eq(Columns.URL, StringConverter.GET.toSql(obj.getUrl()));
		}
		return filter;
	}
}
