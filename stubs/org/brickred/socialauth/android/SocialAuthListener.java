/*
 * Stand-in for SocialAuthListener of the SocialAuth android adapter (org.brickred.socialauth.android),
 * not served by any registry. Own code written from LoginActivity: the answer of
 * SocialAuthAdapter.getUserProfileAsync.
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {

	void onExecute(String provider, T t);

	void onError(SocialAuthError error);
}
