/*
 * Builds and updates the views of a news feed board. Channel records from Settings become map
 * rows, and section separators, loading and empty boxes and progress bars are created or filled
 * in. Those views are later shown or hidden by looking them up through tags derived from the
 * channel label, such as its SHA-1 or CRC plus a suffix, so the tags set at creation and the tags
 * searched for must stay in step. Inner adapters draw article rows with PrettyTime dates and
 * images from an ImageLoader, and two touch listeners share one highlighted-cell field. An
 * add-content dialog reads a page head on a background task, lists the feed links Jsoup finds and
 * stores the chosen one as a new channel.
 */
package com.dorrevia.ghanajournal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.devsmart.android.ui.HorizontalListView;
import com.ocpsoft.pretty.time.PrettyTime;
import com.sun.syndication.io.impl.DateParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Each instance owns its own Settings, FeedManager, ImageLoader and fonts. The inner adapters are
 * non-static, so they reach this state through the enclosing instance: ChannelsListAdapter and
 * FeedListAdapter attach its otB listener and use its tf font, and FeedListAdapter also reuses its
 * imageLoader. Only lastHeadlineFeed is shared across instances.
 */
public class FeedBoardUtils {

    private static final String TAG = FeedBoardUtils.class.getName();
    /**
     * Static, so every instance sees it: it holds the link last returned by getHeadlineFeed, which
     * passes over that link on the next pick so the same headline does not come up twice in a row.
     */
    static String lastHeadlineFeed = "";
    /**
     * These hold the listeners built by the two init methods. otB stays null until
     * initImageButtonOntouchListener runs, and the row adapters attach whatever value it holds
     * when a row is drawn.
     */
    View.OnTouchListener otB;
    View.OnTouchListener otL;
    /**
     * The row most recently chosen by getHeadlineFeed, including the "image" key that method adds
     * to it.
     */
    HashMap<String, String> headlineFeed;
    /**
     * The cell container currently tinted as pressed. Both touch listeners reset it to the idle
     * grey before and after a touch, so at most one cell stays highlighted at a time.
     */
    private View pressedView = null;
    private Context mContext;
    private Settings mSettings;
    private FeedManager mFeedManager;
    public ImageLoader imageLoader;
    Typeface tf;
    Typeface tfBold;

    /**
     * Both fonts are loaded from the app assets once here and reused by every view this class
     * builds. Typeface.createFromAsset throws a RuntimeException when an asset is missing, so a
     * bad font path fails at construction. The ImageLoader gets the application context, not ctxt
     * itself.
     */
    public FeedBoardUtils(Context ctxt) {
        mContext = ctxt;
        mSettings = new Settings(ctxt);
        mFeedManager = new FeedManager(ctxt);
        imageLoader = new ImageLoader(ctxt.getApplicationContext(), R.drawable.feed);
        tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansLight.ttf");
        tfBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansBold.ttf");
    }

    /**
     * Both calls do nothing while imageLoader is null. They pause and restart the loader's
     * background thread without replacing the loader.
     */
    public void stopImageLoading() {
        if (imageLoader != null) imageLoader.stopLoaderThread();

    }

    public void resumeImageLoading() {
        if (imageLoader != null) imageLoader.resumeLoaderThread();
    }

    /**
     * Flattens the stored channels of the country code into string maps. It passes a null category
     * and a limit of 0 to Settings, so no category filter is given. Each map holds name, category,
     * code, url, logo, hash and the position as text, so position 3 becomes "3". A channel with a
     * null position makes toString throw NullPointerException.
     */
    public ArrayList<HashMap<String, String>> updateAllFeed(String code) {

        ArrayList<HashMap<String, String>> feed_cat = new ArrayList<HashMap<String, String>>();

        List<CountryFeed> code_feeds = mSettings.getCountryFeedSorted(code, null, 0);
        for (CountryFeed acf : code_feeds) {
            HashMap<String, String> new_entry = new HashMap<String, String>();
            String name = acf.getName();
            String url = acf.getUrl();
            String category = acf.getCategory();
            String f_code = acf.getCode();
            String logo = acf.getLogo();
            String hash = acf.getHash();
            Integer position = acf.getPosition();
            new_entry.put("name", name);
            new_entry.put("category", category);
            new_entry.put("code", f_code);
            new_entry.put("url", url);
            new_entry.put("logo", logo);
            new_entry.put("hash", hash);
            new_entry.put("position", position.toString());
            feed_cat.add(new_entry);
        }
        return feed_cat;
    }


    /**
     * Walks the active categories in the order Settings returns them and appends the channels of
     * each, passing the streams-per-feed setting as the limit. The result is therefore grouped by
     * category: with categories A and B, all of A's channels come first, then B's. Values are
     * Objects, which keeps lastUpdate as a Date rather than text.
     */
    public ArrayList<HashMap<String, Object>> getHomeBoardFeed(String code) {

        int max_feed_per_cat = mSettings.getStreamPerFeed();
        ArrayList<HashMap<String, String>> code_feeds = new ArrayList<HashMap<String, String>>();
        HashMap<String, Object> new_entry = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> feed_cat = new ArrayList<HashMap<String, Object>>();

        ArrayList<String> active_categorry = mSettings.getCountryActiveCategories(code);

        int cat_size = active_categorry.size();
        for (int i = 0; i < cat_size; i++) {
            String cat = active_categorry.get(i);
            List<CountryFeed> code_feeds2 = mSettings.getCountryFeedSorted(code, cat, max_feed_per_cat);


            for (CountryFeed acf : code_feeds2) {
                new_entry = new HashMap<String, Object>();
                String name = acf.getName();
                String url = acf.getUrl();
                String category = acf.getCategory();
                String f_code = acf.getCode();
                String logo = acf.getLogo();
                String hash = acf.getHash();
                Date last_update = acf.lastUpdate;
                Integer position = acf.getPosition();
                new_entry.put("name", name);
                new_entry.put("category", category);
                new_entry.put("code", f_code);
                new_entry.put("url", url);
                new_entry.put("logo", logo);
                new_entry.put("hash", hash);
                new_entry.put("position", position.toString());
                new_entry.put("lastUpdate", last_update);
                feed_cat.add(new_entry);
            }

        }
        return feed_cat;
    }

    /**
     * The same lookup restricted to one category, with limit 0 and fewer keys: url, category,
     * name, hash and the Date from getLastUpdate. A category with no channels yields an empty
     * list, not null.
     */
    public ArrayList<HashMap<String, Object>> getFeedChannels(String code, String cat) {
        HashMap<String, Object> new_entry = null;
        ArrayList<HashMap<String, Object>> feed_cat = new ArrayList<HashMap<String, Object>>();
        List<CountryFeed> code_feeds = mSettings.getCountryFeedSorted(code, cat, 0);
        for (CountryFeed acf : code_feeds) {
            new_entry = new HashMap<String, Object>();
            new_entry.put("url", acf.getUrl());
            new_entry.put("category", acf.getCategory());
            new_entry.put("name", acf.getName());
            new_entry.put("hash", acf.getHash());
            new_entry.put("lastUpdate", acf.getLastUpdate());
            feed_cat.add(new_entry);
        }
        return feed_cat;
    }

    /**
     * Single-channel lookup by name, returning null when Settings finds no match. The URL is
     * stored under "feedUrl" here, not under "url" as in the list variants, so callers must read
     * that key.
     */
    public HashMap<String, String> getFeedChannels(String code, String cat, String name) {
        HashMap<String, String> new_entry = null;
        CountryFeed acf = mSettings.getCountryFeedSorted(code, cat, name);
        if (acf == null) {
            return new_entry;
        } else {
            new_entry = new HashMap<String, String>();
            new_entry.put("name", acf.getName());
            new_entry.put("category", acf.getCategory());
            new_entry.put("feedUrl", acf.getUrl());
            new_entry.put("hash", acf.getHash());
        }
        return new_entry;
    }

