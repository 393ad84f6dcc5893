/*
 * Hosts the main screen: a navigation drawer whose rows are built from the active categories of
 * one country, and a content frame where each row gets one fragment, tagged with the row's
 * menu_item and shown again later instead of being recreated. Startup builds the menu in onCreate,
 * then reads stored channels in the background behind a splash dialog. If nothing is stored, it
 * fetches channels and may open the channel selection screen for a result. A fair zero-permit
 * semaphore links that chain to getMediaDB, whose callers wait until a loading path or
 * onActivityResult releases it. Broadcasts, fragments and other screens reach the activity through
 * msgHandler, which forwards list messages to the fragment for the named category and rebuilds the
 * drawer.
 */
package com.dorrevia.ghanajournal;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

public class MainActivity extends ActionBarActivity {

    private final static String LOG_TAG = MainActivity.class.getName();
    /**
     * Static, so it outlives any single activity instance; keyed by country code, each value is
     * that country's channel map, read by ReadDataBaseChannels and getMediaDB and written in
     * updateChannelsOnline's onPostExecute.
     */
    public static HashMap<String, HashMap<String,Object>> mediaDB = new HashMap<String, HashMap<String,Object>>();
    /**
     * Set in onCreate; FeedUpdateReceiver and the MSG_INIT_WITH_LOGIN case reach the activity
     * through it.
     */
    public static MainActivity instance = null;
    /**
     * Becomes true once channel data has been found or loaded; while it is false and mediaDB is
     * empty, getMediaDB may block on the semaphore. Being static, a later activity instance in the
     * same process starts with it already true.
     */
    private static boolean dataAvailable = false;
    /**
     * True between onResume and onPause; read through isRunning().
     */
    public static boolean isRunning = false;
    /**
     * Country code used by the loads, fragments and dialogs; copied from mCode in onCreate, and
     * doUpate does nothing while it is null.
     */
    public static String currentCountryCode = null;

