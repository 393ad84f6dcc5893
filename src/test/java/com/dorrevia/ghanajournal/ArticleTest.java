/*
 * Robolectric tests of the reading flow. Articles are stored through Settings for a channel marked
 * as just updated, then FeedActivity, MainActivity's boards and saved list, and ShuffleActivity
 * are built and driven by hand. They check that only the shown page is marked read and that saving
 * toggles, that category and Home boards show and open the articles and reflect reading, that the
 * saved list empties after an unsave, and that moving a channel stores the new order. setUp
 * empties channels and articles before each test, and tearDown clears the static
 * MainActivity.instance after each test.
 */
package com.dorrevia.ghanajournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.dorrevia.ghanajournal.dao.FeedDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	private static final String GH = "GH";
	private static final String ACCRA = "Accra Daily Post";
	private Application app;
	private Settings settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = new Settings(app);
		// the database helper is shared by the whole run
		settings.clearAllChannels();
		// Articles are deleted on their own too, so no test sees another's articles.
		new FeedDao(app).deleteAll();
	}

	@After
	public void tearDown() {
		MainActivity.instance = null;
	}

	/** A news channel read just now (so nothing fetches it) holding the given article titles. */
	private ArrayList<HashMap<String, String>> channel(String name, int pos, String... titles) {
		// The URL only has to differ per channel; pos sets both it and the channel's place on the
		// board.
		String url = "http://127.0.0.1:9/" + pos;
		settings.pushChannel(GH, "news", name, "d", url, "h", pos);
		CountryFeed c = new CountryFeed(GH, "news");
		c.setName(name);
		c.setUrl(url);
		settings.setChannelLastUpdate(c, new Date());
		ArrayList<HashMap<String, String>> articles = new ArrayList<HashMap<String, String>>();
		for (String t : titles) {
			HashMap<String, String> a = new HashMap<String, String>();
			a.put("title", t);
			a.put("link", url + "/" + t);
			a.put("description", "<p>About " + t + "</p>");
			a.put("pubdate", "Mon, 15 Dec 2025 08:00:00 GMT");
			articles.add(a);
		}
		settings.pushFeedGroup(GH, "news", name, articles);
		// Reads the stored maps back in the order of the given titles, so index 1 is the second
		// title.
		return settings.getAllFeedGroup(GH, "news", name);
	}

	@Test
	public void shownPageIsMarkedReadAndCanBeSaved() {
		ArrayList<HashMap<String, String>> list = channel(ACCRA, 0, "Budget", "Cup");
		// Opens the reader at position 1 with the whole list, as a board tap does.
		Intent open = new Intent(app, FeedActivity.class).putExtra("code", GH).putExtra("category", "news")
				.putExtra("position", 1).putExtra("feed_entry", list.get(1)).putExtra("feed_list", list);
		FeedActivity activity = Robolectric.buildActivity(FeedActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The support FragmentPagerAdapter tags each page android:switcher plus the pager id and
		// position, which finds the page at position 1.
		Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
		assertEquals("Cup", ((TextView) page.getView().findViewById(R.id.feed_title)).getText().toString());
		// only the page shown is read; its neighbour was built but not shown
		ArrayList<HashMap<String, String>> stored = settings.getAllFeedGroup(GH, "news", ACCRA);
		assertEquals("no", stored.get(0).get("readed"));
		assertEquals("yes", stored.get(1).get("readed"));

		// The first click saves and the second unsaves; null category and name search the whole
		// code.
		page.getView().findViewById(R.id.feed_save).performClick();
		assertEquals("Cup", settings.getSavedFeed(GH, null, null).get(0).get("title"));
		page.getView().findViewById(R.id.feed_save).performClick();
		assertTrue(settings.getSavedFeed(GH, null, null).isEmpty());
	}

	@Test
	public void categoryBoardShowsItsChannelsArticlesAndOpensThem() {
		channel(ACCRA, 0, "Budget", "Cup");
		// Runs AsyncTasks on the calling thread so the boards hold their data before the checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// drawer: Home, the Channels header, then the categories
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();

		// Each board fragment is found by its category tag, and each channel row by data_view_
		// plus the channel name.
		Fragment board = main.getSupportFragmentManager().findFragmentByTag("news");
		HorizontalListView row = (HorizontalListView) board.getView().findViewWithTag("data_view_" + ACCRA);
		FeedBoardUtils.ChannelsListAdapter cells = (FeedBoardUtils.ChannelsListAdapter) row.getAdapter();
		// The cells keep the stored order, Budget first.
		assertEquals("Budget", cells.getFeed(0).get("title"));
		assertEquals("Cup", cells.getFeed(1).get("title"));

		// a tap opens the article with the board's extras; its page is read and its 900 (name,
		// position) is handled by this board
		row.performItemClick(null, 1, 1);
		// The started intent is built into a FeedActivity by hand, since Robolectric does not
		// launch it.
		Robolectric.buildActivity(FeedActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1 is Cup, the tapped cell.
		assertEquals("yes", settings.getAllFeedGroup(GH, "news", ACCRA).get(1).get("readed"));

		// back on Home, the news board still open behind it: an article read from Home is shown
		// read on Home
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment home = main.getSupportFragmentManager().findFragmentByTag("home");
		HorizontalListView homeRow = (HorizontalListView) home.getView().findViewWithTag("data_view_" + ACCRA);
		homeRow.performItemClick(null, 0, 0);
		Robolectric.buildActivity(FeedActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The Home row's own adapter map shows the change, not only the database.
		assertEquals("yes", ((FeedBoardUtils.ChannelsListAdapter) homeRow.getAdapter()).getFeed(0).get("readed"));
	}

	@Test
	public void savedListOpensTheArticleAndEmptiesWhenItIsUnsaved() {
		channel(ACCRA, 0, "Budget");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The drawer position of the saved list is looked up by its type instead of being fixed.
		int saved = main.getFragmentPositionByType("my_item");
		// first opened empty, then shown again after an article was saved
		drawer.performItemClick(null, saved, saved);
		shadowOf(Looper.getMainLooper()).idle();
		drawer.performItemClick(null, 0, 0);
		// Saved through Settings between the two opens, so the second open must reload the list.
		settings.markFeedAsSaved(GH, ACCRA, "Budget", true);
		drawer.performItemClick(null, saved, saved);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) main.findViewById(R.id.saved_feeds_list);
		assertEquals(1, list.getCount());
		// an article with no channel title names its site
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("127.0.0.1:9", ((TextView) row.findViewById(R.id.feed_source)).getText().toString());
		list.performItemClick(null, 0, 0);
		// A tap in the saved list starts the reader as a board tap does; its one page is at
		// position 0.
		FeedActivity reader = Robolectric.buildActivity(FeedActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = reader.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
		assertEquals("Budget", ((TextView) page.getView().findViewById(R.id.feed_title)).getText().toString());
		// Unsaved from the reader while the saved list is still on screen behind it.
		page.getView().findViewById(R.id.feed_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// only the empty text shows, no stale row
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_text).getVisibility());
	}

	@Test
	public void movedChannelOrderIsStored() {
		// Three channels with no articles, at positions 0, 1 and 2.
		channel("A", 0);
		channel("B", 1);
		channel("C", 2);
		// Cleared first so a later true can only come from the move.
		settings.setReloadFeedBoard(false);
		Intent open = new Intent(app, ShuffleActivity.class).putExtra("feed_category", "news").putExtra("feed_code", GH);
		ShuffleActivity activity = Robolectric.buildActivity(ShuffleActivity.class, open).setup().get();
		// The fragment's view is the ListView itself; laying it out by hand gives it rows to
		// click.
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("shuffleTag").getView();
		list.layout(0, 0, 480, 800);

		View first = list.getChildAt(0);
		// The top row cannot move up.
		assertFalse(first.findViewById(R.id.dslv_up).isEnabled());
		first.findViewById(R.id.dslv_down).performClick();
		// Moving A down swaps it with B; the names come back in position order.
		assertEquals(Arrays.asList("B", "A", "C"), settings.getFeedOrdersStringArray(GH, "news", 0));
		assertTrue(settings.shouldReloadFeedBoard());
	}
}
