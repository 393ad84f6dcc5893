/*
 * Fetches news feeds over HTTP, decodes them with a detected character set, parses them with SAX
 * into lists of article maps, and caches site icons as small PNG files in the app's private
 * storage. A feed read first calls detectEncoding, which makes its own full GET with the Apache
 * client to find a charset and writes the HTTP status into the caller's MutableInt. Only at status
 * 200 does a second GET through OkHttp fetch the body for parseFeed. read also skips a feed whose
 * Last-Modified value matches the caller's stored one, and both readers save the new value through
 * Settings. Icons go through fetch, scaleIcon and openFileOutput, and later calls reuse the saved
 * file.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FeedReader {
	private static final String TAG = FeedReader.class.getName();

	/**
	 * Same value as Context.MODE_PRIVATE, so files written with it by openFileOutput are readable
	 * only by this app.
	 */
	private static final int MODE_PRIVATE = 0;
	/**
	 * Created in the constructor; read and readAllways store each feed's Last-Modified value in
	 * it, keyed by the feed url.
	 */
	private Settings mSettings = null;
	private static final int HTTP_STATUS_OK = 200;
	
	/**
	 * Null until detectStreamEncoding or read picks one at random from Config.WEB_AGENTS_LIST;
	 * read then reuses it, while detectStreamEncoding replaces it on every call.
	 */
	String mUser_agent;
	/**
	 * Shared by read and detectStreamEncoding; readAllways opens its connection on a client of its
	 * own.
	 */
	OkHttpClient client = new OkHttpClient();

	private Context mContext;
	private File cacheDir;

	public FeedReader(Context ctx) {
		mContext = ctx;
		// External storage is used only when it is mounted for reading and writing; otherwise the
		// app's internal cache directory is chosen.
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// We can read and write the media
			cacheDir = new File(
					android.os.Environment.getExternalStorageDirectory(),
					"Android/data/com.dorrevia.ghanajournal");
		} else {
			// Load another directory, probably local memory
			cacheDir = ctx.getCacheDir();
		}

		// The result of mkdirs is not checked, so construction goes on even if the directory could
		// not be created.
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		mSettings = new Settings(ctx);
	}

	/**
	 * The whole stream is read into memory with the given encoding before parsing, so the SAX
	 * parser gets characters rather than bytes. Returns null when is is null or when reading fails
	 * before the handler exists; if parsing throws later, the handler's articles so far are still
	 * returned.
	 */
	public ArrayList<HashMap<String, String>> parseFeed(InputStream is,
			String favicon, String encoding) {

		/* Parse Articles */
		FeedXMLHandler myfeedHandler = null;

		if (is != null) {

			try {
				StringBuilder pageInput = Utils.inputStreamToString(is,
						encoding);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				// FeedXMLHandler matches on localName, which a parser fills only when namespace aware
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Do not resolve external entities of downloaded feeds
				try {
					// A parser that doesn't know these features throws a SAXException subclass,
					// which is swallowed so the feed still parses with its defaults.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
				}
				myfeedHandler = new FeedXMLHandler(favicon, encoding, mContext);
				xr.setContentHandler(myfeedHandler);
				InputSource inputSource = new InputSource();
				inputSource.setEncoding(encoding);

				// A character stream takes precedence over the InputSource encoding, so the
				// decoding done by inputStreamToString is what actually applies.
				inputSource.setCharacterStream(new StringReader(pageInput
						.toString()));
				if (encoding != null)
					inputSource.setEncoding(encoding);
				xr.parse(inputSource);

			} catch (Exception e) {
				System.out.println("XML Parsing Exception = " + e);
			}

		}

		if (myfeedHandler != null) {
			return myfeedHandler.getArticles();
		}
		return null;

	}

	public ArrayList<HashMap<String, String>> read(String url, String name,
			String favicon) {
		// With no hash, the Last-Modified check can never suppress the result, and the status
		// written into the throwaway MutableInt is lost.
		return read(url, name, favicon, null, new MutableInt(0));
	}

	/**
	 * Returns null for a null or empty url, when offline, on a non-200 status from either request,
	 * when the feed is unchanged, or on any exception. On return, status holds the last HTTP code
	 * seen. The lock serializes reads on one instance, which also covers use of mUser_agent and
	 * client.
	 */
	public ArrayList<HashMap<String, String>> read(String url, String name,
			String favicon, String hash, MutableInt status) {
		if (url == null)
			return null;

		if (url.length() == 0)
			return null;

		if (!Utils.isConnected(mContext)) {
			return null;
		}

		synchronized (this) {
			try {
				URL sourceUrl = new URL(url);
				// detectEncoding performs a complete GET and sets status; the body request below
				// runs only if that status is 200. When it falls back to detectStreamEncoding,
				// status holds that request's code instead.
				String encoding = detectEncoding(sourceUrl, status);

				if (status.value == HTTP_STATUS_OK) {
					HttpURLConnection urlConnection = client.open(sourceUrl);
					urlConnection.setConnectTimeout(20 * 1000);
					urlConnection.setReadTimeout(20 * 1000);
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);

					if(mUser_agent == null) {
						int rnd = Utils.randInt(0, Config.WEB_AGENTS_LIST.size() - 1);
						mUser_agent = Config.WEB_AGENTS_LIST.get(rnd);
					}
					urlConnection.setRequestProperty("User-Agent", mUser_agent);
					
					urlConnection.connect();
					// Overwrites the code left by detectEncoding with the code of this body
					// request.
					status.value = urlConnection.getResponseCode();
					if (status.value != HTTP_STATUS_OK) {
						Log.d(TAG, "read: connection error(" + status.value
								+ ") url: ********** " + url);
						urlConnection.disconnect();
						return null;
					}

					// getLastModified gives 0 when the header is missing. Example: hash "12345"
					// with a header worth 12345 ms returns null as nothing new; a value of 0 is
					// never treated as unchanged, so the feed is parsed and "0" is stored.
					Long last_mod = urlConnection.getLastModified();
					if (hash != null && last_mod != 0 && hash.equals(last_mod.toString())) {
						Log.d(TAG, "read: nothing new for url: " + url);
						urlConnection.disconnect();
						return null;
					}

					// Stored before the body is read, so the value is saved even if parsing later
					// yields nothing.
					mSettings.updateStreamLastUpdate(url, last_mod.toString());

					InputStream feed_inputStream = urlConnection.getInputStream();
					if (feed_inputStream == null) {
						Log.d(TAG, "read: void for url: " + url);
						return null;
					}
					Log.d(TAG, "read: parseFeed ********** url: " + url);

					// parseFeed reads the whole stream into a string first, so disconnecting right
					// after it does not cut the parse short.
					ArrayList<HashMap<String, String>> articles = parseFeed(feed_inputStream, favicon, encoding);
					urlConnection.disconnect();
					if (articles != null) {
						Log.d(TAG, "read: END parseFeed ********* url: " + url + " articles.size(): " + articles.size());
					} else {
						Log.d(TAG, "read: POST parseFeed articles: " + articles);
					}
					return articles;
				} else {
					Log.d(TAG, "read: connection error(" + status.value + ") url: ********** " + url);
					return null;
				}

			} catch (Exception e) {
				System.out.println("XML Pasing Excpetion = " + e);
				return null;
			}
		}
	}

	// read without caring of articles changed.
	public ArrayList<HashMap<String, String>> readAllways(String url, String name,
			String favicon, String hash, MutableInt status) {
		// Behaves like read except that it never compares Last-Modified against hash, so a 200
		// response is always parsed.
		if (url == null)
			return null;

		if (url.length() == 0)
			return null;

		if (!Utils.isConnected(mContext)) {
			return null;
		}

		synchronized (this) {
			try {
				URL sourceUrl = new URL(url);
				String encoding = detectEncoding(sourceUrl, status);
				if (status.value == HTTP_STATUS_OK) {
					// Uses its own new client and a fixed Firefox user agent instead of the shared
					// client and mUser_agent.
					OkHttpClient client = new OkHttpClient();
					HttpURLConnection urlConnection = client.open(sourceUrl);
					urlConnection.setConnectTimeout(20 * 1000);
					urlConnection.setReadTimeout(20 * 1000);
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.setRequestProperty("User-Agent",
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
					urlConnection.connect();
					status.value = urlConnection.getResponseCode();
					if (status.value != HTTP_STATUS_OK) {
						Log.d(TAG, "read: connection error(" + status.value
								+ ") url: ********** " + url);
						urlConnection.disconnect();
						return null;
					}

					// The Last-Modified value is still recorded, so a later read call can compare
					// against it.
					Long last_mod = urlConnection.getLastModified();
					mSettings.updateStreamLastUpdate(url, last_mod.toString());
					InputStream feed_inputStream = urlConnection.getInputStream();
					if (feed_inputStream == null) {
						Log.d(TAG, "read: void for url: " + url);
						return null;
					}
					Log.d(TAG, "read: parseFeed ********** url: " + url);

					ArrayList<HashMap<String, String>> articles = parseFeed(feed_inputStream, favicon, encoding);
					urlConnection.disconnect();
					if (articles != null) {
						Log.d(TAG, "read: END parseFeed ********* url: " + url + " articles.size(): " + articles.size());
					} else {
						Log.d(TAG, "read: POST parseFeed articles: " + articles);
					}
					return articles;
				} else {
					Log.d(TAG, "read: connection error(" + status.value + ") url: ********** " + url);
					return null;
				}

			} catch (Exception e) {
				System.out.println("XML Pasing Excpetion = " + e);
				return null;
			}
		}
	}

	/**
	 * The cache key is a hash of image_url. When offline it returns null, even if the icon is
	 * already cached; on success or a cache hit it returns the APP_DIR path, and on any failure
	 * Config.RSS_ICON.
	 */
	public String getFavicon(String url_hash, String image_url) {

		String favicon_filename = null;
		String favicon_url = null;

		if (!Utils.isConnected(mContext)) {
			return null;
		}

		try {

			String favicon_hash = Utils.getFaviconUrlHash(image_url);

			favicon_url = image_url;

			favicon_filename = favicon_hash + ".png";

			// getFileStreamPath points into the same private files directory that openFileOutput
			// writes to, so an icon saved earlier skips the download.
			if (!mContext.getFileStreamPath(favicon_filename).exists()) {

				InputStream is = fetch(favicon_url, false);
				if (is == null) {
					return Config.RSS_ICON;
				}

				// decodeStream returns null for data that isn't a decodable image, which leads to
				// the RSS_ICON fallback below.
				Bitmap bmp = BitmapFactory
						.decodeStream(new java.io.BufferedInputStream(is));
				is.close();

				if (bmp == null) {
					return Config.RSS_ICON;
				}

				FileOutputStream fav_out_file = mContext.openFileOutput(
						favicon_filename, MODE_PRIVATE);

				Bitmap favicon_bmp = scaleIcon(bmp);

				// PNG is lossless, so the quality value 90 has no effect on the output.
				favicon_bmp.compress(Bitmap.CompressFormat.PNG, 90, fav_out_file);
				fav_out_file.close();
			}

		} catch (FileNotFoundException e) {
			return Config.RSS_ICON;
		} catch (Exception e) {
			return Config.RSS_ICON;
		}

		return Config.APP_DIR + "/" + favicon_filename;
	}

	public String getFaviconUrl(String url_str) {
		return Utils.getFaviconUrl(url_str);
	}

	/**
	 * The icon URL is derived from the page URL by Utils.getFaviconUrl. There is no connectivity
	 * check here, but fetch returns null when offline, so an uncached icon then falls back to
	 * Config.RSS_ICON.
	 */
	public String getFavicon(String url_str) {

		String favicon_filename = null;
		String favicon_url = null;

		try {
			String favicon_hash = Utils.getFaviconUrlHash(url_str);
			favicon_url = Utils.getFaviconUrl(url_str);

			favicon_filename = favicon_hash + ".png";

			if (!mContext.getFileStreamPath(favicon_filename).exists()) {

				InputStream is = fetch(favicon_url, false);
				if (is == null) {
					return Config.RSS_ICON;
				}

				Bitmap bmp = BitmapFactory
						.decodeStream(new java.io.BufferedInputStream(is));
				is.close();

				if (bmp == null) {
					return Config.RSS_ICON;
				}

				FileOutputStream fav_out_file = mContext.openFileOutput(
						favicon_filename, MODE_PRIVATE);

				Bitmap favicon_bmp = scaleIcon(bmp);

				favicon_bmp.compress(Bitmap.CompressFormat.PNG, 90, fav_out_file);
				fav_out_file.close();
			}

		} catch (FileNotFoundException e) {
			return Config.RSS_ICON;
		} catch (Exception e) {
			return Config.RSS_ICON;
		}

		return Config.APP_DIR + "/" + favicon_filename;

	}

	/**
	 * Returns the content, read into memory, only for a 200 response. It returns null when offline,
	 * on any other status, or on any exception, including a null use_mobile_header, which fails
	 * when unboxed. The client is shut down before returning. The caller owns and closes the stream.
	 */
	public InputStream fetch(String url, Boolean use_mobile_header) {

		InputStream stream = null;
		HttpClient client = new DefaultHttpClient();

		if (Utils.isConnected(mContext)) {

			try {

				URI uri = new URI(url);
				HttpGet method = new HttpGet(uri);

				if (use_mobile_header) {
					method.setHeader(
							"User-Agent",
							"Mozilla/5.0 (Linux; U; Android 0.5; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
				} else {
					method.setHeader(
							"User-Agent",
							"Mozilla/5.0 (Linux; U; en-us) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
				}

				HttpResponse res = client.execute(method);

				HttpEntity e = res.getEntity();
				StatusLine status = res.getStatusLine();
				if (status.getStatusCode() == HTTP_STATUS_OK) {
					// The entity is copied into a byte array so the stream stays readable after
					// the client is shut down below.
					stream = new java.io.ByteArrayInputStream(EntityUtils.toByteArray(e));
				}
			} catch (Exception e) { }
		}
		// Runs on every path, including offline and failed requests, so each call releases its
		// client's connections.
		client.getConnectionManager().shutdown();

		return stream;
	}

	/**
	 * Only the height is tested and the output is always square. Heights under 94 give a 64x64
	 * bitmap with a 48x48 white square at offset 8 and the image scaled onto it; heights of 94 and
	 * above are scaled to 64x64; a null input returns null. Example: 32x32 becomes 48x48 centered
	 * with an 8-pixel transparent margin; 128x96 becomes 64x64 with its aspect ratio lost.
	 */
	static Bitmap scaleIcon(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		int ImageHeight = 64;
		int offset = 8;
		// 64 - 8 * 2 = 48, the side of the white square and of the scaled image.
		int inner = ImageHeight - offset * 2;

		Bitmap bmp = bitmap;

		// Small icons are drawn centered on a white square
		if (bitmap.getHeight() < 94) {
			bmp = Bitmap.createBitmap(ImageHeight, ImageHeight,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);

			Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Overrides the ANTI_ALIAS_FLAG given to the constructor, so the square and the bitmap
			// are drawn without anti-aliasing.
			sStrokePaint.setAntiAlias(false);
			// Opaque white; the alpha byte is ff.
			sStrokePaint.setColor(0xffffffff);

			canvas.drawRect(offset, offset, inner + offset, inner + offset,
					sStrokePaint);
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, inner, inner,
					true);
			canvas.drawBitmap(scaled, offset, offset, sStrokePaint);

			sStrokePaint.setAntiAlias(true);
		} else if (bitmap.getHeight() > ImageHeight) {
			bmp = Bitmap.createScaledBitmap(bitmap, ImageHeight, ImageHeight,
					true);
		}

		return bmp;

	}

	/**
	 * The second fallback of detectEncoding, using OkHttp with a freshly chosen random user agent
	 * that is kept in mUser_agent. Returns null on a ProtocolException or a non-200 status, which
	 * makes read give up; returns "UTF-8" on a timeout or other IO error; otherwise returns what
	 * Utils.detectStreamEncoding finds in the body.
	 */
	private String detectStreamEncoding(URL urlObj, MutableInt status) {	
		HttpURLConnection connection = client.open(urlObj);
		connection.setConnectTimeout(20 * 1000);
		connection.setReadTimeout(20 * 1000);
		try {
			connection.setRequestMethod("GET");
		} catch (ProtocolException e) {			
			return null;
		}
		connection.setDoInput(true);

		int rnd = Utils.randInt(0, Config.WEB_AGENTS_LIST.size() - 1);
		mUser_agent = Config.WEB_AGENTS_LIST.get(rnd);
		connection.setRequestProperty("User-Agent", mUser_agent);
		try {
			status.value = connection.getResponseCode();
			if (status.value != HTTP_STATUS_OK) {
				return null;
			}
			try {
				return Utils.detectStreamEncoding(connection.getInputStream());
			} catch (IOException ex) {
				Log.d(TAG, "detectEncoding: Error  url: " + urlObj.toString() + " : " + ex.toString());
			}
		} catch (MalformedURLException e) {			
			Log.d(TAG, "detectEncoding: MalError  url: " + urlObj.toString() + " : " + e.toString());
		} catch (SocketTimeoutException ex) {			
			Log.d(TAG, "detectEncoding: timeout  url: " + urlObj.toString() + " : " + ex.toString());
			return "UTF-8";
		} catch (IOException e) {
		}
		return "UTF-8";	
	}
	
	/**
	 * The timeout is 5000 ms, or 7000 ms on a GSM network. A charset in the first Content-Type
	 * header wins: "text/xml; charset=ISO-8859-1" gives "ISO-8859-1". Otherwise the XML
	 * declaration on the body's first line is used, lowercased: encoding="Windows-1252" gives
	 * "windows-1252". At status 200 with neither present, "UTF-8", XML's default, is returned. A
	 * non-200 status or an IO error goes on to detectStreamEncoding, and a timeout gives "UTF-8".
	 */
	private String detectEncoding(URL urlObj, MutableInt status){
	    String encoding = null;
	    int timeout = 5000;
	    boolean found = false;
	    if(Utils.isNetworkTypeGSM(mContext)){
	    	timeout = 7000;
	    }
	    try {
	    	
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            HttpClient client = new DefaultHttpClient(httpParams);
	        HttpGet httpget = new HttpGet(urlObj.toString());
	        httpget.setHeader("User-Agent",
	        		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
	        HttpResponse response = client.execute(httpget);
	        // The caller's status is set here, before any charset work, so read can tell whether
	        // to fetch the body.
	        status.value = response.getStatusLine().getStatusCode();
	        if(status.value == HTTP_STATUS_OK){
	        	Header[] headers = response.getAllHeaders();
		        for (Header header : headers) {
		        	
		            if (header.getName().equalsIgnoreCase("Content-Type")) {
		            	String contentTypeVal = header.getValue();
		            	// The lookbehind takes the text after "charset=" up to the next ';':
		            	// "text/html; charset=utf-8; x" gives "utf-8".
		            	Pattern re = Pattern.compile("(?<=charset=)[^;]*" ); // regex for the charset value
		            	Matcher set = re.matcher(contentTypeVal);
		            	if(set.find())
		            	{
		            		try{
		            			encoding = set.group(0);
		            			found = true;
		            		}catch(Exception ex){			            			
		            			Log.d(TAG, "ex: "+ex.toString());
		            		}
		            		// A bare "charset=" with nothing after it gives an empty match, which
		            		// becomes "utf-8".
		            		if(encoding.isEmpty())encoding = "utf-8";
		            	}
		            	// Only the first Content-Type header is examined, even when it carries no
		            	// charset.
		            	break;
		            }
		        }
		        
		        if(!found){
		        	try{
		        		InputStream ips = response.getEntity().getContent();
			        	// Only the first line is examined, so a declaration that starts on a later
			        	// line is not found and "UTF-8" is returned.
			        	String line = getFirstLine(ips);
			        	line = line.toLowerCase();
			        	// The name must be quoted and consist of word characters and hyphens; the
			        	// line is already lowercased, so the result is too.
			        	Pattern pattern = Pattern.compile("encoding=[\"']([\\w\\-_]+)[\"']");
		                Matcher matcher = pattern.matcher(line);
		                if (matcher.find()) {
		                    encoding = matcher.group(1);
		                }
		                ips.reset();
		        	}catch(Exception ex){			            			
		        		Log.d(TAG, "Network exception url: " + urlObj.toString() + " : " + ex.toString());
		        	}
		        }
		        client.getConnectionManager().shutdown();
		        return encoding != null ? encoding : "UTF-8";
	        } 
	        // Reached only for a non-200 status; encoding is still null, so the code below makes
	        // another request through detectStreamEncoding.
	        client.getConnectionManager().shutdown();
	    }catch (MalformedURLException e) {
	    	Log.d(TAG, "detectEncoding: MalError  url: " + urlObj.toString() + " : " + e.toString());
	    }catch (SocketTimeoutException ex) { 
	    	Log.d(TAG, "detectEncoding: timeout  url: " + urlObj.toString() + " : " + ex.toString());
		    return "UTF-8";
		}catch (IOException e1) {
	    	Log.d(TAG, "detectEncoding:  IOError  url: " + urlObj.toString() + " : " + e1.toString());
	    	
	    } 
	    if(encoding == null){
	    	encoding = detectStreamEncoding(urlObj, status);
	    }
	    return encoding;
	}

	/**
	 * Reads a local file's first line and returns the encoding from its XML declaration,
	 * lowercased, falling back to "utf-8" when nothing matches or the file can't be opened.
	 */
	private static String detectEncodingFile(String filename){
	    String encoding = "utf-8";
	    
	    try {
	    	InputStream is = new FileInputStream(filename);
	    	String line = getFirstLine(is);
	    	
	    	line = line.toLowerCase();
	        Pattern pattern = Pattern.compile("encoding=[\"']([\\w\\-_]+)[\"']");
	        Matcher matcher = pattern.matcher(line);
	        if (matcher.find()) {
	            encoding = matcher.group(1);
	        }
	        is.reset();
	    }catch (MalformedURLException e) {
	    }catch (IOException e1) {
	    } 
	    return encoding;
	}
		
	/**
	 * Returns "" for a null stream, and null for an empty stream or an IOException. The reader
	 * decodes with the platform's default charset and may consume more of the stream than the
	 * first line.
	 */
	private static String getFirstLine(InputStream is){
		if(is != null){
					
			final int MESSAGE_BUFFER_SIZE = 1024;
			final InputStream message =is;
			
			BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(message),
						MESSAGE_BUFFER_SIZE);
				return reader.readLine();
			} catch (IOException e) { }
		}else{
			return "";
		}
		return null;
		
	}
	
	/**
	 * Copies the stream into a private file named filename. Returns true once the copy finishes,
	 * and false for a null stream, a null context or an IOException.
	 */
	private boolean saveXMLFeed(String filename, InputStream is, String encoding) {
		if (is != null) {
			if (mContext != null) {
				String strCatch = null;
				InputStream in = new java.io.BufferedInputStream(is);
				byte[] buf = new byte[1024];
				int len = 0;

				try {

					FileOutputStream fOut = mContext.openFileOutput(filename,
							MODE_PRIVATE);

					// read returns -1 at end of stream, which ends the loop; each pass writes
					// exactly the len bytes just read.
					while ((len = in.read(buf)) > 0) {
						if (strCatch == null)
							strCatch = new String(buf, 0, len);

						fOut.write(buf, 0, len);

						strCatch += new String(buf, 0, len);
					}

					fOut.close();
					in.close();
					return true;
				} catch (IOException e) {
				}

			}
		}
		return false;
	}

}
