package com.dorrevia.ghanajournal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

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
		for (File folder : imageFolders(new ImageLoader(this)))
			Utils.deleteOldImages(PURGE_DAYS, folder);
	}

	/** The folders the loader keeps its images in: its cache folder and its article image folder. */
	static File[] imageFolders(ImageLoader loader) {
		return new File[] { loader.cacheDir, loader.cacheDirInstar };
	}

	/**
	 * Empties ImageLoader's cache and the article image folder, and forgets every image status so
	 * ImageLoader downloads the images again.
	 */
	public static void purgeCache(Context ctx) {
		ImageLoader loader = new ImageLoader(ctx);
		loader.clearCache();
		for (File folder : imageFolders(loader)) {
			File[] files = folder.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
		}
		new FeedImagesDao(ctx).deleteAll();
	}
}
