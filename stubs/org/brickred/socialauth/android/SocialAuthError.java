/*
 * Stand-in for SocialAuthError of the SocialAuth android adapter (org.brickred.socialauth.android),
 * not served by any registry. Own code written from LoginActivity and MainActivity.
 */
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

	private static final long serialVersionUID = 1L;

	public SocialAuthError(String message) {
		super(message);
	}
}
