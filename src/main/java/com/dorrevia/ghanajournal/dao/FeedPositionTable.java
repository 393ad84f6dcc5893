/*
 * Maps FeedPosition objects to and from rows of the FeedPosition SQLite table for the Storm table
 * helper. The five Columns constants fix an order that must agree with the CREATE TABLE statement,
 * with the array slots in getRowValues, getDefaultValues and bindRowValues, and with the
 * positional reads in newInstance. A row passes through as a String array: getRowValues fills it
 * from a cursor, substituting defaults for missing columns, and bindRowValues converts each slot
 * back to its typed value for an insert. buildFilter derives an equality query from whichever
 * fields of an object differ from a new instance.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dorrevia.ghanajournal.FeedPosition;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.IntegerConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class FeedPositionTable extends TableHelper<FeedPosition> {

	/**
	 * Declaration order places _id third, so the key sits at array slot 2 and bind position 3.
	 * Reordering constants would misalign every index-based read and bind; desc() on POS yields
	 * "POS DESC".
	 */
	public enum Columns implements Column {
		CATEGORY, CODE, _id, NAME, POS;

		public String asc() { return name() + " ASC"; }

		public String desc() { return name() + " DESC"; }
	}

	@Override
	public String getTableName() {
		return "FeedPosition";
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
		// POS is declared NOT NULL, so inserts need a position value, while CATEGORY, CODE and
		// NAME may be NULL.
		return "CREATE TABLE IF NOT EXISTS FeedPosition(CATEGORY TEXT,CODE TEXT,_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,NAME TEXT,POS INTEGER NOT NULL)";
	}

	@Override
	public long getId(FeedPosition obj) {
		return obj.getId();
	}

	@Override
	public void setId(FeedPosition obj, long id) {
		obj.setId(id);
	}

	@Override
	public String dropSql() {
		return "DROP TABLE IF EXISTS FeedPosition";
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
		// A column missing from the cursor gives index -1 and takes the default; for example, a
		// query selecting only NAME and POS yields defaults for CATEGORY, CODE and _id.
		colIdx = c.getColumnIndex("CATEGORY");
		values[0] = colIdx < 0 ? defaultValues[0] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("CODE");
		values[1] = colIdx < 0 ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("_id");
		values[2] = colIdx < 0 ? defaultValues[2] : LongConverter.GET.toString(getLongOrNull(c, colIdx));
		colIdx = c.getColumnIndex("NAME");
		values[3] = colIdx < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, colIdx));
		colIdx = c.getColumnIndex("POS");
		values[4] = colIdx < 0 ? defaultValues[4] : IntegerConverter.GET.toString(getIntOrNull(c, colIdx));
		return values;
	}

	@Override
	public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
		// Slot i binds to position i + 1 because insert bind positions start at 1; null slots
		// become SQL NULL without passing through a converter.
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
		if (rowValues[4] == null) {
			insHelper.bindNull(5);
		} else {
			insHelper.bind(5, IntegerConverter.GET.fromString(rowValues[4]));
		}
	}

	@Override
	public String[] getDefaultValues() {
		String[] values = new String[getColumns().length];
		// Defaults are taken from a no-argument FeedPosition, so they follow that constructor's
		// field values.
		FeedPosition defaultObj = new FeedPosition();
		values[0] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCategory()));
		values[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCode()));
		values[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
		values[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
		values[4] = IntegerConverter.GET.toString(IntegerConverter.GET.toSql(defaultObj.getPos()));
		return values;
	}

	@Override
	public FeedPosition newInstance(Cursor c) {
		FeedPosition obj = new FeedPosition();
		// Positions 0 to 4 assume the cursor columns arrive in Columns order.
		obj.setCategory(c.getString(0));
		obj.setCode(c.getString(1));
		obj.setId(c.getLong(2));
		obj.setName(c.getString(3));
		obj.setPos(c.getInt(4));
		return obj;
	}

	@Override
	public ContentValues getEditableValues(FeedPosition obj) {
		ContentValues cv = new ContentValues();
		cv.put("CATEGORY", obj.getCategory());
		cv.put("CODE", obj.getCode());
		cv.put("_id", obj.getId());
		cv.put("NAME", obj.getName());
		cv.put("POS", obj.getPos());
		return cv;
	}

	@Override
	public Query<FeedPosition> buildFilter(Query<FeedPosition> filter, FeedPosition obj) {
		// Each field is tested with != against a fresh instance. If only pos was given a value
		// unlike the fresh one, the query gains a single POS equality; if every field matches the
		// fresh instance, the filter comes back unchanged.
		FeedPosition defaultObj = new FeedPosition();
		if (obj.getCategory() != defaultObj.getCategory()) {
			filter = filter.eq(Columns.CATEGORY, StringConverter.GET.toSql(obj.getCategory()));
		}
		if (obj.getCode() != defaultObj.getCode()) {
			filter = filter.eq(Columns.CODE, StringConverter.GET.toSql(obj.getCode()));
		}
		if (obj.getId() != defaultObj.getId()) {
			filter = filter.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
		}
		if (obj.getName() != defaultObj.getName()) {
			filter = filter.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
		}
		if (obj.getPos() != defaultObj.getPos()) {
			filter = filter.eq(Columns.POS, IntegerConverter.GET.toSql(obj.getPos()));
		}
		return filter;
	}
}
