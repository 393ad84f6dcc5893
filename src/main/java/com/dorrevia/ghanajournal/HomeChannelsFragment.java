package com.dorrevia.ghanajournal;

import android.os.Bundle;

/**
 * The Home board: a ChannelsFragment without a category, so its loaders (Settings.getChannelsFromCategory
 * and the headlines) take the channels of every active category.
 */
public class HomeChannelsFragment extends ChannelsFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// MainActivity passes "home" as the category; a null category matches every category.
		getArguments().putString("feed_category", null);
		super.onCreate(savedInstanceState);
	}
}
