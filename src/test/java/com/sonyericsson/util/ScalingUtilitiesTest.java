/*
 * Tests ScalingUtilities under Robolectric: centre cropping and fitting of bitmaps in memory,
 * subsampled decoding from a file, and probing and decoding through a file: URL. Each test builds
 * its images from thirds, which paints vertical red, green and blue bands, and png writes them
 * into a JUnit temporary folder when a file or URL is needed.
 */
package com.sonyericsson.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sonyericsson.util.ScalingUtilities.ScalingLogic;

/**
 * Native graphics mode has Robolectric really draw and decode pixels, so the colours read back
 * with getPixel come from the scaling itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScalingUtilitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// red, green and blue thirds from left to right
	private static Bitmap thirds(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// For w = 300 the bands are x 0–99, 100–199 and 200–299; integer division puts any
				// leftover columns into the blue band.
				b.setPixel(x, y, x < w / 3 ? Color.RED : x < 2 * w / 3 ? Color.GREEN : Color.BLUE);
			}
		}
		return b;
	}

	private File png(String name, int w, int h) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		thirds(w, h).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	@Test
	public void cropTakesTheCentreAndFitKeepsTheWholeImage() {
		Bitmap src = thirds(300, 100);
		// The 300x100 source is wider than 1:1, so CROP keeps its centre 100x100 (x 100–199), all
		// green, which is why columns near both edges of the result are green.
		Bitmap crop = ScalingUtilities.createScaledBitmap(src, 50, 50, ScalingLogic.CROP);
		assertNotSame(src, crop);
		assertEquals(50, crop.getWidth());
		assertEquals(50, crop.getHeight());
		assertEquals(Color.GREEN, crop.getPixel(2, 25));
		assertEquals(Color.GREEN, crop.getPixel(47, 25));

		// FIT scales 300x100 by its width to 60 wide and 100 * 60 / 300 = 20 high, keeping all
		// three bands.
		Bitmap fit = ScalingUtilities.createScaledBitmap(src, 60, 60, ScalingLogic.FIT);
		assertEquals(60, fit.getWidth());
		assertEquals(20, fit.getHeight());
		assertEquals(Color.RED, fit.getPixel(2, 10));
		assertEquals(Color.BLUE, fit.getPixel(57, 10));
		// a tall image fits by its height
		Bitmap tall = ScalingUtilities.createScaledBitmap(thirds(100, 400), 100, 100, ScalingLogic.FIT);
		// 100x400 into 100x100 is limited by its height, so the width is 100 * 100 / 400 = 25.
		assertEquals(25, tall.getWidth());
		assertEquals(100, tall.getHeight());
	}

	@Test
	public void fileIsSubsampledNoFurtherThanTheLogicAllows() throws Exception {
		File f = png("a.png", 400, 300);
		// CROP keeps both sides at least 100: 400x300 halves once
		Bitmap crop = ScalingUtilities.decodeResource(f, 100, 100, ScalingLogic.CROP, true);
		assertEquals(200, crop.getWidth());
		assertEquals(150, crop.getHeight());
		Bitmap fit = ScalingUtilities.decodeResource(f, 100, 100, ScalingLogic.FIT, true);
		// FIT takes the larger of the ratios 4 and 3, so the sample size is 4 and 400x300 becomes
		// 100x75.
		assertEquals(100, fit.getWidth());
		assertEquals(75, fit.getHeight());
	}

	@Test
	public void urlIsProbedForSizeAndDecoded() throws Exception {
		String url = png("b.png", 64, 48).toURI().toURL().toString();
		assertNotNull(ScalingUtilities.probeResource(url, 16, 16));
		// The 64 pixel width is below 120, so the probe gives null even though the image can be
		// read.
		assertNull(ScalingUtilities.probeResource(url, 120, 16));
		// small images are still decoded, at their own size
		assertEquals(64, ScalingUtilities.decodeUrlResource(url, 250, 250, true).getWidth());

		// A file that was never created: probing and decoding give null instead of throwing.
		String missing = new File(tmp.getRoot(), "none.png").toURI().toURL().toString();
		assertNull(ScalingUtilities.probeResource(missing, 1, 1));
		assertNull(ScalingUtilities.decodeUrlResource(missing, 32, 32, true));
		// newFile creates an empty file that can be opened but holds no image, and decoding it
		// gives null as well.
		String text = tmp.newFile("page.html").toURI().toURL().toString();
		assertNull(ScalingUtilities.decodeUrlResource(text, 32, 32, true));
	}
}
