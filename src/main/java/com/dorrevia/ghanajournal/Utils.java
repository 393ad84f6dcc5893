/*
 * Static helpers used across the app: hashing and hex encoding, URL and string handling,
 * connectivity checks, resource lookup, screen and cell sizing, status-bar notifications, and
 * alarm scheduling. The only mutable shared state is the progress dialog, which showProgessDialog
 * stores and hideProgessDialog dismisses. The favicon helpers build a site-root favicon URL and
 * feed it, or a name plus Config.FAVICON_NAME, into getSHA1 or getCRC to get stable keys. The
 * alarm methods come in start/cancel pairs that build broadcast intents to the same receiver class
 * with request code 0, so a cancel matches the alarm the start method set.
 */
package com.dorrevia.ghanajournal;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import junit.framework.Assert;

import org.mozilla.universalchardet.UniversalDetector;

@SuppressLint("NewApi")
public class Utils {
	/**
	 * Highest Fibonacci index that shouldShow tests; fib(45) is 1,134,903,170, so larger run
	 * values are never matched.
	 */
	private static final int N = 45;
	/**
	 * Holds only the most recent dialog; a second show replaces the reference, and hide dismisses
	 * only that last one.
	 */
	static ProgressDialog ringProgressDialog;
	private final static String LOG_TAG = Utils.class.getName(); 
	
    /**
     * Shows an indeterminate dialog that the user cannot dismiss, so it stays up until
     * hideProgessDialog is called.
     */
    public static void showProgessDialog(Context ctxt, String title, String message) {
    	ringProgressDialog = ProgressDialog.show(ctxt, title, message, true);
    	ringProgressDialog.setCancelable(false);
    }
    
    public static void hideProgessDialog() {
    	if (ringProgressDialog != null) {
    		ringProgressDialog.dismiss();
    	}
    }
	
	/**
	 * True only after more than 60 whole minutes; toMinutes truncates, so a gap of 60m59s gives 60
	 * and returns false. A null or future date also returns false.
	 */
	public static boolean shouldUpdateChannel(Date lastUpdate) {
		boolean result = false;
		if (lastUpdate != null) {
			Date now = new Date();
			long duration = now.getTime() - lastUpdate.getTime();
			long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);
			if (diffInMinutes > 60) {		// one hour update time
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns the text after the last dot, e.g. "a.tar.gz" gives "gz". With no dot, substring(-1)
	 * throws and is caught, leaving "". Null or empty input returns null.
	 */
	public static String getExtension(String file) {
		String r = null;
		if (file != null && !file.isEmpty()) {
			r =""; 
			try {
				r = file.substring(file.lastIndexOf(".")).replace(".","");
			} catch (Exception e) {};
		}
		return r;
	}
	
	/**
	 * Reads until read returns 0 or -1. BigInteger with signum 1 reads the digest as non-negative,
	 * and its hex form drops leading zero digits, so unlike getSHA1(String) the result can be
	 * shorter than 40 characters. An IOException yields null, and the stream is not closed here.
	 */
	public static String getSHA1(InputStream is) {
		String checksum = null;
		if (is != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] buffer=new byte[8192];
			   int numOfBytesRead;
			   while( (numOfBytesRead = is.read(buffer)) > 0){
			       md.update(buffer, 0, numOfBytesRead);
			   }
			   byte[] hash=md.digest();
			   checksum =new BigInteger(1, hash).toString(16);
			} catch (IOException | NoSuchAlgorithmException  e) {
			}
		}
		return checksum;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset; because bytesToHex keeps leading
	 * zeros, the result is always 40 lowercase hex characters.
	 */
	public static String getSHA1(String str) {
		String hash = null;
		if (str != null) {
			byte defaultBytes[] = str.getBytes( );
			try{
				MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
				algorithm.reset( );
				algorithm.update(defaultBytes);
				byte messageDigest[] = algorithm.digest();
				hash = bytesToHex(messageDigest);
			} catch(NoSuchAlgorithmException nsae){} 
		}
		return hash;
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first. For byte -1, b >> 4
	 * sign-extends to -1, and masking with 0x0f gives 15 for both nibbles, so the output is "ff".
	 */
	public static String bytesToHex(byte[] b) {
		 char hexDigit[] = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
		'f' };
		 StringBuffer buf = new StringBuffer();

		 for (int j = 0; j < b.length; j++) {
			 buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
			 buf.append(hexDigit[b[j] & 0x0f]);
		 }
		return buf.toString();
	}
	
	public static void showInfo(Context context, String msg) {
		Toast.makeText(context, msg,
				Toast.LENGTH_SHORT).show();
	}

    /**
     * A null context or no active network gives false; otherwise the result is true only when the
     * active network's state is exactly CONNECTED.
     */
    public static boolean isConnected(Context context) {

		boolean result = false;
        if (context != null) {
            ConnectivityManager connectivityManager =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null){
                NetworkInfo.State networkState = networkInfo.getState();

                if(networkState.compareTo(NetworkInfo.State.CONNECTED) == 0){

                	result = true;
                }
            }			
		}
        return result;
    }
    
	
	/**
	 * Reads a static int field by name, such as a generated resource id; for a static field the
	 * object argument to getInt is ignored. A missing field, a non-static field or a non-int field
	 * throws inside the try, and the method returns -1.
	 */
	public static int getResId(String variableName, Class<?> c) {
	    int resId = -1;
	    try {
	        Field idField = c.getDeclaredField(variableName);
	        resId = idField.getInt(idField);
	    } catch (Exception e) {
	    }
	    return resId;
	}

