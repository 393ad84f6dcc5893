/*
 * Reads and deletes rows of the country feed table through hand-built SQL, turning cursor rows
 * into CountryFeed objects, category lists, name or URL lists, or a JSON array. Most methods take
 * a CountryFeed as a filter: its code is matched, and its category and name each add an AND clause
 * only when non-null. The argument array is built in the same code, category, name order as the
 * placeholders. Some queries skip rows whose DISABLED column is non-zero while others include
 * them. Each query opens the database through getDbHelper with the stored context and closes its
 * cursor or statement after reading.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.dorrevia.ghanajournal.dao.CountryFeedTable;
import com.turbomanage.storm.DatabaseHelper;
import com.turbomanage.storm.SQLiteDao;
import com.turbomanage.storm.TableHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data access object for CountryFeed
 */
public class MyCountryFeedDao extends SQLiteDao<CountryFeed> {
	
	private static final String TAG = MyCountryFeedDao.class.getName();
	/**
	 * Context kept from the constructor so every query method can obtain the database helper
	 * through getDbHelper(mContext).
	 */
	Context mContext = null;
	public MyCountryFeedDao(Context ctx) {
		super(ctx);
		mContext = ctx;
	}
	/**
	 * Supplies the database helper from GhanajournalDbFactory for the given context; the query
	 * methods here call it again for each query rather than keeping the result.
	 */
	@Override
	public DatabaseHelper getDbHelper(Context ctx) {
		return GhanajournalDbFactory.getDatabaseHelper(ctx);
	}

	/**
	 * Returns a new CountryFeedTable on each call, which the queries use for the table name.
	 */
	@Override
	public TableHelper getTableHelper() {
		return new CountryFeedTable();
	}
	
