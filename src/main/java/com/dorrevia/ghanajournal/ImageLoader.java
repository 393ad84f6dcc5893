/*
 * Loads bitmaps for list cells, avatars and favicons, with two caches: a static in-memory map from
 * hash to bitmap, and a static list of file names kept in two disk directories. The display
 * methods first look in the memory map. On a miss they queue a PhotoToLoad and start the loader
 * thread for that queue. That thread reads the disk copy or downloads the image, and for articles
 * it may scrape the page with Jsoup for a bigger image. It stores the result in the map, the file
 * list and a per-hash status in Settings (1 saved, 2 failed), then posts it to the UI thread only
 * if the view's tag still matches. Call stopLoaderThread and resumeLoaderThread as a pair.
 */
package com.dorrevia.ghanajournal;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sonyericsson.util.ScalingUtilities;
import com.sonyericsson.util.ScalingUtilities.ScalingLogic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.ricecode.similarity.JaroWinklerStrategy;
import net.ricecode.similarity.SimilarityStrategy;
import net.ricecode.similarity.StringSimilarityService;
import net.ricecode.similarity.StringSimilarityServiceImpl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImageLoader {

    private static final String TAG = ImageLoader.class.getName();

    /**
     * cacheDir holds the files written by getBitmap and getFavIcon, and cacheDirInstar those
     * written by decodeAndSaveBitmapFromSource. Without mounted external storage, init points both
     * at the app cache directory.
     */
    File cacheDir,cacheDirInstar;
	
	private StringSimilarityService mSimService;
	
	
	/**
	 * Resource id shown while a load is pending, and the fallback in getUrlDrawable; it stays 0
	 * until the two-argument constructor or setStubImg sets it.
	 */
	int stub_id = 0;
	final int REQUIRED_SIZE = 120;
	
	/**
	 * Placeholder defaults; init replaces them with the feed cell size, which is the size
	 * decodeFile and the article thumbnails are scaled to.
	 */
	int MAX_WIDTH = 124;
	int MAX_HEIGHT = 138;
	
	/**
	 * Article images are downloaded at this size and then cropped to MAX_WIDTH by MAX_HEIGHT; init
	 * resets it to twice the cell size.
	 */
	int DEF_WIDTH = 248;
	int DEF_HEIGHT = 276;
	
	/**
	 * Download and crop size used by getBitmap for plain image urls.
	 */
	int IMG_DEF_WIDTH = 250;
	int IMG_DEF_HEIGHT = 250;
	
	/**
	 * Lower bound in pixels for each of the declared width and height of a scraped img tag.
	 */
	final int MIN_WIDTH = 180;
	final int MIN_HEIGHT = 180;
    

	final boolean IMG_SCALE =  false;

	Settings mSettings = null;
	private SimilarityStrategy mStrategy = null;
	
	/**
	 * Static, so every ImageLoader and every loader thread share it; only clearCache removes
	 * entries. Keys are Utils.getSHA1 of a url, a holder's url_hash or a favicon tag.
	 */
	private static Map<String, Bitmap> cache=Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Names of cached files from both directories, plus every hash added after a load or chosen by
	 * getImageUrlFromHtml. Additions don't check for duplicates, so a name may appear more than
	 * once; lookups use only contains and indexOf.
	 */
	static List<String> cacheFiles = null;

    /**
     * Static, yet assigned again by each instance's init; the last ImageLoader constructed decides
     * the fonts.
     */
    private static Typeface tf_bold = null;
    private static Typeface tf = null;

	
	/**
	 * One queue per loader thread: photosQueue feeds PhotosLoader, feedPhotosQueue feeds
	 * FeedPhotosLoader, favIconQueue feeds FavIconLoader.
	 */
	PhotosQueue photosQueue=new PhotosQueue();
    PhotosQueue feedPhotosQueue = new PhotosQueue();
    PhotosQueue favIconQueue = new PhotosQueue();

	
	/**
	 * Created with the instance but started lazily by the first queue call that finds them in
	 * state NEW; after they stop, only resumeLoaderThread brings them back.
	 */
	FavIconLoader FavIconLoaderThread = new FavIconLoader();
    FeedPhotosLoader FeedphotoLoaderThread = new FeedPhotosLoader();
	PhotosLoader photoLoaderThread = new PhotosLoader();
	
	/**
	 * Pixel height from Utils.getScreenHeight; showFeedHolderViewWithNoImage compares it with 1184
	 * to tighten line spacing.
	 */
	private int SCREEN_HEIGHT;
    private Context ctxt;

    /**
     * ctxt must be assigned before init, because init reads it for Settings and for the font
     * assets. Only this thread gets the lowered priority here.
     */
    public ImageLoader(Context context){
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);

        this.ctxt = context;
		init(context);
	}

	/**
	 * Runs the full constructor first, so init has finished before stub_id is set.
	 */
	public ImageLoader(Context context,int def_image){
		this(context);
	    stub_id = def_image;
	}
	
	public void setStubImg(int res) {
		stub_id = res;
    }
	
	/**
	 * Sets up the Jaro-Winkler scorer used to compare image urls, the two cache directories, the
	 * shared file list and the cell-derived sizes.
	 */
	private  void init(Context context){
		
	
		mStrategy = new JaroWinklerStrategy();
		mSimService = new StringSimilarityServiceImpl(mStrategy);
		
	   // Find the dir to save cached images
		if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"Android/data/com.dorrevia.ghanajournal");
			cacheDirInstar = new File(android.os.Environment.getExternalStorageDirectory(),"Android/data/com.dorrevia.ghanajournal/instar");
		}else{
			cacheDir = context.getCacheDir();
			cacheDirInstar = context.getCacheDir();
		}
		
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		
		if(!cacheDirInstar.exists())
			cacheDirInstar.mkdirs();
		
		mSettings = new Settings(ctxt);
		
		
		if(cacheFiles ==null){
			// Built once per process from both directories, cacheDir entries first.
			cacheFiles = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(cacheDir.list())));
			cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
		}
							    
	  	// Example: a 300x200 feed cell gives MAX 300x200 and DEF 600x400.
	  	SCREEN_HEIGHT = Utils.getScreenHeight(context);
	    
      	MAX_WIDTH = Utils.getFeedCellWidth(context);
		MAX_HEIGHT = Utils.getFeedCellHeight(context);
	    
	    DEF_WIDTH = MAX_WIDTH*2;
	    DEF_HEIGHT = MAX_HEIGHT*2;
	    
    	tf_bold=Typeface.createFromAsset(ctxt.getAssets(), "fonts/MerriweatherSansBold.ttf");
	    tf=Typeface.createFromAsset(ctxt.getAssets(),"fonts/MerriweatherSansLight.ttf");

	}
	
	/**
	 * Returns an absolute path, or null when the hash is not listed. indexOf followed by get
	 * yields the same string that was searched for, so img_file equals url_hash. The path points
	 * into cacheDir when that file exists there, and otherwise into cacheDirInstar without
	 * checking that the file exists.
	 */
	public String getCacheImageFromHash(String url_hash){
		
		if(url_hash == null || url_hash.isEmpty())
			return null;
		
		String cache_file = null;
		// The directory listing is used only when cacheFiles has not been built yet.
		String[] fList = cacheDir.list();

		if(cacheFiles == null){
			cacheFiles = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(fList)));
			cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
		}
		
		// cacheFiles mixes the names of both directories, so a name whose file is in cacheDir maps
		// to cacheDir and any other to cacheDirInstar.
		if(cacheFiles.contains(url_hash)){
			int img_index = cacheFiles.indexOf(url_hash);
			String img_file = cacheFiles.get(img_index);
			if(img_file!=null)
				cache_file = new File(cacheDir,img_file).exists()?cacheDir.getAbsolutePath()+"/"+img_file:cacheDirInstar.getAbsolutePath()+"/"+img_file;
		}
		return cache_file;
	}
	
	
	/**
	 * Same lookup as getCacheImageFromHash, but it hashes a url with Utils.getSHA1 and returns a
	 * File instead of a path string.
	 */
	public File getImageCacheDir(String url){
		
		if(url == null || url.isEmpty())
			return null;
		
		String url_hash = Utils.getSHA1(url);
		File cache_file = null;
		String[] fList = cacheDir.list();

		if(cacheFiles == null){
			cacheFiles = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(fList)));
			cacheFiles.addAll(Arrays.asList(cacheDirInstar.list()));
		}
		
		// Same rule as getCacheImageFromHash: a name whose file is in cacheDir belongs to cacheDir,
		// any other to cacheDirInstar.
		if(cacheFiles.contains(url_hash)){
			int img_index = cacheFiles.indexOf(url_hash);
			String img_file = cacheFiles.get(img_index);
			if(img_file!=null)
				cache_file = new File(cacheDir,img_file).exists()?new File(cacheDir,img_file):new File(cacheDirInstar,img_file);
		}
		return cache_file;
	}
	
    /**
     * Decodes the disk copy at cell size and never touches the memory map. When there is no listed
     * file or decoding yields null, the stub resource is returned instead.
     */
    public Drawable getUrlDrawable(String url){
    	
    	if(url==null)return null;
    	
    		File f = getImageCacheDir(url);
    	    Bitmap b = decodeFile(f);
    	    Drawable bd = null;
    	   
    	    if(b==null){
    	    	bd = ctxt.getResources().getDrawable(stub_id);
    	    }else{
    	    	bd = new BitmapDrawable(ctxt.getResources(),b);
    	    }
    	
    	return bd;
    }
    
    /**
     * Like getUrlDrawable, but it returns null in place of the stub when nothing decodes.
     */
    public Drawable getDrawableFromUrl(String url){
    	
    	if(url==null)return null;
    	
    		File f = getImageCacheDir(url);
    	    Bitmap b = decodeFile(f);
    	    BitmapDrawable bd = null;
    	   
    	    if(b!=null){
    	    	bd = new BitmapDrawable(ctxt.getResources(),b);
    	    }
    	
    	return bd;
    }
    
    
    
	/**
	 * A memory hit is shown at once with a cross-fade. On a miss the stub shows until PhotosLoader
	 * posts the result, which it does only if the view's tag equals the url or its hash, so
	 * callers must tag the view.
	 */
	public void DisplayImage(String url, Activity activity, ImageView imageView){
		
		String url_hash = Utils.getSHA1(url);
		if(cache.containsKey(url_hash)){
			setImageBitmapWithFade(imageView,cache.get(url_hash));
		}else{
			queuePhoto(url, imageView);	
			if(imageView!=null)
				 imageView.setImageResource(stub_id);
		 }
	}
	
	/**
	 * The rounded copy is drawn again on every call; only the square bitmap is kept in the map.
	 */
	public void DisplayCircularImage(String url, Activity activity, ImageView imageView){
		
		String url_hash = Utils.getSHA1(url);
		if(cache.containsKey(url_hash)){
			Bitmap cached = cache.get(url_hash);
			Bitmap rounded_bmp = getRoundedShape(cached);
			if(imageView!=null)imageView.setImageBitmap(rounded_bmp);
		}else{
			queuePhotoRounded(url, imageView);	
			if(imageView!=null)
				 imageView.setImageResource(stub_id);
		 }
	}
	
	/**
	 * Favicons are cached under the caller's tag rather than a url hash. A queued result is shown
	 * only if the view's tag equals this tag string; BitmapDisplayer then makes the view visible.
	 */
	public void DisplayFavicon(String url,ImageView faviconView,String tag){
		
		if(cache.containsKey(tag)){
			faviconView.setImageBitmap(cache.get(tag));
			faviconView.setVisibility(View.VISIBLE);
		}else{
			queueFavicon(url,faviconView,tag);
		}
	}
	
	  Bitmap getBitmapFromHash(String url_hash){
			return (cache.containsKey(url_hash))?cache.get(url_hash):null;
		
	}
	
	/**
	 * holder.feed_image is cleared first, so queueFeedPhoto's Clean(null) removes nothing and the
	 * queued item targets holder.image. A hit is set without a fade. A miss shows the spinner,
	 * which FeedBitmapDisplayer hides later.
	 */
	public  void DisplayImage(String url, String source_url, Activity activity, ViewHolder holder){
		if(url==null || !url.isEmpty() || !source_url.isEmpty()){
			
			holder.feed_image 	= null;
			
			if(cache.containsKey(holder.url_hash)){
				Bitmap b = cache.get(holder.url_hash);
			    if(b!=null && holder.image!=null)holder.image.setImageBitmap(b);
			}else{
				queueFeedPhoto(url, source_url, activity, holder);	
				if(holder!=null && holder.loadingSpinner!=null)	
					holder.loadingSpinner.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Checks the map under the image url's hash, then under the site url's hash. The queued item
	 * is keyed and tagged with the site url's hash, so the result is cached under that hash.
	 * FeedPhotosLoader casts the view's context to Activity, so the view must belong to an
	 * Activity.
	 */
	public void DownloadImageFromSources(String imageUrl, String siteUrl, Context context, ImageView imageView){	
		if(imageUrl==null || !imageUrl.isEmpty() || !siteUrl.isEmpty()){
			
			String url_hash = Utils.getSHA1(imageUrl);
			if(cache.containsKey(url_hash) && imageView!=null){
				   Bitmap b = cache.get(url_hash);
				   imageView.setImageBitmap(b);
			}else{
				url_hash = Utils.getSHA1(siteUrl);
				if(cache.containsKey(url_hash) && imageView!=null){
					   Bitmap b = cache.get(url_hash);
					   imageView.setImageBitmap(b);
				}else{
					ViewHolder holder = new ViewHolder();
					holder.url_hash = url_hash;
					holder.image = imageView;
					if(holder.image!=null)
						holder.image.setTag(url_hash);
					queueFeedPhoto(imageUrl, siteUrl, context, holder);
				}
			}
		}
	}
	
			
	/**
	 * holder.image is cleared so the queued item targets feed_image. A hash already listed in
	 * cacheFiles sets the short title; any other sets the long title in bold. On a miss the
	 * text-only layout is shown first and FeedBitmapDisplayer switches to the image layout when
	 * the bitmap arrives. A null bitmap in the map changes the layout only when a spinner exists.
	 */
	public void DisplayImageOnChannelBoard(String url, String source_url, Context context, ViewHolder holder){
		if(url==null || !url.isEmpty() || !source_url.isEmpty()){
		    holder.image = null;
		    
		    if(cacheFiles.contains(holder.url_hash)){
		    	holder.title.setText(holder.title_string);
			}else{
				holder.title_long.setText(holder.title_string);
				holder.title_long.setTypeface(tf_bold);
			}
			
			if(cache.containsKey(holder.url_hash)){
				Bitmap b = cache.get(holder.url_hash);

				if(b == null){
					if(holder!=null && holder.loadingSpinner!=null){
						showFeedHolderViewWithNoImage(holder);
					}
				}else{
					holder.feed_image.setImageBitmap(b);
					
					showFeedHolderViewWithImage(holder);
				}
			}else{
				showFeedHolderViewWithNoImage(holder);
				queueFeedPhoto(url, source_url, context, holder);
			}
		}
	}
	
	/**
	 * Same steps as DisplayImageOnChannelBoard.
	 */
	public void DisplayImageOnFeedBoard(String url, String source_url, Context context, ViewHolder holder){
		if(url==null || !url.isEmpty() || !source_url.isEmpty()){
		    holder.image = null;
		    
		    if(cacheFiles.contains(holder.url_hash)){
		    	holder.title.setText(holder.title_string);
			}else{
				holder.title_long.setText(holder.title_string);
				holder.title_long.setTypeface(tf_bold);
			}
			
			if(cache.containsKey(holder.url_hash)){
				Bitmap b = cache.get(holder.url_hash);

				if(b == null){
					if(holder!=null && holder.loadingSpinner!=null){
						showFeedHolderViewWithNoImage(holder);
					}
				}else{
					holder.feed_image.setImageBitmap(b);
					showFeedHolderViewWithImage(holder);
				}
			}else{
				showFeedHolderViewWithNoImage(holder);
				queueFeedPhoto(url, source_url,context, holder);
			}
		}
	}
	
	/**
	 * Clean first drops any pending request for this view, so a reused view loads only its latest
	 * request. add and notifyAll happen under the queue's lock so a waiting loader wakes up. A
	 * thread that has already stopped is not restarted here.
	 */
	private void queueFavicon(String url, ImageView imageView,String tag){
		
		favIconQueue.Clean(imageView);
		
		PhotoToLoad p = new PhotoToLoad(url, imageView,tag);
	
		synchronized(favIconQueue.photosToLoad){
			favIconQueue.photosToLoad.add(p);
			favIconQueue.photosToLoad.notifyAll();
		}

		if(FavIconLoaderThread.getState()==Thread.State.NEW)
			FavIconLoaderThread.start();
	}
		
	/**
	 * Same pattern as queueFavicon, on photosQueue and PhotosLoader.
	 */
	private void queuePhoto(String url, ImageView imageView){
		
		photosQueue.Clean(imageView);
		
		PhotoToLoad p=new PhotoToLoad(url, imageView);
		
		synchronized(photosQueue.photosToLoad){
			photosQueue.photosToLoad.add(p);
			photosQueue.photosToLoad.notifyAll();
		}
		
		//start thread if it's not started yet
		if(photoLoaderThread.getState()==Thread.State.NEW)
			photoLoaderThread.start();
	}
	
	/**
	 * Shares photosQueue with queuePhoto; isRounded makes PhotosLoader round the bitmap before
	 * posting it.
	 */
	private void queuePhotoRounded(String url, ImageView imageView){
		
		photosQueue.Clean(imageView);
		
		PhotoToLoad p=new PhotoToLoad(url, imageView,true);
		
		synchronized(photosQueue.photosToLoad){
			photosQueue.photosToLoad.add(p);
			photosQueue.photosToLoad.notifyAll();
		}
		
		//start thread if it's not started yet
		if(photoLoaderThread.getState()==Thread.State.NEW)
			photoLoaderThread.start();
	}
	
	private void queuePhoto(String url,String article_link, ImageView imageView){
		
		photosQueue.Clean(imageView);
		
		PhotoToLoad p=new PhotoToLoad(url,article_link, imageView);
		
		synchronized(photosQueue.photosToLoad){
			photosQueue.photosToLoad.add(p);
			photosQueue.photosToLoad.notifyAll();
		}
		
		//start thread if it's not started yet
		if(photoLoaderThread.getState()==Thread.State.NEW)
			photoLoaderThread.start();
	}
	
	/**
	 * Clean runs on holder.feed_image, so when that is null earlier requests for the same holder
	 * stay queued.
	 */
	private void queueFeedPhoto(String url,String article_link, Context context, ViewHolder holder){
		
		feedPhotosQueue.Clean(holder.feed_image);
		
		PhotoToLoad p=new PhotoToLoad(url,article_link,holder);
		
		synchronized(feedPhotosQueue.photosToLoad){
			feedPhotosQueue.photosToLoad.add(p);
			feedPhotosQueue.photosToLoad.notifyAll();
		}
		
		if(FeedphotoLoaderThread.getState()==Thread.State.NEW)
			FeedphotoLoaderThread.start();
	}
	
	/**
	 * Reads only cacheDirInstar and never downloads; decodeFile(f,false) scales the result to cell
	 * size.
	 */
	public Bitmap getLocalBitmap(String url){
		
		if(url == null || url.isEmpty())
			return null;
		
		String filename = Utils.getSHA1(url);
		Bitmap b = null;
		
		try{
			File f = new File(cacheDirInstar, filename);
			
			if(!f.exists())
		        return null;
				  			
			b = decodeFile(f,false);
			if(b!=null) return b;
		}catch(NullPointerException e){}
		
		return null;
	}
	
	/**
	 * Same as getLocalBitmap, but takes the file name directly instead of hashing a url.
	 */
	public Bitmap getLocalBitmapFromHash(String hash){
		
		if(hash == null || hash.isEmpty())
			return null;
		
		String filename = hash;
		Bitmap b = null;
		
		try{
			File f = new File(cacheDirInstar, filename);
			
			if(!f.exists())
		        return null;
				  			
			b = decodeFile(f,false);
			if(b!=null) return b;
		}catch(NullPointerException e){}
		
		return null;
	}
	
	/**
	 * Runs on PhotosLoader. It returns the cacheDir copy if one decodes, and the caller puts that
	 * in the map. Otherwise it downloads at 250x250, writes the full decode as PNG, crops to
	 * 250x250, caches it and records status 1. A download that returns null records no status, so
	 * a later call tries again.
	 */
	private Bitmap getBitmap(String url){
		
		if(url == null || url.isEmpty())
			return null;
		
		String filename = Utils.getSHA1(url);
		Bitmap b = null;
		File f =null;
		
		try{
		 f = new File(cacheDir, filename);
		
		 if(f.exists()){
			 b = decodeFile(f,false);
			 if(b!=null)return b;
		 }
		}catch(NullPointerException e){
					
			Log.d(TAG,"feedReaderAsync  getMediaDB() leave for ");
		}
		
		// A recorded status of 1 or 2 skips the network; a status of 1 is reached only when the
		// disk copy just failed to decode.
		if(mSettings.getFeedImageStatus(filename)!=0)return null;
	    	   
	    if(!mSettings.shouldLoadImages())return null;
		if(!Utils.isConnected(ctxt))return null;
	    
        try{
  		
            b = ScalingUtilities.decodeUrlResource(url, IMG_DEF_WIDTH, IMG_DEF_HEIGHT,true);
 			
 			if(b!=null) {
			    
 				OutputStream outStream = null;
 				outStream = new FileOutputStream(f);
 				
 				b.compress(Bitmap.CompressFormat.PNG, 100, outStream);
 				
 				outStream.close();
 				
 				Log.d(TAG, "getBitmap: getting: "+url+" saved! ");
 			}else{
 				Log.d(TAG, "getBitmap: getting: "+url+" failed! ");
 				return null;
 			}
 		
    		Bitmap scaled = ScalingUtilities.createScaledBitmap(b, IMG_DEF_WIDTH, IMG_DEF_HEIGHT, ScalingLogic.CROP);
    		b.recycle();
    		cache.put(filename, scaled);
    		cacheFiles.add(filename);
    		mSettings.addFeedImage(filename, url,1);
    	              
            return scaled;
 
        }catch (Exception ex){
        }  
	  return b;
   }
	
	   /**
	    * Runs on FavIconLoader, keyed by the caller's tag, with its files in cacheDir. Every
	    * failure after the gates records status 2, so that tag is never fetched again.
	    */
	   private Bitmap getFavIcon(String img_url,String hash){
			
		    if(img_url == null || img_url.isEmpty())
				return null;
			
			String filename = hash;
			Bitmap b = null;
			File f = null;
			
			try{
			 f = new File(cacheDir, filename);
			
			 if(f.exists()){
				 b = decodeFile(f,false);
				 if(b!=null)return b;
			 }
			}catch(NullPointerException e){
				Log.d(TAG,"getFavIcon "+e);
			}
			
			if(!mSettings.shouldLoadImages())return null;
			if(!Utils.isConnected(ctxt))return null;
			if(mSettings.getFeedImageStatus(hash)!=0)return null;
			
			String image_big = img_url;
	        try{
	  			
	  		  // Fall back to the site's declared favicon when the given url is not an image
	  		  if(ScalingUtilities.probeResource(image_big,16,16)==null)
	  		  {
	  			  image_big = getFavIconFromUrl(image_big);
	  			  if(image_big==null || image_big.isEmpty()){
	  				mSettings.addFeedImage(hash, image_big,2);
	  				return null;
	  			  }
	  		  }
	  		  
	           // Decoded at 32x32 and written as PNG before the crop, so the disk copy keeps the
	           // decoded size.
	           b =  ScalingUtilities.decodeUrlResource(image_big,32,32,true);
	         
	    		if(b!=null) {
	    			 OutputStream outStream = null;
	    			 outStream = new FileOutputStream(f);
	    			 b.compress(Bitmap.CompressFormat.PNG, 100, outStream);
	    			 
	    			 outStream.close();
	    			 
	    			 Bitmap scaled = ScalingUtilities.createScaledBitmap(b, 32, 32, ScalingLogic.CROP);
	    			 b.recycle();
	    	 		
	    	 		cache.put(hash, scaled);
	    	 	    
	    	 		cacheFiles.add(hash);
	    	 		
	    	 		mSettings.addFeedImage(hash, image_big,1);
	    	 		return scaled;
	    		}
	        }catch (Exception ex){
	        	
	             Log.d(TAG, "getBitmapFromArticle: getting: "+image_big+" failed! Exception: "+ ex.toString());
	            
	        }  
	        mSettings.addFeedImage(hash, image_big,2);
	      return null;
	   }
	   
	    /**
	     * Runs on FeedPhotosLoader. With no img_url it scrapes the article. With an img_url that
	     * fails the size probe, it scrapes using img_url as the url to match. Example: the probe
	     * fails and the scrape finds nothing, so img_url keeps its original value and that image
	     * is still downloaded.
	     */
	    public Bitmap getBitmapFromArticle(String article_url, String img_url,String url_hash, int min_width, int min_height){
			
			String filename = url_hash;
			Bitmap b = null;
			
			// The disk copy is looked for only when an article url is given.
			if(article_url != null && !article_url.isEmpty()){
				try{
					File f = new File(cacheDirInstar, filename);
					if(f.exists()){
						b = decodeFile(f);
						if(b!=null)return b;
					}
				}catch(NullPointerException e){}
			}
		
			if(!mSettings.shouldLoadImages())return null;
			if(!Utils.isConnected(ctxt))return null;
			if(mSettings.getFeedImageStatus(url_hash)!=0)return null;
	  
			String image_big = null;
			try{
				
			  if(img_url==null || img_url.equals("")){
				  
				  	image_big = getImageUrlFromHtml(article_url,img_url);
				  	
				  	if(image_big!=null){
				  		image_big = Utils.removeBMIShit(image_big);
					    img_url = image_big;
				  	}
				  	
			  }else{
				  // The feed image is too small or unreachable, look for a bigger one in the article
				  if(ScalingUtilities.probeResource(img_url,min_width,min_height)==null)	{
		  			
					// Returns without recording a status, so this case is probed again on every
					// call.
					if(article_url==null)
		  		    	return null;
										
					image_big = getImageUrlFromHtml(article_url,img_url);
		  			
		  			if(image_big!=null){
		  				image_big = Utils.removeBMIShit(image_big);
		  		    	img_url = image_big;
		  			}
		  		  }
			  }
			  
		      if(img_url==null || img_url.isEmpty()){
				   mSettings.addFeedImage(url_hash, img_url,2);
				   return null;
		      }
				  
		 	  
		      b =  decodeAndSaveBitmapFromSource(img_url, url_hash);
		      
		      if(b!=null)return b;
	            
	        }catch (Exception ex){
	        	
	            Log.d(TAG, "getBitmapFromArticle: getting: "+img_url+" failed! Exception: "+ ex.toString());
	            
	        }  
	        
			mSettings.addFeedImage(url_hash, img_url,2);
	    	return null;
	   }
	    
	    /**
	     * Uses 120x120 as the minimum size for the feed image.
	     */
	    public Bitmap getBitmapFromArticle(String article_url, String img_url,String url_hash){
	    		
	    	return getBitmapFromArticle(article_url, img_url, url_hash, 120, 120);
	    	
	    }
	    
	    
	    /**
	     * Downloads at twice the cell size and writes that full decode to cacheDirInstar under
	     * url_hash. Only the cell-size crop goes into the map. A null decode changes nothing,
	     * neither caches nor status.
	     */
	    Bitmap decodeAndSaveBitmapFromSource(String image_url, String url_hash){
	    	 Bitmap b = null;
	    
	    	 if(image_url==null )return null;
	    	 b =  ScalingUtilities.decodeUrlResource(image_url, DEF_WIDTH, DEF_HEIGHT,false);
	         
	    		if(b!=null) {
	    			
	    			File f = new File(cacheDirInstar, url_hash);
	    			
					// A failed write is ignored; the bitmap is still cached in memory but is marked
					// loaded only once its file is written.
					boolean saved = false;
					try {
						OutputStream outStream = null;
						outStream = new FileOutputStream(f);
						b.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.close();
						saved = true;
						
					} catch (FileNotFoundException e) {
					}catch (Exception ex){
					}
	    			
	    			Bitmap scaled = ScalingUtilities.createScaledBitmap(b, MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP);
	    			b.recycle();
	    			b = scaled;
	    			cache.put(url_hash, b);
		    	 	cacheFiles.add(url_hash);
		    	
	    			if(saved)
	    				mSettings.addFeedImage(url_hash, image_url,1);
	    			
	    		}
	           
	    	 return b;
	    }
	    
		/**
		 * Takes the site name from Utils.getNameFromUrl and fetches its http home page with a 3 s
		 * timeout. It returns the absolute href of the first link whose rel is shortcut, icon or
		 * "shortcut icon", matched case-insensitively. Returns null for no match, an empty href or
		 * an IOException; other exceptions reach getFavIcon's catch.
		 */
		public  String getFavIconFromUrl(String url){
		
			String site_url = Utils.getNameFromUrl(url);
			
			if(site_url==null || site_url.isEmpty())return null;
			String fav_url=null;
			
			String new_url = "http://"+site_url;
			
			try {
				
				 Document doc;
				 doc = Jsoup.connect(new_url).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
                                             .timeout(3000).get();
				 
				 Elements favicons = doc.select("link[rel~=(?i)^(shortcut|icon|shortcut icon)$]");
				 
				 if(favicons.isEmpty()){
					  return null;
	    	    }
			   
	    	    fav_url = favicons.get(0).attr("abs:href");
			    
			    if(fav_url.isEmpty())return null;
				
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			   return fav_url;
			}
			
			

	/**
	 * Returns the first img in the page body whose src ends like png, jpg or jpeg and passes the
	 * filters. It first tries a url scoring above 0.9 against url_alt, then an img whose declared
	 * width and height are both at least 180. Each chosen url's hash is added to cacheFiles, so
	 * later scrapes skip it. IOException leaves no candidates and the result is null.
	 */
	public String getImageUrlFromHtml(String url, String url_alt) {
	    	Document doc = null;
	    	boolean is_look_for_alt = true;
	    	String img_url = null;
	    	// Candidate urls from this page's img tags without size attributes.
	    	ArrayList<String> potentialImg = new ArrayList<String>();
	    	
	    	try {
				 doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36")
	    								.timeout(3000).get();
	    		
	    		Elements media = doc.body().select("img[src~=(?i)\\.(png|jpe?g)]");
	    	   
	    	     for (Element src : media) {
	    	           
	    	        	String img_src = src.attr("abs:src");
	    	            	
	    	        	
	    	        	if(img_src.isEmpty())continue;
	    	            	
	    	    	    // Sources whose url mentions logo, click, svg or icon are skipped.
	    	    	    if(!src.tagName().equals("img") || img_src.contains("logo") || img_src.contains("click") || img_src.contains("svg") || img_src.contains("icon"))
	    	        		continue;
					
	    	    	    
					String imgUrl = src.attr("abs:src");
					
					imgUrl = Utils.removeBMIShit(imgUrl);
			    	String bmp_hash = Utils.getSHA1(imgUrl);
			    	
			    	// A hash already in cacheFiles means the image is cached or was chosen before.
			    	if(cacheFiles.contains(bmp_hash)  || potentialImg.contains(imgUrl))  
							continue;
			    	
					if(url_alt!=null && !url_alt.isEmpty()&& is_look_for_alt){
						double img_url_score = mSimService.score(imgUrl, url_alt);
						if(img_url_score > 0.9){
							
							img_url = imgUrl;
							cacheFiles.add(bmp_hash);
							
							return img_url;
						}
					}else{
						is_look_for_alt = false;
						
					}
					
					String width =  src.attr("width");
					String height = src.attr("height");
					
					// Without size attributes, try the inline style and keep the image as a candidate
					if(width.isEmpty() && height.isEmpty() ){
					   	// Example: style "width: 320px; height: 240px" splits to " 320px", the
					   	// regex strips px and the trim at 851 gives 320.
					   	String style_str = src.attr("style");
					   	if(!style_str.isEmpty()){
					   	String[] style = style_str.split(";");
					   	
					   	for(String styleValue : style){
					   	    	if(styleValue.contains("width")){
					   	    		String[] styleValues = styleValue.split(":");
					   	    	    width = styleValues [1];
					   	    	    width = width.replaceAll("px|%|em", "");
					    
					   	    	}	
					   	    	if(styleValue.contains("height")){
					   	    	    String[] styleValues = styleValue.split(":");
					   	    	    height = styleValues [1];
					   	    	    height = height.replaceAll("px|%|em", "");
					   	    	}
					   	    	if(!width.isEmpty() && !height.isEmpty())
					   	    		break;
					   	}
					   	}
					   	
					   // Every img without width and height attributes becomes a fallback
					   // candidate, even when its style size then qualifies.
					   potentialImg.add(imgUrl);
					
					}
					
					width = width.replace("px", "").trim();
					height = height.replace("px", "").trim();
					
			    	if(width.isEmpty() || height.isEmpty() || width== null || height== null )continue;
			    	// A size that is not a whole number of pixels (100%, auto) does not qualify.
			    	try{
			    		// Example: width 300 and height 200 pass; width 300 and height 150 is
			    		// skipped.
			    		if(Integer.parseInt(width)<MIN_WIDTH  || Integer.parseInt(height)<MIN_HEIGHT)continue;
			    	}catch(NumberFormatException e){continue;}
			    	
		    		cacheFiles.add(bmp_hash);
		    		
					img_url = imgUrl;
		    		return img_url;
	    	           
						}
						
					} catch (IOException e) {
						
					}
	    		 
	    		 // Only the first candidate that resembles the alternative url is probed
	    		 for (String imgUrl : potentialImg) {
	    			 // If no candidate scores above 0.5, img_url is still null here, because every
	    			 // earlier assignment returned at once.
	    			 double img_url_score = mSimService.score(imgUrl, url_alt);
				
						if(img_url_score > 0.5){
						if(ScalingUtilities.probeResource(imgUrl,250,250)!=null) 
			    		{
							String bmp_hash = Utils.getSHA1(imgUrl);
							if(!cacheFiles.contains(bmp_hash))		
				    			cacheFiles.add(bmp_hash);
				    			img_url = imgUrl;
			    				return img_url;
						}
						return null;
	    		 	}
	    	 }
	    	 return img_url;
	    	
	   }

	    /**
	     * Decodes at cell size, then scales with FIT when both sides are under 90 and with CROP
	     * otherwise. Example: 60x80 uses FIT; 60x120 uses CROP. The intermediate bitmap is
	     * recycled, so only the returned one may be used.
	     */
	    private Bitmap decodeFile(File f) {
	    //decodes image and scales it to reduce memory consumption
	    	
	    	ScalingLogic sl = ScalingUtilities.ScalingLogic.CROP; 
	    	Bitmap unscaledBitmap = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP,true);
	    	if(unscaledBitmap!=null){
	    		
	    		if(unscaledBitmap.getWidth()<90 && unscaledBitmap.getHeight()<90)
	    				sl = ScalingUtilities.ScalingLogic.FIT;
	    		Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, MAX_WIDTH, MAX_HEIGHT, sl);
	    		unscaledBitmap.recycle();
	    		unscaledBitmap = scaledBitmap;
	    	}
	    	
	        return unscaledBitmap;

	    }

	    /**
	     * Same as decodeFile(File), with ignoreSmall passed through to
	     * ScalingUtilities.decodeResource.
	     */
	    private Bitmap decodeFile(File f,boolean ignoreSmall) {
		    //decodes image and scales it to reduce memory consumption
		    	
		    	ScalingLogic sl = ScalingUtilities.ScalingLogic.CROP; 
		    	Bitmap unscaledBitmap = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP,ignoreSmall);
		    	
		    	if(unscaledBitmap!=null){
		    	
		    		if(unscaledBitmap.getWidth()<90 && unscaledBitmap.getHeight()<90)
		    				sl = ScalingUtilities.ScalingLogic.FIT;
		    		Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, MAX_WIDTH, MAX_HEIGHT, sl);
		    		unscaledBitmap.recycle();
		    		unscaledBitmap = scaledBitmap;
		    	}
		    	
		        return unscaledBitmap;

		    }
	    
	  //decodes image and scales it to reduce memory consumption
	    private Bitmap decodeFile(File f, int width, int height) {  
	    	
	    	// Decodes at cell size and always crops to the requested width and height.
	    	Bitmap unscaledBitmap = ScalingUtilities.decodeResource(f, MAX_WIDTH, MAX_HEIGHT, ScalingLogic.CROP,true);
	    	if(unscaledBitmap!=null){
	    		Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, width, height, ScalingLogic.CROP);
	    		unscaledBitmap.recycle();
	    		unscaledBitmap = scaledBitmap;
	    	}
	        
	        return unscaledBitmap;

	    }
	
	/**
	 * The list doubles as its own lock: producers add and notifyAll under it and the loader polls
	 * under it. Clean removes every entry for the same view, compared by identity, and moves the
	 * index on only when nothing was removed.
	 */
	class PhotosQueue{
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();
		
		public void Clean(ImageView image){
			
			if(image!=null){
			synchronized(photosToLoad){
			for(int j=0 ;j<photosToLoad.size();){
			    		 
                try {
                    
                    if(photosToLoad.get(j).imageView==image)
                    	photosToLoad.remove(j);
                    else
                      ++j;
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                
             }
			}
		    }
		}
	}
	
	/**
	 * urlHash is both the key into the memory map and the value the view's tag is compared with.
	 * The holder constructor targets holder.getImage(), else holder.getFeed_image(); if both are
	 * null, imageView stays null and the result is cached but not shown.
	 */
	private class PhotoToLoad{
		public String url;
		public ImageView imageView;
		public String article_url;
		public ViewHolder holder;
		public String urlHash;
		boolean isRounded;

		public PhotoToLoad(String u, ImageView i){
			url=u; 
			imageView=i;
			article_url = null;
			holder = null;
			urlHash = Utils.getSHA1(u);
			isRounded = false;
		}
		public PhotoToLoad(String u, ImageView i, boolean rounded){
			url=u; 
			imageView=i;
			article_url = null;
			holder =null;
			urlHash = Utils.getSHA1(u);
			isRounded = rounded;
		}
		public PhotoToLoad(String u,String article_url, ImageView i){
			url=u; 
			imageView=i;
			holder = null;
			this.article_url = article_url;
			urlHash = Utils.getSHA1(u);
			isRounded = false;
		}
		public PhotoToLoad(String u, String article_url, ViewHolder holder){
			url=u; 
			this.holder = holder;
			
			if(holder.getImage()!=null){
				imageView=holder.getImage();
			    
			}else if(holder.getFeed_image()!=null){
				imageView=holder.getFeed_image();
			}
			
			this.article_url = article_url;
			this.urlHash = holder.url_hash;
			isRounded = false;
		}
		/**
		 * The tag becomes urlHash, so favicons are cached and matched by tag.
		 */
		public PhotoToLoad(String u, ImageView i,String tag){
			url=u; 
			imageView=i;
			article_url = null;
			urlHash = tag;
			holder = null;
			isRounded = false;
		}
	}
	
	/**
	 * Waits while the queue is empty, then polls one item. It skips display when no bitmap comes
	 * back and posts only when the view's tag equals urlHash. The view's context must be an
	 * Activity.
	 */
	class FavIconLoader extends Thread {
		
		@Override
		public void run() {
			
			try {
				
				while(true){
				
					//thread waits until there are images in the
					//queue to be retrieved
					synchronized(favIconQueue.photosToLoad){
						// A plain if is enough: the size check and the null check after poll cover
						// wakeups that find nothing.
						if(favIconQueue.photosToLoad.size()==0)
							favIconQueue.photosToLoad.wait();
					}
					
					//when we have images to be loaded
					if(favIconQueue.photosToLoad.size()!=0){
						PhotoToLoad photoToLoad;
						synchronized(favIconQueue.photosToLoad){
							photoToLoad=favIconQueue.photosToLoad.poll();
						}
						// Clean may have emptied the queue since the size check.
						if(photoToLoad==null)continue;
						Bitmap bmp=getFavIcon(photoToLoad.url, photoToLoad.urlHash);
						
						if(bmp!=null){
							cache.put(photoToLoad.urlHash, bmp);
							cacheFiles.add(photoToLoad.urlHash);
						}else{
							continue;
						}
						
						if(photoToLoad.imageView!=null && photoToLoad.urlHash!=null ){		
							 if(photoToLoad.imageView.getTag()!=null && ((String) photoToLoad.imageView.getTag()).equals(photoToLoad.urlHash)){
							     BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
							     Activity a = (Activity)photoToLoad.imageView.getContext();
							     a.runOnUiThread(bd);
							}
						}
					}
					// Thread.interrupted clears the flag; the loop ends after the current item,
					// while InterruptedException ends it during wait.
					if(Thread.interrupted())
						return;
				}
			
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Caches under the hash of url, which equals urlHash for every constructor queued here. It
	 * posts when the view's tag equals either the raw url or its hash, and rounds first when
	 * isRounded is set.
	 */
	class PhotosLoader extends Thread {
		
		@Override
		public void run() {
			
			try {
				
				while(true){
				
					//thread waits until there are images in the
					//queue to be retrieved
					synchronized(photosQueue.photosToLoad){
						if(photosQueue.photosToLoad.size()==0)
							photosQueue.photosToLoad.wait();
					}
					
					//when we have images to be loaded
					if(photosQueue.photosToLoad.size()!=0){
						PhotoToLoad photoToLoad;
						synchronized(photosQueue.photosToLoad){
							photoToLoad=photosQueue.photosToLoad.poll();
						}
						// Clean may have emptied the queue since the size check.
						if(photoToLoad==null)continue;
						
						Bitmap bmp=getBitmap(photoToLoad.url);
						
						if(bmp!=null){
							String hash = Utils.getSHA1(photoToLoad.url);
							
							cache.put(hash, bmp);
							cacheFiles.add(hash);
						}else{
							continue;
						}
						
						if(photoToLoad.imageView!=null && photoToLoad.urlHash!=null ){		
							    					
							 if(photoToLoad.imageView.getTag()!=null && ((String) photoToLoad.imageView.getTag()).equals(photoToLoad.url)){
								 if(photoToLoad.isRounded){
								     Bitmap new_bmp = getRoundedShape(bmp);
								     BitmapDisplayer bd = new BitmapDisplayer(new_bmp, photoToLoad.imageView);
								 	 Activity a = (Activity)photoToLoad.imageView.getContext();
								 	 a.runOnUiThread(bd);
								 }else {
									 BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
								     Activity a = (Activity)photoToLoad.imageView.getContext();
								     a.runOnUiThread(bd);
								 }
							     
							 }
							 else if(photoToLoad.imageView.getTag()!=null && ((String) photoToLoad.imageView.getTag()).equals(photoToLoad.urlHash)){
								 if(photoToLoad.isRounded){
								     Bitmap new_bmp = getRoundedShape(bmp);
								     BitmapDisplayer bd = new BitmapDisplayer(new_bmp, photoToLoad.imageView);
								     Activity a = (Activity)photoToLoad.imageView.getContext();
								     a.runOnUiThread(bd);
								 }else{
								     BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView); 
								     Activity a = (Activity)photoToLoad.imageView.getContext();
								     a.runOnUiThread(bd);
								 }
							}
						}
					}
					if(Thread.interrupted())
						return;
				}
			
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Runs on the UI thread: it makes the view visible and cross-fades the bitmap in, and does
	 * nothing if either is null.
	 */
	class BitmapDisplayer implements Runnable{
		
		Bitmap bitmap;
		ImageView imageView;
		ViewHolder holder;
		
		public BitmapDisplayer(Bitmap b, ImageView i){
			bitmap=b;
			imageView=i;
		}
		
		public BitmapDisplayer(Bitmap b, ViewHolder h){
			bitmap=b;
			holder = h;
			imageView=h.feed_image;
		}
		
		public void run(){
			
			if(bitmap!=null && imageView!=null){
				imageView.setVisibility(View.VISIBLE);
				setImageBitmapWithFade(imageView,bitmap);
			}
		}
	}
	
			/**
			 * Holder-aware displayer posted by FeedPhotosLoader.
			 */
			class FeedBitmapDisplayer implements Runnable{
				
                Bitmap bitmap;
                ImageView imageView;
                ViewHolder holder;
        		
        		public FeedBitmapDisplayer(Bitmap b, ImageView i){
        			bitmap=b;
        			imageView=i;
        		}
        		
        		/**
        		 * holder must not be null, because feed_image is read from it here.
        		 */
        		public FeedBitmapDisplayer(Bitmap b, ViewHolder h){
        			bitmap=b;
        			holder = h;
        			imageView=h.feed_image;
        		}
				
				/**
				 * Runs on the UI thread. With feed_image present the image layout is applied;
				 * otherwise only holder.image is set and holder.loadingSpinner hidden. A null bitmap
				 * falls back to the text-only layout.
				 */
				public void run(){
					
					if(bitmap!=null){
						if(holder.getFeed_image()!=null){
							setImageBitmapWithFade(holder.getFeed_image(),bitmap);
						     showFeedHolderViewWithImage(holder);
						}else if(holder.getImage()!=null){
							if(holder.loadingSpinner!=null)
								holder.loadingSpinner.setVisibility(View.GONE);
							holder.getImage().setImageBitmap(bitmap);
							
						}	
					}else{
						if(holder.getFeed_image()!=null){
					        showFeedHolderViewWithNoImage(holder);
						}else if(holder.loadingSpinner!=null){
							holder.loadingSpinner.setVisibility(View.GONE);
						}
					}
				}
			}
			
			/**
			 * Uses getBitmapFromArticle with the 120x120 minimum and caches under the holder's
			 * hash. It posts a FeedBitmapDisplayer only when the view's tag equals that hash.
			 */
			class FeedPhotosLoader extends Thread {
				
				@Override
				public void run() {
					
					try {
						
						while(true){
						
							//thread waits until there are images in the
							//queue to be retrieved
							synchronized(feedPhotosQueue.photosToLoad){
								if(feedPhotosQueue.photosToLoad.size()==0)
									feedPhotosQueue.photosToLoad.wait();
							}
							
							//when we have images to be loaded
							if(feedPhotosQueue.photosToLoad.size()!=0){
								PhotoToLoad photoToLoad;
								synchronized(feedPhotosQueue.photosToLoad){
									photoToLoad=feedPhotosQueue.photosToLoad.poll();
								}
								// Clean may have emptied the queue since the size check.
								if(photoToLoad==null)continue;
								Bitmap bmp=getBitmapFromArticle(photoToLoad.article_url,photoToLoad.url, photoToLoad.urlHash);
								
								if(bmp!=null){
									cache.put(photoToLoad.urlHash, bmp);
									cacheFiles.add(photoToLoad.urlHash);
				    			}else{
				    				continue;
				    			}
								
								if(photoToLoad.imageView!=null && photoToLoad.urlHash!=null ){		
									    					
									 if(photoToLoad.imageView.getTag()!=null && ((String) photoToLoad.imageView.getTag()).equals(photoToLoad.urlHash)){
									     FeedBitmapDisplayer bd = new FeedBitmapDisplayer(bmp, photoToLoad.holder);
									     Activity a = (Activity)photoToLoad.imageView.getContext();
									     a.runOnUiThread(bd);
									}
								}
							}
							if(Thread.interrupted())
								return;
						}
					
					} catch (InterruptedException e) { }
				}
			}

			/**
			 * Interrupting wakes a waiting loader through InterruptedException, or stops it after
			 * its current item through the interrupted check. A stopped Thread cannot start again, so
			 * resumeLoaderThread starts new loaders in place of the stopped or interrupted ones.
			 */
			public void stopLoaderThread() {
				photoLoaderThread.interrupt();
				FeedphotoLoaderThread.interrupt();
				FavIconLoaderThread.interrupt();
			}

			/**
			 * Replaces any loader that is not alive, including one never started, whose unstarted
			 * object is simply dropped. The queues persist, so pending items are served by the new
			 * threads. Only the photo loader gets the lower priority.
			 */
			public void resumeLoaderThread() {
				if(!photoLoaderThread.isAlive() || photoLoaderThread.isInterrupted()){
					photoLoaderThread = new PhotosLoader();
					photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
					photoLoaderThread.start();
				}
				if(!FeedphotoLoaderThread.isAlive() || FeedphotoLoaderThread.isInterrupted()){
					FeedphotoLoaderThread = new FeedPhotosLoader();
					FeedphotoLoaderThread.start();
				}
				if(!FavIconLoaderThread.isAlive() || FavIconLoaderThread.isInterrupted()){
					FavIconLoaderThread = new FavIconLoader();
					FavIconLoaderThread.start();
				}
			}
			
			/**
			 * Static, so it needs no instance; a null view or bitmap does nothing.
			 */
			public static void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
				  
				if(imageView==null || bitmap==null)return;
				  
			    final Resources resources = imageView.getResources();
			    final BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
			    setImageDrawableWithFade(imageView, bitmapDrawable);
			}
			
			/**
			 * Cross-fades over 250 ms from the current drawable to the new one; a view with no
			 * drawable gets the new one directly. imageView must not be null.
			 */
			public static void setImageDrawableWithFade(ImageView imageView, Drawable drawable) {
				  
			   final Drawable currentDrawable = imageView.getDrawable();
			    if (currentDrawable != null) {
			        final Drawable[] arrayDrawable = new Drawable[2];
			        arrayDrawable[0] = currentDrawable;
			        arrayDrawable[1] = drawable;
			        final TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
			        transitionDrawable.setCrossFadeEnabled(true);
			        imageView.setImageDrawable(transitionDrawable);

			        final int fadeTransitionInMillis = 250;
			        transitionDrawable.startTransition(fadeTransitionInMillis);
			    }
			    else {
			        imageView.setImageDrawable(drawable);
			    }
			}
			
			
			/**
			 * Builds the text-only layout: the long title holds the title, a blank line and the
			 * description, and only the title part is bold. loadingSpinner, title_long and
			 * title_string must be non-null. Example: title "Rain" gives a span over 0..4.
			 */
			public void showFeedHolderViewWithNoImage(final ViewHolder holder){
				
				if(holder==null || holder.title ==null) return;
				
				holder.loadingSpinner.setVisibility(View.GONE);
				String title = holder.title_string;
				String content = holder.description;

				if(content==null )content ="";
 
                holder.title_long.setTypeface(tf);
                holder.title_long.setText(title+".\r\n\r\n"+content);
                if(holder.IsReaded){
                	if(holder.getFeed_image()!=null){
    					 holder.getFeed_image().setColorFilter(Color.argb(155, 185, 185, 185));
    				}
                	holder.title_long.setTextColor(Color.parseColor("#b1b1b1"));
                }else{	
                    holder.title_long.setTextColor(Color.parseColor("#5a5a5a"));
                }

                final SpannableString spannablecontent = new SpannableString(holder.title_long.getText());
                spannablecontent.setSpan(new StyleSpan(tf_bold.getStyle()), 0, title.length(), 0);
			    holder.title_long.setText(spannablecontent);
			    holder.title_long.setVisibility(View.VISIBLE);
				
			    // Screens at most 1184 px tall get line spacing reduced by 3 px.
			    if(SCREEN_HEIGHT <= 1184)
				    holder.title_long.setLineSpacing(-3, (float) 1.0);
				
			}
			/**
			 * Both views are hidden while the title, colour filter and gradient are updated, then
			 * the image is shown again. title_long is left hidden.
			 */
			public void showFeedHolderViewWithImage(ViewHolder holder){
				
				if(holder==null || holder.title ==null || holder.getFeed_image()==null) return;
				
				holder.getFeed_image().setVisibility(View.GONE);
				holder.title_long.setVisibility(View.GONE);
				holder.title_long.setText(holder.title_string);
			    
				if(holder.IsReaded){
					holder.getFeed_image().setColorFilter(Color.argb(155, 185, 185, 185));
					holder.title.setTextColor(Color.parseColor("#ffb1b1b1"));
				}else{	
					 holder.getFeed_image().setColorFilter(null);
				     holder.title.setTextColor(Color.parseColor("#ffffffff"));
				}
				holder.title.setText(holder.title_string);
				holder.title.setTypeface(tf_bold);
				holder.title.setBackgroundResource(R.drawable.listgrad);
			    holder.title.setVisibility(View.VISIBLE);
			    
			    holder.title.setShadowLayer(1.7f, 0.0f, 0.0f, 0xFF000000); 
			
			    holder.title.setLineSpacing(-3, (float) 1.0);
			   
			    holder.getFeed_image().setVisibility(View.VISIBLE);
			}
			/**
			 * Deletes only the files in cacheDir; cacheDirInstar and cacheFiles are left as they
			 * are.
			 */
			public void clearCache() {
		        //clear memory cache
		        cache.clear();
		        //clear SD cache
		        File[] files=cacheDir.listFiles();
		        for(File f:files)
		            f.delete();
		    }
			

			
			/**
			 * Paints an opaque circle whose diameter is the bitmap's height, then SRC_IN keeps
			 * source pixels only inside it. Example: for 200x100 the circle is centred at (100,50)
			 * with radius 50, and the sides turn transparent.
			 */
			public Bitmap getRoundedShape(Bitmap bitmap) {
			
				if(bitmap==null)return null;
				
			    Bitmap output = Bitmap.createBitmap(bitmap
			                .getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(output);

			    final int color = 0xff0000ff;
			    final Paint paint = new Paint();
			    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			    paint.setAntiAlias(true);
			    canvas.drawARGB(0, 0, 0, 0);
			    paint.setColor(color);
			    canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
			                bitmap.getHeight() / 2, paint);
			    
			    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			    canvas.drawBitmap(bitmap, rect, rect, paint);
			    return output;
			}
			
			/**
			 * With SRC_IN the result takes its alpha from the circle, so the alpha of color scales
			 * the whole image; for example an alpha of 0x80 gives about half opacity.
			 */
			public Bitmap getRoundedShapeFromResource(int img_res,int color) {
				
			    Bitmap bitmap = BitmapFactory.decodeResource(ctxt.getResources(), img_res);
			    
			    Bitmap output = Bitmap.createBitmap(bitmap
                        .getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
            
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            
                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(color);
                canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                            bitmap.getHeight() / 2, paint);
            
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap,rect, rect, paint);
                
                return output;
			}
}