	/**
	 * Unlike isConnected, this dereferences the context directly, so the context must not be null.
	 * The result is true for a Wi-Fi active network whatever its connection state.
	 */
	public static boolean isNetworkTypeWifi(Context mContext) {
		boolean result = false;
	    ConnectivityManager mConnectivity =  (ConnectivityManager)mContext.getSystemService( android.content.Context.CONNECTIVITY_SERVICE );
	    
	    NetworkInfo info = mConnectivity.getActiveNetworkInfo( );
	    
		// getActiveNetworkInfo() returns null when no network is active
		if (info != null) { 
			int netType = info.getType();
			if (netType == ConnectivityManager.TYPE_WIFI) 
				{
				result = true;
			}
		}
		return result;   
	}

	/**
	 * Same lookup as isNetworkTypeWifi, but it tests for TYPE_MOBILE.
	 */
	public static boolean isNetworkTypeGSM(Context mContext) {
		boolean result = false;
	    ConnectivityManager mConnectivity =  (ConnectivityManager)mContext.getSystemService( android.content.Context.CONNECTIVITY_SERVICE );
	    
	    NetworkInfo info = mConnectivity.getActiveNetworkInfo( );
	    
		// getActiveNetworkInfo() returns null when no network is active
		if (info != null) { 
			int netType = info.getType();
			if (netType == ConnectivityManager.TYPE_MOBILE) 
				{
				result = true;
			}
		}
		return result;   
	}
	
    /**
     * Produces the same string as getSHA1(getFaviconUrl(url_str)). A malformed URL gives null.
     */
    public static String getFaviconUrlHash(String url_str) {
    	String hash = null;
	    try {
			URL url = new URL(url_str);
			hash = Utils.getSHA1(url.getProtocol() + "://" + url.getAuthority() + "/" + "favicon.ico");
		} catch (MalformedURLException e) {
		}
    	return hash;
    }

    public static String getFaviconUrl(String url_str) {
    	String favicon_url = null;
	    try {
			URL url = new URL(url_str);
			favicon_url = url.getProtocol() + "://" + url.getAuthority() + "/" + "favicon.ico";
		} catch (MalformedURLException e) {
		}
    	return favicon_url;
    }

    public static String getNameFromUrl(String url_str) {
    	String authority = "";
    	if (url_str != null) {
    		authority = null;
    		try {
    			URL url = new URL(url_str);
    			authority = url.getAuthority();
    		} catch (MalformedURLException e) {
    		}
    	}
    	return authority;
    }
    
