/*
 * Inflates every layout listed in LAYOUTS with the app theme and checks that each listed id finds
 * a view of the listed class. It then checks the root ids, the nesting depth and the drawer setup
 * that the code relies on beyond plain lookups. A second test builds LoginActivity and loads the
 * avatar drawable and two asset fonts that the code reads by hand. Failure messages name the
 * layout and view by their resource entry names, for example "feedcell/title is null".
 */
package com.dorrevia.ghanajournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout the code inflates holds the views it looks up, of the classes it casts them to;
 * the resources the code loads outside layouts exist in the form it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Android resource ids are never 0, so 0 can mark the root in the pairs without clashing with
     * any R.id value.
     */
    private static final int ROOT = 0;

    /**
     * Per layout: the layout, then pairs of a view id (ROOT: the inflated root itself) and the
     * class the code casts that view to.
     */
    private static final Object[][] LAYOUTS = {
        {R.layout.activity_main, R.id.drawer_layout, DrawerLayout.class, R.id.left_drawer, ListView.class,
            R.id.loadingErrorBox, RelativeLayout.class, R.id.retryUpdate, Button.class,
            R.id.loadingBoxMain, View.class, R.id.content_frame, FrameLayout.class},
        {R.layout.category_bagde, R.id.avatar_container, View.class, R.id.imageButtonAvatar, ImageView.class},
        {R.layout.activity_splashscreen, ROOT, View.class},
        {R.layout.category, ROOT, LinearLayout.class, R.id.list_layout, LinearLayout.class, R.id.list_mark, View.class,
            R.id.category_name, TextView.class, R.id.category_icon, ImageView.class},
        {R.layout.fragment_channelslist, R.id.loadingBox, View.class, R.id.emptyBox, View.class,
            R.id.page_marker, View.class, R.id.channels_list, ListView.class, R.id.adView, AdView.class},
        {R.layout.header_feedcell, R.id.headline_container, View.class, R.id.headline_left, View.class,
            R.id.headline_right, View.class, R.id.headline_image, ImageButton.class,
            R.id.headline_title, TextView.class, R.id.date, TextView.class, R.id.favIcon, ImageView.class,
            R.id.context, RelativeLayout.class, R.id.source_content, RelativeLayout.class, R.id.separator, View.class},
        {R.layout.footer_feedcell, ROOT, View.class},
        {R.layout.channel_row_container, R.id.feedContent, LinearLayout.class, R.id.feed_listview, RelativeLayout.class,
            R.id.loadingBox, RelativeLayout.class, R.id.section_separator, View.class, R.id.cat_Title, TextView.class,
            R.id.reload_btn, ImageButton.class, R.id.menu_btn, ImageButton.class, R.id.cat_tv, TextView.class,
            R.id.progressBarCat, ProgressBar.class},
        {R.layout.channel_view, ROOT, RelativeLayout.class, R.id.feed_listview, HorizontalListView.class,
            R.id.progressBar1, ProgressBar.class, R.id.textMsg, TextView.class},
        {R.layout.feedcell, R.id.title, TextView.class, R.id.title_long, TextView.class, R.id.date, TextView.class,
            R.id.feed_image, ImageButton.class, R.id.loading_spinner, ProgressBar.class,
            R.id.date_container, View.class, R.id.favIcon, ImageView.class},
        {R.layout.headline_cell, ROOT, RelativeLayout.class, R.id.headline_body, RelativeLayout.class,
            R.id.headline_title, TextView.class},
        {R.layout.emptyfeedcell, ROOT, RelativeLayout.class, R.id.empyMessageBox, RelativeLayout.class,
            R.id.textMsg, TextView.class},
        {R.layout.loadingfeedcell, ROOT, RelativeLayout.class, R.id.empyMessageBox, RelativeLayout.class},
        {R.layout.feedcat_separator, ROOT, RelativeLayout.class, R.id.cat_Title, TextView.class,
            R.id.reload_btn, ImageButton.class, R.id.menu_btn, ImageButton.class, R.id.cat_tv, TextView.class,
            R.id.progressBarCat, ProgressBar.class},
        {R.layout.home_separator, ROOT, RelativeLayout.class, R.id.cat_Title, TextView.class,
            R.id.reload_btn, ImageButton.class, R.id.menu_btn, ImageButton.class, R.id.cat_tv, TextView.class,
            R.id.progressBarCat, ProgressBar.class},
        {R.layout.fragment_pager_main, R.id.viewpager, ViewPager.class},
        {R.layout.sub_fragment_main, R.id.sub_fragment, FrameLayout.class},
        {R.layout.activity_simple_feed_selector, R.id.sub_fragment, FrameLayout.class},
        {R.layout.fragment_local_feed, R.id.group_list, ListView.class, R.id.loadingBox, RelativeLayout.class,
            R.id.progressBar1, ProgressBar.class, R.id.empty, TextView.class},
        {R.layout.fragment_other_feeds, R.id.group_list, ListView.class, R.id.loadingBox, RelativeLayout.class,
            R.id.progressBar1, ProgressBar.class, R.id.empty, TextView.class},
        {R.layout.fragment_simple_feed_selection, R.id.group_list, ListView.class,
            R.id.loadingBox, RelativeLayout.class, R.id.progressBar1, ProgressBar.class, R.id.empty, TextView.class},
        {R.layout.grouprow, R.id.group_title, TextView.class, R.id.icon, ImageView.class},
        {R.layout.simplegrouprow, R.id.name, TextView.class, R.id.desc, TextView.class, R.id.icon, ImageView.class,
            R.id.channelIcon, ImageView.class},
        {R.layout.fragment_save_feeds, R.id.saved_feeds_list, ListView.class, R.id.empty_text, TextView.class},
        {R.layout.feedrow, R.id.feed_title, TextView.class, R.id.feed_source, TextView.class,
            R.id.feed_pubdate, TextView.class, R.id.icon, ImageView.class, R.id.favIcon, ImageView.class},
        {R.layout.fragment_settings, R.id.buttonClear_cache, Button.class,
            R.id.toggleButtonUpdate_notication, ToggleButton.class, R.id.toggleButtonHideRead, ToggleButton.class,
            R.id.toggleButtonUpdateFeedList, ToggleButton.class, R.id.toggleButtonImageOnWifiOnly, ToggleButton.class,
            R.id.seekBarArticlesPerFeed, SeekBar.class, R.id.seekBarFeedUpdateRate, SeekBar.class,
            R.id.tvArticlesPerFeed, TextView.class, R.id.tvFeedUpdateRate, TextView.class},
        {R.layout.activity_login, R.id.content_login, View.class, R.id.content_after_login, View.class,
            R.id.progressBarSyncing, View.class, R.id.syncingBox, View.class, R.id.syncingText, TextView.class,
            R.id.login_text, TextView.class, R.id.login_text_title, TextView.class, R.id.btnGplus, Button.class,
            R.id.btnFb, Button.class, R.id.btnTwitter, Button.class, R.id.btnSignout, Button.class,
            R.id.btnSynch, Button.class},
        {R.layout.activity_channel_search, R.id.editTextUrl, EditText.class, R.id.spinnerCategories, Spinner.class,
            R.id.listViewNewFeeds, ListView.class, R.id.buttonFind, Button.class,
            R.id.progressBarNewFeed, ProgressBar.class},
        {R.layout.add_content, R.id.editTextUrl, EditText.class, R.id.spinnerCategories, Spinner.class,
            R.id.listViewNewFeeds, ListView.class, R.id.buttonAddContent, Button.class,
            R.id.progressBarNewFeed, ProgressBar.class},
        {R.layout.new_stream, R.id.title, TextView.class, R.id.new_feed_tag, ImageView.class},
        {R.layout.stream_selector, ROOT, View.class},
        {R.layout.stream_row, ROOT, CheckedTextView.class},
        {R.layout.stream_info, R.id.name, TextView.class, R.id.checkBox1, CheckBox.class, R.id.list_mark, View.class,
            R.id.feed_desc, TextView.class},
        {R.layout.activity_news_widget, R.id.listViewExp, ListView.class, R.id.btn_set_widget, Button.class},
        {R.layout.widget_channels_row, R.id.rb_Choice, RadioButton.class, R.id.channel_name, TextView.class},
        {R.layout.widget_layout, R.id.title, TextView.class, R.id.sync_previous, ImageView.class,
            R.id.sync_next, ImageView.class, R.id.config_button, ImageView.class,
            R.id.title_0, TextView.class, R.id.title_long_0, TextView.class, R.id.feed_image_0, ImageView.class,
            R.id.date_0, TextView.class, R.id.favIcon_0, ImageView.class,
            R.id.title_1, TextView.class, R.id.title_long_1, TextView.class, R.id.feed_image_1, ImageView.class,
            R.id.date_1, TextView.class, R.id.favIcon_1, ImageView.class,
            R.id.title_2, TextView.class, R.id.title_long_2, TextView.class, R.id.feed_image_2, ImageView.class,
            R.id.date_2, TextView.class, R.id.favIcon_2, ImageView.class},
    };

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() {
        // Layouts resolve theme attributes, so they are inflated in a context themed with AppTheme
        // rather than the bare application.
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (Object[] layout : LAYOUTS) {
            // Element 0 is the layout and the rest are id/class pairs, so the inner loop walks odd
            // indices in steps of 2: id at i, class at i + 1.
            int res = (Integer) layout[0];
            // The widget goes through RemoteViews, which refuses views a widget cannot show.
            View root = res == R.layout.widget_layout
                    ? new RemoteViews(ctx.getPackageName(), res).apply(ctx, new FrameLayout(ctx))
                    : inflater.inflate(res, null);
            for (int i = 1; i < layout.length; i += 2) {
                int id = (Integer) layout[i];
                // findViewById gives null for a missing id, and isInstance(null) is false, so a
                // missing view fails the same assert as a wrong class.
                View v = id == ROOT ? root : root.findViewById(id);
                // Builds the label, for example "footer_feedcell root" for a root entry or
                // "feedcell/date" for a child.
                String what = ctx.getResources().getResourceEntryName(res)
                        + (id == ROOT ? " root" : "/" + ctx.getResources().getResourceEntryName(id));
                assertTrue(what + " is " + v, ((Class<?>) layout[i + 1]).isInstance(v));
            }
        }

        // The ids the code needs as the layout's root (list header, returned or cast views).
        assertEquals(R.id.list_layout, inflater.inflate(R.layout.category, null).getId());
        assertEquals(R.id.headline_container, inflater.inflate(R.layout.header_feedcell, null).getId());
        assertEquals(R.id.headline_body, inflater.inflate(R.layout.headline_cell, null).getId());
        // Both the empty cell and the loading cell use the id empyMessageBox on their root.
        assertEquals(R.id.empyMessageBox, inflater.inflate(R.layout.emptyfeedcell, null).getId());
        assertEquals(R.id.empyMessageBox, inflater.inflate(R.layout.loadingfeedcell, null).getId());
        // ChannelListAdapter tags the row with its holder, ChannelsFragment tags feedContent with a name.
        View row = inflater.inflate(R.layout.channel_row_container, null);
        // They must be distinct views, so the holder tag on the row and the name tag on
        // feedContent do not overwrite each other.
        assertNotSame(row, row.findViewById(R.id.feedContent));
        // The cell's touch listener colours the third parent of the image and titles: the cell.
        View cell = inflater.inflate(R.layout.feedcell, null);
        for (int id : new int[] {R.id.feed_image, R.id.title, R.id.title_long}) {
            // Three getParent() steps from each of the three views must land on the cell, so
            // adding or removing a wrapper around them breaks this.
            assertSame(cell, cell.findViewById(id).getParent().getParent().getParent());
        }
        // closeDrawer and isDrawerOpen throw unless the list is the start drawer.
        DrawerLayout drawer = (DrawerLayout) inflater.inflate(R.layout.activity_main, null);
        // No exception here means left_drawer is the start drawer, and a freshly inflated drawer
        // reports it closed.
        assertFalse(drawer.isDrawerOpen(drawer.findViewById(R.id.left_drawer)));
    }

    /**
     * Checks what LoginActivity and the resources loaded outside layouts need from the app's
     * resource set.
     */
    @Test
    public void loginThemeAndHandLoadedResourcesWork() {
        // LoginActivity.onCreate dereferences its AppCompat action bar, which the app's theme
        // provides.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.getSupportActionBar());

        Context ctx = RuntimeEnvironment.getApplication();
        // ImageLoader.getRoundedShapeFromResource decodes the avatar with BitmapFactory, which
        // gives null (and the method an NPE) for anything but a bitmap file.
        TypedValue avatar = new TypedValue();
        // With resolveRefs true, getValue puts the drawable's file path in string, and that path
        // must end in .png.
        ctx.getResources().getValue(R.drawable.avatar, avatar, true);
        assertTrue(avatar.string.toString(), avatar.string.toString().endsWith(".png"));
        // Typeface.createFromAsset throws when the font is missing.
        assertNotNull(Typeface.createFromAsset(ctx.getAssets(), "fonts/MerriweatherSansLight.ttf"));
        // Same check for the bold weight.
        assertNotNull(Typeface.createFromAsset(ctx.getAssets(), "fonts/MerriweatherSansBold.ttf"));
    }
}
