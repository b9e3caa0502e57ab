/*
 * Lets the user type a quick tip and posts it through MyVoiceNation for the location string the
 * caller passed as the "location" extra.
 */
package com.dalbebex.app.bovp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenrario.bestof.R;
import com.dalbebex.myvoicenation.MyVoiceNation;

public class QuicktipsActivity extends BaseSlidingMenuFragmentActivity {
	
	private final String LOGTAG = "QuicktipsActivity";

	private String mLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quicktips);
		
		/* Get the location passed in from our caller */
		mLocation = getIntent().getStringExtra("location");

		/* Post the typed tip for that location; an empty tip is not sent */
		findViewById(R.id.quicktip_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means a tip made only of whitespace counts as empty.
				String tip = ((EditText) findViewById(R.id.quicktip_text)).getText().toString().trim();
				if (tip.length() > 0) {
					// A new MyVoiceNation client is built on each click from SettingsActivity's
					// constants; the location is null if the caller passed no extra.
					new MyVoiceNation(QuicktipsActivity.this, SettingsActivity.MVN_APP_SECRET,
							SettingsActivity.MVN_APP_ID, SettingsActivity.MVN_APP_VERSION).addQuickTip(getLocation(), tip);
				}
			}
		});
	}
	
	/**
	 * Returns the extra exactly as it was received in onCreate.
	 */
	public String getLocation() {
		return mLocation;
	}

}
