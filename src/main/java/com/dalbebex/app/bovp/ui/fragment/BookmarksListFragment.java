/*
 * Fills the shared activity list with bookmarks. When MyVoiceNation reports no sign-in, page 1
 * gets the locally stored bookmarks, sorted here. Otherwise apiClient fetches the requested page,
 * which the server sorts. Either path appends to mActivity and calls addToList, and failures go to
 * showError.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.model.Activity;
import com.dalbebex.app.bovp.ui.SettingsActivity;
import com.dalbebex.app.bovp.util.BookmarksHelper;
import com.dalbebex.myvoicenation.MyVoiceNation;
import com.dalbebex.models.ServerResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The reader's bookmarks: from the server, a page at a time, when signed in; else the bookmarks
 * kept on the device, all on the first page, by date (newest first) or by name.
 */
public class BookmarksListFragment extends BaseActivityListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_activity_listview, container, false);
	}

	@Override
	protected boolean isBookmarks() {
		return true;
	}

	@Override
	public void updateResults() {
		// The client is built from SettingsActivity's constants on every call, only to ask whether
		// the user is signed in.
		MyVoiceNation mvn = new MyVoiceNation(getActivity(), SettingsActivity.MVN_APP_SECRET,
				SettingsActivity.MVN_APP_ID, SettingsActivity.MVN_APP_VERSION);
		if (!mvn.isAuthenticated()) {
			// Local bookmarks arrive in one batch on page 1, so requests for later pages add
			// nothing.
			if (mPage == 1) {
				List<Activity> bookmarks = new BookmarksHelper(getActivity()).getBookmarks();
				Collections.sort(bookmarks, new Comparator<Activity>() {
					@Override
					public int compare(Activity lhs, Activity rhs) {
						// With mBookmarksSort "name" the order is by location name ignoring case;
						// any other value sorts by raw time with rhs first, so times 200 and 100
						// come out as 200, then 100.
						if ("name".equals(mBookmarksSort)) {
							return lhs.getLocationName().compareToIgnoreCase(rhs.getLocationName());
						}
						return Long.valueOf(rhs.getRawTime()).compareTo(lhs.getRawTime());
					}
				});
				mActivity.addAll(bookmarks);
				addToList();
			}
			return;
		}
		try {
			// Asks for page mPage of mCount items. A missing response or a missing "activities"
			// section shows the error instead of adding rows.
			apiClient.activity(mUserId, mPage, mCount, mBookmarksSort, new BovpApplication.StaticHandler() {
				@Override
				public void handleMessage(Message msg) {
					ServerResponse response = (ServerResponse) msg.obj;
					if (response == null || response.getSection("activities") == null) {
						showError();
					} else {
						mActivity.addAll(Activity.getActivity(response.getSection("activities").getData()));
						addToList();
					}
				}
			});
		} catch (Exception e) {
			// An exception while sending the request also ends in showError.
			showError();
		}
	}
}
