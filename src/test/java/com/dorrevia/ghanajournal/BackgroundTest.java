/*
 * Drives the app's background work under Robolectric: the update alarm, the purge alarm, the news
 * widget and the widget's configuration screen. Each test seeds storage through Settings with
 * channels, article groups and image records, then takes the path Android would take. For the
 * alarms, it reads the scheduled alarm's PendingIntent, hands the saved Intent to the receiver,
 * and runs the service the receiver started. It then checks the stored articles, notifications,
 * broadcasts and widget views. Feed tests start BackendServer on port 0 and build channel URLs
 * from the base it returns. setUp and tearDown reset the test database and MainActivity's static
 * flag and instance, because statics outlive one test.
 */
package com.dorrevia.ghanajournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dorrevia.ghanajournal.dao.FeedDao;

import java.io.File;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	private static final String GH = "GH";
	private static final String ACCRA = "Accra Daily Post";
	/**
	 * Milliseconds in an hour: 60 × 60 × 1000 = 3,600,000. The purge test backdates by 30 × 24 of
	 * these, which is thirty days.
	 */
	private static final long HOUR = 60L * 60L * 1000L;
	private Application app;
	/**
	 * Rebuilt in each setUp on the Robolectric application, so every test reads the database that
	 * was just reset.
	 */
	private Settings settings;

	@Before
	public void setUp() throws Exception {
		// Reset before as well as after, so rows left by a test that failed midway cannot change
		// counts such as the 3 articles asserted below.
		TestDatabase.reset();
		app = RuntimeEnvironment.getApplication();
		settings = new Settings(app);
		// The tests expect a notification when this static flag is false and a broadcast to
		// MainActivity when it is true, so each test starts from false.
		MainActivity.isRunning = false;
	}

	/** Leaves no database or running app behind for the next test. */
	@After
	public void tearDown() throws Exception {
		TestDatabase.reset();
		MainActivity.isRunning = false;
		// The instance is static and would otherwise carry one test's activity into the next.
		MainActivity.instance = null;
	}

	/** Stores a channel last read an hour and a half (due) or ten minutes ago. */
	private void channel(String url, String name, boolean due) {
		// Stores the channel under country GH and category news. The CountryFeed built next
		// carries the same country, category, name and URL for setChannelLastUpdate.
		settings.pushChannel(GH, "news", name, "d", url, null, 0);
		CountryFeed c = new CountryFeed(GH, "news");
		c.setName(name);
		c.setUrl(url);
		// Backdated 90 minutes when due and 10 minutes otherwise. The update test expects only the
		// 90-minute channel to be fetched.
		settings.setChannelLastUpdate(c, new Date(System.currentTimeMillis() - (due ? 90 : 10) * 60L * 1000L));
	}

	/**
	 * Only title and link are set. The link comes from the title's hashCode, so the same title
	 * always gives the same link.
	 */
	private HashMap<String, String> article(String title) {
		HashMap<String, String> a = new HashMap<String, String>();
		a.put("title", title);
		a.put("link", "http://127.0.0.1/" + title.hashCode());
		return a;
	}

	/** The update alarm starts FeedUpdateService through MyAlarmReceiver; the service is then run. */
	private void fireUpdateAlarm() {
		// The shadow AlarmManager records this alarm instead of firing it, so the next line can
		// fetch it.
		Utils.startUpdateTimer(app, 60);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Unwraps the scheduled alarm's PendingIntent to its saved Intent and delivers it straight
		// to the receiver, as Android would when the alarm fires.
		new MyAlarmReceiver().onReceive(app, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		// Robolectric records a service start instead of running it, so the test takes the
		// recorded Intent and checks it targets FeedUpdateService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FeedUpdateService.class.getName(), started.getComponent().getClassName());
		// Runs the service's work synchronously on the test thread, so all its effects are in
		// place when this returns.
		Robolectric.setupService(FeedUpdateService.class).onHandleIntent(started);
	}

	/**
	 * The due channel is fetched and its group holds 3 articles, including the one stored
	 * beforehand. The channel read ten minutes ago stays empty. One notification is posted, and
	 * tapping it opens FeedActivity on that article.
	 */
	@Test
	public void updateAlarmStoresNewArticlesAndNotifiesOpeningFeedActivity() throws Exception {
		String base = BackendServer.start(0);
		channel(base + "/accradaily/rss.xml", ACCRA, true);
		channel(base + "/goldcoastwire/atom.xml", "Gold Coast Wire", false);
		ArrayList<HashMap<String, String>> known = new ArrayList<HashMap<String, String>>();
		known.add(article("Rain expected across the south this week"));
		settings.pushFeedGroup(GH, "news", ACCRA, known);

		fireUpdateAlarm();

		assertEquals(3, settings.getAllFeedGroup(GH, "news", ACCRA).size());
		// After the fetch the channel's last-update time is recent, so shouldUpdateChannel no
		// longer treats it as due.
		assertFalse(Utils.shouldUpdateChannel(settings.getChannelByName(GH, ACCRA).getLastUpdate()));
		// a channel read ten minutes ago is not due
		assertTrue(settings.getAllFeedGroup(GH, "news", "Gold Coast Wire").isEmpty());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		// The notification title is the channel name and the article title joined by " | ".
		assertEquals(ACCRA + " | Parliament approves new road budget", shadowOf(posted.get(0)).getContentTitle().toString());

		// The tap's Intent goes to a MainActivity that is built but not created, through
		// onNewIntent. It is expected to start FeedActivity with the channel name and the article
		// map as extras.
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).get();
		main.onNewIntent(tap);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(ACCRA, opened.getStringExtra("name"));
		assertEquals("Parliament approves new road budget",
				((HashMap<?, ?>) opened.getSerializableExtra("feed_entry")).get("title"));
	}

	/**
	 * With background refresh switched off through saveUpdateFeedList(false), the same alarm path
	 * must store nothing.
	 */
	@Test
	public void updateAlarmWithBackgroundRefreshOffStoresNothing() throws Exception {
		channel(BackendServer.start(0) + "/accradaily/rss.xml", ACCRA, true);
		settings.saveUpdateFeedList(false);

		fireUpdateAlarm();

		assertTrue(settings.getAllFeedGroup(GH, "news", ACCRA).isEmpty());
		// The last-update time is untouched, so the channel stays due for a later run.
		assertTrue(Utils.shouldUpdateChannel(settings.getChannelByName(GH, ACCRA).getLastUpdate()));
	}

	@Test
	public void updateWhileTheAppRunsTellsMainActivityInsteadOfNotifying() throws Exception {
		channel(BackendServer.start(0) + "/accradaily/rss.xml", ACCRA, true);
		// Simulates a running app: a built MainActivity as the static instance, with isRunning set
		// on the next line.
		MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
		MainActivity.isRunning = true;

		fireUpdateAlarm();

		assertEquals(3, settings.getAllFeedGroup(GH, "news", ACCRA).size());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// Instead of a notification, the first recorded broadcast targets
		// MainActivity.FeedUpdateReceiver and carries MSG_REFRESH_CHANNELS with the channel's name
		// and category.
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(MainActivity.FeedUpdateReceiver.class.getName(), sent.getComponent().getClassName());
		assertEquals(Messages.MSG_REFRESH_CHANNELS, sent.getIntExtra("MSG_ID", 0));
		assertEquals(ACCRA, sent.getStringExtra("name"));
		assertEquals("news", sent.getStringExtra("category"));
	}

	/**
	 * Seeds one article thirty days old and one current, plus two image files and their records,
	 * all with status 1. Only the old article and the old image file must go, and the old image's
	 * status must fall to 0.
	 */
	@Test
	public void purgeDeletesOldArticlesAndImagesAndClearCacheForgetsEveryImage() throws Exception {
		Feed old = new Feed(GH, "news", ACCRA);
		old.setTitle("Last month");
		// 30 × 24 × HOUR places this article thirty days before now.
		old.setCreated(new Date(System.currentTimeMillis() - 30 * 24 * HOUR));
		new FeedDao(app).insert(old);
		ArrayList<HashMap<String, String>> fresh = new ArrayList<HashMap<String, String>>();
		fresh.add(article("Today"));
		settings.pushFeedGroup(GH, "news", ACCRA, fresh);
		File[] folders = PurgeService.imageFolders(new ImageLoader(app));
		// Uses the last of the folders that PurgeService lists for ImageLoader, creating it when
		// absent.
		File folder = folders[folders.length - 1];
		folder.mkdirs();
		File oldImage = new File(folder, "old");
		File newImage = new File(folder, "new");
		assertTrue(oldImage.createNewFile() && newImage.createNewFile());
		// Only the file's modified time marks it as old; both records are added the same way
		// below.
		oldImage.setLastModified(System.currentTimeMillis() - 30 * 24 * HOUR);
		settings.addFeedImage("new", "http://127.0.0.1/new.png", 1);
		settings.addFeedImage("old", "http://127.0.0.1/old.png", 1);

		// Same alarm-to-receiver-to-service path as fireUpdateAlarm, here for the purge alarm and
		// PurgeService.
		Utils.startPurgeService(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		new PurgeAlarmReceiver().onReceive(app, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PurgeService.class.getName(), started.getComponent().getClassName());
		Robolectric.setupService(PurgeService.class).onHandleIntent(started);

		FeedArrayList<HashMap<String, String>> left = settings.getAllFeedGroup(GH, "news", ACCRA);
		assertEquals(1, left.size());
		assertEquals("Today", left.get(0).get("title"));
		assertFalse(oldImage.exists());
		assertTrue(newImage.exists());
		// the deleted image is forgotten, so the loader fetches it again; the kept one is not
		assertEquals(0, settings.getFeedImageStatus("old"));
		assertEquals(1, settings.getFeedImageStatus("new"));

		// purgeCache ignores age: the remaining image file is deleted and its status reset to 0.
		PurgeService.purgeCache(app);
		assertFalse(newImage.exists());
		assertEquals(0, settings.getFeedImageStatus("new"));
	}

	private String cellText(View widget, int cell) {
		// Looks up the long-title view of the given 4x2 row through WidgetUtils.WIDGETS_4x2 and
		// the TITLE_LONG key.
		return ((TextView) widget.findViewById(WidgetUtils.WIDGETS_4x2.get(cell).get(WidgetUtils.TITLE_LONG))).getText().toString();
	}

	/** Robolectric drops updates sent to a provider; this sends them to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves the provider to its widget ids and calls the per-id overload, so the shadow
			// records a view for each widget.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Six stories in the chosen channel and one elsewhere. Rows 0 and 2 show stories 1 and 3. Next
	 * moves the page by three, to stories 4 and 6, and previous returns to story 1.
	 */
	@Test
	@Config(shadows = ProviderUpdates.class)
	public void widgetShowsThreeArticlesOfTheChannelAndNextShowsTheFollowing() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 1; i <= 6; i++)
			list.add(article("Story " + i));
		settings.pushFeedGroup(GH, "news", ACCRA, list);
		ArrayList<HashMap<String, String>> other = new ArrayList<HashMap<String, String>>();
		other.add(article("Elsewhere"));
		settings.pushFeedGroup(GH, "news", "Gold Coast Wire", other);
		settings.setFeedWidgetChannel(ACCRA);

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget makes the provider update, which ProviderUpdates passes on to this id.
		int id = widgets.createWidget(NewsWidgetProvider.class, R.layout.widget_layout);
		// each update may replace the widget's view
		assertEquals(ACCRA, ((TextView) widgets.getViewFor(id).findViewById(R.id.title)).getText().toString());
		assertTrue(cellText(widgets.getViewFor(id), 0).startsWith("Story 1."));
		assertTrue(cellText(widgets.getViewFor(id), 2).startsWith("Story 3."));

		// The action Intent goes straight to the receiver. getViewFor is read again afterwards
		// because the update replaces the view.
		new NewsWidgetIntentReceiver().onReceive(app, new Intent(WidgetUtils.WIDGET_NEXT_ACTION));
		assertTrue(cellText(widgets.getViewFor(id), 0).startsWith("Story 4."));
		assertTrue(cellText(widgets.getViewFor(id), 2).startsWith("Story 6."));
		new NewsWidgetIntentReceiver().onReceive(app, new Intent(WidgetUtils.WIDGET_PREVIOUS_ACTION));
		assertTrue(cellText(widgets.getViewFor(id), 0).startsWith("Story 1."));
	}

	/**
	 * The Intent names widget id 7. Choosing the channel row must store that channel, clear the
	 * category and reset the 4x2 offset from 6 to 0. The set button must then finish with
	 * RESULT_OK and the same id.
	 */
	@Test
	public void configurationStoresTheChosenChannel() {
		settings.pushChannel(GH, "news", ACCRA, "d", "http://127.0.0.1/accradaily/rss.xml", null, 0);
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		list.add(article("Story 1"));
		settings.pushFeedGroup(GH, "news", ACCRA, list);
		settings.setFeedWidgetCategory("news");
		settings.setFeedWidgetOffset4x2(6);
		Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		NewsWidgetActivity activity = Robolectric.buildActivity(NewsWidgetActivity.class, configure).setup().get();

		// rows: the category "news", then its channel
		ListView rows = (ListView) activity.findViewById(R.id.listViewExp);
		// getView builds row 1, the channel row, so that performItemClick has a view to pass with
		// position and id 1.
		View row = rows.getAdapter().getView(1, null, rows);
		rows.performItemClick(row, 1, 1);
		assertEquals(ACCRA, settings.getFeedWidgetChannel());
		assertNull(settings.getFeedWidgetCategory());
		assertEquals(0, settings.getFeedWidgetOffset4x2());

		activity.findViewById(R.id.btn_set_widget).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
}
