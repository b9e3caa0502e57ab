/*
 * Holds an activity and starts shared user actions from it. share builds a plain-text ACTION_SEND
 * intent and opens it through the system chooser.
 */
package com.dalbebex.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Common user actions started from an activity.
 */
public class ActionHelper {

	private final Activity mActivity;

	public ActionHelper(Activity activity) {
		mActivity = activity;
	}

	/** Opens the share chooser with the title as subject and the link as text. */
	public void share(String title, String link) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, link);
		// The chooser title is "Share " followed by the title, so a title of "Best Fish" gives
		// "Share Best Fish".
		mActivity.startActivity(Intent.createChooser(intent, "Share " + title));
	}
}
