/*
 * Stand-in for AdRequest of Google Play services ads (com.google.android.gms.ads), an ad service
 * not served by any registry. Own code written from ChannelsFragment: the request AdView.loadAd
 * takes, built with a Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
