/*
 * Fetches pages of a user's activity and appends them to the list kept by the base class, then
 * passes an ad URL from the same response to registered listeners. Each call to updateResults
 * sends one request for the current mUserId, mPage and mCount and handles the reply in a message
 * handler. While a request is pending, mBlocking makes further calls do nothing, which keeps
 * scroll-triggered loads from overlapping. A Loader is also created at start-up, but its results
 * are added only when mAsyncLoader is true.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.model.Activity;
import com.dalbebex.app.bovp.model.ActivityLoader;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityListFragment extends BaseActivityListFragment implements
		LoaderManager.LoaderCallbacks<List<Activity>> {
	public static final String LOGTAG = "ActivityListFragment";

	public interface OnResultsUpdatedListener {
		public void onResultsUpdated(String url);
	}

	/**
	 * True from the start of a request until its handler finishes or the request call throws.
	 */
	private Boolean mBlocking = false;

	private final Boolean mAsyncLoader = false;

	private final List<OnResultsUpdatedListener> mResultsUpdatedListeners = new ArrayList<OnResultsUpdatedListener>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_activity_listview, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// forceLoad starts the loader's work right away instead of leaving it to the loader's own
		// start logic.
		getLoaderManager().initLoader(0, null, this).forceLoad();
	}

	@Override
	public void updateResults() {
		if (!mBlocking && !mAsyncLoader) {
			Log.e(LOGTAG, "Using AsyncTask");

			// Page 1 is a fresh query, so earlier rows are dropped; later pages are appended to
			// what is already shown.
			if (mPage == 1) {
				mActivity.clear();
			}

			try {
				mBlocking = true;

				apiClient.activity(mUserId, mPage, mCount,
						new BovpApplication.StaticHandler() {
							@Override
							public void handleMessage(Message msg) {
								// A null response means there is no data to show; addToList is
								// skipped, so mPage does not advance and the same page is asked
								// for next time.
								ServerResponse response = (ServerResponse) msg.obj;

								if (response == null) {
									showNoResultsFound();
								} else {
									JSONArray activity = response
											.getSection("activities").getData();
									mActivity.addAll(Activity
											.getActivity(activity));

									// addToList refreshes the adapter and increments mPage, so the
									// following call asks for the next page.
									addToList();
								}

								if (response != null) {
									try {
										ServerDataSection OASUrlSection = response
												.getSection("OASUrl");
										// A missing section is handled like an empty one.
										if (OASUrlSection == null) {
											throw new JSONException("Section OASUrl is null");
										}
										// The first object's "oas_url" is used; an empty array or
										// a missing key throws JSONException, and then no listener
										// is told.
										JSONArray OASUrlArray = OASUrlSection.getData();
										String url = OASUrlArray
												.getJSONObject(0).getString(
														"oas_url");

										// Each registered listener receives the same URL once per
										// response.
										for (OnResultsUpdatedListener listener : mResultsUpdatedListeners) {
											listener.onResultsUpdated(url);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								// Cleared only after rows and URL are handled, which unblocks the
								// next updateResults call.
								mBlocking = false;
							}
						});
			} catch (Exception e) {
				// No request is under way, so later updates are not blocked.
				mBlocking = false;
				showError();
				CoreApplication.getVvmLogger()
						.e(VvmLogger.VvmLogType.API, LOGTAG,
								"Error trying to get list of activities");

				e.printStackTrace();
			}
		}
	}

	@Override
	protected boolean isBookmarks() {
		return false;
	}

	/**
	 * Duplicates are ignored, so a listener is never called twice for one response.
	 */
	public void addResultsUpdatedListener(OnResultsUpdatedListener listener) {
		if (!mResultsUpdatedListeners.contains(listener)) {
			mResultsUpdatedListeners.add(listener);
		}
	}

	public void removeResultsUpdatedListener(OnResultsUpdatedListener listener) {
		mResultsUpdatedListeners.remove(listener);
	}

	@Override
	public void onLoadFinished(Loader<List<Activity>> loader,
			List<Activity> results) {
		Log.e(LOGTAG, "onLoadFinished()");

		if (mAsyncLoader) {
			Log.e(LOGTAG, "Using AsyncTaskLoader");
			mActivity.addAll(results);
			addToList();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Activity>> loader) {
		Log.e(LOGTAG, "onLoaderReset()");
	}

	@Override
	public Loader<List<Activity>> onCreateLoader(int id, Bundle args) {
		Log.e(LOGTAG, "onCreateLoader()");

		// The loader is configured from application state: base domain, location and the selected
		// market's city id.
		ActivityLoader loader = new ActivityLoader(getActivity()
				.getApplicationContext());
		loader.setBaseDomain(((BovpApplication) getActivity().getApplication())
				.getBaseDomain());
		loader.setLocation(((BovpApplication) getActivity().getApplication())
				.getLocation());
		loader.setCityCode(((BovpApplication) getActivity().getApplication())
				.getSelectedMarket().getCityId());

		try {
			// Called without a handler, with the same user, page and count as updateResults uses.
			loader.activity(mUserId, mPage, mCount, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return loader;
	}

}
