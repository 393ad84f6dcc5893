package com.dorrevia.ghanajournal;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Started by MyAlarmReceiver with the "code" extra. Reads every due channel of the code, stores its
 * new articles as ChannelsFragment.SingleFeedReaderAsync does, then tells a running MainActivity
 * (MSG_REFRESH_CHANNELS) or posts a notification for the newest new article.
 */
public class FeedUpdateService extends IntentService {

	private static final String TAG = FeedUpdateService.class.getName();

	public FeedUpdateService() {
		super("FeedUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String code = intent.getStringExtra("code");
		Settings settings = new Settings(this);
		// the Settings screen's "update the channel list" turns the background refresh off
		if (code == null || !Utils.isConnected(this) || !settings.shouldUpdateFeedList())
			return;

		FeedReader feedReader = new FeedReader(this);
		for (CountryFeed channel : settings.getCountryFeedSorted(code, null, 0)) {
			// A channel never read (no last update) is left to the board's first read.
			if (!Utils.shouldUpdateChannel(channel.getLastUpdate()))
				continue;
			String category = channel.getCategory();
			String name = channel.getName();
			ArrayList<HashMap<String, String>> articles = feedReader.read(channel.getUrl(), name, null, channel.getHash(), new MutableInt(0));
			if (articles == null || articles.isEmpty())
				continue;

			HashMap<String, String> newest = null;
			FeedArrayList<HashMap<String, String>> db_articles = settings.getAllFeedGroup(code, category, name);
			if (db_articles != null && !db_articles.isEmpty()) {
				// pushed oldest first, so the last one pushed is the newest
				Collections.reverse(articles);
				for (HashMap<String, String> entry : articles) {
					if (!db_articles.contains(entry)) {
						db_articles.add(entry);
						settings.pushSingleFeed(code, category, name, entry);
						newest = entry;
					}
				}
			} else {
				newest = articles.get(0);
				settings.pushFeedGroup(code, category, name, articles);
			}

			CountryFeed updated = new CountryFeed(code, category);
			updated.setUrl(channel.getUrl());
			updated.setName(name);
			settings.setChannelLastUpdate(updated, new Date());

			if (newest == null)
				continue;
			Log.d(TAG, "onHandleIntent: new articles in " + name);
			if (MainActivity.isRunning() && MainActivity.instance != null) {
				Intent update = new Intent(this, MainActivity.FeedUpdateReceiver.class);
				update.putExtra("MSG_ID", Messages.MSG_REFRESH_CHANNELS);
				update.putExtra("category", category);
				update.putExtra("name", name);
				sendBroadcast(update);
			} else if (settings.shouldShowUpdateNotification()) {
				Utils.sendStatusBarNotification(this, code, category, name, 0, newest);
			}
		}
	}
}
