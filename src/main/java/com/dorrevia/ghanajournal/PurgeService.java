package com.dorrevia.ghanajournal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dorrevia.ghanajournal.dao.FeedImagesDao;

import java.io.File;
import java.util.Collections;

/**
 * Started by the daily purge alarm (MyAlarmReceiver, PurgeAlarmReceiver): deletes the articles and
 * the cached images older than PURGE_DAYS, and the deleted images' statuses. purgeCache is the
 * Settings screen's "clear cache".
 */
public class PurgeService extends IntentService {

	static final long PURGE_DAYS = 7;

	public PurgeService() {
		super("PurgeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new Settings(this).deleteOldFeeds(PURGE_DAYS * 24L * 60L * 60L * 1000L);
		FeedImagesDao images = new FeedImagesDao(this);
		for (File folder : imageFolders(new ImageLoader(this))) {
			File[] files = folder.listFiles();
			Utils.deleteOldImages(PURGE_DAYS, folder);
			// A deleted file's name (the image's hash) leaves the loader's file list and its image
			// status is forgotten, so ImageLoader downloads the image again when it is next shown.
			if (files != null)
				for (File f : files)
					if (!f.exists()) {
						ImageLoader.cacheFiles.removeAll(Collections.singleton(f.getName()));
						FeedImages example = new FeedImages();
						example.setHash(f.getName());
						for (FeedImages row : images.listByExample(example))
							images.delete(row.getId());
					}
		}
	}

	/** The folders the loader keeps its images in: its cache folder and its article image folder. */
	static File[] imageFolders(ImageLoader loader) {
		return new File[] { loader.cacheDir, loader.cacheDirInstar };
	}

	/**
	 * Empties ImageLoader's cache, the article image folder and the loader's file list, and forgets
	 * every image status so ImageLoader downloads the images again.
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
		ImageLoader.cacheFiles.clear();
		new FeedImagesDao(ctx).deleteAll();
	}
}
