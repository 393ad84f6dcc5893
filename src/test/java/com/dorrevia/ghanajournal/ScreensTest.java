/*
 * Drives MainActivity and the screens it opens under Robolectric against a local BackendServer,
 * then checks both what the views show and what ends up stored through Settings. Before each test
 * the database is reset, both server URLs point at the backend, MainActivity.mediaDB is emptied
 * and AsyncTasks run on the calling thread. The channel helper seeds stored channels, and main
 * builds MainActivity and idles the main looper so results queued during startup are delivered
 * before any assertion. After each test the static MainActivity.instance is cleared so one test's
 * activity cannot be reached from the next.
 */
package com.dorrevia.ghanajournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.brickred.socialauth.android.SocialAuthAdapter;

import backend.BackendServer;

/** The screens MainActivity opens: Home, the channel finder, a group's channels, settings, About. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Country code under which every channel and article in these tests is stored and looked up.
	 */
	private static final String GH = "GH";
	/**
	 * Static, so once a test has set it, later tests reuse the same backend URL instead of
	 * starting another server.
	 */
	private static String base;
	private Application app;
	private Settings settings;

	@Before
	public void setUp() throws Exception {
		// Only a setUp that finds base still null starts the server; its return value becomes the
		// prefix of every URL built below.
		if (base == null)
			base = BackendServer.start(0);
		// The database is reset before Settings is constructed, so each test begins with no
		// channels, articles or flags left over.
		TestDatabase.reset();
		app = RuntimeEnvironment.getApplication();
		settings = new Settings(app);
		// The same backend URL is passed for both server settings, so every request in the app
		// lands on the local server.
		settings.setServerUrl(base, base);
		// mediaDB is static on MainActivity and outlives a single activity, so it is emptied to
		// keep one test's entries out of the next.
		MainActivity.mediaDB.clear();
		// AsyncTasks run in place; their results arrive when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Without this reset a later test, such as the receiver test, could reach an activity left
		// over from an earlier one.
		MainActivity.instance = null;
	}

	/** A channel with two articles, read just now (so nothing is fetched). */
	private void channel(String category, String name) {
		// Hashing the name gives each channel its own feed URL under /none/; the trailing 0 is the
		// channel's position in its category.
		settings.pushChannel(GH, category, name, "d", base + "/none/" + name.hashCode(), null, 0);
		ArrayList<HashMap<String, String>> articles = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < 2; i++) {
			HashMap<String, String> a = new HashMap<String, String>();
			a.put("title", name + i);
			a.put("link", base + "/a/" + i);
			articles.add(a);
		}
		settings.pushFeedGroup(GH, category, name, articles);
		settings.setChannelLastUpdate(settings.getChannelByName(GH, name), new Date());
	}

	private MainActivity main() {
		// setup() runs the activity through create, start and resume and makes it visible; idling
		// the main looper then delivers the AsyncTask results posted during startup.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void homeShowsTheChannelsOfEveryActiveCategory() {
		channel("news", "Accra Daily Post");
		channel("sports", "Black Stars Sports");
		// a first install: the board reload flag is still at its default (true)
		assertTrue(settings.shouldReloadFeedBoard());

		// The controller is kept, not just the activity, so the test can call recreate on it
		// later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ChannelsFragment home = (ChannelsFragment) controller.get().getSupportFragmentManager().findFragmentByTag("home");
		List<String> categories = new ArrayList<String>();
		for (HashMap<String, Object> c : home.categoriesOnBoard)
			categories.add((String) c.get("category"));
		// Categories appear on the board in the order their channels were pushed: news, then
		// sports.
		assertEquals(List.of("news", "sports"), categories);
		// one row per channel, between the headline header and the footer
		assertEquals(2, home.mListView.getAdapter().getCount() - 2);

		// "mark all read" on a row reloads the row's articles
		home.selectedSectionMenuFeed = settings.getChannelByName(GH, "Accra Daily Post");
		// The section menu acts on selectedSectionMenuFeed, so the row's channel has to be set
		// there before the click.
		home.sectionMenuItemListener.onMenuItemClick(new RoboMenuItem(R.id.sm_mark_as_read));
		// getFeed(0) is the first article in that row's adapter; its readed flag changes from the
		// stored value to yes.
		assertEquals("yes", home.getChannelAdapter("Accra Daily Post").getFeed(0).get("readed"));

		// turned: the retained board keeps its one header and footer
		controller.recreate();
		// After recreate, one header and one footer show that the board's decorations were not
		// added a second time.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, home.mListView.getHeaderViewsCount());
		assertEquals(1, home.mListView.getFooterViewsCount());
	}

	@Test
	public void tappedGroupAddsAChannelAndRemovingAsksFirst() {
		channel("news", "Home Board");
		// A MainActivity exists while the selector runs, just as it does when a user opens the
		// group from the app.
		main();
		// the Other tab sends no feedList: the channels of the group come from the server
		Intent group = new Intent(app, SimpleFeedSelectorActivity.class).putExtra("category", "news").putExtra("code", GH);
		SimpleFeedSelectorActivity activity = Robolectric.buildActivity(SimpleFeedSelectorActivity.class, group).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The selector is still open after loading the group from the server instead of finishing.
		assertFalse(activity.isFinishing());
		ListView list = ((SimpleFeedSelectionFragment) activity.getSupportFragmentManager().findFragmentByTag("simpleFeedSelector")).mGroupList;
		// The name of row 1 is read before the tap so the same channel can be looked up in
		// Settings afterwards.
		String name = ((HashMap<String, String>) list.getItemAtPosition(1)).get("name");

		// The first tap on a row that is not yet stored adds that channel.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// stored at its place in the group
		assertEquals(1, settings.getChannelByName(GH, name).getPosition());

		// A second tap on the row, now stored, does not remove it straight away; it opens an
		// AlertDialog instead.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// While the dialog is showing, the channel is still stored.
		assertNotNull(settings.getChannelByName(GH, name));
		// Only the positive button actually removes the channel.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(settings.getChannelByName(GH, name));
	}

	@Test
	public void channelAddedToAnOpenEmptyCategoryBoardGetsItsRow() {
		channel("news", "Home Board");
		// Storing business as an online category gives the drawer a business entry even though no
		// channel is stored under it.
		settings.saveOnlineCategories("[\"news\",\"business\"]");
		MainActivity main = main();
		// drawer: Home, the Channels header, news, business
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		// Each category's board is a ChannelsFragment tagged with the category's name.
		ChannelsFragment board = (ChannelsFragment) main.getSupportFragmentManager().findFragmentByTag("business");
		assertTrue(board.categoriesOnBoard.isEmpty());

		Intent group = new Intent(app, SimpleFeedSelectorActivity.class).putExtra("category", "business").putExtra("code", GH);
		SimpleFeedSelectorActivity activity = Robolectric.buildActivity(SimpleFeedSelectorActivity.class, group).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((SimpleFeedSelectionFragment) activity.getSupportFragmentManager().findFragmentByTag("simpleFeedSelector")).mGroupList;
		// Row 0 of the business group is tapped while the business board is already open behind
		// the selector.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The board that was already open receives the new row without being rebuilt, which shows
		// it listens for channels being added.
		assertEquals("Kumasi Business Review", board.categoriesOnBoard.get(0).get("name"));
		// The adapter count minus the header and the footer leaves one channel row.
		assertEquals(1, board.mListView.getAdapter().getCount() - 2);
	}

	@Test
	public void findChannelsListsWhatItFindsAndAnEmptyFieldShowsNoProgress() {
		Intent intent = new Intent(app, ChannelSearchActivity.class).putExtra("code", GH);
		ChannelSearchActivity search = Robolectric.buildActivity(ChannelSearchActivity.class, intent).setup().get();
		EditText field = (EditText) search.findViewById(R.id.editTextUrl);
		// With an empty field, Find never shows the progress bar.
		field.setText("");
		search.findViewById(R.id.buttonFind).performClick();
		assertEquals(View.GONE, search.findViewById(R.id.progressBarNewFeed).getVisibility());

		field.setText("highlife");
		search.findViewById(R.id.buttonFind).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the search result has arrived, the bar is hidden again.
		assertEquals(View.GONE, search.findViewById(R.id.progressBarNewFeed).getVisibility());
		ListView found = (ListView) search.findViewById(R.id.listViewNewFeeds);
		assertEquals("Highlife Beat", ((HashMap<?, ?>) found.getItemAtPosition(0)).get("title"));
	}

	@Test
	public void addContentFindsTheFeedThatAnArticlePageLinksFromTheSiteRoot() {
		channel("news", "Home Board");
		main().showAddContent();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextUrl)).setText(base + "/accradaily/1.html");
		dialog.findViewById(R.id.buttonAddContent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView found = (ListView) dialog.findViewById(R.id.listViewNewFeeds);
		// The feed found is rss.xml in that article's folder, /accradaily/.
		assertEquals(base + "/accradaily/rss.xml", ((HashMap<?, ?>) found.getItemAtPosition(0)).get("url"));
	}

	@Test
	public void signOutClearsTheUserWithEachProvider() {
		// Fixes the name and email that every provider's sign-in reports back.
		SocialAuthAdapter.setUser("Ama", "Mensah", "ama@example.com");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The sign-in and sign-out cycle is repeated for each of the three provider buttons, so a
		// sign-out has to clear everything a sign-in stored.
		for (int provider : new int[] { R.id.btnFb, R.id.btnTwitter, R.id.btnGplus }) {
			login.findViewById(provider).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("ama@example.com", settings.getUserEmail());
			// While a user is signed in, the login form is hidden.
			assertEquals(View.GONE, login.findViewById(R.id.content_login).getVisibility());

			login.findViewById(R.id.btnSignout).performClick();
			// Sign-out empties the stored email, drops the registered state and shows the form
			// again.
			assertEquals("", settings.getUserEmail());
			assertFalse(settings.isRegistered());
			assertEquals(View.VISIBLE, login.findViewById(R.id.content_login).getVisibility());
		}
	}

	@Test
	public void syncAfterSignInPutsTheCloudChannelsOnHome() {
		// the user's channel list kept in the cloud
		channel("sports", "Cloud Sports");
		// The channel list, which at this point holds only Cloud Sports, is stored on the backend
		// under the user's email.
		new FeedManager(app).pushUserData("ama@example.com", "Ama", "Mensah", "facebook", settings.getChannelsListAsJson());
		// The local list is then emptied and replaced with Home Board, so the two lists differ.
		settings.clearAllChannels();
		channel("news", "Home Board");
		// With the reload flag off, a board that changes on resume shows the sync's effect rather
		// than a default reload.
		settings.setReloadFeedBoard(false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The main activity is paused while LoginActivity runs in front of it, just as when the
		// user navigates there.
		controller.pause();

		SocialAuthAdapter.setUser("Ama", "Mensah", "ama@example.com");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnFb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		login.findViewById(R.id.btnSynch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		ChannelsFragment home = (ChannelsFragment) controller.get().getSupportFragmentManager().findFragmentByTag("home");
		// After the sync, Home shows only the cloud channel; Home Board is gone.
		assertEquals(1, home.categoriesOnBoard.size());
		assertEquals("Cloud Sports", home.categoriesOnBoard.get(0).get("name"));
	}

	@Test
	public void settingsControlsStoreTheirValues() {
		Intent intent = new Intent(app, SettingsActivity.class).putExtra("feed_code", GH).putExtra("feed_category", "settings");
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The settings screen has an action bar.
		assertNotNull(activity.getActionBar());
		// The current value is read first, so each toggle is checked against its inverse whichever
		// way it started.
		boolean hide = settings.shouldHideReadFeed();
		((ToggleButton) activity.findViewById(R.id.toggleButtonHideRead)).performClick();
		assertEquals(!hide, settings.shouldHideReadFeed());
		boolean notify = settings.shouldShowUpdateNotification();
		((ToggleButton) activity.findViewById(R.id.toggleButtonUpdate_notication)).performClick();
		assertEquals(!notify, settings.shouldShowUpdateNotification());

		SeekBar articles = (SeekBar) activity.findViewById(R.id.seekBarArticlesPerFeed);
		SeekBar rate = (SeekBar) activity.findViewById(R.id.seekBarFeedUpdateRate);
		// a touch that does not move the thumb keeps the stored values (20 articles, 4 hours)
		slide(articles, articles.getProgress());
		slide(rate, rate.getProgress());
		assertEquals(20, settings.getFeedMAX());
		assertEquals(4, settings.getFeedUpdateRate());
		// Progress 3 stores 40 articles and progress 5 stores an update rate of 6, so the stored
		// values are mapped from the progress, not copied from it.
		slide(articles, 3);
		assertEquals(40, settings.getFeedMAX());
		slide(rate, 5);
		assertEquals(6, settings.getFeedUpdateRate());
	}

	/**
	 * Replays a user drag on the bar: the start, progress and stop callbacks go to the listener
	 * the activity registered, in that order, because the stored value comes from those callbacks
	 * rather than from setProgress alone.
	 */
	private static void slide(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onStopTrackingTouch(bar);
	}

	@Test
	public void aboutOpensFromTheDrawer() {
		MainActivity main = main();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The drawer position is looked up by type, so the test does not depend on where About
		// sits in the list.
		int about = main.getFragmentPositionByType("about");
		drawer.performItemClick(null, about, about);
		// About opens as a dialog over MainActivity, not as a new activity.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AboutDialog && dialog.isShowing());
		assertEquals(Config.APP_LINK, ((TextView) dialog.findViewById(R.id.about_link)).getText().toString());
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void feedUpdateWithNoActivityIsDropped() {
		// the update service's broadcast may arrive while no MainActivity exists
		MainActivity.instance = null;
		// The test passes only if onReceive with a refresh message and no activity throws nothing.
		new MainActivity.FeedUpdateReceiver().onReceive(app, new Intent().putExtra("MSG_ID", Messages.MSG_REFRESH_CHANNELS));
	}
}
