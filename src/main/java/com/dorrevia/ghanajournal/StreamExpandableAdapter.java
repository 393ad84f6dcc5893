/*
 * Backs an expandable list whose groups are category names and whose children are CountryFeed
 * rows, each with a checkbox. parentItems and childtems are parallel lists: the childtems entry at
 * a group position must be an ArrayList of CountryFeed for that category. Ticking a box writes the
 * feed's enabled state through Settings and, if a request handler is set, posts a refresh or
 * remove message. Row colours come from the category colours in Settings, and both fonts are
 * loaded from assets.
 */
package com.dorrevia.ghanajournal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

public class StreamExpandableAdapter  extends BaseExpandableListAdapter{

	private ArrayList<String> parentItems;
	/**
	 * Reassigned on every getChildView call, so it only holds the current group's feeds during
	 * that call.
	 */
	private ArrayList<CountryFeed> child;
	/**
	 * Each entry is cast to ArrayList<CountryFeed> in getChildView, so any other element type
	 * fails there with a ClassCastException.
	 */
	private ArrayList<Object> childtems;
	private LayoutInflater inflater;
	private Activity activity;
	private Handler reqHandler;

	private Context mContext;
	private Settings mSettings;
	
	private Typeface tf;
	private Typeface tf_bold;
	
	/**
	 * This constructor leaves the inflater, fonts and Settings null, so setInflater must be called
	 * before any row is drawn.
	 */
	public StreamExpandableAdapter(ArrayList<String> parents,
			ArrayList<Object> childern) {
		this.parentItems = parents;
		this.childtems = childern;
	}
	
	public StreamExpandableAdapter(Context ctxt, ArrayList<String> parents,
			ArrayList<Object> childern) {
		mContext = ctxt;
		this.parentItems = parents;
		this.childtems = childern;
		inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		tf = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/MerriweatherSansLight.ttf");
		tf_bold = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/MerriweatherSansBold.ttf");
		
		mSettings = new Settings(ctxt);
	}
	
	/** An adapter built without a context takes the activity's, with its fonts and settings. */
	public void setInflater(LayoutInflater inflater, Activity activity) {
		this.inflater = inflater;
		this.activity = activity;
		if (mContext == null) {
			mContext = activity;
			tf = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/MerriweatherSansLight.ttf");
			tf_bold = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/MerriweatherSansBold.ttf");
			mSettings = new Settings(activity);
		}
	}

	public Handler getReqHandler() {
		return reqHandler;
	}

	public void setReqHandler(Handler reqHandler) {
		this.reqHandler = reqHandler;
	}

	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		child = (ArrayList<CountryFeed>) childtems.get(groupPosition);
		
		// Rows are recycled, so everything below is set on every call, including the checkbox
		// listener and the mark colour.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stream_info, null);
		}
		
		TextView textViewName = (TextView) convertView.findViewById(R.id.name);
		textViewName.setText(child.get(childPosition).getName());
		textViewName.setTypeface(tf);
		
		TextView textViewDesc = (TextView) convertView.findViewById(R.id.feed_desc);
		
		textViewDesc.setText(child.get(childPosition).getDescription());
		textViewDesc.setTypeface(tf);
		
		CheckBox check_box = (CheckBox) convertView.findViewById(R.id.checkBox1);
		// Checked means the feed is not disabled. The tag carries this row's CountryFeed, so the
		// listener finds the right feed after the view is recycled.
		check_box.setChecked(!child.get(childPosition).isDisabled());
		check_box.setTag(child.get(childPosition));
		
		check_box.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				CountryFeed ct = (CountryFeed)cb.getTag();
				// On click, isChecked already holds the new state, so disabled is its negation.
				// For example, unticking calls toggleCountry(ct, true).
				mSettings.toggleCountry(ct, !cb.isChecked());
				if(reqHandler != null)
				 {
				  Message msg = reqHandler.obtainMessage();
				  Bundle b = new Bundle();
				  // isChecked already holds the new state: MSG_REFRESH_LIST when enabled, MSG_REMOVE_FROM_LIST when disabled.
				  // Sent to the front of the queue, ahead of pending messages.
				  b.putInt("MSG_ID",(cb.isChecked())?Messages.MSG_REFRESH_LIST:Messages.MSG_REMOVE_FROM_LIST);
				  b.putString("name",ct.getName());
				  b.putString("category",ct.getCategory());
				  msg.setData(b);
				  reqHandler.sendMessageAtFrontOfQueue(msg);
				 }	
			}
		});
		
		View list_mark = convertView.findViewById(R.id.list_mark);
    	// White is set first so a recycled row does not keep the previous category's colour when
    	// this category has none.
    	list_mark.setBackgroundColor(Color.parseColor("#ffffff"));
    	String color = mSettings.getCatColor(child.get(childPosition).getCategory());
    	if(color != null){
    		list_mark.setBackgroundColor(Color.parseColor(color));
    	}

		// Consumes clicks on the row itself; toggling is done through the checkbox
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Group positions index childtems directly, so it needs at least as many entries as
		// parentItems.
		ArrayList<Object> childList = (ArrayList<Object>) childtems
				.get(groupPosition);
		return childList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return parentItems.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stream_row, null);
		}
		
		String cat = parentItems.get(groupPosition);
    	
		// A category with no stored colour gets a grey background, white text and no shadow. One
		// with a colour gets light text with a black shadow. The colour is looked up by the
		// lowercased name.
		String color = mSettings.getCatColor(cat.toLowerCase());
		String text_color = "#f9f9f9";
		if(color == null){
			color = "#8c8c8c";
			text_color = "#ffffff";
			((CheckedTextView) convertView).setShadowLayer(0.0F,0.0F, 0.0F, Color.BLACK);
		}
		else{
			((CheckedTextView) convertView).setShadowLayer(1.7F,0.0F, 0.0F, Color.BLACK);
		}
		
		((CheckedTextView) convertView).setTypeface(tf_bold);
		((CheckedTextView) convertView).setTextColor(Color.parseColor(text_color));
		// Every cast here requires the root of stream_row to be a CheckedTextView. Its checked
		// state follows group expansion.
		convertView.setBackgroundColor(Color.parseColor(color));
    	((CheckedTextView) convertView).setText(Utils.capitalizeFirst(cat));
		((CheckedTextView) convertView).setChecked(isExpanded);
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Every group and child id is 0, so ids are reported as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are never selectable, and the row's click listener does nothing, so only the
		// checkbox reacts to taps.
		return false;
	}

}
