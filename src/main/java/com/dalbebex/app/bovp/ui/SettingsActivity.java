/*
 * Shows the settings screen and picks its content from the MyVoiceNation sign-in state: a login
 * fragment when not authenticated, a logged-in fragment when authenticated, both placed in the
 * same container. Each time a fragment is placed, this activity registers itself as that
 * fragment's login or logout listener, so the next state change comes back here and swaps the
 * other fragment in. The MyVoiceNation instance built in onCreate is the one onLogin checks later.
 */
package com.dalbebex.app.bovp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.ui.fragment.SettingsFragment;
import com.dalbebex.app.bovp.ui.fragment.SettingsLoggedInFragment;
import com.dalbebex.myvoicenation.MyVoiceNation;

public class SettingsActivity extends BaseSlidingMenuFragmentActivity implements
		SettingsFragment.OnMvnLoginListener, SettingsLoggedInFragment.OnMvnLogoutListener {
	public static final String LOGTAG = SettingsActivity.class.getSimpleName();

	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * The three MVN constants are public because BaseActivityListFragment builds its own
	 * MyVoiceNation from them to decide whether rows show a distance.
	 */
	public static final String MVN_APP_SECRET = "YOUR_MVN_APP_SECRET";
	public static final String MVN_APP_ID = "YOUR_MVN_APP_ID";
	public static final String MVN_APP_VERSION = "1";

	private MyVoiceNation mMvn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		mMvn = new MyVoiceNation(SettingsActivity.this, MVN_APP_SECRET,
				MVN_APP_ID, MVN_APP_VERSION);
		mMvn.setupFacebook(FACEBOOK_APP_ID);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment f = null;
		String tag;
		// Replacing rather than adding means only one settings fragment is ever in the container.
		if (mMvn.isAuthenticated()) {
			f = new SettingsLoggedInFragment();
			tag = SettingsLoggedInFragment.class.getSimpleName();
			ft.replace(R.id.fragment_settings, f, tag);
		} else {
			f = new SettingsFragment();
			tag = SettingsFragment.class.getSimpleName();
			ft.replace(R.id.fragment_settings, f, tag);
		}
		ft.commit();

		// The listener is attached to the fragment object itself, so it does not need to wait for
		// the transaction to run.
		if (f instanceof SettingsFragment) {
			SettingsFragment settingsFragment = (SettingsFragment) f;
			settingsFragment.addMvnLoginListener(this);
		} else {
			SettingsLoggedInFragment settingsLoggedInFragment = (SettingsLoggedInFragment) f;
			settingsLoggedInFragment.addMvnLogoutListener(this);
		}

		// The screen name is the selected market id followed by "-settings", for example market 7
		// gives "7-settings".
		BovpApplication.gaTrackerHelper.recordScreenHit(this,
				BovpApplication.mSelectedMarketId + "-settings");
	}

	@Override
	public void onResume() {
		super.onResume();

		checkMenuItem(R.string.title_activity_settings);
	}
	
	@Override
	public void onLogin() {
		// A login callback while still unauthenticated changes nothing, so the login fragment
		// stays on screen.
		if (mMvn.isAuthenticated()) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			Fragment f = new SettingsLoggedInFragment();
			String tag = SettingsLoggedInFragment.class.getSimpleName();
			ft.replace(R.id.fragment_settings, f, tag);
			ft.commit();

			SettingsLoggedInFragment settingsLoggedInFragment = (SettingsLoggedInFragment) f;
			settingsLoggedInFragment.addMvnLogoutListener(this);
		}
	}

	@Override
	public void onLogout() {
		// Logout swaps back unconditionally and hooks the new login fragment to this activity,
		// which closes the cycle with onLogin.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		Fragment f = new SettingsFragment();
		String tag = SettingsFragment.class.getSimpleName();
		ft.replace(R.id.fragment_settings, f, tag);
		ft.commit();

		SettingsFragment settingsFragment = (SettingsFragment) f;
		settingsFragment.addMvnLoginListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
