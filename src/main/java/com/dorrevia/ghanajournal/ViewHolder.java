/*
 * Holds one list row's views and the data bound to it. Each of the four image views goes through a
 * setter that stores it both in a WeakReference and in a public field. Because that public field
 * keeps a strong reference, the getter keeps returning the view while the holder lives. A getter
 * returns null only when its setter was never called or was passed null. The text views, spinner
 * and row data are plain fields that callers set directly.
 */
package com.dorrevia.ghanajournal;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ViewHolder {
	public TextView title, title_long;
	/**
	 * These weak references stay null until their setters run, which is why each getter checks for
	 * null first.
	 */
	WeakReference<ImageButton> feedImageWR;
	WeakReference<ImageView> imageWR;
	WeakReference<ImageView> favIconWR;
	WeakReference<ImageView> tagIconWR;
	public ImageButton feed_image;
	public ImageView image;
	public ImageView favIcon;
	public View date_container;
	public ImageView tagIcon;
	ProgressBar loadingSpinner;
    public TextView date;
	public TextView desc;
	public TextView source;
    public String title_string;
    public String description;
    public String url_hash;
    public int pos;
    public boolean IsReaded = false;

    
    public ImageButton getFeed_image() {
    	return (feedImageWR != null) ? feedImageWR.get() : null; 
    }
    
    /**
     * Reading back through the new reference right away gives the same object, which then becomes
     * the strong public field.
     */
    public void setFeed_image(ImageButton feed_image) {
    	feedImageWR = new WeakReference<ImageButton>(feed_image);
    	this.feed_image = feedImageWR.get();	
    }
    public ImageView getImage() {
    	return (imageWR != null) ? imageWR.get() : null; 
    }
    
    public void setImage(ImageView image) {
    	imageWR = new WeakReference<ImageView>(image);
    	this.image = imageWR.get();	
    }
    public ImageView getFavIcon() {
    	return (favIconWR != null) ? favIconWR.get() : null; 
    }
    
    public void setFavIcon(ImageView favIcon) {
    	favIconWR = new WeakReference<ImageView>(favIcon);
    	this.favIcon = favIconWR.get();	
    }
    public ImageView getTagIcon() {
    	return (tagIconWR != null) ? tagIconWR.get() : null; 
    }
    
    public void setTagIcon(ImageView tagIcon) {
    	tagIconWR = new WeakReference<ImageView>(tagIcon);
    	this.tagIcon = tagIconWR.get();	
    }
       
}
