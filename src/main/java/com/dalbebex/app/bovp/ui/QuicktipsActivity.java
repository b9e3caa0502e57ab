package com.dalbebex.app.bovp.ui;

import android.os.Bundle;

import com.fenrario.bestof.R;

public class QuicktipsActivity extends BaseSlidingMenuFragmentActivity {
	
	private final String LOGTAG = "QuicktipsActivity";

	private String mLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quicktips);
		
		/* Get the location passed in from our caller */
		mLocation = getIntent().getStringExtra("location");
	}
	
	public String getLocation() {
		return mLocation;
	}

}
