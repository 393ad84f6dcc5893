/*
 * Binds the settings screen's controls to the values kept in Settings. onCreateView sets up the
 * action bar, inflates the layout and creates Settings before calling initFormListeners, which
 * needs both. initFormListeners sets each toggle and seek bar from its stored value and attaches
 * listeners that write changes back. Toggles save on every click, while seek bars save only when
 * the finger lifts. Changing the update rate also restarts the update alarm through Utils, and the
 * clear-cache button hands its work to PurgeService.
 */
package com.dorrevia.ghanajournal;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class SettingsFragment extends Fragment {

	private static final String ARG_CATEGORY = "category";
	private static final String ARG_CODE = "code";
	private static final String TAG = SettingsFragment.class.getName();

	private String mCategory;
	private String mCode;
	private View mainView = null;
	private Button buttonClear_cache = null;
	private ToggleButton toggleButtonUpdate_notication = null;
	private ToggleButton toggleButtonUpdateFeedList = null;
	private ToggleButton toggleButtonHideRead = null;
	private ToggleButton toggleButtonLoadImageOnWifi = null;

	private SeekBar seekBarArticlesPerFeed;
	private SeekBar seekBarFeedUpdateRate;
	private SeekBar seekBarStreamPerCategory;
	private TextView tvArticlesPerFeed;
	private TextView tvFeedUpdateRate;
	private TextView tvStreamPerCategory;

	/**
	 * Static, so one reference is shared by every SettingsFragment. Each onCreateView replaces it
	 * with a new Settings built for its own activity.
	 */
	private static Settings mSettings = null;
	FeedBoardUtils mBoadUtils;

	/**
	 * param1 is stored as the code and param2 as the category.
	 */
	public static SettingsFragment newInstance(String param1, String param2) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CODE, param1);
		args.putString(ARG_CATEGORY, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public SettingsFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mCode = getArguments().getString(ARG_CODE);
			mCategory = getArguments().getString(ARG_CATEGORY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs on every view creation: standard navigation plus an up arrow, which
		// onOptionsItemSelected handles as android.R.id.home.
		ActionBar ab = getActivity().getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayHomeAsUpEnabled(true);

		mBoadUtils = new FeedBoardUtils(getActivity());
		mainView = inflater.inflate(R.layout.fragment_settings, container,
				false);
		mSettings = new Settings(getActivity());
		initFormListeners();

		return mainView;
	}

	/**
	 * action_share is consumed without doing anything. The home case has no break, so after
	 * onBackPressed it falls into default and returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share:

			return true;
		case android.R.id.home:
			getActivity().onBackPressed();
		default:
			return false;
		}
	}

	void initFormListeners() {

		buttonClear_cache = (Button) mainView
				.findViewById(R.id.buttonClear_cache);
		buttonClear_cache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PurgeService.purgeCache(getActivity());
			}
		});

		// This segments deals with the Update notification toggle button state
		toggleButtonUpdate_notication = (ToggleButton) mainView
				.findViewById(R.id.toggleButtonUpdate_notication);
		// Click listeners are used rather than change listeners, so the setChecked calls here and
		// in the hide-read listener never save anything on their own.
		toggleButtonUpdate_notication.setChecked(mSettings
				.shouldShowUpdateNotification());
		toggleButtonUpdate_notication
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (toggleButtonUpdate_notication.isChecked())
							mSettings.setShowUpdateNotification(true);
						else
							mSettings.setShowUpdateNotification(false);
					}
				});

		// This segments deals with the Hide read feed toggle button state
		toggleButtonHideRead = (ToggleButton) mainView
				.findViewById(R.id.toggleButtonHideRead);
		toggleButtonHideRead
				.setChecked(mSettings.shouldHideReadFeed());
		toggleButtonHideRead
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						mSettings.shouldHideReadFeed();
						if (toggleButtonHideRead.isChecked()) {
							mSettings.setHideReadFeed(true);
						} else {
							mSettings.setHideReadFeed(false);
						}

						// Reads the value back from Settings and sets the toggle to it, so the
						// button shows what was stored rather than only its own click state.
						boolean val = mSettings.shouldHideReadFeed();
						toggleButtonHideRead.setChecked(val);
					}
				});

		// This segments deals with the Update Feed list toggle button state

		toggleButtonUpdateFeedList = (ToggleButton) mainView
				.findViewById(R.id.toggleButtonUpdateFeedList);
		toggleButtonUpdateFeedList.setChecked(mSettings
				.shouldUpdateFeedList());
		toggleButtonUpdateFeedList
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (toggleButtonUpdateFeedList.isChecked())
							mSettings.saveUpdateFeedList(true);
						else
							mSettings.saveUpdateFeedList(false);

					}
				});

		toggleButtonLoadImageOnWifi = (ToggleButton) mainView
				.findViewById(R.id.toggleButtonImageOnWifiOnly);
		toggleButtonLoadImageOnWifi.setChecked(mSettings
				.shouldLoadImagesOnWifiOnly());
		toggleButtonLoadImageOnWifi
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (toggleButtonLoadImageOnWifi.isChecked())
							mSettings.setLoadImagesOnWifiOnly(true);
						else
							mSettings.setLoadImagesOnWifiOnly(false);
					}
				});

		seekBarArticlesPerFeed = (SeekBar) mainView
				.findViewById(R.id.seekBarArticlesPerFeed);
		// Maps the stored article count to steps of ten. A count of 30 gives |29|/10 = 2, and the
		// listener turns step 2 back into (2+1)*10 = 30. A count of 25 also gives step 2, and it
		// is saved as 30 the next time the bar is released.
		seekBarArticlesPerFeed.setProgress(Math.abs(mSettings.getFeedMAX() - 1)
				/ 10);

		// This segments deals with the feed update rate seek bar.
		seekBarFeedUpdateRate = (SeekBar) mainView
				.findViewById(R.id.seekBarFeedUpdateRate);
		// The bar shows hours minus one, so a rate of 3 gives progress 2 and a rate of 0 gives
		// |−1| = 1. setProgress clamps the value to the bar's range.
		seekBarFeedUpdateRate
				.setProgress(Math.abs(mSettings.getFeedUpdateRate() - 1));

		tvArticlesPerFeed = (TextView) mainView
				.findViewById(R.id.tvArticlesPerFeed);
		// This label uses the stored count directly. For a count that is not a multiple of ten it
		// can differ from the bar: 25 is shown while the bar stands at step 2.
		tvArticlesPerFeed.setText(mSettings.getFeedMAX() + " "
				+ getActivity().getString(R.string.articles_per_feed));

		tvFeedUpdateRate = (TextView) mainView
				.findViewById(R.id.tvFeedUpdateRate);

		// Built from the bar's progress plus one, so the label shows the value after any clamping
		// rather than the stored rate.
		tvFeedUpdateRate.setText(getActivity().getString(
				R.string.feed_update_rate)
				+ " "
				+ (seekBarFeedUpdateRate.getProgress() + 1)
				+ " "
				+ getActivity().getString(R.string.hours));

		seekBarArticlesPerFeed
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Saves only on release. onProgressChanged is empty, so the label does not
					// follow the thumb while dragging.
					public void onStopTrackingTouch(SeekBar seekBar) {
						int c_p = (seekBar.getProgress() + 1) * 10;
						tvArticlesPerFeed.setText(c_p
								+ " "
								+ getActivity().getString(
										R.string.articles_per_feed));
						mSettings.saveFeedMAX(c_p);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progresValue, boolean fromUser) {
					}
				});

		seekBarFeedUpdateRate
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Each step is one hour: progress 0 saves 1, and progress 5 saves 6.
						int c_p = (seekBar.getProgress() + 1) * 1;
						tvFeedUpdateRate.setText(getActivity().getString(
								R.string.feed_update_rate)
								+ " "
								+ c_p
								+ " "
								+ getActivity().getString(R.string.hours));
						mSettings.saveFeedUpdateRate(c_p);

						// The alarm is cancelled, then started again with the rate read back from
						// Settings times 60; 6 hours gives 360.
						Utils.CancelAlarm(getActivity());
						long time = mSettings.getFeedUpdateRate() * 60L;
						Log.d(TAG, "startUpdateTime : progress: " + time);
						Utils.startUpdateTimer(getActivity(), time);

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progresValue, boolean fromUser) {
					}
				});

	}
}
