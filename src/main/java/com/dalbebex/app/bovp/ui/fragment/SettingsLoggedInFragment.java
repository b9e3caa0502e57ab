/*
 * Runs the signed-in settings screen. It shows the user name from a new MyVoiceNation client, and
 * on sign-out it logs the client out and then notifies every registered OnMvnLogoutListener
 * through a copy of the duplicate-free list.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.ui.SettingsActivity;
import com.dalbebex.myvoicenation.MyVoiceNation;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings while signed in: the reader's name and a sign-out button.
 */
public class SettingsLoggedInFragment extends BaseFragment {

	public interface OnMvnLogoutListener {
		void onLogout();
	}

	private final List<OnMvnLogoutListener> mLogoutListeners = new ArrayList<OnMvnLogoutListener>();

	public void addMvnLogoutListener(OnMvnLogoutListener listener) {
		if (!mLogoutListeners.contains(listener)) {
			mLogoutListeners.add(listener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_logged_in, container, false);
		// The name is read once, when the view is built, and is not refreshed afterwards. If
		// getUser() returned null, the next line would throw.
		final MyVoiceNation mvn = new MyVoiceNation(getActivity(), SettingsActivity.MVN_APP_SECRET,
				SettingsActivity.MVN_APP_ID, SettingsActivity.MVN_APP_VERSION);
		((TextView) v.findViewById(R.id.settings_user_name)).setText(mvn.getUser().getUserName());
		v.findViewById(R.id.settings_sign_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// logout is called before any listener is notified, so listeners run only after
				// the client has been told to sign out.
				mvn.logout();
				for (OnMvnLogoutListener listener : new ArrayList<OnMvnLogoutListener>(mLogoutListeners)) {
					listener.onLogout();
				}
			}
		});
		return v;
	}
}
