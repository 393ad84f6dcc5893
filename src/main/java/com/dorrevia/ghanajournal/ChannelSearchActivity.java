/*
 * Screen for finding feeds of a site and adding them to a category. The search text, or a URL, is
 * handed to NewFeedTask, which first asks FeedManager's channel directory and, only if that finds
 * nothing, fetches the page head and collects RSS, Atom or RDF link tags. The results are shown in
 * a list, and the same list object is stored as the ListView tag so the click listener can look up
 * the tapped entry. Tapping an entry after choosing a category stores it through Settings,
 * notifies that category's fragment handler, marks the row, and pushes the user's data when
 * registered.
 */
package com.dorrevia.ghanajournal;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ChannelSearchActivity extends Activity {
	
	/**
	 * Background task that looks up the feeds of a site
	 * */
	private class NewFeedTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * This list is filled on the worker thread in doInBackground and read on the UI thread by
		 * onPostExecute and the row adapter; every entry uses the keys title, url, desc and logo.
		 */
		ArrayList<HashMap<String, String>> found_feed = new ArrayList<HashMap<String,String>>();
		/**
		 * These flags only choose the toast text when nothing is found; connectionError is checked
		 * last, so it wins over malformedUrl.
		 */
		boolean malformedUrl = false;
		boolean connectionError = false;
		String mUrl = null;
		ProgressBar mProgressBar = null;
		ListView mFeedList = null;
		private final String TAG = NewFeedTask.class.getName();

		public NewFeedTask(String url, ProgressBar progressBar,
				ListView feedList) {
			mUrl = url;
			mProgressBar = progressBar;
			mFeedList = feedList;
		}
		
		void findInSite(String search) {
			String text = search;
			if (search.contains("http://")) {
				text = search.replace("http://", "");
			}
			HashMap<String, ArrayList<HashMap<String, String>>> searchChannels = 
					mFeedManager.findChannels(mCode, text, 0, 50);
			if (searchChannels != null && !searchChannels.isEmpty()) {
				ArrayList<HashMap<String, String>> channels = 
						searchChannels.get("channels");
				if (channels != null && !channels.isEmpty()) {
					// Directory keys are renamed to the list's keys: name becomes title and
					// description becomes desc. A missing description stays null here and is
					// replaced with "" only when the entry is added.
					for (HashMap<String, String> entry : channels) {
						String title = entry.get("name");
						String url = entry.get("url");
						String desc = entry.get("description");	
						String logo = entry.get("logo");
						HashMap<String, String> new_entry = new HashMap<String, String>();
						new_entry.put("title", title);
						new_entry.put("url", url);
						new_entry.put("desc", desc);
						new_entry.put("logo", logo);
						found_feed.add(new_entry);
					}
				}
			}									
		}

		@Override
		protected Integer doInBackground(String... params) {
			Log.d(TAG, "NewFeedTask: doInBackground ");
			findInSite(mUrl);
			if (found_feed.isEmpty()) {
				Document doc = null;				
				String html_page = "";				
				try {
			        URL url = new URL(mUrl);
			        try {
			        	URLConnection urlc = url.openConnection();
			        	HttpURLConnection con = (HttpURLConnection)urlc;
			        	con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
			        	con.setConnectTimeout(8000);			        	
			        	// A non-200 answer only sets the flag. Reading continues, and for error
			        	// codes getInputStream usually throws an IOException, which is handled
			        	// below.
			        	if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			        		connectionError = true; 
			        	}   

			        	// The content type is read before the body so a URL that is itself a feed
			        	// can be recognised without searching its head.
			        	String content_type = urlc.getContentType();
				        	BufferedReader dis = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
				  		  
				    		String myString;      		  
				    		// only the page head is needed to find the feed links
				    		while ((myString = dis.readLine()) != null) {
				    			// Lines are joined without separators. Reading stops at the first
				    			// line containing </head>, so a page without that tag is read to
				    			// the end.
				    			html_page += myString;
				    			if (myString.contains("</head>")) {
				    				break;
				    			}
				    		}
				    		dis.close();
				    		con.disconnect();
			    		
				    		// mUrl is given as the base URI so absUrl can later resolve relative
				    		// link hrefs against the fetched page.
				    		doc = Jsoup.parse(html_page, mUrl);
			    		// When the server reports an rss or feed content type, the URL itself
			    		// becomes the single result, titled with the parsed title.
			    		if (content_type != null && (content_type.contains("rss") || content_type.contains("feed"))) {
		    				String title = doc.title();
							HashMap<String, String> entry = new HashMap<String, String>();
							entry.put("title", title);
							entry.put("url", mUrl);
							entry.put("desc", "");
							entry.put("logo", "");
							found_feed.add(entry);
				    		return null;
			    		}
			        } catch (IOException exc) {
			        	Log.d(TAG, "add content url exception:  " + exc.toString());
			        	if (found_feed.isEmpty()) {
			        		connectionError = true; 
			        	}
			        }
			        
			        // A null document means the fetch failed before parsing; returning leaves
			        // connectionError set for the toast.
			        if (doc == null)
			        	return null;
				} catch (MalformedURLException e) {
					// Thrown by the URL constructor when the text cannot be parsed as a URL, so no
					// connection is attempted.
					malformedUrl = true; 
					Log.d(TAG, "Connection open:  MalformedURLException" + mUrl);
					return null;
				}
			    	// Get all elements with type "application/rss+xml".
					Elements links = doc.select("link[type=application/rss+xml]");
					// Iterate over the values.
					for (int i = 0; i < links.size(); i++) {
						String rss_url = links.get(i).attr("href").toString();
						if (!rss_url.contains("http://")) {
							rss_url = links.get(i).absUrl("href");
						}
						String rss_title = links.get(i).attr("title").toString();
						HashMap<String, String> entry = new HashMap<String, String>();
						entry.put("title", rss_title);
						entry.put("url", rss_url);
						entry.put("desc", "");
						entry.put("logo", "");
						found_feed.add(entry);
					}
					// Atom links are looked up only when no RSS link was found, so a page that
					// offers both lists just its RSS feeds.
					if (found_feed.isEmpty()) {
						// Get all elements with type "application/atom+xml".
				    	links = doc.select("link[type=application/atom+xml]");
						// Iterate over the values.
						for (int i = 0; i < links.size(); i++) {
							String rss_url = links.get(i).attr("href").toString();
							if (!rss_url.contains("http://")) {
								rss_url = links.get(i).absUrl("href");
							}
							String rss_title = links.get(i).attr("title").toString();
							HashMap<String, String> entry = new HashMap<String, String>();
							entry.put("title", rss_title);
							entry.put("url", rss_url);
							entry.put("desc", "");
							entry.put("logo", "");
							found_feed.add(entry);
						}
					}
					// RDF links are the last fallback, used only when neither RSS nor Atom links
					// produced an entry.
					if (found_feed.isEmpty()) {
						// Get all elements with type "application/rdf+xml".
				    	links = doc.select("link[type=application/rdf+xml]");
						// Iterate over the values.
						for (int i = 0; i < links.size(); i++) {
							String rss_url = links.get(i).attr("href").toString();
							if (!rss_url.contains("http://")) {
								rss_url = links.get(i).absUrl("href");
							}
							String rss_title = links.get(i).attr("title").toString();
							HashMap<String, String> entry = new HashMap<String, String>();
							entry.put("title", rss_title);
							entry.put("url", rss_url);
							entry.put("desc", "");
							entry.put("logo", "");
							found_feed.add(entry);
						}
					}
					return null;
			}
			// This is reached only when the directory search already filled found_feed.
			return 0;
		}

	    /**
	     * After completing background task
	     * hide the progress bar and show the found feeds
	     * **/
	    @Override
	    protected void onPostExecute(Integer result) {
	        // This runs on the UI thread after the background work, so touching views and toasts
	        // here is allowed.
	        if (mProgressBar != null) {
	        	mProgressBar.setVisibility(View.GONE);
	        }
	        
	        // The message priority is connection error, then invalid URL, then the plain not-found
	        // text.
	        if (found_feed.isEmpty()) {
				String msg = mContext.getString(R.string.feed_not_found);
				if (malformedUrl) {
					msg = mContext.getString(R.string.invalid_url);
				}
				if (connectionError) {
					msg = mContext.getString(R.string.error_msg_concection_error);
				}
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();	        	
	        } else {
	        	// Only the "title" key is bound to R.id.title; the other keys are read from
	        	// found_feed directly.
	        	SimpleAdapter adapter = new SimpleAdapter(
	        			mContext, found_feed,
	        			R.layout.new_stream, new String[] { "title"},
	        			new int[] { R.id.title}) {
	        		
	        		@Override
	        		public View getView(int position, View convertView, ViewGroup parent) {
	                    // Every row starts with the add icon, including recycled ones. Rows whose
	                    // title and URL already exist in Settings for mCode are then switched to
	                    // the marked icon.
	                    View view = super.getView(position, convertView, parent);
	                    ImageView new_feed_tag = (ImageView) view.findViewById(R.id.new_feed_tag);
	                    if (new_feed_tag != null) {
							new_feed_tag.setImageResource(R.drawable.ic_action_add_feed);
	                    }

						String url = found_feed.get(position).get("url");
						String title = found_feed.get(position).get("title");
						if (mSettings.channelExist(mCode, null, title, url)) {
		                    if (new_feed_tag != null) {
								new_feed_tag.setImageResource(R.drawable.ic_action_marked_red);
		                    }
						}
	                    return view;
	                }
	        	
	        	};
        		// The tag is what the item click listener reads, so it is set together with the
        		// adapter and replaced on each new search.
        		mFeedList.setTag(found_feed);
                mFeedList.setAdapter(adapter);
	        }
	    }
	}  
	
    /**
     * This is static and replaced on every onCreate; the task, the row adapter and the listeners
     * all read it.
     */
    private static Settings mSettings = null;
    private FeedManager mFeedManager;
    private Context mContext;
    public ImageLoader imageLoader;
    private String mCategory;
    private String mSearchEntry;
    private String mCode;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_search);
        // The extras are optional, and any missing key leaves its field null, which
        // loadFeedAddView treats as absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
            mCategory = extras.getString("category");
            mCode = extras.getString("code");
            mSearchEntry = extras.getString("search_entry");
        }
		mContext = this;
		mSettings = new Settings(mContext); 
		mFeedManager = new FeedManager(mContext);
        imageLoader=new ImageLoader(mContext);
		
		loadFeedAddView(mCode, mCategory, mSearchEntry);
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu show, though nothing is added to it.
        return true;
    }


	private void loadFeedAddView(final String code, String cat, String search) {
        // The last searched URL pre-fills the box, but a non-empty search entry from the intent
        // takes precedence.
        String def_value = mSettings.getLastFindUrl();
        EditText url_edit = (EditText) findViewById(R.id.editTextUrl);
        if (search != null && !search.isEmpty()) {
        	def_value = search;
        }
		url_edit.setText(def_value);
    	
      final Spinner spinnerCategories = (Spinner) findViewById(R.id.spinnerCategories);

      ArrayList<String> list = new ArrayList<String>();
      // A placeholder sits at index 0 before Config.CHANNEL_LIST, so spinner index i maps to
      // CHANNEL_LIST index i - 1.
      list.add(mContext.getString(R.string.choose_a_category));
      list.addAll(Config.CHANNEL_LIST);           
      ArrayAdapter<String> dataAdapter;
      dataAdapter = new ArrayAdapter<String>(mContext, 
      	android.R.layout.simple_spinner_item, list);
      // Drop down layout style - list view with radio button
      dataAdapter.setDropDownViewResource
      	(android.R.layout.simple_spinner_dropdown_item);
      
      // attaching data adapter to spinner
      spinnerCategories.setAdapter(dataAdapter);
      
      if (cat != null && !cat.isEmpty()) {
          // ArrayAdapter.getPosition returns -1 when cat does not match a list entry exactly.
          int spinnerPosition = dataAdapter.getPosition(cat);
          spinnerCategories.setSelection(spinnerPosition);
      }

		final ListView new_feeds = (ListView) findViewById(R.id.listViewNewFeeds);
		new_feeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 is the placeholder entry, so a toast asks the user to pick a category
				// before anything is stored.
				int categoryPosition = spinnerCategories.getFirstVisiblePosition();
				if (categoryPosition == 0) {
					Toast.makeText(mContext, mContext.getString(R.string.category_missing), Toast.LENGTH_SHORT).show();
				} else {
	                ArrayList<HashMap<String, String>> found_feed = 
	                		(ArrayList<HashMap<String, String>>)new_feeds.
	                		getTag();
	                if (found_feed != null) {
						// This applies the placeholder offset: spinner position 2, for example,
						// selects CHANNEL_LIST.get(1).
						String category = Config.CHANNEL_LIST.get(categoryPosition - 1);
						String url = found_feed.get(position).get("url");
						String title = found_feed.get(position).get("title");
						String desc = found_feed.get(position).get("desc");
						String logo = found_feed.get(position).get("logo");
						String hash = "1234567";
						// Directory results can carry a null description, and pushChannel is
						// always given a string.
						if (desc == null) {
							desc = "";
						}
						// A result greater than 0 counts as added; otherwise no toast,
						// notification, marking or upload happens.
						if (mSettings.pushChannel(code, category, title, 
								desc, url, hash, 0, logo, true) > 0) {
							Toast.makeText(mContext, title + " " + 
									mContext.getString(R.string.added), Toast.LENGTH_SHORT).show();	
							// MainActivity.instance must be set; the category's fragment handler,
							// when present, gets a MSG_ADD_NEW_FEED message carrying the new feed.
							Handler currentHandler = MainActivity.instance.getFragmentHandler(category);
							if (currentHandler != null) {
								Message msg = currentHandler.obtainMessage();
					            Bundle b = new Bundle();
					            b.putString("code", mCode);
					            b.putString("feed_category", category);
					            // The message carries the category both as given and in lower
					            // case, under two different keys.
					            b.putString("category", category.toLowerCase());
					            b.putInt("MSG_ID", Messages.MSG_ADD_NEW_FEED);
					            b.putString("feed_name", title);
					            b.putString("feed_url", url);
					            b.putString("hash", hash);
					            msg.setData(b);
					            currentHandler.sendMessage(msg);
							}
							
				            // The tapped row is marked at once so it matches how getView marks
				            // feeds that already exist.
				            ImageView new_feed_tag = 
				                    (ImageView)v.findViewById(R.id.new_feed_tag);
				            if (new_feed_tag != null) {
								new_feed_tag.setImageResource(R.drawable.ic_action_marked_red);
				            }
						
							// Only registered users have their profile and full channel list, as
							// JSON, pushed to the server asynchronously.
							if (mSettings.isRegistered()) {
					    		String email = mSettings.getUserEmail();
					    		String fname = mSettings.getUserFirstname();
					    		String lname = mSettings.getUserLastname();
					    		String sa_prov = mSettings.getSocialAuthProvider();
					    		String settings = mSettings.getChannelsListAsJson();
			                    mFeedManager.pushUserDataAsync
					    			(email, fname, lname, sa_prov, settings);		            	
			                }
						}			            
	                }
				}
			}
		});
    	
        Button addButton = (Button) findViewById(R.id.buttonFind);
        if (addButton != null) {
        	addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
    		        ProgressBar progressBarNewFeed = 
    		        		(ProgressBar) findViewById(R.id.progressBarNewFeed);
            		EditText url_edit = (EditText) findViewById(R.id.editTextUrl);
            		if (url_edit != null) {
            			if (!url_edit.getText().toString().isEmpty()) {
            				if (progressBarNewFeed != null) {
            					progressBarNewFeed.setVisibility(View.VISIBLE);
            				}
            				String tmp_url = url_edit.getText().toString();
            				if (!tmp_url.contains("http://")) {
            					tmp_url = "http://" + tmp_url;
            				}
        		        	final String url = tmp_url;
        		        	// The saved URL becomes the default text the next time this screen
        		        	// opens.
        		        	mSettings.setLastFindUrl(url);
                            // Each click starts a fresh task with its own result list, whose
                            // onPostExecute replaces the list's adapter and tag.
                            NewFeedTask newFeedTask = new NewFeedTask
                               (url, progressBarNewFeed, new_feeds);
                            newFeedTask.execute();            				
            			}
            		}            	
                }
            });
        	// A search entry passed in the intent starts the search at once; this runs after the
        	// listener is set so the click has an effect.
        	if (search != null && !search.isEmpty()) {
        		addButton.performClick();
        	}
        }        
	}
		
}
