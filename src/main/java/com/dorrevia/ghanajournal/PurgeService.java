package com.dorrevia.ghanajournal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.dorrevia.ghanajournal.dao.FeedImagesDao;

import java.io.File;

/**
 * Started by the daily purge alarm (MyAlarmReceiver, PurgeAlarmReceiver): deletes the articles and
 * the cached images older than PURGE_DAYS. purgeCache is the Settings screen's "clear cache".
 */
public class PurgeService extends IntentService {

	static final long PURGE_DAYS = 7;

	public PurgeService() {
		super("PurgeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new Settings(this).deleteOldFeeds(PURGE_DAYS * 24L * 60L * 60L * 1000L);
		for (File folder : imageFolders(this))
			Utils.deleteOldImages(PURGE_DAYS, folder);
	}

	/**
	 * The folders ImageLoader keeps its images in: the cache folder and its "instar" folder of
	 * article images, or the app cache dir without external storage.
	 */
	static File[] imageFolders(Context ctx) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorrevia.ghanajournal");
			return new File[] { cacheDir, new File(cacheDir, "instar") };
		}
		return new File[] { ctx.getCacheDir() };
	}

	/**
	 * Empties ImageLoader's cache and the article image folder, and forgets every image status so
	 * ImageLoader downloads the images again.
	 */
	public static void purgeCache(Context ctx) {
		new ImageLoader(ctx).clearCache();
		for (File folder : imageFolders(ctx)) {
			File[] files = folder.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
		}
		new FeedImagesDao(ctx).deleteAll();
	}
}
