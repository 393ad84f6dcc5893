/*
 * Maps MediaBundle objects to and from the four-column MediaBundle table for the storm ORM's
 * TableHelper base, following the same pattern as the Feed table helper. The Columns enum order
 * CODE, DATA, _id, NAME sets the column order in createSql, the array indices 0 to 3 in
 * getRowValues, getDefaultValues and bindRowValues (bound one higher), and the cursor positions
 * newInstance reads. getRowValues falls back to a fresh MediaBundle's values for columns a cursor
 * lacks. buildFilter adds an equality condition for each field that differs from a fresh
 * MediaBundle.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dorrevia.ghanajournal.MediaBundle;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class MediaBundleTable extends TableHelper<MediaBundle> {

    @Override
    public String getTableName() {
        return "MediaBundle";
    }

    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public long getId(MediaBundle obj) {
        return obj.getId();
    }

    @Override
    public void setId(MediaBundle obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        return Columns._id;
    }

    @Override
    public String createSql() {
        // newInstance reads by position, so this column order must match the enum; only _id has a
        // constraint, and CODE, DATA and NAME accept NULL.
        final String sql = "CREATE TABLE IF NOT EXISTS MediaBundle(" +
                "CODE TEXT," +
                "DATA TEXT," +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "NAME TEXT" +
                ")";
        return sql;
    }

    @Override
    public String dropSql() {
        return "DROP TABLE IF EXISTS MediaBundle";
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        String[] rowValues = new String[getColumns().length];
        // Columns missing from the cursor, where getColumnIndex gives -1, take the string form of
        // a fresh MediaBundle's value; for example a cursor of just _id and NAME gets CODE and
        // DATA from these defaults.
        String[] defaultValues = getDefaultValues();
        int colIndex;
        colIndex = c.getColumnIndex("CODE");
        rowValues[0] = colIndex < 0 ? defaultValues[0] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("DATA");
        rowValues[1] = colIndex < 0 ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("_id");
        rowValues[2] = colIndex < 0 ? defaultValues[2] : LongConverter.GET.toString(getLongOrNull(c, colIndex));
        colIndex = c.getColumnIndex("NAME");
        rowValues[3] = colIndex < 0 ? defaultValues[3] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        return rowValues;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // Slot i binds at InsertHelper index i+1, through the same converter getRowValues used; a
        // null string binds SQL NULL, and rowValues[2] is bound through LongConverter for _id.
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

    @Override
    public String[] getDefaultValues() {
        String[] defaultValues = new String[getColumns().length];
        MediaBundle defaultObj = new MediaBundle();
        defaultValues[0] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCode()));
        defaultValues[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getData()));
        defaultValues[2] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        defaultValues[3] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
        return defaultValues;
    }

    @Override
    public MediaBundle newInstance(Cursor c) {
        // Reads positions 0 to 3 as CODE, DATA, _id and NAME, so the cursor must hold all four
        // columns in that order.
        MediaBundle obj = new MediaBundle();
        obj.setCode(c.getString(0));
        obj.setData(c.getString(1));
        obj.setId(c.getLong(2));
        obj.setName(c.getString(3));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(MediaBundle obj) {
        // _id is always written, carrying the object's current id.
        ContentValues cv = new ContentValues();
        cv.put("CODE", obj.getCode());
        cv.put("DATA", obj.getData());
        cv.put("_id", obj.getId());
        cv.put("NAME", obj.getName());
        return cv;
    }

    @Override
    public Query<MediaBundle> buildFilter(Query<MediaBundle> builder, MediaBundle obj) {
        // Only fields whose getter result differs from a fresh MediaBundle's become equality
        // conditions, with != comparing references for object values. A field at its default adds
        // no condition, and a probe equal to the default everywhere returns the builder as passed
        // in.
        MediaBundle defaultObj = new MediaBundle();
        if (obj.getCode() != defaultObj.getCode()) {
            builder = builder.eq(Columns.CODE, StringConverter.GET.toSql(obj.getCode()));
        }
        if (obj.getData() != defaultObj.getData()) {
            builder = builder.eq(Columns.DATA, StringConverter.GET.toSql(obj.getData()));
        }
        if (obj.getId() != defaultObj.getId()) {
            builder = builder.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
        }
        if (obj.getName() != defaultObj.getName()) {
            builder = builder.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
        }
        return builder;
    }

    /**
     * Constant names double as the SQL column names through name(), so DATA.asc() gives "DATA
     * ASC".
     */
    public enum Columns implements Column {
        CODE,
        DATA,
        _id,
        NAME;

        public String asc() { return name() + " ASC"; }

        public String desc() { return name() + " DESC"; }
    }

}
