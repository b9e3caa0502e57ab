/*
 * Static helpers that find the bottom ad view in an activity by its layout id and either call size
 * on it or load an ad URL into it, plus a checked loader for any AdWebView.
 */
package com.dalbebex.app.bovp.util;

import android.app.Activity;
import android.util.Log;
import android.util.Patterns;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.ui.widget.BottomAdWebView;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.core.ui.widget.AdWebView;
import com.dalbebex.log.VvmLogger;

public class OASHelper {

    private static final String TAG = "OASHelper";

    public static void prepareBottomAd(Activity activity) {
        // Does nothing when the layout has no view with that id, and the cast fails if that view
        // is of another type.
        BottomAdWebView bawv = (BottomAdWebView) activity.findViewById(R.id.webview_ad);
        if (bawv != null) {
            bawv.size();
        }
    }

    public static void loadBottomAd(Activity activity, String oasUrl) {
        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, TAG, oasUrl);
        BottomAdWebView bawv = (BottomAdWebView) activity.findViewById(R.id.webview_ad);
        if (bawv != null) {
            bawv.loadUrl(oasUrl);
        }
    }

    public static void loadAd(AdWebView adWebView, String oasUrl) {
        if (adWebView == null) {
            throw new IllegalArgumentException("adWebView is null");
        }
        if (oasUrl == null) {
            throw new IllegalArgumentException("oasUrl is null");
        }
        // Only strings that Patterns.WEB_URL matches in whole are loaded; unlike loadBottomAd, bad
        // input here throws instead of being skipped.
        if (!Patterns.WEB_URL.matcher(oasUrl).matches()) {
            Log.d(TAG, "oasUrl: " + oasUrl);
            throw new IllegalArgumentException("oasUrl is not a valid web url");
        }

        adWebView.loadUrl(oasUrl);
    }

}
