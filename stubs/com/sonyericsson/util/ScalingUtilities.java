/*
 * Replacement for Sony Ericsson's ScalingUtilities (com.sonyericsson.util), not served by any
 * registry. Own code written from the app's ImageLoader calls, doing the work with
 * android.graphics: images are read from a URL or a file and decoded with subsampling, scaled with
 * CROP (centre crop to the exact size) or FIT (inside the size, aspect ratio kept), and probed for
 * their size. Nothing throws a checked exception; a failure gives null.
 */
package com.sonyericsson.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScalingUtilities {

	public static enum ScalingLogic {
		CROP, FIT
	}

	private static final int TIMEOUT_MS = 15000;

	/**
	 * Decoded at least dstWidth x dstHeight where the image is that big. The flag is not used:
	 * smaller images are decoded at their own size.
	 */
	public static Bitmap decodeUrlResource(String url, int dstWidth, int dstHeight, boolean flag) {
		try {
			return decode(read(open(url)), dstWidth, dstHeight, ScalingLogic.CROP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * As decodeUrlResource, from a file. ignoreSmall is not used either.
	 */
	public static Bitmap decodeResource(File file, int dstWidth, int dstHeight, ScalingLogic logic, boolean ignoreSmall) {
		try {
			return decode(read(new FileInputStream(file)), dstWidth, dstHeight, logic);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Always a new bitmap, so the caller may recycle src.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
		int w = src.getWidth();
		int h = src.getHeight();
		Rect srcRect = new Rect(0, 0, w, h);
		boolean wider = w * dstHeight > h * dstWidth;
		if (logic == ScalingLogic.CROP) {
			if (wider) {
				int cropWidth = h * dstWidth / dstHeight;
				srcRect.left = (w - cropWidth) / 2;
				srcRect.right = srcRect.left + cropWidth;
			} else {
				int cropHeight = w * dstHeight / dstWidth;
				srcRect.top = (h - cropHeight) / 2;
				srcRect.bottom = srcRect.top + cropHeight;
			}
		} else if (wider) {
			dstHeight = Math.max(1, h * dstWidth / w);
		} else {
			dstWidth = Math.max(1, w * dstHeight / h);
		}
		Bitmap dst = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, srcRect, new Rect(0, 0, dstWidth, dstHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return dst;
	}

	/**
	 * Reads only the image's bounds. Non-null only when the image is reachable and at least
	 * minWidth x minHeight.
	 */
	public static Object probeResource(String url, int minWidth, int minHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			InputStream in = open(url);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
		return options.outWidth >= minWidth && options.outHeight >= minHeight ? options : null;
	}

	private static InputStream open(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection.getInputStream();
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// Subsamples by the largest power of two that keeps the sides the logic needs at least
	// dst: both sides for CROP, the side that limits the fit for FIT.
	private static Bitmap decode(byte[] data, int dstWidth, int dstHeight, ScalingLogic logic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		float ratioW = options.outWidth / (float) dstWidth;
		float ratioH = options.outHeight / (float) dstHeight;
		float ratio = logic == ScalingLogic.CROP ? Math.min(ratioW, ratioH) : Math.max(ratioW, ratioH);
		options.inSampleSize = 1;
		while (options.inSampleSize * 2 <= ratio) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
