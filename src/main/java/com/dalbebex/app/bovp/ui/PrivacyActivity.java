/*
 * Shows the static privacy layout inside the sliding-menu base activity.
 */
package com.dalbebex.app.bovp.ui;

import android.os.Bundle;

import com.fenrario.bestof.R;

public class PrivacyActivity extends BaseSlidingMenuFragmentActivity {
	
	public static final String LOGTAG = "PrivacyActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
	}

}
