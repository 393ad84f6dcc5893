package com.dorrevia.ghanajournal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The app's start under its host, Robolectric (see the README):
 * mvn -B -q test -Dtest=StartApp [-Dscreen="drawer entry"]
 * Launches the backend replacement on a loopback port, points the server setting at it and starts
 * MainActivity on a fresh install; the first run goes through the splash, the channel list from
 * the backend and the channel picker back to the board. Then the drawer entry named by screen
 * (default Home) is opened, and what the screen shows is written to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestDatabase.reset();
		String base = BackendServer.start(0);
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		settings.setServerUrl(base, base);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppRunner.passChannelPicker(main);
		AppRunner.waitFor(() -> settings.getFeedSize() > 0);
		AppRunner.waitFor(() -> false, 3000);

		String screen = System.getProperty("screen", "Home");
		Activity shown = main;
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getCount(); ++i) {
			Object title = ((HashMap<?, ?>) drawer.getItemAtPosition(i)).get("title");
			if (screen.equalsIgnoreCase(String.valueOf(title)) && i > 0) {
				drawer.performItemClick(null, i, i);
				AppRunner.waitFor(() -> false, 3000);
				Intent next = shadowOf(main).getNextStartedActivity();
				if (next != null) {
					shown = (Activity) Robolectric.buildActivity(
							Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
							.setup().get();
					AppRunner.waitFor(() -> false, 3000);
				}
			}
		}

		View root = shown.getWindow().getDecorView();
		File dir = new File("target/start");
		dir.mkdirs();
		String name = screen.replaceAll("[^A-Za-z0-9]+", "_");
		List<String> texts = AppRunner.visibleTexts(root);
		File text = new File(dir, name + ".txt");
		Files.write(text.toPath(), texts);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// the images fade in from their first draw on
		root.draw(new Canvas(bitmap));
		AppRunner.waitFor(() -> false, 1000);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + screen + " (" + shown.getClass().getSimpleName() + "): " + texts);
		System.out.println("Written: " + text.getAbsolutePath() + " and " + png.getAbsolutePath());
	}
}
