/*
 * Signs the user in through Facebook, Twitter or Google with SocialAuthAdapter, stores the profile
 * in Settings and pushes it to the server. A provider button clears the stored user and calls
 * authorize. ResponseListener then stores the provider name and requests the profile.
 * ProfileDataListener saves the name, email and access token, and then takes one of two paths. For
 * a comment login it sets a result and closes; otherwise it runs UpdateUserDataAsync. When the
 * activity was opened with login_with_sync, or the sync button was pressed, the task imports the
 * channel settings the server returns.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.SocialAuthConfig;
import org.brickred.socialauth.SocialAuthManager;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class LoginActivity extends ActionBarActivity implements View.OnClickListener {

	FeedManager mFman;
	Settings mSettings;

	private Context mContext;
	/**
	 * Set from the "login_with_sync" extra; in restore mode the sync button stays hidden and the
	 * server's settings are imported after login.
	 */
	boolean loginWithSync = false;
	/**
	 * Set only by synchSettings, so a manual sync also imports the settings the server returns.
	 */
	boolean Manualync = false;
	boolean loginForComment = false;
	SocialAuthAdapter adapter;
	boolean isLogIn = false;
	View mLoginView = null;
	View mAfterLoginView = null;
	View mSyncingProgressBar = null;
	View mSyncingBox = null;
	TextView mSyncingText = null;
	TextView mLoginText = null;
	TextView mLoginTextTitle = null;
	boolean logOut = false;
	/**
	 * Set on the comment-login path, so the activity closes as soon as it comes back to the front
	 * instead of waiting for the delayed runnable.
	 */
	boolean finishAfterResume = false;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			loginWithSync = extras.getBoolean("login_with_sync");
			loginForComment = extras.getBoolean("login_for_comment");
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		handler = new Handler();
		// The result defaults to canceled, so leaving without logging in reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		mContext = this;
		adapter = new SocialAuthAdapter(new ResponseListener());
		adapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebook);
		adapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
		adapter.addProvider(SocialAuthAdapter.Provider.GOOGLE, R.drawable.google);
		mSettings = new Settings(mContext);
		mFman = new FeedManager(mContext);
		// Cloud login views
		mLoginView = findViewById(R.id.content_login);
		mAfterLoginView = findViewById(R.id.content_after_login);
		mSyncingProgressBar = findViewById(R.id.progressBarSyncing);
		mSyncingBox = findViewById(R.id.syncingBox);
		if (mSyncingBox != null) {
			mSyncingBox.setVisibility(View.GONE);
		}
		mSyncingText = (TextView) findViewById(R.id.syncingText);
		mLoginText = (TextView) findViewById(R.id.login_text);
		mLoginTextTitle = (TextView) findViewById(R.id.login_text_title);
		// change text
		if (loginWithSync) {
			mLoginTextTitle.setText(R.string.cloud_text_restore);
			mLoginText.setText(R.string.cloud_login_restore);
		}

		String user_email = mSettings.getUserEmail();
		String social_auth_prov = mSettings.getSocialAuthProvider();

		Button buttonGP = (Button) findViewById(R.id.btnGplus);
		buttonGP.setOnClickListener(this);
		Button buttonFb = (Button) findViewById(R.id.btnFb);
		buttonFb.setOnClickListener(this);
		Button buttonTW = (Button) findViewById(R.id.btnTwitter);
		buttonTW.setOnClickListener(this);
		Button buttonLogout = (Button) findViewById(R.id.btnSignout);
		buttonLogout.setOnClickListener(this);
		buttonLogout.setText(getString(R.string.cloud_logout) + social_auth_prov);

		// The user counts as logged in only when both the stored email and the provider name are
		// non-empty.
		if (user_email != null && !user_email.isEmpty()) {
			if (social_auth_prov != null && !social_auth_prov.isEmpty()) {
				isLogIn = true;
			}
		}
		if (isLogIn) {

			showAfterLogin();

		} else {
			showLogin();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (finishAfterResume) {
			finish();
		}
	}

	public void showLogin() {
		mLoginView.setVisibility(View.VISIBLE);
		mAfterLoginView.setVisibility(View.GONE);
	}

	public void showAfterLogin() {
		// show synch button if normal login
		Button sync = (Button) findViewById(R.id.btnSynch);
		sync.setVisibility(View.GONE);

		mLoginView.setVisibility(View.GONE);
		mAfterLoginView.setVisibility(View.VISIBLE);
		// The sync button is hidden first and is shown and wired only outside restore mode.
		if (!loginWithSync) {
			sync.setOnClickListener(this);
			sync = (Button) findViewById(R.id.btnSynch);
			sync.setVisibility(View.VISIBLE);
		}
	}

	public void suideMe() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
		return;
	}

	public void btnFB_Click(View v) {
		// Stored user data is cleared before authorizing, so the name, email and token are filled
		// only from the new provider's profile.
		mSettings.logOutUser();
		adapter.authorize(LoginActivity.this, SocialAuthAdapter.Provider.FACEBOOK);
	}

	public void btnTW_Click(View v) {
		mSettings.logOutUser();
		adapter.authorize(LoginActivity.this, SocialAuthAdapter.Provider.TWITTER);
	}

	public void btnGOOGLE_Click(View v) {
		mSettings.logOutUser();
		adapter.authorize(LoginActivity.this, SocialAuthAdapter.Provider.GOOGLE);
	}

	public void synchSettings() {
		String user_email = mSettings.getUserEmail();
		String firstname = mSettings.getUserFirstname();
		String lastname = mSettings.getUserLastname();
		String social_auth_prov = mSettings.getSocialAuthProvider();
		String social_auth_access_token = mSettings.getSocialAuthAccessToken();

		if (user_email != null && !user_email.isEmpty()) {
			if (social_auth_prov != null && !social_auth_prov.isEmpty()) {
				if (social_auth_access_token != null) {
					// Update user account on server and sync settings
					Manualync = true;
					new UpdateUserDataAsync(user_email, firstname, lastname,
							mSettings.getSocialAuthProvider(), "").execute();
				}
			}
		}
	}

	public void logOut() {
		String user_email = mSettings.getUserEmail();
		String social_auth_prov = mSettings.getSocialAuthProvider();
		String social_auth_access_token = mSettings.getSocialAuthAccessToken();

		if (user_email != null && !user_email.isEmpty()) {
			if (social_auth_prov != null && !social_auth_prov.isEmpty()) {
				if (social_auth_access_token != null) {
					// Disconnect user social account
					SocialAuthConfig config = SocialAuthConfig.getDefault();
					SocialAuthManager manager = new SocialAuthManager();

					manager.disconnectProvider(social_auth_prov);
					// If loading the config file throws, the method returns before the local user
					// data is cleared, so the screen stays in its logged-in state.
					try {
						config.load("assets/oauth_consumer.properties");
						manager.setSocialAuthConfig(config);
					} catch (Exception e) {
						return;
					}
					manager.disconnectProvider(social_auth_prov);
					// Clear user data in settings
					mSettings.logOutUser();
					showLogin();

				}
			}
		}
	}

	/** Get social authentication response **/
	private final class ResponseListener implements DialogListener {
		public void onComplete(Bundle values) {

			Log.d("Share-Menu", "Authentication Successful");

			// Get name of provider after authentication
			final String providerName = values.getString("provider");
			// The provider name is stored before the profile arrives, so UpdateUserDataAsync and
			// the logout caption can read it from Settings.
			mSettings.setSocialAuthProvider(providerName);

			// Send asynchronous call for user profile
			adapter.getUserProfileAsync(new ProfileDataListener());

		}

		/**
		 * Back, cancel and error only log, and the login view stays as it is.
		 */
		public void onBack() {
			Log.d("Share-Menu", "Dialog Closed by pressing Back Key");

		}

		public void onCancel() {
			Log.d("Share-Menu", "Authentication Cancelled");

		}

		public void onError(SocialAuthError error) {
			error.printStackTrace();
			Log.d("Share-Menu", error.getMessage());

		}
	}

	private final class ProfileDataListener implements SocialAuthListener<Profile> {
		
		public void onError(SocialAuthError arg0) {

		}

		public void onExecute(String arg0, Profile prof) {
			Log.d("Custom-UI", "Receiving Data");

			Profile profileMap = prof;

			mSettings.setUserFirstname(profileMap.getFirstName());
			mSettings.setUserLastname(profileMap.getLastName());
			mSettings.setUserEmail(profileMap.getEmail());
			// The access token is the key of the current provider's access grant; synchSettings
			// and logOut require it to be non-null.
			mSettings.setSocialAuthAccessToken(adapter
					.getCurrentProvider().getAccessGrant().getKey());
			
			if (loginForComment) {
				Intent intent = new Intent();
				intent.putExtra("response_id", Messages.MSG_RESULT_LOGIN_FOR_COMMENT);
				// The result code is MSG_RESULT_LOGIN_FOR_COMMENT, not RESULT_OK, and the activity
				// finishes after 4500 ms or as soon as it resumes.
				setResult(Messages.MSG_RESULT_LOGIN_FOR_COMMENT, intent);
				handler.postDelayed(runnable, 4500);
				finishAfterResume = true;
			} else {
				

				// Here Manualync is false, so the returned settings are imported only when the
				// activity was started with login_with_sync.
				new UpdateUserDataAsync(profileMap.getEmail(),
						profileMap.getFirstName(), profileMap.getLastName(),
						mSettings.getSocialAuthProvider(), "").execute();
			}
		}

	}

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Close the activity after the delay
			finish();
		}
	};

	private class UpdateUserDataAsync extends
			AsyncTask<String, Integer, Integer> {
		String mFirstname;
		String mLastname;
		String mEmail;
		String mProvider;
		String mUserSettings;
		HashMap<String, Object> mRet;

		public UpdateUserDataAsync(String email, String fisrtname,
				String lastname, String provider, String settings) {
			mFirstname = fisrtname;
			mLastname = lastname;
			mEmail = email;
			mProvider = provider;
			mUserSettings = settings;
		}

		// Before starting background thread show the syncing progress
		protected void onPreExecute() {

			// Showing the after-login view here keeps the progress visible on that view while the
			// push runs.
			mSyncingProgressBar.setVisibility(View.VISIBLE);
			if (mSyncingBox != null) {
				mSyncingBox.setVisibility(View.VISIBLE);
			}
			showAfterLogin();

			super.onPreExecute();
		}

		/** Pushing user data to the server in background thread **/
		protected Integer doInBackground(String... params) {
			mRet = mFman.pushUserData(mEmail, mFirstname, mLastname,
					mProvider, mUserSettings);
			// The returned Integer is null; the server's answer travels in mRet.
			return null;
		}

		/**
		 * Once the data is pushed, sync the returned settings and update the views
		 **/
		protected void onPostExecute(Integer result) {
			// If we synch as result of social login, Read the settings and sync
			// them ourself
			if ((loginWithSync || Manualync) && mRet != null) {
				// resp defaults to an empty string, so a reply without "RESP" fails the "OK" check
				// instead of throwing.
				String resp = "";
				String settings = null;

				long count = -1;
				if (mRet.containsKey("RESP")) {
					resp = (String) mRet.get("RESP");
				}
				if (mRet.containsKey("SETTINGS")) {
					settings = (String) mRet.get("SETTINGS");

				}
				if (resp.equals("OK") && settings != null && !settings.isEmpty()) {
					// OK Parse the result and get all the channels for the user
					count = mSettings.jsonToChannels(settings);

				}
				// count stays -1 unless the import ran, so only an import that returns a positive
				// count, for example 3, sets the reload flag and shows that count with the
				// channels message.
				if (count > 0) {
					// the boards reload the imported channels when they resume
					mSettings.setReloadFeedBoard(true);
					// Show message to user
					Utils.showInfo(mContext, count + getString(R.string.channels_synch));
				}
			}
			mSyncingText.setText(R.string.syncing_finished);
			mSyncingProgressBar.setVisibility(View.GONE);
			// Update button caption
			Button buttonLogout = (Button) findViewById(R.id.btnSignout);
			// The caption is rebuilt because the provider name may have been set by this login
			// after onCreate drew it.
			String social_auth_prov = mSettings.getSocialAuthProvider();
			buttonLogout.setText(getString(R.string.cloud_logout) + social_auth_prov);
			super.onPostExecute(result);
		}
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onClick(View v) {
		// Each button is routed by its view id to its own handler method.
		int id = v.getId();
		switch (id) {
		case R.id.btnGplus:
			btnGOOGLE_Click(v);
			break;
		case R.id.btnFb:
			btnFB_Click(v);
			break;
		case R.id.btnTwitter:
			btnTW_Click(v);
			break;
		case R.id.btnSynch:
			synchSettings();
			break;
		case R.id.btnSignout:
			logOut();
			break;
		default:
			break;
		}

	}

}
