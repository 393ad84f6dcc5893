/*
 * Backs an expandable list where each group is a category name and each child row is a CountryFeed
 * with a checkbox. Group i of parentItems pairs with entry i of childtems, which is cast to a list
 * of CountryFeed. Rows look up category colours in Settings. Ticking a box updates Settings
 * through toggleCountry and, if a handler is set, posts a refresh or remove message at the front
 * of its queue. Views need an inflater, fonts and Settings: the four-argument constructor sets
 * them, and an adapter built with the two-argument constructor needs setInflater before any view
 * is built.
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

public class FeedsExpandableAdapter extends BaseExpandableListAdapter {

	private ArrayList<String> parentItems;
	/**
	 * Each element must be an ArrayList of CountryFeed, because getChildrenCount and getChildView
	 * cast it.
	 */
	private ArrayList<Object> childtems;
	/**
	 * Feed URLs whose checkboxes are always drawn unchecked.
	 */
	private ArrayList<String> myChildtems;

	private Context mContext;
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Set by each getChildView call to that group's list.
	 */
	private ArrayList<CountryFeed> child;
	/**
	 * Optional. When it is null, checkbox clicks only update Settings.
	 */
	private Handler reqHandler;

	private Settings mSettings;
	
	private Typeface tf, tf_bold;

	/**
	 * Leaves the context, inflater, fonts and Settings null until setInflater supplies them.
	 */
	public FeedsExpandableAdapter(ArrayList<String> parents,
			ArrayList<Object> childern) {
		this.parentItems = parents;
		this.childtems = childern;
	}

	public FeedsExpandableAdapter(Context ctxt, ArrayList<String> parents,
			ArrayList<Object> children, ArrayList<String> mychildren) {

		this.mContext = ctxt;
		this.parentItems = parents;
		this.childtems = children;
		this.myChildtems = mychildren;
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansLight.ttf");
		tf_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansBold.ttf");

		mSettings = new Settings(ctxt);
	}

	/** An adapter built without a context takes the activity's, with its fonts and settings. */
	public void setInflater(LayoutInflater inflater, Activity activity) {
		// The inflater is replaced on every call, even when a context already exists.
		this.inflater = inflater;
		this.activity = activity;
		if (mContext == null) {
			mContext = activity;
			tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansLight.ttf");
			tf_bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/MerriweatherSansBold.ttf");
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
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		child = (ArrayList<CountryFeed>) childtems.get(groupPosition);

		LayoutInflater alertInflater = inflater;

		// A recycled view may have shown another feed, so text, checkbox state, tag, listener and
		// colour are all set again below.
		if (convertView == null) {
			convertView = alertInflater.inflate(R.layout.stream_info, null);
		}

		TextView textViewName = (TextView) convertView.findViewById(R.id.name);
		textViewName.setText(child.get(childPosition).getName());
		textViewName.setTypeface(tf);
		
		TextView textViewDesc = (TextView) convertView
				.findViewById(R.id.feed_desc);
		textViewDesc.setText(child.get(childPosition).getDescription());
		textViewDesc.setTypeface(tf);
		CheckBox check_box = (CheckBox) convertView.findViewById(R.id.checkBox1);

		// Checked means enabled. For example, a disabled feed starts unchecked.
		check_box.setChecked(!child.get(childPosition).isDisabled());

		// A URL listed in myChildtems overrides the enabled state and shows unchecked.
		if (myChildtems != null && !myChildtems.isEmpty()
				&& myChildtems.contains(child.get(childPosition).getUrl())) {
			check_box.setChecked(false);
		}

		// The tag ties the checkbox to the feed it currently shows, since recycled views reuse the
		// checkbox.
		check_box.setTag(child.get(childPosition));
		
		check_box.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				CountryFeed ct = (CountryFeed) cb.getTag();
				// onClick sees the state after the click, so unticking passes true to
				// toggleCountry and ticking passes false.
				mSettings.toggleCountry(ct , !cb.isChecked());
			
				if ( reqHandler != null ) {
					Message msg = reqHandler.obtainMessage();
					Bundle b = new Bundle();
					// Ticked sends MSG_REFRESH_LIST, unticked sends MSG_REMOVE_FROM_LIST, along
					// with the feed's name and category.
					b.putInt("MSG_ID",  (cb.isChecked() ? Messages.MSG_REFRESH_LIST : Messages.MSG_REMOVE_FROM_LIST));
					b.putString("name", ct.getName());
					b.putString("category",  ct.getCategory());
					msg.setData(b);
					reqHandler.sendMessageAtFrontOfQueue(msg);
				}
			}
		});
		
		View list_mark = convertView.findViewById(R.id.list_mark);
		// Reset to white first so a recycled row doesn't keep another category's colour when this
		// one has none.
		list_mark.setBackgroundColor(Color.parseColor("#ffffff"));			
		// The child's category is looked up as stored, while group names are lower-cased before
		// lookup.
		String color = mSettings.getCatColor(child.get(childPosition).getCategory());
		if ( color != null ) {
			list_mark.setBackgroundColor(Color.parseColor(color));
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The group layout's root must be a CheckedTextView, because of the casts below.
			convertView = inflater.inflate(R.layout.stream_row, null);
		}
		
		String cat = parentItems.get(groupPosition);
		// A category with no colour gets grey with white text and no shadow. Others get their
		// colour, light text and a shadow.
		String color = mSettings.getCatColor(cat.toLowerCase());
		String text_color = "#f9f9f9";
		if ( color == null ) {
			color="#8c8c8c";
			text_color="#ffffff";
			((CheckedTextView) convertView).setShadowLayer(0, 0f, 0f, Color.BLACK);
		}
		else {
			((CheckedTextView) convertView).setShadowLayer(1.7f, 0, 0f, Color.BLACK);
		}
		
		((CheckedTextView) convertView).setTypeface(tf_bold);
		((CheckedTextView) convertView).setTextColor(Color.parseColor(text_color));
		// The checked state mirrors isExpanded, and the label is the category passed through
		// Utils.capitalizeFirst.
		convertView.setBackgroundColor(Color.parseColor(color));
		((CheckedTextView) convertView).setText(Utils.capitalizeFirst(cat));
		((CheckedTextView) convertView).setChecked(isExpanded);

		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// getChildView reads childtems directly and never calls getChild.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws ClassCastException unless the group's entry is an ArrayList.
		ArrayList<Object> ob = (ArrayList<Object>) childtems.get(groupPosition);
		return ob.size();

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
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
