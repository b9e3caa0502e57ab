/*
 * Runs the signed-out settings screen by driving a MyVoiceNation client from four buttons.
 * onCreateView creates the client and wires the buttons. Sign-in goes through the client's login
 * flow and then notifies every registered OnMvnLoginListener. Create-account and reset-password
 * send the typed fields together with a Handler from answerHandler, and that Handler writes the
 * outcome into the message view. The handlers use mMvn and mMessage, which are set only in
 * onCreateView.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.ui.PrivacyActivity;
import com.dalbebex.app.bovp.ui.SettingsActivity;
import com.dalbebex.myvoicenation.MyVoiceNation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Settings while signed out: sign in through the MyVoiceNation dialog, create an account or reset
 * a password from the e-mail and password fields, and the privacy policy.
 */
public class SettingsFragment extends BaseFragment {

	public interface OnMvnLoginListener {
		void onLogin();
	}

	/**
	 * addMvnLoginListener skips duplicates, and the list is copied before each dispatch.
	 */
	private final List<OnMvnLoginListener> mLoginListeners = new ArrayList<OnMvnLoginListener>();
	private MyVoiceNation mMvn;
	private TextView mMessage;

	public void addMvnLoginListener(OnMvnLoginListener listener) {
		if (!mLoginListeners.contains(listener)) {
			mLoginListeners.add(listener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		// A new client is built every time the view is created. Its secret, id and version come
		// from SettingsActivity's constants.
		mMvn = new MyVoiceNation(getActivity(), SettingsActivity.MVN_APP_SECRET,
				SettingsActivity.MVN_APP_ID, SettingsActivity.MVN_APP_VERSION);
		mMessage = (TextView) v.findViewById(R.id.settings_message);
		final EditText email = (EditText) v.findViewById(R.id.settings_email);
		final EditText password = (EditText) v.findViewById(R.id.settings_password);

		v.findViewById(R.id.settings_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMvn.login(new MyVoiceNation.MvnAction() {
					@Override
					public void mvnDo() {
						// The copy lets a listener change the list while it is being notified.
						for (OnMvnLoginListener listener : new ArrayList<OnMvnLoginListener>(mLoginListeners)) {
							listener.onLogin();
						}
					}
				});
			}
		});
		v.findViewById(R.id.settings_create_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty e-mail the click does nothing and no message is shown. The
				// password is not checked and is sent as typed.
				if (email.getText().length() > 0) {
					mMvn.createUser(email.getText().toString(), password.getText().toString(),
							answerHandler(getString(R.string.account_created)));
				}
			}
		});
		v.findViewById(R.id.settings_reset_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (email.getText().length() > 0) {
					// Resetting needs only the e-mail, and the server's answer arrives through the
					// same handler as account creation.
					mMvn.resetPassword(email.getText().toString(), answerHandler(getString(R.string.password_sent)));
				}
			}
		});
		v.findViewById(R.id.settings_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PrivacyActivity.class));
			}
		});
		return v;
	}

	/** Shows the given text when the server answers OK, else the server's error. */
	private Handler answerHandler(final String okText) {
		// A Handler built without a Looper binds to the current thread. That thread is the main
		// thread running the click listener, so handleMessage may touch mMessage.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj must be a JSONObject or null, and any other type throws
				// ClassCastException. For example, {"status":"OK"} shows okText, while
				// {"status":"FAIL","error":"Email taken"} shows "Email taken".
				JSONObject response = (JSONObject) msg.obj;
				if (response == null) {
					mMessage.setText(R.string.server_error);
				} else if ("OK".equals(response.optString("status"))) {
					mMessage.setText(okText);
				} else {
					mMessage.setText(response.optString("error"));
				}
			}
		};
	}
}
