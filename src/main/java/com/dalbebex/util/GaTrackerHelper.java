/*
 * Records screen and event hits by passing one text line per hit to CoreApplication's VvmLogger
 * under VvmLogType.GA. Each line is prefixed with mCityId.
 */
package com.dalbebex.util;

import android.content.Context;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;

/**
 * Analytics hits. No analytics service is reachable, so each hit is logged as a GA entry under
 * the tracked site id.
 */
public class GaTrackerHelper {

	private static final String LOGTAG = "GaTrackerHelper";

	/**
	 * Nothing in this class assigns mCityId. Until a subclass or same-package code sets it, every
	 * line starts with "null".
	 */
	protected String mCityId;

	public void recordScreenHit(Context context, String screen) {
		CoreApplication.getVvmLogger().v(VvmLogType.GA, LOGTAG, mCityId + " screen " + screen);
	}

	public void recordEventHit(Context context, String category, String action) {
		CoreApplication.getVvmLogger().v(VvmLogType.GA, LOGTAG, mCityId + " event " + category + "/" + action);
	}

	public void recordEventHit(Context context, String category, String action, String label, long value) {
		// For example, category "place", action "share", label "x" and value 3 give "<cityId>
		// event place/share/x/3".
		CoreApplication.getVvmLogger().v(VvmLogType.GA, LOGTAG,
				mCityId + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}
