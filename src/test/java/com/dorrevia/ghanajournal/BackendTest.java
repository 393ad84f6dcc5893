/*
 * Robolectric tests of FeedManager, FeedReader, ImageLoader, FeedAgent's parser and FeedXMLHandler
 * against a local BackendServer and small HttpServer instances on free ports. The first setUp
 * starts the backend and a server that always sends a cut-off JSON body, and keeps their addresses
 * in static fields for later tests. Each test points Settings at the backend, and channels and
 * badges are emptied before and after it. The tests follow each reply into both the returned maps
 * and what Settings stores. Failure cases expect null results.
 */
package com.dorrevia.ghanajournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xml.sax.InputSource;

import backend.BackendServer;

/** FeedManager, FeedAgent and FeedReader against the backend and news-site replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/**
	 * The groups the backend sends, in its order, compared as a whole list.
	 */
	private static final List<String> GROUPS = List.of("news", "politics", "sports", "business", "entertainment", "technology");
	/**
	 * Static and checked for null, so the servers start only on the first setUp.
	 */
	private static String base;
	/** Answers every request with a cut-off JSON body. */
	private static String broken;
	private Context ctx;
	private Settings settings;
	private FeedManager manager;

	@Before
	public void setUp() throws IOException {
		if (base == null) {
			// Port 0 lets the system pick a free port; start returns the base address used
			// throughout.
			base = BackendServer.start(0);
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				// The body stops after a comma, so the reply arrives with status 200 but its JSON
				// cannot be parsed.
				byte[] body = "{\"RESP\":\"OK\",".getBytes();
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			server.start();
			broken = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		ctx = RuntimeEnvironment.getApplication();
		settings = new Settings(ctx);
		// Both server addresses point at the backend until the failure test changes them.
		settings.setServerUrl(base, base);
		manager = new FeedManager(ctx);
		// Clearing here as well removes whatever an earlier test class left in the shared
		// database.
		clearStore();
	}

	/** The database is shared by the whole run: start and leave it empty. */
	@After
	public void clearStore() {
		settings.clearAllChannels();
		settings.clearBadges();
	}

	@SuppressWarnings("unchecked")
	private static List<HashMap<String, String>> channels(Map<String, ?> reply) {
		return (List<HashMap<String, String>>) reply.get("channels");
	}

	@Test
	public void localChannelsStoreDefaultChannelsGroupsAndBadges() {
		// The last two arguments are offset and count, as in the paging test; 60 covers all 7
		// channels.
		HashMap<String, Object> media = manager.getLocalChannels("GH", 0, 60);

		// Seven channels come back, but only the default ones are stored.
		assertEquals(7, channels(media).size());
		assertEquals(GROUPS, media.get("groups"));
		assertEquals(GROUPS, settings.getOnlineCategories());
		// only the three channels marked default are stored
		assertEquals(3, settings.getChannelsSize());
		assertNotNull(settings.getChannelByName("GH", "Black Stars Sports"));
		assertNull(settings.getChannelByName("GH", "Highlife Beat"));
		// Each group's badge and color from the reply are stored in Settings.
		assertEquals("sports.png", settings.getBagde("sports"));
		assertEquals("#2980b9", settings.getCatColor("business"));
		assertEquals(GROUPS, manager.getFeedGroups("GH"));

		// a default channel the user removed is not stored again when the list is fetched again
		settings.deleteCountry(settings.getChannelByName("GH", "Gold Coast Wire"));
		manager.getLocalChannels("GH", 0, 60);
		assertNull(settings.getChannelByName("GH", "Gold Coast Wire"));
		assertEquals(2, settings.getChannelsSize());
	}

	@Test
	public void globalChannelsArePagedByCategory() {
		// Pages of three from offsets 0 and 3: the four News channels split three and one.
		List<HashMap<String, String>> first = channels(manager.getGlobalChannels("GH", "News", 0, 3));
		List<HashMap<String, String>> rest = channels(manager.getGlobalChannels("GH", "News", 3, 3));

		assertEquals(List.of("Accra Daily Post", "Gold Coast Wire", "Lagos Ledger"),
				List.of(first.get(0).get("name"), first.get(1).get("name"), first.get(2).get("name")));
		assertEquals(1, rest.size());
		assertEquals("World Wire", rest.get(0).get("name"));
		// Channel URLs are absolute and start with the backend address.
		assertEquals(base + "/worldwire/atom.xml", rest.get(0).get("url"));
	}

	@Test
	public void findChannelsBySiteAndByName() {
		// the search screen strips "http://" from a typed address
		List<HashMap<String, String>> bySite = channels(manager.findChannels("GH", base.replace("http://", "") + "/lagosledger", 0, 50));
		// The mixed case checks that the name search ignores case.
		List<HashMap<String, String>> byName = channels(manager.findChannels("GH", "Black STARS", 0, 50));

		assertEquals(1, bySite.size());
		assertEquals("Lagos Ledger", bySite.get(0).get("name"));
		assertEquals(1, byName.size());
		assertEquals(base + "/blackstarsports/rss.xml", byName.get(0).get("url"));
		// A search without a match gives an empty list, not null.
		assertTrue(channels(manager.findChannels("GH", "no such paper", 0, 50)).isEmpty());
	}

	@Test
	public void pushedUserDataRestoresTheChannelsOnSync() {
		manager.getLocalChannels("GH", 0, 60);
		String list = settings.getChannelsListAsJson();
		// The channel list is sent as JSON under the user's email and provider.
		assertEquals("OK", manager.pushUserData("ama@example.com", "Ama", "Mensah", "facebook", list).get("RESP"));
		settings.clearAllChannels();

		// a sync sends no settings and gets the stored list back
		HashMap<String, Object> sync = manager.pushUserData("ama@example.com", "Ama", "Mensah", "facebook", null);
		assertEquals("OK", sync.get("RESP"));
		// SETTINGS holds the JSON pushed before, so jsonToChannels brings back the three channels.
		settings.jsonToChannels((String) sync.get("SETTINGS"));
		assertEquals(3, settings.getChannelsSize());
		assertNotNull(settings.getChannelByName("GH", "Gold Coast Wire"));
		// pullUserData returns the stored JSON unchanged.
		assertEquals(list, manager.pullUserData("ama@example.com", "facebook").get("SETTINGS"));
		// the same email with another provider is another user
		assertEquals("", manager.pushUserData("ama@example.com", "Ama", "Mensah", "google", null).get("SETTINGS"));
	}

	@Test
	public void postedCommentIsPulledBack() {
		String article = base + "/accradaily/1.html";
		assertEquals("OK", manager.postComment("kofi@example.com", "Kofi", "Accra Daily Post", article, "Good news").get("RESP"));

		// Comments are kept per channel and article address; another article of the same channel
		// has none.
		List<?> comments = (List<?>) manager.pullComments("Accra Daily Post", article).get("COMMENTS");
		assertEquals(1, comments.size());
		assertEquals("Kofi", ((Map<?, ?>) comments.get(0)).get("NAME"));
		assertEquals("Good news", ((Map<?, ?>) comments.get(0)).get("COMMENT"));
		assertTrue(((List<?>) manager.pullComments("Accra Daily Post", base + "/accradaily/2.html").get("COMMENTS")).isEmpty());
	}

	@Test
	public void failedOrMalformedRepliesGiveNull() {
		// the replacement answers 404 under an unknown path
		settings.setServerUrl(base + "/v0", base);
		// Each call returns null on the 404 instead of throwing.
		assertNull(manager.getLocalChannels("GH", 0, 60));
		assertNull(manager.pushUserData("ama@example.com", "Ama", "Mensah", "facebook", null));
		assertNull(manager.getFeedGroups("GH"));
		// on Wi-Fi the same request goes to the fallback server, over the same pooled route
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// The second address given to setServerUrl is the plain backend, so the Wi-Fi request
		// finds the channels.
		assertEquals(7, channels(manager.getLocalChannels("GH", 0, 60)).size());

		settings.setServerUrl(broken, broken);
		// A fresh FeedManager and the existing one both return null on the cut-off reply.
		assertNull(new FeedManager(ctx).getLocalChannels("GH", 0, 60));
		assertNull(manager.findChannels("GH", "news", 0, 50));
		assertNull(manager.postComment("kofi@example.com", "Kofi", "Accra Daily Post", base, "Hi"));
		assertNull(manager.pullUserData("ama@example.com", "facebook"));
	}

	@Test
	public void feedReaderReadsRssAndAtomAndSkipsUnchangedFeeds() {
		// Stores the default channels, whose URLs point at the backend's feeds.
		manager.getLocalChannels("GH", 0, 60);
		FeedReader reader = new FeedReader(ctx);
		MutableInt status = new MutableInt(0);
		CountryFeed rss = settings.getChannelByName("GH", "Accra Daily Post");

		// status receives the HTTP code of the read.
		ArrayList<HashMap<String, String>> items = reader.read(rss.getUrl(), rss.getName(), null, rss.getHash(), status);
		assertEquals(3, items.size());
		assertEquals("Ghana and Côte d'Ivoire agree cocoa price", items.get(1).get("title"));
		assertEquals(base + "/accradaily/2.html", items.get(1).get("link"));
		assertEquals(base + "/img/accradaily-2.png", items.get(1).get("image"));
		assertTrue(items.get(1).get("description").contains("common farm-gate price"));
		// pubdate keeps the feed's own date form: RSS with a +0000 zone, Atom ending in Z.
		assertTrue(items.get(1).get("pubdate").endsWith(" +0000"));
		assertEquals("Accra Daily Post", items.get(1).get("maintitle"));

		// the feed's Last-Modified is now the channel's hash, so the next read brings nothing new
		rss = settings.getChannelByName("GH", "Accra Daily Post");
		// The channel is read again to get the hash the first read stored; with it the reader
		// returns null though the server still answered 200.
		assertNull(reader.read(rss.getUrl(), rss.getName(), null, rss.getHash(), status));
		assertEquals(200, status.value);

		CountryFeed atom = settings.getChannelByName("GH", "Gold Coast Wire");
		items = reader.read(atom.getUrl(), atom.getName(), null, atom.getHash(), status);
		assertEquals(2, items.size());
		assertEquals("Teachers end strike after pay deal", items.get(1).get("title"));
		assertEquals(base + "/goldcoastwire/2.html", items.get(1).get("link"));
		assertEquals(base + "/img/goldcoastwire-2.png", items.get(1).get("image"));
		assertTrue(items.get(1).get("pubdate").endsWith("Z"));
	}

	/** Serves each body as an article page (/1.html, /2.html ...) and returns their addresses. */
	private static String[] articlePages(String... bodies) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The page number is the digits of the path, so /2.html serves the second body.
			int n = Integer.parseInt(ex.getRequestURI().getPath().replaceAll("\\D", ""));
			byte[] body = ("<html><body>" + bodies[n - 1] + "</body></html>").getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String[] pages = new String[bodies.length];
		for (int i = 0; i < pages.length; i++)
			pages[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + (i + 1) + ".html";
		return pages;
	}

	@Test
	public void articleImageIsTheFirstOfTheArticleAtLeast180PixelsWide() throws IOException {
		String img = base + "/img/market-";
		// Three images: a width in percent, a 60-px style width, and a 300 by 300 style size.
		String page = articlePages("<p><img src=\"" + img + "1.png\" width=\"100%\" height=\"300\"></p>"
				+ "<p><img src=\"" + img + "2.png\" style=\"height: 300px; width: 60px\"></p>"
				+ "<p><img src=\"" + img + "3.png\" style=\"width: 300px; height: 300px\"></p>")[0];
		// a width in percent tells no size, and 60 px is too narrow
		assertEquals(img + "3.png", new ImageLoader(ctx).getImageUrlFromHtml(page, ""));

		// pictures without a size are taken only from the article searched, here the one that
		// resembles its feed picture (whose own probe failed)
		String[] pages = articlePages("<p><img src=\"" + base + "/img/market-4.png\"></p>",
				"<p><img src=\"" + base + "/img/harbour-1.png\"></p>");
		ImageLoader loader = new ImageLoader(ctx);
		assertNull(loader.getImageUrlFromHtml(pages[0], ""));
		assertEquals(base + "/img/harbour-1.png", loader.getImageUrlFromHtml(pages[1], "http://media.example/2025/harbour.jpg"));
	}

	@Test
	public void imagesLoadAgainWhenLoadingResumesAfterAStop() throws InterruptedException {
		ImageLoader loader = new ImageLoader(ctx);
		String first = base + "/img/pause-1.png";
		String second = base + "/img/pause-2.png";
		// The decoded image is found again by the SHA-1 of its address through getBitmapFromHash.
		loader.DisplayImage(first, null, new ImageView(ctx));
		assertTrue(AppRunner.waitFor(() -> loader.getBitmapFromHash(Utils.getSHA1(first)) != null));

		// a screen pauses and resumes
		loader.stopLoaderThread();
		loader.resumeLoaderThread();
		loader.DisplayImage(second, null, new ImageView(ctx));
		// A 5-second limit checks that the loader thread takes new work soon after the resume.
		assertTrue(AppRunner.waitFor(() -> loader.getBitmapFromHash(Utils.getSHA1(second)) != null, 5000));
	}

	@Test
	public void agentParserSkipsNullEntries() throws Exception {
		// mParser is read directly from a new FeedAgent.
		RemoteParser parser = new FeedAgent(ctx).mParser;
		// Each reply has a leading null entry, so the first real entry must come back at index 0.
		assertEquals("Ghana", parser.parseCountries("{\"COUNTRIES\":[null,{\"code\":\"GH\",\"country\":\"Ghana\"}]}").get(0).get("country"));
		assertEquals("Budget", parser.parseFeed("{\"Feed\":[null,{\"title\":\"Budget\",\"article\":\"a\",\"date\":\"d\"}]}").get(0).get("title"));
		// Parsing the media reply reports success and fills getMediaList.
		assertTrue(parser.parseMediaUpdate(new StringEntity("{\"Provider\":{\"PROVIDER\":\"p\",\"INFO\":\"i\",\"LAST_UPDATE\":\"l\",\"SIG\":\"s\","
				+ "\"CMD\":\"c\"},\"Media\":[null,{\"name\":\"Wire\",\"url\":\"u\",\"logo\":\"l\",\"desc\":\"d\",\"type\":\"t\",\"feedhash\":\"0\"}]}")));
		assertEquals("Wire", parser.getMediaList().get(0).get("name"));
	}

	@Test
	public void mediaContentKeepsTheDescriptionAndAHandlerWithoutContextParses() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
				+ "<channel><title>T</title><image><url>" + base + "/img/t.png</url></image><item><title>Budget</title><description>"
				+ "<![CDATA[<p><img src=\"" + base + "/img/b.png\"/>Roads first</p>]]></description><media:content url=\"" + base
				+ "/b.mp4\"/></item></channel></rss>";
		// With the encoding given, the description keeps its text, its first img becomes image and
		// the media:content url becomes media.
		HashMap<String, String> item = new FeedReader(ctx).parseFeed(new ByteArrayInputStream(xml.getBytes(UTF_8)), null, "UTF-8").get(0);
		assertTrue(item.get("description").contains("Roads first"));
		assertEquals(base + "/img/b.png", item.get("image"));
		assertEquals(base + "/b.mp4", item.get("media"));

		// A handler built from Config.RSS_ICON and an encoding, with no Context, still parses the
		// same XML.
		FeedXMLHandler handler = new FeedXMLHandler(Config.RSS_ICON, "UTF-8");
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		assertEquals("Budget", handler.getArticles().get(0).get("title"));
	}

	@Test
	public void feedWithoutACharsetIsReadAsUtf8() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>T</title><item><title>Côte d'Ivoire</title></item></channel></rss>"
					.getBytes(UTF_8);
			// Neither the Content-Type nor the XML declaration names a charset, so only a UTF-8
			// default reads the ô correctly.
			ex.getResponseHeaders().set("Content-Type", "application/rss+xml");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			ArrayList<HashMap<String, String>> items = new FeedReader(ctx).read("http://127.0.0.1:" + server.getAddress().getPort() + "/rss.xml",
					"T", null, null, new MutableInt(0));
			assertEquals("Côte d'Ivoire", items.get(0).get("title"));
		} finally {
			// Stopped in finally so the port is released even when the assertion fails.
			server.stop(0);
		}
	}
}
