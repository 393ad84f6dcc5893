/*
 * Runs the app's first start against BackendServer through MainActivity, using AppRunner to pass
 * the channel picker and to poll until Home shows an expected headline. Each test resets the test
 * database and points Settings at a server before building MainActivity. The tests cover the
 * normal start, a retry box while nothing answers on the port and recovery once the server starts
 * there, and a restore from a stored user list. In the restore, Home ends up showing the restored
 * channel's article instead of the default one.
 */
package com.dorrevia.ghanajournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.brickred.socialauth.android.SocialAuthAdapter;

import backend.BackendServer;

/** The first run of a fresh install, started as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * Settings on the Robolectric application, used to seed server URLs and channels and to read
	 * back what the app stored.
	 */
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
		// The static instance would otherwise let one test's activity reach the next.
		MainActivity.instance = null;
		TestDatabase.reset();
	}

	@Test
	public void firstRunFetchesChannelsPassesThePickerAndFillsHome() throws Exception {
		String base = BackendServer.start(0);
		// Both server URLs point at the same local backend.
		settings.setServerUrl(base, base);
		// setup() runs create, start and resume, which begins the first-run fetch.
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
		// Opening a socket on port 0 yields a port that is free. Closing it leaves nothing
		// answering there until BackendServer.start(port) below.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		settings.setServerUrl("http://127.0.0.1:" + port, "http://127.0.0.1:" + port);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View errorBox = main.findViewById(R.id.loadingErrorBox);
		// The fetch runs in the background, so the test polls for the error box instead of
		// asserting at once.
		assertTrue(AppRunner.waitFor(() -> errorBox.getVisibility() == View.VISIBLE));

		BackendServer.start(port);
		// Retrying once the server is up must lead on to the picker.
		main.findViewById(R.id.retryUpdate).performClick();
		assertNotNull(AppRunner.passChannelPicker(main));
		// the error box is gone and Home shows its articles
		assertEquals(View.GONE, errorBox.getVisibility());
		assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(main.getWindow().getDecorView())
				.contains("Parliament approves new road budget")));
	}

	@Test
	public void pickersRestoreSignsInAndPutsTheCloudChannelsOnHome() throws Exception {
		String base = BackendServer.start(0);
		settings.setServerUrl(base, base);
		// the user's channel list kept in the cloud
		settings.pushChannel("GH", "entertainment", "Highlife Beat", "d", base + "/highlifebeat/rss.xml", null, 0);
		new FeedManager(RuntimeEnvironment.getApplication()).pushUserData("ama@example.com", "Ama", "Mensah", "facebook",
				settings.getChannelsListAsJson());
		settings.clearAllChannels();
		SocialAuthAdapter.setUser("Ama", "Mensah", "ama@example.com");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ShadowActivity shadow = shadowOf(main);
		// Waits for MainActivity to start the picker for a result. The extra
		// getNextStartedActivity takes that same start off the plain queue, so the later read
		// returns the sign-in Intent.
		assertTrue(AppRunner.waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		shadow.getNextStartedActivity();

		// the first run's picker offers the restore, which closes it and opens the restoring sign-in
		FeedSelectionActivity picker = Robolectric.buildActivity(FeedSelectionActivity.class, started.intent).setup().get();
		// The menu is built by hand on a RoboMenu to check that the restore item shows on this
		// first run.
		RoboMenu menu = new RoboMenu(picker);
		picker.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_restore).isVisible());
		picker.onOptionsItemSelected(menu.findItem(R.id.action_restore));
		assertTrue(picker.isFinishing());
		// Delivers the picker's cancel back to MainActivity. MainActivity must then show the
		// default Home and start LoginActivity with login_with_sync set.
		shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
		assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(main.getWindow().getDecorView())
				.contains("Parliament approves new road budget")));
		Intent signIn = shadow.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
		assertTrue(signIn.getBooleanExtra("login_with_sync", false));

		// MainActivity is paused while the sign-in runs and resumed after, as when another
		// activity covers it.
		controller.pause();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
		login.findViewById(R.id.btnFb).performClick();
		// Polls until the restored channel is back in Settings.
		assertTrue(AppRunner.waitFor(() -> settings.getChannelByName("GH", "Highlife Beat") != null));
		controller.resume();
		assertTrue(AppRunner.waitFor(() -> AppRunner.visibleTexts(main.getWindow().getDecorView())
				.contains("Festival line-up announced for December")));
		// The restored list replaced the default channels, so the default article is gone.
		assertFalse(AppRunner.visibleTexts(main.getWindow().getDecorView()).contains("Parliament approves new road budget"));
	}
}
