/*
 * Builds the 4x2 home-screen widget from stored feed entries. updateAll reads the page offset,
 * category and channel from Settings and fetches up to three entries at that offset. It fills one
 * RemoteViews with them and pushes it to every instance of this provider. Each entry lands in a
 * frame from WidgetUtils.WIDGETS_4x2, and buttons and frames get broadcast PendingIntents whose
 * actions are handled elsewhere. mImageLoader and mSettings are static and are replaced on every
 * updateAll call.
 */
package com.dorrevia.ghanajournal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.ocpsoft.pretty.time.PrettyTime;
import com.sun.syndication.io.impl.DateParser;

import java.util.Date;
import java.util.HashMap;

public class NewsWidgetProvider extends AppWidgetProvider {
	
	/**
	 * One formatter shared by all frames; it turns a parsed publish date into relative text.
	 */
	private static PrettyTime ptime = new PrettyTime();
	private static ImageLoader mImageLoader;
	private static Settings mSettings;
	/**
	 * One action per frame index 0 to 2. Every feed PendingIntent uses request code 0 and
	 * FLAG_UPDATE_CURRENT, so only distinct actions keep the three frames' intents, and their
	 * extras, from replacing each other.
	 */
	private static String[] FEED_ACTIONS = { 
											"com.dorrevia.ghanajournal.intent.action.CLICK_FEED_ACTION_0"
											,"com.dorrevia.ghanajournal.intent.action.CLICK_FEED_ACTION_1"
											,"com.dorrevia.ghanajournal.intent.action.CLICK_FEED_ACTION_2"
	};
	
	
	/**
	 * Called when the first instance of the widget is added, so a new widget starts at offset 0.
	 */
	public void onEnabled(Context context) {
		super.onEnabled(context);
		mSettings = new Settings(context);
		mSettings.setFeedWidgetOffset4x2(0);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Only the first id is read, and an empty array throws here; the views are pushed by
		// ComponentName anyway, so every instance shows the same board.
		int widgetId = appWidgetIds[0];
		updateAll(context, appWidgetManager, widgetId);

	}
	

	public static void updateAll(Context context, AppWidgetManager appWidgetManager, int widgetId) {
		mImageLoader = new ImageLoader(context);
		mSettings = new Settings(context);
	
		
		// This update shows the page at the stored offset, the page NewsWidgetIntentReceiver pages
		// from. onEnabled resets it to 0.
		int widget_offset = mSettings.getFeedWidgetOffset4x2();
		
		// The country code for the widget query is fixed here rather than read from Settings.
		String code = "GH";
		String category = mSettings.getFeedWidgetCategory();
		String name = mSettings.getFeedWidgetChannel();
		
		ComponentName widgets = new ComponentName(context,NewsWidgetProvider.class);

		appWidgetManager.getAppWidgetIds(widgets);
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);

		
		// ** set pending button intents **
		
		remoteViews.setOnClickPendingIntent(R.id.sync_previous, buildPreviousButtonPendingIntent(context));

		remoteViews.setOnClickPendingIntent(R.id.sync_next, buildNextButtonPendingIntent(context));
		
		remoteViews.setOnClickPendingIntent(R.id.config_button, buildConfigButtonPendingIntent(context));
		
		// ** end of pending button intents **
		
		
		
		String widgetCategoryName = name != null? name: category;
		
		
		// ******** START BOARD ********
		
		// ** BOARD title **
		remoteViews.setTextViewText(R.id.title, "" + widgetCategoryName);
		
		// ** BOARD FRAMES/data **
		FeedArrayList<HashMap<String, String>> feeds = mSettings.getLastFromFeedGroupWigdet(code, category, name, widget_offset, 3);		
		// Frames are filled into the same RemoteViews that already holds the button intents, so
		// one push carries both.
		updateWidgetBoard(context, feeds, remoteViews, mImageLoader);
		
		// ** update widget **
		
