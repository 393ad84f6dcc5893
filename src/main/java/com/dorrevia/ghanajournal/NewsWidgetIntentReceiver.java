/*
 * Handles the broadcasts sent by the news widget's buttons and article taps. The action string
 * selects the handler: Next and Previous page through the selected feed three articles at a time,
 * Config opens NewsWidgetActivity, and the three feed-click actions open MainActivity on the
 * tapped article. Paging reads the category, channel and page offset that NewsWidgetActivity
 * stores in Settings, saves the new offset, and pushes rebuilt RemoteViews through
 * NewsWidgetProvider.
 */
package com.dorrevia.ghanajournal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ocpsoft.pretty.time.PrettyTime;

import java.util.HashMap;

public class NewsWidgetIntentReceiver extends BroadcastReceiver {

	public static int clickCount = 0;
	private static PrettyTime ptime = new PrettyTime();
	private String [] msg = null;
	private ImageLoader mImageLoader;
	private Settings mSettings;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.dorrevia.ghanajournal.intent.action.PREVIOUS_WIDGET")) {
			updateWidgetPreviousButtonListener(context);
		} else if (intent.getAction().equals("com.dorrevia.ghanajournal.intent.action.CONFIG_WIDGET")) {
			launchConfigActivity(context);
		} else if (intent.getAction().equals("com.dorrevia.ghanajournal.intent.action.NEXT_WIDGET")) {
			updateWidgetNextButtonListener(context);
		} else if (intent.getAction().equals("com.dorrevia.ghanajournal.intent.action.CLICK_FEED_ACTION_0")) {
			launchFeedFragment(context, intent);
		}
		else if (intent.getAction().equals("com.dorrevia.ghanajournal.intent.action.CLICK_FEED_ACTION_1")) {
			launchFeedFragment(context, intent);
		}
		else if (intent.getAction().equals("com.dorrevia.ghanajournal.intent.action.CLICK_FEED_ACTION_2")) {
			launchFeedFragment(context, intent);
		}
	}
	private void launchConfigActivity(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		remoteViews.setOnClickPendingIntent(R.id.sync_next, NewsWidgetProvider.buildConfigButtonPendingIntent(context));

		Intent popUpIntent = new Intent(context, NewsWidgetActivity.class); 
		// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
		popUpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
				| Intent.FLAG_ACTIVITY_SINGLE_TOP 
				| Intent.FLAG_ACTIVITY_NEW_TASK); 
		context.startActivity(popUpIntent); 
	}
	private void launchFeedFragment(Context context, Intent w_intent) {
		// Extract feed from widget
		String code = w_intent.getStringExtra("code");
		String category = w_intent.getStringExtra("category");
		String name = w_intent.getStringExtra("name");
		@SuppressWarnings("unchecked")
		HashMap<String, String> feed = (HashMap<String, String>) w_intent.getSerializableExtra("feed");
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("category", category);
		intent.putExtra("name", name);
		intent.putExtra("feed", feed);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
				| Intent.FLAG_ACTIVITY_SINGLE_TOP 
				| Intent.FLAG_ACTIVITY_NEW_TASK); 
		context.startActivity(intent); 
	}
	private void updateWidgetNextButtonListener(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		remoteViews.setOnClickPendingIntent(R.id.sync_next, NewsWidgetProvider.buildNextButtonPendingIntent(context));
		mImageLoader = new ImageLoader(context);
		mSettings = new Settings(context);
		// The same offset that NewsWidgetActivity resets to 0 when a new feed is chosen.
		int widget_offset = mSettings.getFeedWidgetOffset4x2();

		String code = "GH";
		String category = mSettings.getFeedWidgetCategory();
		String name = mSettings.getFeedWidgetChannel();
		// The title shows the channel name when one is set, otherwise the category.
		remoteViews.setTextViewText(R.id.title, (name != null)?name:category+"");

		// Example: offset 6 becomes 9 and the next three articles are read from there; if none
		// exist, paging wraps back to offset 0.
		widget_offset+=3;
		FeedArrayList<HashMap<String, String>> feeds = mSettings.getLastFromFeedGroup(code, category, name, widget_offset, 3);			
		if (feeds.isEmpty())	{
			widget_offset = 0;
			feeds = mSettings.getLastFromFeedGroup(code, category, name, widget_offset, 3);
		}
		// The offset is saved before the views are pushed, so the next tap continues from the page
		// now shown.
		mSettings.setFeedWidgetOffset4x2(widget_offset);

		NewsWidgetProvider.updateWidgetBoard(context, feeds, remoteViews, mImageLoader);
		NewsWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);	
	}

	private void updateWidgetPreviousButtonListener(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		remoteViews.setOnClickPendingIntent(R.id.sync_previous, NewsWidgetProvider.buildPreviousButtonPendingIntent(context));
		mImageLoader = new ImageLoader(context);
		mSettings = new Settings(context);
		int widget_offset = mSettings.getFeedWidgetOffset4x2();

		// On the first page nothing is reloaded; only the views with the rebound Previous button
		// are pushed.
		if (widget_offset == 0) {
			NewsWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);		
		}
		else {
			// Example: offset 3 becomes 0; a value that would go below 0 is clamped to 0.
			widget_offset-=3;
			if (widget_offset < 0)
				widget_offset = 0;
			mSettings.setFeedWidgetOffset4x2(widget_offset);

			String code = "GH";
			String category = mSettings.getFeedWidgetCategory();
			String name = mSettings.getFeedWidgetChannel();

			remoteViews.setTextViewText(R.id.title, (name != null)?name:category+"");
			FeedArrayList<HashMap<String, String>> feeds = mSettings.getLastFromFeedGroup(code, category, name, widget_offset, 3);
			NewsWidgetProvider.updateWidgetBoard(context, feeds, remoteViews, mImageLoader);
			NewsWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);		
		}
	}
}
