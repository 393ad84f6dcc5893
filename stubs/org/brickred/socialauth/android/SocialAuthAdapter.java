/*
 * Stand-in for SocialAuthAdapter of the SocialAuth android adapter (org.brickred.socialauth.android),
 * a sign-in service not served by any registry; Profile, AuthProvider and AccessGrant come from the
 * real org.brickred:socialauth jar. Own code written from LoginActivity and MainActivity. It makes
 * no network call and holds no keys: authorize signs in to any added provider with a random access
 * key and answers onComplete on the UI thread; getUserProfileAsync delivers a Profile built from
 * the values given to setUser.
 */
package org.brickred.socialauth.android;

import java.lang.reflect.Proxy;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.util.AccessGrant;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class SocialAuthAdapter {

	public enum Provider {
		FACEBOOK, TWITTER, GOOGLE
	}

	private static String sFirstName, sLastName, sEmail;

	private final DialogListener mListener;
	private final Map<Provider, Integer> mProviders = new EnumMap<Provider, Integer>(Provider.class);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AuthProvider mCurrent;

	/** The user every sign-in returns. */
	public static void setUser(String firstName, String lastName, String email) {
		sFirstName = firstName;
		sLastName = lastName;
		sEmail = email;
	}

	public SocialAuthAdapter(DialogListener listener) {
		mListener = listener;
	}

	public void addProvider(Provider provider, int icon) {
		mProviders.put(provider, icon);
	}

	public void authorize(Context context, final Provider provider) {
		mHandler.post(() -> {
			if (!mProviders.containsKey(provider)) {
				mListener.onError(new SocialAuthError("Provider not added: " + provider));
				return;
			}
			String id = provider.name().toLowerCase(Locale.US);
			AccessGrant grant = new AccessGrant(UUID.randomUUID().toString(), null);
			grant.setProviderId(id);
			mCurrent = (AuthProvider) Proxy.newProxyInstance(AuthProvider.class.getClassLoader(),
					new Class<?>[] { AuthProvider.class }, (proxy, method, args) ->
							method.getName().equals("getAccessGrant") ? grant
									: method.getName().equals("getProviderId") ? id : null);
			Bundle values = new Bundle();
			values.putString("provider", id);
			mListener.onComplete(values);
		});
	}

	public void getUserProfileAsync(final SocialAuthListener<Profile> listener) {
		mHandler.post(() -> {
			if (mCurrent == null) {
				listener.onError(new SocialAuthError("Not signed in"));
				return;
			}
			Profile profile = new Profile();
			profile.setFirstName(sFirstName);
			profile.setLastName(sLastName);
			profile.setEmail(sEmail);
			profile.setProviderId(mCurrent.getProviderId());
			listener.onExecute(mCurrent.getProviderId(), profile);
		});
	}

	/** The provider of the last sign-in; null before one. */
	public AuthProvider getCurrentProvider() {
		return mCurrent;
	}
}