		pushWidgetUpdate(context, remoteViews); 
		
	}
	
	/**
	 * A null list leaves the frames untouched. Empty maps are skipped without using a frame. The
	 * index wraps after 2, so four non-empty entries go to frames 0, 1, 2 and then 0 again, with
	 * the last overwriting the first.
	 */
	public static void updateWidgetBoard(Context context,  FeedArrayList<HashMap<String, String>>  feeds, RemoteViews remoteViews, ImageLoader imageLodaer) {
		if (feeds != null) {
			cleanWidgetBoard(context, remoteViews);
			int widgetFrameIndex = 0;
			for (HashMap<String, String> feed : feeds) {
				if (!feed.isEmpty()) {
					String feed_action = FEED_ACTIONS[widgetFrameIndex];
					updateWidgetFrame(context, WidgetUtils.WIDGETS_4x2.get(widgetFrameIndex), remoteViews, imageLodaer, feed, feed_action);
					widgetFrameIndex++;
					if (widgetFrameIndex >2) widgetFrameIndex =0;
					
				}
			}
				
		}
	}
	
	/**
	 * Hides all five views of every frame so nothing from the previous page stays visible;
	 * updateWidgetFrame then shows only what each entry has.
	 */
	public static void cleanWidgetBoard(Context context, RemoteViews remoteViews) {
		for (HashMap<String, Integer> feed_views_ids : WidgetUtils.WIDGETS_4x2) {
			remoteViews.setViewVisibility(feed_views_ids.get("feed_image"), View.GONE);
			remoteViews.setViewVisibility(feed_views_ids.get("title_long"), View.GONE);
			remoteViews.setViewVisibility(feed_views_ids.get("title"), View.GONE);
			remoteViews.setViewVisibility(feed_views_ids.get("favIcon"), View.GONE);
			remoteViews.setViewVisibility(feed_views_ids.get("date"), View.GONE);
		}
	}
	
	
	/**
	 * Chooses one of two layouts per frame. If a cached image exists for the entry's link, it
	 * shows the image with the short title and returns. Otherwise it shows the long title with the
	 * description.
	 */
	public static void updateWidgetFrame(Context context, HashMap<String, Integer> feed_views_ids, RemoteViews remoteViews, ImageLoader imageLodaer, HashMap<String, String> feed, String feed_action) {
		
		if (feed_views_ids == null || remoteViews == null || feed == null) return;
		
		// ** set up widget fields **

		// ** set up the image view FRAME **

		remoteViews.setViewVisibility(feed_views_ids.get("feed_image"), View.VISIBLE);

		if (feed_views_ids.containsKey("feed_image") && feed.containsKey("link")) {

			if (imageLodaer != null) {
				
				String link = feed.get("link");
				String pubDate = feed.get("pubdate");

				// The date stays hidden unless pubdate parses to a Date.
				if (pubDate != null && !pubDate.isEmpty()) {
					Date odate = DateParser.parseDate(pubDate);
					if (odate != null) {
						String newtime = ptime.format(odate);
						remoteViews.setTextViewText(feed_views_ids.get("date"), newtime);
						remoteViews.setViewVisibility(feed_views_ids.get("date"), View.VISIBLE);
					}
				}

				// The favicon is looked up in the local cache by a hash of the link; if none is
				// cached the view stays hidden.
				String favicon_tag = Utils.getFaviconUrlHash(link);
				Bitmap bmp_fav = imageLodaer.getLocalBitmapFromHash(favicon_tag);
				if (bmp_fav != null) {
					remoteViews.setViewVisibility(feed_views_ids.get("favIcon"), View.VISIBLE);
					remoteViews.setBitmap(feed_views_ids.get("favIcon"), "setImageBitmap", bmp_fav);
				} else
					remoteViews.setViewVisibility(feed_views_ids.get("favIcon"), View.GONE);

				
				// Only a locally cached bitmap is used and nothing is downloaded here, so an entry
				// whose image is not cached falls through to the text layout.
				Bitmap bmp = imageLodaer.getLocalBitmap(link);
				
				if (bmp != null) {
					remoteViews.setBitmap(feed_views_ids.get("feed_image"), "setImageBitmap", bmp);
					remoteViews.setViewVisibility(feed_views_ids.get("title_long"), View.GONE);
					remoteViews.setTextViewText(feed_views_ids.get("title"), feed.get("title"));
					remoteViews.setViewVisibility(feed_views_ids.get("title"), View.VISIBLE);
					remoteViews.setOnClickPendingIntent(feed_views_ids.get("feed_image"), buildSelectFeedButtonPendingIntent(context,feed_action,feed));

					// Returning keeps the text layout below from replacing the image frame.
					return;
				}
			}			
			// This text stays visible only if the text layout below is skipped, because that
			// layout hides the title view.
			remoteViews.setTextViewText(feed_views_ids.get("title"), feed
					.get("title"));
				
		}

		if (feed_views_ids.containsKey("title_long") && feed.containsKey("title")) {
			remoteViews.setViewVisibility(feed_views_ids.get("feed_image"), View.GONE);

			String title = feed.get("title");
			String desc = feed.get("description");

			// Example: title "Budget" and description "Vote set" give "<b>Budget.</b><br><br>Vote
			// set".
			String html = "<b>" + title + ".</b><br><br>" + desc;

			remoteViews.setTextViewText(feed_views_ids.get("title_long"), Html.fromHtml(html));
			remoteViews.setViewVisibility(feed_views_ids.get("title_long"), View.VISIBLE);
			remoteViews.setViewVisibility(feed_views_ids.get("title"), View.GONE);
			remoteViews.setOnClickPendingIntent(feed_views_ids.get("title_long"), buildSelectFeedButtonPendingIntent(context,feed_action,feed));
		}
		// ** end of widget fields **
	}


	/**
	 * The intent has an action but no component, so it reaches any receiver registered for that
	 * action.
	 */
	public static PendingIntent buildButtonPendingIntent(Context context) {
		Intent intentClick = new Intent();
		intentClick.setAction("com.dorrevia.ghanajournal.intent.action.UPDATE_WIDGET");
		return PendingIntent.getBroadcast(context, 0, intentClick,
		PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	
	/**
	 * Each button has its own action, which keeps its PendingIntent separate from the others
	 * despite the shared request code.
	 */
	public static PendingIntent buildConfigButtonPendingIntent(Context context) {
		Intent intentClick = new Intent();
		intentClick.setAction("com.dorrevia.ghanajournal.intent.action.CONFIG_WIDGET");
		return PendingIntent.getBroadcast(context, 0, intentClick,
		PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	
	public static PendingIntent buildNextButtonPendingIntent(Context context) {
		Intent intentClick = new Intent();
		intentClick.setAction("com.dorrevia.ghanajournal.intent.action.NEXT_WIDGET");
		return PendingIntent.getBroadcast(context, 0, intentClick,
		PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	
	public static PendingIntent buildPreviousButtonPendingIntent(Context context) {
		Intent intentClick = new Intent();
		intentClick.setAction("com.dorrevia.ghanajournal.intent.action.PREVIOUS_WIDGET");
		return PendingIntent.getBroadcast(context, 0, intentClick,
		PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * The whole entry map is serialized into the extras along with code, category and name.
	 * FLAG_UPDATE_CURRENT replaces the extras each time a frame's intent is rebuilt for a new
	 * entry.
	 */
	public static PendingIntent buildSelectFeedButtonPendingIntent(Context context, String feed_action, HashMap<String, String> feed) {
		Intent intentClick = new Intent();
		Bundle b = new Bundle();
		b.putString("code", feed.get("code"));
		b.putString("category", feed.get("category"));
		b.putString("name", feed.get("name"));
		b.putSerializable("feed", feed);
		intentClick.putExtras(b);
		
		intentClick.setAction(feed_action);
		return PendingIntent.getBroadcast(context, 0, intentClick,
		PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void pushWidgetUpdate(Context context,
			RemoteViews remoteViews) {
		// Updating by ComponentName sends the same views to all instances of this provider.
		ComponentName myWidget = new ComponentName(context, NewsWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(myWidget, remoteViews);
	}
	
}
