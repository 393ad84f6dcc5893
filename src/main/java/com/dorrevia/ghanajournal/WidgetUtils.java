/*
 * Shared constants for the home-screen widget: the keys for feed item entries, the intent action
 * strings, and the view ids for each cell. Each cell map links the same five keys to the numbered
 * view ids of one cell, so code can fill any cell the same way. The layout lists order those maps
 * by cell index: the 1x2 layout uses only cell 0, while the 4x2 layout uses cells 0, 1 and 2. Both
 * lists share the same map instances.
 */
package com.dorrevia.ghanajournal;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetUtils {

	final static String FAV_ICON = "favIcon";
	final static String LINK = "link";
	final static String TITLE = "title";
	final static String TITLE_LONG = "title_long";
	final static String FEED_IMAGE = "feed_image";
	final static String FEED_DATE = "date";

	final static String WIDGET_CLICK_FEED_ACTION_0 = "com.dorrevia.ghanajournal.intent.action.CLICK_FEED_ACTION_0";
	final static String WIDGET_CLICK_FEED_ACTION_1 = "com.dorrevia.ghanajournal.intent.action.CLICK_FEED_ACTION_1";
	final static String WIDGET_CLICK_FEED_ACTION_2 = "com.dorrevia.ghanajournal.intent.action.CLICK_FEED_ACTION_2";
	final static String WIDGET_NEXT_ACTION = "com.dorrevia.ghanajournal.intent.action.NEXT_WIDGET";
	final static String WIDGET_PREVIOUS_ACTION = "com.dorrevia.ghanajournal.intent.action.PREVIOUS_WIDGET";
	final static String WIDGET_UPDATE_ACTION = "com.dorrevia.ghanajournal.intent.action.UPDATE_WIDGET";
	final static String WIDGET_CONFIG_ACTION = "com.dorrevia.ghanajournal.intent.action.CONFIG_WIDGET";
	
	/**
	 * Double-brace initialization creates an anonymous HashMap subclass and fills it once when the
	 * class loads.
	 */
	final static HashMap<String, Integer> WIDGTS_CELL0 = new HashMap<String, Integer>() {{
							put(TITLE, R.id.title_0 );
							put(TITLE_LONG, R.id.title_long_0);
							put(FEED_IMAGE, R.id.feed_image_0);
							put(FEED_DATE, R.id.date_0);
							put(FAV_ICON, R.id.favIcon_0); }};
	final static HashMap<String, Integer> WIDGTS_CELL1 = new HashMap<String, Integer>() {{
							put(TITLE, R.id.title_1 );
							put(TITLE_LONG, R.id.title_long_1);
							put(FEED_IMAGE, R.id.feed_image_1);
							put(FEED_DATE, R.id.date_1);
							put(FAV_ICON, R.id.favIcon_1); }};
	final static HashMap<String, Integer> WIDGTS_CELL2 = new HashMap<String, Integer>() {{
							put(TITLE, R.id.title_2 );
							put(TITLE_LONG, R.id.title_long_2);
							put(FEED_IMAGE, R.id.feed_image_2);
							put(FEED_DATE, R.id.date_2);
							put(FAV_ICON, R.id.favIcon_2); }};
							
	/**
	 * The list index is the cell number, so index 0 here is the same map as index 0 in
	 * WIDGETS_4x2.
	 */
	final static ArrayList<HashMap<String, Integer>> WIDGETS_1x2 = new ArrayList<HashMap<String, Integer>>() {{
		add(WIDGTS_CELL0);
	}};
	
	final static ArrayList<HashMap<String, Integer>> WIDGETS_4x2 = new ArrayList<HashMap<String, Integer>>() {{
		add(WIDGTS_CELL0);
		add(WIDGTS_CELL1);
		add(WIDGTS_CELL2);
	}};
}
