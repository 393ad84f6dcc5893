package com.dorrevia.ghanajournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.net.ServerSocket;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/** The first run of a fresh install, started as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	private Settings settings;

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset();
		// as in a fresh process, the app's background tasks get a queue of their own: tasks of the
		// tests before may still run in this JVM
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		settings = new Settings(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		MainActivity.instance = null;
		TestDatabase.reset();
	}

	@Test
	public void firstRunFetchesChannelsPassesThePickerAndFillsHome() throws Exception {
		String base = BackendServer.start(0);
		settings.setServerUrl(base, base);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		FeedSelectionActivity picker = AppRunner.passChannelPicker(main);
		// the picker has the local and the other groups, and has cleared the first-run flag
		assertEquals(2, ((ViewPager) picker.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertFalse(settings.isInitialFirstRun());
		// Home lists the default channels with the articles of their feeds
		assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(main.getWindow().getDecorView())
				.contains("Parliament approves new road budget")));
	}

	@Test
	public void backendDownShowsRetryWhichProceedsOnceItIsUp() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		settings.setServerUrl("http://127.0.0.1:" + port, "http://127.0.0.1:" + port);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View errorBox = main.findViewById(R.id.loadingErrorBox);
		assertTrue(AppRunner.waitFor(() -> errorBox.getVisibility() == View.VISIBLE));

		BackendServer.start(port);
		main.findViewById(R.id.retryUpdate).performClick();
		assertNotNull(AppRunner.passChannelPicker(main));
	}
}
