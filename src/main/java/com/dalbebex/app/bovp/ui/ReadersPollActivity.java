/*
 * Sends a signed-in user to the readers' poll page in an external viewer, and sends a user who is
 * not signed in to the settings screen first. onPostCreate builds the MyVoiceNation client that
 * onRestart and loadReadersUrl use, so it has to run before either of them. loadReadersUrl adds
 * the app id and the client's access token to the poll URL held by the application, starts an
 * ACTION_VIEW intent for it and finishes the activity. It also gives the WebView a client whose
 * mIsLoaded flag, set by the page start and finish callbacks, decides whether links stay in the
 * WebView or open outside it.
 */
package com.dalbebex.app.bovp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.myvoicenation.MyVoiceNation;

public class ReadersPollActivity extends BaseSlidingMenuFragmentActivity {
	public static final String LOGTAG = "ReadersPollActivity";
	private static final String MVN_APP_ID = "YOUR_MVN_APP_ID";
	private static final String MVN_APP_VERSION = "1";
	private static final String MVN_APP_SECRET = "YOUR_MVN_APP_SECRET";

	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	private WebView mReadersWebView;
	private MyVoiceNation mMvn;
	/**
	 * False while a page is loading in the WebView and true once loading has finished;
	 * shouldOverrideUrlLoading reads it to choose where a link opens.
	 */
	private boolean mIsLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readerspoll);
		mReadersWebView = (WebView) findViewById(R.id.readers_poll_web);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Back from settings: a user who signed in there now gets the poll.
		if (mMvn.isAuthenticated()) {
			loadReadersUrl();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		checkMenuItem(R.string.title_activity_readers_poll);

		// Built here rather than in onCreate; onRestart uses it, and the lifecycle runs onRestart
		// only after this call.
		mMvn = new MyVoiceNation(this, MVN_APP_SECRET, MVN_APP_ID,
				MVN_APP_VERSION);

		mMvn.setupFacebook(FACEBOOK_APP_ID);

		if (mMvn.isAuthenticated()) {
			BovpApplication.gaTrackerHelper.recordScreenHit(this,
					BovpApplication.mSelectedMarketId + "-readers-poll");
			loadReadersUrl();
		} else {
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			// This activity is not finished here, so it stays under the settings screen and
			// onRestart loads the poll once the user has signed in.
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.options_refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.options_refresh:
			BovpApplication.gaTrackerHelper.recordEventHit(this,
					BovpApplication.mSelectedMarketId + "-readers-poll",
					"refresh");
			mReadersWebView.reload();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void loadReadersUrl() {
		mReadersWebView = (WebView) findViewById(R.id.readers_poll_web);
		mReadersWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = true;
				CoreApplication
						.getVvmLogger()
						.d(VvmLogType.APPLICATION, LOGTAG,
								"should override: " + url);
				// Returning true stops the WebView from loading the URL itself; MyVoiceNation
				// links are loaded in a separate WebView that this code never adds to the layout.
				if (url.contains("http://www.myvoicenation.com")) {
					CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION,
							LOGTAG, "mvn url");
					WebView w = new WebView(ReadersPollActivity.this);
					w.loadUrl(url);
				} else {
					if (!mIsLoaded) {
						// Before the current page has finished, the link loads in this same
						// WebView, and returning false lets the WebView handle it as well.
						view.loadUrl(url);
						result = false;
					} else {
						// Once the page has loaded, further links open in an external browser
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				}
				return result;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mIsLoaded = true;
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The WebView stays hidden while a page loads and is shown again by
				// onPageFinished.
				mIsLoaded = false;
				view.setVisibility(View.GONE);
			}
		});
		mReadersWebView.getSettings().setJavaScriptEnabled(true);

		BovpApplication app = (BovpApplication) getApplication();
		String url = app.getReadersPoll();

		if (url.contains("?")) {
			url += "&";
		} else {
			url += "?";
		}
		url += "appId=" + MVN_APP_ID + "&accessToken="
				+ mMvn.getAccessToken();
		// Logs the poll URL as the application returned it, without the appended access token.
		CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG,
				app.getReadersPoll());

		// The poll opens in whichever app handles ACTION_VIEW for the URL, and finish removes this
		// activity so Back does not return to it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
		finish();
	}
}
