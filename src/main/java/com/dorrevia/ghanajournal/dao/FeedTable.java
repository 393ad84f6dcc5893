/*
 * Maps Feed objects to and from a nineteen-column SQLite table for the storm ORM's TableHelper
 * base. The Columns enum fixes one column order that every method relies on: createSql declares
 * columns in that order, getRowValues and getDefaultValues fill arrays by that index,
 * bindRowValues binds the same index plus one, and newInstance reads cursor columns by position.
 * getRowValues and bindRowValues carry a row through a string form and back, with getDefaultValues
 * supplying values for columns a cursor lacks. getEditableValues writes a Feed as ContentValues,
 * and buildFilter turns each field of a probe Feed that differs from a freshly constructed Feed
 * into an equality condition.
 */
package com.dorrevia.ghanajournal.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dorrevia.ghanajournal.Feed;
import com.turbomanage.storm.TableHelper;
import com.turbomanage.storm.query.Query;
import com.turbomanage.storm.types.BooleanConverter;
import com.turbomanage.storm.types.DateConverter;
import com.turbomanage.storm.types.LongConverter;
import com.turbomanage.storm.types.StringConverter;

public class FeedTable extends TableHelper<Feed> {

    @Override
    public String getTableName() {
        return "Feed";
    }

    @Override
    public Column[] getColumns() {
        // Returns the enum constants in declaration order, and that order gives each column its
        // array index in the row-value methods and its cursor position in newInstance: ARTICLES is
        // 0, _id is 8 and TITLE is 18.
        return Columns.values();
    }

    @Override
    public long getId(Feed obj) {
        return obj.getId();
    }

    @Override
    public void setId(Feed obj, long id) {
        obj.setId(id);
    }

    @Override
    public Column getIdCol() {
        // _id is the key column, declared in createSql as INTEGER PRIMARY KEY AUTOINCREMENT so
        // SQLite can generate its values.
        return Columns._id;
    }

    @Override
    public String createSql() {
        // newInstance reads the cursor by position, so a cursor over all columns in table order
        // lines up with it only while this order matches the Columns enum. IF NOT EXISTS makes
        // running this against an existing table a no-op. READED and SAVED are NOT NULL, which
        // getEditableValues meets by always writing 1 or 0.
        final String sql = "CREATE TABLE IF NOT EXISTS Feed(" +
                "ARTICLES TEXT," +
                "CATEGORY TEXT," +
                "CODE TEXT," +
                "CREATED INTEGER," +
                "DESCRIPTION TEXT," +
                "DESCRIPTION_SHORT TEXT," +
                "ENCODING TEXT," +
                "FAVICON TEXT," +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "IMAGE TEXT," +
                "LINK TEXT," +
                "MAINTITLE TEXT," +
                "MEDIA TEXT," +
                "NAME TEXT," +
                "PUBDATE TEXT," +
                "READED INTEGER NOT NULL," +
                "SAVED INTEGER NOT NULL," +
                "SUBTITLE TEXT," +
                "TITLE TEXT" +
                ")";
        return sql;
    }

    @Override
    public String dropSql() {
        // IF EXISTS lets this run when the table is absent; when it is present, the table and
        // every stored Feed row are removed.
        return "DROP TABLE IF EXISTS Feed";
    }

    @Override
    public String upgradeSql(int oldVersion, int newVersion) {
        return null;
    }

