/*
 * Builds the About dialog from its layout: the version line is the installed package's version
 * name inserted into the version string resource, and the link line is Config.APP_LINK.
 */
package com.dorrevia.ghanajournal;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

/**
 * The drawer's About: the app's name, version and store link.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_about);
		// If the package lookup throws NameNotFoundException, the exception is swallowed and the
		// version text is formatted with this initial value.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.about_version)).setText(context.getString(R.string.version, version));
		((TextView) findViewById(R.id.about_link)).setText(Config.APP_LINK);
	}
}