    /**
     * Builds a white, bold, single-line section title sized 240 by 30 dp and aligned to the
     * parent's left edge, with a black shadow. Its id comes from Utils.getCRC of the label with
     * "label" appended, cast down to int.
     */
    TextView getRelLabelTextView(String label) {

        // applyDimension converts dp to pixels for this screen. At density 2.0, 240 dp becomes 480
        // px and 30 dp becomes 60 px, and the int cast drops any fraction.
        int tv_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, mContext.getResources().getDisplayMetrics());
        int tv_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());

        TextView labelText = new TextView(mContext);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(tv_width, tv_height);
        // -1 is RelativeLayout.TRUE, the value addRule takes for rules that name no anchor view.
        layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        layout.setMargins(0, 0, 0, 0);
        labelText.setLayoutParams(layout);
        labelText.setText("  " + label);
        labelText.setId((int) Utils.getCRC(label + "label"));
        // setMaxWidth takes raw pixels, so this 230 does not scale with screen density the way the
        // dp sizes above do.
        labelText.setMaxWidth(230);
        labelText.setTypeface(tfBold);
        labelText.setSingleLine();
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelText.setTextColor(Color.parseColor("#FFFFFF"));
        labelText.setGravity(Gravity.CENTER_VERTICAL);
        labelText.setShadowLayer(1.7f, 0, 0, Color.BLACK);
        return labelText;
    }

    /**
     * Small spinner placed to the left of leftToview. That view must be non-null and carry an id,
     * because getId is read unconditionally. The tag is the SHA-1 of the label plus
     * "_progressBar", the same key that hideSectionProgressBar and showSectionProgressBar search
     * for.
     */
    ProgressBar getFeedSectionProgressBar(String label, View leftToview) {

        int pb_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics());
        int pb_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(pb_width, pb_height);
        layout.addRule(RelativeLayout.LEFT_OF, leftToview.getId());
        layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        layout.setMargins(2, 2, 2, 2);
        ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
        progressBar.setTag(Utils.getSHA1(label) + "_progressBar");
        progressBar.setLayoutParams(layout);
        return progressBar;
    }

    /**
     * 28 dp refresh button pinned to the parent's right edge and centred vertically. It is tagged
     * with the plain label, which a click listener can read back through getTag to learn the
     * section.
     */
    ImageButton getFeedSectionSearchButton(String label, View leftToview) {

        int pb_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, mContext.getResources().getDisplayMetrics());
        int pb_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, mContext.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(pb_width, pb_height);
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        layout.setMargins(2, 2, 2, 2);
        ImageButton b = new ImageButton(mContext);
        b.setBackgroundResource(R.drawable.refresh);
        b.setTag(label);
        b.setLayoutParams(layout);
        return b;
    }

    /**
     * Same spinner as getFeedSectionProgressBar, except that leftToview may be null. In that case
     * only the vertical centring rule applies.
     */
    ProgressBar getHomeFeedSectionProgressBar(String label, String category, View leftToview) {
        int pb_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics());
        int pb_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mContext.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(pb_width, pb_height);
        if (leftToview != null) {
            layout.addRule(RelativeLayout.LEFT_OF, leftToview.getId());
        }
        layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        layout.setMargins(2, 2, 2, 2);


        ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
        progressBar.setTag(Utils.getSHA1(label) + "_progressBar");
        progressBar.setLayoutParams(layout);
        return progressBar;
    }


    /**
     * Linear search that returns the first channel whose "name" equals feedName. It returns null
     * when either argument is null or nothing matches. Every channel map must hold a "name" value,
     * because equals is called on it directly.
     */
    public HashMap<String, Object> findChannelOnboard(ArrayList<HashMap<String, Object>> boardChannels,
                                                      final String feedName) {

        if (feedName != null && boardChannels != null) {
            for (HashMap<String, Object> channel : boardChannels) {
                if (channel.get("name").equals(feedName)) {
                    return channel;
                }
            }
        }

        return null;
    }

    /**
     * Adds a channel only when no channel of that name is already on the board, and inserts it at
     * index 0 so it becomes the first entry. Returns true only when it added one. The feed list is
     * stored by reference, so later changes to that list show up on the board.
     */
    public boolean prependToChannelOnBoard(ArrayList<HashMap<String, Object>> boardChannels,
                                           String feedName, String category, List<HashMap<String, String>> feed) {
        boolean result = false;
        if (findChannelOnboard(boardChannels, feedName) == null) {
            Log.d(TAG, "prependToChannelOnBoard : feedName " + feedName + " category: " + category);
            HashMap<String, Object> new_feed = new HashMap<String, Object>();
            new_feed.put("name", feedName);
            new_feed.put("category", category);
            new_feed.put("feeds", feed);
            boardChannels.add(0, new_feed);
            result = true;
        }
        return result;
    }

    /**
     * Reports true for a null or empty board, for an unknown name, and for a channel whose feeds
     * list is null or has no items. The "feeds" value must be a FeedArrayList here, because any
     * other list type throws ClassCastException.
     */
    public boolean isCategoryOnBoardEmpty(ArrayList<HashMap<String, Object>> boardChannels,
                                          String feedName) {
        boolean empty = true;
        if (boardChannels == null || boardChannels.isEmpty()) {
            return empty;
        }

        HashMap<String, Object> channel = findChannelOnboard(boardChannels, feedName);
        if (channel != null) {
            FeedArrayList<HashMap<String, String>> feed_for_name = (FeedArrayList<HashMap<String, String>>) channel.get("feeds");
            if (feed_for_name != null && feed_for_name.size() > 0) {
                empty = false;
            }
        }
        return empty;
    }


    public void markFeedAsRead(ArrayList<HashMap<String, Object>> boardChannels,
                               String feedName, int position) {

        HashMap<String, Object> channel = findChannelOnboard(boardChannels, feedName);
        if (channel != null) {
            ArrayList<HashMap<String, String>> feed_for_name = null;
            // The stored list may be a FeedArrayList or a plain ArrayList. The narrower cast is
            // tried first, and a ClassCastException switches to the general one.
            try {
                feed_for_name = (FeedArrayList<HashMap<String, String>>) channel.get("feeds");
            } catch (ClassCastException e) {
                feed_for_name = (ArrayList<HashMap<String, String>>) channel.get("feeds");
            }
            if (feed_for_name != null && feed_for_name.size() > position) {
                try {
                    String s = feed_for_name.get(position).get("readed");
                } catch (IndexOutOfBoundsException e) {

                }
            }
        }
    }

    /**
     * Finds the counter view by the SHA-1 of tag plus "_counter", the key the separator builders
     * assign. A category key found in Config.CATEGORY_STRING_RESOURCES is replaced by its
     * localized string, and any other key is shown as given. Nothing happens when root is null or
     * no view carries the tag.
     */
    void setFeedSectionFeedCounter(View root, String tag, String category, int count) {
        if (root != null) {
            String inner_tag = Utils.getSHA1(tag) + "_counter";
            TextView tv = (TextView) root.findViewWithTag(inner_tag);
            if (tv != null) {

                if (Config.CATEGORY_STRING_RESOURCES.containsKey(category)) {
                    int res_id = Config.CATEGORY_STRING_RESOURCES.get(category);
                    category = mContext.getString(res_id);
                }
                tv.setText(category + " | " + count);
                tv.setText(category);
            }
        }
    }

    /**
     * -2 is LayoutParams.WRAP_CONTENT for both sizes. The counter starts blank and is tagged with
     * the SHA-1 of the label plus "_counter", so setFeedSectionFeedCounter can fill it in later.
     */
    TextView getFeedSectionFeedCounter(String label, int count) {

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        layout.setMargins(2, 2, 2, 2);
        TextView counter_tv = new TextView(mContext);
        counter_tv.setId((int) Utils.getCRC(label + "count"));
        counter_tv.setText(count + "");
        counter_tv.setText("");
        counter_tv.setTextColor(Color.parseColor("#9a9a9a"));
        counter_tv.setTag(Utils.getSHA1(label) + "_counter");

        counter_tv.setTypeface(tf);
        counter_tv.setSingleLine();
        counter_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        counter_tv.setShadowLayer(1.7f, 0, 0, Color.BLACK);
        counter_tv.setLayoutParams(layout);
        return counter_tv;
    }

    /**
     * Home-board variant. It sits to the left of leftToview when one is given, and it shows the
     * localized category name at once instead of a blank counter. It uses the same "_counter" tag
     * scheme.
     */
    TextView getHomeFeedSectionWithCounter(String label, String category, int count, View leftToview) {

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(-2, -2);
        layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        if (leftToview != null) {
            layout.addRule(RelativeLayout.LEFT_OF, leftToview.getId());
        }
        layout.setMargins(4, 2, 2, 4);

        TextView counter_tv = new TextView(mContext);
        counter_tv.setId((int) Utils.getCRC(label + "count"));
        if (Config.CATEGORY_STRING_RESOURCES.containsKey(category)) {
            int res_id = Config.CATEGORY_STRING_RESOURCES.get(category);
            category = mContext.getString(res_id);
        }
        counter_tv.setText(category);
        counter_tv.setTextColor(Color.parseColor("#fdfdfd"));
        counter_tv.setTag(Utils.getSHA1(label) + "_counter");

        counter_tv.setTypeface(tf);
        counter_tv.setSingleLine();
        counter_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        counter_tv.setShadowLayer(1.7f, 0, 0, Color.BLACK);
        counter_tv.setLayoutParams(layout);
        return counter_tv;
    }


    /**
     * The size is a fixed 32 by 32 pixels, not dp. setFavIconOnView searches for the tag from
     * Utils.getFaviconTagFromName(label), while the id comes from the label joined with
     * Config.FAVICON_NAME.
     */
    ImageView getHomeFeedSectionFaviconView(String label) {

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(32, 32);
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        layout.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        layout.setMargins(2, 2, 2, 2);
        String tag = label + Config.FAVICON_NAME;
        ImageView favicon_iv = new ImageView(mContext);
        favicon_iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        favicon_iv.setId(Utils.getFaviconIdFromName(tag));
        favicon_iv.setTag(Utils.getFaviconTagFromName(label));

        favicon_iv.setLayoutParams(layout);
        return favicon_iv;
    }

    /**
     * Finds the favicon view through the same label-derived tag and asks the shared loader to
     * fetch the favicon for url. When no view under rootView carries that tag, nothing is loaded.
     */
    public void setFavIconOnView(View rootView, String label, String url) {

        String tag = Utils.getFaviconTagFromName(label);

        ImageView favicon_iv = (ImageView) rootView.findViewWithTag(tag);
        if (favicon_iv != null) {
            imageLoader.DisplayFavicon(Utils.getFaviconUrl(url), favicon_iv, tag);
        }


    }

    /**
     * Same as setFavIconOnView, but for a view the caller already holds, so no tag search takes
     * place.
     */
    public void setFavIconOnCell(ImageView favicon_iv, String label, String url) {
        String tag = Utils.getFaviconTagFromName(label);
        if (favicon_iv != null) {
            imageLoader.DisplayFavicon(Utils.getFaviconUrl(url), favicon_iv, tag);
        }
    }


    /**
     * Fills in a separator that already exists under root instead of inflating one. The reload and
     * menu buttons carry the plain label as their tag, and the counter and spinner carry
     * SHA-1-based tags. The separator itself is tagged label plus "_section_separator", which lets
     * the toggle, hide and show helpers find it. A null listener leaves a button's existing
     * listener in place. Returns null when root is null or has no section_separator.
     */
    View setMixedSeparatorLayout(View root, String label, int nbOfFeed, View.OnClickListener updateButtonListener, View.OnClickListener menuButtonListener) {
        View sep_layout = null;
        if (root == null) return sep_layout;

        sep_layout = root.findViewById(R.id.section_separator);

        if (sep_layout != null) {
            TextView labelTV = (TextView) sep_layout.findViewById(R.id.cat_Title);
            if (labelTV != null) {
                labelTV.setText("  " + label);
                labelTV.setTypeface(tfBold);
                labelTV.setSingleLine();
                labelTV.setTag(Utils.getCRC(label + "label"));
            }

            ImageButton searchButton = (ImageButton) sep_layout.findViewById(R.id.reload_btn);
            if (searchButton != null) {
                searchButton.setTag(label);
                if (updateButtonListener != null) {
                    searchButton.setOnClickListener(updateButtonListener);
                }
            }

            ImageButton menuButton = (ImageButton) sep_layout.findViewById(R.id.menu_btn);
            if (menuButton != null) {
                menuButton.setTag(label);
                if (menuButtonListener != null) {
                    menuButton.setOnClickListener(menuButtonListener);
                }
            }

            TextView counter = (TextView) sep_layout.findViewById(R.id.cat_tv);
            if (counter != null) {
                counter.setTag(Utils.getSHA1(label) + "_counter");
                counter.setTypeface(tf);
                counter.setText("");
            }
            ProgressBar progressB = (ProgressBar) sep_layout.findViewById(R.id.progressBarCat);
            if (progressB != null) {
                // The spinner starts hidden. showSectionProgressBar later makes it visible through
                // the tag set on the next line.
                progressB.setVisibility(View.GONE);
                progressB.setTag(Utils.getSHA1(label) + "_progressBar");
            }

            sep_layout.setTag(label + "_section_separator");

        }
        return sep_layout;
    }


    /**
     * Inflates a fresh feedcat_separator and wires it the same way as setMixedSeparatorLayout. The
     * difference is that the separator view itself gets no "_section_separator" tag, so the
     * toggle, hide and show helpers cannot find it by label.
     */
    RelativeLayout getMixedSeparatorLayout(String label, int nbOfFeed, View.OnClickListener updateButtonListener, View.OnClickListener menuButtonListener) {
        RelativeLayout sep_layout = null;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the layout parameters declared on the XML root element.
        // The cast assumes that root element is a RelativeLayout.
        sep_layout = (RelativeLayout) inflater.inflate(R.layout.feedcat_separator, null);

        if (sep_layout != null) {

            TextView labelTV = (TextView) sep_layout.findViewById(R.id.cat_Title);
            if (labelTV != null) {
                labelTV.setText("  " + label);
                labelTV.setTypeface(tfBold);
                labelTV.setSingleLine();
                labelTV.setTag(Utils.getCRC(label + "label"));
            }

            ImageButton searchButton = (ImageButton) sep_layout.findViewById(R.id.reload_btn);
            if (searchButton != null) {
                searchButton.setTag(label);
                if (updateButtonListener != null) {
                    searchButton.setOnClickListener(updateButtonListener);
                }
            }

            ImageButton menuButton = (ImageButton) sep_layout.findViewById(R.id.menu_btn);
            if (menuButton != null) {
                menuButton.setTag(label);
                if (menuButtonListener != null) {
                    menuButton.setOnClickListener(menuButtonListener);
                }
            }

            TextView counter = (TextView) sep_layout.findViewById(R.id.cat_tv);
            if (counter != null) {
                counter.setTag(Utils.getSHA1(label) + "_counter");
                counter.setTypeface(tf);
                counter.setText("");
            }
            ProgressBar progressB = (ProgressBar) sep_layout.findViewById(R.id.progressBarCat);
            if (progressB != null) {
                progressB.setVisibility(View.GONE);
                progressB.setTag(Utils.getSHA1(label) + "_progressBar");
            }

        }
        return sep_layout;
    }

    /**
     * Flips the separator between GONE and VISIBLE. An INVISIBLE separator counts as not GONE, so
     * it becomes GONE. The view is found by the tag that the separator setters assign.
     */
    void toggleSectionSeparator(View root, String label) {
        if (root == null) return;

        View sep_layout = root.findViewWithTag(label + "_section_separator");
        if (sep_layout != null) {
            if (sep_layout.getVisibility() == View.GONE) {
                sep_layout.setVisibility(View.VISIBLE);
            } else {
                sep_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike toggleSectionSeparator, this and showSectionSeparator set a fixed state, so calling
     * either twice changes nothing more. Nothing happens when no view carries the tag.
     */
    void hideSectionSeparator(View root, String label) {
        if (root == null) return;

        View sep_layout = root.findViewWithTag(label + "_section_separator");
        if (sep_layout != null) {
            sep_layout.setVisibility(View.GONE);
        }
    }

    void showSectionSeparator(View root, String label) {
        if (root == null) return;

        View sep_layout = root.findViewWithTag(label + "_section_separator");
        if (sep_layout != null) {
            sep_layout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Home-board version of setMixedSeparatorLayout. It colours the separator with the category's
     * colour from Settings, falling back to grey, and writes the localized category into the
     * counter. Color.parseColor throws IllegalArgumentException for a stored colour string it
     * cannot parse.
     */
    View setHomeMixedSeparatorLayout(View root, String label, String category, int nbOfFeed, View.OnClickListener upateButtonListener, View.OnClickListener menuButtonListener) {
        View sep_layout = null;
        if (root == null) return sep_layout;

        String bg_color = mSettings.getCatColor(category);
        if (bg_color == null) {
            bg_color = "#747474";
        }

        sep_layout = root.findViewById(R.id.section_separator);
        if (sep_layout != null) {

            sep_layout.setBackgroundColor(Color.parseColor(bg_color));

            TextView labelTV = (TextView) sep_layout.findViewById(R.id.cat_Title);
            if (labelTV != null) {
                labelTV.setText("  " + label);
                labelTV.setTypeface(tfBold);
                labelTV.setSingleLine();
                labelTV.setTag(Utils.getCRC(label + "label"));
            }

            ImageButton searchButton = (ImageButton) sep_layout.findViewById(R.id.reload_btn);
            if (searchButton != null) {
                searchButton.setTag(label);
                if (upateButtonListener != null) {
                    searchButton.setOnClickListener(upateButtonListener);
                }
            }

            ImageButton menuButton = (ImageButton) sep_layout.findViewById(R.id.menu_btn);
            if (menuButton != null) {
                menuButton.setTag(label);
                if (menuButtonListener != null) {
                    menuButton.setOnClickListener(menuButtonListener);
                }
            }

            TextView counter = (TextView) sep_layout.findViewById(R.id.cat_tv);
            if (counter != null) {
                counter.setTag(Utils.getSHA1(label) + "_counter");
                counter.setTypeface(tf);
                if (Config.CATEGORY_STRING_RESOURCES.containsKey(category)) {
                    int res_id = Config.CATEGORY_STRING_RESOURCES.get(category);
                    category = mContext.getString(res_id);
                }
                counter.setText(category);
            }
            ProgressBar progressB = (ProgressBar) sep_layout.findViewById(R.id.progressBarCat);
            if (progressB != null) {
                progressB.setVisibility(View.GONE);
                progressB.setTag(Utils.getSHA1(label) + "_progressBar");
            }

            sep_layout.setTag(label + "_section_separator");

        }
        return sep_layout;
    }

    /**
     * Channels-screen version. It uses a fixed grey background and a blank counter, with the same
     * tags and listener wiring as the other separator setters, so the show and hide helpers work
     * on it too.
     */
    View setChannelsSeparatorLayout(View root, String label, String category, int nbOfFeed, View.OnClickListener upateButtonListener, View.OnClickListener menuButtonListener) {
        View sep_layout = null;
        if (root == null) return sep_layout;

        String bg_color = "#7e7e7e";
        sep_layout = root.findViewById(R.id.section_separator);
        if (sep_layout != null) {

            sep_layout.setBackgroundColor(Color.parseColor(bg_color));

            TextView labelTV = (TextView) sep_layout.findViewById(R.id.cat_Title);
            if (labelTV != null) {
                labelTV.setText("  " + label);
                labelTV.setTypeface(tfBold);
                labelTV.setSingleLine();
                labelTV.setTag(Utils.getCRC(label + "label"));
            }

            ImageButton searchButton = (ImageButton) sep_layout.findViewById(R.id.reload_btn);
            if (searchButton != null) {
                searchButton.setTag(label);
                if (upateButtonListener != null) {
                    searchButton.setOnClickListener(upateButtonListener);
                }
            }

            ImageButton menuButton = (ImageButton) sep_layout.findViewById(R.id.menu_btn);
            if (menuButton != null) {
                menuButton.setTag(label);
                if (menuButtonListener != null) {
                    menuButton.setOnClickListener(menuButtonListener);
                }
            }

            TextView counter = (TextView) sep_layout.findViewById(R.id.cat_tv);
            if (counter != null) {
                counter.setTag(Utils.getSHA1(label) + "_counter");
                counter.setTypeface(tf);
                counter.setText("");
            }
            ProgressBar progressB = (ProgressBar) sep_layout.findViewById(R.id.progressBarCat);
            if (progressB != null) {
                progressB.setVisibility(View.GONE);
                progressB.setTag(Utils.getSHA1(label) + "_progressBar");
            }

            sep_layout.setTag(label + "_section_separator");

        }
        return sep_layout;
    }

    /**
     * Without a category, or without a colour for it, the background is grey.
     */
    RelativeLayout getHomeMixedSeparatorLayout(String label, String category, int nbOfFeed, View.OnClickListener upateButtonListener, View.OnClickListener menuButtonListener) {
        // A null category skips the Settings lookup entirely. The counter shows category
        // unchanged, without the localization setHomeMixedSeparatorLayout applies, and a null
        // category leaves it empty because TextView treats null text as empty. As with
        // getMixedSeparatorLayout, the separator itself gets no lookup tag.
        RelativeLayout sep_layout = null;

        String bg_color = "#747474";
        if (category != null) {
            bg_color = mSettings.getCatColor(category);
        }
        if (bg_color == null) {
            bg_color = "#747474";
        }
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sep_layout = (RelativeLayout) inflater.inflate(R.layout.home_separator, null);

        if (sep_layout != null) {

            sep_layout.setBackgroundColor(Color.parseColor(bg_color));

            TextView labelTV = (TextView) sep_layout.findViewById(R.id.cat_Title);
            if (labelTV != null) {
                labelTV.setText("  " + label);
                labelTV.setTypeface(tfBold);
                labelTV.setSingleLine();
                labelTV.setTag(Utils.getCRC(label + "label"));
            }

            ImageButton searchButton = (ImageButton) sep_layout.findViewById(R.id.reload_btn);
            if (searchButton != null) {
                searchButton.setTag(label);
                if (upateButtonListener != null) {
                    searchButton.setOnClickListener(upateButtonListener);
                }
            }

            ImageButton menuButton = (ImageButton) sep_layout.findViewById(R.id.menu_btn);
            if (menuButton != null) {
                menuButton.setTag(label);
                if (menuButtonListener != null) {
                    menuButton.setOnClickListener(menuButtonListener);
                }
            }

            TextView counter = (TextView) sep_layout.findViewById(R.id.cat_tv);
            if (counter != null) {
                counter.setTag(Utils.getSHA1(label) + "_counter");
                counter.setTypeface(tf);

                counter.setText(category);


            }
            ProgressBar progressB = (ProgressBar) sep_layout.findViewById(R.id.progressBarCat);
            if (progressB != null) {
                progressB.setVisibility(View.GONE);
                progressB.setTag(Utils.getSHA1(label) + "_progressBar");
            }

        }
        return sep_layout;
    }

    /**
     * Hides the list, the section spinner and the empty box, then hides root itself. Showing root
     * again later therefore still leaves those parts hidden until each one is shown. A null name
     * or root returns before anything changes.
     */
    void removeFeedListViewFromBoard(View root, String feedName) {
        if (feedName == null) {
            return;
        }
        View container_layout = root;
        if (container_layout == null) {
            return;
        }

        hideFeedList(root, feedName);
        hideSectionProgressBar(root, feedName);
        hideFeedListEmptyView(root, feedName);
        root.setVisibility(View.GONE);
    }

    /**
     * The list is found by "data_view_" plus the raw name, not a hash, and that view must be a
     * HorizontalListView or the cast throws.
     */
    public void hideFeedList(View root, String feedName) {
        View container_layout = root;
        if (container_layout == null || feedName == null) {
            return;
        }
        HorizontalListView listview = (HorizontalListView) container_layout.findViewWithTag("data_view_" + feedName);
        if (listview != null) {
            listview.setVisibility(View.GONE);
        }
    }

    public void showFeedList(View root, String feedName) {
        View container_layout = root;
        if (container_layout == null || feedName == null) {
            return;
        }
        HorizontalListView listview = (HorizontalListView) container_layout.findViewWithTag("data_view_" + feedName);
        if (listview != null) {
            listview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The second argument here is the message text, not a feed name. The box is found by id, so
     * the first empyMessageBox under root is used. A null or empty message keeps whatever text the
     * box already shows.
     */
    public void showFeedListEmptyView(View root, String msg) {
        View container_layout = root;
        if (container_layout == null) {
            return;
        }

        RelativeLayout listview = (RelativeLayout) container_layout.findViewById(R.id.empyMessageBox);
        if (listview != null) {
            if (msg != null && !msg.isEmpty()) {
                TextView msgTv = (TextView) listview.findViewById(R.id.textMsg);
                if (msgTv != null) {
                    msgTv.setText(msg);
                }
            }
            listview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * feedName is only checked for null: the box is found by id, not by name.
     */
    public void hideFeedListEmptyView(View root, String feedName) {
        View container_layout = root;
        if (container_layout == null || feedName == null) {
            return;
        }
        RelativeLayout listview = (RelativeLayout) container_layout.findViewById(R.id.empyMessageBox);
        if (listview != null) {
            listview.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the loading box into a message box. It hides that box's spinner, puts msg into its
     * R.id.empty text and then shows the box. showFeedListLoadingView later makes the box visible
     * again but does not bring the spinner back.
     */
    public void showMessageOnEmptyView(View root, String msg) {
        View container_layout = root;
        if (container_layout == null) {
            return;
        }

        RelativeLayout listview = (RelativeLayout) container_layout.findViewById(R.id.loadingBox);
        if (listview != null) {

            ProgressBar pb = (ProgressBar) listview.findViewById(R.id.progressBar1);
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
            if (msg != null && !msg.isEmpty()) {

                TextView msgTv = (TextView) listview.findViewById(R.id.empty);
                if (msgTv != null) {
                    msgTv.setText(msg);
                }
            }
            listview.setVisibility(View.VISIBLE);
        }
    }

    public void showFeedListLoadingView(View root) {
        View container_layout = root;
        if (container_layout == null) {
            return;
        }
        RelativeLayout listview = (RelativeLayout) container_layout.findViewById(R.id.loadingBox);
        if (listview != null) {
            listview.setVisibility(View.VISIBLE);
        }
    }

    public void hideFeedListLoadingView(View root) {
        View container_layout = root;
        if (container_layout == null) {
            return;
        }
        RelativeLayout listview = (RelativeLayout) container_layout.findViewById(R.id.loadingBox);
        if (listview != null) {
            listview.setVisibility(View.GONE);
        }
    }

    /**
     * Same lookup as the two FeedListLoadingView methods. Both pairs show and hide the one
     * R.id.loadingBox under root.
     */
    public void showLoadingView(View root) {
        View container_layout = root;
        if (container_layout == null) {
            return;
        }
        RelativeLayout listview = (RelativeLayout) container_layout.findViewById(R.id.loadingBox);
        if (listview != null) {
            listview.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingView(View root) {
        View container_layout = root;
        if (container_layout == null) {
            return;
        }
        RelativeLayout listview = (RelativeLayout) container_layout.findViewById(R.id.loadingBox);
        if (listview != null) {
            listview.setVisibility(View.GONE);
        }
    }


    /**
     * Matches the tag given by the progress bar builders and the separator setters: the SHA-1 of
     * the name plus "_progressBar".
     */
    public void hideSectionProgressBar(View root, String feedName) {
        View container_layout = root;
        if (container_layout == null || feedName == null) {
            return;
        }
        String tag = Utils.getSHA1(feedName) + "_progressBar";
        ProgressBar pb = (ProgressBar) container_layout.findViewWithTag(tag);
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }

    public void showSectionProgressBar(View root, String feedName) {
        View container_layout = root;
        if (container_layout == null || feedName == null) {
            return;
        }
        String tag = Utils.getSHA1(feedName) + "_progressBar";
        ProgressBar pb = (ProgressBar) container_layout.findViewWithTag(tag);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hides the list, hides the loading box, shows the empty box with msg, then hides the section
     * spinner, so only the message remains visible. A null feedName returns before anything
     * changes, and each helper handles a null root by itself.
     */
    void showEmptyFeedListViewOnBoard(View root, String feedName, String msg) {

        if (feedName == null) {
            return;
        }

        hideFeedList(root, feedName);
        hideFeedListLoadingView(root);
        showFeedListEmptyView(root, msg);
        hideSectionProgressBar(root, feedName);
    }

    /**
     * Counterpart that only hides the empty box. It does not show the list again.
     */
    void hideEmptyFeedListViewOnBoard(View root, String feedName) {
        if (feedName == null) {
            return;
        }
        hideFeedListEmptyView(root, feedName);
    }


    /**
     * Picks a random unread item of one channel that has an image in the loader's cache and whose
     * link differs from the last headline. The list from Settings is shuffled in place. The cached
     * image path is written into the chosen map under "image", and both the link and the map are
     * remembered. Returns null when there are no unread items or none of them qualifies.
     */
    HashMap<String, String> getHeadlineFeed(String code, String category, String name, boolean odd) {

        ArrayList<HashMap<String, String>> unread_feed = mSettings.getUnReadFeedGroup(code, category, name);
        if (unread_feed == null || unread_feed.isEmpty()) {
            return null;
        }
        Collections.shuffle(unread_feed);
        int i = 0;
        int feed_nb = unread_feed.size();


        // skip starts true and stays false once cleared. With odd true it clears at i = 0, so
        // every item is eligible. With odd false it clears at i = 1, so only the first shuffled
        // item is passed over. For example, with the shuffled list [A, B, C] and odd false, A is
        // skipped and B is checked next.
        boolean skip = true;
        for (HashMap<String, String> uf : unread_feed) {

            if (odd) {
                if (i % 2 == 0) {
                    skip = false;
                }
            } else {
                if (i % 2 != 0) {
                    skip = false;
                }
            }

            String link = uf.get("link");
            if (link != null && !skip && !link.equals(lastHeadlineFeed)) {
                String url_hash = Utils.getSHA1(link);
                // The cache is keyed by the SHA-1 of the article link. Only articles whose image
                // already sits in the cache can become headlines.
                String img = imageLoader.getCacheImageFromHash(url_hash);

                if (img != null) {
                    lastHeadlineFeed = link;
                    uf.put("image", img);
                    headlineFeed = uf;
                    return uf;
                }
            }
            // The counter advances for skipped items as well, so the parity test above sees the
            // real index.
            ++i;
        }
        return null;
    }


    /**
     * Inflates headline_cell, sets the stream name as its title in the light font, and returns the
     * inner headline_body view. Returns null if inflation yields nothing.
     */
    RelativeLayout getHeadlineView(String cat, String stream_name) {
        RelativeLayout headline_layout = null;
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.headline_cell, null);
        if (v != null) {
            headline_layout = (RelativeLayout) v.findViewById(R.id.headline_body);

            TextView title = (TextView) v.findViewById(R.id.headline_title);
            if (title != null) {
                title.setShadowLayer(1.7f, 0, 0, Color.BLACK);
                title.setText(stream_name);
                title.setTypeface(tf);
            }
        }
        return headline_layout;
    }


    /**
     * Builds a hidden empty-feed cell. Its box is tagged with the SHA-1 of stream_name plus
     * "_emptyFeedListView", and its text shows the stream name. The show and hide helpers for the
     * empty box look it up by id, not by this tag.
     */
    RelativeLayout getEmptyFeedListView(String stream_name) {
        RelativeLayout empty_feedlist_layout = null;

        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.emptyfeedcell, null);

        if (v != null) {
            empty_feedlist_layout = (RelativeLayout) v.findViewById(R.id.empyMessageBox);
            if (empty_feedlist_layout != null) {
                empty_feedlist_layout.setTag(Utils.getSHA1(stream_name) + "_emptyFeedListView");

                TextView title = (TextView) v.findViewById(R.id.textMsg);
                if (title != null) {
                    title.setShadowLayer(1.7f, 0, 0, Color.BLACK);
                    title.setText(stream_name);
                    title.setTypeface(tf);
                }

                empty_feedlist_layout.setVisibility(View.GONE);
            }

        }
        return empty_feedlist_layout;
    }

    /**
     * Same pattern for the loading cell: tagged with the SHA-1 plus "_loadingFeedListView" and
     * hidden until shown.
     */
    RelativeLayout getLoadingFeedListView(String stream_name) {
        RelativeLayout loading_feedlist_layout = null;

        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.loadingfeedcell, null);

        if (v != null) {
            loading_feedlist_layout = (RelativeLayout) v.findViewById(R.id.empyMessageBox);
            if (loading_feedlist_layout != null) {
                loading_feedlist_layout.setTag(Utils.getSHA1(stream_name) + "_loadingFeedListView");
                loading_feedlist_layout.setVisibility(View.GONE);
            }

        }
        return loading_feedlist_layout;
    }


    /**
     * Listener for the parts of a row. It highlights the row while pressed and tells a tap apart
     * from a horizontal drag. Apart from the drag case below, each event is handed to the view's
     * own onTouchEvent before returning true, so the view's normal click handling still runs.
     */
    View.OnTouchListener initImageButtonOntouchListener() {

        final Drawable drawable_unselectable = mContext.getResources().getDrawable(R.drawable.background_with_shadow);
        final Drawable drawable_selectable = mContext.getResources().getDrawable(R.drawable.background_with_selected);
        otB = new View.OnTouchListener() {
            // X position of the last ACTION_DOWN, kept per listener instance and used to measure
            // horizontal travel.
            float down_x = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                float x = event.getX();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        down_x = x;
                        if (pressedView != null) {
                            pressedView.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            pressedView = null;
                        }
                        // The container is the touched view's great-grandparent, so this fits only
                        // views nested three levels inside the row. With a shallower view,
                        // getParent returns null part way and the chained calls throw.
                        View container = (View) v.getParent().getParent().getParent();
                        if (container != null) {
                            pressedView = container;
                            // Any earlier highlight was cleared just above, so only this container
                            // stays tinted.
                            pressedView.setBackgroundColor(Color.parseColor("#fb5e8a"));
                        }


                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifts any block on parent interception set during a drag, so the next
                        // gesture starts fresh. It also restores the idle grey on the pressed
                        // cell.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        down_x = 0;
                        if (pressedView != null) {
                            pressedView.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            pressedView = null;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Example: a touch down at x = 100 followed by a move to x = 120 gives 20,
                        // above the 15-pixel threshold. A move to x = 110 gives 10 and stays below
                        // it.
                        float diff_x = Math.abs(x - down_x);
                        if (diff_x > 15) {
                            // horizontal swipe: let the parent list take over
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            // Returning false here lets the framework pass this move to the view's
                            // onTouchEvent itself, instead of the explicit call below.
                            return false;
                        }
                        break;

                }
                v.onTouchEvent(event);
                return true;
            }
        };
        return otB;
    }


    /**
     * Same drag detection as the button listener, but for the list itself. It never highlights
     * anything and only clears a highlight left by a row. Past the 15-pixel threshold it keeps
     * forwarding moves to the list instead of returning early.
     */
    View.OnTouchListener initListviewOntouchListener() {

        otL = new View.OnTouchListener() {
            float down_x = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                float x = event.getX();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        down_x = x;
                        if (pressedView != null) {
                            pressedView.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            pressedView = null;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        down_x = 0;
                        if (pressedView != null) {
                            pressedView.setBackgroundColor(Color.parseColor("#e0e0e0"));
                            pressedView = null;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float diff_x = Math.abs(x - down_x);
                        if (diff_x > 15) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        break;

                }
                v.onTouchEvent(event);
                return true;
            }
        };
        return otL;
    }


    /**
     * An empty list gets the one-row loading placeholder, and any other list gets a
     * FeedListAdapter. fList must not be null. FeedListAdapter appends its footer row to the list
     * it receives, so a caller's list of two or more items grows by one.
     */
    public BaseAdapter getAdapter(ArrayList<HashMap<String, String>> fList) {
        BaseAdapter listadapter = null;

        if (fList.isEmpty()) {
            listadapter = new LoadingFeedListAdapter(mContext);
        } else {
            listadapter = new FeedListAdapter(mContext, fList);
        }

        return listadapter;
    }

    /**
     * Returns a FeedListAdapter even for an empty list, which then shows no rows instead of a
     * loading cell.
     */
    public BaseAdapter getAdapterAlt(ArrayList<HashMap<String, String>> fList) {
        return new FeedListAdapter(mContext, fList);
    }


    /**
     * Each ChannelsListAdapter creates its own ImageLoader, while FeedListAdapter reuses this
     * class's loader.
     */
    public BaseAdapter getChannelsAdapter(ArrayList<HashMap<String, String>> fList) {
        return new ChannelsListAdapter(mContext, fList);
    }


    /**
     * Also records the channel's code, category and name on the adapter, readable later through
     * its getters.
     */
    public BaseAdapter getChannelsAdapter(ArrayList<HashMap<String, String>> fList, String code, String category, String name) {
        return new ChannelsListAdapter(mContext, fList, code, category, name);
    }

    /**
     * One-row adapter that shows the empty-feed cell with msg as its text.
     */
    public BaseAdapter getNoFeedFoundAdapter(String msg) {
        return new LoadingFeedListAdapter(mContext, true, msg);
    }

    /**
     * Shares a plain-text intent through a chooser titled msg. The text is an HTML link that
     * Html.fromHtml has turned into styled text.
     */
    void shareGeneric(Context ctx, String link, String link_text, String msg) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<a href=\"" + link + " \">" + link_text + "</a>"));
        ctx.startActivity(Intent.createChooser(sharingIntent, msg));
    }

    /**
     * Before inflating menuRes, uses reflection to reach PopupMenu's private mPopup helper and
     * call its setForceShowIcon(true), so menu items show their icons. Any failure, such as a
     * missing field or method on the running platform, is printed and ignored, and the menu is
     * then shown without icons.
     */
    public void showSectionMenu(View v, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        final PopupMenu popupMenu = new PopupMenu(mContext, v);
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(menuRes, menu);
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }

    /**
     * Dialog for adding a channel by URL. The add button runs NewFeedTask on the entered URL, and
     * the task fills the list with the feeds it finds. Tapping one of them stores it under the
     * category picked in the spinner, notifies that category's fragment and, for registered users,
     * pushes their channel list.
     */
    public void showAddContentDialog(final String code, final String cat) {
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mainView = vi.inflate(R.layout.add_content, null);
        if (mainView == null) {
            return;
        }
        EditText url_edit = (EditText) mainView.findViewById(R.id.editTextUrl);
        url_edit.setText(mSettings.getLastFindUrl());

        final Spinner spinnerCategories = (Spinner) mainView.findViewById(R.id.spinnerCategories);

        // Spinner Drop down elements
        ArrayList<String> list = new ArrayList<String>();
        // Spinner index 0 is a prompt, so spinner index n maps to active category n minus 1. The
        // click handler below relies on this offset and on Settings returning the same category
        // list again.
        list.add(mContext.getString(R.string.choose_a_category));
        list.addAll(mSettings.getCountryActiveCategories(code));
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerCategories.setAdapter(dataAdapter);

        // getPosition compares whole strings, so a cat that is not an active category gives -1.
        if (cat != null) {
            int spinnerPosition = dataAdapter.getPosition(cat);
            spinnerCategories.setSelection(spinnerPosition);
        }

        final ListView new_feeds = (ListView) mainView.findViewById(R.id.listViewNewFeeds);
        new_feeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Position 0 is the prompt entry, so no channel is added and a toast asks for a
                // category. Example: with categories [news, sport], position 2 maps to index 1,
                // which is "sport".
                int categoryPosition = spinnerCategories.getFirstVisiblePosition();

                if (categoryPosition == 0) {
                    Toast.makeText(mContext, mContext.getString(R.string.category_missing), Toast.LENGTH_SHORT).show();
                    return;
                }

                // This tag stays null until NewFeedTask has found at least one feed and stored the
                // list, so clicks before that do nothing.
                ArrayList<HashMap<String, String>> found_feed = (ArrayList<HashMap<String, String>>) new_feeds.getTag();
                if (found_feed != null) {

                    String category = mSettings.getCountryActiveCategories(code).get(categoryPosition - 1);
                    String url = found_feed.get(position).get("url");
                    String title = found_feed.get(position).get("title");
                    String desc = found_feed.get(position).get("desc");

                    String hash = "1234567";
                    if (desc == null) desc = "";
                    // A returned id above 0 counts as success. Otherwise nothing is announced,
                    // sent or pushed. A missing description is stored as an empty string.
                    long res_id = mSettings.pushChannel(code, category, title, desc, url, hash, 99999);
                    if (res_id > 0) {
                        Toast.makeText(mContext, title + " " + mContext.getString(R.string.added), Toast.LENGTH_SHORT).show();

                        // notify the fragment of the category about the new channel
                        Handler currentHandler = MainActivity.instance.getFragmentHandler(category);
                        // MainActivity.instance provides a handler per category. When the category
                        // has none, the channel is still saved, but no fragment is asked to read
                        // it.
                        if (currentHandler != null) {
                            Message msg = currentHandler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putInt("MSG_ID", Messages.MSG_READ_SINGLE_FEED);
                            b.putString("feed_name", title);
                            b.putString("feed_url", url);
                            b.putString("hash", hash);
                            msg.setData(b);
                            currentHandler.sendMessage(msg);
                        }

                        // For registered users, the profile fields and the full channel list as
                        // JSON are pushed asynchronously through FeedManager, so the new channel
                        // is included.
                        if (mSettings.isRegistered()) {
                            String email = mSettings.getUserEmail();
                            String fname = mSettings.getUserFirstname();
                            String lname = mSettings.getUserLastname();
                            String sa_prov = mSettings.getSocialAuthProvider();
                            String settings = mSettings.getChannelsListAsJson();
                            mFeedManager.pushUserDataAsync(email, fname, lname, sa_prov, settings);
                        }
                    }
                }
            }
        });

        Button addButton = (Button) mainView.findViewById(R.id.buttonAddContent);
        if (addButton != null) {

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProgressBar progressBarNewFeed = (ProgressBar) mainView.findViewById(R.id.progressBarNewFeed);
                    if (progressBarNewFeed != null) {
                        progressBarNewFeed.setVisibility(View.VISIBLE);
                    }

                    EditText url_edit = (EditText) mainView.findViewById(R.id.editTextUrl);
                    if (url_edit != null && !url_edit.getText().toString().isEmpty()) {
                        String tmp_url = url_edit.getText().toString();
                        if (!tmp_url.contains("http://") && !tmp_url.contains("https://")) {
                            tmp_url = "http://" + tmp_url;
                        }
                        final String url = tmp_url;
                        mSettings.setLastFindUrl(url);
                        NewFeedTask newFeedTask = new NewFeedTask(url, progressBarNewFeed, new_feeds);
                        newFeedTask.execute();
                    }
                }
            });
        }

        // The dialog has no buttons of its own. Searching and adding both happen through the views
        // inside mainView.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.search_content));
        builder.setView(mainView);
        builder.show();
    }

    /**
     * Plain variant with no media to store when the picker closes.
     */
    public void showStreamSelector(String code, final Semaphore semaphore, final Handler h) {
        showStreamSelectorExpandable(code, semaphore, null, h);
    }

    /**
     * Modal channel picker. Groups come from the country's categories and children from its
     * channels grouped by category, with h handed to the adapter. Cancel and Save run the same
     * listener, so both end the dialog the same way.
     */
    public void showStreamSelectorExpandable(final String code, final Semaphore semaphore, final HashMap<String, Object> media, final Handler h) {

        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mainView = vi.inflate(R.layout.stream_selector, null);
        if (mainView == null) {
            return;
        }
        Log.d(TAG, "getCountryFeedWithsection:");

        //Loading groups' data
        ArrayList<String> categories = mSettings.getCountryCategories(code);
        ArrayList<Object> childItems = mSettings.getCountryFeedGroupByCategory(code);

        ExpandableListView expandableList = new ExpandableListView(mContext);
        expandableList.setDividerHeight(2);
        expandableList.setClickable(true);
        expandableList.setGroupIndicator(mContext.getResources().getDrawable(R.drawable.settings_selector));
        StreamExpandableAdapter adapter = new StreamExpandableAdapter(mContext, categories, childItems);
        expandableList.setAdapter(adapter);
        adapter.setReqHandler(h);
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            // Child clicks are consumed here without any further action.
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                return true;
            }
        });

        // The first group starts expanded, so one category's channels are visible at once.
        expandableList.expandGroup(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.pick_feed));
        // On either button it stores media in MainActivity.mediaDB under code when media is given,
        // clears the first-run flag and releases the semaphore. It then posts MSG_RELOAD_MENU at
        // the front of h's queue, so that message runs before any already waiting.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (media != null) {
                    MainActivity.mediaDB.put(code, media);
                }
                mSettings.saveInitialFirstRun(false);

                if (semaphore != null) {
                    semaphore.release();
                }

                if (h != null) {
                    Message msg = h.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("MSG_ID", Messages.MSG_RELOAD_MENU);
                    msg.setData(b);
                    h.sendMessageAtFrontOfQueue(msg);
                }

            }
        };

        builder.setNegativeButton(mContext.getString(R.string.cancel), buttonListener);
        builder.setPositiveButton(mContext.getString(R.string.save), buttonListener);
        // Not cancelable, so the back key cannot dismiss it. Pressing a button is the only way
        // out, and that press releases the semaphore for any thread waiting on it.
        builder.setCancelable(false);
        builder.setView(expandableList);
        builder.show();
    }

    public StreamAdapter getStreamSelectorAdapter(Context ctx, int res_id, List<CountryFeed> list) {
        return new StreamAdapter(ctx, res_id, list);
    }


    /**
     * Adapter for a channel's article list. A blank footer row is added when there are two or more
     * entries, so listSize and getCount include it, while getFeedist returns the entries without
     * it. Example: three articles give a count of 4, and getFeedist returns a copy of the first
     * three.
     */
    public class ChannelsListAdapter extends BaseAdapter {

        private Context mContext = null;
        private ArrayList<HashMap<String, String>> mFeedList = null;
        private LayoutInflater inflater = null;
        private final String TAG = FeedListAdapter.class.getName();
        private int listSize;
        private ImageLoader mImageLoader;
        private PrettyTime ptime;
        String name, code, category;

        /**
         * The footer is appended to fList itself, so the caller's list gains the extra row too.
         */
        public ChannelsListAdapter(Context ctxt, ArrayList<HashMap<String, String>> fList) {
            mContext = ctxt;
            mFeedList = fList;
            if (fList.size() > 1) {
                mFeedList.add(getFooter());
            }
            listSize = mFeedList.size();
            mImageLoader = new ImageLoader(mContext);
            ptime = new PrettyTime();
        }

        public ChannelsListAdapter(Context ctxt, ArrayList<HashMap<String, String>> fList, String code, String category, String name) {
            mContext = ctxt;
            mFeedList = fList;
            this.name = name;
            this.code = code;
            this.category = category;
            if (fList.size() > 1) {
                mFeedList.add(getFooter());
            }
            listSize = mFeedList.size();
            mImageLoader = new ImageLoader(mContext);
            ptime = new PrettyTime();
        }

        /**
         * Works on a copy and leaves feedList untouched, and a null list is ignored. It does not
         * call notifyDataSetChanged, so the caller must do that for the list to redraw.
         */
        public void setData(ArrayList<HashMap<String, String>> feedList) {
            if (feedList != null) {
                mFeedList = new ArrayList<HashMap<String, String>>();
                mFeedList.addAll(feedList);
                if (feedList.size() > 1) {
                    mFeedList.add(getFooter());
                }
                listSize = mFeedList.size();
            }
        }


        /**
         * Footer row with an empty title and image and no link or date, so it renders as a blank
         * cell.
         */
        public HashMap<String, String> getFooter() {
            HashMap<String, String> entry = new HashMap<String, String>();
            entry.put("title", "");
            entry.put("image", "");
            return entry;
        }

        public HashMap<String, String> getFeed(int position) {
            return mFeedList.get(position);
        }

        /**
         * With fewer than two rows there is no footer, and the live list itself is returned. From
         * two rows on, a copy without the last row is returned.
         */
        public ArrayList<HashMap<String, String>> getFeedist() {
            ArrayList<HashMap<String, String>> orig_list = null;
            if (listSize < 2) {
                orig_list = mFeedList;
            } else {
                orig_list = new ArrayList<HashMap<String, String>>();
                orig_list.addAll(mFeedList);
                orig_list.remove(listSize - 1);
            }
            return orig_list;
        }


        /**
         * Writes "readed" = "yes" into the shared row map, and getView then draws that row's date
         * in a lighter grey. The position counts the footer, and a position out of range throws.
         */
        public void markAsRead(int position) {
            if (mFeedList.get(position) != null) {
                mFeedList.get(position).put("readed", "yes");
            }
        }

        @Override
        public int getCount() {
            return mFeedList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read through getFeed instead; this returns null for every position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a feedcell row or reuses a recycled one along with its ViewHolder. Title,
         * description stripped of HTML by Jsoup, read state, relative date and the image request
         * are filled in on every call, because a recycled view may have shown another article.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            String icon_url = null;
            boolean isReaded = false;
            HashMap<String, String> entry = mFeedList.get(position);
            String link = entry.get("link");
            ViewHolder holder;

            if (convertView == null) {

                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.feedcell, null);
                holder = new ViewHolder();
                holder.title = (TextView) vi.findViewById(R.id.title);
                holder.title_long = (TextView) vi.findViewById(R.id.title_long);
                holder.date = (TextView) vi.findViewById(R.id.date);
                holder.setFeed_image((ImageButton) vi.findViewById(R.id.feed_image));
                holder.loadingSpinner = (ProgressBar) vi.findViewById(R.id.loading_spinner);

                holder.date_container = vi.findViewById(R.id.date_container);
                holder.setFavIcon((ImageView) vi.findViewById(R.id.favIcon));
                vi.setClickable(true);
                vi.setLongClickable(true);
                vi.setTag(holder);

            } else

            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.feed_image = holder.getFeed_image();
            holder.favIcon = holder.getFavIcon();
            holder.image = holder.getImage();
            holder.tagIcon = holder.getTagIcon();
            // The image view is tagged with the SHA-1 of the article link, the same hash
            // getHeadlineFeed uses for cache lookups.
            holder.url_hash = Utils.getSHA1(link);
            holder.feed_image.setTag(holder.url_hash);
            String desc = entry.get("description");
            if (desc == null) desc = "";
            holder.description = Jsoup.parse(desc, "UTF-8").text();
            holder.title_string = entry.get("title");
            TextView date_tv = holder.date;
            ImageButton feed_image = holder.feed_image;
            feed_image.setOnTouchListener(otB);
            holder.title.setOnTouchListener(otB);
            holder.title_long.setOnTouchListener(otB);

            // Rows alternate colours: even positions are white and odd ones light grey, so
            // position 0 is white and position 1 is grey.
            holder.title_long.setBackgroundColor(Color.parseColor("#f6f6f6"));
            holder.date_container.setBackgroundColor(Color.parseColor("#f6f6f6"));
            if (position % 2 == 0) {
                holder.title_long.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.date_container.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            // Clears any bitmap left over from the article this recycled row showed before.
            feed_image.setImageBitmap(null);

            String read = entry.get("readed");
            if (read != null && read.equals("yes")) {
                isReaded = true;
            }
            holder.IsReaded = isReaded;
            feed_image.setOnTouchListener(otB);

            // The publication date is parsed by the ROME DateParser and shown as relative time by
            // PrettyTime. When parsing fails the raw string is shown, and a missing date leaves
            // the field empty.
            String pubDate = entry.get("pubdate");
            if (pubDate != null && !pubDate.isEmpty()) {
                Date odate = DateParser.parseDate(pubDate);
                String newtime = pubDate;
                if (odate != null) {
                    newtime = ptime.format(odate);
                }
                date_tv.setText(newtime);
                date_tv.setTypeface(tf);
            } else {
                date_tv.setText("");
            }
            date_tv.setTextColor(Color.parseColor("#6a6a6a"));
            if (isReaded) {
                date_tv.setTextColor(Color.parseColor("#bdbdbd"));
            }


            String image = entry.get("image");
            if (image != null && !image.isEmpty()) {
                icon_url = image;
                // For links containing that host, the image URL replaces the link, both for the
                // image loader and for the favicon lookup below.
                if (link != null && link.contains("http://www.reddit.com")) {
                    link = icon_url;
                }
            }

            // mContext must be an Activity, because it is cast to one for the loader.
            mImageLoader.DisplayImageOnChannelBoard(icon_url, link, (Activity) mContext, holder);

            if (link != null && !link.isEmpty() && holder.favIcon != null) {
                String tag = Utils.getFaviconUrlHash(link);
                holder.favIcon.setTag(tag);
                mImageLoader.DisplayFavicon(Utils.getFaviconUrl(link), holder.favIcon, tag);
            }
            return vi;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }
    }

    /**
     * Feed-board counterpart of ChannelsListAdapter with the same footer rule and row filling. It
     * differs in three ways: it reuses this class's imageLoader, keeps a single row colour, and
     * loads images with DisplayImageOnFeedBoard.
     */
    public class FeedListAdapter extends BaseAdapter {

        private Context mContext = null;
        private ArrayList<HashMap<String, String>> mFeedList = null;
        private LayoutInflater inflater = null;
        private final String TAG = FeedListAdapter.class.getName();
        private int listSize;
        private ImageLoader mImageLoader;
        private PrettyTime ptime;
        String name, code, category;

        public FeedListAdapter(Context ctxt, ArrayList<HashMap<String, String>> fList) {
            mContext = ctxt;
            mFeedList = fList;
            if (fList.size() > 1) {
                mFeedList.add(getFooter());
            }
            listSize = mFeedList.size();
            mImageLoader = imageLoader;
            ptime = new PrettyTime();
        }

        public void setData(ArrayList<HashMap<String, String>> feedList) {
            if (feedList != null) {
                mFeedList = new ArrayList<HashMap<String, String>>();
                mFeedList.addAll(feedList);
                if (feedList.size() > 1) {
                    mFeedList.add(getFooter());
                }
                listSize = mFeedList.size();
            }
        }


        public HashMap<String, String> getFooter() {
            HashMap<String, String> entry = new HashMap<String, String>();
            entry.put("title", "");
            entry.put("image", "");
            return entry;
        }

        public HashMap<String, String> getFeed(int position) {
            return mFeedList.get(position);
        }

        public ArrayList<HashMap<String, String>> getFeedist() {
            ArrayList<HashMap<String, String>> orig_list = null;
            if (listSize < 2) {
                orig_list = mFeedList;
            } else {
                orig_list = new ArrayList<HashMap<String, String>>();
                orig_list.addAll(mFeedList);
                orig_list.remove(listSize - 1);
            }
            return orig_list;
        }


        public void markAsRead(int position) {
            if (mFeedList.get(position) != null) {
                mFeedList.get(position).put("readed", "yes");
            }
        }

        @Override
        public int getCount() {
            return mFeedList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            String icon_url = null;
            boolean isReaded = false;
            HashMap<String, String> entry = mFeedList.get(position);
            final String link = entry.get("link");
            ViewHolder holder;

            if (convertView == null) {

                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.feedcell, null);
                holder = new ViewHolder();
                holder.title = (TextView) vi.findViewById(R.id.title);
                holder.title_long = (TextView) vi.findViewById(R.id.title_long);
                holder.date = (TextView) vi.findViewById(R.id.date);
                holder.setFeed_image((ImageButton) vi.findViewById(R.id.feed_image));
                holder.loadingSpinner = (ProgressBar) vi.findViewById(R.id.loading_spinner);
                holder.setFavIcon((ImageView) vi.findViewById(R.id.favIcon));
                vi.setClickable(true);
                vi.setLongClickable(true);
                vi.setTag(holder);


            } else {
                holder = (ViewHolder) convertView.getTag();

                // A recycled view without a ViewHolder tag, such as a placeholder cell from
                // another adapter, is not reused. A fresh feedcell is inflated in its place.
                if (holder == null) {

                    inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    vi = inflater.inflate(R.layout.feedcell, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) vi.findViewById(R.id.title);
                    holder.title_long = (TextView) vi.findViewById(R.id.title_long);
                    holder.date = (TextView) vi.findViewById(R.id.date);
                    holder.setFeed_image((ImageButton) vi.findViewById(R.id.feed_image));
                    holder.loadingSpinner = (ProgressBar) vi.findViewById(R.id.loading_spinner);
                    holder.setFavIcon((ImageView) vi.findViewById(R.id.favIcon));
                    vi.setClickable(true);
                    vi.setLongClickable(true);
                    vi.setTag(holder);


                }//holder==null
            }//converView!=null

            holder.feed_image = holder.getFeed_image();
            holder.favIcon = holder.getFavIcon();
            holder.image = holder.getImage();
            holder.tagIcon = holder.getTagIcon();
            holder.url_hash = Utils.getSHA1(link);
            holder.feed_image.setTag(holder.url_hash);
            String desc = entry.get("description");
            if (desc == null) desc = "";
            holder.description = Jsoup.parse(desc, "UTF-8").text();
            holder.title_string = entry.get("title");
            Log.d(TAG, "getView: title: " + holder.title_string);
            TextView date_tv = holder.date;
            ImageButton feed_image = holder.feed_image;
            feed_image.setOnTouchListener(otB);
            holder.title.setOnTouchListener(otB);
            holder.title_long.setOnTouchListener(otB);
            feed_image.setImageBitmap(null);

            String read = entry.get("readed");
            if (read != null && read.equals("yes")) {
                isReaded = true;
            }
            holder.IsReaded = isReaded;
            feed_image.setOnTouchListener(otB);

            String pubDate = entry.get("pubdate");
            if (pubDate != null && !pubDate.isEmpty()) {
                Date odate = DateParser.parseDate(pubDate);
                String newtime = pubDate;
                if (odate != null) {
                    newtime = ptime.format(odate);
                }
                date_tv.setText(newtime);
                date_tv.setTypeface(tf);
            } else {
                date_tv.setText("");
            }
            date_tv.setTextColor(Color.parseColor("#6a6a6a"));
            if (isReaded) {
                date_tv.setTextColor(Color.parseColor("#bdbdbd"));
            }


            String image = entry.get("image");
            // An empty image string counts as no image, so icon_url stays null for the loader.
            if (image != null && !image.equals("")) {
                icon_url = image;

            }

            mImageLoader.DisplayImageOnFeedBoard(icon_url, link, (Activity) mContext, holder);
            if (link != null && !link.isEmpty() && holder.favIcon != null) {
                String tag = Utils.getFaviconUrlHash(link);
                holder.favIcon.setTag(tag);
                mImageLoader.DisplayFavicon(Utils.getFaviconUrl(link), holder.favIcon, tag);
            }

            return vi;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }
    }


    /**
     * Checkbox list of a country's channels, with rows named "section" drawn as coloured category
     * headers. getView reads the copy in streamList by position, while the base ArrayAdapter's
     * count comes from the list passed in.
     */
    public class StreamAdapter extends ArrayAdapter<CountryFeed> {

        private Context mContext = null;
        private ArrayList<CountryFeed> streamList = new ArrayList<CountryFeed>();
        Typeface tf;
        Typeface tf_bold;

        public StreamAdapter(Context context, int textViewResourceId,
                             List<CountryFeed> StreamList) {

            super(context, textViewResourceId, StreamList);
            streamList.addAll(StreamList);
            mContext = context;
            // Each adapter loads its own copy of the two fonts from assets.
            tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansLight.ttf");
            tf_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansBold.ttf");
        }

        private class ViewHolder {
            TextView code;
            CheckBox name;
            View list_mark;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.stream_info, null);

                holder = new ViewHolder();
                holder.code = (TextView) convertView.findViewById(R.id.name);
                holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.list_mark = convertView.findViewById(R.id.list_mark);
                // The checkbox is tagged with the position when created. For channel rows, getView
                // retags it with the CountryFeed, which the click listener reads back.
                holder.name.setTag(position);

                convertView.setTag(holder);

                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        CountryFeed ct = (CountryFeed) cb.getTag();
                        // Passes the negation of the state after the click: a box just checked
                        // passes false, and a box just unchecked passes true.
                        mSettings.toggleCountry(ct, !cb.isChecked());
                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            // Every row is reset to defaults first, because a recycled view may have been a header
            // with a hidden checkbox, larger bold text and a coloured background.
            holder.name.setVisibility(View.VISIBLE);
            holder.code.setTextColor(Color.parseColor("#000000"));
            holder.list_mark.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.code.setTypeface(tf);
            holder.code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            CountryFeed stream = streamList.get(position);
            // A CountryFeed named "section" is a header. It loses click handling and its checkbox,
            // shows the capitalised category in large bold light text, and takes the category
            // colour, or white when Settings has none.
            if (stream.getName().equals("section")) {
                // section header row
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);
                String cat = stream.getCategory();
                holder.code.setText(Utils.capitalizeFirst(cat));
                holder.name.setVisibility(View.GONE);

                String color = mSettings.getCatColor(cat);
                if (color == null) color = "#ffffff";
                holder.code.setTextColor(Color.parseColor("#f9f9f9"));
                holder.code.setShadowLayer(1.7f, 0, 0, Color.BLACK);

                holder.code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                holder.code.setTypeface(tf_bold);

                holder.list_mark.setBackgroundColor(Color.parseColor(color));
                convertView.setBackgroundColor(Color.parseColor(color));

            } else {
                holder.code.setText("");
                holder.name.setText(stream.getName());
                holder.name.setChecked(!stream.isDisabled());
                holder.name.setTag(stream);
                String color;
                String category = stream.getCategory();
                // The colour lookup lowercases the category here, while headers use it unchanged.
                // A missing colour leaves the white mark set above.
                color = mSettings.getCatColor(category.toLowerCase());
                if (color != null) holder.list_mark.setBackgroundColor(Color.parseColor(color));


            }

            return convertView;

        }

    }

    /**
     * Background search for feeds at one URL. The results and error flags are written in
     * doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread after the
     * background work has finished.
     */
    private class NewFeedTask extends AsyncTask<String, Integer, Integer> {

        ArrayList<HashMap<String, String>> found_feed = new ArrayList<HashMap<String, String>>();
        boolean malformedUrl = false;
        boolean connectionError = false;
        String mUrl = null;
        ProgressBar mProgressBar = null;
        ListView mFeedList = null;


        public NewFeedTask(String url, ProgressBar progressBar, ListView feedList) {
            mUrl = url;
            mProgressBar = progressBar;
            mFeedList = feedList;
        }

        @Override
        protected Integer doInBackground(String... params) {
            Log.d(TAG, "NewFeedTask: doInBackground ");

            Document doc = null;
            String html_page = "";

            try {

                URL url = new URL(mUrl);
                try {
                    URLConnection urlc = url.openConnection();
                    HttpURLConnection con = (HttpURLConnection) urlc;
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
                    // Only connecting has an 8-second limit; no read timeout is set here.
                    con.setConnectTimeout(8000);
                    // A non-OK status is recorded as an error, but reading still goes on with
                    // whatever the stream returns.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        connectionError = true;
                    }
                    String content_type = urlc.getContentType();
                    BufferedReader dis = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                    // Lines are joined without their line breaks, and the line containing </head>
                    // is kept before reading stops.
                    String myString = "";
                    // only the page head is needed to find the feed links
                    while ((myString = dis.readLine()) != null) {
                        html_page += myString;
                        if (myString.contains("</head>")) {
                            break;
                        }
                    }
                    dis.close();
                    con.disconnect();
                    // Parsing with mUrl as the base URI is what lets absUrl below resolve relative
                    // links.
                    doc = Jsoup.parse(html_page, mUrl);


                    // When the server's content type names a feed, the URL itself is the result.
                    // One entry is added, titled with the parsed page title, and the link search
                    // is skipped.
                    if (content_type != null && (content_type.contains("rss") || content_type.contains("feed"))) {
                        String title = doc.title();
                        HashMap<String, String> entry = new HashMap<String, String>();
                        entry.put("title", title);
                        entry.put("url", mUrl);
                        found_feed.add(entry);
                        return null;
                    }

                } catch (IOException e) {
                    Log.d(TAG, "add content url exception:  " + e.toString());
                    connectionError = true;
                }

                // An I/O failure leaves doc null, so there is nothing to search.
                if (doc == null) {
                    return null;
                }

                // search for rss links
                Elements links = doc.select("link[type=application/rss+xml]");
                for (int i = 0; i < links.size(); ++i) {
                    String rss_url = links.get(i).attr("href").toString();
                    // A relative href is resolved against the entered URL, as a browser would.
                    if (!rss_url.contains("http://") && !rss_url.contains("https://")) {
                        rss_url = links.get(i).absUrl("href");
                    }
                    String rss_title = links.get(i).attr("title").toString();
                    HashMap<String, String> entry = new HashMap<String, String>();
                    entry.put("title", rss_title);
                    entry.put("url", rss_url);
                    found_feed.add(entry);
                }


                // search for atom links
                if (found_feed.isEmpty()) {
                    // Atom links are searched only when no RSS link was found, and RDF links below
                    // only when neither kind was found.
                    links = doc.select("link[type=application/atom+xml]");
                    for (int i = 0; i < links.size(); ++i) {
                        String rss_url = links.get(i).attr("href").toString();
                        if (!rss_url.contains("http://") && !rss_url.contains("https://")) {
                            rss_url = links.get(i).absUrl("href");
                        }
                        String rss_title = links.get(i).attr("title").toString();
                        HashMap<String, String> entry = new HashMap<String, String>();
                        entry.put("title", rss_title);
                        entry.put("url", rss_url);
                        found_feed.add(entry);
                    }

                }

                // search for rdf links
                if (found_feed.isEmpty()) {
                    links = doc.select("link[type=application/rdf+xml]");
                    for (int i = 0; i < links.size(); ++i) {
                        String rss_url = links.get(i).attr("href").toString();
                        if (!rss_url.contains("http://") && !rss_url.contains("https://")) {
                            rss_url = links.get(i).absUrl("href");
                        }
                        String rss_title = links.get(i).attr("title").toString();
                        HashMap<String, String> entry = new HashMap<String, String>();
                        entry.put("title", rss_title);
                        entry.put("url", rss_url);
                        found_feed.add(entry);
                    }
                }

            } catch (MalformedURLException e) {
                // Only new URL can reach this handler, because the inner handler already catches
                // I/O failures from the connection.
                malformedUrl = true;
                Log.d(TAG, "Connection open:  MalformedURLException" + mUrl);

            }
            return null;
        }


        @Override
        protected void onPostExecute(Integer result) {

            // The spinner is hidden whether or not anything was found.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            // Message priority: a connection error beats an invalid URL, which beats "not found",
            // because each later check overwrites msg.
            if (found_feed.isEmpty()) {
                int res_id = R.string.feed_not_found;
                String msg = mContext.getString(res_id);

                if (malformedUrl) {
                    msg = mContext.getString(R.string.invalid_url);
                }

                if (connectionError) {
                    msg = mContext.getString(R.string.error_msg_concection_error);
                }

                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            } else {
                // We populate list here
                SimpleAdapter adapter = new SimpleAdapter(mContext, found_feed,
                        R.layout.new_stream,
                        new String[]{"title"},
                        new int[]{R.id.title});


                // The found list is stored as the ListView's tag, and the item click handler in
                // showAddContentDialog reads it back by position. SimpleAdapter shows only each
                // entry's "title".
                mFeedList.setTag(found_feed);
                mFeedList.setAdapter(adapter);
            }
        }
    }


    /**
     * Placeholder adapter with exactly one row: the empty-feed cell when showNoFeedFound is set,
     * otherwise the loading cell. A non-null message replaces the cell's text, drawn in the outer
     * light font.
     */
    public class LoadingFeedListAdapter extends BaseAdapter {

        private String name;
        private LayoutInflater inflater = null;
        private boolean showNoFeedFound;
        private String mMessage;

        public LoadingFeedListAdapter(Context ctxt) {
            inflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            showNoFeedFound = false;
            mMessage = null;
        }

        public LoadingFeedListAdapter(Context ctxt, boolean noFeedFound) {
            inflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            showNoFeedFound = noFeedFound;
            mMessage = null;
        }

        public LoadingFeedListAdapter(Context ctxt, boolean noFeedFound, String msg) {
            inflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            showNoFeedFound = noFeedFound;
            mMessage = msg;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new view is inflated on every call and convertView is ignored. These views carry no
         * ViewHolder tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi;
            if (showNoFeedFound) {
                vi = inflater.inflate(R.layout.emptyfeedcell, null);
            } else {
                vi = inflater.inflate(R.layout.loadingfeedcell, null);
            }

            if (vi != null && mMessage != null) {
                TextView textMsg = (TextView) vi.findViewById(R.id.textMsg);
                if (textMsg != null) {
                    textMsg.setTypeface(tf);
                    textMsg.setText(mMessage);
                }
            }

            return vi;
        }


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }


}
