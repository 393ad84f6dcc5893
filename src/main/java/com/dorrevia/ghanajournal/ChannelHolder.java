/*
 * Per-row view cache for the channel list: ChannelListAdapter stores it as a row's tag, fills its
 * layouts and records the channel name, category and code that the row shows.
 */
package com.dorrevia.ghanajournal;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelHolder {
        public String name;
        public String category;
        public String code;
        RelativeLayout listview;
        RelativeLayout listviewLoading;
        
        LinearLayout root;
        ArrayList<HashMap<String, String>> feeds;
        RelativeLayout listviewContainer;
}
