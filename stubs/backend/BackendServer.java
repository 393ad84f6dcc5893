/*
 * Stands in for the app's backend (https://feeds.example:44381 and its Wi-Fi fallback: the
 * basefeeds/, feedusers/ and feedcomments/ endpoints FeedAgent posts to) and for the news sites
 * whose RSS/Atom feeds, article pages, images and favicons FeedReader and ImageLoader fetch.
 * Everything comes from stubs/backend/data.json; users and comments are kept in memory.
 * Loopback only. Run alone from the project root as the README says (backend.BackendServer [port]).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

	public static final String DATA = "stubs/backend/data.json";

	private final JsonObject data;
	private final String base;
	/** Article times count back from the start, so a feed's Last-Modified stays the same while it runs. */
	private final long now = System.currentTimeMillis() / 1000 * 1000;
	/** The channels as the app reads them (feedUrl, website and logo on this server), by site. */
	private final Map<String, JsonObject> channels = new LinkedHashMap<>();
	private final Map<String, JsonObject> users = new HashMap<>();
	private final Map<String, JsonArray> comments = new HashMap<>();

	/** Starts the server on 127.0.0.1 (port 0: a free one) and returns its base URL. */
	public static String start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		BackendServer backend = new BackendServer(base,
				JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA)), UTF_8)).getAsJsonObject());
		server.createContext("/", backend::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return base;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	private BackendServer(String base, JsonObject data) {
		this.base = base;
		this.data = data;
		Map<String, Integer> positions = new HashMap<>();
		for (JsonElement e : data.getAsJsonArray("channels")) {
			JsonObject c = e.getAsJsonObject();
			String site = c.get("site").getAsString();
			String group = c.get("country").getAsString() + "/" + c.get("category").getAsString();
			JsonObject ch = new JsonObject();
			for (String key : new String[] { "category", "desc", "name", "country", "default" })
				ch.add(key, c.get(key));
			ch.addProperty("feedUrl", base + "/" + site + "/" + c.get("format").getAsString() + ".xml");
			ch.addProperty("logo", base + "/img/" + site + ".png");
			ch.addProperty("feedhash", "0");
			ch.addProperty("website", base + "/" + site + "/");
			ch.addProperty("position", positions.merge(group, 1, Integer::sum) - 1);
			channels.put(site, ch);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] parts = path.substring(1).split("/");
		JsonObject reply = null;
		if (parts.length == 2 && path.matches("/(basefeeds|feedusers|feedcomments)/.*"))
			reply = api(path, form(ex));
		if (reply != null) {
			send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(UTF_8), 0);
		} else if (path.equals("/favicon.ico")) {
			send(ex, 200, "image/x-icon", png("#34495e"), 0);
		} else if (parts.length == 2 && parts[0].equals("img") && path.endsWith(".png")) {
			send(ex, 200, "image/png", png(color(parts[1].replaceAll("(-\\d+)?\\.png$", ""))), 0);
		} else if (channels.containsKey(parts[0])) {
			site(ex, parts);
		} else {
			send(ex, 404, "text/plain; charset=UTF-8", ("Not found: " + path).getBytes(UTF_8), 0);
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return form;
	}

	/** The JSON reply of an endpoint, or null for an unknown one. */
	private synchronized JsonObject api(String path, Map<String, String> p) {
		JsonObject reply = new JsonObject();
		String search = p.getOrDefault("SEARCH", "").toLowerCase();
		switch (path) {
		case "/basefeeds/getlocalfeeds":
			List<JsonObject> local = select(c -> c.get("country").getAsString().equalsIgnoreCase(p.get("COUNTRY")));
			reply.add("FEEDS", feeds("LOCAL", local, p));
			reply.add("GROUPS", groups(local));
			reply.add("BADGES", data.get("badges"));
			reply.add("COLORS", data.get("colors"));
			return reply;
		case "/basefeeds/getglobalgroups":
			reply.add("GROUPS", groups(select(c -> true)));
			return reply;
		case "/basefeeds/getglobalfeeds":
			reply.add("FEEDS", feeds("GLOBAL", select(c -> c.get("category").getAsString().equalsIgnoreCase(p.get("CATEGORY"))), p));
			return reply;
		case "/basefeeds/findchannel":
			reply.add("FEEDS", feeds("GLOBAL", select(c -> !search.isEmpty() && (c.get("name").getAsString() + " "
					+ c.get("website").getAsString() + " " + c.get("feedUrl").getAsString()).toLowerCase().contains(search)), p));
			return reply;
		case "/feedusers/push":
		case "/feedusers/pull":
			// a user is known by email and social provider; SETTINGS (the channel list) is kept as sent
			JsonObject user = users.get(p.get("EMAIL") + " " + p.get("SOCIAL_PROVIDER"));
			if (path.endsWith("push") && p.containsKey("EMAIL")) {
				if (user == null)
					users.put(p.get("EMAIL") + " " + p.get("SOCIAL_PROVIDER"), user = new JsonObject());
				for (String key : new String[] { "FIRSTNAME", "LASTNAME", "COUNTRY", "SETTINGS" })
					if (p.containsKey(key))
						user.addProperty(key, p.get(key));
			}
			reply.addProperty("RESP", user == null ? "UNKNOWN_USER" : "OK");
			reply.addProperty("SETTINGS", user != null && user.has("SETTINGS") ? user.get("SETTINGS").getAsString() : "");
			return reply;
		case "/feedcomments/push":
		case "/feedcomments/pull":
			String key = p.get("CHANNEL") + " " + p.get("ARTICLE");
			if (path.endsWith("pull")) {
				reply.add("COMMENTS", comments.getOrDefault(key, new JsonArray()));
			} else if (p.containsKey("COMMENT")) {
				JsonObject comment = new JsonObject();
				comment.addProperty("NAME", p.getOrDefault("NAME", ""));
				comment.addProperty("COMMENT", p.get("COMMENT"));
				comment.addProperty("DATE", iso(System.currentTimeMillis()));
				comments.computeIfAbsent(key, k -> new JsonArray()).add(comment);
			}
			reply.addProperty("RESP", path.endsWith("pull") || p.containsKey("COMMENT") ? "OK" : "NO_COMMENT");
			return reply;
		}
		return null;
	}

	private List<JsonObject> select(Predicate<JsonObject> filter) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject c : channels.values())
			if (filter.test(c))
				list.add(c);
		return list;
	}

	/** {"<key>": [the channels from OFFSET, at most LIMIT]} */
	private static JsonObject feeds(String key, List<JsonObject> list, Map<String, String> p) {
		int offset = Integer.parseInt(p.getOrDefault("OFFSET", "0"));
		int limit = Integer.parseInt(p.getOrDefault("LIMIT", "" + list.size()));
		JsonArray page = new JsonArray();
		for (int i = offset; i < list.size() && i < offset + limit; i++)
			page.add(list.get(i));
		JsonObject feeds = new JsonObject();
		feeds.add(key, page);
		return feeds;
	}

	/** The data's groups that have a channel in the list, in the data's order. */
	private JsonArray groups(List<JsonObject> list) {
		JsonArray groups = new JsonArray();
		for (JsonElement g : data.getAsJsonArray("groups"))
			if (list.stream().anyMatch(c -> c.get("category").getAsString().equalsIgnoreCase(g.getAsString())))
				groups.add(g);
		return groups;
	}

	/** A site's home page, its RSS or Atom feed and its article pages (/site/1.html ...). */
	private void site(HttpExchange ex, String[] parts) throws IOException {
		JsonObject c = channels.get(parts[0]);
		JsonArray articles = entry(parts[0]).getAsJsonArray("articles");
		String name = esc(c.get("name").getAsString());
		String page = parts.length == 1 ? "" : parts[1];
		String feed = c.get("feedUrl").getAsString();
		int n = page.matches("\\d{1,3}\\.html") ? Integer.parseInt(page.replace(".html", "")) : 0;
		StringBuilder s = new StringBuilder();
		long modified = 0;
		for (JsonElement e : articles)
			modified = Math.max(modified, time(e.getAsJsonObject()));
		if (page.equals("rss.xml") && feed.endsWith(page)) {
			s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n<title>").append(name)
					.append("</title>\n<link>").append(c.get("website").getAsString()).append("</link>\n<description>")
					.append(esc(c.get("desc").getAsString())).append("</description>\n<image><url>")
					.append(c.get("logo").getAsString()).append("</url><title>").append(name).append("</title></image>\n");
			for (int i = 0; i < articles.size(); i++) {
				JsonObject a = articles.get(i).getAsJsonObject();
				String link = c.get("website").getAsString() + (i + 1) + ".html";
				s.append("<item><title>").append(esc(a.get("title").getAsString())).append("</title><link>").append(link)
						.append("</link><guid>").append(link).append("</guid><description><![CDATA[").append(summary(parts[0], i, a))
						.append("]]></description><pubDate>").append(date("EEE, dd MMM yyyy HH:mm:ss Z", time(a)))
						.append("</pubDate></item>\n");
			}
			send(ex, 200, "application/rss+xml; charset=UTF-8", s.append("</channel></rss>\n").toString().getBytes(UTF_8), modified);
		} else if (page.equals("atom.xml") && feed.endsWith(page)) {
			s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<title>")
					.append(name).append("</title>\n<link href=\"").append(c.get("website").getAsString())
					.append("\"/>\n<id>").append(feed).append("</id>\n<updated>")
					.append(iso(modified)).append("</updated>\n<icon>").append(c.get("logo").getAsString()).append("</icon>\n");
			for (int i = 0; i < articles.size(); i++) {
				JsonObject a = articles.get(i).getAsJsonObject();
				String link = c.get("website").getAsString() + (i + 1) + ".html";
				s.append("<entry><title>").append(esc(a.get("title").getAsString())).append("</title><link href=\"").append(link)
						.append("\"/><id>").append(link).append("</id><updated>").append(iso(time(a)))
						.append("</updated><summary type=\"html\">").append(esc(summary(parts[0], i, a))).append("</summary></entry>\n");
			}
			send(ex, 200, "application/atom+xml; charset=UTF-8", s.append("</feed>\n").toString().getBytes(UTF_8), modified);
		} else if (n > 0 && n <= articles.size()) {
			JsonObject a = articles.get(n - 1).getAsJsonObject();
			s.append("<html><head><title>").append(esc(a.get("title").getAsString())).append(" - ").append(name)
					.append("</title><link rel=\"alternate\" type=\"application/").append(feed.endsWith("rss.xml") ? "rss" : "atom")
					.append("+xml\" href=\"").append(feed.substring(base.length())).append("\"></head><body><h1>").append(esc(a.get("title").getAsString())).append("</h1>")
					.append(summary(parts[0], n - 1, a)).append("</body></html>\n");
			send(ex, 200, "text/html; charset=UTF-8", s.toString().getBytes(UTF_8), time(a));
		} else if (page.isEmpty()) {
			String type = feed.endsWith("rss.xml") ? "rss" : "atom";
			s.append("<html><head><title>").append(name).append("</title><link rel=\"alternate\" type=\"application/")
					.append(type).append("+xml\" title=\"").append(name).append("\" href=\"")
					.append(feed).append("\"></head><body><h1>").append(name).append("</h1>");
			for (int i = 0; i < articles.size(); i++)
				s.append("<p><a href=\"").append(i + 1).append(".html\">")
						.append(esc(articles.get(i).getAsJsonObject().get("title").getAsString())).append("</a></p>");
			send(ex, 200, "text/html; charset=UTF-8", s.append("</body></html>\n").toString().getBytes(UTF_8), modified);
		} else {
			send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(UTF_8), 0);
		}
	}

	/** The data file's entry of a site, or null. */
	private JsonObject entry(String site) {
		for (JsonElement e : data.getAsJsonArray("channels"))
			if (e.getAsJsonObject().get("site").getAsString().equals(site))
				return e.getAsJsonObject();
		return null;
	}

	/** An article's HTML: its picture (/img/site-n.png) and its text. */
	private String summary(String site, int i, JsonObject a) {
		return "<p><img src=\"" + base + "/img/" + site + "-" + (i + 1) + ".png\" width=\"256\" height=\"256\" alt=\"\"/></p><p>"
				+ esc(a.get("text").getAsString()) + "</p>";
	}

	private long time(JsonObject article) {
		return now - article.get("hoursAgo").getAsLong() * 3600 * 1000;
	}

	/** The colour of a site (its logo and article pictures) or of a category (its badge). */
	private String color(String name) {
		JsonObject c = entry(name);
		if (c != null)
			return c.get("color").getAsString();
		JsonElement color = data.getAsJsonObject("colors").get(name);
		return color != null ? color.getAsString() : "#7f8c8d";
	}

	/** A 256x256 PNG of one colour. */
	private static byte[] png(String color) throws IOException {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256 * 256; i++)
			img.setRGB(i % 256, i / 256, Integer.parseInt(color.substring(1), 16));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String date(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	private static String iso(long time) {
		return date("yyyy-MM-dd'T'HH:mm:ss'Z'", time);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body, long modified) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (modified > 0)
			ex.getResponseHeaders().set("Last-Modified", date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", modified));
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