	/**
	 * Returns the list of CountryFeed
	 */
	public List<CountryFeed> getCountryFeedGroupByCategory(CountryFeed fromfeed, int limit) {
		// Bind arguments must match the placeholders in count and order: code first, then
		// category, then name, each only when non-null. For example, a null category and the name
		// "Sports" give {code, "Sports"} against CODE = ? AND NAME = ?.
		String[] paramList  = new String[] { fromfeed.getCode() };		
		
		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };		
		}
		if(fromfeed.getName() !=null ){
			if(fromfeed.getCategory()!=null){
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			}else{
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getName() };
			}			
		}
		
		TableHelper fpt = getTableHelper();
		// Only rows with DISABLED = 0 are returned, ordered by POSITION. A limit above zero
		// appends LIMIT n, while zero or a negative value returns every match.
		String query = "SELECT * FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + ( (fromfeed.getName()!=null)?
		        (" AND "+CountryFeedTable.Columns.NAME+" = ? "):"")	
		        +" AND "+CountryFeedTable.Columns.DISABLED+" = 0 "
				+ " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC"
				+ (limit>0?" LIMIT "+limit:"");
		Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
		try {
			ArrayList<CountryFeed> resultList = new ArrayList<CountryFeed>();
			// Walks the cursor from the first row and adds one CountryFeed per row in cursor
			// order, so an empty result yields an empty list rather than null; the finally block
			// closes the cursor even if building an object throws.
			for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
			  CountryFeed obj = th.newInstance(c);
			  resultList.add(obj);
			}
			return resultList;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Deletes rows matching the code and, when set, the category and name, whatever their DISABLED
	 * value, and returns the number of rows removed as reported by executeUpdateDelete. It is
	 * package-private, so only callers in this package can use it.
	 */
	int deleteFrom(CountryFeed fromfeed){
		
		String[] paramList  = new String[] { fromfeed.getCode() };
		
		// only bind the values that appear as placeholders in the query
		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };
		}
		if(fromfeed.getName() !=null ){
			if(fromfeed.getCategory()!=null){
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			}else{
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getName() };
			}
		}
		
		TableHelper fpt = getTableHelper();
		String query = "DELETE "+" FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + ( (fromfeed.getName()!=null)?
		        (" AND "+CountryFeedTable.Columns.NAME+" = ? "):"");	
		        
		
		// The statement is compiled on the writable database and every argument is bound as a
		// string before execution; the finally block closes it after the delete runs.
		SQLiteStatement stmt = getDbHelper(mContext).getWritableDatabase().compileStatement(query);
		stmt.bindAllArgsAsStrings(paramList);
		try {
			return stmt.executeUpdateDelete();
		} finally {
			stmt.close();
		}
		
	}
	
	/**
	 * Returns the list of CountryFeed
	 */
	public List<CountryFeed> getAllCountryFeedGroupByCategory(CountryFeed fromfeed, int limit) {
		String[] paramList  = new String[] { fromfeed.getCode() };		
		
		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };		
		}
		if(fromfeed.getName() !=null ){
			if(fromfeed.getCategory()!=null){
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			}else{
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getName() };
			}			
		}
		
		TableHelper fpt = getTableHelper();
		// No DISABLED filter is applied here, so disabled rows are included; rows are sorted by
		// CATEGORY and then by POSITION within each category, and the limit rule is the same as in
		// the other lookups.
		String query = "SELECT * FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + ( (fromfeed.getName()!=null)?
		        (" AND "+CountryFeedTable.Columns.NAME+" = ? "):"")	
				+ " ORDER BY " + CountryFeedTable.Columns.CATEGORY + " ASC ,"
		        + CountryFeedTable.Columns.POSITION + " ASC"
				+ (limit>0?" LIMIT "+limit:"");
		Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
		try {
			ArrayList<CountryFeed> resultList = new ArrayList<CountryFeed>();
			for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
			  CountryFeed obj = th.newInstance(c);
			  resultList.add(obj);
			}
			return resultList;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Returns each distinct CATEGORY value for the code, including categories whose rows are all
	 * disabled. With no ORDER BY the order is whatever SQLite yields, and a code with no rows
	 * gives an empty list.
	 */
	public ArrayList<String> getCategories(String code) {
		String[] paramList = new String[] { code };
		ArrayList<String> cat_list = new ArrayList<String>();
		TableHelper fpt = getTableHelper();
		String query = "SELECT DISTINCT "+CountryFeedTable.Columns.CATEGORY+" FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? ";
		Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
	    if (cursor.moveToFirst()) {
	        do {
	        		// The column is looked up by the literal name CATEGORY, so this relies on the
	        		// selected column carrying exactly that name.
	        		String cat = cursor.getString(cursor.getColumnIndex("CATEGORY"));
	        		cat_list.add(cat);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    return cat_list;
	}
	
	/**
	 * Works like getCategories but only considers rows with DISABLED = 0, so a category whose rows
	 * are all disabled is left out.
	 */
	public ArrayList<String> getActiveCategories(String code) {
		String[] paramList = new String[] { code };
		ArrayList<String> cat_list = new ArrayList<String>();
		TableHelper fpt = getTableHelper();
		String query = "SELECT DISTINCT "+CountryFeedTable.Columns.CATEGORY+" FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " + " AND " + CountryFeedTable.Columns.DISABLED + " = 0 ";
		Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
	    if (cursor.moveToFirst()) {
	        do {
	        		String cat = cursor.getString(cursor.getColumnIndex("CATEGORY"));
	        		cat_list.add(cat);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    return cat_list;
	}
	
	
	/**
	 * Returns the list of CountryFeed, with a "section" entry before each category
	 */
	public List<CountryFeed> getCountryFeedGroupByCategoryWithSection(CountryFeed fromfeed, int limit) {
		String[] paramList  = new String[] { fromfeed.getCode() };		
		
		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };		
		}
		if(fromfeed.getName() !=null ){
			if(fromfeed.getCategory()!=null){
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			}else{
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getName() };
			}			
		}
		
		TableHelper fpt = getTableHelper();
		// Disabled rows are not filtered out here. Sorting by CATEGORY then POSITION keeps each
		// category's rows together, which the section insertion below depends on.
		String query = "SELECT * FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + ( (fromfeed.getName()!=null)?
		        (" AND "+CountryFeedTable.Columns.NAME+" = ? "):"")	
				+ " ORDER BY " + CountryFeedTable.Columns.CATEGORY + " ASC ,"
		        + CountryFeedTable.Columns.POSITION + " ASC"
				+ (limit>0?" LIMIT "+limit:"");
		Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
		try {
			ArrayList<CountryFeed> resultList = new ArrayList<CountryFeed>();
			// Holds the previous row's category; a section marker is added whenever the current
			// row's category differs from it.
			String last_category = "";
			for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
			  CountryFeed obj = th.newInstance(c);			 
			  String cat = obj.getCategory();
			  // For rows in categories A, A, B the list becomes: marker A, row, row, marker B,
			  // row. The limit applies only to database rows, so a limit of 3 there yields five
			  // entries.
			  if(!cat.equals(last_category)){
				  // The marker is a new CountryFeed with only its category and the name section
				  // set here, not a row read from the database.
				  CountryFeed section = new CountryFeed();
				  section.setCategory(cat);
				  section.setName("section");
				  resultList.add(section);
				  last_category = cat;
			  }
			  resultList.add(obj);
			}	
			return resultList;
		} finally {
			c.close();
		}
	}
	
	
	/**
	 * Returns the list of CountryFeed
	 */
	public List<CountryFeed> getCountryFeed(CountryFeed fromfeed, int limit) {
		String[] paramList  = new String[] { fromfeed.getCode() };		
		
		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };		
		}
		if(fromfeed.getName() !=null ){
			if(fromfeed.getCategory()!=null){
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			}else{
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getName() };
			}			
		}
		
		TableHelper fpt = getTableHelper();
		// Applies the same filters, DISABLED = 0 condition, POSITION ordering and limit rule as
		// getCountryFeedGroupByCategory.
		String query = "SELECT * FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + ( (fromfeed.getName()!=null)?
		        (" AND "+CountryFeedTable.Columns.NAME+" = ? "):"")		        
		        + " AND " + CountryFeedTable.Columns.DISABLED + " = 0 "
				+ " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC"
				+ (limit>0?" LIMIT "+limit:"");
		Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
		try {
			ArrayList<CountryFeed> resultList = new ArrayList<CountryFeed>();
			for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
			  CountryFeed obj = th.newInstance(c);
			  resultList.add(obj);
			}
			return resultList;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Filters only by code and, when set, category; the feed's name is ignored, so the argument
	 * array never holds more than two values. Enabled rows come back in POSITION order.
	 */
	public List<CountryFeed> getCountryFeedByPosition(CountryFeed fromfeed, int limit) {
		String[] paramList  = new String[] { fromfeed.getCode() };	

		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };		
		}
		
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + " AND " + CountryFeedTable.Columns.DISABLED + " = 0 "
				+ " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC"
				+ (limit>0?" LIMIT "+limit:"");
		Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
		try {
			ArrayList<CountryFeed> resultList = new ArrayList<CountryFeed>();
			for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
			  CountryFeed obj = th.newInstance(c);
			  resultList.add(obj);
			}
			return resultList;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Runs the same query as getCountryFeedByPosition but keeps only each row's name, still in
	 * POSITION order.
	 */
	public ArrayList<String> getCountryFeedNameByPosition(CountryFeed fromfeed, int limit) {
		String[] paramList  = new String[] { fromfeed.getCode() };	

		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };		
		}
		
		TableHelper fpt = getTableHelper();
		String query = "SELECT * FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + " AND " + CountryFeedTable.Columns.DISABLED + " = 0 "
				+ " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC "
				+ (limit>0?" LIMIT "+limit:"");
		Cursor c = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
		try {
			ArrayList<String> resultList = new ArrayList<String>();
			for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
			  CountryFeed obj = th.newInstance(c);
			  resultList.add(obj.getName());
			}
			return resultList;
		} finally {
			c.close();
		}
	}
	
	
	
	/**
	 * @return the name of the stream list
	 */
	public ArrayList<String> getStreamNames(CountryFeed fromfeed) {
		String[] paramList  = new String[] { fromfeed.getCode() };		
		
		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };		
		}
		if(fromfeed.getName() !=null ){
			if(fromfeed.getCategory()!=null){
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			}else{
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getName() };
			}			
		}
		
		TableHelper fpt = getTableHelper();
		// DISTINCT covers NAME and DISABLED, but with DISABLED fixed at 0 by the WHERE clause each
		// name appears once, sorted alphabetically.
		String query = "SELECT DISTINCT "+CountryFeedTable.Columns.NAME+" ," + CountryFeedTable.Columns.DISABLED + " FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + ( (fromfeed.getName()!=null)?
		        (" AND "+CountryFeedTable.Columns.NAME+" = ? "):"")
		        + " AND " + CountryFeedTable.Columns.DISABLED + " = 0 "
				+ " ORDER BY " + CountryFeedTable.Columns.NAME + " ASC";
		
		ArrayList<String> streamList = new ArrayList<String>();
		Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
	    if (cursor.moveToFirst()) {
	        do {
	        		// Reads by the literal column name NAME, which must match the selected column.
	        		String name = cursor.getString(cursor.getColumnIndex("NAME"));
	        		streamList.add(name);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    return streamList;
	}
	
	public ArrayList<String> getStreamNameSorted(CountryFeed fromfeed) {
		String[] paramList  = new String[] { fromfeed.getCode() };		
		
		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };		
		}
		if(fromfeed.getName() !=null ){
			if(fromfeed.getCategory()!=null){
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			}else{
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getName() };
			}			
		}
		
		TableHelper fpt = getTableHelper();
		// DISTINCT here spans NAME, DISABLED, POSITION and CREATED, so one name stored with two
		// different positions or creation values appears twice. Rows are sorted by POSITION
		// ascending, and rows sharing a position list the newest CREATED first.
		String query = "SELECT DISTINCT "+CountryFeedTable.Columns.NAME+" ,"
		                + CountryFeedTable.Columns.DISABLED + " ,"			                
		                + CountryFeedTable.Columns.POSITION + " ,"
		                + CountryFeedTable.Columns.CREATED + " FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + ( (fromfeed.getName()!=null)?
		        (" AND "+CountryFeedTable.Columns.NAME+" = ? "):"")
		        + " AND " + CountryFeedTable.Columns.DISABLED + " = 0 "
				+ " ORDER BY " + CountryFeedTable.Columns.POSITION + " ASC, "+ CountryFeedTable.Columns.CREATED + " DESC ";
		
		ArrayList<String> streamList = new ArrayList<String>();
		Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
	    if (cursor.moveToFirst()) {
	        do {
	        		String name = cursor.getString(cursor.getColumnIndex("NAME"));
	        		streamList.add(name);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    return streamList;
	}
	
	
	
	/**
	 * @return the url of the stream list
	 */
	public ArrayList<String> getStreamUrl(CountryFeed fromfeed) {
		String[] paramList  = new String[] { fromfeed.getCode() };		
		
		if(fromfeed.getCategory()!=null){
			paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory() };		
		}
		if(fromfeed.getName() !=null ){
			if(fromfeed.getCategory()!=null){
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getCategory(), fromfeed.getName() };
			}else{
				paramList  = new String[] { fromfeed.getCode(), fromfeed.getName() };
			}			
		}
		
		TableHelper fpt = getTableHelper();
		// Returns the distinct URLs of enabled rows matching the filter, sorted by the NAME column
		// rather than by the URL.
		String query = "SELECT DISTINCT "+CountryFeedTable.Columns.URL+" FROM " + fpt.getTableName() +
		        " WHERE " + CountryFeedTable.Columns.CODE + " = ? " 
		        + ( (fromfeed.getCategory()!=null)?
		        (" AND "+CountryFeedTable.Columns.CATEGORY+" = ? "):"")
		        + ( (fromfeed.getName()!=null)?
		        (" AND "+CountryFeedTable.Columns.NAME+" = ? "):"")
		        + " AND " + CountryFeedTable.Columns.DISABLED + " = 0 "
				+ " ORDER BY " + CountryFeedTable.Columns.NAME + " ASC";
		
		ArrayList<String> streamList = new ArrayList<String>();
		Cursor cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, paramList);
	    if (cursor.moveToFirst()) {
	        do {
	        		// The URL column is read by its literal name, which must match the selected
	        		// column.
	        		String name = cursor.getString(cursor.getColumnIndex("URL"));
	        		streamList.add(name);
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    return streamList;
	}
	
	/**
	 * @note load channel list into json
	 * @return a json array
	 */
	public JSONArray getChannelsJson() {		 
	       
	       // Stays null when the table has no rows, so callers get null rather than an empty array
	       // in that case.
	       JSONArray jsonArry = null;

	       TableHelper fpt = getTableHelper();
	       // There is no WHERE clause, so every row is exported, disabled or not.
	       String query = "SELECT * FROM " + fpt.getTableName();
	       Cursor cursor = null;
	       cursor = getDbHelper(mContext).getReadableDatabase().rawQuery(query, null);
	       if (cursor != null) {
	       try {

	           if (cursor.getCount() > 0)

	           {
	               int k;
	               cursor.moveToFirst();
	               jsonArry = new JSONArray();
	               do

	               {
	                   JSONObject jsonObject = new JSONObject();
	                   int type;

	                   // Builds one JSON object per row keyed by column name, choosing the getter
	                   // from the SQLite storage type of each value in that row.
	                   for (k = 0; k < cursor.getColumnCount(); k++)

	                   {
	                       type = cursor.getType(k);

	                       switch (type) {

	                       // Blob values are left out of the object entirely.
	                       case Cursor.FIELD_TYPE_BLOB:                               break;

	                       // Float values go through getFloat, so a stored double is narrowed to
	                       // float precision before reaching JSON.
	                       case Cursor.FIELD_TYPE_FLOAT:                               jsonObject.put(cursor.getColumnName(k),
	                                   cursor.getFloat(k));
	                               break;

	                       case Cursor.FIELD_TYPE_INTEGER:                               jsonObject.put(cursor.getColumnName(k),
	                                   cursor.getLong(k));
	                               break;

	                       // A NULL value is written as an empty string, so the key is still
	                       // present in the object.
	                       case Cursor.FIELD_TYPE_NULL:                               jsonObject.put(cursor.getColumnName(k), "");
	                               break;

	                       case Cursor.FIELD_TYPE_STRING:                               jsonObject.put(cursor.getColumnName(k),
	                                   cursor.getString(k));
	                               break;

	                       default:

	                           break;

	                       }

	                   }
	                   jsonArry.put(jsonObject);
	               }
	               while (cursor.moveToNext());
	           }

	       }

	       catch (Exception e) {
	           // JSONObject.put throws a checked JSONException, which this catch absorbs; the
	           // method then returns the array with the rows added so far.
	           e.printStackTrace();
	           return jsonArry;
	       }
	       }
	       // Closing is wrapped separately, so a failure there only prints a stack trace and the
	       // array is still returned.
	       try {
	           cursor.close();
	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	       return jsonArry;

	   }


}
