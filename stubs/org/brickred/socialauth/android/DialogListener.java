/*
 * Stand-in for DialogListener of the SocialAuth android adapter (org.brickred.socialauth.android),
 * not served by any registry. Own code written from LoginActivity and MainActivity: the answers
 * SocialAuthAdapter.authorize gives.
 */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {

	/** values holds the signed-in provider's id under "provider". */
	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