    /**
     * Computed recursively with fib(0)=0 and fib(1)=1; any n below 2, including negatives, is
     * returned as is.
     */
    public static long fib(int n) {
        if (n <= 1) return n;
        else return fib(n-1) + fib(n-2);
    }

     
    /**
     * True only when run is an even Fibonacci number up to fib(N). For run=8, fib(6) matches and 8
     * is even, so it returns true. For run=5, fib(5) matches but is odd, and fib(6)=8 is greater,
     * so the loop breaks with false. run=0 is never matched because the loop starts at fib(1)=1.
     */
    public static boolean shouldShow(long run) {
    	boolean result = false;
    	
    	for (int i = 1; i <= N; i++) {
        	long index = fib(i);
			if (index == run) {
        		Log.e(LOG_TAG, "Index: " + index);
        		if ((run % 2) == 0) {
            		Log.e(LOG_TAG, "Show Index: " + index);
        			result = true;
        			break;
        		}
        		
        	} else {
        		if (index > run) {
        			break;
        		}
        	}
        }
    	return result;
    }
    
    /**
     * The junit asserts throw AssertionFailedError on null arguments. getIdentifier returns 0 when
     * no drawable has this name.
     */
    public static int getDrawable(Context context, String name)
    {
        Assert.assertNotNull(context);
        Assert.assertNotNull(name);
     
        return context.getResources().getIdentifier(name, 
            "drawable", context.getPackageName());
    }
    
    /**
     * Copies until read returns -1 in 1024-byte chunks. Any exception is swallowed, so output can
     * be partial with no signal to the caller, and neither stream is closed.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        try {
	        final int buffer_size=1024;
	        byte[] bytes=new byte[buffer_size];
	        for(;;)
	          {
	          int count = is.read(bytes, 0, buffer_size);
	          if(count==-1)
	              break;
	          os.write(bytes, 0, count);
	          }
        }
        catch(Exception ex){}
    }
    
    /**
     * Styles the text in place from the first " - " to the end with a gray-brown color at 80%
     * size, e.g. "Headline - Source" is styled from index 8. The argument must actually be
     * Spannable or the cast throws. The method returns null when the text is null, has 3
     * characters or fewer, or has no separator after index 0.
     */
    public static Spannable formatTitle(CharSequence text) {
    	Spannable WordtoSpan = null;
    	
    	if (text != null) {
    	    int len = text.length();
	    	if (len > 3) {
		    	int sep_pos = text.toString().indexOf(" - ");
		    	if (sep_pos > 0) {
			    	WordtoSpan = (Spannable)text;        
			    	StyleSpan bss = new StyleSpan(android.graphics.Typeface.NORMAL);
			    	ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(108, 92, 90));
			    	WordtoSpan.setSpan(fcs, sep_pos, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			    	WordtoSpan.setSpan(new RelativeSizeSpan(0.8f), sep_pos, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);        
			    	WordtoSpan.setSpan(bss, sep_pos, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);		    		
		    	}
	    	}
    	}
    	return WordtoSpan;
    }

    public static String pad(String value, int length) {
      return pad(value, length, " ");
    }

    /**
     * Left-pads by repeatedly prepending `with` until the length reaches `length`, e.g. pad("7",
     * 3, "0") gives "007". A value already that long is returned unchanged, and a multi-character
     * `with` can overshoot the target length.
     */
    public static String pad(String value, int length, String with) {
      StringBuilder result = new StringBuilder(length);
      result.append(value);

      while (result.length() < length) {
        result.insert(0, with);
      }

      return result.toString();
    }
    
    /**
     * CRC32 of the default-charset bytes, ranging from 0 to 2^32-1. getFaviconIdFromName narrows
     * this to int, so values above Integer.MAX_VALUE wrap to negative, e.g. 0xFFFFFFFF becomes -1.
     */
    public static long getCRC(String text) {
    	CRC32 crc = new CRC32();
    	crc.update(text.getBytes());   
    	return crc.getValue();
    }
    
    public static String getFaviconTagFromName(String name) {
    	String tag = name + Config.FAVICON_NAME;
    	return getSHA1(tag);
    }
    
    public static int getFaviconIdFromName(String name) {
    	return (int)getCRC(name + Config.FAVICON_NAME);
    }
    