    /**
     * Relays a feed update broadcast to the live activity's handler as a message carrying
     * category, name and MSG_ID.
     */
    public static class FeedUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && instance != null) {
                String category = intent.getStringExtra("category");
                String name = intent.getStringExtra("name");
                int msg_id = intent.getIntExtra("MSG_ID", 0);
                // Goes to the static instance set in onCreate; with no activity yet, the update is
                // dropped. A missing MSG_ID reads as 0, which msgHandler ignores.
                Message msg = instance.msgHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("MSG_ID", msg_id);
                b.putString("category", category);
                b.putString("name", name);
                msg.setData(b);
                // Queued ahead of any pending messages, so this update is handled before messages
                // that are already waiting.
                instance.msgHandler.sendMessageAtFrontOfQueue(msg);
            }
        }
    }
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;

    /**
     * Names of the three fixed configuration rows (add_content, settings, about), handed with
     * dynamic_menu to the drawer adapter.
     */
    private ArrayList<String> config_menu;
    /**
     * Drawer rows in display order; each map holds icon, menu_item, name, title and type, and a
     * row's index is the ListView position that selectItem receives.
     */
    private ArrayList<HashMap<String, Object>> dynamic_menu;
    /**
     * Created in onCreate with zero permits and fair ordering, so getMediaDB's acquire waits until
     * some loading path calls release.
     */
    private Semaphore semaphore = null;
    /**
     * Used by updateChannelsOnline to fetch channels; a separate instance from mFeedManager, which
     * builds the drawer adapter.
     */
    public FeedManager fm;
    ArrayList<String> category_list;
    /**
     * Channel map for currentCountryCode from the last load, filled by the background tasks and
     * read in their onPostExecute.
     */
    HashMap<String, Object> mMedia;
    ArrayList<HashMap<String, String>> mRadios;
    SocialAuthAdapter mSocialAuthAdapter;
    // This contains the dialog used as a splash screen
    Dialog mSplashDialog;
    ImageLoader imageLoader;
    Fragment currentFragment = null;
    /**
     * Drawer position last shown; saved across recreation and clamped to the rebuilt menu size in
     * onCreate.
     */
    private int lastPosition = 0;
    FeedBoardUtils mBoadUtils;
    View loading = null;
    Settings mSettings = null;
    FeedManager mFeedManager;
    /**
     * Country code for category settings and drawer reloads.
     */
    String mCode = "GH";
    RelativeLayout errorBox = null;
    Button retryButton = null;
    View.OnTouchListener otL;
    View headerView = null;
    View headerViewRoot = null;
    /**
     * Every fragment this instance has added through selectItem, in order; updateChannelsFragment
     * walks it.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
    /**
     * Positions of newly added fragments, pushed in selectItem and popped by
     * MSG_RELOAD_LAST_FRAGMENT to step back.
     */
    Stack<Integer> mPositionStack = new Stack<Integer>();
    DrawerItemClickListener drawerClickListener = new DrawerItemClickListener();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads back only lastPosition from the saved state.
        outState.putSerializable("mediaDB", mediaDB);
        outState.putInt("lastPosition", lastPosition);

    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        // Runs on every resume, so each return to the screen restarts the purge service and the
        // update timer with the rate currently stored in Settings.
        startPurgeService();
        startUpdateService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
        Log.d(LOG_TAG, "OnPause MainActivity");

    }
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy MainActivity");
        // Dismisses a splash that a still-running load task may have shown, so it is not left open
        // as the activity goes away.
        hideSplashScreenDialog();
       super.onDestroy();

    }

    public static boolean isRunning() {
       return isRunning ;
    }
    /**
     * Adds one permit, letting one thread waiting in getMediaDB continue; does nothing before
     * onCreate has created the semaphore.
     */
    public void releaseSemaphore() {
        if (semaphore != null) {
          semaphore.release();
        }
    }

    private void startUpdateService() {
        // The Settings update rate times 60; a rate of 15 gives 900, which is passed to
        // Utils.startUpdateTimer.
        long time = 60L * mSettings.getFeedUpdateRate();
        Utils.startUpdateTimer(this, time);
    }

    private void startPurgeService() {
        // Stopping first makes each resume restart the purge service rather than only start it.
        Utils.stopPurgeService(this);
        Utils.startPurgeService(this);
    }

    @Override
    public void onBackPressed() {
       // Back opens the drawer first; only a back press while the drawer is already open runs the
       // default handling and then finishes the activity.
       if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
           super.onBackPressed();
           finish();
       } else {
          drawerLayout.openDrawer(Gravity.LEFT);
       }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Extras of an intent delivered to the running activity go through the same notification
        // path as the launch extras in onCreate.
        Bundle extras = intent.getExtras();
        Log.d(LOG_TAG, "onNewIntent: intent: " + extras);
        if (extras != null) {
            loadFeedFromNotification(extras);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Bundle extras = getIntent().getExtras();
        // Set before anything else, so FeedUpdateReceiver can reach this instance as soon as it
        // exists.
        instance = this;

        mFeedManager = new FeedManager(this);
        mSettings = new Settings(this);
        mBoadUtils = new FeedBoardUtils(this);
        imageLoader = new ImageLoader(this);
        // Active categories for mCode; initCategories turns them into drawer rows, so this must
        // run before it.
        category_list = mSettings.getCountryActiveCategories(mCode);
        drawerListView = (ListView)findViewById(R.id.left_drawer);
        errorBox = (RelativeLayout)findViewById(R.id.loadingErrorBox);
        loading = findViewById(R.id.loadingBoxMain);
        LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerViewRoot = lInflater.inflate(R.layout.category_bagde, null, false);
        headerView = headerViewRoot.findViewById(R.id.avatar_container);
        ImageView avatar = (ImageView)headerViewRoot.findViewById(R.id.imageButtonAvatar);
        if (avatar != null ) {
            Bitmap  avatar_bmp = imageLoader.getRoundedShapeFromResource(R.drawable.avatar, -1);
            if (avatar_bmp != null) {
                avatar.setImageBitmap(avatar_bmp);
            }
        }
        // The error box starts hidden; updateChannelsOnline shows it when the channel fetch
        // returns no map.
        if (errorBox != null) {
            errorBox.setVisibility(RelativeLayout.GONE);
        }
        retryButton = (Button)findViewById(R.id.retryUpdate);
        if (retryButton != null) {
            // Retry hides the error box and runs the whole load again, starting from the
            // stored-data read.
            retryButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (errorBox != null) {
                        errorBox.setVisibility(RelativeLayout.GONE);
                    }
                    doUpate();
                }
            });
        }
        initSocialAuth();
        // Fills dynamic_menu and config_menu, which loadSubmenues passes to the adapter; the
        // lastPosition clamp below also depends on dynamic_menu.
        initCategories();
        loadSubmenues(drawerListView, dynamic_menu, config_menu);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this,drawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerLayout.setFocusableInTouchMode(false);
        // Set the list's click listener
        drawerListView.setOnItemClickListener(drawerClickListener);
        fm = new FeedManager(this);
        // Created before doUpate, so the load tasks and getMediaDB find a semaphore to release and
        // acquire.
        semaphore = new Semaphore(0, true);
        currentCountryCode = mCode;
        Log.d(LOG_TAG, "onCreate: ");
        if (savedInstanceState != null) {
            lastPosition = savedInstanceState.getInt("lastPosition");
            // A saved position outside the rebuilt menu, for example 12 when the menu now has 10
            // rows, falls back to 0, the Home row.
            if (lastPosition < 0 || lastPosition >=  dynamic_menu.size()) {
                lastPosition = 0;
            }
        }
        // A launch from a notification opens the feed screen on top before the channel load
        // starts.
        if(extras != null) {
            loadFeedFromNotification(extras);
        }
        // Starts the load chain of ReadDataBaseChannels, then possibly updateChannelsOnline and
        // the channel finder, which on success ends in selectItem(lastPosition).
        doUpate();
    }

    public void showSplashScreenDialog() {
        // One dialog is reused across loads; it is not cancellable, so it stays up until
        // hideSplashScreenDialog runs from a task's onPostExecute or from onDestroy.
        if (mSplashDialog == null) {
            mSplashDialog = new Dialog(this, R.style.full_screen_dialog);
        }
        mSplashDialog.setContentView(R.layout.activity_splashscreen);
        mSplashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mSplashDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
    }

    public void hideSplashScreenDialog() {
        // Does nothing when the splash has never been shown.
        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
        }
    }

    public void loadFeedFromNotification(Bundle extras) {
        // FeedActivity opens only when code, category, name and feed are all present; a missing
        // position reads as 0, and the feed map is passed on under the key feed_entry.
        if(extras != null) {
            String code = extras.getString("code");
            String category = extras.getString("category");
            String name = extras.getString("name");
            int position = extras.getInt("position");
            HashMap<String, String> feed = (HashMap<String, String>)extras.getSerializable("feed");
            if (code != null && category != null && name != null && feed != null) {
                Bundle b = new Bundle();
                b.putString("code", code);
                b.putString("category", category);
                b.putString("name", name);
                b.putInt("position", position);
                b.putSerializable("feed_entry", feed);
                Intent i = new Intent();
                i.setClass(this, FeedActivity.class);
                i.putExtras(b);
                startActivity(i);
                // Removing the extras from the activity's intent keeps a later read of getIntent()
                // from opening the same feed again.
                clearIntentExtra();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Sends MSG_REFRESH_LIST with no extra data to every created channel fragment.
                updateChannelsFragment(null);
            }
        }
    }

    public void clearIntentExtra() {
        // Removes each key that loadFeedFromNotification reads, plus the data URI.
        getIntent().removeExtra("code");
        getIntent().removeExtra("category");
        getIntent().removeExtra("name");
        getIntent().removeExtra("position");
        getIntent().removeExtra("feed");
        getIntent().setData(null);
    }

    public void reloadDrawerMenus() {
        // Rereads the active categories and rebuilds the whole menu, so adapter positions match
        // the new dynamic_menu; called after channel selection and from several handler messages.
        category_list = mSettings.getCountryActiveCategories(mCode);
        initCategories();
        loadSubmenues(drawerListView, dynamic_menu, config_menu);
    }
    public void showAddContent() {
        mBoadUtils.showAddContentDialog(currentCountryCode, null);
    }

    private void loadSubmenues(ListView  list, ArrayList<HashMap<String,Object>> menus, ArrayList<String> config) {
        // Does nothing when the list view or the menu is null.
        if (list != null && menus != null) {
            SimpleAdapter menu_adapter = mFeedManager.getDrawerMenuAdapter(menus, config);
            list.setAdapter(menu_adapter);
    }
    }

    private void initSocialAuth() {
        // Registers three providers with their icons; ResponseListener only logs the outcome.
        mSocialAuthAdapter = new SocialAuthAdapter(new ResponseListener());

        // Add providers
        mSocialAuthAdapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebook);
        mSocialAuthAdapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
        mSocialAuthAdapter.addProvider(SocialAuthAdapter.Provider.GOOGLE, R.drawable.google);
    }
    private void initCategories() {
        // Builds rows in a fixed order: Home, a Channels section, one row per active category, an
        // Extra section, then Login, Saved, Search, Settings and About. With three categories,
        // Home is 0, the categories are 2 to 4, Extra is 5 and About is 10, eleven rows in all.
        dynamic_menu = new ArrayList<HashMap<String,Object>>();
        config_menu = new ArrayList<String>();
        HashMap<String,Object> item = new HashMap<String,Object>();
        item.put("icon", R.drawable.home_gray);
        item.put("menu_item", "home");
        item.put("name", "Home");
        item.put("title", getString(R.string.home));
        item.put("type", "home_item");
        dynamic_menu.add(item);
        item = new HashMap<String,Object>();
        item.put("icon", R.drawable.empty);
        item.put("menu_item", "extra");
        item.put("name", "Channels");
        item.put("title", getString(R.string.channels));
        item.put("type", "section");
        dynamic_menu.add(item);

        // Category rows use the category itself as menu_item and name, so the fragment tag matches
        // the category that getFragmentHandler looks up.
        for (String cat : category_list) {
            item = new HashMap<String,Object>();
            item.put("icon", Config.CATEGORY_ICON_RESOURCES.get(cat));
            item.put("menu_item", cat);
            // Falls back to the raw category when no string resource is mapped; such a row shows
            // the category name with its first letter capitalised.
            String s = Config.CATEGORY_STRING_RESOURCES.containsKey(cat) ? getString(Config.CATEGORY_STRING_RESOURCES.get(cat)) : cat;
            item.put("name", cat);
            item.put("title", Utils.capitalizeFirst( s ));
            item.put("type", "item");
            dynamic_menu.add(item);
        }
        // Both section rows share menu_item "extra" and type section, and selectItem returns
        // without action for that type.
        item = new HashMap<String,Object>();
        item.put("icon", R.drawable.empty);
        item.put("menu_item", "extra");
        item.put("name", "Extra");
        item.put("title", "Extra");
        item.put("type", "section");
        dynamic_menu.add(item);
        item = new HashMap<String,Object>();
        item.put("icon", R.drawable.avatar);
        item.put("menu_item", "Login");
        item.put("name", getString(R.string.login));
        item.put("title", getString(R.string.login));
        item.put("type", "login");
        dynamic_menu.add(item);
        item = new HashMap<String,Object>();
        item.put("icon", R.drawable.tags_gray);
        item.put("menu_item", "saved");
        item.put("name", getString(R.string.saved_feeds));
        item.put("title", getString(R.string.saved_feeds));
        item.put("type", "my_item");
        dynamic_menu.add(item);
        item = new HashMap<String,Object>();
        item.put("icon", R.drawable.search_gray);
        item.put("menu_item", "add_content");
        item.put("name", getString(R.string.search_content));
        item.put("title", getString(R.string.search_content));
        item.put("type", "add_cont");
        dynamic_menu.add(item);
        // config_menu receives only the menu_item values of the last three rows.
        config_menu.add("add_content");
        item = new HashMap<String,Object>();
        item.put("icon", R.drawable.settings_gray);
        item.put("menu_item", "settings");
        item.put("name", getString(R.string.settings));
        item.put("title", getString(R.string.settings));
        item.put("type", "settings");
        dynamic_menu.add(item);
        config_menu.add("settings");
        item = new HashMap<String,Object>();
        item.put("icon", R.drawable.about_gray);
        item.put("menu_item", "about");
        item.put("name", getString(R.string.about));
        item.put("title", getString(R.string.about));
        item.put("type", "about");
        dynamic_menu.add(item);
        config_menu.add("about");
    }

    private void hideLoadingView() {
        if (loading != null) {
            loading.setVisibility(RelativeLayout.GONE);
        }
    }

    private void showLoadingView() {
        if (loading != null) {
            loading.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    /**
     * Shows a fragment that already exists for a drawer row: title goes to the log and the title
     * bar, and name becomes the fragment's category. hideAllFragment commits its own transaction
     * before this one is committed, so hiding everything runs first and the show of this fragment
     * wins. The position stack is not touched here.
     */
    private void relaunchFragment(String title, String name, int position, Fragment fragment) {
        Log.d(LOG_TAG, "relaunchFragment:  name: " + title + " currentFragment: " + fragment);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft =  fragmentManager.beginTransaction();
        ((FeedBoard)fragment).setCategory(name);
        ((FeedBoard)fragment).setCode(currentCountryCode);
        currentFragment = fragment;
        Log.d(LOG_TAG, "relaunchFragment:  hideAllFragment" );
        hideAllFragment();
        ft.show(fragment);
        ft.commit();
        Log.d(LOG_TAG, "relaunchFragment:  setItemChecked" );
        drawerListView.setItemChecked(position, true);
        setTitle(title);
        drawerLayout.closeDrawer(drawerListView);
        Log.d(LOG_TAG, "relaunchFragment:  leave" );
    }
    /**
     * Shows the content for a drawer position, which must lie within dynamic_menu or the list
     * lookup throws. A fragment already tagged with the row's menu_item is shown again; otherwise
     * the row's type chooses a new fragment or an action.
     */
    private void selectItem(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft =  fragmentManager.beginTransaction();
        HashMap<String,Object> item = dynamic_menu.get(position);
        String menu_item = (String)item.get("menu_item");
        String name =(String)item.get("name");
        Log.d(LOG_TAG, "selectItem: position " + position) ;
        Fragment last_frag =  getSupportFragmentManager().findFragmentByTag(menu_item);
        if (last_frag != null ) {
            Log.d(LOG_TAG, "selectItem: relauch " + position) ;
            lastPosition = position;
            relaunchFragment(name, menu_item, position, last_frag);
        } else {
            String menu_type = (String)dynamic_menu.get(position).get("type");
            // Only home_item, item, my_item and other_apps rows create a fragment; the other
            // branches start a screen or dialog and return.
            if (menu_type.equals("home_item")) {
                currentFragment = new HomeChannelsFragment();
            } else
            if (menu_type.equals("item")){
               currentFragment = new ChannelsFragment();
            } else  if (menu_type.equals("my_item")){
                currentFragment = SaveFeedsFragment.newInstance(currentCountryCode, menu_item, name);
            } else if (menu_type.equals("add_cont")){
               // Rows that open another screen or dialog return here, leaving the current
               // fragment, lastPosition and the stack unchanged.
               launchChannelsFinder(false);
               return;
            } else if (menu_type.equals("edit_cont")) {
                mBoadUtils.showStreamSelector(mCode, null, msgHandler);
                return;
            } else if (menu_type.equals("settings")) {
                launchSettings();
                return;
            }  else if (!menu_type.equals("other_apps")) {
                if (menu_type.equals("login")) {
                    Bundle args = new Bundle();
                    args.putString("code", "GH");
                    args.putString("category", "");
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                } else  if (menu_type.equals("about")) {
                    AboutDialog about = new AboutDialog(this);
                    about.setTitle(getString(R.string.about_this_app));
                    about.show();
                    return;
                } else {
                    return;
                }

            } else {
                currentFragment = MyAppsFragment.newInstance(name, menu_item);
            }
            // The fragment learns its drawer position and uses menu_item as its category, with the
            // country fixed to GH.
            Bundle   args = new Bundle();
            args.putInt("feed_number", position);
            args.putString("feed_code", "GH");
            args.putString("feed_category",menu_item);
            args.putString("feed_name",name);
            currentFragment.setArguments(args);
            // Hidden in a transaction committed before this add, so only the new fragment is
            // visible afterwards.
            hideAllFragment();
            // Tagged with menu_item so later selections, hideAllFragment and getFragmentHandler
            // can find it.
            ft.add(R.id.content_frame, currentFragment, menu_item);

            ft.commit();
            mFragmentList.add(currentFragment);
            drawerListView.setItemChecked(position, true);
            setTitle(name);
            drawerLayout.closeDrawer(drawerListView);

            // Only newly added fragments are pushed; showing one again through relaunchFragment
            // leaves the stack as it is.
            lastPosition = position;
            mPositionStack.push(lastPosition);

        }
    }

    private void launchSettings() {
        // Opens settings for the fixed code GH with a fade transition.
        Bundle args = new Bundle();
        args.putString("feed_code", "GH");
        args.putString("feed_category","settings");
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * With isInit true the finder is started for a result under MSG_INIT_CHANNELS_SELECTION, so
     * onActivityResult continues the load; otherwise it is a plain launch with a slide animation.
     */
    private void launchChannelsFinder(boolean isInit) {
        Bundle args = new Bundle();
        args.putString("code", "GH");
        args.putString("category","");
        args.putBoolean("is_init", isInit);
        Intent intent = new Intent();
        intent.setClass(this, FeedSelectionActivity.class);
        intent.putExtras(args);
        if (isInit) {
            startActivityForResult(intent, Messages.MSG_INIT_CHANNELS_SELECTION);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
    }
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }
    /**
     * Hides, in one transaction, every fragment tagged with a current menu_item; a fragment whose
     * tag is no longer in dynamic_menu is left as it is.
     */
    void hideAllFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft =  fragmentManager.beginTransaction();
        for (HashMap<String,Object> map : dynamic_menu) {
            String menu_item = (String)map.get("menu_item");
            Fragment last_frag =  getSupportFragmentManager().findFragmentByTag(menu_item);
            if (last_frag != null) {
                ft.hide(last_frag);
            }
        }
        ft.commit();
    }

    public Handler   getFragmentHandler(String category) {
        Log.d(LOG_TAG, "getFragmentHandler:  category: " + category);

        Handler handler = null;
        // Looks up the fragment for the category, falling back to the one tagged home.
        Fragment fragment =  getSupportFragmentManager().findFragmentByTag(category);
        if (fragment == null) {
            fragment =  getSupportFragmentManager().findFragmentByTag("home");
        }
        if (fragment != null) {
            try {
                handler = ((FeedBoard)fragment).getHandler();
            } catch (ClassCastException e) {
                // A tagged fragment that is not a FeedBoard yields no handler.
                handler = null;

            }
        } else {
            // With neither fragment present, msgHandler itself is returned, and msgHandler then
            // skips forwarding to itself.
            handler = msgHandler;
        }
        return handler;
    }

    /**
     * Returns the channel data, blocking until it has been loaded on the first run.
     */
    public  HashMap<String, HashMap<String,Object>> getMediaDB() throws InterruptedException {
        Log.d(LOG_TAG, "getMediaDB: dataAvailable "  + dataAvailable) ;
        // Returns at once when data is marked available or mediaDB has any entry; waiting is
        // considered only for an empty map before a load has finished.
        if(dataAvailable == false && (mediaDB == null || mediaDB.size() <= 0  )) {
            Log.d(LOG_TAG, "getMediaDB: isInitialFirstRun:  "  + mSettings.isInitialFirstRun()) ;
            // Waits only on the initial first run or when Settings has no feed for the country,
            // otherwise returning the empty map. The permit is released by code on the main thread
            // (onPostExecute or onActivityResult), so calling this on the main thread in that
            // state would block the thread that has to release it.
            if (mSettings.isInitialFirstRun() || mSettings.getCountryFeed(currentCountryCode, null) == null) {
                Log.d(LOG_TAG, "getMediaDB: Wait ") ;
                semaphore.acquire();
                Log.d(LOG_TAG, "getMediaDB: Data Avalaible ") ;
                return mediaDB;
            } else {
                return mediaDB;
            }
        } else {
            Log.d(LOG_TAG, "getMediaDB: dataAvailable 1 ") ;
            return mediaDB;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer icon in line with the drawer state after the activity has been
        // restored.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer; other items go to
        // the default handling.
        return (actionBarDrawerToggle.onOptionsItemSelected(item)) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The result code and data are not read: whatever the user chose, the drawer is
            // rebuilt, one waiter in getMediaDB is released and, if no fragment is showing yet,
            // the last position is selected.
            case Messages.MSG_INIT_CHANNELS_SELECTION:
                reloadDrawerMenus();
                releaseSemaphore();
                if (currentFragment == null) {
                    selectItem(lastPosition);
                }
                break;
            default:
        }
    }

    /**
     * First load step: checks stored channels off the main thread while the splash is shown.
     */
    private class ReadDataBaseChannels extends AsyncTask<String, Integer, Integer> {
        int chanels_size = 0;
        @Override
        protected void onPreExecute() {
            showSplashScreenDialog();
        }
        @Override
        protected Integer doInBackground(String... params) {
            // Runs off the main thread; mMedia is taken from the static map only when Settings
            // reports no stored channels.
            chanels_size = mSettings.getChannelsSize();
            if (chanels_size <= 0) {
                mMedia = mediaDB.get(currentCountryCode);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideSplashScreenDialog();
            // Stored channels: show the last position and mark data available. No stored channels
            // and no map in mediaDB: fetch with updateChannelsOnline. Otherwise release one waiter
            // and show the last position.
            if (chanels_size > 0) {
                selectItem(lastPosition);
                dataAvailable = true;
            } else
                if (mMedia == null || mMedia.isEmpty()) {
                   new updateChannelsOnline().execute();
                } else {
                    dataAvailable = true;
                    semaphore.release();
                    selectItem(lastPosition);
                }
        }
    }

    public Handler getHanler() {
        return msgHandler;
    }

    /**
     * Returns the index of the first row whose type matches; a null or unmatched type also gives
     * 0, the Home row, so 0 alone does not prove a match. With three categories, settings gives 9.
     */
    public int getFragmentPositionByType(String type) {
        int pos = 0;
        for (HashMap<String,Object> map : dynamic_menu) {
            String type_name = (String)map.get("type");
            if ( type_name != null && type  != null &&  type_name.equals(type)) {
                return pos;
            }
            pos++;
        }
        return 0;
    }
    /**
     * Built during field initialisation with no explicit looper, so it binds to the thread
     * constructing the activity, the main thread, and every case runs there.
     */
    final Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            int msg_id = msg.getData().getInt("MSG_ID");
            switch(msg_id) {
                // These list messages go to the fragment for their category, and the drawer is
                // rebuilt afterwards.
                case Messages.MSG_READ_SINGLE_FEED:
                case Messages.MSG_ADD_NEW_FEED:
                case Messages.MSG_REFRESH_LIST:
                case Messages.MSG_REMOVE_FROM_LIST:
                case Messages.MSG_REFRESH_SAVED_LIST:
                case Messages.MSG_LAUNCH_CATEGORY:
                    Log.d(LOG_TAG, "handleMessage: msg_id: " + msg_id);
                    String cat = msg.getData().getString("category");
                    Handler currentHandler = getFragmentHandler(cat);
                    Log.d(LOG_TAG, "handleMessage: currentHandler: " + currentHandler);
                    // Skipping this handler keeps a message from being posted back to itself when
                    // getFragmentHandler found no fragment.
                    if (currentHandler != null && currentHandler != this) {
                        Message fr_msg = currentHandler.obtainMessage();
                        Bundle b = new Bundle();
                        // The whole incoming bundle is copied, so category, name and any other
                        // keys reach the fragment unchanged.
                        b.putAll(msg.getData());
                        b.putInt("MSG_ID", msg_id);
                        fr_msg.setData(b);
                        currentHandler.sendMessage(fr_msg);
                    }
                    reloadDrawerMenus();
                    break;
                case Messages.MSG_REFRESH_CHANNELS:
                    // The message's bundle goes to every added fragment, relabelled as
                    // MSG_REFRESH_LIST.
                    updateChannelsFragment(msg.getData());
                    break;
                case Messages.MSG_RELOAD_MENU:
                    reloadDrawerMenus();
                    // Reselects only when nothing is showing yet, so an open fragment stays in
                    // place.
                    if (currentFragment == null) {
                        selectItem(lastPosition);
                    }
                    break;

                case Messages.MSG_RELOAD_LAST_FRAGMENT:
                    reloadDrawerMenus();
                    int last = 0;
                    // The top of the stack is the current position, so the first pop discards it
                    // and the second gives the previous one; a stack of 0, 4, 7 pops 7 and 4 and
                    // selects 4. With one or no entries, position 0 is selected.
                    if (!mPositionStack.empty()) {
                        mPositionStack.pop();
                    }
                    if (!mPositionStack.empty()) {
                        last = mPositionStack.pop();
                    }
                    selectItem(last);
                    break;
                case Messages.MSG_INIT_WITH_LOGIN:
                    // Opens login with sync requested, using the static instance as the context.
                    Bundle args = new Bundle();
                    args.putString("code", "GH");
                    args.putString("category", "");
                    args.putBoolean("login_with_sync", true);
                    Intent intent = new Intent();
                    intent.putExtras(args);
                    intent.setClass(instance, LoginActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Every fragment gets MSG_REFRESH_LIST, with add_bundle's entries copied in when it is given.
     */
    public void updateChannelsFragment(Bundle add_bundle) {
        // Only fragments added by this instance through selectItem are reached, and each must be a
        // FeedBoard for the cast.
        for (Fragment f : mFragmentList) {
            Handler currentHandler = ((FeedBoard)f).getHandler();
            if (currentHandler != null) {
                String cat = ((FeedBoard)f).getCategory();
                Log.d(LOG_TAG, "handleMessage: <== MSG_REFRESH_CHANNELS ==>: cat: " + cat);
                Message fr_msg = currentHandler.obtainMessage();
                Bundle b = new Bundle();
                if (add_bundle != null) {
                    b.putAll(add_bundle);
                }
                // Set after putAll, so an MSG_ID inside add_bundle, such as the
                // MSG_REFRESH_CHANNELS value passed from msgHandler, is replaced.
                b.putInt("MSG_ID", Messages.MSG_REFRESH_LIST);
                fr_msg.setData(b);
                currentHandler.sendMessage(fr_msg);
            }
        }
    }
    public Handler getCurrentHandler() {
        // Null until a fragment has been created or reshown through selectItem.
        return (currentFragment == null) ? null : ((FeedBoard)currentFragment).getHandler();
    }

    private void doUpate() {
        // Each call starts a new read task, so pressing retry again runs another full load.
        if(currentCountryCode != null) {
            new ReadDataBaseChannels().execute();
        }
    }

    /**
     * Second load step, used when nothing is stored: fetches the country's channels off the main
     * thread behind the splash.
     */
    private class updateChannelsOnline extends AsyncTask<String, Integer, Integer> {
        HashMap<String, Object>  media = null;
        @Override
        protected Integer doInBackground(String... urls) {
            if(fm != null) {
                 // With fm null, media stays null and the error box is shown.
                 media = fm.getLocalChannels(currentCountryCode, 0, 60);
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
            showSplashScreenDialog();
        }


        @Override
        protected void onPostExecute(Integer result)  {
            hideSplashScreenDialog();
            mMedia = media;
            // A null map shows the error box with its retry button; the splash is already hidden
            // at this point.
            if (mMedia == null) {
                if(errorBox != null) {
                    errorBox.setVisibility(RelativeLayout.VISIBLE);
                }
            } else
                if (!media.isEmpty()) {
                   // Non-empty results open the channel finder with request code MSG_INIT_CHANNELS_SELECTION, and
                   // onActivityResult releases the semaphore when it returns.
                   launchChannelsFinder(true);
                } else {
                    // Storing the empty map gives mediaDB an entry, so later getMediaDB calls take
                    // the fast path instead of waiting.
                    mediaDB.put(currentCountryCode, mMedia);
                    semaphore.release();
                    dataAvailable = true;
                    selectItem(lastPosition);
                    Log.d(LOG_TAG, "semaphore.release()" ) ;
                }
        }
    }

    /**
     * Logs each outcome of the social sign-in dialog under the Share-Menu tag and keeps no state.
     */
    private final class ResponseListener implements DialogListener
    {
        @Override
        public void onComplete(Bundle values)
        {
            Log.d("Share-Menu","Authentication Successful");
        }

        @Override
        public void onError(SocialAuthError error)
        {
            error.printStackTrace();
            Log.d("Share-Menu", error.getMessage());
        }

        @Override
        public void onCancel()
        {
            Log.d("Share-Menu","Authentication Cancelled");
        }

        @Override
        public void onBack()
        {
            Log.d("Share-Menu","Dialog Closed by pressing Back Key");
        }

    }

}