    @Override
    public String[] getRowValues(Cursor c) {
        // Builds one string per enum column, each through the converter for its type: text columns
        // through StringConverter, _id through LongConverter, READED and SAVED through
        // BooleanConverter.
        String[] rowValues = new String[getColumns().length];
        // Defaults are recomputed from a new Feed on every call and fill any column the cursor
        // does not contain, since getColumnIndex returns -1 for an unknown name. Example: a cursor
        // selecting only _id and TITLE yields those two values and the defaults for the other
        // seventeen slots.
        String[] defaultValues = getDefaultValues();
        int colIndex;
        colIndex = c.getColumnIndex("ARTICLES");
        rowValues[0] = colIndex < 0 ? defaultValues[0] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("CATEGORY");
        rowValues[1] = colIndex < 0 ? defaultValues[1] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("CODE");
        rowValues[2] = colIndex < 0 ? defaultValues[2] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("CREATED");
        // CREATED is stored as an INTEGER, so it is read as a long and turned into a string by
        // DateConverter rather than StringConverter.
        rowValues[3] = colIndex < 0 ? defaultValues[3] : DateConverter.GET.toString(getLongOrNull(c, colIndex));
        colIndex = c.getColumnIndex("DESCRIPTION");
        rowValues[4] = colIndex < 0 ? defaultValues[4] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("DESCRIPTION_SHORT");
        rowValues[5] = colIndex < 0 ? defaultValues[5] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("ENCODING");
        rowValues[6] = colIndex < 0 ? defaultValues[6] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("FAVICON");
        rowValues[7] = colIndex < 0 ? defaultValues[7] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("_id");
        rowValues[8] = colIndex < 0 ? defaultValues[8] : LongConverter.GET.toString(getLongOrNull(c, colIndex));
        colIndex = c.getColumnIndex("IMAGE");
        rowValues[9] = colIndex < 0 ? defaultValues[9] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("LINK");
        rowValues[10] = colIndex < 0 ? defaultValues[10] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("MAINTITLE");
        rowValues[11] = colIndex < 0 ? defaultValues[11] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("MEDIA");
        rowValues[12] = colIndex < 0 ? defaultValues[12] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("NAME");
        rowValues[13] = colIndex < 0 ? defaultValues[13] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("PUBDATE");
        rowValues[14] = colIndex < 0 ? defaultValues[14] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("READED");
        // READED and SAVED are read as ints and passed to BooleanConverter as stored, not compared
        // to 1 as newInstance does.
        rowValues[15] = colIndex < 0 ? defaultValues[15] : BooleanConverter.GET.toString(getIntOrNull(c, colIndex));
        colIndex = c.getColumnIndex("SAVED");
        rowValues[16] = colIndex < 0 ? defaultValues[16] : BooleanConverter.GET.toString(getIntOrNull(c, colIndex));
        colIndex = c.getColumnIndex("SUBTITLE");
        rowValues[17] = colIndex < 0 ? defaultValues[17] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        colIndex = c.getColumnIndex("TITLE");
        rowValues[18] = colIndex < 0 ? defaultValues[18] : StringConverter.GET.toString(getStringOrNull(c, colIndex));
        return rowValues;
    }

