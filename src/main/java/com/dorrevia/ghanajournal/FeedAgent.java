/*
 * Sends form-encoded HTTP POST requests to the app's server endpoints and turns the replies into
 * JSON objects or maps. Each endpoint method flattens its input map with getHtmlRequest and
 * appends VERSION=1.4. Only when Utils reports a connection does it post through sendSecure to the
 * URL from Settings.getServerUrl(false). If that post yields no entity and the device is on Wi-Fi,
 * the same parameters are posted once more to getServerUrl(true). Replies are parsed by
 * RemoteParser or decoded with Gson, and offline, failed or non-200 requests end in a null result.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeedAgent {

  private String mSignature;
  private Context mContext;
  private Settings mSettings;
  @SuppressWarnings("unused")
  private JSONArray mCountries;
  @SuppressWarnings("unused")
  private JSONArray mFeeds;
  private static final String TAG = FeedAgent.class.getName(); 
  RemoteParser mParser;
  /**
   * This exact status is the only success; the senders discard the body for any other code,
   * including other 2xx codes such as 204.
   */
  private final static int HTTP_STATUS_OK = 200;
  /**
   * One static instance serves every FeedAgent for the Gson-decoded endpoints.
   */
  private final static Gson gson = new Gson();
 
  /**
   * Builds the parser and settings from the given context, and keeps the context for the
   * connectivity and Wi-Fi checks made before each request.
   */
  public FeedAgent(Context context) {
	    mParser = new RemoteParser(context);
	    mContext = context;
	    mSettings = new Settings(mContext);
	  }
  
  /**
   * Returns the RemoteParser's media header map; no request is sent here.
   */
  public HashMap<String, String> getSignature(){
	  return mParser.getMediaHeader();
  }

  /**
   * Posts to /basefeeds/getlocalfeeds and returns RemoteParser's parse of the reply, or null when
   * offline or when both the primary and the Wi-Fi fallback attempts fail.
   */
  public JSONObject getLocalFeeds(HashMap<String, String> data){
		String url = mSettings.getServerUrl(false) + "/basefeeds/getlocalfeeds";
		JSONObject jsonObj = null;
		HttpEntity entity = null;
		
		// aggregate parameters
		List<BasicNameValuePair> nvps = this.getHtmlRequest(data);
		// Added after filtering, so it is sent whatever the caller passed; a caller key "version"
		// would be uppercased to VERSION and sent as a second parameter with the same name.
		nvps.add(new BasicNameValuePair("VERSION", "1.4"));
		// Offline means no request at all and a null result.
		if(Utils.isConnected(mContext)){
			entity = sendSecure(url, nvps);
			// The fallback server is tried only after the first post returns null and only on
			// Wi-Fi; on a mobile connection a single failure gives null.
			if(entity == null){
				if(Utils.isNetworkTypeWifi(mContext)){
					url = mSettings.getServerUrl(true) + "/basefeeds/getlocalfeeds";
					entity = sendSecure(url, nvps);
				}
			}
			if(entity!= null)jsonObj = mParser.parseResponse(entity);
		}
		return jsonObj;
	}
  
  /**
   * Same request flow as getLocalFeeds against /feedcomments/pull, but the body is read as a
   * string and decoded by Gson into a LinkedTreeMap. Read failures and malformed JSON are caught
   * silently and leave the result null.
   */
  public LinkedTreeMap<?, ?> pullComments(HashMap<String, String> data){
		String url = mSettings.getServerUrl(false) + "/feedcomments/pull";
		LinkedTreeMap<?, ?> dataInfo = null;
		HttpEntity entity = null;
		
        //aggregate parameters
        List<BasicNameValuePair>nvps = this.getHtmlRequest(data);
        nvps.add(new BasicNameValuePair("VERSION", "1.4"));
		
	    if(Utils.isConnected(mContext)){
		entity = sendSecure(url, nvps);
			if(entity == null){
				if(Utils.isNetworkTypeWifi(mContext)){
					url = mSettings.getServerUrl(true) + "/feedcomments/pull";
					entity = sendSecure(url, nvps);
				}
			}
			if(entity!= null){
				try {
					String json_string = this.retrieveInputString(entity);
					// Decoding to a raw map class makes Gson build nested maps and lists, with
					// JSON numbers as Double, so callers must cast values.
					dataInfo = gson.fromJson(json_string, LinkedTreeMap.class);
				} catch (IOException e) {
				} catch (IllegalStateException e) {
				} catch (JsonParseException e) {
				}
			}
		}
	    return dataInfo;
	}
  
  /**
   * Posts a comment to /feedcomments/push with the same fallback flow and decodes the reply into a
   * HashMap; I/O, stream-state and JSON errors all yield null.
   */
  public HashMap<String, Object> postComment(HashMap<String, String> data){
		String url = mSettings.getServerUrl(false) + "/feedcomments/push";
		HashMap<String, Object> dataInfo = null;
		HttpEntity entity = null;
		
        //aggregate parameters
        List<BasicNameValuePair>nvps = this.getHtmlRequest(data);
        nvps.add(new BasicNameValuePair("VERSION", "1.4"));
		
        if(Utils.isConnected(mContext)){
			entity = sendSecure(url, nvps);
			if(entity == null){
				if(Utils.isNetworkTypeWifi(mContext)){
					url = mSettings.getServerUrl(true) + "/feedcomments/push";
					entity = sendSecure(url, nvps);
				}
			}
			if(entity!=null){
				try {
					String json_string = this.retrieveInputString(entity);
					dataInfo = gson.fromJson(json_string, HashMap.class);
					
				} catch (IOException e) {
				} catch (IllegalStateException e) {
				} catch (JsonParseException e) {
				}
			}
		}
	    return dataInfo;
	}
  
  /**
   * Pushes user data to /feedusers/push; request, fallback and decoding work as in postComment,
   * with null on each caught failure.
   */
  public HashMap<String, Object> pushFeedUserData(HashMap<String, String> data){
	  HashMap<String, Object> dataInfo = null;
	  String url = mSettings.getServerUrl(false) + "/feedusers/push";
	  HttpEntity entity = null;
	    
	  //aggregate parameters
	  List<BasicNameValuePair>nvps = this.getHtmlRequest(data);
	  nvps.add(new BasicNameValuePair("VERSION", "1.4"));
			
	  if(Utils.isConnected(mContext)){
			
			entity = sendSecure(url, nvps);
			if(entity == null){
				if(Utils.isNetworkTypeWifi(mContext)){
					url = mSettings.getServerUrl(true) + "/feedusers/push";
					entity = sendSecure(url, nvps);
				}
			}
			
			if(entity!=null){
				try {
					String json_string = this.retrieveInputString(entity);
					dataInfo = gson.fromJson(json_string, HashMap.class);
					
				} catch (IOException e) {
				} catch (IllegalStateException e) {
				} catch (JsonParseException e) {
				}
			}
		}
	    return dataInfo;
  }
  
  /**
   * Pulls user data from /feedusers/pull the same way as pushFeedUserData, except that an
   * IllegalStateException while reading the body is not caught here and reaches the caller.
   */
  public HashMap<String, Object> pullFeedUserData(HashMap<String, String> data){
	  HashMap<String, Object> dataInfo = null;
	  String url = mSettings.getServerUrl(false) + "/feedusers/pull";
	  HttpEntity entity = null;
	    
	  //aggregate parameters
	  List<BasicNameValuePair>nvps = this.getHtmlRequest(data);
	  nvps.add(new BasicNameValuePair("VERSION", "1.4"));
			
	  if(Utils.isConnected(mContext)){
			
			entity = sendSecure(url, nvps);
			if(entity == null){
				if(Utils.isNetworkTypeWifi(mContext)){
					url = mSettings.getServerUrl(true) + "/feedusers/pull";
					entity = sendSecure(url, nvps);
				}
			}
			
			if(entity!=null){
				try {
					String json_string = this.retrieveInputString(entity);
					dataInfo = gson.fromJson(json_string, HashMap.class);
					
				} catch (IOException e) {
				} catch (JsonParseException e) {
				}
			}
		}
	    return dataInfo;
  }
  
  /**
   * Fetches global groups from /basefeeds/getglobalgroups; flow and null results match
   * getLocalFeeds.
   */
  public JSONObject getFeedsCategories(HashMap<String, String> data){
		String url = mSettings.getServerUrl(false) + "/basefeeds/getglobalgroups";
		JSONObject jsonObj = null;
		HttpEntity entity = null;
		
		// aggregate parameters
		List<BasicNameValuePair> nvps = this.getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION", "1.4"));
		if(Utils.isConnected(mContext)){
			entity = sendSecure(url, nvps);
			if(entity == null){
				if(Utils.isNetworkTypeWifi(mContext)){
					url = mSettings.getServerUrl(true) + "/basefeeds/getglobalgroups";
					entity = sendSecure(url, nvps);
				}
			}
			
			if(entity!= null){
				jsonObj = mParser.parseResponse(entity);
			}
		}
		return jsonObj;
	}
  
  /**
   * Fetches global feeds from /basefeeds/getglobalfeeds with the same flow as getLocalFeeds.
   */
  public JSONObject getGlobalFeeds(HashMap<String, String> data){
		String url = mSettings.getServerUrl(false) + "/basefeeds/getglobalfeeds";
		JSONObject jsonObj = null;
		HttpEntity entity = null;
		
		// aggregate parameters
		List<BasicNameValuePair> nvps = this.getHtmlRequest(data);
		nvps.add(new BasicNameValuePair("VERSION", "1.4"));
		if(Utils.isConnected(mContext)){
			entity = sendSecure(url, nvps);
			if(entity == null){
				if(Utils.isNetworkTypeWifi(mContext)){
					url = mSettings.getServerUrl(true) + "/basefeeds/getglobalfeeds";
					entity = sendSecure(url, nvps);
				}
			}
			
			if(entity!= null){
				jsonObj = mParser.parseResponse(entity);
			}
				
		}
		return jsonObj;
	}
  
  /**
   * Posts the data map to /basefeeds/findchannel with the same connectivity check and Wi-Fi
   * fallback as getLocalFeeds.
   */
  public JSONObject findChannel(HashMap<String, String> data){
		String url = mSettings.getServerUrl(false) + "/basefeeds/findchannel";
		JSONObject jsonObj = null;
		HttpEntity entity = null;
		
        //aggregate parameters
        List<BasicNameValuePair>nvps = this.getHtmlRequest(data);
        nvps.add(new BasicNameValuePair("VERSION", "1.4"));
		
        if(Utils.isConnected(mContext)){
			entity = sendSecure(url, nvps);
			
			if(entity == null){
				if(Utils.isNetworkTypeWifi(mContext)){
					url = mSettings.getServerUrl(true) + "/basefeeds/findchannel";
					entity = sendSecure(url, nvps);
				}
			}
			
			if(entity!= null){
				jsonObj= mParser.parseResponse(entity);
			}
				
		}
	    return jsonObj;
	}
 
  /**
   * Turns the map into form pairs, uppercasing each key with the default locale and skipping
   * entries whose value is the empty string; for example {"user":"ab","token":""} becomes just
   * USER=ab. Pair order follows HashMap iteration, and a null value throws NullPointerException at
   * compareTo.
   */
  public List<BasicNameValuePair> getHtmlRequest(HashMap<String, String> data){
      List<BasicNameValuePair>nvps = new ArrayList<BasicNameValuePair>();
      for(HashMap.Entry<String,String> d : data.entrySet()){
          if(d.getValue().compareTo("") == 0){
              continue;
          }
          nvps.add(new BasicNameValuePair(d.getKey().toUpperCase(), d.getValue()));
      }
      return nvps;
  }
  
  /**
   * Posts with a fresh client that waits at most 3 s to connect and 5 s between data packets; a
   * null nvps sends a POST with no body. A non-200 reply returns null without consuming the body,
   * and an exception is logged and returns whatever entity was set, which is null if execute
   * failed.
   */
  public HttpEntity send(String url, List<BasicNameValuePair>nvps){

      // Create a new HttpClient and Post Header
    	HttpParams httpParameters = new BasicHttpParams();
    	// Set the timeout in milliseconds until a connection is established.
    	// The default value is zero, that means the timeout is not used. 
    	int timeoutConnection = 3000;
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	// Set the default socket timeout (SO_TIMEOUT) 
    	// in milliseconds which is the timeout for waiting for data.
    	int timeoutSocket = 5000;
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

      DefaultHttpClient client = new DefaultHttpClient(httpParameters);
      HttpPost httppost = new HttpPost(url);

      HttpEntity resEntity = null;
      try {
          //set request parameters
          if(nvps!=null){
        	  UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
              httppost.setEntity(p_entity);
          }

          HttpResponse response = client.execute(httppost);
          Log.i(TAG, response.getStatusLine().toString());
          resEntity = response.getEntity();
          Log.i(TAG, "Set response to responseEntity");
          StatusLine status = response.getStatusLine();

          if (status.getStatusCode() != HTTP_STATUS_OK) {
              resEntity = null;
          }
      } catch (Exception e) {
          Log.e(TAG, "Failed updating...");
      }
      return resEntity;
  }
  
  /**
   * Posts through the shared client from HttpClientFactory and returns the reply entity only on
   * status 200, otherwise null.
   */
  public HttpEntity sendSecure(String url, List<BasicNameValuePair>nvps){
      // Create a new HttpClient and Post Header
    	HttpPost httppost = new HttpPost(url);
    	DefaultHttpClient client = HttpClientFactory.getThreadSafeClient();
    	HttpEntity resEntity = null;
    	try {
			//set request parameters
	          httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
	          
			  HttpResponse response = client.execute(httppost);
			  
			  Log.i(TAG, "response StatusLine: " + response.getStatusLine().toString());
	          resEntity = response.getEntity();
	          Log.i(TAG, "Set response to responseEntity");
	          StatusLine status = response.getStatusLine();

	          if (status.getStatusCode() != HTTP_STATUS_OK) {
	              // Consuming the body of a rejected reply frees the connection for reuse by the
	              // shared client; if the reply has no entity, the resulting NullPointerException
	              // is caught below and the result is still null.
	              resEntity.consumeContent();
	              resEntity = null;
	          }
		} catch (Exception e) {
			Log.e(TAG, "Request Failed: " + e.getMessage());
			// Reset so that a failure after getEntity, such as in consumeContent, never returns a
			// partly handled entity.
			resEntity = null;
		} 
      return resEntity;
  }
  
  // Return String which is a json object which can then be converted
  public String sendForString(String url, List<BasicNameValuePair>nvps){

      // Create a new HttpClient and Post Header
    	HttpParams httpParameters = new BasicHttpParams();
    	// Set the timeout in milliseconds until a connection is established.
    	// The default value is zero, that means the timeout is not used. 
    	int timeoutConnection = 3000;
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	// Set the default socket timeout (SO_TIMEOUT) 
    	// in milliseconds which is the timeout for waiting for data.
    	int timeoutSocket = 5000;
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

      DefaultHttpClient client = new DefaultHttpClient(httpParameters);
      HttpPost httppost = new HttpPost(url);

      HttpEntity resEntity = null;
      String json_string = null;
      try {
          //set request parameters
          if(nvps!=null){
        	  UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
              httppost.setEntity(p_entity);
          }

          HttpResponse response = client.execute(httppost);
          Log.i(TAG, response.getStatusLine().toString());
          resEntity = response.getEntity();
          Log.i(TAG, "Set response to responseEntity");
          StatusLine status = response.getStatusLine();

          if (status.getStatusCode() != HTTP_STATUS_OK) {
              resEntity = null;
              // Returning here skips the body read, so non-200 bodies are never consumed.
              return null;
          }
      } catch (Exception e) {
          Log.e(TAG, "Failed updating...");
      }
      
      // request failed or returned no body
      if (resEntity == null) {
          return null;
      }
      
      try {
    	  // A read error is swallowed, leaving json_string null.
    	  json_string = this.retrieveInputString(resEntity);
		} catch (IOException e) {
		}
	  
      return json_string;
  }
  
  /**
   * Copies the entity stream into memory in 512-byte chunks until read returns -1, then decodes
   * the bytes with the platform default charset. Any IOException is rethrown with a fixed message
   * and without its cause.
   */
  protected String retrieveInputString(HttpEntity httpEntity)throws IOException{
      try {
          InputStream in = httpEntity.getContent();

          byte[] sBuffer = new byte[512];
          ByteArrayOutputStream content = new ByteArrayOutputStream();
          int readBytes = 0;
          while ((readBytes = in.read(sBuffer)) != -1) {
              content.write(sBuffer, 0, readBytes);
          }
          in.close();
          String contentString = new String(content.toByteArray());
          return contentString;
      }catch(IOException e){
          throw new IOException("Problem communicating with the server");
      }
  }
  
}
