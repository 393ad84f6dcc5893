/*
 * Checks Settings as the store of channels, articles, read and saved marks, badges, counters and
 * the JSON channel list, against a database reset before each test. The helpers build article maps
 * with a title and a loopback link, push a list of them as one group for a category and channel
 * under country GH, and pull channel names out of board rows. Several tests depend on settings
 * being written first, such as saveFeedMAX before pages are read or setHideReadFeed before a board
 * is read.
 */
package com.dorrevia.ghanajournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The Robolectric runner gives Settings an Android application context backed by the test
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Country code used for every channel and article in these tests.
	 */
	private static final String GH = "GH";
	private Settings settings;

	@Before
	public void setUp() throws Exception {
		// The reset comes before Settings is built, so every test starts with an empty store.
		TestDatabase.reset();
		settings = new Settings(RuntimeEnvironment.getApplication());
	}

	/**
	 * Only the title and link are set; every other article field is left for Settings to fill in.
	 */
	private static HashMap<String, String> article(String title) {
		HashMap<String, String> a = new HashMap<String, String>();
		a.put("title", title);
		a.put("link", "http://127.0.0.1/" + title);
		return a;
	}

	private void pushArticles(String category, String channel, String... titles) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String t : titles)
			list.add(article(t));
		settings.pushFeedGroup(GH, category, channel, list);
	}

	private static List<String> names(List<HashMap<String, Object>> channels) {
		List<String> names = new ArrayList<String>();
		for (HashMap<String, Object> c : channels)
			names.add((String) c.get("name"));
		return names;
	}

	@Test
	public void channelsAreStoredByCodeAndCategoryOnce() {
		// A new channel gets a positive result; the second push, which differs only in the case of
		// the category, returns -1, so categories are matched without regard to case.
		assertTrue(settings.pushChannel(GH, "News", "Daily", "d", "http://127.0.0.1/daily", "h1", 0) > 0);
		assertEquals(-1, settings.pushChannel(GH, "news", "Daily", "d", "http://127.0.0.1/daily", "h1", 0));
		// The long form's last argument set to false stores the channel as disabled; the
		// round-trip test reads back the same channel's isDisabled as true.
		settings.pushChannel(GH, "sports", "Goal", "g", "http://127.0.0.1/goal", "h2", 1, null, false);

		assertEquals(1, settings.getCountryFeed(GH, "news").size());
		assertEquals("news", settings.getCountryFeed(GH, "news").get(0).get("category"));
		// a disabled channel is stored but not listed, and its category is not active
		assertEquals(0, settings.getCountryFeed(GH, "sports").size());
		assertEquals(2, settings.getChannels(GH).size());
		assertEquals(List.of("news"), settings.getCountryActiveCategories(GH));
		// channelExist also matches the category regardless of case.
		assertTrue(settings.channelExist(GH, "NEWS", "Daily", "http://127.0.0.1/daily"));
	}

	@Test
	public void articlesAreStoredOnceNewestFirstInPages() {
		// Limits each page of articles to two.
		settings.saveFeedMAX(2);
		pushArticles("news", "Daily", "a3", "a2", "a1");
		// a3 arrives a second time but is stored once, so four articles remain in total.
		pushArticles("news", "Daily", "a4", "a3");

		FeedArrayList<HashMap<String, String>> all = settings.getAllFeedGroup(GH, "news", "Daily");
		assertEquals(4, all.size());
		assertTrue(all.contains(article("a2")));
		FeedArrayList<HashMap<String, String>> page = settings.getFeedGroup(GH, "news", "Daily", 0);
		assertEquals("a4", page.get(0).get("title"));
		assertEquals(2, page.size());
		assertEquals("no", page.get(0).get("readed"));
		// With the articles ordered a4, a3, a2, a1, a last argument of 3 starts at a1, so that
		// argument counts articles, not pages.
		assertEquals("a1", settings.getFeedGroup(GH, "news", "Daily", 3).get(0).get("title"));
		// A channel that has no articles gives an empty list, not null.
		assertTrue(settings.getFeedGroup(GH, "news", "Other", 0).isEmpty());
	}

	@Test
	public void readAndSavedMarksAreKept() {
		settings.pushChannel(GH, "news", "Daily", "d", "http://127.0.0.1/daily", "h1", 0);
		pushArticles("news", "Daily", "a2", "a1");
		// A CountryFeed carrying only code, category and name is enough for the mark-all calls
		// below.
		CountryFeed channel = new CountryFeed(GH, "news");
		channel.setName("Daily");

		assertTrue(settings.markFeedAsReaded(GH, "news", "Daily", "a1", true) > 0);
		// Once a1 is read, getFeedGroup lists only the unread a2.
		assertEquals(1, settings.getFeedGroup(GH, "news", "Daily", 0).size());
		// with "hide articles I have read" off, the board keeps the read one
		settings.setHideReadFeed(false);
		assertEquals(2, ((FeedArrayList<?>) settings.getChannelsFromCategory(GH, "news").get(0).get("feeds")).size());
		settings.setHideReadFeed(true);
		assertEquals(1, settings.getUnReadFeedGroup(GH, "news", "Daily").size());

		// Both articles are counted, including a1, which was already read.
		assertEquals(2, settings.markAllAsRead(channel));
		for (HashMap<String, String> a : settings.getAllFeedGroup(GH, "news", "Daily"))
			assertEquals("yes", a.get("readed"));
		assertTrue(settings.getFeedGroup(GH, "news", "Daily", 0).isEmpty());
		settings.markAllAsUnRead(channel);
		assertEquals(2, settings.getFeedGroup(GH, "news", "Daily", 0).size());

		// Saved marks are keyed by code, channel and title, with no category.
		assertTrue(settings.markFeedAsSaved(GH, "Daily", "a2", true) > 0);
		assertTrue(settings.isFeedSaved(GH, "Daily", "a2"));
		assertFalse(settings.isFeedSaved(GH, "Daily", "a1"));
		// Passing null for both filters returns every saved article.
		ArrayList<HashMap<String, String>> saved = settings.getSavedFeed(GH, null, null);
		assertEquals(1, saved.size());
		assertEquals("a2", saved.get(0).get("title"));
	}

	@Test
	public void oldArticlesArePurgedButSavedOnesStay() throws Exception {
		pushArticles("news", "Daily", "a2", "a1");
		settings.markFeedAsSaved(GH, "Daily", "a1", true);
		// The 5 ms pause makes both articles strictly older than the moment deleteOldFeeds(0)
		// measures from, so only the saved mark keeps a1.
		Thread.sleep(5);
		settings.deleteOldFeeds(0);
		assertEquals(1, settings.getAllFeedGroup(GH, "news", "Daily").size());
		assertEquals("a1", settings.getAllFeedGroup(GH, "news", "Daily").get(0).get("title"));
	}

	@Test
	public void positionsOrderTheCategoryBoard() {
		settings.pushChannel(GH, "news", "Daily", "d", "http://127.0.0.1/daily", "h1", 0);
		settings.pushChannel(GH, "news", "Times", "t", "http://127.0.0.1/times", "h2", 1);
		pushArticles("news", "Times", "t1");
		// The channels are placed by their positions, 0 and 1.
		assertEquals(List.of("Daily", "Times"), names(settings.getChannelsFromCategory(GH, "news")));

		// Daily moves to position 5, behind Times at 1; the category is also given in a different
		// case here.
		settings.updateFeedPosition(GH, "News", "Daily", 5);
		ArrayList<HashMap<String, Object>> board = settings.getChannelsFromCategory(GH, "news");
		assertEquals(List.of("Times", "Daily"), names(board));
		// The Times row carries its single article, t1, under the feeds key.
		assertEquals(1, ((FeedArrayList<?>) board.get(0).get("feeds")).size());
		assertEquals(List.of("Times", "Daily"), settings.getFeedOrdersStringArray(GH, "news", 0));
	}

	@Test
	public void deletingAChannelDeletesItsArticles() {
		settings.pushChannel(GH, "news", "Daily", "d", "http://127.0.0.1/daily", "h1", 0);
		pushArticles("news", "Daily", "a1");
		// Times has articles but no stored channel, so it serves as a bystander for the delete.
		pushArticles("news", "Times", "t1");
		CountryFeed channel = new CountryFeed(GH, "news");
		channel.setName("Daily");

		// Exactly one channel row is deleted.
		assertEquals(1, settings.deleteCountry(channel));
		assertTrue(settings.getChannels(GH).isEmpty());
		assertTrue(settings.getAllFeedGroup(GH, "news", "Daily").isEmpty());
		// The other channel's articles are left untouched.
		assertEquals(1, settings.getAllFeedGroup(GH, "news", "Times").size());
		// a channel that is not stored is no error
		settings.deleteCountry(channel);
	}

	@Test
	public void badgesAndColoursAreUpdatedAndFallBackToConfig() {
		settings.setBadge("news", "news1.png", "#111111");
		// The second setBadge for news replaces both the image and the colour.
		settings.setBadge("news", "news2.png", "#222222");
		assertEquals("news2.png", settings.getBagde("news"));
		assertEquals("#222222", settings.getCatColor("news"));
		// A category with no stored colour falls back to Config.FEED_HOME_COLORS.
		assertEquals(Config.FEED_HOME_COLORS.get("sports"), settings.getCatColor("sports"));
		assertEquals("news2.png", settings.getAllBadges().get("news"));
	}

	@Test
	public void channelListSurvivesTheJsonRoundTrip() {
		settings.pushChannel(GH, "news", "Daily", "d", "http://127.0.0.1/daily", "h1", 3);
		settings.pushChannel(GH, "sports", "Goal", "g", "http://127.0.0.1/goal", "h2", 1, "logo.png", false);
		pushArticles("news", "Daily", "a1");
		String json = settings.getChannelsListAsJson();

		settings.clearAllChannels();
		assertTrue(settings.isEmptyChannelsList());
		// Restoring the list returns a positive count.
		assertTrue(settings.jsonToChannels(json) > 0);
		assertEquals(2, settings.getChannels(GH).size());
		CountryFeed goal = settings.getChannelByName(GH, "sports", "Goal");
		assertTrue(goal.isDisabled());
		assertEquals("logo.png", goal.getLogo());
		// The disabled state, the logo and position 3 all survive the JSON export and import.
		assertEquals(3, settings.getChannelByName(GH, "news", "Daily").getPosition());
		// the articles go with the old list
		assertTrue(settings.getAllFeedGroup(GH, "news", "Daily").isEmpty());
	}

	@Test
	public void adCountLeavesTheRunCountAlone() {
		// A fresh database starts at run 1.
		assertEquals(1, settings.getCurrentRun());
		for (int i = 0; i < 3; ++i)
			settings.shouldShowInterstitialAds();
		// After three interstitial checks, the run count reads 2.
		assertEquals(2, settings.getCurrentRun());
	}

	@Test
	public void channelListShowsSectionsAndExportsWholeTimes() throws Exception {
		settings.pushChannel(GH, "news", "Daily", "d", "http://127.0.0.1/daily", "h1", 0);

		// A section row comes before the channel's entry row.
		assertEquals(List.of("section", "entry"), settings.getCountryFeedWithSection(GH, "news").stream()
				.map(e -> e.get("type")).collect(Collectors.toList()));
		// the creation time, in milliseconds, is exported whole
		JSONObject exported = new MyCountryFeedDao(RuntimeEnvironment.getApplication()).getChannelsJson().getJSONObject(0);
		// getCreated().getTime() and the exported CREATED value must be equal to the millisecond.
		assertEquals(settings.getChannelByName(GH, "news", "Daily").getCreated().getTime(), exported.getLong("CREATED"));
	}

	@Test
	public void aCategoryWithoutBadgeHasNone() {
		// A category that was never given a badge returns null.
		assertNull(settings.getBagde("weather"));
	}

	@Test
	public void aTitleIsStoredForEachChannelThatCarriesIt() {
		pushArticles("news", "Daily", "a1");
		// The same title in a second channel is stored again under that channel.
		pushArticles("news", "Times", "a1");
		assertEquals(1, settings.getAllFeedGroup(GH, "news", "Times").size());
	}

	@Test
	public void clearCacheLeavesTheLoaderNoPathForADeletedImage() throws Exception {
		// The image is served by the backend, and the SHA-1 of its URL is the key the cache uses
		// to find it.
		String image = BackendServer.start(0) + "/img/clear-1.png";
		String hash = Utils.getSHA1(image);
		ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
		// The image is downloaded, decoded and saved, and the cache can then find it by its hash.
		assertNotNull(loader.decodeAndSaveBitmapFromSource(image, hash));
		assertNotNull(loader.getCacheImageFromHash(hash));

		// After purgeCache, the same hash no longer gives the loader a cached path.
		PurgeService.purgeCache(RuntimeEnvironment.getApplication());
		assertNull(loader.getCacheImageFromHash(hash));
	}
}
