/*
 * Asks the activity to rebuild its options menu.
 */
package com.dalbebex.app.bovp.util;

import android.app.Activity;

public class VersionHelper {
    
    public static void refreshActionBarMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }
    
}