    @Override
    public void bindRowValues(DatabaseUtils.InsertHelper insHelper, String[] rowValues) {
        // Array slot i binds at InsertHelper index i+1 because InsertHelper's bind indices start
        // at 1, and each string goes back through the same converter getRowValues used, so the two
        // methods must agree on index and converter per column. A null string binds SQL NULL
        // instead; in slot 15 or 16 that NULL is rejected by the NOT NULL columns READED and SAVED
        // when the insert runs. Example: rowValues[8], the _id string, is bound at index 9 through
        // LongConverter.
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
            insHelper.bind(3, StringConverter.GET.fromString(rowValues[2]));
        }
        if (rowValues[3] == null) {
            insHelper.bindNull(4);
        } else {
            insHelper.bind(4, DateConverter.GET.fromString(rowValues[3]));
        }
        if (rowValues[4] == null) {
            insHelper.bindNull(5);
        } else {
            insHelper.bind(5, StringConverter.GET.fromString(rowValues[4]));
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
            insHelper.bind(8, StringConverter.GET.fromString(rowValues[7]));
        }
        if (rowValues[8] == null) {
            insHelper.bindNull(9);
        } else {
            insHelper.bind(9, LongConverter.GET.fromString(rowValues[8]));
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
            insHelper.bind(12, StringConverter.GET.fromString(rowValues[11]));
        }
        if (rowValues[12] == null) {
            insHelper.bindNull(13);
        } else {
            insHelper.bind(13, StringConverter.GET.fromString(rowValues[12]));
        }
        if (rowValues[13] == null) {
            insHelper.bindNull(14);
        } else {
            insHelper.bind(14, StringConverter.GET.fromString(rowValues[13]));
        }
        if (rowValues[14] == null) {
            insHelper.bindNull(15);
        } else {
            insHelper.bind(15, StringConverter.GET.fromString(rowValues[14]));
        }
        if (rowValues[15] == null) {
            insHelper.bindNull(16);
        } else {
            insHelper.bind(16, BooleanConverter.GET.fromString(rowValues[15]));
        }
        if (rowValues[16] == null) {
            insHelper.bindNull(17);
        } else {
            insHelper.bind(17, BooleanConverter.GET.fromString(rowValues[16]));
        }
        if (rowValues[17] == null) {
            insHelper.bindNull(18);
        } else {
            insHelper.bind(18, StringConverter.GET.fromString(rowValues[17]));
        }
        if (rowValues[18] == null) {
            insHelper.bindNull(19);
        } else {
            insHelper.bind(19, StringConverter.GET.fromString(rowValues[18]));
        }
    }

    @Override
    public String[] getDefaultValues() {
        // Values come from a Feed made by its no-argument constructor, passed through toSql and
        // then toString, the same string form getRowValues builds from cursor values, so a column
        // missing from a cursor reads the same as one holding these defaults.
        String[] defaultValues = new String[getColumns().length];
        Feed defaultObj = new Feed();
        defaultValues[0] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getArticles()));
        defaultValues[1] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCategory()));
        defaultValues[2] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getCode()));
        defaultValues[3] = DateConverter.GET.toString(DateConverter.GET.toSql(defaultObj.getCreated()));
        defaultValues[4] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getDescription()));
        defaultValues[5] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getDescription_short()));
        defaultValues[6] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getEncoding()));
        defaultValues[7] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getFavicon()));
        defaultValues[8] = LongConverter.GET.toString(LongConverter.GET.toSql(defaultObj.getId()));
        defaultValues[9] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getImage()));
        defaultValues[10] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getLink()));
        defaultValues[11] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getMaintitle()));
        defaultValues[12] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getMedia()));
        defaultValues[13] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getName()));
        defaultValues[14] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getPubdate()));
        defaultValues[15] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isReaded()));
        defaultValues[16] = BooleanConverter.GET.toString(BooleanConverter.GET.toSql(defaultObj.isSaved()));
        defaultValues[17] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getSubtitle()));
        defaultValues[18] = StringConverter.GET.toString(StringConverter.GET.toSql(defaultObj.getTitle()));
        return defaultValues;
    }

    @Override
    public Feed newInstance(Cursor c) {
        // Reads every column by fixed position 0 to 18, so the cursor must hold all nineteen
        // columns in the enum's order. Text columns are copied as the cursor returns them, and
        // CREATED is read with getLongOrNull and converted by DateConverter.fromSql.
        Feed obj = new Feed();
        obj.setArticles(c.getString(0));
        obj.setCategory(c.getString(1));
        obj.setCode(c.getString(2));
        obj.setCreated(DateConverter.GET.fromSql(getLongOrNull(c, 3)));
        obj.setDescription(c.getString(4));
        obj.setDescription_short(c.getString(5));
        obj.setEncoding(c.getString(6));
        obj.setFavicon(c.getString(7));
        obj.setId(c.getLong(8));
        obj.setImage(c.getString(9));
        obj.setLink(c.getString(10));
        obj.setMaintitle(c.getString(11));
        obj.setMedia(c.getString(12));
        obj.setName(c.getString(13));
        obj.setPubdate(c.getString(14));
        // A stored 1 becomes true and every other value, including 0 and 2, becomes false.
        obj.setReaded(c.getInt(15) == 1);
        obj.setSaved(c.getInt(16) == 1);
        obj.setSubtitle(c.getString(17));
        obj.setTitle(c.getString(18));
        return obj;
    }

    @Override
    public ContentValues getEditableValues(Feed obj) {
        // Writes all nineteen columns, _id included, so the values carry the object's current id.
        // CREATED goes through DateConverter.toSql and the booleans are stored as 1 or 0, matching
        // how newInstance reads them back.
        ContentValues cv = new ContentValues();
        cv.put("ARTICLES", obj.getArticles());
        cv.put("CATEGORY", obj.getCategory());
        cv.put("CODE", obj.getCode());
        cv.put("CREATED", DateConverter.GET.toSql(obj.getCreated()));
        cv.put("DESCRIPTION", obj.getDescription());
        cv.put("DESCRIPTION_SHORT", obj.getDescription_short());
        cv.put("ENCODING", obj.getEncoding());
        cv.put("FAVICON", obj.getFavicon());
        cv.put("_id", obj.getId());
        cv.put("IMAGE", obj.getImage());
        cv.put("LINK", obj.getLink());
        cv.put("MAINTITLE", obj.getMaintitle());
        cv.put("MEDIA", obj.getMedia());
        cv.put("NAME", obj.getName());
        cv.put("PUBDATE", obj.getPubdate());
        cv.put("READED", obj.isReaded() ? 1 : 0);
        cv.put("SAVED", obj.isSaved() ? 1 : 0);
        cv.put("SUBTITLE", obj.getSubtitle());
        cv.put("TITLE", obj.getTitle());
        return cv;
    }

    @Override
    public Query<Feed> buildFilter(Query<Feed> builder, Feed obj) {
        // Query by example: a column = value condition is added only where the probe's getter
        // result differs from a fresh Feed's, and for object-valued getters != compares
        // references, not contents. A field left at its default adds nothing, so this filter
        // cannot select rows whose column holds the default value. Example: a probe that differs
        // from the default only in NAME produces a single NAME condition; one that differs nowhere
        // returns the builder as passed in.
        Feed defaultObj = new Feed();
        if (obj.getArticles() != defaultObj.getArticles()) {
            builder = builder.eq(Columns.ARTICLES, StringConverter.GET.toSql(obj.getArticles()));
        }
        if (obj.getCategory() != defaultObj.getCategory()) {
            builder = builder.eq(Columns.CATEGORY, StringConverter.GET.toSql(obj.getCategory()));
        }
        if (obj.getCode() != defaultObj.getCode()) {
            builder = builder.eq(Columns.CODE, StringConverter.GET.toSql(obj.getCode()));
        }
        if (obj.getCreated() != defaultObj.getCreated()) {
            builder = builder.eq(Columns.CREATED, DateConverter.GET.toSql(obj.getCreated()));
        }
        if (obj.getDescription() != defaultObj.getDescription()) {
            builder = builder.eq(Columns.DESCRIPTION, StringConverter.GET.toSql(obj.getDescription()));
        }
        if (obj.getDescription_short() != defaultObj.getDescription_short()) {
            builder = builder.eq(Columns.DESCRIPTION_SHORT, StringConverter.GET.toSql(obj.getDescription_short()));
        }
        if (obj.getEncoding() != defaultObj.getEncoding()) {
            builder = builder.eq(Columns.ENCODING, StringConverter.GET.toSql(obj.getEncoding()));
        }
        if (obj.getFavicon() != defaultObj.getFavicon()) {
            builder = builder.eq(Columns.FAVICON, StringConverter.GET.toSql(obj.getFavicon()));
        }
        if (obj.getId() != defaultObj.getId()) {
            builder = builder.eq(Columns._id, LongConverter.GET.toSql(obj.getId()));
        }
        if (obj.getImage() != defaultObj.getImage()) {
            builder = builder.eq(Columns.IMAGE, StringConverter.GET.toSql(obj.getImage()));
        }
        if (obj.getLink() != defaultObj.getLink()) {
            builder = builder.eq(Columns.LINK, StringConverter.GET.toSql(obj.getLink()));
        }
        if (obj.getMaintitle() != defaultObj.getMaintitle()) {
            builder = builder.eq(Columns.MAINTITLE, StringConverter.GET.toSql(obj.getMaintitle()));
        }
        if (obj.getMedia() != defaultObj.getMedia()) {
            builder = builder.eq(Columns.MEDIA, StringConverter.GET.toSql(obj.getMedia()));
        }
        if (obj.getName() != defaultObj.getName()) {
            builder = builder.eq(Columns.NAME, StringConverter.GET.toSql(obj.getName()));
        }
        if (obj.getPubdate() != defaultObj.getPubdate()) {
            builder = builder.eq(Columns.PUBDATE, StringConverter.GET.toSql(obj.getPubdate()));
        }
        if (obj.isReaded() != defaultObj.isReaded()) {
            builder = builder.eq(Columns.READED, BooleanConverter.GET.toSql(obj.isReaded()));
        }
        if (obj.isSaved() != defaultObj.isSaved()) {
            builder = builder.eq(Columns.SAVED, BooleanConverter.GET.toSql(obj.isSaved()));
        }
        if (obj.getSubtitle() != defaultObj.getSubtitle()) {
            builder = builder.eq(Columns.SUBTITLE, StringConverter.GET.toSql(obj.getSubtitle()));
        }
        if (obj.getTitle() != defaultObj.getTitle()) {
            builder = builder.eq(Columns.TITLE, StringConverter.GET.toSql(obj.getTitle()));
        }
        return builder;
    }

    /**
     * Constant names are used through name() as the SQL column names, and their order sets the
     * array indices and cursor positions used throughout this class, so renaming or reordering one
     * must be matched in createSql and every index above. asc and desc build ORDER BY fragments,
     * for example TITLE.desc() gives "TITLE DESC".
     */
    public enum Columns implements Column {
        ARTICLES,
        CATEGORY,
        CODE,
        CREATED,
        DESCRIPTION,
        DESCRIPTION_SHORT,
        ENCODING,
        FAVICON,
        _id,
        IMAGE,
        LINK,
        MAINTITLE,
        MEDIA,
        NAME,
        PUBDATE,
        READED,
        SAVED,
        SUBTITLE,
        TITLE;

        public String asc() { return name() + " ASC"; }

        public String desc() { return name() + " DESC"; }
    }

}
