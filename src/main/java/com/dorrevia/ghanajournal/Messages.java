/*
 * Integer ids shared across the app. They are put under "MSG_ID" in handler message bundles, sent
 * as the "alarm_event" extra and used as an activity result code, and each receiver matches them
 * in a switch. Every value here is distinct, so a case matches only its own id. A new id should
 * avoid the existing values and 0, which Bundle.getInt and getIntExtra return for a missing key.
 */
package com.dorrevia.ghanajournal;

public class Messages {
	
	 public static final int MSG_INITIALIZE 		   = 8;
	 public static final int MSG_LAUNCH_FEED_CATEGORY = 100;
	 public static final int MSG_UPDATE_SINGLE_FEED = 201;
	 public static final int MSG_ADD_NEW_FEED = 202;   
	 public static final int MSG_READ_SINGLE_FEED = 200;  
	 public static final int MSG_HIDE_FEED_LOADER = 300; 
	 public static final int MSG_SHOW_FEED_EMPTY = 400; 
	 public static final int MSG_REFRESH_LIST_INITIAL = 500;
	 public static final int MSG_REFRESH_LIST = 501;
	 public static final int MSG_REMOVE_FROM_LIST = 502;
	 public static final int MSG_LIST_AT_END = 503;
	 public static final int MSG_ADD_EMPTY_SECTION = 600;
	 public static final int MSG_LAUNCH_CATEGORY = 700;
	 public static final int MSG_LAUNCH_HEADER_FEED = 701;
	 public static final int MSG_CONTENT_ADDED = 800;
	 public static final int MSG_SHOW_AS_READ = 900;
	 public static final int MSG_RELOAD_MENU = 1000;
	 public static final int MSG_INIT_WITH_LOGIN = 1003;
	 public static final int MSG_RELOAD_LAST_FRAGMENT = 1002;
	 
	 public static final int MSG_REFRESH_SAVED_LIST = 504;
	 public static final int MSG_SHOW_SECTION_MENU = 1100;
	 public static final int MSG_GET_LOCAL_FEED_ONLINE = 1200 ;
	 public static final int MSG_LOAD_LOCAL_FEED = 1201;
	 public static final int MSG_LOAD_GROUP_FEEDS = 1202;
	 public static final int MSG_LOAD_FEEDS_CATEGORIES = 1203 ;
	 public static final int MSG_GET_GLOBAL_FEED_ONLINE = 1300 ;
	 public static final int MSG_GET_NEXT_HOME_CANDIDATE = 505;
	 public static final int MSG_LOAD_LOCAL_GROUP = 506;
	 public static final int MSG_REFRESH_CHANNELS = 507;
	 public static final int MSG_INIT_CHANNELS_SELECTION = 2000; 
	 public static final int MSG_RESULT_CHANNEL_SELECTION = 2001;
	 /**
	  * Used as an activity result code, and it differs from RESULT_OK (-1) and RESULT_CANCELED
	  * (0).
	  */
	 public static final int MSG_RESULT_LOGIN_FOR_COMMENT = 4000;
	 
	 /**
	  * Alarm event ids read by MyAlarmReceiver from the "alarm_event" extra.
	  */
	 public static final int MSG_ALARM_UPDATE_CHANNELS = 3000;
	 public static final int MSG_ALARM_PURGE = 3001;


}
