/*
 * Stand-in for AdView of Google Play services ads (com.google.android.gms.ads), an ad service not
 * served by any registry. Own code written from ChannelsFragment: a view that shows nothing and
 * takes no room; loadAd does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void loadAd(AdRequest request) {
	}
}
