package com.dorrevia.ghanajournal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's fixed settings: its name and link, the known categories with their strings, icons,
 * badges and colours, and what the feed reader sends and stores.
 */
public class Config {

	public static final String APP_NAME = "ghanajournal";

	public static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.dorrevia.ghanajournal";

	/** The categories a channel can be added to by hand (ChannelSearchActivity's spinner). */
	public static final List<String> CHANNEL_LIST = Arrays.asList("news", "politics", "business", "sports",
			"entertainment", "technology");

	/** Category (lower case) to the file name of its badge image. */
	public static HashMap<String, String> GROUP_ICONS = new HashMap<String, String>();

	/** Category (lower case) to its colour on the board. */
	public static final Map<String, String> FEED_HOME_COLORS = new HashMap<String, String>();

	public static final Map<String, Integer> CATEGORY_STRING_RESOURCES = new HashMap<String, Integer>();

	public static final Map<String, Integer> CATEGORY_ICON_RESOURCES = new HashMap<String, Integer>();

	static {
		String[] colors = { "#C62828", "#6A1B9A", "#1565C0", "#2E7D32", "#EF6C00", "#00838F" };
		int[] strings = { R.string.category_news, R.string.category_politics, R.string.category_business,
				R.string.category_sports, R.string.category_entertainment, R.string.category_technology };
		int[] icons = { R.drawable.category_news, R.drawable.category_politics, R.drawable.category_business,
				R.drawable.category_sports, R.drawable.category_entertainment, R.drawable.category_technology };
		for (int i = 0; i < CHANNEL_LIST.size(); ++i) {
			String cat = CHANNEL_LIST.get(i);
			GROUP_ICONS.put(cat, cat + ".png");
			FEED_HOME_COLORS.put(cat, colors[i]);
			CATEGORY_STRING_RESOURCES.put(cat, strings[i]);
			CATEGORY_ICON_RESOURCES.put(cat, icons[i]);
		}
	}

	public static final List<String> WEB_AGENTS_LIST = Arrays.asList(
			"Mozilla/5.0 (Linux; Android 7.1.1; Nexus 5X) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0 Mobile Safari/537.36",
			"Mozilla/5.0 (Linux; U; Android 4.4.2; en-us) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

	/** The favicon stored for a channel whose icon cannot be had. */
	public static final String RSS_ICON = "rss_icon.png";

	/** The folder of the files the app writes (its files dir). */
	public static final String APP_DIR = "files";

	/** Suffix of the tags and ids of favicon views. */
	public static final String FAVICON_NAME = "_favicon";
}
