/*
 * Turns HTTP response bodies and JSON strings from the feed server into lists of string maps. Each
 * parse method reads the body through retrieveInputString, builds JSONObjects and copies fixed
 * keys into HashMap<String,String> entries. Any JSONException or IOException is swallowed and
 * reported as null or false. parseMediaSignature, parseMediaUpdate and parseFeedUpdate share
 * mMediaHeader, mMediaList and mFeedList: each clears some of them, fills them on success, and the
 * getters return whatever the latest call left, so callers parse first and read afterwards.
 * parseCountries, parseFeed and parseResponse return their result directly instead.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoteParser {

	private static final String TAG = RemoteParser.class.getName();

	/**
	 * Filled by parseMediaUpdate with one map per non-null Media entry. It stays null when that
	 * array is empty or parsing fails.
	 */
	private ArrayList<HashMap<String, String>> mMediaList;
	/**
	 * Set only by parseFeedUpdate, from the result of parseFeed.
	 */
	private ArrayList<HashMap<String, String>> mFeedList;
	/**
	 * Holds the Provider fields read by the last parse call. Its key set differs between
	 * parseMediaSignature, parseMediaUpdate and parseFeedUpdate.
	 */
	private HashMap<String, String> mMediaHeader;
	/**
	 * Used only by parseCountries, to look up drawable resource ids.
	 */
	private Context mContext = null;

	/** Create a new RemoteParser. */
	public RemoteParser(Context ctxt) {
		mContext = ctxt;
	}

	public HashMap<String, String> getMediaHeader() {
		return mMediaHeader;
	}

	public ArrayList<HashMap<String, String>> getMediaList() {
		return mMediaList;
	}

	public ArrayList<HashMap<String, String>> getFeedList() {
		return mFeedList;
	}

	/**
	 * Returns null for null input, for a JSON error or for an empty COUNTRIES array. Otherwise it
	 * returns one map per non-null entry, with code, icon_url and country. A single entry missing
	 * a key raises JSONException and discards the whole list, not just that entry.
	 */
	public ArrayList<HashMap<String, String>> parseCountries(String jsonString) {
		ArrayList<HashMap<String, String>> CountryList = null;
		if (jsonString != null) {

			JSONArray aMedia = null;
			try {
				JSONTokener tokener = new JSONTokener(jsonString);
				JSONObject resp = (JSONObject) tokener.nextValue();
				aMedia = resp.getJSONArray("COUNTRIES");
				int len = aMedia.length();

				if (len != 0) {
					CountryList = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < len; i++) {
						if (!aMedia.isNull(i)) {
							HashMap<String, String> aCountry = new HashMap<String, String>();
							JSONObject jsonMedia = aMedia.getJSONObject(i);
							aCountry.put("code", jsonMedia.getString("code"));
							// icon_url holds a resource id, not a URL. getIdentifier looks up a
							// drawable named after the lowercased code under a fixed package (code
							// GH becomes gh). It gives 0 when no such drawable exists, so the
							// stored value is then "0".
							aCountry.put("icon_url", String.valueOf(mContext
									.getResources()
									.getIdentifier(
											"com.caurys.afriquelive:drawable/"
													+ jsonMedia.getString(
															"code")
															.toLowerCase(),
											null, null)));
							aCountry.put("country",
									jsonMedia.getString("country"));
							CountryList.add(aCountry);
						}
					}
					Log.v(TAG, "parseCountries done");
				}
			} catch (JSONException ignore) {
				Log.d(TAG, "No COUNTRIES field ");
				CountryList = null;
			}
		}
		return CountryList;
	}

	/**
	 * Succeeds only when the body has a Provider object with PROVIDER, SIG and CMD; the header
	 * then holds provider, signature and cmd. Header and media list are cleared first, so after a
	 * false result getMediaHeader and getMediaList both return null. mFeedList is left untouched.
	 */
	public boolean parseMediaSignature(HttpEntity httpEntity) {
		boolean status = false;
		JSONObject resp = null;

		if (httpEntity != null) {
			mMediaHeader = null;
			mMediaList = null;

			String jsonString = null;
			if (httpEntity != null) {
				try {
					jsonString = retrieveInputString(httpEntity);
				} catch (IOException ignore) {
					Log.d(TAG, "No response field ");
				}
			}

			if (jsonString != null) {

				JSONObject Provider = null;
				try {
					resp = new JSONObject(jsonString);
					Provider = resp.getJSONObject("Provider");
					String provider = Provider.getString("PROVIDER");
					String signature = Provider.getString("SIG");
					String cmd = Provider.getString("CMD");

					mMediaHeader = new HashMap<String, String>();
					mMediaHeader.put("provider", provider);
					mMediaHeader.put("signature", signature);
					mMediaHeader.put("cmd", cmd);

					status = true;
					Log.v(TAG, "parseMediaSignature done");

				} catch (JSONException ignore) {
					Log.d(TAG, "No provider field ");
				}
			}
		}
		return status;
	}

	/**
	 * Reads a five-field Provider header and the Media array. It returns true even when Media is
	 * empty, and getMediaList then stays null.
	 */
	public boolean parseMediaUpdate(HttpEntity httpEntity) {
		boolean status = false;
		JSONObject resp = null;

		if (httpEntity != null) {
			mMediaHeader = null;
			mMediaList = null;

			String jsonString = null;
			if (httpEntity != null) {
				try {
					jsonString = retrieveInputString(httpEntity);
				} catch (IOException ignore) {
				}
			}

			if (jsonString != null) {

				JSONArray aMedia = null;
				JSONObject Provider = null;
				try {
					resp = new JSONObject(jsonString);
					Provider = resp.getJSONObject("Provider");
					aMedia = resp.getJSONArray("Media");
					String provider = Provider.getString("PROVIDER");
					String info = Provider.getString("INFO");
					String last_update = Provider.getString("LAST_UPDATE");
					String signature = Provider.getString("SIG");
					String cmd = Provider.getString("CMD");

					// The header is stored before the Media loop runs. A missing key in any entry
					// therefore leaves the header and the channels added so far in place, while
					// the method returns false.
					mMediaHeader = new HashMap<String, String>();
					mMediaHeader.put("provider", provider);
					mMediaHeader.put("info", info);
					mMediaHeader.put("last_update", last_update);
					mMediaHeader.put("signature", signature);
					mMediaHeader.put("cmd", cmd);

					int len = aMedia.length();
					if (len > 0) {
						mMediaList = new ArrayList<HashMap<String, String>>();
					}
					for (int i = 0; i < len; i++) {
						if (!aMedia.isNull(i)) {
							HashMap<String, String> aChannel = new HashMap<String, String>();
							JSONObject jsonMedia = aMedia.getJSONObject(i);
							aChannel.put("name", jsonMedia.getString("name"));
							aChannel.put("url", jsonMedia.getString("url"));
							aChannel.put("logo", jsonMedia.getString("logo"));
							aChannel.put("desc", jsonMedia.getString("desc"));
							aChannel.put("type", jsonMedia.getString("type"));
							aChannel.put("feedhash",
									jsonMedia.getString("feedhash"));
							mMediaList.add(aChannel);
						}
					}
					status = true;
					Log.v(TAG, "parseMediaUpdate done");

				} catch (JSONException ignore) {
				}
			}
		}
		return status;
	}

	/**
	 * Returns true only when Provider has PROVIDER, LAST_UPDATE and FEEDHASH and the same body
	 * holds a non-empty Feed array.
	 */
	public boolean parseFeedUpdate(HttpEntity httpEntity) {
		boolean status = false;
		JSONObject resp = null;

		if (httpEntity != null) {
			mMediaHeader = null;
			mFeedList = null;

			String jsonString = null;
			if (httpEntity != null) {
				try {
					jsonString = retrieveInputString(httpEntity);
				} catch (IOException ignore) {
				}
			}

			if (jsonString != null) {

				JSONObject Provider = null;
				try {
					resp = new JSONObject(jsonString);
					Provider = resp.getJSONObject("Provider");
					String provider = Provider.getString("PROVIDER");
					String last_update = Provider.getString("LAST_UPDATE");
					String feed_hash = Provider.getString("FEEDHASH");

					mMediaHeader = new HashMap<String, String>();
					mMediaHeader.put("provider", provider);
					mMediaHeader.put("last_update", last_update);
					mMediaHeader.put("feed_hash", feed_hash);
					// The raw body is kept under feedstring, so a caller can rebuild the list
					// later by passing it to parseFeed.
					mMediaHeader.put("feedstring", jsonString);

					Log.v(TAG, "parseMediaUpdate done");

					// parseFeed parses the same body a second time to read the Feed array. If it
					// returns null, the header stays filled but the result is false.
					mFeedList = parseFeed(jsonString);
					if (mFeedList != null)
						status = true;

				} catch (JSONException ignore) {
				}
			}
		}
		return status;
	}

	/**
	 * Follows the same rules as parseCountries: null for null input, a JSON error or an empty Feed
	 * array. Otherwise it returns one map per non-null entry, with title, article and date.
	 */
	public ArrayList<HashMap<String, String>> parseFeed(String jsonString) {
		ArrayList<HashMap<String, String>> FeedList = null;
		if (jsonString == null)
			return FeedList;

		JSONArray aMedia = null;

		try {
			JSONTokener tokener = new JSONTokener(jsonString);
			JSONObject resp = (JSONObject) tokener.nextValue();
			aMedia = resp.getJSONArray("Feed");
			int len = aMedia.length();

			if (len != 0) {
				FeedList = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < len; i++) {
					if (!aMedia.isNull(i)) {
						HashMap<String, String> aFeed = new HashMap<String, String>();
						JSONObject jsonMedia = aMedia.getJSONObject(i);
						aFeed.put("title", jsonMedia.getString("title"));
						aFeed.put("article", jsonMedia.getString("article"));
						aFeed.put("date", jsonMedia.getString("date"));
						FeedList.add(aFeed);
					}
				}
				Log.v(TAG, "parseMediaUpdate done");
			}
		} catch (JSONException ignore) {
			FeedList = null;
		}

		return FeedList;
	}

	/**
	 * Returns the raw body text, or null if reading it fails; no JSON parsing is done.
	 */
	public String parseMessageResponse(HttpEntity httpEntity) {
		String jsonString = null;
		try {
			jsonString = retrieveInputString(httpEntity);
		} catch (IOException ignore) {
		}
		return jsonString;
	}

	/**
	 * Returns null for a null entity, for a read error, or for text that is not a JSON object.
	 */
	public JSONObject parseResponse(HttpEntity httpEntity) {
		JSONObject mResp = null;
		if (httpEntity != null) {
			String jsonString = null;
			if (httpEntity != null) {
				try {
					jsonString = retrieveInputString(httpEntity);
				} catch (IOException ignore) {
					Log.d(TAG, "No response field ");
				}
			}

			try {
				if (jsonString != null) {
					// avoid space at the end and beginning
					jsonString = jsonString.replace("\n", "");
					mResp = new JSONObject(jsonString.trim());
				}
			} catch (JSONException ignore) {
				Log.d(TAG, "No response field ");
			}
		}
		return mResp;
	}

	/**
	 * Reads the whole entity into memory in 512-byte chunks and decodes it with the platform
	 * default charset. Any IOException is replaced by a new one with a fixed message, so the
	 * original cause is not passed on.
	 */
	protected String retrieveInputString(HttpEntity httpEntity)
			throws IOException {
		try {
			InputStream inputStream = httpEntity.getContent();
			byte[] sBuffer = new byte[512];
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// Read response into a buffered stream
			int readBytes = 0;
			// read returns -1 only at end of stream. Writing readBytes bytes rather than the full
			// buffer keeps a short last chunk from adding stale bytes.
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			inputStream.close();
			return new String(content.toByteArray());
		} catch (IOException ignore) {
			throw new IOException("Problem communicating with the server");
		}
	}
}