    /**
     * The line must be non-null and non-empty, otherwise charAt(0) throws.
     */
    public static String capitalizeFirst(String line)
    {
    	return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }    
    
    /**
     * PendingIntent matching ignores extras, so this plain intent with request code 0 matches and
     * cancels the alarm set by startUpdateTimer.
     */
    public static void CancelAlarm(Context context) {
            Intent intent = new Intent(context,  MyAlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
    }
    

	/**
	 * alarm_time is in minutes and sets both the first delay and the repeat interval; for example,
	 * 30 gives a first run in 30 minutes and then an interval of 1,800,000 ms. FLAG_CANCEL_CURRENT
	 * replaces any earlier pending intent, so calling this again reschedules rather than adding a
	 * second alarm.
	 */
	public static void startUpdateTimer(Context context, long alarm_time) {
		// Set the alarm here.
		AlarmManager service = (AlarmManager)context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, MyAlarmReceiver.class);
		i.putExtra("code", "GH");
		i.putExtra("alarm_event", Messages.MSG_ALARM_UPDATE_CHANNELS);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar cal = Calendar.getInstance();
		// First run after alarm_time minutes
		cal.add(Calendar.MINUTE, (int) alarm_time);
		//
		// Fetch every alarm_time minutes
		// InexactRepeating allows Android to optimize the energy consumption
		//
		service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				alarm_time * 60 * 1000, pending);
	}
	
    /**
     * An instance method that cancels the same alarm as CancelAlarm, so a caller needs a Utils
     * instance to use it.
     */
    public void stopFeedUpdateService(Context context) {
            Intent intent = new Intent(context,  MyAlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
    }
    
    /**
     * Repeats every 1440 minutes (86,400,000 ms). The first trigger is today at 02:00:00.000 on a
     * clone of the current time; if that time has already passed, AlarmManager fires right away
     * and then repeats daily.
     */
    public static void startPurgeService(Context context) {
    	long alarmTime = 1440;
    	// Set the alarm here.
    	AlarmManager service = (AlarmManager)context
    			.getSystemService(Context.ALARM_SERVICE);
    	Intent i = new Intent(context, PurgeAlarmReceiver.class);
    	i.putExtra("code", "GH");
    	i.putExtra("alarm_event", Messages.MSG_ALARM_PURGE);
    	PendingIntent pending = PendingIntent.getBroadcast(context, 0, i,
    			PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	Calendar cur_cal = Calendar.getInstance();
    	Calendar cal = (Calendar)cur_cal.clone();
    	// define 02:00 in the morning
    	// set hour and minutes

    	cal.set(Calendar.HOUR_OF_DAY, 02);
		cal.set(Calendar.MINUTE, 0); 
		cal.set(Calendar.SECOND, 0); // set seconds to zero
		cal.set(Calendar.MILLISECOND, 0);
		service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				alarmTime * 60 * 1000, pending);
    }
    
    /**
     * Matches the alarm set by startPurgeService through the same receiver class and request code,
     * because extras are ignored when pending intents are compared.
     */
    public static void stopPurgeService(Context context) {
            Intent intent = new Intent(context,  PurgeAlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
    }
    
    /**
     * Divides the pixel dimension by density to get dp back, then adds 50% and truncates. For
     * example, 100dp at density 2.0 is 200px, which becomes 100, then 150.
     */
    public static int getFeedCellHeight(Context context) {
		final float scaleRatio = context.getResources().getDisplayMetrics().density;
		final float dimenPixHeight = context.getResources().getDimension(R.dimen.feed_cell_height);
		final float dimenOrginalHeight = (dimenPixHeight  / scaleRatio ) * 1.0f;
		return (int)(dimenOrginalHeight + 0.5f*dimenOrginalHeight);
    }
    
    public static int getFeedCellWidth(Context context) {
		final float scaleRatio = context.getResources().getDisplayMetrics().density;
		final float dimenPixWidth = context.getResources().getDimension(R.dimen.feed_cell_width);
		final float dimenOrginalWidth = (dimenPixWidth / scaleRatio ) * 1.0f;
		return (int)(dimenOrginalWidth + 0.5f*dimenOrginalWidth);
    }
    
    /**
     * Scales by horizontal dpi over 160 rather than by logical density. For example, a 36px size
     * at xdpi 320 gives a factor of 2 and a result of 18. The screenLayout and orientation values
     * do not affect the result.
     */
    public static int getFeedTitleFontSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    float densityFactor = metrics.xdpi / 160;
	    int fs = (int) context.getResources().getDimension(R.dimen.title_font_size);
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		int orientation = context.getResources().getConfiguration().orientation;
	    return (int) (fs / densityFactor);    	
    }
    
    /**
     * Same notification without a large icon.
     */
    public static void sendStatusBarNotification(Context ctxt, String code, String category, String name,
    		int position, HashMap<String, String> feed) {
    	sendStatusBarNotification(ctxt, code, category, name, position, feed, null);
    }
    
    @SuppressLint("NewApi")
	public static void sendStatusBarNotification(Context ctxt, String code, String category, String name,
    		int position, HashMap<String, String> feed, Bitmap b) {
    	if (ctxt != null) {
    		Intent intent = new Intent(ctxt, MainActivity.class);
    		intent.putExtra("code", code);
    		intent.putExtra("category", category);
    		intent.putExtra("name", name);
    		intent.putExtra("position", position);
    		intent.putExtra("feed", feed);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    		PendingIntent pIntent = PendingIntent.getActivity(ctxt, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    		Notification n;
    		
    		if (b != null) {
    			n = new Notification.Builder(ctxt)
    			        .setContentTitle(name + " | " + feed.get("title"))
    			        .setContentText(feed.get("title"))
    			        .setSmallIcon(R.drawable.ic_notification_gj)
    			        .setLargeIcon(b)
    			        .setContentIntent(pIntent)
    			        .setAutoCancel(true).build();    			
    		} else {
    			n = new Notification.Builder(ctxt)
    			        .setContentTitle(name + " | " + feed.get("title"))
    			        .setContentText(feed.get("title"))
    			        .setSmallIcon(R.drawable.ic_notification_gj)
    			        .setContentIntent(pIntent)
    			        .setAutoCancel(true).build();
    		}
    		NotificationManager notificationManager = 
    				(NotificationManager)ctxt.getSystemService(Context.NOTIFICATION_SERVICE);

    		notificationManager.notify(0, n);
    	}
    }
    
public static String removeBMIShit(String url) {
	String tag = "/bmi/";
	if (url == null) {
		url = null;
	} else {
	// keep only the part after the last "/bmi/" proxy prefix
    	int index = url.lastIndexOf(tag);
    	if (index != -1) {
    		if (url.contains("1.1.") || url.contains("1.2.")) {
    			url = "http://" + url.substring(index + tag.length());
    		}
    	}
	}
	return url;
}

/**
 * Matches values case-insensitively and returns the first matching key in HashMap iteration order,
 * which is unspecified when several keys share a value. With no match, the searched value itself
 * is returned. Values in the map must be non-null.
 */
public static Object getKeyFromValue(HashMap<String, String>hm, String value) {
    for (Object o:hm.keySet()) {
      String map_value = hm.get(o);
      if (map_value.equalsIgnoreCase(value)) {
        return o;
      }
    }
    return value;
  }

/**
 * Deletes entries whose last-modified time is older than `days` days; for example, days=7 sets the
 * cutoff 604,800,000 ms before now. Expects folder to be a directory, since listFiles returns null
 * otherwise. Results of delete are ignored.
 */
public static void deleteOldImages(long days, File folder) {
	if (folder != null) {
		if (folder.exists()) {
			File[] listFiles = folder.listFiles();
			long eligibleForDeletion = System.currentTimeMillis() - (days*24L*60L*60L*1000L);
			for (File listFile: listFiles) {
			    if (listFile.lastModified() < eligibleForDeletion) {
			        listFile.delete();
			    }
			}
		}
	}
}

/**
 * Feeds 2048-byte chunks to the detector until it is done or the stream ends, and falls back to
 * "UTF-8" when it finds no charset. The finally block calls reset, so the caller must pass a
 * stream that supports mark/reset and has already been marked with enough read limit; the stream
 * is then positioned back at the mark for decoding.
 */
public static String detectStreamEncoding(InputStream stream) throws IOException {

	try {

	    UniversalDetector detector = new UniversalDetector(null);

	    byte[] buf = new byte[2048];
	    int nread;
	    while ((nread =  stream.read(buf)) > 0 && !detector.isDone()) 
	    {
	        detector.handleData(buf, 0, nread);
	    }
	    detector.dataEnd();

	    String encoding = detector.getDetectedCharset();
	    Log.d(LOG_TAG, "detectStreamEncoding: encoding: " + encoding);
	    if (encoding == null) {
	    	encoding = "UTF-8";
	    }
	    return encoding;
	
	} finally {
		if (stream != null) {
			stream.reset();
		}
	}
}

@SuppressWarnings("unused")
private static ByteBuffer resizeBuffer(ByteBuffer buffer){
    ByteBuffer result = buffer;
     
    int rem = buffer.remaining();
    if (rem < (int)(buffer.capacity() * 0.1f)){
        result = ByteBuffer.allocate((buffer.capacity() * 2));
        buffer.flip();
        result.put(buffer);

    }
     
    return result;
}

/**
 * For min=1 and max=6, nextInt(6) gives 0 to 5, which shifts to 1 to 6. max must be at least min,
 * or nextInt receives a non-positive bound and throws.
 */
public static int randInt(int min, int max) {

    // NOTE: Usually this should be a field rather than a method
    // variable so that it is not re-seeded every call.
    Random rand = new Random();

    // nextInt is normally exclusive of the top value,
    // so add 1 to make it inclusive
    int randomNum = rand.nextInt((max - min) + 1) + min;

    return randomNum;
}

public static String getSizeName(Context context) 
{
    String sizeName;
    int screenLayout = context.getResources().getConfiguration().screenLayout;
    // Masks out the other screenLayout bits so that only the size class is compared.
    switch (screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) 
    {
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            sizeName = "large";
            break;
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            sizeName = "normal";
            break;
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            sizeName = "small";
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            sizeName = "xlarge";
            break;
        default:
            sizeName = "undefined";
    }
    return sizeName;
}

public static int getScreenWidth(Context contex)

{

    //this function gives you the Right Measured width measured in pixel

    int Measuredwidth = 0;

    Point size = new Point();

    WindowManager w = (WindowManager) contex.getSystemService(Context.WINDOW_SERVICE);

    // Uses Display.getSize only on exactly HONEYCOMB_MR2 and the older getWidth on every other
    // version. The local x is not used.
    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2)

    {

        w.getDefaultDisplay().getSize(size);

        Measuredwidth = size.x;

        int x = size.y;

    }

    else

    {

        Display d = w.getDefaultDisplay();

        Measuredwidth = d.getWidth();

        int x = d.getHeight();

    }

    return Measuredwidth;

}

  

public static int getScreenHeight(Context contex)

{

   //this function gives you the Right Measured Height measured in pixel

    int Measuredheight = 0;

    Point size = new Point();

    WindowManager w = (WindowManager) contex.getSystemService(Context.WINDOW_SERVICE);

    // Same version branch as getScreenWidth, returning the height instead.
    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2)

    {

     
        w.getDefaultDisplay().getSize(size);

        int x = size.x;

        Measuredheight = size.y;

    }

    else

    {

        Display d = w.getDefaultDisplay();

        int x = d.getWidth();

        Measuredheight = d.getHeight();


    }

    return Measuredheight;

}

/**
 * readLine strips line terminators and lines are joined with nothing between them, so "a\nb"
 * becomes "ab". The reader is not closed, so the stream stays with the caller.
 */
public static StringBuilder inputStreamToString(InputStream is, String encoding) throws IOException {

    final StringBuilder total = new StringBuilder();
    final BufferedReader rd = new BufferedReader(new InputStreamReader(is, encoding));
    String line;
    while ((line = rd.readLine()) != null) {
        total.append(line);
    }
    return total;
}
}
